/*
 * Saves and restores per-book settings and renders PDF pages to image files for a reader. Three
 * settings objects (extraction settings, display style and document state) are stored as compact
 * JSON under short keys, with booleans written as the string "0" for true and "1" for false. Each
 * write method has a parse counterpart that falls back to defaults for absent keys. Book state
 * lives in a config file inside each book's directory, which listBooks and loadBook read back. The
 * rendering methods turn pages of the book's title-named PDF into PNG files, and pathCache records
 * page image paths so later lookups can skip the disk; the clear and delete methods remove those
 * files together with their cache keys.
 */
package app.util;

import app.note.BitmapWriter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.base.AppEnvironment;
import app.base.PrefsUtils;
import app.library.BookEntry;
import app.page.PageData;
import app.pdf.PdfDocument;
import app.pdf.PdfPage;
import app.pdf.layout.ChapterItem;
import app.pdf.layout.DisplayStyle;
import app.pdf.layout.DocumentState;
import app.pdf.layout.ExtractSettings;
import app.pdf.layout.StreamCache;
import app.thread.ThreadUtils;

/**
 * Has only static members and is declared abstract, so it is used without creating instances.
 */
public abstract class BookUtils {

    // Page image paths already known to be rendered on disk.
    public static ConcurrentHashMap pathCache = new ConcurrentHashMap();

    /**
     * Builds ExtractSettings from JSON made by writePageSettings. A boolean counts as true only
     * when its key holds "0". If parsing throws a JSONException, the settings built so far are
     * returned: fields set before the failing key keep their parsed values, and the rest keep
     * ExtractSettings' own defaults. Malformed content therefore yields an untouched new
     * ExtractSettings.
     */
    public static ExtractSettings parsePageSettings(String content) {
        ExtractSettings clear = new ExtractSettings();
        try {
            JSONObject myJsonObject = new JSONObject(content);
            clear.setTrimWhitespace("0".equals(JsonOptUtils.optString(myJsonObject, "1")));
            clear.setMergeLines("0".equals(JsonOptUtils.optString(myJsonObject, "2")));
            clear.setLeftMargin(JsonOptUtils.optInt(myJsonObject, "3"));
            clear.setRightMargin(JsonOptUtils.optInt(myJsonObject, "4"));
            clear.setTopMargin(JsonOptUtils.optInt(myJsonObject, "5"));
            clear.setBottomMargin(JsonOptUtils.optInt(myJsonObject, "6"));
            // Key "7" is written only when the list of ignored regions is non-empty, so when it is
            // absent the settings keep whatever list they start with.
            if (myJsonObject.has("7")) {
                JSONArray jsonArray = myJsonObject.getJSONArray("7");
                List<ChapterItem> arrayList = new ArrayList<ChapterItem>();
                for (int index = 0; index < jsonArray.length(); index++) {
                    JSONObject itemObject = jsonArray.getJSONObject(index);
                    ChapterItem chapter = new ChapterItem();
                    // Each region object uses its own keys "1" to "11", separate from the outer
                    // object's keys, and follows the same "0"-means-true rule for the enabled
                    // flag.
                    chapter.setEnabled("0".equals(JsonOptUtils.optString(itemObject, "1")));
                    chapter.setLevel(JsonOptUtils.optInt(itemObject, "2"));
                    chapter.setStartPage(JsonOptUtils.optInt(itemObject, "3"));
                    chapter.setEndPage(JsonOptUtils.optInt(itemObject, "4"));
                    chapter.setTopOffset(JsonOptUtils.optInt(itemObject, "5"));
                    chapter.setBottomOffset(JsonOptUtils.optInt(itemObject, "6"));
                    chapter.setLeftOffset(JsonOptUtils.optInt(itemObject, "7"));
                    chapter.setRightOffset(JsonOptUtils.optInt(itemObject, "8"));
                    chapter.setWidth(JsonOptUtils.optInt(itemObject, "9"));
                    chapter.setHeight(JsonOptUtils.optInt(itemObject, "10"));
                    chapter.setTag(JsonOptUtils.optString(itemObject, "11"));
                    arrayList.add(chapter);
                }
                clear.setIgnoredRegions(arrayList);
            }
            // From here on, optIntOr and optFloatOr supply defaults for keys that older content
            // may lack: font size 40, word gaps 3 to 8, spacing factors 1.2 and 0.7, offsets 2 and
            // 5, and a maximum line width of 210.
            clear.setFontSize(JsonOptUtils.optIntOr(myJsonObject, "8", 40));
            if (myJsonObject.has("9")) {
                // An absent key turns smart spacing on, while an absent "g" turns preserve layout
                // off; the explicit branches make these defaults independent of ExtractSettings'
                // constructor.
                clear.setSmartSpacing("0".equals(JsonOptUtils.optString(myJsonObject, "9")));
            } else {
                clear.setSmartSpacing(true);
            }
            clear.setMinWordGap(JsonOptUtils.optIntOr(myJsonObject, "a", 3));
            clear.setMaxWordGap(JsonOptUtils.optIntOr(myJsonObject, "b", 8));
            clear.setLineSpacingFactor(JsonOptUtils.optFloatOr(myJsonObject, "c", 1.2f));
            clear.setWordSpacingFactor(JsonOptUtils.optFloatOr(myJsonObject, "d", 0.7f));
            clear.setPageOffset(JsonOptUtils.optIntOr(myJsonObject, "e", 2));
            clear.setColumnOffset(JsonOptUtils.optIntOr(myJsonObject, "f", 5));
            if (myJsonObject.has("g")) {
                clear.setPreserveLayout("0".equals(JsonOptUtils.optString(myJsonObject, "g")));
            } else {
                clear.setPreserveLayout(false);
            }
            clear.setMaxLineWidth(JsonOptUtils.optIntOr(myJsonObject, "h", 210));
            // Debug and hyphen removal are set only when their keys are present; otherwise
            // ExtractSettings' own default stays.
            if (myJsonObject.has("i")) {
                clear.setDebug("0".equals(JsonOptUtils.optString(myJsonObject, "i")));
            }
            if (myJsonObject.has("j")) {
                clear.setRemoveHyphens("0".equals(JsonOptUtils.optString(myJsonObject, "j")));
            }
            clear.setIndentWidth(JsonOptUtils.optInt(myJsonObject, "k"));
            clear.setColumnGap(JsonOptUtils.optInt(myJsonObject, "l"));
            clear.setRowGap(JsonOptUtils.optInt(myJsonObject, "m"));
            clear.setParagraphSpacing(JsonOptUtils.optInt(myJsonObject, "n"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return clear;
    }

    /**
     * Builds a DisplayStyle from JSON made by writeDisplayStyle. This method catches any
     * Exception, not only JSONException, so a failure part-way returns the style with the fields
     * set so far.
     */
    public static DisplayStyle parseDisplayStyle(String content) {
        DisplayStyle displayStyle = new DisplayStyle();
        try {
            JSONObject myJsonObject = new JSONObject(content);
            // The font name and font path are read as integers here, matching what
            // writeDisplayStyle writes for them.
            displayStyle.setFontName(JsonOptUtils.optInt(myJsonObject, "1"));
            displayStyle.setFontPath(JsonOptUtils.optInt(myJsonObject, "2"));
            displayStyle.setTextColor(JsonOptUtils.optInt(myJsonObject, "3"));
            displayStyle.setBackgroundColor(JsonOptUtils.optInt(myJsonObject, "4"));
            displayStyle.setLineSpacing(JsonOptUtils.optFloat(myJsonObject, "5"));
            displayStyle.setParagraphSpacing(JsonOptUtils.optFloat(myJsonObject, "6"));
            if (myJsonObject.has("7")) {
                // Justification defaults to on when the key is absent, while bold and underline
                // below default to off.
                displayStyle.setJustified("0".equals(JsonOptUtils.optString(myJsonObject, "7")));
            } else {
                displayStyle.setJustified(true);
            }
            displayStyle.setIndent(JsonOptUtils.optIntOr(myJsonObject, "8", 5));
            displayStyle.setWordSpacing(JsonOptUtils.optFloatOr(myJsonObject, "9", 0.8f));
            if (myJsonObject.has("a")) {
                displayStyle.setBold("0".equals(JsonOptUtils.optString(myJsonObject, "a")));
            } else {
                displayStyle.setBold(false);
            }
            if (myJsonObject.has("b")) {
                // Background colours, letter spacing, zoom level and paddings are set only when
                // present; otherwise DisplayStyle's own defaults remain. writeDisplayStyle always
                // writes these keys, so they are missing only in content from elsewhere.
                displayStyle.setDayBackgroundColor(JsonOptUtils.optIntOr(myJsonObject, "b", -1));
            }
            if (myJsonObject.has("c")) {
                displayStyle.setLetterSpacing(JsonOptUtils.optFloatOr(myJsonObject, "c", 1.0f));
            }
            if (myJsonObject.has("d")) {
                displayStyle.setZoomLevel(JsonOptUtils.optIntOr(myJsonObject, "d", 0));
            }
            if (myJsonObject.has("e")) {
                displayStyle.setPaddingBottom(JsonOptUtils.optIntOr(myJsonObject, "e", 0));
            }
            if (myJsonObject.has("f")) {
                displayStyle.setUnderline("0".equals(JsonOptUtils.optString(myJsonObject, "f")));
            } else {
                displayStyle.setUnderline(false);
            }
            if (myJsonObject.has("g")) {
                displayStyle.setPaddingLeft(JsonOptUtils.optIntOr(myJsonObject, "g", 0));
            }
            if (myJsonObject.has("h")) {
                displayStyle.setNightBackgroundColor(JsonOptUtils.optIntOr(myJsonObject, "h", -16777216));
            }
            // The header and footer flags are written as the strings "0" and "1" but read back as
            // integers compared with 0. The defaults differ: with no "i" the header is shown, and
            // with no "j" the footer is hidden.
            displayStyle.setShowHeader(JsonOptUtils.optIntOr(myJsonObject, "i", 0) == 0);
            displayStyle.setShowFooter(JsonOptUtils.optIntOr(myJsonObject, "j", 1) == 0);
            // Font size and margins fall back to 10, 55, 0 and 1 when their keys are absent.
            displayStyle.setFontSize(JsonOptUtils.optIntOr(myJsonObject, "k", 10));
            displayStyle.setMarginBottom(JsonOptUtils.optIntOr(myJsonObject, "l", 55));
            displayStyle.setMarginTop(JsonOptUtils.optIntOr(myJsonObject, "m", 0));
            displayStyle.setMarginRight(JsonOptUtils.optIntOr(myJsonObject, "n", 1));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return displayStyle;
    }


    /**
     * Serializes ExtractSettings with the same keys that parsePageSettings reads, so a write
     * followed by a parse keeps every field. Any JSONException is only logged, and whatever was
     * put before it is still returned as a string.
     */
    public static String writePageSettings(ExtractSettings preparser) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("1", preparser.isTrimWhitespace() ? "0" : "1");
            jsonObject.put("2", preparser.isMergeLines() ? "0" : "1");
            jsonObject.put("3", preparser.getLeftMargin());
            jsonObject.put("4", preparser.getRightMargin());
            jsonObject.put("5", preparser.getTopMargin());
            jsonObject.put("6", preparser.getBottomMargin());
            // Ignored regions are written only when the list is non-empty, so an empty list and no
            // list produce the same JSON.
            if (CollectionUtil.isNotEmpty(preparser.getIgnoredRegions())) {
                JSONArray jsonArray = new JSONArray();
                for (ChapterItem ignoredRegion : preparser.getIgnoredRegions()) {
                    JSONObject itemObject = new JSONObject();
                    itemObject.put("1", ignoredRegion.isEnabled() ? "0" : "1");
                    itemObject.put("2", ignoredRegion.getLevel());
                    itemObject.put("3", ignoredRegion.getStartPage());
                    itemObject.put("4", ignoredRegion.getEndPage());
                    itemObject.put("5", ignoredRegion.getTopOffset());
                    itemObject.put("6", ignoredRegion.getBottomOffset());
                    itemObject.put("7", ignoredRegion.getLeftOffset());
                    itemObject.put("8", ignoredRegion.getRightOffset());
                    itemObject.put("9", ignoredRegion.getWidth());
                    itemObject.put("10", ignoredRegion.getHeight());
                    // The tag is put as it stands; a null tag would leave key "11" out of the
                    // region object.
                    itemObject.put("11", ignoredRegion.getTag());
                    jsonArray.put(itemObject);
                }
                jsonObject.put("7", jsonArray);
            }
            jsonObject.put("8", preparser.getFontSize());
            jsonObject.put("9", preparser.isSmartSpacing() ? "0" : "1");
            jsonObject.put("a", preparser.getMinWordGap());
            jsonObject.put("b", preparser.getMaxWordGap());
            jsonObject.put("c", preparser.getLineSpacingFactor());
            jsonObject.put("d", preparser.getWordSpacingFactor());
            jsonObject.put("e", preparser.getPageOffset());
            jsonObject.put("f", preparser.getColumnOffset());
            jsonObject.put("g", preparser.isPreserveLayout() ? "0" : "1");
            jsonObject.put("h", preparser.getMaxLineWidth());
            jsonObject.put("i", preparser.isDebug() ? "0" : "1");
            jsonObject.put("j", preparser.isRemoveHyphens() ? "0" : "1");
            jsonObject.put("k", preparser.getIndentWidth());
            jsonObject.put("l", preparser.getColumnGap());
            jsonObject.put("m", preparser.getRowGap());
            jsonObject.put("n", preparser.getParagraphSpacing());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Serializes the document state stored in each book's config file; saveBookInfo writes it to
     * disk, and parseBookInfo and listBooks read it back.
     */
    public static String writeBookInfo(DocumentState document) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("1", document.getTitle());
            jsonObject.put("2", document.getTimestamp());
            jsonObject.put("3", document.getPageCount());
            jsonObject.put("4", document.getColorMode());
            jsonObject.put("5", document.getRotation());
            jsonObject.put("6", document.getLayoutMode());
            // These four flags follow the "0"-means-true convention; parseBookInfo reads them as
            // integers compared with 0.
            jsonObject.put("7", document.isFitWidth() ? "0" : "1");
            jsonObject.put("8", document.isScrollable() ? "0" : "1");
            jsonObject.put("9", document.isNightMode() ? "0" : "1");
            jsonObject.put("a", document.isLocked() ? "0" : "1");
            jsonObject.put("b", document.getOffsetX());
            jsonObject.put("c", document.getOffsetY());
            jsonObject.put("d", document.getCropLeft());
            jsonObject.put("e", document.getCropTop());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Rebuilds DocumentState from config JSON. On a JSONException, the fields parsed before the
     * failure are kept and the rest stay at DocumentState's defaults.
     */
    public static DocumentState parseBookInfo(String content) {
        DocumentState doc = new DocumentState();
        try {
            JSONObject myJsonObject = new JSONObject(content);
            doc.setTitle(JsonOptUtils.optString(myJsonObject, "1"));
            // The timestamp goes through optTimestamp instead of optInt, matching whatever type
            // getTimestamp writes.
            doc.setTimestamp(JsonOptUtils.optTimestamp(myJsonObject, "2"));
            doc.setPageCount(JsonOptUtils.optInt(myJsonObject, "3"));
            doc.setColorMode(JsonOptUtils.optInt(myJsonObject, "4"));
            doc.setRotation(JsonOptUtils.optIntOr(myJsonObject, "5", 0));
            doc.setLayoutMode(JsonOptUtils.optIntOr(myJsonObject, "6", 0));
            // The defaults here decide the state for keys missing from older configs: fit width
            // and scrollable default to 0 and so become true, while night mode and locked default
            // to 1 and so become false.
            doc.setFitWidth(JsonOptUtils.optIntOr(myJsonObject, "7", 0) == 0);
            doc.setScrollable(JsonOptUtils.optIntOr(myJsonObject, "8", 0) == 0);
            doc.setNightMode(JsonOptUtils.optIntOr(myJsonObject, "9", 1) == 0);
            doc.setLocked(JsonOptUtils.optIntOr(myJsonObject, "a", 1) == 0);
            doc.setOffsetX(JsonOptUtils.optIntOr(myJsonObject, "b", 0));
            doc.setOffsetY(JsonOptUtils.optIntOr(myJsonObject, "c", 0));
            doc.setCropLeft(JsonOptUtils.optIntOr(myJsonObject, "d", 0));
            doc.setCropTop(JsonOptUtils.optIntOr(myJsonObject, "e", 0));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return doc;
    }

    /**
     * Serializes DisplayStyle with the keys parseDisplayStyle reads. The header and footer flags
     * "i" and "j" are written with the same "0"-means-true strings as the other booleans.
     */
    public static String writeDisplayStyle(DisplayStyle options) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("1", options.getFontName());
            jsonObject.put("2", options.getFontPath());
            jsonObject.put("3", options.getTextColor());
            jsonObject.put("4", options.getBackgroundColor());
            jsonObject.put("5", options.getLineSpacing());
            jsonObject.put("6", options.getParagraphSpacing());
            jsonObject.put("7", options.isJustified() ? "0" : "1");
            jsonObject.put("8", options.getIndent());
            jsonObject.put("9", options.getWordSpacing());
            jsonObject.put("a", options.isBold() ? "0" : "1");
            jsonObject.put("b", options.getDayBackgroundColor());
            jsonObject.put("c", options.getLetterSpacing());
            jsonObject.put("d", options.getZoomLevel());
            jsonObject.put("e", options.getPaddingBottom());
            jsonObject.put("f", options.isUnderline() ? "0" : "1");
            jsonObject.put("g", options.getPaddingLeft());
            jsonObject.put("h", options.getNightBackgroundColor());
            jsonObject.put("i", options.isShowHeader() ? "0" : "1");
            jsonObject.put("j", options.isShowFooter() ? "0" : "1");
            jsonObject.put("k", options.getFontSize());
            jsonObject.put("l", options.getMarginBottom());
            jsonObject.put("m", options.getMarginTop());
            jsonObject.put("n", options.getMarginRight());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Resets a book to its unread state. It deletes the preview, cache and storage directories,
     * zeroes the saved page number and read mode, clears the first-open mark, sets the two tip
     * flags to "0", and drops the book's pathCache entries so no deleted page path is still
     * treated as present.
     */
    public static void clearReadState(DocumentState document) {
        FileUtils.deleteDirectoryByPath(AppEnvironment.getPreviewDir(document.getDocId()));
        FileUtils.deleteDirectoryByPath(AppEnvironment.getCacheDir(document.getDocId()));
        FileUtils.deleteDirectoryByPath(document.getStorageDir());
        PrefsUtils.putNumber("READER_PAGE_NO" + document.getDocId(), 0);
        PrefsUtils.clearFirstOpen(document.getDocId());
        // Matching keys are collected first and removed in a second loop, so the map is not
        // changed while its entry set is being walked.
        List arrayList = new ArrayList();
        for (Map.Entry entry : (Set<Map.Entry>) pathCache.entrySet()) {
            if (((String) entry.getKey()).contains(document.getDocId())) {
                arrayList.add((String) entry.getKey());
            }
        }
        for (Object key : arrayList) {
            pathCache.remove(key);
        }
        PrefsUtils.putNumber("READ_MODE_KEY_" + document.getDocId(), 0);
        PrefsUtils.putString("XB_RENDERER_SHOW_TIPS_2_" + document.getDocId(), "0");
        PrefsUtils.putString("XB_RENDERER_SHOW_CATALOG_TIPS" + document.getDocId(), "0");
    }

    /**
     * Deletes rendered page images but keeps the book directory itself. The preview, cache and OCR
     * cache directories are removed whole, and in the storage directory only files whose name
     * without ".png" is a non-negative integer are deleted. For example "12.png" reduces to "12"
     * and is deleted, while the title PDF and "config" are kept.
     */
    public static void deleteCachedPages(DocumentState document) {
        FileUtils.deleteDirectoryByPath(AppEnvironment.getPreviewDir(document.getDocId()));
        FileUtils.deleteDirectoryByPath(AppEnvironment.getCacheDir(document.getDocId()));
        FileUtils.deleteDirectoryByPath(AppEnvironment.getCacheDir(document.getDocId() + "_ocr"));
        // listFiles is called on the storage directory, whose path comes from the document state.
        for (File file : new File(document.getStorageDir()).listFiles()) {
            String withoutExtension = file.getName().replace(".png", "");
            if (NumberUtils.isNonNegativeInteger(withoutExtension)) {
                if (NumberUtils.isNonNegativeInteger(withoutExtension.replace(".png", ""))) {
                    file.delete();
                }
                if (NumberUtils.isNonNegativeInteger(withoutExtension.replace(".p", ""))) {
                    file.delete();
                }
            }
            // This cache sweep sits inside the file loop, so it runs once for each file in the
            // storage directory, and not at all when that directory is empty.
            List arrayList = new ArrayList();
            for (Map.Entry entry : (Set<Map.Entry>) pathCache.entrySet()) {
                if (((String) entry.getKey()).contains(document.getDocId())) {
                    arrayList.add((String) entry.getKey());
                }
            }
            for (Object key : arrayList) {
                pathCache.remove(key);
            }
        }
    }

    /**
     * Clears the whole preview directory, then deletes only the cache file named after the page
     * number. For example, pageNo 4 deletes "4.png" in the cache directory.
     */
    public static void deleteCachedPage(DocumentState document, int pageNo) {
        FileUtils.deleteDirectoryByPath(AppEnvironment.getPreviewDir(document.getDocId()));
        for (File file : new File(AppEnvironment.getCacheDir(document.getDocId())).listFiles()) {
            String withoutExtension = file.getName().replace(".png", "");
            // Names that are not plain non-negative integers once ".png" is removed are skipped,
            // which also keeps Integer.parseInt from being called on them.
            if (!NumberUtils.isNonNegativeInteger(withoutExtension)) {
                continue;
            }
            if (Integer.parseInt(withoutExtension) == pageNo) {
                file.delete();
                // The method returns as soon as a matching file is deleted, so the pathCache sweep
                // below runs only when no cache file matched the page.
                return;
            }
        }
        List arrayList = new ArrayList();
        for (Map.Entry entry : (Set<Map.Entry>) pathCache.entrySet()) {
            if (((String) entry.getKey()).contains(document.getDocId())) {
                arrayList.add((String) entry.getKey());
            }
        }
        for (Object key : arrayList) {
            pathCache.remove(key);
        }
    }

    /**
     * Scans the PDF directory and returns one BookEntry for each subdirectory that holds a config
     * file. Entries take their id from the directory name and their storage path from the
     * directory path with a trailing separator. A missing or empty PDF directory gives an empty
     * list.
     */
    public static List listBooks() {
        List arrayList = new ArrayList();
        File pdfDir = new File(AppEnvironment.getPdfDir());
        File[] files = pdfDir.listFiles();
        if (files == null || files.length <= 0) {
            return arrayList;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                if (FileUtils.isFile(file.getAbsolutePath() + File.separator + "config")) {
                    BookEntry entry = BookEntry.fromState(parseBookInfo(FileUtils.readText(file.getAbsolutePath() + File.separator + "config")));
                    entry.setDocId(file.getName());
                    entry.setStorageDir(file.getAbsolutePath() + File.separator);
                    entry.loadParams();
                    // Covers are cached by book title in the cover directory. When the PNG exists
                    // it is decoded directly; otherwise page 0 of the book's PDF is rendered once
                    // and saved there.
                    String coverPath = AppEnvironment.getCoverDir() + entry.getTitle() + ".png";
                    if (!FileUtils.isFile(coverPath)) {
                        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(new java.io.File(entry.getStorageDir() + entry.getTitle() + ".pdf"), 268435456);
                             PdfRenderer pdfRenderer = new PdfRenderer(descriptor);
                             PdfRenderer.Page page = pdfRenderer.openPage(0)) {
                            int width = page.getWidth();
                            int height = page.getHeight();
                            int scaledWidth;
                            int scaledHeight;
                            // Large pages are scaled down to 500px wide
                            if (width > 1000) {
                                float pageWidth = width;
                                float scale = pageWidth / 500.0f;
                                scaledWidth = (int) (pageWidth / scale);
                                scaledHeight = (int) (height / scale);
                            } else {
                                scaledHeight = height;
                                scaledWidth = width;
                            }
                            Bitmap bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bitmap);
                            // The bitmap is filled before rendering, so transparent areas of the
                            // page show on that fill and not on a transparent background.
                            canvas.drawColor(-1);
                            page.render(bitmap, null, null, 1);
                            Paint paint = new Paint();
                            paint.setColor(Color.argb(255, 220, 220, 220));
                            paint.setStyle(Paint.Style.STROKE);
                            // The grey border is drawn on the full-size bitmap before it is scaled
                            // to the fixed 100 by 141 cover size.
                            paint.setStrokeWidth(AppEnvironment.getDimenSmall() * 3.0f);
                            canvas.drawRect(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
                            Bitmap scaleBitmap = BitmapWriter.scale(bitmap, 100, 141);
                            entry.setCover(new BitmapDrawable(scaleBitmap));
                            BitmapWriter.save(scaleBitmap, coverPath);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        entry.setCover(new BitmapDrawable(BitmapFactory.decodeFile(coverPath)));
                    }
                    arrayList.add(entry);
                }
            }
        }
        return arrayList;
    }

    /**
     * Loads one book by id from its config file. Unlike listBooks, it neither checks that the
     * config exists nor loads a cover.
     */
    public static DocumentState loadBook(String docId) {
        String dirPath = AppEnvironment.getPdfDirFor(docId);
        DocumentState state = BookEntry.fromState(parseBookInfo(FileUtils.readText(dirPath + "config")));
        state.setDocId(docId);
        state.setStorageDir(dirPath);
        state.loadParams();
        return state;
    }


    /**
     * Decodes the page's cached PNG and, if decoding gives null, renders the page to that path
     * with a white background and decodes again. The result can still be null if rendering fails.
     */
    public static Bitmap getPageBitmap(DocumentState document, int pageIndex) {
        String pagePath = getPagePath(document, pageIndex);
        Bitmap bitmap = BitmapFactory.decodeFile(pagePath);
        if (bitmap == null) {
            renderPageToFile(document, pageIndex, pagePath, Color.WHITE);
            bitmap = BitmapFactory.decodeFile(pagePath);
        }
        return bitmap;
    }

    /**
     * A bgPress of 1 selects the separate OCR cache directory named with the "_ocr" suffix; any
     * other value uses the plain cache directory. For example, page 3 gives "3.png" in one of the
     * two.
     */
    public static String buildPageImagePath(DocumentState document, int pageNum, int bgPress) {
        if (bgPress == 1) {
            return AppEnvironment.getCacheDir(document.getDocId() + "_ocr") + pageNum + ".png";
        }
        return AppEnvironment.getCacheDir(document.getDocId()) + pageNum + ".png";
    }

    /**
     * Returns the storage-directory PNG path for a page and makes sure the image exists. Order of
     * checks: pathCache, then the disk, then rendering. The method is synchronized, so two threads
     * asking for the same missing page do not render it at the same time.
     */
    public static synchronized String getPagePath(DocumentState document, int pageIndex) {
        String pagePath = document.getStorageDir() + pageIndex + ".png";
        if (pathCache.containsKey(pagePath)) {
            return pagePath;
        }
        if (FileUtils.isFile(pagePath)) {
            pathCache.put(pagePath, true);
            return pagePath;
        }
        // The path is cached after rendering even if rendering failed, because renderPageToFile
        // only logs its IOException; later calls then return the path without checking the disk.
        renderPageToFile(document, pageIndex, pagePath, Color.WHITE);
        ThreadUtils.sleep(16);
        pathCache.put(pagePath, true);
        return document.getStorageDir() + pageIndex + ".png";
    }

    /**
     * Renders a page with the platform PdfRenderer into a temp PNG and returns its path, or null
     * on an IOException. Zoom 1, 2 and 3 choose scale 3, 5 and 7 with width caps 1800, 3600 and
     * 4500; any other value behaves like zoom 1. The temp name depends only on the page index, so
     * a new render overwrites the previous one.
     */
    public static synchronized String renderBackgroundPage(DocumentState document, int pageIndex, int zoom) {
        float maxWidth;
        float scale;
        String tempFile = AppEnvironment.getTempFile("background") + pageIndex + ".png";
        if (zoom == 1) {
            maxWidth = 1800.0f;
            scale = 3.0f;
        } else if (zoom == 2) {
            maxWidth = 3600.0f;
            scale = 5.0f;
        } else if (zoom == 3) {
            maxWidth = 4500.0f;
            scale = 7.0f;
        } else {
            maxWidth = 1800.0f;
            scale = 3.0f;
        }
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(new java.io.File(document.getStorageDir() + document.getTitle() + ".pdf"), 268435456);
             PdfRenderer pdfRenderer = new PdfRenderer(descriptor);
             PdfRenderer.Page page = pdfRenderer.openPage(pageIndex)) {
            float width = page.getWidth() * scale;
            float height = scale * page.getHeight();
            // Traced for a 612 by 792 page at zoom 1: 1836 by 2376 exceeds 1800, so height becomes
            // round(2376 / 1.02) = 2329 and the width is 1800. At zoom 2 the width is 3060, under
            // 3600, so maxWidth is lowered to 3060 and the height stays 3960.
            if (width > maxWidth) {
                height = Math.round(height / (width / maxWidth));
            } else {
                maxWidth = width;
            }
            Bitmap bitmap = Bitmap.createBitmap((int) maxWidth, (int) height, Bitmap.Config.ARGB_8888);
            new Canvas(bitmap).drawColor(-1);
            page.render(bitmap, null, null, 1);
            BitmapWriter.save(bitmap, tempFile);
            ThreadUtils.sleep(60);
            return tempFile;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Chooses a zoom level and renders the page to a temp PNG only when a high zoom or a custom
     * background needs it. Otherwise it returns an empty path with the chosen zoom. The PDF is
     * reused from StreamCache under its absolute path.
     */
    public static synchronized PageResult renderPageImage(DocumentState document, int pageIndex, PageData pageData, boolean nightMode) {
        DisplayStyle displayStyle = document.getViewOptions();
        String tempFile = AppEnvironment.getTempFile("background");
        StringBuilder sb = new StringBuilder();
        sb.append(tempFile);
        sb.append(pageIndex);
        sb.append(".png");
        String outputPath = sb.toString();
        int zoomLevel = displayStyle.getZoomLevel();
        // A stored zoom of 0 is resolved in order: pages with blocks become 2, then continuous
        // reading mode becomes 2, and anything else becomes 1.
        if (pageData != null && CollectionUtil.isNotEmpty(pageData.getBlocks()) && zoomLevel == 0) {
            zoomLevel = 2;
        }
        if (zoomLevel == 0 && ReaderModes.isContinuous()) {
            zoomLevel = 2;
        }
        if (zoomLevel == 0) {
            zoomLevel = 1;
        }
        int backgroundColor = nightMode ? displayStyle.getNightBackgroundColor() : displayStyle.getDayBackgroundColor();
        // A custom (non white/black/dark) background needs a rendered page image
        boolean isImageBackground = pageData != null && CollectionUtil.isNotEmpty(pageData.getBlocks()) && backgroundColor != -1 && backgroundColor != -16777216 && backgroundColor != -14803426;
        // For example, a page with no blocks at zoom 1 returns "" without touching the PDF, while
        // the same page at zoom 2 is rendered.
        if (zoomLevel <= 1 && !isImageBackground) {
            return new PageResult("", zoomLevel);
        }
        // The width cap follows the resolved zoom: 2 gives 3600, 3 gives 4500, and 1 or any other
        // value gives 1800.
        float f = zoomLevel != 1 ? zoomLevel == 2 ? 3600.0f : zoomLevel == 3 ? 4500.0f : 1800.0f : 1800.0f;
        try {
            String absolutePath = document.getStorageDir() + document.getTitle() + ".pdf";
            PdfDocument pdfDocument = StreamCache.getInstance().get(absolutePath);
            if (pdfDocument == null) {
                pdfDocument = new PdfDocument(absolutePath);
                StreamCache.getInstance().put(absolutePath, pdfDocument);
            }
            PdfPage page = pdfDocument.openPage(pageIndex);
            // The page is always scaled by 3 here, whatever the zoom, and only the width cap
            // changes. A 612-wide page at zoom 2 therefore renders at 1836, under the 3600 cap.
            float width = ((float) page.getWidth()) * 3.0f;
            float height = ((float) page.getHeight()) * 3.0f;
            if (width > f) {
                height = (float) Math.round(height / (width / f));
                width = f;
            }
            // The bitmap is filled with the day background colour, even when nightMode picked the
            // night colour above.
            BitmapWriter.save(page.renderBitmap(Math.round(width), Math.round(height), displayStyle.getDayBackgroundColor()), outputPath);
            page.close();
            return new PageResult(outputPath, zoomLevel);
        } catch (IOException e) {
            e.printStackTrace();
            return new PageResult("", zoomLevel);
        }
    }

    // Renders the page at 3x, capped at 1800px width.
    public static void renderPageToFile(DocumentState document, int pageIndex, String outputPath, int backgroundColor) {
        // The PDF is taken from StreamCache under its path, or opened and added to the cache, so
        // later pages of the same book reuse the open document. For example, a 612 by 792 page
        // becomes 1836 by 2376, which is over 1800, so it is saved at 1800 by 2329.
        String pdfPath = document.getStorageDir() + document.getTitle() + ".pdf";
        try {
            PdfDocument pdfDocument = StreamCache.getInstance().get(pdfPath);
            if (pdfDocument == null) {
                pdfDocument = new PdfDocument(pdfPath);
                StreamCache.getInstance().put(pdfPath, pdfDocument);
            }
            PdfPage page = pdfDocument.openPage(pageIndex);
            float width = ((float) page.getWidth()) * 3.0f;
            float height = ((float) page.getHeight()) * 3.0f;
            if (width > 1800.0f) {
                height = (float) Math.round(height / (width / 1800.0f));
                width = 1800.0f;
            }
            BitmapWriter.save(page.renderBitmap(Math.round(width), Math.round(height), backgroundColor), outputPath);
            page.close();
        } catch (IOException e) {
            // Failures are only logged, so callers learn of them only when the output file is
            // missing or fails to decode.
            e.printStackTrace();
        }
    }

    /**
     * Picks the night or day background colour from the document's display style.
     */
    public static int getPageColor(DocumentState document, boolean nightMode) {
        DisplayStyle displayStyle = document.getViewOptions();
        return nightMode ? displayStyle.getNightBackgroundColor() : displayStyle.getDayBackgroundColor();
    }

    /**
     * Builds the per-page data path in the cache directory, with "_ocr" before the extension in
     * text mode; for example, page 7 gives "7_ocr.a", or "7.a" when textMode is false.
     */
    public static String getPageDataPath(DocumentState document, int pageNum, boolean textMode) {
        return AppEnvironment.getCacheDir(document.getDocId()) + pageNum + (textMode ? "_ocr" : "") + ".a";
    }

    /**
     * Page-level ".docc" files live in the cache directory, while getCachedDocPath below puts the
     * same name in the preview directory, which deleteCachedPage clears whole.
     */
    public static String getPageDocPath(DocumentState document, int pageIndex) {
        return AppEnvironment.getCacheDir(document.getDocId()) + pageIndex + ".docc";
    }

    public static String getCachedDocPath(DocumentState document, int pageIndex) {
        return AppEnvironment.getPreviewDir(document.getDocId()) + pageIndex + ".docc";
    }

    public static String getCachedImagePath(DocumentState document, int pageIndex) {
        return AppEnvironment.getPreviewDir(document.getDocId()) + pageIndex + ".png";
    }

    /**
     * Thumbnails go in the watermark directory, which none of the clear or delete methods here
     * remove.
     */
    public static String getThumbnailPath(DocumentState document, int pageIndex) {
        return AppEnvironment.getWatermarkDir(document.getDocId()) + pageIndex + ".png";
    }

    /**
     * Writes the serialized state to the config file that loadBook and listBooks read back.
     */
    public static void saveBookInfo(DocumentState document) {
        FileUtils.writeFileByPath(AppEnvironment.getPdfDirFor(document.getDocId()) + "config", writeBookInfo(document));
    }

}
