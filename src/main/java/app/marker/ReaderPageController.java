/*
 * Shows a book as one continuous vertical strip of typeset page images and handles touch, text
 * selection and highlighting on it. Pages are typeset on demand, wrapped in cached RenderTask
 * tiles and stacked under an anchor page shifted by a signed scrollOffset. updatePage and jumpTo
 * reset the view, typeset the start page and its neighbours first, then hand further pages to
 * TypesetTask on a single-thread executor, which prefetches in the reading direction. draw asks
 * collectVisiblePages for the tiles covering the screen, queues neighbours when that set changes,
 * and paints each tile's bitmap strips. Touch callbacks change scrollOffset, forward and mode:
 * mode 2 is text selection with a popup menu, and mode 3 is set and cleared by a lifecycle
 * listener.
 */
package app.marker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import app.storage.AppPaths;
import com.lanviza.xbreader.base.BaseActivity;
import app.storage.ConfigPreferences;
import app.page.PageData;
import app.event.LifecycleListener;
import highlight.HighlightPanel;
import highlight.ListenerAdapter;
import app.idle.IdRes;
import com.lanviza.xbreader.R;
import locks.BitmapLocks;
import analytics.ApiClient;
import app.pdf.core.BookData;
import app.pdf.core.CharBox;
import app.render.Annotation;
import app.reader.LinkedLruCache;
import app.reader.ListenerRegistry;
import app.reader.NavigationBar;
import app.render.ReaderMode;
import app.render.BitmapTile;
import app.reader.render.PageBackground;
import app.reader.render.ReaderOverlay;
import app.reader.render.RenderTask;
import app.reader.render.ValidityCache;
import app.reader.render.XBMarkRenderer;
import app.render.AnnotationHit;
import app.thread.ThreadUtils;
import app.note.BookFileHelper;
import app.util.ClipboardUtil;
import app.util.CollectionUtil;
import app.util.ExceptionUtil;
import app.util.GeometryUtils;
import app.note.Pair;
import app.util.PageInfoCodec;
import app.util.SlideAnimator;
import app.note.StringUtils;

import com.lanviza.xbreader.pdf.ReaderActivity;
import com.lanviza.xbreader.pdf.core.AI;
import com.lanviza.xbreader.pdf.core.PageTypesetter;
import com.lanviza.xbreader.pdf.reader.ReaderView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;

public class ReaderPageController extends ReaderMode {

    /**
     * Prefix joined with the book key to store the current page per book, written by typesetPages
     * and stopRendering.
     */
    private static final String PREF_READER_PAGE_NO = "READER_PAGE_NO";
    /**
     * Pixel offset of anchorPage's top from the view's top. Positive values pull earlier pages
     * onto the screen; negative values scroll later pages up, so flipping forward subtracts from
     * it.
     */
    public volatile int scrollOffset;
    public BookData document;
    public Paint paint = new Paint();
    public XBMarkRenderer markRenderer;
    public HighlightPanel selectionMenu;
    public PopupWindow menuPopup = null;
    public PopupWindow selectionPopup = null;
    public List annotations;
    public volatile boolean destroyed = false;
    /**
     * Holds at most 8 tiles, keyed by the page number as a string; the eviction listener set in
     * the constructor marks the evicted page false in pageFlags.
     */
    public LinkedLruCache pageCache = new LinkedLruCache(8);
    public ValidityCache pageStateCache = new ValidityCache();//缓存是否已经执行过排版
    /**
     * Gates draw: nothing is painted until onTypesetReady or markDrawReady sets it, shortly after
     * the start page has been typeset.
     */
    public AtomicBoolean pageReady = new AtomicBoolean(false);
    public Map pageFlags = new ConcurrentHashMap();
    /**
     * Despite its name, holds each page's tile height in pixels, filled lazily by getPageHeight
     * and cleared with the other caches.
     */
    public Map pageLineCounts = new ConcurrentHashMap();
    /**
     * A single worker thread, so typesetting tasks run one after another; scheduleTypeset also
     * cancels the previous task before submitting a new one.
     */
    public ExecutorService executor = Executors.newSingleThreadExecutor();
    public int currentPage;
    public boolean inkScreenOpen = false;
    /**
     * Set in the constructor from a preference: 0, 1 and 2 map to 0.9, 0.5 and 0.25; any other
     * value keeps 1.0.
     */
    public float inkSlideRatio = 1.0f;//电子书翻页计算高度的比例
    public boolean nightMode = false;//夜间模式
    /**
     * Direction of the last scroll or flip. It decides whether typesetPages adds the two following
     * or the two preceding pages, and which way TypesetTask prefetches.
     */
    public volatile boolean forward = true;
    public View searchLayout;
    public EditText searchEditText;
    public View searchButton;
    /**
     * Visible page count from the previous frame; draw compares it to detect a change in the
     * visible set.
     */
    public int lastVisibleCount = 0;
    /**
     * dy values recorded by onScroll, which has already subtracted them from scrollOffset. Adding
     * them back in applyScrollDeltas undoes the scroll since the last frame, and draw clears the
     * list after every frame.
     */
    public ArrayList scrollDeltas = new ArrayList();
    /**
     * Set while a missing page has been reported and queued, so collectVisiblePages does not queue
     * it again on every frame; cleared when no page is missing or a TypesetTask run completes.
     */
    public volatile boolean cacheShortage = false;
    /**
     * True while updatePage, typesetInBackground or jumpTo typesets pages in the foreground; a
     * running TypesetTask returns as soon as it sees it.
     */
    public volatile boolean typesetting = false;
    /**
     * Polled by cancelRender, which waits for it before cancelling the background task.
     */
    public volatile boolean typesettingDone = false;
    /**
     * Page whose top scrollOffset is measured from. Only updatePage and jumpTo set it, so a long
     * scroll keeps measuring from the same page.
     */
    public int anchorPage;
    public int layoutMode;//0：版面模式，1：OCR重排模式
    /**
     * True for pages judged to be catalog pages; getOrCreatePage draws those as PageBackground
     * instead of typeset output.
     */
    public Map catalogFlags = new ConcurrentHashMap();
    public NavigationBar ocrPopup;
    /**
     * Task last submitted to the executor, replaced and cancelled under the TypesetTask.class lock
     * in scheduleTypeset and cancelRender.
     */
    public TypesetTask typesetTask = null;
    public ReaderOverlay highlightManager;//矩形高亮框
    public LifecycleListener modeListener;
    /**
     * Point of the last down event, reset to -1 on up; onMove measures how far the finger has
     * moved from it.
     */
    public int downX = -1;
    public int downY = -1;

    /**
     * Reads night mode from the UI configuration, loads the ink-screen preferences, and wires up
     * the search input, the layout listener and the mode listener. Field initializers run before
     * this body, so layoutListener is already set when it is registered here; it and modeListener
     * are removed again in stopRendering.
     */
    public ReaderPageController(ReaderView view, BookData doc, int mode) {
        super(view, doc);
        this.layoutMode = mode;
        nightMode = (view.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        //缓存淘汰页面时清除页面标记
        pageCache.setEvictionListener(new LinkedLruCache.EvictionListener() {
            @Override
            public void onEvicted(Object value) {
                // Values in pageCache are RenderTask tiles, PageBackground included, since
                // getOrCreatePage stores only those.
                RenderTask pageTile = (RenderTask) value;
                clearPageFlag(pageTile);
            }

            private void clearPageFlag(RenderTask pageTile) {
                int pageNo = pageTile.getPageIndex();
                pageFlags.put(pageNo, false);
            }
        });
        markRenderer = new XBMarkRenderer(doc, true);
        int inkModeValue = ConfigPreferences.getIntPreferenceOrDefault("INK_SCREEN_OPEN_KEY", 0);
        this.inkScreenOpen = inkModeValue == 1;
        int inkSlideRatioValue = ConfigPreferences.getIntPreferenceOrDefault("INK_SCREEN_SLIDE_KEY", 0);
        // Maps the stored choice to the share of the view height moved by one flip, e.g. choice 1
        // with a 2000 px view moves 1000 px.
        if (inkSlideRatioValue == 0) {
            this.inkSlideRatio = 0.9f;
        } else if (inkSlideRatioValue == 1) {
            this.inkSlideRatio = 0.5f;
        } else if (inkSlideRatioValue == 2) {
            this.inkSlideRatio = 0.25f;
        }
        // The view's context must be a ReaderActivity, since the search views are looked up in its
        // layout.
        ReaderActivity activity = (ReaderActivity) this.view.getContext();
        activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        //search input layout
        searchLayout = activity.findViewById(IdRes.search_input_layout);
        searchEditText = (EditText) searchLayout.findViewById(IdRes.search_text);
        searchButton = searchLayout.findViewById(IdRes.search_button);
        searchButton.setOnClickListener((View v) -> {
                searchText(activity,v);
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Each edit passes the current text, or an empty string when the field is empty, to
            // markRenderer, so the label follows the input as it is typed.
            @Override
            public void afterTextChanged(Editable editable) {
                String keyword = "";
                if (!StringUtils.isEmpty(editable)) {
                    keyword = editable.toString();
                }
                markRenderer.setLabel(keyword);
            }
        });

        //阅读模式切换监听
        ListenerRegistry.getInstance().addLifecycleListener(modeListener = new LifecycleListener() {
            @Override
            public void onResume() {
                ReaderPageController.this.mode = 3;
            }

            @Override
            public void onPause() {
                ReaderPageController.this.mode = 1;
            }
        });
        highlightManager = new ReaderOverlay(doc, this.view);//初始化高亮选择管理器
    }

    /**
     * 后台排版任务，先排队列中的页面，再按翻页方向预排前后页
     */
    public class TypesetTask implements Runnable {
        //运行标识
        public volatile boolean running = true;
        //取消标识
        public volatile boolean cancelled = false;
        //排版页面
        public LinkedList pageQueue;

        /**
         * The list is used as given: its first and last entries anchor the prefetch range in run.
         */
        public TypesetTask(LinkedList pages) {
            this.pageQueue = pages;
            this.running = true;
        }

        /**
         * First typesets each listed page that is valid and not yet cached, then makes up to five
         * rounds of prefetching in the reading direction, each round reaching one page further. It
         * stops after the first round that typesets anything, or on cancel. It returns at once
         * when the controller is destroyed or a foreground typeset starts.
         */
        @Override
        public void run() {
            try {
                // An empty queue returns straight away; the finally block still clears running.
                if (CollectionUtil.isEmpty(pageQueue)) {
                    return;
                }
                //首先执行队列中的页面任务
                android.os.Process.setThreadPriority(-19);
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                //如果页面没有排版，就进行排版
                for (Object page : pageQueue) {
                    int pageNo = (Integer) page;
                    if (cancelled) break;
                    if (!document.isValidPage(pageNo) ||
                            pageStateCache.isCachedValid(document, pageNo, layoutMode)) {
                        continue;
                    }
                    typesetPage(pageNo);
                    // typesetPage is synchronized, so a foreground typeset that started meanwhile
                    // may already be done. Checking after each page is what lets the foreground
                    // take over quickly.
                    if (destroyed || typesetting) {
                        return;//页面退出、正在排版时，快速返回
                    }
                }
                //进行前后页排版任务
                boolean typesetChanged = false;
                // Forward example: queue last 10, currentPage 9. Round 0 computes 12, raises it to
                // currentPage + 5 = 14, and typesets pages 10 to 14. If all of them were already
                // typeset, round 1 tries up to 14 again, and later rounds go further, up to 10 + 2
                // + 4 = 16.
                for (int i = 0; i < 5; i++) {
                    if (forward) {
                        int endPage = (int) pageQueue.getLast();
                        endPage = endPage + 2 + i;
                        if (currentPage + 5 > endPage) {
                            endPage = currentPage + 5;
                        }
                        // Clamps the range to the last page index.
                        if(endPage>document.getColumnCount() -1){
                            endPage = document.getColumnCount() -1;
                        }
                        for (int j = (int) pageQueue.getLast(); j <= endPage; j++) {
                            if (destroyed || typesetting) {
                                return;
                            }
                            if (cancelled) {
                                break;
                            }
                            if (document.isValidPage(j) &&
                                    !pageStateCache.isCachedValid(document, j, layoutMode)) {
                                typesetPage(j);
                                typesetChanged = true;
                            }
                            // Requests a redraw after each page so pages appear as they finish;
                            // refreshView may still hold it back while the typesetting progress is
                            // shown.
                            redrawIfActive();
                        }
                    } else {
                        // Backward example: queue first 10, currentPage 10, round 0 computes 8,
                        // then lowers it to currentPage - 5 = 5, so pages 10 down to 5 are
                        // checked.
                        int startPage = (int) pageQueue.getFirst();
                        startPage = startPage - 2;
                        if(!forward) {
                            startPage = startPage  - i;
                            if (currentPage - 5 < startPage) {
                                startPage = currentPage - 5;
                            }
                        }
                        // Clamps the range at page 0.
                        if(startPage<0){
                            startPage = 0;
                        }
                        for (int j = (int) pageQueue.getFirst(); j >= startPage; j--) {
                            if (destroyed || typesetting) {
                                return;
                            }
                            if (cancelled) {
                                break;
                            }
                            if (document.isValidPage(j) &&
                                    !pageStateCache.isCachedValid(document, j, layoutMode)) {
                                typesetPage(j);
                                typesetChanged = true;
                            }
                            redrawIfActive();
                        }
                    }
                    // One round that did any work is enough; the next draw queues more pages when
                    // the visible set changes.
                    if (typesetChanged || cancelled) {
                        break;
                    }
                }
                redrawIfActive();
                // Clears the shortage flag so a later missing page can again show progress and be
                // queued.
                cacheShortage = false;
            } catch (Exception e) {
                e.printStackTrace();
                ThreadUtils.runInBackground(()-> {
                    logError(e);//崩溃上报
                });
            } finally {
                // running is read by scheduleTypeset and cancelRender while they wait for the task
                // to stop.
                running = false;
            }
        }

        private void logError(Exception e) {
            ApiClient.reportCrash(ExceptionUtil.getStackTraceString(e));
        }

        /**
         * A cancelled task stops requesting redraws, leaving them to its replacement.
         */
        public final void redrawIfActive() {
            if (!cancelled) {
                scheduleRedraw();
            }
        }

        /**
         * Cancellation is cooperative: the flag is checked between pages, so a page already being
         * typeset still finishes.
         */
        public void cancel() {
            this.cancelled = true;
        }
    }

    //取消上一个排版任务并提交新的任务
    private void scheduleTypeset(LinkedList playlist) {
        synchronized (TypesetTask.class) {
            if (typesetTask != null) {
                typesetTask.cancel();//取消上一个排版任务
                int times = 0;
                while (times < 1000) {
                    if (!typesetTask.running) break;
                    ThreadUtils.sleep(10);
                    times++;
                }
            }
            typesetTask = new TypesetTask(playlist);//创建新的任务
            // After stopRendering has shut the executor down, the task is created but not
            // submitted.
            if (!executor.isShutdown()) {
                executor.execute(typesetTask);
            }
        }
    }

    //创建已排版页面的绘制资源，再提交排版任务
    private void typesetPages(LinkedList pages) {
        if (CollectionUtil.isNotEmpty(pages)) {
            ConfigPreferences.putNumberPreference(PREF_READER_PAGE_NO + document.getBookKey(), currentPage);
            //判定翻页方向
            if (forward) {//前进模式
                if ((currentPage + 1) < document.getColumnCount() && !pages.contains(currentPage + 1)) {
                    pages.add(currentPage + 1);
                }
                if ((currentPage + 2 < document.getColumnCount()) && !pages.contains(currentPage + 2)) {
                    pages.add(currentPage + 2);
                }
            } else {//后退模式
                if (((currentPage - 1) >= 0) && !pages.contains(currentPage - 1)) {
                    pages.add(currentPage - 1);
                }
                if (((currentPage - 2) >= 0) && !pages.contains(currentPage - 2)) {
                    pages.add(currentPage - 2);
                }
            }
            // Tiles are created under the read side of the shared image lock, which is released in
            // finally even if creation throws.
            Lock lock = BitmapLocks.getImageLock().readLock();
            try {
                lock.lock();
                for (Object page : pages) {
                    int pageNo = (Integer) page;
                    if (document.isValidPage(pageNo) &&
                            pageStateCache.isCachedValid(document, pageNo, layoutMode)) {//页面已经排版
                        getOrCreatePage(pageNo);//创建可绘制资源
                    }
                }
            } finally {
                lock.unlock();
            }
            queueTypeset(pages);
        }
    }

    /**
     * Leaves the view alone while the full typesetting progress, whose message starts with "正在排版",
     * is showing. Any other progress, such as the shortage notice from collectVisiblePages, is
     * dismissed before the view is invalidated.
     */
    private void refreshView() {
        if (view != null && view.getContext() != null) {
            BaseActivity activity = (BaseActivity) view.getContext();
            String message = activity.getProgressMessage();
            if (message.startsWith("正在排版")) {
                return;
            }
            activity.dismissProgress();
            view.invalidate();
        }
    }

    /**
     * An empty input only shows a toast. Otherwise the text is confirmed on markRenderer, and
     * exitSelection then closes the selection and clears the input.
     */
    private void searchText(ReaderActivity activity,View view) {
        if (StringUtils.isEmpty(searchEditText.getText())) {
            Toast.makeText(activity, "请输入文字", Toast.LENGTH_SHORT).show();
            return;
        }
        //设置文字并清理之前选中的内容
        markRenderer.confirm(searchEditText.getText().toString());
        exitSelection();
    }

    /**
     * Runs when the block popup from onLongPress is dismissed; clearing the rectangle removes its
     * frame on the next draw.
     */
    private void onMenuDismissed() {
        // 重置高亮效果
        highlightManager.setSelectionRect(null);
        view.invalidate();
    }

    /**
     * Posted 100 ms after jumpTo typesets the start page; it enables drawing and dismisses the
     * progress.
     */
    private void onTypesetReady() {
        pageReady.set(true);
        view.invalidate();
        ((BaseActivity) view.getContext()).dismissProgress();
    }

    /**
     * Stores "1", which makes showTipsDialog skip the dialog from then on.
     */
    public static void markTipShown(DialogInterface dialog, int which) {
        ConfigPreferences.putPreference("XB_RENDERER_SHOW_TIPS_2_", "1");
    }

    private void showTypesettingToast() {
        ((BaseActivity) view.getContext()).showProgress("正在排版，请耐心等候一会...");
    }

    /**
     * Enables drawing only; the progress stays up until finishLoading runs 500 ms after the
     * neighbours are done.
     */
    private void markDrawReady() {
        pageReady.set(true);
        view.invalidate();
    }

    private void finishLoading(BaseActivity activity) {
        activity.dismissProgress();
        showTipsDialog();
    }

    /**
     * Runs on a background thread started by updatePage. The start page is typeset first, and
     * drawing is enabled 200 ms later so it can appear early. The neighbours are then typeset
     * synchronously, and further pages are left to TypesetTask, starting from the last neighbour.
     */
    private void typesetInBackground(int startPageNo, LinkedList list, BaseActivity activity, long start) {
        //1. 排版首页面
        android.os.Process.setThreadPriority(-19);
        typesetPage(startPageNo);
        ThreadUtils.runDelayed(() -> markDrawReady(), 200);//延时启动绘制

        //2 排版临近页
        for (Object pageNo : list) {
            typesetPage((Integer) pageNo);
        }

        //3.后台任务，执行剩余页面的排版
        LinkedList scheduleList2 = new LinkedList();
        // updatePage passes two entries, so the fallback to the start page applies only to an
        // empty list from another caller.
        if (CollectionUtil.isEmpty(list)) {
            scheduleList2.add(startPageNo);
        } else {
            scheduleList2.add(list.getLast());
        }
        queueTypesetPages(scheduleList2);
        ThreadUtils.runDelayed(() -> finishLoading(activity), 500);
        //设置标志位
        typesetting = false;
        long end = System.currentTimeMillis();
        //统计上报【排版时长】
        String feedback = "排版时长:" + ((end - start) / 1000) + "秒"
                + ",书名:" + document.getBookName() + "_" + document.getColumnCount() + "页" + ",从" + list.getFirst() + "至" + list.getLast();
        ApiClient.reportAction("排版", feedback);
    }

    /**
     * Above the fixed byte limit, only the src region is copied into a new bitmap and drawn whole
     * into dest. Otherwise the canvas scales src straight into dest.
     */
    public final void drawPageBitmap(Canvas canvas, Bitmap bitmap, Rect src, Rect dest, Paint translucent) {
        if (bitmap.getByteCount() > 104857600) {
            //图片过大时先裁剪出需要绘制的区域
            Bitmap subBitmap = Bitmap.createBitmap(bitmap, src.left, src.top, src.width(), src.height());
            canvas.drawBitmap(subBitmap, new Rect(0, 0, src.width(), src.height()), dest, translucent);
            Log.d("XBReader", "MAX_BITMAP_SIZE");
        } else {
            //根据宽高缩放
            canvas.drawBitmap(bitmap, src, dest, translucent);
        }
    }

    /**
     * 获取页面高度，未加载时返回-1
     *
     * @param pageNo int
     * @return int
     */
    public final int getPageHeight(int pageNo) {
        // Heights are memoized per page and survive tile eviction until the caches are cleared.
        // The first call creates the tile to measure it, and -1 comes back when no tile can be
        // created, e.g. for an invalid page.
        Integer lineCount = (Integer) pageLineCounts.get(pageNo);
        if (lineCount != null) {
            return lineCount.intValue();
        }
        RenderTask pageTile = getOrCreatePage(pageNo);
        if (pageTile != null) {
            int h = pageTile.getHeight();
            pageLineCounts.put(pageNo, h);
            return h;
        }

        return -1;
    }

    /**
     * 收集可视区域内的页面并设置每个页面的显示偏移；遇到未排版的页面时提交排版任务
     *
     * @param height 屏幕高度
     * @return List
     */
    public final LinkedList collectVisiblePages(int height) {
        boolean pageMiss = false;
        LinkedList pages = new LinkedList();
        int lastPage = -1;
        if ((scrollOffset > 0)) {//自锚点页向前查询，找出所有拖到屏幕上的页面
            int cumulativeHeight = 0;
            // A page is visible once its top, scrollOffset minus the heights stacked so far, is
            // above the bottom edge; its crop is the part above the top edge.
            for (int i = (anchorPage - 1); i >= 0; i--) {
                //如果当前页面没有排版，无法计算正确的高度
                boolean isTypeset = pageStateCache.isCachedValid(document, i, layoutMode);
                if (!isTypeset) {
                    pageMiss = true;
                    lastPage = i;
                    break;
                }
                // Stops at a page without a height rather than guess one, which would misplace
                // every page above it.
                int pageHeight = getPageHeight(i);
                if (pageHeight == -1) {
                    break;
                }
                cumulativeHeight = cumulativeHeight + pageHeight;
                if (cumulativeHeight > scrollOffset - height) {
                    RenderTask pageTile = getOrCreatePage(i);
                    if (cumulativeHeight < scrollOffset) {
                        pageTile.setCropTop(0);
                    } else {
                        pageTile.setCropTop(cumulativeHeight - scrollOffset);
                    }
                    pages.addFirst(pageTile);
                }
                if (cumulativeHeight > scrollOffset) {
                    break;

                }
            }
        }
        int cumulativeHeight = 0;
        //自锚点页向后放入页面，一直到填满屏幕
        for (int i = anchorPage; i < document.getColumnCount(); i++) {
            //如果当前页面没有排版，无法计算正确的高度
            boolean isTypeset = pageStateCache.isCachedValid(document, i, layoutMode);
            if (!isTypeset) {
                pageMiss = true;
                lastPage = i;
                break;
            }
            int pageHeight = getPageHeight(i);
            if (pageHeight == -1) {
                break;
            }
            cumulativeHeight += pageHeight;
            // Page i spans scrollOffset + cumulativeHeight - pageHeight to scrollOffset +
            // cumulativeHeight; it is added only when its bottom is below the top edge, and off
            // becomes the hidden top part.
            if ((scrollOffset + cumulativeHeight) > 0) {
                int off = scrollOffset + (cumulativeHeight - pageHeight);
                if (off < 0) {
                    off = -off;
                } else {
                    off = 0;
                }
                //校验页码连续性
                if (!pages.isEmpty() && ((RenderTask) pages.getLast()).getPageIndex() + 1 != i) {
                    break;
                }
                RenderTask pageTile = getOrCreatePage(i);
                pageTile.setCropTop(off);
                pages.addLast(pageTile);
            }
            if ((scrollOffset + cumulativeHeight) > height) {
                break;
            }
        }

        //有未排版的页面时提示并提交排版任务
        if (pageMiss && !cacheShortage) {//防止重复执行
            if (view != null && view.getContext() != null) {
                BaseActivity activity = (BaseActivity) view.getContext();
                if (!activity.isProgressShowing()) {
                    activity.showProgress("缓存的排版不够显示了，正在排版中,请稍后...");
                }
                LinkedList pages2 = new LinkedList();//优先排版缺失的页面
                pages2.add(lastPage);
                queueTypeset(pages2);
            }
            cacheShortage = true;
        }
        if (!pageMiss) {
            cacheShortage = false;
        }

        return pages;
    }

    /**
     * Tiles are keyed by the page number as a string. A missing or recycled tile is rebuilt only
     * for a valid page: PageBackground for pages flagged as catalog, RenderTask otherwise. An
     * invalid page without a cached tile gives null.
     */
    public final RenderTask getOrCreatePage(int pageNo) {
        RenderTask pageTile = (RenderTask) pageCache.get(String.valueOf(pageNo));
        //页面已经加载完成就直接返回，否则继续创建
        if (pageTile == null || pageTile.hasRecycled()) {
            pageTile = (RenderTask) pageCache.get(String.valueOf(pageNo));
            //只为有效页面创建
            if (document.isValidPage(pageNo) && (pageTile == null || pageTile.hasRecycled())) {
                if (catalogFlags.containsKey(pageNo) && ((Boolean) catalogFlags.get(pageNo)).booleanValue()) {
                    pageTile = new PageBackground(document, pageNo, nightMode);
                } else {
                    pageTile = new RenderTask(document, pageNo, annotations, nightMode, layoutMode);
                }
                pageCache.put(String.valueOf(pageNo), pageTile);
            }

        }
        return pageTile;
    }

    public void dismissMenu() {
        if (menuPopup != null) {
            menuPopup.dismiss();
        }
    }

    /**
     * 处理滚动回调积累的滚动量
     */
    public final void applyScrollDeltas() {
        for (Object delta : scrollDeltas) {
            scrollOffset += (Integer) delta;
        }
    }

    /**
     * Opens the web panel with a slide-up animation and loads a search for the keyword,
     * URL-encoded with Uri.encode so spaces and non-ASCII text stay intact.
     */
    public final void searchWeb(String keyword) {
        Activity activity = (Activity) view.getContext();
        WebView mWebView = (WebView) activity.findViewById(R.id.P6);
        activity.findViewById(R.id.S6).setVisibility(View.VISIBLE);
        View webViewPage = activity.findViewById(R.id.R6);
        SlideAnimator.getInstance().showFromBottom(webViewPage, 300);
        String keyword2 = "https://www.baidu.com/s?word=" + Uri.encode(keyword);
        mWebView.loadUrl(keyword2);
    }

    /**
     * 显示选择菜单
     */
    public void showMenuPopup() {
        if ((menuPopup == null || selectionMenu == null)) {
            return;
        }
        if (view.getContext() == null) {
            return;
        }
        if (((Activity) (view.getContext())).isDestroyed()) {
            return;
        }
        int[] hands = markRenderer.getMarkerY();
        if (hands == null) {//尚未拖动
            menuPopup.showAtLocation(view, Gravity.TOP, selectionMenu.getOriginX(), selectionMenu.getOriginY());
        } else {//拖动后
            int handLeft = hands[0];
            int handRight = hands[1];
            if (handLeft - AppPaths.scaleDimension(80) > 0) {//上方
                menuPopup.showAtLocation(view, Gravity.TOP, selectionMenu.getOriginX(), (int) (handLeft - AppPaths.scaleDimension(80)));
                // The new origin is saved because layoutListener compares the keyboard top with
                // it.
                selectionMenu.setOrigin(selectionMenu.getOriginX(), (int) (handLeft - AppPaths.scaleDimension(80)));
            } else if (handRight + AppPaths.scaleDimension(80) < view.getHeight()) {//下方
                menuPopup.showAtLocation(view, Gravity.TOP, selectionMenu.getOriginX(), (int) (handRight + AppPaths.scaleDimension(80)));
                selectionMenu.setOrigin(selectionMenu.getOriginX(), (int) (handRight + AppPaths.scaleDimension(80)));
            } else {//中间
                int margin = (handLeft + handRight) / 2;
                menuPopup.showAtLocation(view, Gravity.TOP, selectionMenu.getOriginX(), margin);
                selectionMenu.setOrigin(selectionMenu.getOriginX(), margin);
            }

            //并更新样式
            Annotation style = markRenderer.getCurrentItem();
            if (style != null) {
                selectionMenu.onSelectionChanged(style);
            }
        }
    }

    /**
     * Shown until markTipShown stores "1" through the dialog's button listener.
     */
    public final void showTipsDialog() {
        //首次读取图书，提示使用tips
        String lastTipsShowFlag = ConfigPreferences.getPreferenceOrDefault("XB_RENDERER_SHOW_TIPS_2_", "0");
        if (lastTipsShowFlag.equals("0")) {
            ((BaseActivity) view.getContext()).showDialogWithButtons("提示",
                    "1、如果页面有水印，请单击屏幕点击排版参数-去水印进行调整！目录页排版效果较差，请跳过目录页查看正文页效果\n2、长按文字可以标注下划线和波浪线并且可以复制文字！",
                    null, (dialog, which) -> {
                        markTipShown(dialog, which);
                    }, "关闭", "不再提示");
        }
    }

    /**
     * 排版指定页面，临近页面同时创建绘制资源
     *
     * @param pageNo
     */
    public final synchronized void typesetPage(int pageNo) {
        if (!pageStateCache.isCachedValid(document, pageNo, layoutMode)) {
            boolean toc = false;
            if (pageNo < document.getPageStyle()) {
                //读取页面信息判断是否为目录页
                PageData pageData = PageInfoCodec.decodePageInfo(document, pageNo);
                if (pageData == null || pageData.getType() == PageData.TYPE_AUTO) {
                    String pagePath = BookFileHelper.ensurePageImage(document, pageNo);
                    toc = AI.isCatalogPage(pagePath);
                } else {
                    if (pageData.getType() == PageData.TYPE_CATALOG) {
                        toc = true;
                    } else if (pageData.getType() == PageData.TYPE_TEXT) {
                        toc = false;
                    }
                }
            }
            if (!toc) {
                BookFileHelper.ensurePageImage(document, pageNo);
                boolean ocr = layoutMode == 1;//OCR重排模式
                // Only non-catalog pages are typeset; layout mode 1 passes the OCR page path for
                // reflowed output.
                PageTypesetter.typesetAndRender(document, pageNo, nightMode, ocr, BookFileHelper.getOcrPagePath(document, pageNo));
                // catalogFlags decides the tile type in getOrCreatePage. Catalog pages are not
                // typeset and are drawn as PageBackground instead.
                catalogFlags.put(pageNo, false);
            } else {
                catalogFlags.put(pageNo, true);
                getOrCreatePage(pageNo);
            }

            pageStateCache.markCached(document, pageNo);
        }
        //当前页面的临近页面创建对象，等待绘制
        if ((currentPage + 1 == pageNo) || (currentPage - 1 == pageNo)
                || (currentPage + 2 == pageNo) || (currentPage - 2 == pageNo)) {
            getOrCreatePage(pageNo);
        }
    }

    /**
     * Returns false when the press was handled here: an open block popup is closed, or mode 3 is
     * ended through notifyPause, whose listener sets mode 1. true leaves the press to the caller.
     */
    public boolean onBackPressed() {
        if (selectionPopup != null && selectionPopup.isShowing()) {
            selectionPopup.dismiss();
            return false;
        }
        if (mode == 3) {
            ListenerRegistry.notifyPause();
            return false;
        }
        return true;
    }

    @Override
    public void clearPageCache() {
        this.pageCache.removeAll();
        this.pageFlags.clear();
        pageStateCache.clear();
        pageLineCounts.clear();
        scrollOffset = 0;
    }

    @Override
    public AnnotationHit findImageAt(int pageX, int pageY) {
        //ocr形态，不返回，不进行后续操作
        if (layoutMode == 1) {
            return null;
        }
        return markRenderer.createItem(pageX, pageY);
    }

    /**
     * Moves the content up by a share of the view height, e.g. 2000 px × 0.9 = 1800 px; the next
     * draw picks the new pages from the offset.
     */
    @Override
    public void flipForward() {
        int deltaY = view.getHeight();//每次最大变化量
        forward = true;
        scrollOffset -= (int) (deltaY * inkSlideRatio);
        view.invalidate();
    }

    /**
     * In selection mode the touch may grab a selection marker, which onMove then drags.
     */
    @Override
    public void onDown(int pageX, int pageY) {
        if (mode == 2) {
            markRenderer.pickMarker(pageX, pageY);
        }
        downX = pageX;
        downY = pageY;

    }

    @Override
    public void onLongPress(int pageX, int pageY) {
        if (layoutMode == 1) {
            Toast.makeText(AppPaths.getContext(), "OCR重排版暂不支持复制、下划线等操作，后续版本会支持！", Toast.LENGTH_SHORT).show();
            return;
        }
        if (mode == 2 || mode == 3) {
            return;
        }
        //判定是否有长按的版面文字
        Pair blockInfo = highlightManager.hitTestRect(pageX, pageY);
        if (blockInfo != null) {
            if (selectionPopup != null && selectionPopup.isShowing()) {
                selectionPopup.dismiss();
            }
            ocrPopup = new NavigationBar(view.getContext(), (CharBox) blockInfo.getSecond());//当前区域文字内容

            ocrPopup.addListener(new NavigationBar.NavigationListener() {

                private void notifyAndRedraw() {
                    ListenerRegistry.notifyResume();
                    view.invalidate();
                }

                // If the block can be edited, the OCR panel slides up. The resume notice follows
                // at 301 ms, just after the 300 ms animation.
                @Override
                public void onPrev(CharBox layoutBlock) {
                    if (selectionPopup != null && selectionPopup.isShowing()) {
                        selectionPopup.dismiss();
                    }
                    boolean selectBlock = highlightManager.startEditing(layoutBlock);
                    if (selectBlock) {
                        Activity activity = (Activity) view.getContext();
                        //底部弹出
                        View searchLayout = activity.findViewById(IdRes.page_ocr_layout);
                        searchLayout.setVisibility(View.VISIBLE);
                        SlideAnimator.getInstance().showFromBottom(searchLayout, 300);
                        ThreadUtils.runDelayed(() -> notifyAndRedraw(), 301);
                    }

                }

                @Override
                public void onNext(CharBox layoutBlock) {
                    if (selectionPopup != null && selectionPopup.isShowing()) {
                        selectionPopup.dismiss();
                    }
                    highlightManager.removeSelected(layoutBlock);
                    //刷新
                    view.invalidate();
                }
            });
            // Spans the screen width and is shown 60 scaled units above the press point.
            selectionPopup = new PopupWindow(ocrPopup.createView(), AppPaths.getScreenWidth(), (int) (AppPaths.getDimensionValueE() * 70));
            selectionPopup.showAtLocation(view, Gravity.TOP, 0, (int) (pageY - AppPaths.scaleDimension(60)));
            highlightManager.setSelectionRect((Rect) blockInfo.getFirst());
            selectionPopup.setOnDismissListener(() -> { //隐藏时清除高亮框
                onMenuDismissed();
            });
            view.invalidate();
            return;
        }

        // When no selection can start at the point, only a toast is shown and mode stays
        // unchanged.
        if (!markRenderer.startEdit(pageX, pageY)) {
            Toast.makeText(AppPaths.getContext(), "当前页不支持复制、下划线等操作!", Toast.LENGTH_SHORT).show();
            return;
        }
        mode = 2;//标记开启选择
        int x = pageX;
        int topY = (int) (pageY - AppPaths.getDimensionValueE() * 200);//菜单Y向上偏移200
        //弹出菜单
        selectionMenu = new HighlightPanel(view.getContext(), R.layout.K0);
        selectionMenu.addListener(markRenderer);
        menuPopup = new PopupWindow(selectionMenu.createView(), AppPaths.getScreenWidth(), (int) (AppPaths.getDimensionValueE() * 95));
        if (topY > 0) {
            selectionMenu.setOrigin(x, topY);
        } else {//上部空间不够时，显示在下方
            int yOffset = (int) (pageY + AppPaths.getDimensionValueE() * 80);
            selectionMenu.setOrigin(x, yOffset);
        }
        selectionMenu.addListener(new ListenerAdapter() {

            // Scrolls so at least 300 scaled units stay below the selection's last rect before the
            // note panel opens. Example: view 2000, rect bottom 1800, factor 3: 900 needed, 200
            // free, so a 700 shift, and the highlight is placed at 1100.
            @Override
            public void onNote() {
                int startNo = markRenderer.getFirstLineKey();
                CharBox block = markRenderer.getLastCell();
                Rect handle = markRenderer.getLastRect();
                if (handle != null && block != null) {
                    int height = view.getHeight();
                    int shift;
                    //底部空间不足时向上滚动
                    if (height - handle.bottom < AppPaths.getDimensionValueE() * 300) {
                        shift = (int) (AppPaths.getDimensionValueE() * 300 - (height - handle.bottom));
                        scrollOffset = scrollOffset - shift;
                    } else {
                        shift = 0;
                    }
                    view.invalidate();
                    highlightManager.setSelection(startNo, block, handle.bottom - shift);
                    markRenderer.onClose();
                    closeSelection();
                    View ocrLayout = ((Activity) view.getContext()).findViewById(IdRes.page_ocr_layout);
                    ocrLayout.setVisibility(View.VISIBLE);
                    SlideAnimator.getInstance().showFromBottom(ocrLayout, 300);
                    ThreadUtils.runDelayed(() -> ListenerRegistry.notifyResume(), 301);
                    view.invalidate();
                }
            }

            // Text is read from the selected rects starting at the first line key; -1 or no rects
            // means nothing usable is selected.
            @Override
            public void onCopy() {
                int startNo = markRenderer.getFirstLineKey();
                List regions = markRenderer.computeRects();
                if (startNo != -1 && !CollectionUtil.isEmpty(regions)) {
                    String s = AI.getTextInRects(document, startNo, regions);
                    if (StringUtils.isNotEmpty(s)) {
                        Toast.makeText(view.getContext(), "复制成功", Toast.LENGTH_SHORT).show();
                        ClipboardUtil.copyToClipboard(s);
                    } else {
                        Toast.makeText(view.getContext(), "OCR未能识别到文本", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(view.getContext(), "未选中有效区域", Toast.LENGTH_SHORT).show();
                }
                markRenderer.onClose();
                closeSelection();
            }

            @Override
            public void onUnderlineColor(int style) {
                view.postInvalidate();
                hideKeyboard();
            }

            // Uses the same text lookup as onCopy but opens a web search instead of copying.
            @Override
            public void onDictionary() {
                int startNo = markRenderer.getFirstLineKey();
                List regions = markRenderer.computeRects();
                if (startNo != -1 && !CollectionUtil.isEmpty(regions)) {
                    String s = AI.getTextInRects(document, startNo, regions);
                    if (StringUtils.isNotEmpty(s)) {
                        searchWeb(s);
                    } else {
                        Toast.makeText(view.getContext(), "OCR未能识别到文本", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(view.getContext(), "未选中有效区域", Toast.LENGTH_SHORT).show();
                }
                markRenderer.onClose();
                closeSelection();
            }

            @Override
            public void onWavyLineColor(int color) {
                view.postInvalidate();
                hideKeyboard();
            }

            @Override
            public void onThoughtColor(int style) {
                searchLayout.setVisibility(View.VISIBLE);
                searchEditText.requestFocus();
                ((InputMethodManager) searchLayout.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
            }

            //退出选择状态
            public final void closeSelection() {
                mode = 1;
                view.notifyPageChanged(mode);
                menuPopup.dismiss();
                view.postInvalidate();
                hideKeyboard();
            }

            @Override
            public void onClose() {
                closeSelection();
            }

            @Override
            public void onDelete() {
                closeSelection();
            }
        });
        view.notifyPageChanged(2);
        view.invalidate();
        Annotation style = markRenderer.getCurrentItem();
        if (style != null) {
            selectionMenu.onSelectionChanged(style);
            //笔记类型，显示输入框
            if (style.getType() == 3) {
                searchLayout.setVisibility(View.VISIBLE);
                searchEditText.requestFocus();
                ((InputMethodManager) searchLayout.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
                searchEditText.setText(style.getNote());
                if (StringUtils.isNotEmpty(style.getNote())) {
                    searchEditText.setSelection(style.getNote().length());
                }
            }
        }
        showMenuPopup();
    }

    @Override
    public void onMove(int pageX, int pageY) {
        if (mode != 2) {
            //判定下distance
            int point = GeometryUtils.pointDistance(new Point(pageX, pageY), new Point(downX, downY));
            if (selectionPopup != null && selectionPopup.isShowing() && point >= 2) {
                selectionPopup.dismiss();
                return;
            }

            return;
        }
        //拖动手势判定
        markRenderer.dragMarker(pageX, pageY);
        if (markRenderer.isDirty())
            dismissMenu();
        //刷新
        view.postInvalidate();
    }

    @Override
    public boolean isReady() {
        return pageReady.get();
    }

    @Override
    public void onTap(MotionEvent event) {
        if (mode == 2) {
            // 选择状态下点击退出
            exitSelection();
            return;
        }
        if (!inkScreenOpen) {
            return;//自由阅读模式下，点击不执行翻页
        }

        int pageHeight = this.view.getHeight();
        int y = (int) event.getY();
        if (y < 0.33 * pageHeight) {
            forward = false;
            int deltaY = view.getHeight();//每次最大变化量
            scrollOffset += (int) (deltaY * inkSlideRatio);
            view.invalidate();
        } else if (y > 0.66 * pageHeight) {
            forward = true;
            int deltaY = view.getHeight();//每次最大变化量
            scrollOffset -= (int) (deltaY * inkSlideRatio);
            view.invalidate();
        }
    }

    @Override
    public void onScroll(MotionEvent downEvent, MotionEvent moveEvent, int dx, int dy) {
        if (inkScreenOpen) {
            return;
        }
        if (mode != 2) {
            if (mode == 3) {
                if (highlightManager.scrollCursor(dy)) {
                    forward = dy > 0;
                    scrollDeltas.add(dy);
                    scrollOffset -= dy;
                }
            } else {
                forward = dy > 0;
                scrollDeltas.add(dy);
                scrollOffset -= dy;
            }
        }
    }

    @Override
    public void preloadAround(boolean forwardFirst) {
        LinkedList previousPages = new LinkedList();
        int previousCount = forwardFirst ? 2 : 5;
        for (int i = 1; i <= previousCount; i++) {
            if (currentPage - i < 0) {
                break;
            }
            previousPages.add(currentPage - i);
        }
        int nextCount = forwardFirst ? 5 : 2;
        LinkedList nextPages = new LinkedList();
        for (int i = 1; i <= nextCount && currentPage + i < document.getColumnCount(); i++) {
            nextPages.add(currentPage + i);
        }
        LinkedList pages = new LinkedList();
        if (forwardFirst) {
            pages.addAll(nextPages);
            pages.addAll(previousPages);
        } else {
            pages.addAll(previousPages);
            pages.addAll(nextPages);
        }
        queueTypeset(pages);
    }

    @Override
    public void stopRendering() {
        ConfigPreferences.putNumberPreference(PREF_READER_PAGE_NO + document.getBookKey(), currentPage);
        destroyed = true;
        executor.shutdown();
        pageCache.removeAll();
        ((ReaderActivity) view.getContext()).getWindow().getDecorView().getViewTreeObserver()
                .removeOnGlobalLayoutListener(layoutListener);
        if (mode == 3) {
            ListenerRegistry.notifyPause();
        }
        ListenerRegistry.getInstance().unregister(modeListener);
        ListenerRegistry.getInstance().unregister(highlightManager);
    }

    @Override
    public void onUp(int pageX, int pageY) {
        if (mode == 2) {
            boolean dragging = markRenderer.isDirty();
            markRenderer.finishDrag(pageX, pageY);
            if (dragging) {
                showMenuPopup();
            }
            view.postInvalidate();
        }
        downX = -1;
        downY = -1;
    }

    @Override
    public void flipBackward() {
        int deltaY = view.getHeight();//每次最大变化量
        forward = false;
        scrollOffset += (int) (deltaY * inkSlideRatio);
        view.invalidate();
    }

    @Override
    public void jumpTo(int startPageNo) {
        typesettingDone = false;
        pageFlags.clear();
        pageLineCounts.clear();
        pageStateCache.clear();
        markRenderer.reset();
        pageCache.removeAll();
        long start = System.currentTimeMillis();
        typesetting = true;
        pageReady.set(false);
        scrollOffset = 0;
        currentPage = startPageNo;
        anchorPage = startPageNo;
        LinkedList list = new LinkedList();
        int prePageNo = startPageNo - 1;
        list.add(prePageNo < 0 ? 0 : prePageNo);
        int nextPageNo = startPageNo + 1;
        list.add(nextPageNo >= document.getColumnCount() ? document.getColumnCount() - 1 : nextPageNo);
        android.os.Process.setThreadPriority(-19);
        typesetPage(startPageNo);
        ThreadUtils.runDelayed(() -> onTypesetReady(), 100);
        for (Object pageNo : list) {
            typesetPage((Integer) pageNo);
        }
        LinkedList scheduleList = new LinkedList();
        if (CollectionUtil.isEmpty(list)) {
            scheduleList.add(startPageNo);
        } else {
            scheduleList.add(list.getLast());
        }
        queueTypesetPages(scheduleList);
        typesetting = false;
        String feedback = "排版时长:" + ((System.currentTimeMillis() - start) / 1000) + "秒"
                + ",书名:" + document.getBookName() + "_" + document.getColumnCount() + "页" + ",从" + list.getFirst() + "至" + list.getLast();
        ApiClient.reportAction("排版", feedback);
        typesettingDone = true;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        try {
            if (document == null) {
                applyScrollDeltas();
                return;
            }
            if (!pageReady.get()) {//画面未准备好，取消绘制
                applyScrollDeltas();
                return;
            }
            int height = canvas.getHeight();
            LinkedList pages = this.collectVisiblePages(height);
            if (CollectionUtil.isEmpty(pages)) {
                applyScrollDeltas();
                return;
            }
            // Page 0 shown from its very top means the view is at the start of the book, so any
            // further upward scroll is undone.
            if (((RenderTask) pages.getFirst()).getPageIndex() == 0 && ((RenderTask) pages.getFirst()).getCropTop() == 0) {
                //处理滚动量
                applyScrollDeltas();
            }
            if (this.currentPage != ((RenderTask) pages.getFirst()).getPageIndex() || this.lastVisibleCount != pages.size()) {
                //可见页面变化时，提交预读请求
                LinkedList nextPages = new LinkedList();
                int pageCount = document.getColumnCount();
                if (((RenderTask) pages.getFirst()).getPageIndex() > 0) {
                    nextPages.add(((RenderTask) pages.getFirst()).getPageIndex() - 1);
                }
                if (((RenderTask) pages.getLast()).getPageIndex() < pageCount - 1) {
                    nextPages.add(((RenderTask) pages.getLast()).getPageIndex() + 1);
                }
                if (CollectionUtil.isNotEmpty(nextPages)) {
                    queueTypesetPages(nextPages);
                }
            }
            lastVisibleCount = pages.size();
            currentPage = ((RenderTask) pages.getFirst()).getPageIndex();
            int dy = 0;
            for (Iterator iterator = pages.iterator(); iterator.hasNext(); ) {
                RenderTask pageTile = (RenderTask) iterator.next();
                int remainHeight = height - dy;
                int targetHeight = pageTile.getHeight();
                // Example: view 2000, 1500 px already used, tile height 1000 with crop 200: 800 px
                // fit in the remaining 500, so only rows 200 to 700 are drawn.
                if (targetHeight - pageTile.getCropTop() > remainHeight) {//剩余空间不足
                    targetHeight = pageTile.getCropTop() + remainHeight;
                }
                // src is in bitmap pixels, the screen rows divided by the tile's scale; targetRect
                // is in screen pixels.
                Rect src = new Rect(0, (int) (pageTile.getCropTop() / pageTile.getScale()), (int) (pageTile.getWidth() / pageTile.getScale()), (int) (targetHeight / pageTile.getScale()));
                Rect targetRect = new Rect(0, dy, canvas.getWidth(), dy + (targetHeight - pageTile.getCropTop()));

                // The page picture is cut in strips; each strip draws the rows of src it holds.
                int tileTop = 0;
                // Example: scale 2, src rows 200 to 700, strips 512 rows high. The first strip
                // draws its rows 200 to 512 into screen rows 0 to 624 of the target; the second
                // draws rows 0 to 188 into screen rows 624 to 1000.
                for (BitmapTile tile : pageTile.getDecoder().getTiles()) {
                    Bitmap bitmap = tile.getBitmap();
                    int tileBottom = tileTop + bitmap.getHeight();
                    int from = Math.max(src.top, tileTop);
                    int to = Math.min(src.bottom, tileBottom);
                    if (from < to && !bitmap.isRecycled()) {
                        Rect part = new Rect(src.left, from - tileTop, Math.min(src.right, bitmap.getWidth()), to - tileTop);
                        Rect dest = new Rect(0, targetRect.top + (int) ((from - src.top) * pageTile.getScale()),
                                canvas.getWidth(), targetRect.top + (int) ((to - src.top) * pageTile.getScale()));
                        drawPageBitmap(canvas, bitmap, part, dest, paint);
                    }
                    tileTop = tileBottom;
                }

                dy += (targetHeight - pageTile.getCropTop());
            }
            //绘制高亮
            if (this.layoutMode == 0) {
                markRenderer.draw(canvas, pages);
                highlightManager.drawFrame(canvas, pages);
            }
        } finally {
            // Cleared in finally on every path, so a later undo covers only scroll made after this
            // frame.
            scrollDeltas.clear();
        }
    }

    @Override
    public void init(BookData document, int startPageNo, List annotations, int layoutMode) {
        this.document = document;
        this.annotations = annotations;
        this.destroyed = false;
        this.layoutMode = layoutMode;
        //统计上报【开始阅读】
        String feedback = "排版阅读：" + document.getBookName()
                + "共" + document.getColumnCount() + "页 " + "第" + startPageNo + "页";
        ApiClient.reportSimpleAction(feedback);
        updatePage(startPageNo, layoutMode);
    }

    @Override
    public void cancelRender() {
        ThreadUtils.runOnUiThread(() -> showTypesettingToast());
        int times = 0;
        while (times < 100) {
            if (typesettingDone) {
                break;
            }
            ThreadUtils.sleep(100);
            times++;
        }
        //中断排版线程
        synchronized (TypesetTask.class) {
            if (typesetTask != null) {
                typesetTask.cancel();
            }
            times = 0;
            while (times < 100) {
                if (typesetTask == null || !typesetTask.running) {
                    break;
                }
                ThreadUtils.sleep(100);
                times++;
            }
        }

    }

    @Override
    public void updatePage(int startPageNo, int layoutMode) {
        long start = System.currentTimeMillis();
        typesettingDone = false;
        typesetting = true;
        pageReady.set(false);
        scrollOffset = 0;
        currentPage = startPageNo;
        //排版模式
        this.layoutMode = layoutMode;
        anchorPage = startPageNo;
        LinkedList list = new LinkedList();
        int prePageNo = startPageNo - 1;
        if (prePageNo < 0) {
            prePageNo = 0;
        }
        list.add(prePageNo);
        int nextPageNo = startPageNo + 1;
        if (nextPageNo >= document.getColumnCount()) {
            nextPageNo = document.getColumnCount() - 1;
        }
        list.add(nextPageNo);
        //判定当前页和临近页是否已排版
        if ((pageStateCache.isCachedValid(document, startPageNo, layoutMode))
                && (pageStateCache.isCachedValid(document, prePageNo, layoutMode))
                && (pageStateCache.isCachedValid(document, nextPageNo, layoutMode))) {
            pageReady.set(true);
            view.invalidate();
            showTipsDialog();
            typesetting = false;
        } else {
            BaseActivity activity = (BaseActivity) view.getContext();
            activity.showProgress("正在排版，请耐心等候一会...");
            //排版线程
            ThreadUtils.runInBackground(() -> typesetInBackground(startPageNo, list, activity, start));
        }
        typesettingDone = true;
    }

    /**
     * Called from the TypesetTask thread; the refresh is posted to the UI thread and skipped once
     * destroyed.
     */
    public final void scheduleRedraw() {
        if (!this.destroyed) {
            ThreadUtils.runOnUiThread(() -> refreshView());
        }
    }

    /**
     * Leaves selection mode, closes the menu and hides the note input.
     */
    public void exitSelection() {
        markRenderer.onClose();
        mode = 1;
        view.notifyPageChanged(1);
        menuPopup.dismiss();
        view.postInvalidate();
        hideKeyboard();
    }

    /**
     * Clearing the text also triggers afterTextChanged, which resets the markRenderer label to an
     * empty string.
     */
    public final void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) searchLayout.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchLayout.getWindowToken(), 0);
        searchLayout.setVisibility(View.GONE);
        searchEditText.setText("");
    }

    @Override
    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    public Pair findTipAt(int pageX, int pageY) {
        return markRenderer.findCircleAt(pageX, pageY);
    }

    /**
     * scheduleTypeset can wait up to about 10 s for the previous task to stop, so it runs on a
     * background thread rather than on the caller's.
     */
    public final void queueTypeset(LinkedList scheduleList) {
        ThreadUtils.runInBackground(() -> scheduleTypeset(scheduleList));
    }

    /**
     * typesetPages takes the image read lock and may build tiles, so it is moved off the calling
     * thread as well.
     */
    public final void queueTypesetPages(LinkedList pages) {
        ThreadUtils.runInBackground(() -> typesetPages(pages));
    }

    /**
     * 软键盘弹出时调整布局，必要时隐藏菜单
     */
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            Activity rootView = (Activity) view.getContext();
            View pageLayout = rootView.findViewById(IdRes.page_layout);
            rootView.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            int screenHeight = rootView.getWindow().getDecorView().getHeight();   //屏幕高度
            int heightDiff = screenHeight - r.bottom;
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) pageLayout.getLayoutParams();
            // Laid out again only when the keyboard height changed, or every layout would start another.
            boolean changed = params.bottomMargin != heightDiff;
            params.bottomMargin = heightDiff;
            //软键盘与菜单视图重合时，隐藏菜单
            if (mode == 2) {
                if (heightDiff == 0) {//关闭
                    showMenuPopup();
                } else if (AppPaths.getScreenHeight() - heightDiff < selectionMenu.getOriginY() + AppPaths.getDimensionValueE() * 150) {
                    dismissMenu();
                }
            }
            if (changed) {
                pageLayout.requestLayout();
            }
        }
    };

}
