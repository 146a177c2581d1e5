/*
 * Keeps each book's local cache on disk. It builds per-page file paths under the directories
 * AppPaths gives for a book key, renders PDF pages to JPEG files, and turns book data and style
 * objects into compact JSON with short keys and back again. Flags are stored as the string "0" for
 * true and "1" for false, so each parse method has to read the same keys its serialize counterpart
 * writes. The static imageCache map records rendered image paths known to exist: ensurePageImage
 * fills it, and the delete methods drop any entry whose path contains the book key. Deletions hold
 * write locks from BitmapLocks around the image and typeset files, while renderLock serializes
 * renders started by ensurePageImage.
 */
package app.note;

import app.util.CollectionUtil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.SizeF;

import com.lanviza.xbreader.cloud.CloudDownloadService;
import com.lanviza.xbreader.pdf.TypesetService;
import com.lanviza.xbreader.pdf.core.PageTypesetter;

import app.pdf.core.BookData;
import app.pdf.core.ReadProgress;
import app.pdf.core.ReaderStyle;
import app.pdf.core.ThemeStyle;
import app.storage.AppPaths;
import app.storage.ConfigPreferences;

import model.BookRecord;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.thread.ThreadUtils;
import locks.BitmapLocks;
import document.DocumentRegistry;
import app.pdf.PdfPage;

/**
 * 管理本地书籍缓存文件。
 */
public abstract class BookFileHelper {

    //对应文件名，还存在么
    public static ConcurrentHashMap imageCache = new ConcurrentHashMap<String, Boolean>();
    /**
     * Held only around the render in ensurePageImage, so two callers of that method never render
     * at once; direct calls to renderPageToFile, including the fallback in getPageBitmap, run
     * without it.
     */
    public static Lock renderLock = new ReentrantLock();
    public static Lock fileLock = new ReentrantLock();


    /**
     * JPEG of a page in the preview directory. The index is appended straight to the directory
     * string with no separator added, so page 7 gives <preview dir>7.jpg; deleteBookCache,
     * deleteBookFiles and deletePageImage each remove this whole directory.
     */
    public static String getPagePath(BookData book, int pageIndex) {
        return AppPaths.getPreviewDir(book.getBookKey()) + pageIndex + ".jpg";
    }

    /**
     * Same pattern in the watermark directory; none of the delete methods here remove that
     * directory.
     */
    public static String getPageImagePath(BookData book, int pageIndex) {
        return AppPaths.getWatermarkDir(book.getBookKey()) + pageIndex + ".jpg";

    }

    /**
     * Page JSON in the search text cache directory, which deleteBookCache removes.
     */
    public static String getInfoJsonPath(String bookKey, int selectedAbsPage) {
        return AppPaths.getSearchTextCacheDir(bookKey) + selectedAbsPage + ".json";
    }


    /**
     * 页面 json 缓存是否为错误结果：内容不超过 200 字符，且含 errorCode。
     */
    public static boolean isErrorCache(String bookKey, int absPage) {
        // The file checked is the page's JSON under the cloud document cache directory, the same
        // path getCatalogJsonPath gives.
        String ocrJsonPath = getCatalogJsonPath(bookKey, absPage);
        if (!FileUtils.exists(ocrJsonPath)) return false;
        String json = FileUtils.readText(ocrJsonPath);
        if (StringUtils.isEmpty(json)) return false;
        // Text longer than 200 characters is taken as real content without being parsed; a
        // 150-character object with an errorCode counts as an error, a 300-character one does not.
        if (json.length() > 200) return false;
        try {
            JSONObject contentJson = new JSONObject(json);
            // A missing errorCode falls back to -1, so only an object carrying errorCode with a
            // value other than -1 reports an error; unparsable text ends in the catch and gives
            // false.
            int errorCode = JsonUtils.getIntOrDefault(contentJson, "errorCode", -1);
            return errorCode != -1;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 渲染文件
     */
    public static boolean renderPageToFile(BookData bookData, int pageIndex,
                                           String magePath, int bgColor) {
        // Up to three attempts. Each one acquires the document from DocumentRegistry and the
        // finally block releases it again, so the document is not held between attempts or after
        // the method returns.
        for (int i = 0; i < 3; i++) {
            try {
                PdfPage pdfPage = DocumentRegistry.acquire(bookData).getPage(pageIndex);
                SizeF sizeF = pdfPage.getSize();
                float width = sizeF.getWidth();
                int pageWidth = 960;//60*16
                // Width is fixed at 960 pixels and height keeps the page's aspect ratio, so a 600
                // x 800 page scales by 1.6 to 960 x 1280.
                int pageHeight = Math.round(sizeF.getHeight() * (pageWidth / width));
                Bitmap bitmap = pdfPage.renderBitmap(pageWidth, pageHeight, bgColor);
                // A null bitmap returns false at once, with no further attempts and no check for
                // an existing file; the finally block still releases the document.
                if (bitmap == null) {
                    return false;
                }
                BitmapWriter.save(bitmap, magePath);
                bitmap.recycle();
            } catch (Throwable e) {
                // An exception is only printed; the loop then checks for the file and tries again.
                e.printStackTrace();
            } finally {
                DocumentRegistry.release(bookData);//渲染一张后立即释放
            }
            // Success is judged by the file on disk rather than by the save call, so a file
            // already at magePath also counts, even if this attempt threw.
            if (FileUtils.exists(magePath)) {//已有图片也可以
                return true;
            }

        }
        if (FileUtils.exists(magePath)) {
            return true;
        }
        return false;
    }

    /**
     * 保存配置
     */
    public static void saveConfig(BookData book) {
        // Writes the fields, as serializeBookInfo encodes them, to a file named config in the
        // book's PDF subdirectory. hasConfig and loadBookInfo look for this same name, and
        // listLocalBooks looks for a file called config in each folder it scans.
        FileUtils.writeText(AppPaths.getPdfSubDir(book.getBookKey()) + "config", serializeBookInfo(book));
    }


    /**
     * 判断本地文件夹是否有缓存配置
     */
    public static boolean hasConfig(String bookKey) {
        // Only existence is checked, so an empty or unparsable config still gives true.
        String configPath = AppPaths.getPdfSubDir(bookKey) + "config";
        File configFile = new File(configPath);
        return configFile.exists();
    }

    /**
     * Reverses serializeBookSettings into a new ReaderStyle, setting each flag to true only when
     * its stored string equals "0". On malformed JSON the exception is printed and the partly
     * filled object is returned, so the result is never null.
     */
    public static ReaderStyle parseBookSettings(String json) {
        ReaderStyle settings = new ReaderStyle();
        try {
            JSONObject contentJson = new JSONObject(json);

            settings.setBorderEnabled("0".equals(JsonUtils.getString(contentJson, "1")));
            settings.setNightMode("0".equals(JsonUtils.getString(contentJson, "2")));

            settings.setTop(JsonUtils.getInt(contentJson, "3"));
            settings.setBottom(JsonUtils.getInt(contentJson, "4"));

            settings.setLeft(JsonUtils.getInt(contentJson, "5"));
            settings.setRight(JsonUtils.getInt(contentJson, "6"));
            // The watermark list under "7" is optional. When it is absent setWatermarks is not
            // called, which matches serializeBookSettings writing "7" only for a non-empty list;
            // each element's keys "1" to "11" mirror the order in which they are written.
            if (contentJson.has("7")) {
                JSONArray bookmarkArray = contentJson.getJSONArray("7");
                List<ReadProgress> bookmarks = new ArrayList<>();
                for (int i = 0; i < bookmarkArray.length(); i++) {
                    JSONObject bookmarkJson = bookmarkArray.getJSONObject(i);
                    ReadProgress bookmark = new ReadProgress();
                    bookmark.setEnabled("0".equals(JsonUtils.getString(bookmarkJson, "1")));
                    bookmark.setX(JsonUtils.getInt(bookmarkJson, "2"));
                    bookmark.setY(JsonUtils.getInt(bookmarkJson, "3"));
                    bookmark.setWidth(JsonUtils.getInt(bookmarkJson, "4"));
                    bookmark.setHeight(JsonUtils.getInt(bookmarkJson, "5"));
                    bookmark.setCenterX(JsonUtils.getInt(bookmarkJson, "6"));
                    bookmark.setCenterY(JsonUtils.getInt(bookmarkJson, "7"));
                    bookmark.setBrightness(JsonUtils.getInt(bookmarkJson, "8"));
                    bookmark.setRadius(JsonUtils.getInt(bookmarkJson, "9"));
                    bookmark.setBrightLevel(JsonUtils.getInt(bookmarkJson, "10"));
                    bookmark.setBookTitle(JsonUtils.getString(bookmarkJson, "11"));
                    bookmarks.add(bookmark);
                }
                settings.setWatermarks(bookmarks);
            }

            // Keys from "8" onward fall back to defaults when absent; for example, a missing "a"
            // gives 3 columns and a missing "c" gives a line spacing of 1.2.
            settings.setFontSize(JsonUtils.getIntOrDefault(contentJson, "8", 8));
            // A missing "9" turns the title on, while a missing "g" below turns auto-scroll off; a
            // missing "i" or "j" leaves ReaderStyle's own value untouched.
            if (contentJson.has("9")) {
                settings.setShowTitle("0".equals(JsonUtils.getString(contentJson, "9")));
            } else {
                settings.setShowTitle(true);
            }
            settings.setColumns(JsonUtils.getIntOrDefault(contentJson, "a", 3));
            settings.setTitleSize(JsonUtils.getIntOrDefault(contentJson, "b", 8));

            settings.setLineSpacing(JsonUtils.getFloatOrDefault(contentJson, "c", 1.2f));
            settings.setLetterSpacing(JsonUtils.getFloatOrDefault(contentJson, "d", 0.7f));

            settings.setBrightness(JsonUtils.getIntOrDefault(contentJson, "e", 2));
            settings.setVolume(JsonUtils.getIntOrDefault(contentJson, "f", 5));

            if (contentJson.has("g")) {
                settings.setAutoScroll("0".equals(JsonUtils.getString(contentJson, "g")));
            } else {
                settings.setAutoScroll(false);
            }
            settings.setPageHeight(JsonUtils.getIntOrDefault(contentJson, "h", 210));
            if (contentJson.has("i")) {
                settings.setVerticalLayout("0".equals(JsonUtils.getString(contentJson, "i")));
            }
            if (contentJson.has("j")) {
                settings.setOddEvenEnabled("0".equals(JsonUtils.getString(contentJson, "j")));
            }
            settings.setEvenTop(JsonUtils.getInt(contentJson, "k"));
            settings.setEvenBottom(JsonUtils.getInt(contentJson, "l"));
            settings.setEvenLeft(JsonUtils.getInt(contentJson, "m"));

            settings.setEvenRight(JsonUtils.getInt(contentJson, "n"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return settings;
    }


    /**
     * Reverses serializeReaderSettings into a new ThemeStyle. The catch takes any Exception, not
     * only JSONException, so any failing read or setter is printed and the partly filled object is
     * still returned.
     */
    public static ThemeStyle parseReaderSettings(String json) {
        ThemeStyle readerSettings = new ThemeStyle();
        try {
            JSONObject contentJson2 = new JSONObject(json);
            readerSettings.setMargin(JsonUtils.getInt(contentJson2, "1"));
            readerSettings.setIndent(JsonUtils.getInt(contentJson2, "2"));
            readerSettings.setBookmarkPos(JsonUtils.getInt(contentJson2, "3"));
            readerSettings.setHighlightPos(JsonUtils.getInt(contentJson2, "4"));

            readerSettings.setLineSpacing(JsonUtils.getFloat(contentJson2, "5"));
            readerSettings.setParagraphSpacing(JsonUtils.getFloat(contentJson2, "6"));

            // An absent "7" shows the status bar, while an absent "a" or "f" turns auto brightness
            // or page numbers off. Keys "b" to "e", "g" and "h" are applied only when present;
            // otherwise ThemeStyle keeps its own values.
            if (contentJson2.has("7")) {
                readerSettings.setShowStatusBar("0".equals(JsonUtils.getString(contentJson2, "7")));
            } else {
                readerSettings.setShowStatusBar(true);
            }

            readerSettings.setDividerWidth(JsonUtils.getIntOrDefault(contentJson2, "8", 5));
            readerSettings.setLineHeight(JsonUtils.getFloatOrDefault(contentJson2, "9", 0.8f));

            if (contentJson2.has("a")) {
                readerSettings.setAutoBrightness("0".equals(JsonUtils.getString(contentJson2, "a")));
            } else {
                readerSettings.setAutoBrightness(false);

            }
            if (contentJson2.has("b")) {
                readerSettings.setBackgroundIndex(JsonUtils.getIntOrDefault(contentJson2, "b", -1));
            }
            if (contentJson2.has("c")) {
                readerSettings.setOpacity(JsonUtils.getFloatOrDefault(contentJson2, "c", 1.0f));
            }

            if (contentJson2.has("d")) {
                readerSettings.setChapterIndex(JsonUtils.getIntOrDefault(contentJson2, "d", 0));
            }

            if (contentJson2.has("e")) {
                readerSettings.setColumnCount(JsonUtils.getIntOrDefault(contentJson2, "e", 0));
            }

            if (contentJson2.has("f")) {
                readerSettings.setShowPageNumber("0".equals(JsonUtils.getString(contentJson2, "f")));
            } else {
                readerSettings.setShowPageNumber(false);
            }
            if (contentJson2.has("g")) {
                readerSettings.setMaxLines(JsonUtils.getIntOrDefault(contentJson2, "g", 0));
            }
            if (contentJson2.has("h")) {
                readerSettings.setTextColor(JsonUtils.getIntOrDefault(contentJson2, "h", 0xFF000000));
            }
            // Unlike the other flags, "i" and "j" are read as integers and compared with 0. When
            // absent, "i" defaults to 0 and so turns smooth scrolling on, and "j" defaults to 1
            // and so turns wide screen off.
            int smoothScroll = JsonUtils.getIntOrDefault(contentJson2, "i", 0);
            readerSettings.setSmoothScroll(smoothScroll == 0);

            int wideScreen = JsonUtils.getIntOrDefault(contentJson2, "j", 1);
            readerSettings.setWideScreen(wideScreen == 0);
            readerSettings.setTitleFontSize(JsonUtils.getIntOrDefault(contentJson2, "k", 10));
            readerSettings.setPageDelay(JsonUtils.getIntOrDefault(contentJson2, "l", 55));

            readerSettings.setSelectedTheme(JsonUtils.getIntOrDefault(contentJson2, "m", 0));
            readerSettings.setFontIndex(JsonUtils.getIntOrDefault(contentJson2, "n", 1));

            // A missing "o" gives an empty font name.
            String fontName = contentJson2.optString("o", "");
            readerSettings.setFontName(fontName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return readerSettings;
    }

    /**
     * Each flag is stored as "0" when true and "1" when false; "j" is written through a negated
     * test but follows the same rule. Watermarks go under "7" as an array of objects keyed "1" to
     * "11", and only when the list is non-empty. On JSONException the keys put so far are
     * returned.
     */
    public static String serializeBookSettings(ReaderStyle settings) {
        JSONObject json = new JSONObject();
        try {
            json.put("1", settings.isBorderEnabled() ? "0" : "1");
            json.put("2", settings.isNightMode() ? "0" : "1");

            json.put("3", settings.getTop());
            json.put("4", settings.getBottom());

            json.put("5", settings.getLeft());
            json.put("6", settings.getRight());

            if (CollectionUtil.isNotEmpty(settings.getWatermarks())) {
                JSONArray jsonArray = new JSONArray();
                for (ReadProgress bookmark : (List<ReadProgress>) settings.getWatermarks()) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("1", bookmark.isEnabled() ? "0" : "1");
                    jsonObject.put("2", bookmark.getX());
                    jsonObject.put("3", bookmark.getY());
                    jsonObject.put("4", bookmark.getWidth());
                    jsonObject.put("5", bookmark.getHeight());
                    jsonObject.put("6", bookmark.getCenterX());
                    jsonObject.put("7", bookmark.getCenterY());
                    jsonObject.put("8", bookmark.getBrightness());
                    jsonObject.put("9", bookmark.getRadius());

                    jsonObject.put("10", bookmark.getBrightLevel());
                    jsonObject.put("11", bookmark.getBookTitle());
                    jsonArray.put(jsonObject);
                }
                json.put("7", jsonArray);
            }

            json.put("8", settings.getFontSize());
            json.put("9", settings.isShowTitle() ? "0" : "1");

            json.put("a", settings.getColumns());
            json.put("b", settings.getTitleSize());

            json.put("c", settings.getLineSpacing());
            json.put("d", settings.getLetterSpacing());

            json.put("e", settings.getBrightness());
            json.put("f", settings.getVolume());
            json.put("g", settings.isAutoScroll() ? "0" : "1");

            json.put("h", settings.getPageHeight());
            json.put("i", settings.getVerticalLayout() ? "0" : "1");
            json.put("j", !settings.isOddEvenEnabled() ? "1" : "0");

            json.put("k", settings.getEvenTop());
            json.put("l", settings.getEvenBottom());
            json.put("m", settings.getEvenLeft());
            json.put("n", settings.getEvenRight());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Counterpart of parseBookInfo, using the same keys "1" to "j". Key "2" holds lastModified,
     * and "f" and "g" hold the last page and last read time. Flags "7" to "a" and "h" to "j" are
     * stored as "0" for true and "1" for false.
     */
    public static String serializeBookInfo(BookData book) {
        JSONObject json = new JSONObject();
        try {
            json.put("1", book.getBookName());
            json.put("2", book.getLastModified());
            json.put("3", book.getColumnCount());

            json.put("4", book.getPageStyle());
            json.put("5", book.getLeftBorder());
            json.put("6", book.getRightBorder());

            json.put("7", book.isOverlayEnabled() ? "0" : "1");
            json.put("8", book.isAutoBorder() ? "0" : "1");
            json.put("9", book.isFullScreen() ? "0" : "1");
            json.put("a", book.isManualBorder() ? "0" : "1");//单双页

            json.put("b", book.getOddLeftBorder());
            json.put("c", book.getOddRightBorder());
            json.put("d", book.getEvenLeftBorder());
            json.put("e", book.getEvenRightBorder());
            json.put("f", book.getLastPage());
            json.put("g", book.getLastReadTime());
            json.put("h", book.isAutoCrop() ? "0" : "1");

            json.put("i", book.isReflow() ? "0" : "1");
            json.put("j", book.isWordWrap() ? "0" : "1");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * 反序列化出配置文件
     */
    public static BookData parseBookInfo(String json) {
        // Returns a new BookData even for malformed JSON; reading stops at the first exception and
        // keeps the fields set so far.
        BookData book = new BookData();
        try {
            JSONObject content = new JSONObject(json);
            book.setBookName(JsonUtils.getString(content, "1"));
            book.setLastModified(JsonUtils.getLongOrNow(content, "2"));
            book.setColumnCount(JsonUtils.getInt(content, "3"));

            book.setPageStyle(JsonUtils.getInt(content, "4"));
            // Absent keys take defaults. Borders are 0, lastPage is -1 and lastReadTime is -1.
            // Overlay and auto border default to 0 and so are on. Full screen, manual border, auto
            // crop, reflow and word wrap default to 1 and so are off.
            book.setLeftBorder(JsonUtils.getIntOrDefault(content, "5", 0));
            book.setRightBorder(JsonUtils.getIntOrDefault(content, "6", 0));

            book.setOverlayEnabled(JsonUtils.getIntOrDefault(content, "7", 0) == 0);
            book.setAutoBorder(JsonUtils.getIntOrDefault(content, "8", 0) == 0);
            book.setFullScreen(JsonUtils.getIntOrDefault(content, "9", 1) == 0);
            book.setManualBorder(JsonUtils.getIntOrDefault(content, "a", 1) == 0);//分列显示

            book.setOddLeftBorder(JsonUtils.getIntOrDefault(content, "b", 0));
            book.setOddRightBorder(JsonUtils.getIntOrDefault(content, "c", 0));
            book.setEvenLeftBorder(JsonUtils.getIntOrDefault(content, "d", 0));
            book.setEvenRightBorder(JsonUtils.getIntOrDefault(content, "e", 0));

            book.setLastPage(JsonUtils.getIntOrDefault(content, "f", -1));
            book.setLastReadTime(JsonUtils.getLongOrDefault(content, "g", -1L));
            book.setAutoCrop(JsonUtils.getIntOrDefault(content, "h", 1) == 0);

            book.setReflow(JsonUtils.getIntOrDefault(content, "i", 1) == 0);
            book.setWordWrap(JsonUtils.getIntOrDefault(content, "j", 1) == 0);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return book;
    }


    /**
     * Writes the keys parseReaderSettings reads. Flags "7", "a", "f", "i" and "j" are stored as
     * "0" for true and "1" for false, "h" holds the textColor int and "o" holds the font name
     * string.
     */
    public static String serializeReaderSettings(ThemeStyle readerSettings) {
        JSONObject json2 = new JSONObject();
        try {
            json2.put("1", readerSettings.getMargin());
            json2.put("2", readerSettings.getIndent());
            json2.put("3", readerSettings.getBookmarkPos());
            json2.put("4", readerSettings.getHighlightPos());

            json2.put("5", readerSettings.getLineSpacing());
            json2.put("6", readerSettings.getParagraphSpacing());
            json2.put("7", readerSettings.getShowStatusBar() ? "0" : "1");

            json2.put("8", readerSettings.getDividerWidth());
            json2.put("9", readerSettings.getLineHeight());
            json2.put("a", readerSettings.getAutoBrightness() ? "0" : "1");

            json2.put("b", readerSettings.getBackgroundIndex());
            json2.put("c", readerSettings.getOpacity());
            json2.put("d", readerSettings.getChapterIndex());
            json2.put("e", readerSettings.getColumnCount());

            json2.put("f", readerSettings.getShowPageNumber() ? "0" : "1");
            json2.put("g", readerSettings.getMaxLines());
            json2.put("h", readerSettings.getTextColor());

            json2.put("i", readerSettings.getSmoothScroll() ? "0" : "1");
            json2.put("j", readerSettings.getWideScreen() ? "0" : "1");
            json2.put("k", readerSettings.getTitleFontSize());

            json2.put("l", readerSettings.getPageDelay());
            json2.put("m", readerSettings.getSelectedTheme());
            json2.put("n", readerSettings.getFontIndex());
            json2.put("o", readerSettings.getFontName());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json2.toString();
    }

    /**
     * 删除本地书籍
     */
    public static void deleteBookCache(BookData book) {
        //1、删除任务
        TypesetService.removeFromService(book.getBookKey());
        // Removes the typeset task and its BACKGROUND_LOCAL_TYPESET_ preference before any
        // directory is deleted. Preference keys are the fixed prefix followed by the book key, so
        // only this book's entries are affected.
        ConfigPreferences.delete("BACKGROUND_LOCAL_TYPESET_" + book.getBookKey());

        //2、删除排版图片
        FileUtils.deleteDirectory(AppPaths.getPreviewDir(book.getBookKey()));
        //3、删除排版图片-无字图
        FileUtils.deleteDirectory(AppPaths.getCacheDir(book.getBookKey()));
        // For records built by loadBookInfo or listLocalBooks, getDir is the folder holding
        // config, the PDF and the page images from getOcrImagePath. Deleting it also removes the
        // book from the listLocalBooks scan.
        FileUtils.deleteDirectory(book.getDir());

        FileUtils.deleteDirectory(AppPaths.getCloudInferenceCacheDir(book.getBookKey()));//删除书签
        FileUtils.deleteDirectory(AppPaths.getCloudDocumentCacheDir(book.getBookKey()));//删除目录

        FileUtils.deleteDirectory(AppPaths.getCloudTextPatchDir(book.getBookKey()));//删除OCRTEXT_

        //2、删除关键字图片
        FileUtils.deleteDirectory(AppPaths.getKeywordDir(book.getBookKey()));

        //3、删除配准关系图
        FileUtils.deleteDirectory(AppPaths.getLocalDir(book.getBookKey()));

        FileUtils.deleteDirectory(AppPaths.getSearchTextCacheDir(book.getBookKey()));

        //4、重置当前页码
        ConfigPreferences.putNumberPreference("READER_PAGE_NO" + book.getBookKey(), 0);

        //5、删除图片缓存
        ConfigPreferences.clearOpenFirst(book.getBookKey());

        //6
        List<String> keys = new ArrayList<>();
        // Paths are matched by substring, so every imageCache key whose text contains the book key
        // is dropped. Keys are gathered first and removed in a second pass.
        for (Map.Entry<String, Boolean> entry : (Set<Map.Entry<String, Boolean>>) imageCache.entrySet()) {
            if (entry.getKey().contains(book.getBookKey())) {
                keys.add(entry.getKey());
            }
        }
        for (String key : keys) {
            imageCache.remove(key);
        }

        //7
        ConfigPreferences.putNumberPreference("READ_MODE_KEY_" + book.getBookKey(), 0);
        // The read mode and both tip preferences are reset to 0 or "0" rather than deleted.
        ConfigPreferences.putPreference("XB_RENDERER_SHOW_TIPS_2_" + book.getBookKey(), "0");
        ConfigPreferences.putPreference("XB_RENDERER_SHOW_CATALOG_TIPS" + book.getBookKey(), "0");
    }

    /**
     * 删除OCR时生成的文件
     */
    public static void deleteBookFiles(BookData book) {
        // Unlike deleteBookCache, this keeps the book folder, its config and PDF, and the cloud
        // document, text patch, keyword and search directories, and removes only generated files.
        // It takes two write locks one after the other, never both at once.
        TypesetService.removeFromService(book.getBookKey());

        //1、删除排版图片-带字图
        Lock lock = BitmapLocks.getImageLock().writeLock();
        try {
            lock.lock();
            FileUtils.deleteDirectory(AppPaths.getPreviewDir(book.getBookKey()));
            //2、删除排版图片-无字图
            FileUtils.deleteDirectory(AppPaths.getCacheDir(book.getBookKey()));
            //3、删除
            FileUtils.deleteDirectory(AppPaths.getCacheDir(book.getBookKey() + "_ocr"));
            // A file is deleted only when its name becomes a non-negative integer after ".jpg" or
            // ".p" is removed, so "12.jpg" and "12.p" go while "config" and the PDF stay.
            File[] files = new File(book.getDir()).listFiles();
            for (File file : files) {
                String fileName = file.getName();
                if (NumberUtils.isNonNegativeInteger(fileName.replace(".jpg", ""))) {
                    file.delete();
                }
                if (NumberUtils.isNonNegativeInteger(fileName.replace(".p", ""))) {
                    file.delete();
                }

                // The imageCache sweep runs once for each file in the folder; each pass removes
                // entries whose path contains the book key.
                List<String> keys = new ArrayList<>();
                for (Map.Entry<String, Boolean> entry : (Set<Map.Entry<String, Boolean>>) imageCache.entrySet()) {
                    if (entry.getKey().contains(book.getBookKey())) {
                        keys.add(entry.getKey());
                    }
                }
                for (String key : keys) {
                    imageCache.remove(key);
                }
            }
        } finally {
            lock.unlock();
        }
        // The typeset write lock is taken only after the image lock has been released.
        lock = BitmapLocks.getTypesetLock().writeLock();
        try {
            lock.lock();
            //5、删除
            FileUtils.deleteFilesBySuffix(AppPaths.getCacheDir(book.getBookKey()), "json");
            //5、删除配准关系图
            FileUtils.deleteDirectory(AppPaths.getLocalDir(book.getBookKey()));
            //6、删除书签
            FileUtils.deleteDirectory(AppPaths.getCloudInferenceCacheDir(book.getBookKey()));

            // The service entry is removed a second time, now inside the typeset lock, together
            // with its preference.
            TypesetService.removeFromService(book.getBookKey());
            ConfigPreferences.delete("BACKGROUND_LOCAL_TYPESET_" + book.getBookKey());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Every call removes the whole preview directory. In the clean-image cache directory, only the
     * file whose name minus ".jpg" parses to i is deleted, so i = 5 deletes "5.jpg" but leaves
     * "5.json".
     */
    public static void deletePageImage(BookData book, int i) {
        //1、删除排版图片-带字图
        Lock lock = BitmapLocks.getImageLock().writeLock();
        try {
            lock.lock();
            FileUtils.deleteDirectory(AppPaths.getPreviewDir(book.getBookKey()));
            File[] files = new File(AppPaths.getCacheDir(book.getBookKey())).listFiles();
            for (File file : files) {
                String fileName = file.getName().replace(".jpg", "");
                if (NumberUtils.isNonNegativeInteger(fileName) && Integer.parseInt(fileName) == i) {
                    file.delete();
                    // Returns as soon as the match is deleted, so the imageCache sweep below runs
                    // only when no file for page i was found; the finally block still releases the
                    // lock.
                    return;
                }
            }

            List<String> keys = new ArrayList<>();
            for (Map.Entry<String, Boolean> entry : (Set<Map.Entry<String, Boolean>>) imageCache.entrySet()) {
                if (entry.getKey().contains(book.getBookKey())) {
                    keys.add(entry.getKey());
                }
            }
            for (String key : keys) {
                imageCache.remove(key);
            }
        } finally {
            lock.unlock();
        }


    }

    /**
     * 遍历出所有本地书籍
     */
    public static List<BookRecord> listLocalBooks() {
        // Each subfolder of the PDF directory that holds a config file becomes a BookRecord. Its
        // key is the folder name and its dir is the folder path with a trailing separator. Folders
        // without config are skipped, and a null or empty listing gives an empty list.
        List<BookRecord> books = new ArrayList<BookRecord>();
        File bookFiles = new File(AppPaths.getPdfDir());
        File[] bookFoldFiles = bookFiles.listFiles();
        if (bookFoldFiles != null && bookFoldFiles.length > 0) {
            for (File bookFoldFile : bookFoldFiles) {
                if (bookFoldFile.isDirectory()) {
                    if (FileUtils.exists(bookFoldFile.getAbsolutePath() + File.separator + "config")) {
                        String content = FileUtils.readText(bookFoldFile.getAbsolutePath() +
                                File.separator + "config");

                        BookData book = parseBookInfo(content);
                        BookRecord bookRecord = BookRecord.fromBook(book);
                        bookRecord.setBookKey(bookFoldFile.getName());
                        bookRecord.setDir(bookFoldFile.getAbsolutePath() + File.separator);
                        bookRecord.init();
                        if (bookRecord.getLastReadTime() != 0 && !bookRecord.isReflow()) {
                            int pages = bookRecord.getColumnCount();
                            if (bookRecord.getPageStyle() > 0) {
                                // With pageStyle above 0 the page count is columnCount -
                                // (pageStyle - lastPage), never below 1; columnCount 100,
                                // pageStyle 30 and lastPage 10 give 80 pages.
                                pages = bookRecord.getColumnCount() - (bookRecord.getPageStyle() - bookRecord.getLastPage());
                                if (pages <= 0) pages = 1;
                            }
                            // Integer percentage of pages that CloudDownloadService does not
                            // report missing: 80 pages with 20 missing gives (80 - 20) * 100 / 80
                            // = 75.
                            int completion = (pages - CloudDownloadService.findMissingPages(bookRecord).size()) * 100 / pages;
                            bookRecord.setTypesetProgress(completion);
                        }

                        // The cover is cached by book name, not book key. When the file is absent,
                        // it is generated from page 0 of <dir><bookName>.pdf.
                        String thumbPath = AppPaths.getCoverDir() + bookRecord.getBookName() + ".jpg";
                        if (!FileUtils.exists(thumbPath)) {
                            //如果缩略图不存在，那么直接读取pdf生成缩略图
                            ParcelFileDescriptor parcelFileDescriptor = null;
                            PdfRenderer renderer = null;
                            PdfRenderer.Page page = null;
                            try {
                                parcelFileDescriptor = ParcelFileDescriptor.open(new File(bookRecord.getDir() + bookRecord.getBookName() + ".pdf"), ParcelFileDescriptor.MODE_READ_ONLY);
                                renderer = new PdfRenderer(parcelFileDescriptor);
                                page = renderer.openPage(0);
                                int width = page.getWidth();
                                int height = page.getHeight();
                                // Pages wider than 1000 points are shrunk to 500 wide with the
                                // ratio kept: 1200 x 1600 gives a rate of 2.4 and a size of 500 x
                                // 666.
                                if (width > 1000) {
                                    int smallWith = 500;
                                    float rate = width / (smallWith * 1.0f);
                                    width = (int) (width / rate);
                                    height = (int) (height / rate);
                                }
                                Bitmap bitmap = Bitmap.createBitmap(
                                        width, height, Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(bitmap);
                                // The white fill comes first, so transparent areas of the page
                                // come out white.
                                canvas.drawColor(0xFFFFFFFF);
                                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                                Paint paint = new Paint();
                                paint.setColor(Color.argb(0xFF, 220, 220, 220));
                                paint.setStyle(Paint.Style.STROKE);//空心矩形
                                // A light grey frame is drawn on the edges of the full bitmap
                                // before it is scaled to 100 x 141 for the cover.
                                paint.setStrokeWidth(AppPaths.getDimensionValueE() * 3.0F);//画笔宽度

                                Rect innerRect = new Rect(0, 0, width, height);
                                canvas.drawRect(innerRect, paint);

                                bitmap = BitmapWriter.scale(bitmap, 100, 141);
                                bookRecord.setCover(new BitmapDrawable(bitmap));
                                BitmapWriter.save(bitmap, thumbPath);

                            } catch (IOException e) {
                                // A failed render leaves the record without a cover, but the
                                // record is still added to the list.
                                e.printStackTrace();
                            } finally {
                                closeRendering(page, renderer, parcelFileDescriptor);
                            }

                        } else {
                            // An existing thumbnail is reused without rendering the PDF.
                            Bitmap bitmap = BitmapFactory.decodeFile(thumbPath);
                            bookRecord.setCover(new BitmapDrawable(bitmap));
                        }
                        books.add(bookRecord);
                    }
                }
            }
        }

        return books;
    }

    public static int getBackgroundColor(BookData book, boolean dark) {
        // When dark is true this returns the theme's night background colour (kept in textColor).
        // Otherwise it returns the day background colour (kept in backgroundIndex).
        ThemeStyle themeStyle = book.getRenderParams();
        return dark ? themeStyle.getTextColor() : themeStyle.getBackgroundIndex();
    }

    /**
     * Page JSON in the cloud inference cache directory, which both deleteBookCache and
     * deleteBookFiles remove.
     */
    public static String getBookmarkJsonPath(String bookKey, int absPage) {
        return AppPaths.getCloudInferenceCacheDir(bookKey) + absPage + ".json";
    }

    /**
     * Page JSON in the cloud document cache directory; isErrorCache reads it, and deleteBookCache
     * removes the directory.
     */
    public static String getCatalogJsonPath(String bookKey, int absPage) {
        return AppPaths.getCloudDocumentCacheDir(bookKey) + absPage + ".json";
    }


    /**
     * Page JSON in the cloud text patch directory; getCleanPagePath reads it to choose the patch
     * image, and deleteBookCache removes the directory.
     */
    public static String getOcrJsonPath(String bookKey, int absPage) {
        return AppPaths.getCloudTextPatchDir(bookKey) + absPage + ".json";
    }

    /**
     * Page JSON in the keyword directory, which only deleteBookCache removes.
     */
    public static String getKeyJsonPath(BookData book, int selectedAbsPage) {
        return AppPaths.getKeywordDir(book.getBookKey()) + selectedAbsPage + ".json";
    }


    /**
     * Same file name as getTypesetTempPath but in the preview directory, so deleting either
     * directory leaves the other's _ic.json in place.
     */
    public static String getIcJsonPath(BookData book, int selectedAbsPage) {
        return AppPaths.getPreviewDir(book.getBookKey()) + selectedAbsPage + "_ic.json";
    }

    /**
     * The typesetter's intermediate (inference) file of a page; a layout change deletes it with
     * the rest of the local directory.
     */
    public static String getTypesetTempPath(BookData book, int selectedAbsPage) {
        return AppPaths.getLocalDir(book.getBookKey()) + selectedAbsPage + "_ic.json";
    }

    /**
     * The rendered source image of a page, as ensurePageImage writes it.
     */
    public static String getOcrImagePath(BookData book, int selectedAbsPage) {
        return book.getDir() + selectedAbsPage + ".jpg";
    }

    /**
     * Page JSON in the local directory, which both deleteBookCache and deleteBookFiles remove.
     */
    public static String getPatchJsonPath(BookData book, int selectedAbsPage) {
        return AppPaths.getLocalDir(book.getBookKey()) + selectedAbsPage + ".json";
    }

    /**
     * Builds the same BookRecord that listLocalBooks makes for one folder, with the key from the
     * argument and the dir from getPdfSubDir, but without a cover or progress. Returns null when
     * no config file exists.
     */
    public static BookData loadBookInfo(String bookKey) {
        String bookPath = AppPaths.getPdfSubDir(bookKey);
        String confPath = bookPath + "config";
        if (!hasConfig(bookKey)) {
            return null;
        }

        BookRecord bookRecord = BookRecord.fromBook(parseBookInfo(FileUtils.readText(confPath)));
        bookRecord.setBookKey(bookKey);
        bookRecord.setDir(bookPath);
        bookRecord.init();
        return bookRecord;
    }

    /**
     * Path in the clean-image cache directory with the extension ".a"; isPatch inserts a fixed
     * suffix before the extension.
     */
    public static String getOcrAssetPath(BookData bkDoc, int reIndex, boolean isPatch) {
        return AppPaths.getCacheDir(bkDoc.getBookKey())
                + reIndex + (isPatch ? "_ocr_260806" : "") + ".a";
    }

    /**
     * 无字图目录下对应页的 json 路径
     */
    public static String getOcrPagePath(BookData bkDoc, int reIndex) {
        // deleteBookFiles removes these together with every other .json file in that directory.
        return AppPaths.getCacheDir(bkDoc.getBookKey()) + reIndex + ".json";
    }

    /**
     * Typesets a page and renders both its clean images, style 2 and the OCR style 1, with their
     * layout files; returns the page's typeset JSON.
     */
    public static String getLayoutJsonPath(BookData book, int pageIndex) {
        // Both typesetAndRender calls receive the same JSON path, the first with its last flag
        // false and the second with it true; the returned value is that path.
        String json = getOcrPagePath(book, pageIndex);
        PageTypesetter.typesetAndRender(book, pageIndex, false, false, json);
        PageTypesetter.typesetAndRender(book, pageIndex, false, true, json);
        return json;
    }

    /**
     * Lives in the preview directory next to the page JPEG and the _ic.json file, so deleting that
     * directory removes all three.
     */
    public static String getTypesetJsonPath(BookData book, int col) {
        return AppPaths.getPreviewDir(book.getBookKey()) + col + ".json";
    }

    /**
     * 读取页面图片，不存在时先渲染
     *
     * @param book         书
     * @param selectedPage 绝对页码
     */
    public static Bitmap getPageBitmap(BookData book, int selectedPage) {
        // When decoding fails, the page is rendered again outside renderLock and decoded once
        // more, so the result can still be null.
        String imagePath = ensurePageImage(book, selectedPage);
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        if (bitmap == null) {//如果不存在。就渲染一下
            // -1 as an ARGB int is opaque white, the same background ensurePageImage uses.
            renderPageToFile(book, selectedPage, imagePath, -1);
            bitmap = BitmapFactory.decodeFile(imagePath);
        }
        return bitmap;
    }

    /**
     * 获取无字图路径
     */
    public static String getCleanPagePath(BookData book, int selectedPageIndex, int style) {
        // Style 1 picks one of two OCR directories, and any other style picks the plain cache
        // directory. Page 4 resolves to <cache dir of key_ocr_patch>4.jpg when the book has a
        // positive last read time and its text-patch JSON is a non-empty array, and to <cache dir
        // of key_ocr>4.jpg otherwise.
        if (style == 1) {
            if (book.getLastReadTime() > 0) {
                String ocrJson = FileUtils.readText(getOcrJsonPath(book.getBookKey(), selectedPageIndex));
                if (StringUtils.isNotEmpty(ocrJson)) {
                    try {
                        JSONArray array = new JSONArray(ocrJson);
                        if (array.length() > 0) {
                            return AppPaths.getCacheDir(book.getBookKey() + "_ocr_patch") + selectedPageIndex + ".jpg";
                        }
                    } catch (JSONException e) {
                        // Unparsable patch JSON falls through to the _ocr path.
                        e.printStackTrace();
                    }
                }
            }
            return AppPaths.getCacheDir(book.getBookKey() + "_ocr") + selectedPageIndex + ".jpg";

        }
        return AppPaths.getCacheDir(book.getBookKey()) + selectedPageIndex + ".jpg";
    }

    public static String ensurePageImage(BookData book, int selectedAbsPage) {
        String imagePath = getOcrImagePath(book, selectedAbsPage);

        // The fast path needs both the cache entry and the file. An entry whose file has gone is
        // dropped, so the path is checked and rendered afresh.
        if (imageCache.containsKey(imagePath) && FileUtils.exists(imagePath)) {
            return imagePath;
        }
        imageCache.remove(imagePath);
        // A file that already exists is recorded without rendering.
        if (FileUtils.exists(imagePath)) {
            imageCache.put(imagePath, true);
            return imagePath;
        }
        try {
            renderLock.lock();
            // Only a successful render is recorded, but the path is returned either way, so
            // callers must check the file; getPageBitmap does this by decoding it.
            if (renderPageToFile(book, selectedAbsPage, imagePath, -1)) {
                imageCache.put(imagePath, true);
            }
        } finally {
            renderLock.unlock();
        }

        return imagePath;
    }

    /**
     * Renders one page directly through PdfRenderer into the temp background directory, naming the
     * file by page index, so a later call for the same index overwrites it. Returns the path, or
     * null on IOException.
     */
    public static String renderBackground(BookData book, int pageIndex, int bkColor) {
        String outImagePath = AppPaths.getTempSubDir("background") + pageIndex + ".jpg";
        ParcelFileDescriptor parcelFileDescriptor = null;
        PdfRenderer renderer = null;
        Canvas canvas = null;
        PdfRenderer.Page page = null;
        try {
            parcelFileDescriptor = ParcelFileDescriptor.open(new File(book.getDir() + book.getBookName() + ".pdf"), ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(parcelFileDescriptor);
            page = renderer.openPage(pageIndex);
            ThemeStyle themeStyle = book.getRenderParams();
            // Width is the screen width times the theme's line-spacing value, and height keeps the
            // page ratio: 1080 x 1.0 on a 612 x 792 page gives 1080 x 1398 after rounding.
            float pageWidth = AppPaths.getScreenWidth() * themeStyle.getLineSpacing();
            float pageHeight = pageWidth / page.getWidth() * page.getHeight();

            Bitmap bitmap = Bitmap.createBitmap(Math.round(pageWidth), Math.round(pageHeight), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            canvas.drawColor(0xFFFFFFFF);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            BitmapWriter.save(bitmap, outImagePath);
            ThreadUtils.sleep(1L);
            return outImagePath;

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on both the success return and the failure path.
            closeRendering(page, renderer, parcelFileDescriptor);
        }
        return null;
    }

    /**
     * Closes what a PdfRenderer pass opened, any of them null: the page before its renderer, and
     * the renderer before the descriptor it reads from.
     */
    public static void closeRendering(PdfRenderer.Page page, PdfRenderer renderer, ParcelFileDescriptor descriptor) {
        if (page != null) page.close();
        if (renderer != null) renderer.close();
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (IOException e) {
                // A failure to close the descriptor is printed, not thrown.
                e.printStackTrace();
            }
        }
    }
}
