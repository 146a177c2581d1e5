/*
 * Holds one book's reading settings and its per-book data, kept as files under dir: config,
 * param.data for the layout and theme styles, book_mark.json for bookmarks and mark.data for page
 * annotations. Bookmarks, marks and styles are loaded into fields on first use. Each bookmark or
 * mark change rewrites the whole file. saveParams compares the new styles with the ones on disk.
 * On a change it clears cached page images, and when a layout setting changed it also clears
 * typeset output, under BitmapLocks write locks. Several fields are also read or written through
 * other accessor names: lastReadTime, pageStyle, lastPage, autoCrop and reflow.
 */
package app.pdf.core;

import android.graphics.Rect;

import app.note.BookFileHelper;
import app.note.FileUtils;
import app.note.JsonUtils;
import app.util.CollectionUtil;
import app.note.StringUtils;
import app.render.Annotation;
import app.render.Bookmark;
import app.storage.AppPaths;
import app.storage.ConfigPreferences;

import com.lanviza.xbreader.pdf.TypesetService;
import com.lanviza.xbreader.pdf.core.AI;

import locks.BitmapLocks;
import app.thread.ThreadUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookData implements Serializable {
    public String bookName;
    public String bookKey;
    /**
     * Used as the page count: isValidPage accepts 0 to columnCount - 1.
     */
    public int columnCount = 1;
    public Map extras;
    public ReaderStyle layoutParams;
    public ThemeStyle renderParams;
    /**
     * Prefix for every per-book file; file names are appended with no separator, so it must end
     * with one.
     */
    public String dir;
    /**
     * Also returned by getCloudId and getTypesetTime; -1 until set.
     */
    public long lastReadTime = -1L;
    public long lastModified;
    /**
     * Also written by setSampleStartPage.
     */
    public int lastPage = -1;
    /**
     * Filled by getBookmarks on first use; null means not loaded yet.
     */
    public List bookmarks;
    /**
     * Also written by setSamplePage.
     */
    public int pageStyle = 0;
    /**
     * Also read by isUploaded.
     */
    public boolean autoCrop = false;
    public int leftBorder = 0;
    public int rightBorder = 0;
    public boolean overlayEnabled = true;
    public boolean autoBorder = true;
    public boolean fullScreen = false;
    public boolean manualBorder = false;
    public int oddLeftBorder = 0;
    public int oddRightBorder = 0;
    public int evenLeftBorder = 0;
    public int evenRightBorder = 0;
    /**
     * Also read by isTypesetReady.
     */
    public boolean reflow = false;
    public boolean wordWrap = false;

    /**
     * Maps a page index to its list of Annotation; null until loadMarks, then a ConcurrentHashMap
     * shared by getMarks and saveMarks.
     */
    public Map markCache = null;

    /**
     * Copies settings and progress but not extras, bookmarks or marks, which the new object loads
     * from dir when asked. The style objects are shared, not cloned, and reading them here may
     * first load param.data.
     */
    public BookData copy() {
        BookData bookData = new BookData();
        bookData.setBookKey(getBookKey());
        bookData.setBookName(bookName);
        bookData.setColumnCount(columnCount);
        bookData.setLastModified(lastModified);
        bookData.setLayoutParams(getLayoutParams());
        bookData.setRenderParams(getRenderParams());
        bookData.setDir(dir);
        bookData.setPageStyle(pageStyle);
        bookData.setLeftBorder(leftBorder);
        bookData.setRightBorder(rightBorder);
        bookData.setOverlayEnabled(overlayEnabled);
        bookData.setAutoBorder(autoBorder);
        bookData.setFullScreen(fullScreen);
        bookData.setManualBorder(manualBorder);
        bookData.oddLeftBorder = oddLeftBorder;
        bookData.oddRightBorder = oddRightBorder;
        bookData.setEvenLeftBorder(evenLeftBorder);
        bookData.setEvenRightBorder(evenRightBorder);
        bookData.setLastPage(lastPage);
        bookData.setLastReadTime(lastReadTime);
        bookData.setAutoCrop(autoCrop);
        bookData.setReflow(reflow);
        bookData.setWordWrap(wordWrap);
        return bookData;
    }

    public void setOddLeftBorder(int oddLeftBorder) {
        this.oddLeftBorder = oddLeftBorder;
    }

    public void setOddRightBorder(int oddRightBorder) {
        this.oddRightBorder = oddRightBorder;
    }

    /**
     * lastReadTime holds the book's id on the server once it was uploaded (-1 before).
     */
    public long getCloudId() {
        return lastReadTime;
    }

    /**
     * Reads the same field as getCloudId and getLastReadTime.
     */
    public long getTypesetTime() {
        return lastReadTime;
    }

    /**
     * autoCrop is set once every page of the book went up to the server.
     */
    public boolean isUploaded() {
        return autoCrop;
    }

    /**
     * reflow is set once every cloud-typeset page came down.
     */
    public boolean isTypesetReady() {
        return reflow;
    }

    /**
     * Same object as getRenderParams, loaded from param.data if not yet set.
     */
    public ThemeStyle getOcrRenderConfig() {
        return getRenderParams();
    }

    /**
     * The first page after the catalog run; the typeset reader starts there.
     */
    public void setSamplePage(int page) {
        // Stored in pageStyle, so getPageStyle returns it.
        setPageStyle(page);
    }

    /**
     * The first page of the catalog run; pages from here up to the sample page are not typeset.
     */
    public void setSampleStartPage(int page) {
        // Stored in lastPage, so getLastPage returns it.
        setLastPage(page);
    }

    /**
     * A newly imported book has not had its parameter screen opened yet.
     */
    public void markImported() {
        ConfigPreferences.clearOpenFirst(getBookKey());
    }

    /**
     * The config goes first; saveParams may then delete cached page images and typeset files, so
     * the styles should hold their final values before this call.
     */
    public void save() {
        BookFileHelper.saveConfig(this);
        saveParams();
    }

    public boolean isManualBorder() {
        return manualBorder;
    }


    public boolean isValidPage(int pageNo){
       // Example: columnCount 5 accepts pages 0 through 4; any negative page fails.
       return (pageNo >=0 && pageNo <= columnCount - 1);
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public boolean isAutoCrop() {
        return autoCrop;
    }

    public boolean isOverlayEnabled() {
        return overlayEnabled;
    }

    public boolean isReflow() {
        return reflow;
    }

    public boolean isWordWrap() {
        return wordWrap;
    }

    public int getOddLeftBorder() {
        return oddLeftBorder;
    }

    public int getOddRightBorder() {
        return oddRightBorder;
    }

    /**
     * Loaded once from book_mark.json and sorted by page number. A missing file gives an empty
     * list. A malformed entry is skipped; if the file is not a valid JSON array, the list stays
     * empty. The returned list is the live cache.
     */
    public synchronized List getBookmarks() {
        if (bookmarks == null) {
            bookmarks = new ArrayList();
            String bookmarkFilename = getDir() + "book_mark.json";
            if (!FileUtils.fileExists(bookmarkFilename)) {
                return bookmarks;
            }
            try {
                JSONArray jsonArray = new JSONArray(FileUtils.readText(bookmarkFilename));
                for(int i = 0;i < jsonArray.length(); i++){
                    try {
                        Bookmark bookmark = new Bookmark();
                        bookmark.setAbstractText(jsonArray.getJSONObject(i).getString("abstractText"));
                        bookmark.setPageNo(jsonArray.getJSONObject(i).getInt("pageNo"));
                        bookmark.setTime(jsonArray.getJSONObject(i).getLong("time"));
                        bookmarks.add(bookmark);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                bookmarks.sort(new Comparator<Bookmark>() {
                    @Override
                    public int compare(Bookmark bookmark, Bookmark t1) {
                        // Ascending page order; bookmarks on the same page keep their file order
                        // because List.sort is stable.
                        return bookmark.getPageNo() - t1.getPageNo();
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return bookmarks;
    }

    public int getLeftBorder() {
        return leftBorder;
    }

    public int getRightBorder() {
        return rightBorder;
    }

    public boolean isAutoBorder() {
        return autoBorder;
    }

    public int getPageStyle() {
        return pageStyle;
    }

    public int getEvenLeftBorder() {
        return evenLeftBorder;
    }

    public int getEvenRightBorder() {
        return evenRightBorder;
    }

    public int getLastPage() {
        return lastPage;
    }

    /**
     * Re-reads the config file and copies back only lastModified and the display, border and flag
     * fields; name, key, column count, last page and last read time keep their in-memory values.
     * It ends with loadParams, which replaces the style objects with those in param.data.
     */
    public BookData loadConfig() {

        String content = FileUtils.readText( getDir() + "config");
        BookData document = BookFileHelper.parseBookInfo(content);

        setLastModified(document.getLastModified());

        setPageStyle(document.getPageStyle());
        setLeftBorder(document.getLeftBorder());
        setRightBorder(document.getRightBorder());
        setOverlayEnabled(document.isOverlayEnabled());
        setAutoBorder(document.isAutoBorder());
        setFullScreen(document.isFullScreen());
        setManualBorder(document.isManualBorder());
        this.oddLeftBorder = document.getOddLeftBorder();
        this.oddRightBorder = document.getOddRightBorder();
        setEvenLeftBorder(document.getEvenLeftBorder());
        setEvenRightBorder(document.getEvenRightBorder());
        setAutoCrop(document.isAutoCrop());
        setReflow(document.isReflow());
        setWordWrap(document.isWordWrap());
        loadParams();
        return this;
    }

    public long getLastReadTime() {
        return lastReadTime;
    }

    public ThemeStyle getRenderParams() {
        // loadParams sets both style fields, so a load started here also replaces layoutParams
        // whenever param.data parses.
        if (renderParams == null) {
            loadParams();
        }
        return renderParams;
    }

    public ReaderStyle getLayoutParams() {
        if (layoutParams == null) {
            loadParams();
        }
        return layoutParams;
    }

    public int getColumnCount() {
        return columnCount;
    }



    public String getBookName() {
        return bookName;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getDir() {
        return dir;
    }


    public void setManualBorder(boolean manualBorder) {
        this.manualBorder = manualBorder;
    }

    public void setEvenLeftBorder(int evenLeftBorder) {
        this.evenLeftBorder = evenLeftBorder;
    }

    public void setEvenRightBorder(int evenRightBorder) {
        this.evenRightBorder = evenRightBorder;
    }


    public void setLastPage(int lastPage) {
        this.lastPage = lastPage;
    }

    public void setPageStyle(int pageStyle) {
        this.pageStyle = pageStyle;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public void setRenderParams(ThemeStyle renderParams) {
        this.renderParams = renderParams;
    }

    public void setLayoutParams(ReaderStyle layoutParams) {
        this.layoutParams = layoutParams;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }


    public Map getExtras() {
        return extras;
    }

    public void setExtras(Map extras) {
        this.extras = extras;
    }

    public String getBookKey() {
        return bookKey;
    }

    public void setBookKey(String bookKey) {
        this.bookKey = bookKey;
    }


    public void setOverlayEnabled(boolean overlayEnabled) {
        this.overlayEnabled = overlayEnabled;
    }

    /**
     * Appends to the cached list without re-sorting and without checking for another bookmark on
     * the same page, then rewrites book_mark.json with the full list. A bookmark that fails to
     * serialize stays in memory but is left out of the file.
     */
    public synchronized void addBookmark(Bookmark bookmark) {
        List bookmarks = getBookmarks();
        bookmarks.add(bookmark);
        JSONArray array = new JSONArray();
        for(int i = 0;i < bookmarks.size(); i++){
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("abstractText", ((Bookmark) bookmarks.get(i)).getAbstractText());
                jsonObject.put("pageNo", ((Bookmark) bookmarks.get(i)).getPageNo());
                jsonObject.put("time", ((Bookmark) bookmarks.get(i)).getTime());
                array.put(jsonObject);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String bookmarkFilename = getDir() + "book_mark.json";
        FileUtils.writeText(bookmarkFilename, array.toString());
    }

    /**
     * Removes every bookmark on the given page and rewrites the file. It reads the field rather
     * than calling getBookmarks, so the list must already be loaded.
     */
    public synchronized void removeBookmark(int page){
        List bookmarks = this.bookmarks;
        Iterator<Bookmark> it = bookmarks.iterator();
        while(it.hasNext()){
            Bookmark bookmark =  it.next();
            if(bookmark.getPageNo() == page) {
               it.remove();
            }
        }
        JSONArray array = new JSONArray();
        for(int i = 0;i < bookmarks.size(); i++){
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("abstractText", ((Bookmark) bookmarks.get(i)).getAbstractText());
                jsonObject.put("pageNo", ((Bookmark) bookmarks.get(i)).getPageNo());
                jsonObject.put("time", ((Bookmark) bookmarks.get(i)).getTime());
                array.put(jsonObject);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String bookmarkFilename = getDir() + "book_mark.json";
        FileUtils.writeText(bookmarkFilename, array.toString());
    }

    /**
     * Scans a copy of the cached list; an empty list answers false.
     */
    public synchronized boolean hasBookmark(int page){
        List bookmarks = getBookmarks();
        if(CollectionUtil.isEmpty(bookmarks))
            return false;
        List bookmarks2 = new ArrayList(bookmarks);
        for(int i = 0;i < bookmarks2.size(); i++) {
            if(((Bookmark)bookmarks2.get(i)).getPageNo() == page) {
               return true;
            }
        }
        return false;
    }

    /**
     * Drops the cache and reads book_mark.json again.
     */
    public synchronized List reloadBookmarks(){
        bookmarks = null;
        return getBookmarks();
    }

    public void setLastReadTime(long lastReadTime) {
        this.lastReadTime = lastReadTime;
    }

    public void setAutoCrop(boolean autoCrop) {
        this.autoCrop = autoCrop;
    }

    public void setLeftBorder(int leftBorder) {
        this.leftBorder = leftBorder;
    }

    public void setRightBorder(int rightBorder) {
        this.rightBorder = rightBorder;
    }

    public void setAutoBorder(boolean autoBorder) {
        this.autoBorder = autoBorder;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }


    public void setReflow(boolean reflow) {
        this.reflow = reflow;
    }

    public void setWordWrap(boolean autoWrap) {
        this.wordWrap = autoWrap;
    }

    /**
     * Writes both styles to param.data as a JSON object, key "1" for the layout and "2" for the
     * theme. It then compares them with the previous content to decide what to invalidate.
     * Identical content returns before any cache is touched. Any change deletes the rendered jpg
     * caches and the preview directory, and a layout change also deletes typeset output. Example:
     * with page numbers hidden, changing only maxLines changes the file and clears images, but
     * keeps typeset results.
     */
    public void saveParams() {
        ReaderStyle fontParam = getLayoutParams();
        ThemeStyle renderParam = getRenderParams();

        JSONObject layoutParams = new JSONObject();

        try {
            layoutParams.put("1", BookFileHelper.serializeBookSettings(getLayoutParams()));
            layoutParams.put("2", BookFileHelper.serializeReaderSettings(getRenderParams()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String path = getDir() + "param.data";
        String newContent = layoutParams.toString();
        String oldContent  = null;
        if (FileUtils.fileExists(path)) {
            oldContent = FileUtils.readText(path);
        } else {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("1", BookFileHelper.serializeBookSettings(new ReaderStyle()));
                jsonObject.put("2", BookFileHelper.serializeReaderSettings(new ThemeStyle()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            oldContent = jsonObject.toString();
        }

        if (StringUtils.isNotEmpty(newContent))
            FileUtils.writeText(path, newContent);

        if (newContent.equals(oldContent))
            return;

        ReaderStyle oldFontParams = null;
        ThemeStyle oldTheme = null;
        try {
            JSONObject jsonObject2 = new JSONObject(oldContent);
            oldFontParams = jsonObject2.has("1") ? BookFileHelper.parseBookSettings(jsonObject2.getString("1")) : new ReaderStyle();
            oldTheme = jsonObject2.has("2") ? BookFileHelper.parseReaderSettings(jsonObject2.getString("2")) : new ThemeStyle();
        } catch (JSONException e) {
            // Old content that is not valid JSON counts as unknown: no retypeset is flagged.
            e.printStackTrace();
        }

        // true when the layout changed, so typeset results must be dropped as well
        boolean needRetypeSetting = false;
        // Both must have parsed; otherwise only the image caches below are cleared.
        if (oldFontParams != null && oldTheme != null) {
            boolean needRetypeSetting2 = false;
            // Watermarks compare by size, then element by element with equals; if either list is
            // null they are not compared.
            if (oldFontParams.getWatermarks() != null && fontParam.getWatermarks() != null) {
                if (oldFontParams.getWatermarks().size() != fontParam.getWatermarks().size()) {
                    needRetypeSetting2 = true;
                } else {
                    for (int i = 0; i < oldFontParams.getWatermarks().size(); i++) {
                        if (!oldFontParams.getWatermarks().get(i).equals(fontParam.getWatermarks().get(i))) {
                            needRetypeSetting2 = true;
                            break;
                        }
                    }
                }
            }

            if (!needRetypeSetting2) {
                needRetypeSetting2 = oldFontParams.isBorderEnabled() != fontParam.isBorderEnabled();
            }

            // Margins matter only when borders stay on in both. Switching odd/even mode counts,
            // and even-page margins are compared only when both enable it.
            if (!needRetypeSetting2 && oldFontParams.isBorderEnabled() && fontParam.isBorderEnabled()) {
                needRetypeSetting2 = (oldFontParams.getTop() != fontParam.getTop() || oldFontParams.getBottom() != fontParam.getBottom() ||
                        oldFontParams.getLeft() != fontParam.getLeft() || oldFontParams.getRight() != fontParam.getRight() || oldFontParams.isOddEvenEnabled() != fontParam.isOddEvenEnabled());
                if (!needRetypeSetting2 && oldFontParams.isOddEvenEnabled() && fontParam.isOddEvenEnabled()) {
                    needRetypeSetting2 = (oldFontParams.getEvenTop() != fontParam.getEvenTop() || oldFontParams.getEvenBottom() != fontParam.getEvenBottom() ||
                            oldFontParams.getEvenLeft() != fontParam.getEvenLeft() || oldFontParams.getEvenRight() != fontParam.getEvenRight());
                }
            }
            if (!needRetypeSetting2) {
                // Max lines counts only when page numbers are shown both before and after.
                needRetypeSetting2 = oldTheme.getShowPageNumber() != renderParam.getShowPageNumber() ||
                        (oldTheme.getShowPageNumber() && renderParam.getShowPageNumber() && oldTheme.getMaxLines() != renderParam.getMaxLines());
            }
            if (!needRetypeSetting2) {
                // Font size, auto scroll and page height always count.
                needRetypeSetting2 = oldFontParams.getFontSize() != fontParam.getFontSize() || oldFontParams.isAutoScroll() != fontParam.isAutoScroll() || oldFontParams.getPageHeight() != fontParam.getPageHeight();
            }
            needRetypeSetting = needRetypeSetting2;
        }

        // Image caches are cleared on any content change, under the image write lock, which keeps
        // out holders of its read lock while files are deleted.
        Lock writeLock = BitmapLocks.getImageLock().writeLock();
        try {
            writeLock.lock();
            FileUtils.deleteFilesBySuffix(AppPaths.getCacheDir(getBookKey()), "jpg");
            FileUtils.deleteFilesBySuffix(AppPaths.getCacheDir(getBookKey() + "_ocr"), "jpg");
            FileUtils.deleteFilesBySuffix(AppPaths.getCacheDir(getBookKey() + "_ocr_patch"), "jpg");
            FileUtils.deleteDirectory(AppPaths.getPreviewDir(getBookKey()));
        } finally {
            writeLock.unlock();
        }

        // Runs under the typeset write lock, so the json cache, both typeset directories, the
        // service entry and the background preference are cleared together.
        if (needRetypeSetting) {
            Lock typesetWriteLock = BitmapLocks.getTypesetLock().writeLock();
            try {
                typesetWriteLock.lock();
                FileUtils.deleteFilesBySuffix(AppPaths.getCacheDir(getBookKey()), "json");
                FileUtils.deleteDirectory(AppPaths.getLocalDir(getBookKey()));
                FileUtils.deleteDirectory(AppPaths.getCloudDocumentCacheDir(getBookKey()));
                TypesetService.removeFromService(getBookKey());
                ConfigPreferences.delete("BACKGROUND_LOCAL_TYPESET_" + getBookKey());
            } finally {
                typesetWriteLock.unlock();
            }
        }
    }

    /**
     * Entry used by the background task in saveMarksAsync; behaves exactly like saveMarks.
     */
    public final void updateMarks(int pageNo, List marksList) {
        saveMarks(pageNo, marksList);
    }

    /**
     * Runs once. The map is created before the file check, so a missing or blank mark.data leaves
     * an empty cache and later calls return at once. Each JSON key is a page index, and a
     * JSONException stops parsing but keeps the pages read so far.
     */
    public synchronized void loadMarks() {
        if (this.markCache != null) {
            return;
        }
        this.markCache = new ConcurrentHashMap();
        String markFileName = getDir() + "mark.data";
        if (!FileUtils.fileExists(markFileName)) {
            return;
        }
        String content = FileUtils.readText(markFileName);
        if (StringUtils.isBlank(content)) {
            return;
        }
        try {
            this.markCache.clear();
            JSONObject pages = new JSONObject(content);
            Iterator<String> iterator = pages.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                int pageIndex = Integer.parseInt(key);
                List marks = new ArrayList();
                JSONArray list = pages.getJSONArray(key);
                for (int i = 0; i < list.length(); i++) {
                    JSONObject markJson = list.getJSONObject(i);
                    Annotation annotation = new Annotation();
                    annotation.setIndex(pageIndex);
                    // Numeric keys: 0 to 3 are left, top, right and bottom, 4 type, 5 color, 6
                    // note, 7 text, 8 sync time, 9 rectangles with l, t, r, b; saveMarks writes
                    // the same layout.
                    annotation.setLeft(JsonUtils.getIntOrDefault(markJson, "0", 0));
                    annotation.setTop(JsonUtils.getIntOrDefault(markJson, "1", 0));
                    annotation.setRight(JsonUtils.getIntOrDefault(markJson, "2", 0));
                    annotation.setBottom(JsonUtils.getIntOrDefault(markJson, "3", 0));
                    annotation.setType(JsonUtils.getIntOrDefault(markJson, "4", 0));
                    annotation.setColor(JsonUtils.getIntOrDefault(markJson, "5", 0));
                    if (markJson.has("6")) {
                        annotation.setNote(JsonUtils.getString(markJson, "6"));
                    }
                    if (markJson.has("7")) {
                        annotation.setText(JsonUtils.getString(markJson, "7"));
                    }
                    if (markJson.has("8")) {
                        annotation.setSyncTime(JsonUtils.getLongOrDefault(markJson, "8", 0L));
                    }
                    if (markJson.has("9")) {
                        List points = new ArrayList();
                        JSONArray rectArray = markJson.getJSONArray("9");
                        for (int j = 0; j < rectArray.length(); j++) {
                            JSONObject rectJson = rectArray.getJSONObject(j);
                            Rect rect = new Rect(JsonUtils.getInt(rectJson, "l"), JsonUtils.getInt(rectJson, "t"), JsonUtils.getInt(rectJson, "r"), JsonUtils.getInt(rectJson, "b"));
                            points.add(rect);
                        }
                        annotation.setPoints(points);
                    }
                    marks.add(annotation);
                }
                this.markCache.put(pageIndex, marks);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A page without marks gets a fresh empty list that is not stored, so adding to it saves
     * nothing until saveMarks is called. Otherwise the cached list itself is returned.
     */
    public List getMarks(int pageNo) {
        if (this.markCache == null) {
            loadMarks();
        }
        if (!this.markCache.containsKey(pageNo)) {
            return new ArrayList();
        }
        return (List) this.markCache.get(pageNo);
    }

    /**
     * Loads the cache on the calling thread first, because saveMarks uses markCache without
     * loading it. The write then runs on a ThreadUtils worker with the caller's list.
     */
    public void saveMarksAsync(int pageNo, List marksList) {
        if (this.markCache == null) {
            loadMarks();
        }
        ThreadUtils.execute(() -> {
            updateMarks(pageNo, marksList);
        });
    }

    /**
     * Updates the page's entry, removing it for a null or empty list, then rewrites mark.data with
     * every cached page. Annotations are changed in place: missing text is filled by OCR and a
     * zero sync time gets the current time.
     */
    public final void saveMarks(int pageNo, List marksList) {
        Map annos = this.markCache;
        if (CollectionUtil.isEmpty(marksList)) {
            annos.remove(pageNo);
        } else {
            annos.put(pageNo, marksList);
        }
        JSONObject listJsonObject = new JSONObject();
        try {
            for (Map.Entry<Integer, List<Annotation>> entry : (Set<Map.Entry<Integer, List<Annotation>>>) this.markCache.entrySet()) {
                JSONArray list = new JSONArray();
                for (Annotation annotation : entry.getValue()) {
                    JSONObject json = new JSONObject();
                    json.put("0", annotation.getLeft());
                    json.put("1", annotation.getTop());
                    json.put("2", annotation.getRight());
                    json.put("3", annotation.getBottom());
                    json.put("4", annotation.getType());
                    json.put("5", annotation.getColor());
                    if (!StringUtils.isEmpty(annotation.getNote())) {
                        json.put("6", annotation.getNote());
                    }
                    List points = annotation.getPoints();
                    if (CollectionUtil.isNotEmpty(points)) {
                        if (annotation.getText() == null) {
                            // OCR runs only for marks that have rectangles and no text yet;
                            // keeping the result on the annotation stops later saves from
                            // repeating it.
                            String text = AI.ocrPage(this, entry.getKey(), points);
                            json.put("7", text);
                            annotation.setText(text);
                        } else {
                            json.put("7", annotation.getText());
                        }
                        JSONArray pointArray = new JSONArray();
                        for (Rect rect : (List<Rect>) points) {
                            JSONObject pointObj = new JSONObject();
                            pointObj.put("l", rect.left);
                            pointObj.put("r", rect.right);
                            pointObj.put("t", rect.top);
                            pointObj.put("b", rect.bottom);
                            pointArray.put(pointObj);
                        }
                        json.put("9", pointArray);
                    }
                    // Zero means never stamped; the stamp stays on the object, so later saves
                    // write the same time.
                    if (annotation.getSyncTime() == 0) {
                        annotation.setSyncTime(System.currentTimeMillis());
                    }
                    json.put("8", annotation.getSyncTime());
                    list.put(json);
                }
                listJsonObject.put(String.valueOf(entry.getKey()), list);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String content = listJsonObject.toString();
        if (StringUtils.isNotEmpty(content)) {
            FileUtils.writeText(getDir() + "mark.data", content);
        }
    }

    /**
     * Missing keys fall back to defaults, and a missing file sets both to defaults. Malformed JSON
     * keeps any that are already set and sets the rest to defaults.
     */
    public void loadParams() {

        String path = getDir() + "param.data";
        if (FileUtils.fileExists(path)) {
            String content = FileUtils.readText(path);
            try {
                JSONObject jsonObject = new JSONObject(content);
                if(jsonObject.has("1")){
                    // Each style is stored as a JSON string inside the object and parsed by
                    // BookFileHelper.
                    layoutParams = BookFileHelper.parseBookSettings(jsonObject.getString("1"));
                }else{
                    layoutParams = new ReaderStyle();
                }
                if(jsonObject.has("2")){
                    renderParams = BookFileHelper.parseReaderSettings(jsonObject.getString("2"));
                }else{
                    renderParams = new ThemeStyle();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (layoutParams == null) {
                    layoutParams = new ReaderStyle();
                }
                if (renderParams == null) {
                    renderParams = new ThemeStyle();
                }
            }

        } else {
            renderParams = new ThemeStyle();
            layoutParams = new ReaderStyle();
        }

    }
}
