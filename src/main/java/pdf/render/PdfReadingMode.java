/*
 * Renders a PDF as one continuous vertical strip of page bitmaps, with scrolling held as a single
 * pixel offset of the start page's top edge. Gestures and flip commands move scrollOffset, and
 * each draw walks page heights outward from currentPage to choose the pages and cropped rows that
 * fill the canvas. It draws them top to bottom, then lets the highlight and content layers paint
 * over the same list. Page bitmaps are created on demand and kept in a 10-entry LRU cache, while
 * heights are cached separately, and a single-thread executor runs one preload task at a time.
 * updatePage must finish loading the neighbouring pages in the background before draw shows
 * anything, and stopRendering shuts the executor so later preloads are skipped.
 */
package pdf.render;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Process;
import android.util.Log;
import android.view.MotionEvent;

import config.AppConfig;

import com.lanviza.xbreader.base.BaseActivity;
import com.lanviza.xbreader.pdf.reader.ReaderView;

import app.note.DeviceUtils;
import app.note.ExceptionFormatter;
import app.util.CollectionUtil;
import app.note.Pair;

import app.pdf.PdfSettings;
import app.pdf.core.BookData;

import app.render.LruCache2;
import app.render.ReaderMode;

import app.storage.ConfigPreferences;

import analytics.ApiClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import app.thread.ThreadUtils;

/**
 * PDF的连续浏览模式
 */
public class PdfReadingMode extends ReaderMode {
    public BookData document;
    /**
     * 起始页码
     */
    public int currentPage;
    /**
     * Canvas y of the top edge of currentPage: 0 after updatePage, negative once content has
     * scrolled up past it, positive when earlier pages must fill the space above it.
     */
    public volatile int scrollOffset;
    /**
     * Set by stopRendering; PageRenderTask checks it before each page and returns.
     */
    public volatile boolean closed = false;
    public Paint paint = new Paint();
    /**
     * Holds up to 10 PageBitmaps keyed by the page number as a String; an eviction fires the
     * removal listener set in the constructor.
     */
    public LruCache2 pageCache = new LruCache2(10);
    //页面的状态管理
    public Map pageStates = new ConcurrentHashMap();

    /**
     * Both layers are handed the same visible list after the page bitmaps are drawn;
     * bitmapProvider also answers findTipAt.
     */
    public HighlightLayer bitmapProvider;
    public ContentRenderer overlayDrawer;
    /**
     * False from updatePage until the neighbouring pages are loaded; while false, draw shows
     * nothing.
     */
    public AtomicBoolean layoutReady = new AtomicBoolean(false);

    /**
     * A single thread, so two PageRenderTasks never run at once; stopRendering shuts it down.
     */
    public ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Index of the first page in the last drawn list; it is reported as the current page and saved
     * on stop.
     */
    public int visiblePage;
    //页面高度映射
    public Map pageHeights = new ConcurrentHashMap();

    //上一次滚动的方向
    public volatile boolean scrollDown = true;
    //是否处理触摸事件
    public boolean touchEnabled = false;

    public float zoom = 1.0f;
    public PageRenderTask renderTask = null;
    /**
     * The distanceY values from onScroll since the last draw, kept so applyScrollDelta can undo
     * them; draw clears the list on every path.
     */
    public ArrayList scrollDeltas = new ArrayList();
    public int lastShownPage = 0;
    //是否处于夜间模式
    public boolean nightMode;

    public PdfReadingMode(ReaderView readerView, BookData document) {
        super(readerView, document);
        // Read once here and passed to every PageBitmap that getPage creates.
        nightMode = (readerView.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES;

        //页面图片资源监听释放回调
        pageCache.setRemovalListener((value) -> {
            PageBitmap bitmap = (PageBitmap) value;
            pageStates.put(bitmap.getPageIndex(), false);
        });
        bitmapProvider = new HighlightLayer(document);
        overlayDrawer = new ContentRenderer(document);
        touchEnabled = AppConfig.getInstance().isInkScreenEnabled();
        // The mode picks what fraction of the canvas height a flip moves; other values keep 1.0.
        // Example: mode 1 on a 2000px view flips 1000px.
        int zoomValue = AppConfig.getInstance().getRefreshMode();
        if (zoomValue == 0) {
            this.zoom = 0.9f;
        } else if (zoomValue == 1) {
            this.zoom = 0.5f;
        } else if (zoomValue == 2) {
            this.zoom = 0.25f;
        }
        ApiClient.log("PDF阅读模式：" + document.getBookName() + "共" + document.getColumnCount() + "页 第" + currentPage + "页");
    }

    @Override
    public void cancelRender() {
        // Uses the same lock as startRenderTask so cancelling cannot race with replacing
        // renderTask; unlike startRenderTask it does not wait for the task to stop.
        synchronized (PageRenderTask.class) {
            if (renderTask != null) {
                //cancel the old task
                renderTask.cancel();
            }
        }
    }

    public final synchronized void postRenderTasks(LinkedList list) {
        if (executor.isShutdown()) {
            return;
        }
        // Handing off to a background thread keeps startRenderTask's wait, up to about 10 seconds,
        // off the calling thread, such as draw on the UI thread.
        ThreadUtils.runInBackground(() -> startRenderTask(list));
    }

    /**
     * The second lookup inside the PageBitmap.class lock stops draw and the render task from both
     * creating the same page; a recycled entry is replaced. The result is never null.
     */
    public final PageBitmap getPage(int pageNo) {
        PageBitmap pageBitmap = (PageBitmap) pageCache.get(String.valueOf(pageNo));
        if (pageBitmap == null || pageBitmap.isRecycled()) {
            synchronized (PageBitmap.class) {
                pageBitmap = (PageBitmap) pageCache.get(String.valueOf(pageNo));
                if (pageBitmap == null || pageBitmap.isRecycled()) {
                    pageBitmap = new PageBitmap(document, pageNo, nightMode);
                    pageCache.put(String.valueOf(pageNo), pageBitmap);
                }
            }
        }
        return pageBitmap;
    }

    /**
     * Heights outlive LRU eviction until clearPageCache; the first lookup for a page goes through
     * getPage and may create its bitmap. A -1 result ends the walks in collectVisiblePages.
     */
    public final int getPageHeight(int pageNo) {
        Integer height = (Integer) pageHeights.get(pageNo);
        if (height != null) {
            return height.intValue();
        }
        PageBitmap pageBitmap = getPage(pageNo);
        if (pageBitmap != null) {
            int bitmapHeight = pageBitmap.getBitmapHeight();
            pageHeights.put(pageNo, bitmapHeight);
            return bitmapHeight;
        }
        return -1;
    }

    public final LinkedList collectVisiblePages(int canvasHeight) {
        LinkedList list = new LinkedList();
        // First pass: with a gap above currentPage, walk backwards adding heights; a page's top
        // lies at scrollOffset - height, so it is visible while that top is above the canvas
        // bottom.
        if (scrollOffset > 0) {
            int height = 0;
            for (int pageNo = currentPage - 1; pageNo >= 0; pageNo--) {
                int pageHeight = getPageHeight(pageNo);
                if (pageHeight == -1) {
                    break;
                }
                height += pageHeight;
                // Example: scrollOffset 300, canvas 1000, previous page 1000 high: height 1000 >
                // -700 keeps it, and 1000 ≥ 300 gives cropTop 700, so rows 700–1000 fill y 0–300;
                // the walk then stops.
                if (height > scrollOffset - canvasHeight) {
                    PageBitmap pageBitmap = getPage(pageNo);
                    if (height < scrollOffset) {
                        pageBitmap.setCropTop(0);
                    } else {
                        pageBitmap.setCropTop(height - scrollOffset);
                    }
                    list.addFirst(pageBitmap);
                }
                if (height > scrollOffset) {
                    break;
                }
            }
        }
        // Second pass: pageHeightY is the page's bottom measured from currentPage's top, so on
        // canvas the page spans scrollOffset + pageHeightY - pageHeight2 to scrollOffset +
        // pageHeightY; pages whose bottom is at or above 0 are skipped but still measured.
        int pageHeightY = 0;
        for (int pageNo2 = currentPage; pageNo2 < document.getColumnCount(); pageNo2++) {
            int pageHeight2 = getPageHeight(pageNo2);
            if (pageHeight2 == -1) {
                return list;
            }
            pageHeightY += pageHeight2;
            if (pageHeightY + scrollOffset > 0) {
                // Example: scrollOffset -1500, pages 1000 high: currentPage's bottom is at -500
                // and it is skipped; the next page's top is at -500, giving cropTop 500; the one
                // after has its top at 500, cropTop 0, and its bottom at 1500 passes 1000, ending
                // the list.
                int pageY = (scrollOffset + pageHeightY) - pageHeight2;
                if (pageY < 0) {
                    pageY = -pageY;
                } else {
                    pageY = 0;
                }
                PageBitmap pageBitmap2 = getPage(pageNo2);
                pageBitmap2.setCropTop(pageY);
                // Keeps the list contiguous: it stops at the first gap between the first-pass
                // pages and this one.
                if (!list.isEmpty() && ((PageBitmap) list.getLast()).getPageIndex() + 1 != pageNo2) {
                    return list;
                }
                list.addLast(pageBitmap2);
            }
            if (pageHeightY + scrollOffset > canvasHeight) {
                return list;
            }
        }
        return list;
    }

    /**
     * Cancels the old task and polls up to 1000 times at 10ms for it to stop before queueing the
     * new list.
     */
    public final void startRenderTask(LinkedList linkedList) {
        synchronized (PageRenderTask.class) {
            if (renderTask != null) {
                //cancel the old task
                renderTask.cancel();
                //等待该任务退出
                for (int i2 = 0; i2 < 1000; i2++) {
                    if (renderTask.isRunning()) {
                        ThreadUtils.sleep(10);
                    } else {
                        break;
                    }
                }
            }
            renderTask = new PageRenderTask(linkedList);
            if (!executor.isShutdown()) {
                executor.execute(renderTask);
            }
        }
    }

    /**
     * 设置文档并跳转到指定页
     */
    @Override
    public void init(BookData document, int pageNo, final List keyLines, int pageMargins) {
        this.document = document;
        updatePage(pageNo, pageMargins);
    }

    @Override
    public void updatePage(int startPage, int pageMargins) {
        // Cleared first so draw shows nothing until the neighbours are loaded; scroll is reset so
        // offsets measure from the new start page.
        layoutReady.set(false);
        currentPage = startPage;
        scrollOffset = 0;
        visiblePage = currentPage;
        BaseActivity activity = (BaseActivity) view.getContext();
        activity.showProgress("正在切边请稍候...");
        // Loading runs off the main thread; onCutEdgeDone dismisses the progress dialog.
        ThreadUtils.runInBackground(() -> cutEdgePages(startPage, activity));
    }

    public final void onCutEdgeDone(BaseActivity activity) {
        // Runs on the main thread, posted by cutEdgePages once the three pages exist.
        layoutReady.set(true);
        view.invalidate();
        activity.dismissProgress();
        showCutEdgeTip();
        preloadAround(true);
    }

    /**
     * 预先加载当前页及前后相邻页面
     */
    public final void cutEdgePages(int currentPage, BaseActivity activity) {
        // The bounds keep the indices within 0 to the page count minus one.
        if (currentPage > 0) {
            getPage(currentPage - 1);
        }
        getPage(currentPage);
        if (currentPage < document.getColumnCount() - 1) {
            getPage(currentPage + 1);
        }
        ThreadUtils.runOnMain(() -> onCutEdgeDone(activity));
    }

    @Override
    public void onScroll(MotionEvent e1, MotionEvent e2, int distanceX, int distanceY) {
        // A positive distanceY moves content up, lowering the offset; the delta is recorded so
        // draw can undo it at the top of the document. Zero counts as not scrolling down.
        scrollOffset -= distanceY;
        scrollDeltas.add(distanceY);
        scrollDown = distanceY > 0 ? true : false;
    }

    @Override
    public void onTap(MotionEvent event) {
        if (!touchEnabled) {
            return;
        }
        handleTap(event);
    }

    @Override
    public void flipForward() {
        // When the option is on, the status bar height is left out of the flip distance.
        boolean fullscreen = PdfSettings.load().getOptionTwo();
        int canvasHeight = view.getHeight();
        if (fullscreen) {
            canvasHeight -= DeviceUtils.getStatusBarHeight(view.getContext());
        }
        scrollDown = true;
        // Not recorded in scrollDeltas, so applyScrollDelta does not undo it.
        scrollOffset -= (int) (canvasHeight * zoom);
        view.invalidate();
    }

    @Override
    public void flipBackward() {
        boolean fullscreen = PdfSettings.load().getOptionTwo();
        int canvasHeight = view.getHeight();
        if (fullscreen) {
            canvasHeight -= DeviceUtils.getStatusBarHeight(view.getContext());
        }
        scrollDown = false;
        // Goes back no further than the top of page 0: the rows cut above the first visible page
        // plus the heights of the pages before it.
        int step = (int) (canvasHeight * zoom);
        // cropTop was set by the last collectVisiblePages call.
        int above = getPage(visiblePage).getCropTop();
        for (int pageNo = visiblePage - 1; pageNo >= 0 && above < step; pageNo--) {
            above += getPageHeight(pageNo);
        }
        // Example: step 1800, visiblePage 1 with cropTop 500 and page 0 1000 high: above becomes
        // 1500, so the offset grows by 1500 and page 0's top meets the canvas top.
        scrollOffset += Math.min(step, above);
        view.invalidate();
    }

    @Override
    public int getCurrentPage() {
        return visiblePage;
    }

    @Override
    public void draw(Canvas canvas) {
        // Each early return undoes the scrolls since the last frame, so the offset does not drift
        // while nothing is drawn.
        try {
            if (document == null) {
                applyScrollDelta();
                return;
            }
            if (!layoutReady.get()) {
                applyScrollDelta();
                return;
            }

            int canvasHeight = canvas.getHeight();

            LinkedList pageList = collectVisiblePages(canvasHeight);
            if (CollectionUtil.isEmpty(pageList)) {
                applyScrollDelta();
                return;
            }
            // Page 0 shown from its first row means the top is reached. Example: offset 0 at page
            // 0, a pull of 40 gives offset 40, and this undo brings it back to 0.
            if (((PageBitmap) pageList.getFirst()).getPageIndex() == 0 && ((PageBitmap) pageList.getFirst()).getCropTop() == 0) {
                applyScrollDelta();
            }
            // Preloads when the first page changes, putting later pages first if it moved to a
            // higher index.
            if (visiblePage != ((PageBitmap) pageList.getFirst()).getPageIndex()) {
                //判断是否往下翻了一页
                preloadAround(visiblePage < ((PageBitmap) pageList.getFirst()).getPageIndex());
            }
            visiblePage = ((PageBitmap) pageList.getFirst()).getPageIndex();
            int usedHeight = 0;
            Iterator it = pageList.iterator();
            while (it.hasNext()) {
                PageBitmap pageBitmap = (PageBitmap) it.next();
                int pageCanvasHeight = canvasHeight - usedHeight;
                int pageEnd = pageBitmap.getBitmapHeight();
                //页面剩余部分超出画布时截断
                if (pageEnd - pageBitmap.getCropTop() > pageCanvasHeight) {
                    // Example: canvas 1000, usedHeight 300, page 1000 high with cropTop 0: 700
                    // rows remain, so rows 0–700 are drawn to y 300–1000.
                    pageEnd = pageBitmap.getCropTop() + pageCanvasHeight;
                }
                Rect src = new Rect(0, pageBitmap.getCropTop(), pageBitmap.getBitmapWidth(), pageEnd);
                // The destination spans the canvas width at the source's height, so pages scale
                // only horizontally.
                Rect dst = new Rect(0, usedHeight, canvas.getWidth(), usedHeight + pageEnd - pageBitmap.getCropTop());
                Bitmap bitmap = pageBitmap.getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    if (isTooLarge(bitmap)) {
                        Log.e("PDFRenderer", "skip too large page bitmap,pageNo=" + pageBitmap.getPageIndex() + ",size=" + bitmap.getWidth() + "x" + bitmap.getHeight());
                    } else {
                        try {
                            canvas.drawBitmap(bitmap, src, dst, paint);
                        } catch (RuntimeException ex) {
                            Log.e("PDFRenderer", "draw page error,pageNo=" + pageBitmap.getPageIndex() + "," + ExceptionFormatter.toStackString(ex));
                        }
                    }
                }
                // Advances even when the bitmap is skipped, leaving a blank band so later pages
                // keep their place.
                usedHeight += pageEnd - pageBitmap.getCropTop();
            }
            bitmapProvider.drawPage(canvas, pageList);
            overlayDrawer.drawPages(canvas, pageList);
            lastShownPage = ((PageBitmap) pageList.getLast()).getPageIndex();
        } finally {
            // Clearing in finally limits each undo to the scrolls since the previous frame.
            scrollDeltas.clear();
        }
    }

    public final void applyScrollDelta() {
        // Adding back each recorded distanceY reverses onScroll's subtraction: deltas -40 and -20
        // raised the offset by 60, and this lowers it by 60.
        for (int offset : (ArrayList<Integer>) scrollDeltas) {
            scrollOffset += offset;
        }
    }

    public static boolean isTooLarge(Bitmap page) {
        // Counts 4 bytes per pixel in long arithmetic so large sizes cannot overflow int;
        // 2000×3000 gives 24,000,000 bytes, under the limit.
        long bitmapSize = (long) page.getWidth() * page.getHeight() * 4L;
        if (bitmapSize > 103809024L) {
            return true;
        }
        return false;
    }

    @Override
    public void stopRendering() {
        // Setting closed first makes a running task stop before its next page; after shutdown,
        // postRenderTasks and startRenderTask queue nothing.
        closed = true;
        ConfigPreferences.putNumberPreference("READER_PAGE_NO" + document.getBookKey(), visiblePage);
        executor.shutdown();
        pageCache.clear();
    }

    @Override
    public void clearPageCache() {
        // Heights are cleared too, so pages are measured again.
        pageCache.clear();
        pageStates.clear();
        pageHeights.clear();
    }

    @Override
    public int getLastRenderPage() {
        return lastShownPage;
    }

    //预加载
    @Override
    public void preloadAround(boolean forwardFirst) {
        // Example: visiblePage 3, forward, 10 pages: next is 4–8, previous is 2, giving
        // [4,5,6,7,8,2]; backward gives [2,1,0,4], with the walk stopping below 0.
        ArrayList previousPages = new ArrayList();
        int previousLimit = forwardFirst ? 1 : 5;
        for (int i = 1; i <= previousLimit; i++) {
            if (visiblePage - i < 0) {
                break;
            }
            previousPages.add(visiblePage - i);
        }
        ArrayList nextPages = new ArrayList();
        int nextLimit = forwardFirst ? 5 : 1;
        for (int i = 1; i <= nextLimit && visiblePage + i < document.getColumnCount(); i++) {
            nextPages.add(visiblePage + i);
        }
        LinkedList linkedList = new LinkedList();
        //翻页方向上的页面优先加载
        if (forwardFirst) {
            linkedList.addAll(nextPages);
            linkedList.addAll(previousPages);
        } else {
            linkedList.addAll(previousPages);
            linkedList.addAll(nextPages);
        }
        postRenderTasks(linkedList);
    }

    @Override
    public Pair findTipAt(int x, int y) {
        return bitmapProvider.hitTest(x, y);
    }

    public final void showCutEdgeTip() {
        // The tip shows while the preference holds its default "0".
        String isShowCutTtip = ConfigPreferences.getPreferenceOrDefault("PDF_RENDERER_SHOW_TIPS_", "0");
        if (isShowCutTtip.equals("0")) {
            ((BaseActivity) view.getContext()).showDialogWithButtons("提示", "默认自动切边，如果切边效果不理想可以在底部工具栏点击切边设置，进行调整!", null, PdfReadingMode::onTipDismissed, "关闭", "不再提示");
        }
    }

    public static void onTipDismissed(DialogInterface dialog, int which) {
        // Ignores dialog and which, so any callback turns the tip off for good.
        ConfigPreferences.putPreference("PDF_RENDERER_SHOW_TIPS_", "1");
    }

    /**
     * 管理页面的渲染
     */
    public class PageRenderTask implements Runnable {

        /**
         * Runs on the executor and preloads its page numbers through getPage, which caches each
         * bitmap.
         */
        public volatile boolean cancelled = false;
        /**
         * Starts true, so a queued task not yet started also counts as running for
         * startRenderTask's wait.
         */
        public volatile boolean isRunning = true;
        public LinkedList pages;

        public PageRenderTask(LinkedList pages) {
            this.pages = pages;
        }

        public boolean isRunning() {
            return isRunning;
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            try {
                isRunning = true;
                Process.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE);
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                if (pages == null) {
                    return;
                }
                Iterator it = pages.iterator();
                while (it.hasNext()) {
                    Integer pageNo = (Integer) it.next();
                    // Checked between pages only; the page being loaded is not interrupted.
                    if (!closed && !cancelled) {
                        PdfReadingMode.this.getPage(pageNo.intValue());
                    } else {
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The error is reported on another thread; finally clears isRunning either way.
                ThreadUtils.runInBackground(() -> reportError(e));
            } finally {
                isRunning = false;
            }
        }

        public static void reportError(Exception e) {
            // Sends the formatted stack trace through ApiClient.logError.
            ApiClient.logError(ExceptionFormatter.toStackString(e));
        }
    }
}
