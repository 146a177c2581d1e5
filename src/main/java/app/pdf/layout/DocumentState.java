/*
 * Holds one document's reading state: its view settings, its render and scroll options, and its
 * per-page annotations. It saves them as JSON files in storageDir. Annotations load lazily from
 * mark.data into a concurrent map keyed by page, and each change to one page rewrites the whole
 * file. Render and scroll options come from param.data, and loadConfig copies the plain settings
 * from the config file before reloading those options. saveParams writes the new options, compares
 * them with the previous file, and clears cached page images, removing more cache files when
 * layout-affecting options changed. File names are appended to storageDir with no separator added.
 */
package app.pdf.layout;

import android.graphics.Rect;

import com.lanviza.xbreader.pdf.core.AI;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;

import app.reader.AnnotationStyle;

import app.util.CollectionUtil;
import app.util.BookUtils;
import app.util.FileUtils;
import app.util.JsonOptUtils;
import app.note.StringUtils;

import app.base.AppEnvironment;

import app.thread.ThreadUtils;

import app.lock.DocumentLocks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The getters for renderOptions and viewOptions fill those fields lazily. The annotation accessors
 * do the same for marks. The other fields are plain values read directly.
 */
public class DocumentState implements Serializable
{
    // 文档ID
    public String docId;

    // 文档标题
    public String title;

    // 文档页面数
    public int pageCount = 1;

    // 页面渲染配置
    public RenderOptions renderOptions;

    // 页面展示风格
    public ScrollOptions viewOptions;

    // 记录时间
    public long timestamp;

    // 颜色模式
    public int colorMode = 0;

    // 旋转角度
    public int rotation = 0;

    // 布局模式
    public int layoutMode = 0;

    // 是否适应宽度
    public boolean fitWidth = true;

    // 是否支持滚动
    public boolean scrollable = true;

    // 是否夜间模式
    public boolean nightMode = false;

    // 是否锁定
    public boolean locked = false;

    public int offsetX = 0;

    public int offsetY = 0;

    public int cropLeft = 0;

    public int cropTop = 0;

    // 存储目录
    public String storageDir;

    /**
     * Neither copy nor loadConfig carries this over, so it only changes through setExtras.
     */
    public Map extras;

    // 标注内容
    public Map marks = null;

    /**
     * Loads the annotation map first if needed, so the deferred write starts from the stored
     * annotations. The update and the file write are then handed to ThreadUtils.execute.
     */
    public void saveMarksAsync(int page, List items)
    {
        // loadMarks is synchronized and returns at once when the map already exists, so callers
        // that race here still load the file only once.
        if (this.marks == null)
        {
            loadMarks();
        }

        ThreadUtils.execute(() -> doSaveMarks(page, items));
    }

    /**
     * Replaces one page's annotation list, then rewrites mark.data with every page in the map, not
     * only the changed one. It dereferences marks directly, so the map must already be loaded.
     * saveMarksAsync ensures this. If serialization throws, the stack trace is printed and the
     * JSON built so far is still written.
     */
    public final void persistMarks(int page, List items)
    {
        // An empty list removes the page's key, so pages with no annotations drop out of the file.
        if (CollectionUtil.isEmpty(items))
        {
            this.marks.remove(page);
        }
        else
        {
            this.marks.put(page, items);
        }

        // Output shape: each page number, as a string, maps to an array of annotation objects with
        // numeric-string keys. For example, page 3 with one mark gives
        // {"3":[{"0":left,"1":top,...,"8":offset}]}.
        JSONObject obj = new JSONObject();

        Iterator iterator = null;

        Map.Entry entry = null;

        List marks = null;

        JSONObject tmp = null;

        JSONArray arr = null;

        try
        {
            iterator = this.marks.entrySet().iterator();

            while(iterator.hasNext())
            {
                arr = new JSONArray();

                entry = (Map.Entry)iterator.next();

                marks = (List)entry.getValue();

                // Every element is cast to AnnotationStyle. A different type throws, the catch
                // below stops the loop, and the file is written from the pages finished so far.
                for (Object item : marks)
                {
                    AnnotationStyle obj1 = (AnnotationStyle)item;

                    tmp = new JSONObject();



                    // Keys 0 to 3 hold the annotation's bounds, 4 its line width and 5 its color.
                    // loadMarks reads these same keys back.
                    tmp.put("0", obj1.getLeft());
                    tmp.put("1", obj1.getTop());
                    tmp.put("2", obj1.getRight());
                    tmp.put("3", obj1.getBottom());
                    tmp.put("4", obj1.getLineWidth());

                    tmp.put("5", obj1.getColor());

                    // The label is written only when non-empty, so loadMarks leaves it unset for
                    // such annotations.
                    if (!StringUtils.isEmpty(obj1.getLabel()))
                    {
                        tmp.put("6", obj1.getLabel());
                    }

                    List list = obj1.getItems();
                    // Keys 7 and 9 are written only for annotations that have rects. Without rects
                    // the annotation is saved with its bounds alone.
                    if (CollectionUtil.isNotEmpty(list))
                    {
                        // When the name is null, the value AI.extractText returns for this state,
                        // page key and rect list is both written and set on the annotation. Later
                        // saves then take the else branch.
                        if (obj1.getName() == null)
                        {
                            String name = AI.extractText(this, (Integer)entry.getKey(), list);
                            tmp.put("7", name);
                            obj1.setName(name);
                        }
                        else
                        {
                            tmp.put("7", obj1.getName());
                        }

                        JSONArray content = new JSONArray();

                        // Each rect becomes an object with l, r, t and b keys. loadMarks feeds
                        // these back to the Rect constructor in left, top, right, bottom order.
                        for (Rect rectangle: (List<Rect>)list)
                        {
                            JSONObject ribbon = new JSONObject();
                            ribbon.put("l", rectangle.left);

                            ribbon.put("r", rectangle.right);

                            ribbon.put("t", rectangle.top);

                            ribbon.put("b", rectangle.bottom);

                            content.put(ribbon);
                        }
                        tmp.put("9", content);
                    }
                    // An offset of 0 counts as unset and is replaced by the current time in
                    // milliseconds, so each saved annotation carries a stamped key 8 from then on.
                    if (obj1.getOffset() == 0)
                    {
                        obj1.setOffset(System.currentTimeMillis());
                    }
                    tmp.put("8", obj1.getOffset());

                    arr.put(tmp);
                }
                // The Integer page key becomes a string here, and loadMarks turns it back with
                // Integer.parseInt.
                obj.put(String.valueOf(entry.getKey()), arr);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // When every page has been removed, the JSON is "{}", which is not empty. The file is then
        // overwritten with an empty object rather than left as it was.
        String describe = obj.toString();

        if (StringUtils.isNotEmpty(describe))
        {
            FileUtils.writeFileByPath(this.getStorageDir() + "mark.data", describe);
        }
    }

    /**
     * Sets both option objects from keys 1 and 2 of param.data. It falls back to new defaults when
     * the file or a key is missing. Both getters call it when their field is null, so the first
     * call of either one fills both.
     */
    public void loadParams()
    {
        String s;
        if (FileUtils.isFile(s = getStorageDir() + "param.data"))
        {
            // 文件内容
            String content = FileUtils.readText(s);

            try
            {
                JSONObject obj = new JSONObject(content);

                if (obj.has("1"))
                {
                    // Key 1 holds the render options as a nested string written by
                    // BookUtils.writePageSettings in saveParams. Key 2 is the matching string for
                    // the scroll options.
                    renderOptions = BookUtils.parsePageSettings(obj.getString("1"));
                }
                else
                {
                    renderOptions = new RenderOptions();
                }

                if (obj.has("2"))
                {
                    viewOptions = BookUtils.parseDisplayStyle(obj.getString("2"));
                }
                else
                {
                    viewOptions = new ScrollOptions();
                }
            }
            catch (JSONException e)
            {
                // On malformed JSON the options keep their earlier values, or the defaults.
                e.printStackTrace();
                if (renderOptions == null)
                {
                    renderOptions = new RenderOptions();
                }
                if (viewOptions == null)
                {
                    viewOptions = new ScrollOptions();
                }
            }
        }
        else
        {
            viewOptions = new ScrollOptions();
            renderOptions = new RenderOptions();
        }
    }

    /**
     * Reads the config file through BookUtils.parseBookInfo and copies only the view settings onto
     * this object. docId, title, pageCount, storageDir, extras and marks keep their current
     * values. It then re-reads the options from param.data even if they were already set, and
     * returns this so calls can chain.
     */
    public DocumentState loadConfig()
    {
        // storageDir must be set before this call, since every path here is built from it.
        String s = getStorageDir() + "config";

        DocumentState rval = BookUtils.parseBookInfo(FileUtils.readText(s));

        setTimestamp(rval.getTimestamp());

        setColorMode(rval.getColorMode());

        setRotation(rval.getRotation());

        setLayoutMode(rval.getLayoutMode());

        setFitWidth(rval.isFitWidth());

        setScrollable(rval.isScrollable());

        setNightMode(rval.isNightMode());

        setLocked(rval.isLocked());

        setOffsetX(rval.getOffsetX());

        setOffsetY(rval.getOffsetY());

        setCropLeft(rval.getCropLeft());

        setCropTop(rval.getCropTop());

        loadParams();

        return this;
    }

    /**
     * Writes the current options to param.data and compares the new text with what the file held
     * before. With no earlier file, it compares against the defaults. Any difference clears the
     * PNG caches and the preview directory. peculiar also removes the .docc cache when a field
     * that affects text layout changed.
     */
    public void saveParams()
    {
        // Calling the getters loads the options from param.data if they are still null. These
        // locals hide the fields of the same name, but they hold the same objects the comparison
        // below reads.
        RenderOptions renderOptions = getRenderOptions();

        ScrollOptions viewOptions = getViewOptions();

        String oldPath = null;

        String oldParam = null;

        JSONObject obj = new JSONObject();

        try
        {
            obj.put("1", BookUtils.writePageSettings(getRenderOptions()));
            obj.put("2", BookUtils.writeDisplayStyle(getViewOptions()));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // 参数文件路径
        oldPath = getStorageDir() + "param.data";

        // 将要写入的JSON内容
        String newParam = obj.toString();

        // The previous content must be read here, before the write below overwrites the same path.
        if (FileUtils.isFile(oldPath))
        {
            // 现有参数内容
            oldParam = FileUtils.readText(oldPath);
        }
        else
        {
            // With no previous file, the baseline is the defaults serialized the same way. Saving
            // default settings for the first time therefore matches it and clears no caches.
            obj = new JSONObject();
            try
            {
                obj.put("1", BookUtils.writePageSettings(new RenderOptions()));
                obj.put("2", BookUtils.writeDisplayStyle(new ScrollOptions()));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            oldParam = obj.toString();
        }

        if (StringUtils.isNotEmpty(newParam))
        {
            FileUtils.writeFileByPath(oldPath, newParam);
        }

        // 参数是否发生了改变
        boolean peculiar = false;

        // The serialized strings are compared, so a change to any option field clears the PNG and
        // preview caches, even a field the checks below ignore.
        if (!newParam.equals(oldParam))
        {
            RenderOptions render = null;

            ScrollOptions scroll = null;

            try
            {
                // If the old text cannot be parsed, render or scroll stays null and the block
                // below is skipped. peculiar then stays false, and only the PNG and preview caches
                // are cleared.
                obj = new JSONObject(oldParam);

                render = obj.has("1") ? BookUtils.parsePageSettings(obj.getString("1")) : new RenderOptions();

                scroll = obj.has("2") ? BookUtils.parseDisplayStyle(obj.getString("2")) : new ScrollOptions();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            if (render != null && scroll != null)
            {
                // 忽略区域是否发生改变
                boolean diff = false;

                // The labelled block lets the loop leave both the loop and the block on the first
                // mismatch. Regions are compared by index, so a reordered list counts as changed.
                // If either list is null, no difference is recorded here.
                label1:
                {
                    if (render.getIgnoredRegions() != null && renderOptions.getIgnoredRegions() != null)
                    {
                        if (render.getIgnoredRegions().size() != renderOptions.getIgnoredRegions().size())
                        {
                            diff = true;
                        }
                        else
                        {
                            for (int index = 0; index < render.getIgnoredRegions().size(); ++index)
                            {
                                if (!((LayoutItem)render.getIgnoredRegions().get(index)).equals(renderOptions.getIgnoredRegions().get(index)))
                                {
                                    diff = true;
                                    break label1;
                                }
                            }
                        }
                    }
                }

                // The chain checks groups from broad to narrow. Margins and hyphen removal count
                // only when trimming is on in both versions. Indent, column gap, row gap and
                // paragraph spacing count only when hyphen removal is also on in both. Example:
                // with trimming off in both and only the left margin changed, peculiar stays
                // false.
                if (diff)
                {
                    peculiar = true;
                }
                else if (render.isTrimWhitespace() != renderOptions.isTrimWhitespace())
                {
                    peculiar = true;
                }
                else if (render.isTrimWhitespace() && renderOptions.isTrimWhitespace() &&
                          (render.getLeftMargin() != renderOptions.getLeftMargin() ||
                           render.getRightMargin() != renderOptions.getRightMargin() ||
                           render.getTopMargin() != renderOptions.getTopMargin() ||
                           render.getBottomMargin() != renderOptions.getBottomMargin() ||
                           render.isRemoveHyphens() != renderOptions.isRemoveHyphens()))
                {
                    peculiar = true;
                }
                else if (render.isTrimWhitespace() && renderOptions.isTrimWhitespace() &&
                          render.isRemoveHyphens() && renderOptions.isRemoveHyphens() &&
                          (render.getIndentWidth() != renderOptions.getIndentWidth() ||
                           render.getColumnGap() != renderOptions.getColumnGap() ||
                           render.getRowGap() != renderOptions.getRowGap() ||
                           render.getParagraphSpacing() != renderOptions.getParagraphSpacing()))
                {
                    peculiar = true;
                }
                else if (scroll.preserve() != viewOptions.preserve() || (scroll.preserve() && viewOptions.preserve() && scroll.align() != viewOptions.align()))
                {
                    peculiar = true;
                }
                else if (render.getFontSize() != renderOptions.getFontSize() ||
                         render.isPreserveLayout() != renderOptions.isPreserveLayout() ||
                         render.getMaxLineWidth() != renderOptions.getMaxLineWidth())
                {
                   peculiar = true;
                }
            }

            // Cache deletions run under the shared lock from DocumentLocks, so they don't
            // interleave with other code holding the same lock.
            Lock simpleLock = DocumentLocks.getInstance().getLock();

            try
            {
                simpleLock.lock();

                // PNG files go from both the document's cache directory and its _ocr cache
                // directory whenever the text changed.
                FileUtils.deleteFilesBySuffixByPath(AppEnvironment.getCacheDir(getDocId()), "png");
                FileUtils.deleteFilesBySuffixByPath(AppEnvironment.getCacheDir(getDocId() + "_ocr"), "png");

                if (peculiar)
                {
                    // The .docc files are deleted only when one of the checks above set peculiar.
                    FileUtils.deleteFilesBySuffixByPath(AppEnvironment.getCacheDir(getDocId()), "docc");
                }

                FileUtils.deleteDirectoryByPath(AppEnvironment.getPreviewDir(getDocId()));
            }
            finally
            {
                simpleLock.unlock();
            }
        }
    }

    /**
     * Shallow copy: the render and view option objects are shared, not duplicated. marks and
     * extras are not copied, so the copy loads its annotations from storageDir on first use.
     */
    public DocumentState copy()
    {
        DocumentState state = new DocumentState();

        state.setDocId(getDocId());

        state.setTitle(getTitle());

        state.setPageCount(getPageCount());

        state.setTimestamp(getTimestamp());

        state.setRenderOptions(getRenderOptions());

        state.setViewOptions(getViewOptions());

        state.setStorageDir(getStorageDir());

        state.setColorMode(getColorMode());

        state.setRotation(getRotation());

        state.setLayoutMode(getLayoutMode());

        state.setFitWidth(isFitWidth());

        state.setScrollable(isScrollable());

        state.setNightMode(isNightMode());

        state.setLocked(isLocked());

        state.setOffsetX(getOffsetX());

        state.setOffsetY(getOffsetY());

        state.setCropLeft(getCropLeft());

        state.setCropTop(getCropTop());

        return state;
    }

    private void doSaveMarks(int page, List items)
    {
        persistMarks(page, items);
    }


    /**
     * Returns the list stored in the map, so editing it changes the in-memory state without
     * saving. A page with no entry gets a new empty list that is not stored.
     */
    public List getMarks(int page)
    {
        if (marks == null)
        {
            loadMarks();
        }
        if (!marks.containsKey(page))
        {
            return new ArrayList();
        }

        return (List)marks.get(page);
    }


    /**
     * A null field triggers loadParams, which also sets viewOptions, so the first call of either
     * getter fills both.
     */
    public RenderOptions getRenderOptions()
    {
        if (renderOptions == null)
        {
            loadParams();
        }

        return renderOptions;
    }

    public ScrollOptions getViewOptions()
    {
        if (viewOptions == null)
        {
            loadParams();
        }
        return viewOptions;
    }

    /**
     * Does nothing once marks exists. The empty map is assigned before the file is read, so a
     * missing, blank or malformed file leaves an empty map that is never reloaded. A parse error
     * partway through keeps the pages read before it.
     */
    public synchronized void loadMarks()
    {
        if (marks != null)
        {
            return;
        }

        this.marks = new ConcurrentHashMap();

        String s = getStorageDir() + "mark.data";

        if (!FileUtils.isFile(s))
        {
            return;
        }

        // 文档标注内容
        String content = FileUtils.readText(s);

        if (StringUtils.isBlank(content))
        {
            return;
        }

        try
        {
            // JSON对象
            JSONObject mold = null;

            // 迭代器
            Iterator iterator = null;

            // 关键词
            String key = null;

            // 页号
            int page = -1;

            // 页面标注
            List marks = null;

            // 标注集合
            JSONArray arr = null;

            // 标注对象
            JSONObject tmp = null;

            // 标注内容
            AnnotationStyle mark = null;

            // 标注区域集合
            List pages = null;

            this.marks.clear();

            mold = new JSONObject(content);

            iterator = mold.keys();

            while(iterator.hasNext())
            {
                // 关键词
                key = (String)iterator.next();

                // 页号=关键词
                page = Integer.parseInt(key);

                // 页面标注
                marks = new ArrayList();

                arr = mold.getJSONArray(key);

                for (int i = 0; i < arr.length(); ++i)
                {
                    tmp = arr.getJSONObject(i);

                    // 标注内容
                    mark = new AnnotationStyle();

                    // The page number parsed from the key is passed to setStyle.
                    mark.setStyle(page);

                    // These keys mirror persistMarks: 0 to 3 are the bounds, 4 the line width and
                    // 5 the color.
                    mark.setLeft(JsonOptUtils.optIntOr(tmp,"0",0));

                    mark.setTop(JsonOptUtils.optIntOr(tmp,"1", 0));

                    mark.setRight(JsonOptUtils.optIntOr(tmp,"2", 0));

                    mark.setBottom(JsonOptUtils.optIntOr(tmp,"3", 0));

                    mark.setLineWidth(JsonOptUtils.optIntOr(tmp,"4", 0));

                    mark.setColor(JsonOptUtils.optIntOr(tmp,"5", 0));

                    if (tmp.has("6"))
                    {
                        mark.setLabel(JsonOptUtils.optString(tmp, "6"));
                    }

                    if (tmp.has("7"))
                    {
                        mark.setName(JsonOptUtils.optString(tmp, "7"));
                    }

                    // Without key 8 the offset keeps its initial value. If that value is 0,
                    // persistMarks stamps the current time on the next save.
                    if (tmp.has("8"))
                    {
                        mark.setOffset(JsonOptUtils.optLongOr(tmp,"8", 0L));
                    }

                    if (tmp.has("9"))
                    {
                        pages = new ArrayList();

                        JSONArray rectArr = tmp.getJSONArray("9");

                        for (int j = 0; j < rectArr.length(); ++j)
                        {
                            JSONObject rectObj = rectArr.getJSONObject(j);

                            // The Rect constructor takes left, top, right, bottom, so the l, t, r
                            // and b keys are read in that order.
                            pages.add(new Rect(JsonOptUtils.optInt(rectObj, "l"),
                                    JsonOptUtils.optInt(rectObj, "t"),
                                    JsonOptUtils.optInt(rectObj, "r"),
                                    JsonOptUtils.optInt(rectObj, "b")));
                        }
                        mark.setItems(pages);
                    }
                    marks.add(mark);
                }
                // The page goes in as a boxed Integer, the same key type that persistMarks casts
                // and getMarks looks up.
                this.marks.put(page, marks);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void setScrollable(boolean scrollable)
    {
        this.scrollable = scrollable;
    }

    public void setCropLeft(int cropLeft)
    {
        this.cropLeft = cropLeft;
    }

    public void setCropTop(int cropTop)
    {
        this.cropTop = cropTop;
    }

    public void setDocId(String docId)
    {
        this.docId = docId;
    }

    public void setRotation(int rotation)
    {
        this.rotation = rotation;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setExtras(Map extras)
    {
        this.extras = extras;
    }

    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    public void setOffsetX(int X)
    {
        this.offsetX = X;
    }

    public void setOffsetY(int Y)
    {
        this.offsetY = Y;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public void setPageCount(int pageCount)
    {
        this.pageCount = pageCount;
    }

    public void setColorMode(int colorMode)
    {
        this.colorMode = colorMode;
    }


    public void setRenderOptions(RenderOptions renderOptions)
    {
        this.renderOptions = renderOptions;
    }


    public void setStorageDir(String storageDir)
    {
        this.storageDir = storageDir;
    }

    public void setLayoutMode(int layoutMode)
    {
        this.layoutMode = layoutMode;
    }

    public void setViewOptions(ScrollOptions viewOptions)
    {
        this.viewOptions = viewOptions;
    }

    public void setNightMode(boolean nightMode)
    {
        this.nightMode = nightMode;
    }

    public void setFitWidth(boolean fitWidth)
    {
        this.fitWidth = fitWidth;
    }

    public int getCropLeft()
    {
        return cropLeft;
    }

    public int getCropTop()
    {
        return cropTop;
    }

    public String getDocId()
    {
        return docId;
    }

    public int getRotation()
    {
        return rotation;
    }

    public String getTitle()
    {
        return title;
    }

    public Map getExtras()
    {
        return extras;
    }

    public int getOffsetX()
    {
        return offsetX;
    }

    public int getOffsetY()
    {
        return offsetY;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public int getPageCount()
    {
        return pageCount;
    }

    public int getColorMode()
    {
        return colorMode;
    }

    public String getStorageDir()
    {
        return storageDir;
    }

    public int getLayoutMode()
    {
        return layoutMode;
    }

    public boolean isScrollable()
    {
        return scrollable;
    }

    public boolean isLocked()
    {
        return locked;
    }

    /**
     * Pages are 0-based, from 0 to pageCount − 1. With the default pageCount of 1 only page 0 is
     * valid, and with a pageCount of 0 no page is.
     */
    public boolean isValidPage(int page)
    {
        return page >= 0 && page <= pageCount - 1;
    }

    public boolean isNightMode()
    {
        return nightMode;
    }

    public boolean isFitWidth()
    {
        return fitWidth;
    }
}
