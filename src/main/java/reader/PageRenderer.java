/*
 * Lays out a document's typeset page images as screen-high stacks of page slices for left/right
 * paging, animates flips between screens, and hosts the long-press text selection menu.
 * typesetFrom, run in the background, or reloadAt, run on the caller's thread, fills the first
 * screen with layoutPageTail and publishes it through commitPages. buildNextRender and
 * buildPrevRender then chain neighbouring screens, each filling contentHeight and caching both
 * screens under a shared boundary key. Each jump or flip queues prefetching of nearby screens and
 * submits a PrerenderTask to a single-thread executor, which typesets pages ahead of need and
 * stops when a foreground layout starts. A drag flip runs as onPageDrag, then startFling, then
 * repeated computeScroll until the scroller finishes, while draw chooses between the static screen
 * and the two-layer slide.
 */
package reader;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Process;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Scroller;
import android.widget.Toast;

import app.base.AppEnvironment;
import app.base.BaseActivity;
import app.base.PrefsUtils;
import app.format.AnnotationStylePanel;
import app.format.BaseSelector;
import app.idle.IdRes;
import app.lock.DocumentLocks;
import analytics.ApiClient;
import app.marker.BitmapCacheManager;
import app.page.PageData;
import app.pdf.layout.DocumentState;
import app.pdf.layout.PageLayout;
import app.reader.AnnotationStyle;
import app.reader.LinkedLruCache;
import app.render.AnnotationHit;
import app.settings.PdfSettings;
import app.thread.ThreadUtils;
import app.note.BitmapWriter;
import app.util.BookUtils;
import app.util.ClipboardUtil;
import app.util.CollectionUtil;
import app.note.DeviceUtils;
import app.util.ExceptionUtil;
import app.util.FileUtils;
import app.util.NoteStore;
import app.util.PageInfoCodec;
import app.util.SlideAnimator;
import app.note.StringUtils;

import com.lanviza.xbreader.pdf.core.AI;
import com.lanviza.xbreader.pdf.core.PageTypesetter;
import com.lanviza.xbreader.pdf.rlreader.RLReaderView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;

/**
 * 左右翻页模式的页面渲染器：负责排版、翻页动画、页面缓存与后台预排版，以及文字选择菜单。
 */
public class PageRenderer {

    /**
     * Shared singleton settings; its header, footer and battery flags shrink contentHeight in the
     * constructor and decide whether the battery level is pushed into the shown screen.
     */
    public PdfSettings settings;
    /**
     * Status bar height in pixels; it also serves as topMargin, scaled by 1.2 as bottomMargin, and
     * as the height of the strip that draw paints at the top.
     */
    public int statusBarHeight;

    /**
     * 翻页方向：1 上一页，2 下一页
     */
    public int flipDirection;
    /**
     * Handler on the looper of the thread that constructs the renderer; it runs batteryCheckTask
     * every 60 seconds, and destroy removes the task before dropping the handler.
     */
    public Handler handler = new Handler();
    /**
     * 输入面板中的输入框
     */
    public EditText inputEdit;

    /**
     * Confirm button of the input panel; a click with text sends it to selectionHelper.setQuery
     * and leaves selection mode.
     */
    public View searchButton;
    /**
     * 文档
     */
    public DocumentState document;
    /**
     * 当前排版的模式
     */
    public int typesetMode;
    // 选区操作菜单
    public AnnotationStylePanel selectionMenu;
    // 标注绘制
    public AnnotationHelper annotationHelper;
    // 文字选择
    public TextSelectionView selectionHelper;
    // 菜单浮窗
    public PopupWindow menuPopup;
    /**
     * 当前交互模式：1 正常阅读模式，2 选择模式
     */
    public int interactionMode = 1;
    /**
     * 是否是夜间模式
     */
    public boolean nightMode;
    /**
     * 屏幕总高度
     */
    public int screenHeight;
    /**
     * Height of the reader view, captured once in the constructor and reused for every
     * DocumentView, the slide clipping rectangles and the contentHeight calculation.
     */
    public int viewHeight;
    /**
     * 可排放内容的高度
     */
    public int contentHeight;
    /**
     * 底部留白
     */
    public int bottomMargin;
    /**
     * 顶部留白，等于状态栏的高度
     */
    public int topMargin;

    /**
     * 翻页动画的滑动对象
     */
    public Scroller scroller;
    /**
     * 松手后动画的目标方向：1 上一页，2 下一页
     */
    public int scrollDirection;

    /**
     * X where the current drag flip started; startFling measures the release X against it to
     * decide whether the flip completes.
     */
    public int touchDownX;
    /**
     * Position of the sliding page's edge in pixels: 0 shows none of adjacentRender, the screen
     * width shows all of it, and a completed next-page flip ends at minus shadowWidth so the
     * shadow also leaves the screen.
     */
    public int scrollX;
    /**
     * Value of scrollX when the finger is back at the drag's start X; later drag moves add only
     * the finger offset to it.
     */
    public int dragBase;
    /**
     * 是否正在动画当中
     */
    public boolean animating = false;
    // 翻页动画中滑动的页（带阴影，按 scrollX 裁剪绘制）
    public DocumentView adjacentRender;
    // 翻页动画中在底层完整绘制的页
    public DocumentView slideCurrent;
    // 当前显示的渲染对象
    public final AtomicReference currentRender;
    /**
     * 首屏是否已就绪
     */
    public final AtomicBoolean ready;
    /**
     * 上下页面片段之间的间距
     */
    public int pageSpacing;
    /**
     * 后台预排版任务
     */
    public PrerenderTask prerenderTask;
    /**
     * 是否正在排版
     */
    public volatile boolean typesetting;
    /**
     * 是否排版完成
     */
    public volatile boolean typesetDone;
    /**
     * 下一屏渲染对象的缓存
     */
    public LinkedLruCache pageCache;
    // 页面排版信息的缓存
    public LinkedLruCache pageInfoCache;
    // 上一屏渲染对象的缓存
    public LinkedLruCache renderCache;
    /**
     * 记录已排版的页面
     */
    public BitmapCacheManager bitmapCacheManager;

    /**
     * Index of the page at the top of the shown screen; computeScroll updates it after a completed
     * flip, and startPrerender and destroy save it to preferences under the document id.
     */
    public int currentPageIndex;
    // 预排版线程：单线程执行
    public ExecutorService executor;
    /**
     * 预排版是否向后进行
     */
    public boolean forward = true;
    // 是否已关闭：关闭后不再安排后台任务
    public boolean destroyed = false;
    // 背景画笔
    public Paint paint;
    // 阴影宽度
    public int shadowWidth;
    // 提示消息
    public TipNotifier tipNotifier;
    /**
     * Gradient drawn in a shadowWidth-wide band just right of the sliding page's edge.
     */
    public GradientDrawable shadowDrawable;
    /**
     * Source of the battery percentage that each new DocumentView starts with and that onIdleCheck
     * and drawCurrentPage push into the shown screen.
     */
    public BatteryManager batteryManager;
    /**
     * 是否显示页眉页脚
     */
    public boolean headerFooterEnabled = true;
    /**
     * Periodic battery refresh; onIdleCheck reposts it after each run until destroyed is set.
     */
    public Runnable batteryCheckTask = () -> onIdleCheck();
    /**
     * 是否有首页、末页或重排版提示正在显示
     */
    public boolean tipShowing = false;
    /**
     * Host view; its context is cast to Activity and BaseActivity for windows, dialogs and
     * progress, and every state change here ends in invalidate or postInvalidate on it.
     */
    public RLReaderView readerView;
    /**
     * Panel holding inputEdit and searchButton, looked up from the activity in the constructor;
     * notes open it and hideInputPanel closes it.
     */
    public View inputPanel;

    /**
     * 监听键盘变化，把输入面板的底部边距设为键盘高度；
     * 选择模式下键盘收起时重新显示菜单，键盘遮挡菜单时关闭菜单
     */
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Visible window frame; while the soft keyboard is open, its bottom sits above the
            // keyboard.
            Rect r = new Rect();
            Activity activity = (Activity) readerView.getContext();
            View panel = activity.findViewById(IdRes.inputContainer);
            View decorView = activity.getWindow().getDecorView();
            decorView.getWindowVisibleDisplayFrame(r);
            // Local decor height, separate from the screenHeight field of the same name.
            int screenHeight = activity.getWindow().getDecorView().getHeight();
            // Keyboard height as the part of the decor view below the visible frame, for example
            // 2400 minus 1600 gives 800; exactly 0 is treated below as the keyboard being closed.
            int keyboardHeight = screenHeight - r.bottom;

            // 获取输入面板布局参数
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) panel.getLayoutParams();
            // 底部边距等于键盘高度
            params.bottomMargin = keyboardHeight;
            // Menu handling applies only in selection mode: a closed keyboard brings the menu
            // back, and an open one dismisses it when the space above the keyboard is less than
            // the menu's Y offset plus 150 small-dimension units.
            if (interactionMode == 2) {
                if (keyboardHeight == 0) {
                    showSelectionMenu();
                } else if (AppEnvironment.getScreenHeight() - keyboardHeight
                        < selectionMenu.getOffsetY() + AppEnvironment.getDimenSmall() * 150.0F) {
                    // 键盘遮挡菜单时关闭菜单
                    dismissMenu();
                }
            }
            // 强制重新布局
            panel.requestLayout();
        }
    };

    /**
     * 在主线程显示或关闭进度提示
     */
    public class TipNotifier {

        /**
         * 在主线程显示进度提示
         *
         * @param tips 提示
         */
        public synchronized void scheduleTip(String tips) {
            // Posting to the UI thread lets background typesetting and prefetch threads call this
            // method.
            ThreadUtils.runOnUi(() -> showToast(tips));
        }

        private void showToast(String tips) {
            ((BaseActivity) readerView.getContext()).showProgress(tips);
        }

        /**
         * 在主线程关闭进度提示并刷新视图
         */
        public synchronized void scheduleRefresh() {
            // After destroy no refresh is posted.
            if (destroyed)
                return;
            ThreadUtils.runOnUi(() -> invalidateView());
        }

        /**
         * Dismisses the progress that scheduleTip showed and redraws; the null checks cover a view
         * without a context.
         */
        private void invalidateView() {
            if (readerView != null && readerView.getContext() != null) {
                ((BaseActivity) readerView.getContext()).dismissProgress();
                readerView.invalidate();
            }
        }
    }

    /**
     * @param root 阅读器视图
     */
    public PageRenderer(RLReaderView root) {
        this.currentRender = new AtomicReference<>();
        // Gap between consecutive page slices on one screen, 10 small-dimension units; setDocument
        // multiplies it by 4 when header and footer are off.
        this.pageSpacing = (int) (AppEnvironment.getDimenSmall() * 10.0F);
        this.ready = new AtomicBoolean(false);
        // One worker thread, so prerender tasks run one after another; startPrerender cancels the
        // previous task before queueing the next.
        this.executor = Executors.newSingleThreadExecutor();
        this.bitmapCacheManager = new BitmapCacheManager();
        this.currentPageIndex = 0;

        // Screen caches keyed by the "page_start" boundary between two screens: pageCache holds
        // the screen after the boundary and renderCache the screen before it, four entries each.
        this.pageCache = new LinkedLruCache(4);
        this.renderCache = new LinkedLruCache(4);
        // Per-page layout cache used by getPageInfo, eight entries.
        this.pageInfoCache = new LinkedLruCache(8);
        this.paint = new Paint();

        this.shadowWidth = (int) AppEnvironment.scaleByDensity(15.0f);
        this.tipNotifier = new TipNotifier();

        this.readerView = root;
        // Night mode is read from the system UI mode once here and passed on to the typesetter and
        // to each DocumentView.
        boolean nightMode = (root.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        this.nightMode = nightMode;
        this.scroller = new Scroller(root.getContext());
        this.viewHeight = root.getHeight();

        statusBarHeight = 0;
        statusBarHeight = DeviceUtils.getStatusBarHeight(root.getContext());


        PdfSettings s = PdfSettings.getInstance();
        this.settings = s;
        this.screenHeight = viewHeight;
        // Worked example: a status bar of 80 px and a view height of 2000 px give bottomMargin 96
        // and contentHeight 2000 - 96 - 80 = 1824, before the header row and the footer or battery
        // row each take 20 density-scaled units.
        this.bottomMargin = (int) (statusBarHeight * 1.2);
        this.topMargin = statusBarHeight;
        contentHeight = screenHeight - bottomMargin - statusBarHeight;
        if (s.isHeaderShown()) {
            contentHeight = (int) (contentHeight - AppEnvironment.scaleByDensity(20.0F));
        }
        if (settings.isBatteryShown() || settings.isFooterShown()) {
            contentHeight = (int) (contentHeight - AppEnvironment.scaleByDensity(20.0F));
        }
        this.paint.setAntiAlias(true);
        this.paint.setColor(Color.WHITE);
        this.paint.setStyle(Paint.Style.FILL);
        // Two-stop gradient running from its first color at the page edge to its second color
        // farther right.
        this.shadowDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0x44000000, 0x00000000});
        this.shadowDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        // 初始化文字选择
        selectionHelper = new TextSelectionView();
        // 初始化标注绘制
        annotationHelper = new AnnotationHelper();
        // 监听键盘变化
        Activity activity = (Activity) root.getContext();
        // Registers layoutListener on the decor view; destroy removes the same field instance.
        activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        // The input panel and its children are looked up in the activity layout, so that layout
        // must already contain them.
        inputPanel = activity.findViewById(IdRes.inputPanel);
        inputEdit = inputPanel.findViewById(IdRes.inputEdit);
        searchButton = inputPanel.findViewById(IdRes.inputConfirm);

        // 注册事件
        searchButton.setOnClickListener((v) -> onSearchClick(activity, v));
        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit, including the clearing done by hideInputPanel, passes the text to
                // selectionHelper as the search text; empty input becomes an empty string.
                String newText = StringUtils.isEmpty(s) ? "" : s.toString();
                selectionHelper.setSearchText(newText);
            }
        });
        // Typeset mode comes from the reader view, then the first battery check is scheduled 60
        // seconds out.
        batteryManager = activity.getSystemService(BatteryManager.class);
        typesetMode = root.getTypesetMode();
        scheduleIdleCheck();
    }

    /**
     * Empty input only shows a toast and leaves the panel open; otherwise the text goes to
     * selectionHelper.setQuery, and exitEditing ends selection mode, hides the panel and clears
     * the field.
     */
    private void onSearchClick(Activity activity, View v) {
        if (StringUtils.isEmpty(inputEdit.getText())) {
            Toast.makeText(activity, "请输入文字", Toast.LENGTH_SHORT).show();
            return;
        }
        selectionHelper.setQuery(inputEdit.getText().toString());
        exitEditing();
    }

    /**
     * Dialog listener for the first-run tip: storing "1" under the tip key makes showTipDialog
     * skip the dialog from then on.
     */
    public static void onTipConfirmed(DialogInterface dialog, int which) {
        PrefsUtils.putString("XB_LR_RENDERER_SHOW_TIPS_2_", "1");
    }

    /**
     * 保存当前页码，取消旧任务后提交新的预排版任务
     *
     * @param nextIndexRanges 需要预排版的页码
     */
    private void startPrerender(LinkedList<Integer> nextIndexRanges) {
        // An empty list does nothing, not even save the page. The class-wide lock keeps the swap
        // of prerenderTask apart from stopPrerender's cancel and wait, and once destroy has shut
        // the executor down, no new task is created.
        if (CollectionUtil.isNotEmpty(nextIndexRanges)) {
            // 保存当前页码
            int i = currentPageIndex;
            // The page index is stored per document id on every prefetch as well as in destroy.
            PrefsUtils.putNumber("READER_PAGE_NO" + document.getDocId(), i);
            synchronized (PageRenderer.class) {
                if (null != prerenderTask) prerenderTask.cancel();
                if (!executor.isShutdown()) {
                    prerenderTask = new PrerenderTask(nextIndexRanges);
                    executor.execute(prerenderTask);
                }
            }
        }
    }

    /**
     * 定时刷新电量显示（动画中跳过），并安排下一次检查
     */
    private void onIdleCheck() {
        // Nothing is updated while a flip animates or before a screen exists, and the level is
        // only pushed when settings show the battery; the check is rescheduled in every case until
        // destroy.
        DocumentView currentDocument = (DocumentView) currentRender.get();
        if (currentDocument != null && !animating) {
            int defaultBatteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            if (settings.isBatteryShown()) {
                currentDocument.updateBattery(defaultBatteryLevel);
            }
        }
        if (!destroyed)
            scheduleIdleCheck();
    }

    /**
     * Requests a redraw from any thread through postInvalidate.
     */
    public void postRedraw() {
        readerView.postInvalidate();
    }

    private void showTypesettingTip() {
        tipNotifier.scheduleTip("正在重排版...");
    }

    /**
     * Both refresh helpers close the progress tip and redraw; typesetFrom and reloadAt schedule
     * them 500 ms after the first screen is published.
     */
    private void notifyRefreshAfter() {
        tipNotifier.scheduleRefresh();
    }

    private void notifyRefreshAfterReload() {
        tipNotifier.scheduleRefresh();
    }

    /**
     * Runs on the UI thread from typesetFrom, 50 ms after the progress tip is closed.
     */
    private void showHintTip() {
        showTipDialog();
    }

    /**
     * Posts batteryCheckTask 60 000 ms ahead; onIdleCheck calls this again, which makes the check
     * repeat.
     */
    public final void scheduleIdleCheck() {
        handler.postDelayed(batteryCheckTask, 60 * 1000L);
    }

    /**
     * Order matters: destroyed is set before the executor shuts down, so a running PrerenderTask
     * stops at its next destroyed check and startPrerender queues nothing new. The battery
     * callback is removed before the handler is dropped, and the keyboard listener is unregistered
     * last.
     */
    public void destroy() {

        int i = currentPageIndex;
        PrefsUtils.putNumber("READER_PAGE_NO" + document.getDocId(), i);
        destroyed = true;
        executor.shutdown();
        handler.removeCallbacks(batteryCheckTask);
        handler = null;
        Activity activity = (Activity) readerView.getContext();
        activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    /**
     * 构建之后两屏的渲染对象，并预排版后面的页面
     *
     * @param pages 当前渲染对象
     */
    public final void prefetchAround(DocumentView pages) {
        // Delegates to prefetchNext with force, so it builds the two screens after pages and
        // queues prerender of the two pages past them.
        prefetchNext(pages, true);
    }

    /**
     * 读取页面的排版信息，优先从缓存获取
     *
     * @param index 页码
     * @return 页面排版信息
     */
    public final PageLayout getPageInfo(int index) {
        // The key is the document id, typeset mode and page index, and the cache holds eight
        // layouts. The loader is told whether typesetMode is 1.
        String key = document.getDocId() + "_" + typesetMode + "_" + index;
        // A hit returns the cached layout object itself, shared by every slice of that page.
        PageLayout o = (PageLayout) pageInfoCache.get(key);
        if (o != null) return o;
        // On a miss the layout is loaded from NoteStore and stored under the key.
        o = NoteStore.loadPageLayout(document, index, typesetMode == 1);
        pageInfoCache.put(key, o);
        return o;
    }

    /**
     * Builds the screen after previous, and with force also the one after that, then queues
     * prerender of up to two pages beyond previous's last page.
     */
    public final void prefetchNext(DocumentView previous, boolean force) {

        // A null screen or one without slices does nothing.
        if (previous == null) return;
        if (CollectionUtil.isEmpty(previous.getPages())) return;
        PageInfo firstPageInfo = (PageInfo) previous.getPages().get(0);
        Log.d("XBRenderer", "cacheNextRenderPage:" + firstPageInfo.getPageIndex());
        synchronized ("next_" + firstPageInfo.getPageIndex() + "_" + firstPageInfo.getStart()) {
            DocumentView next = buildNextRender(previous);
            // commitPages passes false, so only one screen is built on each side of the first
            // screen.
            if (next != null && force) {
                buildNextRender(next);
            }
            // A tip left by a blocked flip is closed and redrawn once the neighbouring screen has
            // been built.
            if (tipShowing) {
                tipNotifier.scheduleRefresh();
                tipShowing = false;
            }
            LinkedList<Integer> preparedPreindex = new LinkedList<>();

            int lastPageIndex = ((PageInfo) previous.getPages().get(previous.getPages().size() - 1)).getPageIndex();
            // Collects the pages 1 and 2 above the last page, within the document: last page 10 of
            // 100 gives [11, 12], last page 98 gives [99], and the final page gives an empty list.
            for (int i = lastPageIndex + 1; i < document.getPageCount(); i++) {
                if (i - lastPageIndex < 3) {
                    preparedPreindex.add(i);
                } else {
                    break;
                }
            }
            if (CollectionUtil.isNotEmpty(preparedPreindex)) {
                // forward tells PrerenderTask to extend toward higher pages; it is a shared field,
                // so the latest prefetch sets the direction.
                forward = true;
                prefetchList(preparedPreindex);
            }
        }
    }


    /**
     * Hands the list to startPrerender on a background thread, which keeps the preference write
     * and the class lock off the caller.
     */
    public final void prefetchList(LinkedList<Integer> preparedPreindex) {
        ThreadUtils.runAsync(() -> startPrerender(preparedPreindex));
    }

    /**
     * 构建之前两屏的渲染对象，并预排版前面的页面
     *
     * @param previous 当前渲染对象
     */
    public final void prefetchPrev(DocumentView previous) {
        prefetchPrev(previous, true);
    }


    /**
     * Synchronous re-layout from pageIndex in a new typeset mode, run on the calling thread. It
     * drops the screen caches and the typeset record, fills the first screen the way typesetFrom
     * does and commits it. typesetting stays true for the whole run, so a running PrerenderTask
     * stops after its current page; pageInfoCache is kept because its keys include the mode.
     */
    public void reloadAt(int pageIndex, int typesetMode) {
        this.typesetDone = false;
        this.ready.set(false);
        this.currentPageIndex = pageIndex;
        this.typesetting = true;
        this.typesetMode = typesetMode;
        pageCache.clear();
        renderCache.clear();
        bitmapCacheManager.clear();
        selectionHelper.setMode(typesetMode);
        // The priority change stays on the calling thread after this method returns.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        List<PageInfo> pages = new ArrayList<>();
        typesetPage(pageIndex);
        boolean b = layoutPageTail(pages, pageIndex, 0);
        // When the first page did not fill the screen, more pages are appended, at most the three
        // pages starting at pageIndex.
        if (!b) {
            for (int i = pageIndex; i < document.getPageCount() && i < pageIndex + 3; ) {
                PageInfo pageInfo = pages.get(pages.size() - 1);
                int start = pageInfo.getEnd();
                // A slice that reached the bitmap height moves on to the next page from offset 0;
                // otherwise the same page continues from where the slice ended.
                if (pageInfo.getHeight() == start) {
                    // 队尾的恰好已经被排版完了
                    i++;
                    start = 0;
                }
                if (i == document.getPageCount()) break;
                if (!bitmapCacheManager.isTypeset(document, i, typesetMode))
                    typesetPage(i);
                boolean stop = layoutPageTail(pages, i, start);
                if (stop) break;
            }
        }
        // 提交排版结果
        commitPages(pages);
        // The progress tip closes 500 ms later, after commitPages has already published the
        // screen.
        ThreadUtils.runAsyncDelayed(() -> notifyRefreshAfterReload(), 500L);
        this.typesetting = false;
        this.typesetDone = true;
    }

    /**
     * Unanimated move to the previous screen. A screen without prevKey has no previous screen
     * built yet, so the call only shows the wait tip; tipShowing then makes onPageDrag ignore
     * drags until a prefetch clears it.
     */
    public void jumpToPrevPage() {
        DocumentView current = (DocumentView) currentRender.get();
        if (current == null) return;
        if (isFirstPage(current)) {
            Toast.makeText(readerView.getContext(), "已经是第一页了", Toast.LENGTH_SHORT).show();
            tipShowing = true;
            // The first-page toast sets tipShowing for one second, and onPageDrag ignores drags
            // during that time.
            ThreadUtils.runAsyncDelayed(() -> clearTipOnPrevJump(), 1000L);
            return;
        }
        if (StringUtils.isNullOrEmpty(current.getPrevKey())) {
            tipShowing = true;
            tipNotifier.scheduleTip("请稍后...正在重排版PDF页面");
            return;
        }
        // With prevKey set this is normally a renderCache hit; the new screen is then prefetched
        // through prefetchAround, which builds the screens after it.
        DocumentView prev = buildPrevRender(current);
        this.currentRender.set(prev);
        ThreadUtils.runAsync(() -> prefetchAdjacent(prev));

        readerView.invalidate();
    }

    private void clearTipOnPrevJump() {
        this.tipShowing = false;
    }

    private void prefetchAdjacent(DocumentView pages) {
        prefetchAround(pages);
    }

    /**
     * Builds the screen that ends where current begins, under the document lock that
     * buildNextRender and typesetPage also take. layoutPageHead prepends slices from the boundary
     * backward until the screen is full or page 0 has been used; null means no slice could be
     * placed.
     */
    public final DocumentView buildPrevRender(DocumentView current) {
        Lock lock = DocumentLocks.getInstance().getLock();
        lock.lock();
        try {
            // A cached neighbour is returned with no change to either cache or either key.
            if (null != current.getPrevKey()) {
                DocumentView adj = (DocumentView) renderCache.get(current.getPrevKey());
                if (null != adj) return adj;
            }
            List<PageInfo> pages = new ArrayList<>();
            PageInfo first = (PageInfo) current.getPages().get(0);
            int index = first.getPageIndex();
            int start = first.getStart();
            // When current starts at the top of its page (offset 0, or the content top when header
            // and footer are shown and the page has one), the previous screen ends at the bottom
            // of the page before; otherwise it ends at current's start on the same page.
            boolean needChange2Prev = (start == 0);
            // 显示页眉页脚时，以内容区顶部作为页首
            if (headerFooterEnabled) {
                if (first.getLayout().getContentTop() != -1) {
                    needChange2Prev = (start == first.getLayout().getContentTop());
                }

            }
            // 当前屏从页首开始时，上一屏从上一页的末尾排起
            if (needChange2Prev) {
                index--;
                // -1 tells layoutPageHead to end at the bitmap height, which it trims to the
                // content bottom when header and footer are shown.
                start = -1;
            }

            for (int i = index; i >= 0; i--) {

                if (!bitmapCacheManager.isTypeset(document, i, typesetMode)) {
                    typesetPage(i);
                }
                boolean b = layoutPageHead(pages, i, start);
                if (b) {
                    break;
                }
                // A slice that fit whole starts at its page top, so the page above is laid out to
                // its end; any other start is carried into the next iteration.
                if (CollectionUtil.isNotEmpty(pages)) {
                    PageInfo firstPage = pages.get(0);
                    start = firstPage.getStart();
                    if (start == 0) {
                        start = -1;
                    } else {
                        if (headerFooterEnabled) {
                            if (firstPage.getLayout().getContentTop() != -1 && start == firstPage.getLayout().getContentTop())
                                start = -1;
                        }
                    }
                }
            }
            if (CollectionUtil.isEmpty(pages)) return null;
            // Each new screen starts with the battery level read at this moment.
            int batteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            DocumentView dp = new DocumentView(this, pages, viewHeight, bottomMargin, topMargin, document, settings, batteryLevel, nightMode, typesetMode);
            // The key is named after current's first slice, the boundary between the two screens:
            // page 5 at offset 300 gives "5_300". Current's prevKey and the new screen's nextKey
            // both hold it, renderCache maps it to the new screen and pageCache maps it to
            // current, so later moves in either direction are cache hits.
            String initKey = first.getPageIndex() + "_" + first.getStart();
            Log.d("LRRenderer", "pre_key:" + initKey);

            current.setPrevKey(initKey);
            renderCache.put(initKey, dp);
            dp.setNextKey(initKey);
            pageCache.put(initKey, current);
            return dp;
        } finally {
            lock.unlock();
        }
    }

    /**
     * 跳到下一页
     */
    public void jumpToNextPage() {
        // Unanimated move to the next screen, the counterpart of jumpToPrevPage: the last page
        // shows a toast, a missing nextKey shows the wait tip, and otherwise the next screen
        // becomes current and the screens after it are prefetched.
        DocumentView current = (DocumentView) currentRender.get();
        if (current == null) return;
        if (isLastPage(current)) {
            Toast.makeText(readerView.getContext(), "已经是最后一页了", Toast.LENGTH_SHORT).show();
            tipShowing = true;
            ThreadUtils.runAsyncDelayed(() -> clearTipOnFirstScroll(), 1000L);
            return;
        }
        if (StringUtils.isNullOrEmpty(current.getNextKey())) {
            tipShowing = true;
            tipNotifier.scheduleTip("请稍后...正在重排版PDF页面");
            return;
        }
        DocumentView pages = buildNextRender(current);
        this.currentRender.set(pages);
        ThreadUtils.runAsync(() -> prefetchNextRender(pages));
        readerView.invalidate();
    }

    private void clearTipOnFirstScroll() {
        this.tipShowing = false;
    }

    private void prefetchNextRender(DocumentView pages) {
        prefetchAround(pages);
    }

    /**
     * 构建下一屏的渲染对象
     *
     * @param previous 当前渲染对象
     * @return 下一屏的渲染对象
     */
    public final DocumentView buildNextRender(DocumentView previous) {
        // Builds the screen that starts where previous ends; layoutPageTail appends slices from
        // the boundary until contentHeight is filled or the last page has been used, and null
        // means no slice could be placed.
        Lock lock = DocumentLocks.getInstance().getLock();
        try {
            lock.lock();
            if (StringUtils.isNotEmpty(previous.getNextKey())) {

                DocumentView adj = (DocumentView) pageCache.get(previous.getNextKey());
                if (null != adj) return adj;
            }

            List<PageInfo> pages = new ArrayList<>();
            PageInfo last = (PageInfo) previous.getPages().get(previous.getPages().size() - 1);
            int index = last.getPageIndex();
            int start = last.getEnd();
            // When previous ends at its page bottom (the bitmap height, or the content bottom when
            // header and footer are shown and the page has one), the next screen opens the
            // following page at offset 0; otherwise it continues the same page from previous's
            // end.
            boolean needChange2Next = (last.getHeight() == start);
            if (headerFooterEnabled) {
                if (last.getLayout().getContentBottom() != -1) {
                    needChange2Next = (last.getLayout().getContentBottom() == start);
                }
            }
            if (needChange2Next) {
                index++;
                start = 0;
            }
            for (int i = index; i < document.getPageCount(); i++) {
                if (!bitmapCacheManager.isTypeset(document, i, typesetMode))
                    typesetPage(i);

                // Only the first page uses the carried start; each later page opens at 0, which
                // layoutPageTail moves to the content top when header and footer are shown.
                boolean b = layoutPageTail(pages, i, (i == index) ? start : 0);
                if (b) {
                    break;
                }
                if (CollectionUtil.isNotEmpty(pages)) {
                    PageInfo lastPage = pages.get(pages.size() - 1);
                    start = lastPage.getEnd();
                    if (start == lastPage.getHeight())
                        start = 0;
                    else {
                        if (headerFooterEnabled) {
                            if (lastPage.getLayout().getContentBottom() != -1 && lastPage.getLayout().getContentBottom() == start)
                                start = 0;
                        }
                    }
                }
            }
            if (CollectionUtil.isEmpty(pages)) return null;
            int batteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            DocumentView dp = new DocumentView(this, pages, viewHeight, bottomMargin, topMargin, document, settings, batteryLevel, nightMode, typesetMode);
            PageInfo firstNewPage = pages.get(0);
            // Boundary key from the new screen's first slice, mirroring buildPrevRender:
            // previous.nextKey and dp.prevKey share it, pageCache maps it to dp and renderCache
            // maps it to previous.
            String initKey = firstNewPage.getPageIndex() + "_" + firstNewPage.getStart();
            Log.d("LRRenderer", "next_key:" + initKey);

            previous.setNextKey(initKey);
            pageCache.put(initKey, dp);
            dp.setPrevKey(initKey);
            renderCache.put(initKey, previous);
            return dp;
        } finally {
            lock.unlock();

        }
    }

    private void clearTipOnPrevFirst() {
        this.tipShowing = false;
    }

    /**
     * Reads slideCurrent when the background task runs, not when it was scheduled.
     */
    private void prefetchPrevOfCurrent() {
        prefetchPrev(slideCurrent);
    }

    /**
     * 带动画翻到上一页
     */
    public void turnToPrevPage() {
        // Animated previous-page flip without a drag: current stays underneath as slideCurrent,
        // and the previous screen slides in from the left as adjacentRender while scrollX goes
        // from 0 to the screen width over 1000 ms.
        DocumentView current = (DocumentView) currentRender.get();
        if (current == null) return;
        if (isFirstPage(current)) {
            Toast.makeText(readerView.getContext(), "已经是第一页了", Toast.LENGTH_SHORT).show();
            tipShowing = true;
            ThreadUtils.runAsyncDelayed(() -> clearTipOnPrevFirst(), 1000L);
        } else {

            if (StringUtils.isNullOrEmpty(current.getPrevKey())) {
                tipShowing = true;
                tipNotifier.scheduleTip("请稍后...正在重排版PDF页面");
                return;
            }
            slideCurrent = current;
            adjacentRender = buildPrevRender(current);

            flipDirection = 1;
            scrollX = 0;
            dragBase = 0;
            animating = true;
            // slideCurrent is current here, so this prefetch builds the screens before it and
            // queues the two pages below it.
            ThreadUtils.runAsync(() -> prefetchPrevOfCurrent());
            scrollDirection = 1;
            scroller.startScroll(scrollX, 0, AppEnvironment.getScreenWidth(), 0, 1000);

            readerView.postInvalidate();
        }
    }

    /**
     * 带动画翻到下一页
     */
    public void turnToNextPage() {
        // Animated next-page flip: current becomes adjacentRender and slides out to the left while
        // the next screen lies underneath as slideCurrent; scrollX runs from the screen width to
        // minus shadowWidth, for example 1080 to -45, over 1000 ms.
        DocumentView current = (DocumentView) currentRender.get();
        if (current == null) return;
        if (isLastPage(current)) {
            Toast.makeText(readerView.getContext(), "已经是最后一页了", Toast.LENGTH_SHORT).show();
            tipShowing = true;
            ThreadUtils.runAsyncDelayed(() -> clearTipOnLast(), 1000L);
        } else {
            adjacentRender = current;

            if (StringUtils.isNullOrEmpty(current.getNextKey())) {
                tipShowing = true;
                tipNotifier.scheduleTip("请稍后...正在重排版PDF页面");
                return;
            }
            flipDirection = 2;
            scrollX = AppEnvironment.getScreenWidth();
            dragBase = scrollX;
            slideCurrent = buildNextRender(adjacentRender);

            animating = true;
            ThreadUtils.runAsync(() -> prefetchCurrentNext());
            scrollDirection = 2;
            scroller.startScroll(scrollX, 0, -AppEnvironment.getScreenWidth() - shadowWidth, 0, 1000);

            readerView.postInvalidate();
        }
    }

    private void clearTipOnLast() {
        this.tipShowing = false;
    }

    private void prefetchCurrentNext() {
        prefetchAround(slideCurrent);
    }

    private void clearTipOnFirstJump() {
        this.tipShowing = false;
    }

    private void prefetchPrevOfAdjacent() {
        prefetchPrev(adjacentRender);
    }

    private void clearTipOnLastJump() {
        this.tipShowing = false;
    }

    private void prefetchNextOfCurrent() {
        prefetchAround(slideCurrent);
    }

    /**
     * Mirror of prefetchNext: builds one screen before previous, or two with force, closes a
     * pending tip, and queues prerender of the two pages below previous's first page with forward
     * cleared.
     */
    public final void prefetchPrev(DocumentView previous, boolean force) {
        if (previous == null) return;
        if (CollectionUtil.isEmpty(previous.getPages())) return;
        PageInfo firstPageInfo = (PageInfo) previous.getPages().get(0);
        synchronized ("pre_" + firstPageInfo.getPageIndex() + "_" + firstPageInfo.getStart()) {
            DocumentView prev = buildPrevRender(previous);
            if (force && null != prev) {
                buildPrevRender(prev);
            }


            if (tipShowing) {
                tipNotifier.scheduleRefresh();
                tipShowing = false;
            }
            LinkedList<Integer> preparedPreindex = new LinkedList<>();
            int firstPageIndex = firstPageInfo.getPageIndex();
            // First page 10 gives [9, 8], page 1 gives [0], and page 0 gives nothing, so no
            // prerender is queued.
            for (int i = firstPageIndex - 1; i >= 0; i--) {
                if (firstPageIndex - i < 3)
                    preparedPreindex.add(i);
                else
                    break;
            }
            if (CollectionUtil.isNotEmpty(preparedPreindex)) {
                forward = false;
                prefetchList(preparedPreindex);
            }
        }
    }

    /**
     * 执行排版：目录页按屏宽缩放保存，其余页面交给排版器
     */
    public final void typesetPage(int index) {
        // 先取文档锁再进入 this，与持有文档锁后调用本方法的顺序一致
        Lock docLock = DocumentLocks.getInstance().getLock();
        docLock.lock();
        try {
        synchronized (this) {
            // 如果已经处理好了
            if (this.bitmapCacheManager.isTypeset(document, index, typesetMode)) return;
            boolean isCatalogPage = false;
            // Catalog detection runs only for page indexes below document.getColorMode(); every
            // other page goes straight to the typesetter.
            if (index < document.getColorMode()) {
                PageData page = PageInfoCodec.decodePageInfo(document, index);
                if (page != null) {
                    // Stored page data decides the kind: automatic pages are classified by
                    // AI.isCatalogPage on the page image, the catalog and text types are fixed,
                    // and any other type keeps the default of non-catalog; without stored data the
                    // image is classified.
                    if (page.getType() == PageData.TYPE_AUTO) {
                        String pagePath = BookUtils.getPageImagePath(document, index);
                        isCatalogPage = AI.isCatalogPage(pagePath);
                    } else if (page.getType() == PageData.TYPE_CATALOG) {
                        isCatalogPage = true;
                    } else if (page.getType() == PageData.TYPE_TEXT) {
                        isCatalogPage = false;
                    }
                } else {
                    String pagePath = BookUtils.getPageImagePath(document, index);
                    isCatalogPage = AI.isCatalogPage(pagePath);
                }
            }
            // Non-catalog pages go to PageTypesetter with the night mode and a flag that is true
            // for typesetMode 1.
            if (!isCatalogPage)
                PageTypesetter.typeset(document, index, nightMode, (typesetMode == 1));
            else {
                // Catalog pages are not reflowed: the page image is scaled to the screen width
                // with its aspect ratio kept and saved as the typeset image, only when that file
                // does not exist yet.
                Lock lock = DocumentLocks.getInstance().getLock();
                try {
                    lock.lock();
                    String typesetPath = BookUtils.getTypesetImagePath(document, index, typesetMode);

                    if (!FileUtils.isFile(typesetPath)) {
                        String pagePath = BookUtils.getPageImagePath(document, index);

                        Bitmap originPageBitmap = BitmapFactory.decodeFile(pagePath);
                        int originH = originPageBitmap.getHeight();
                        int originW = originPageBitmap.getWidth();
                        // A 1600 x 2400 image on a 1080 px wide screen gives a ratio of about
                        // 1.481 and a newHeight of 1620.
                        float ratio = originW / (float) (AppEnvironment.getScreenWidth());
                        int newHeight = (int) (originH / ratio);
                        Bitmap resize = BitmapWriter.scale(originPageBitmap, AppEnvironment.getScreenWidth(), newHeight);
                        BitmapWriter.save(resize, typesetPath);
                    }
                } finally {
                    lock.unlock();
                }
            }
            // 记录已排版
            bitmapCacheManager.markTypeset(document, index);
        }
        } finally {
            docLock.unlock();
        }
    }

    /**
     * startX is the touch-down X and action the current finger X. The first call while not
     * animating picks the direction (finger right of startX means the previous page, otherwise the
     * next), sets slideCurrent, adjacentRender and scrollX and starts animating; later calls only
     * move scrollX. A tip on screen or a screen without slices makes the drag do nothing.
     */
    public void onPageDrag(int startX, int action) {// 拖动翻页
        if (!animating) {
            if (tipShowing) return;
            DocumentView currentDocument = (DocumentView) currentRender.get();
            if (currentDocument == null) return;
            if (CollectionUtil.isEmpty(currentDocument.getPages())) return;
            if (action > startX) {
                System.currentTimeMillis();
                if (isFirstPage(currentDocument)) {
                    Toast.makeText(readerView.getContext(), "已经是第一页了", Toast.LENGTH_SHORT).show();
                    tipShowing = true;
                    ThreadUtils.runAsyncDelayed(() -> clearTipOnFirstJump(), 1000L);
                    return;
                }
                slideCurrent = currentDocument;
                if (StringUtils.isNullOrEmpty(currentDocument.getPrevKey())) {
                    tipShowing = true;
                    tipNotifier.scheduleTip("请稍后...正在重排版PDF页面");
                    return;
                }
                flipDirection = 1;
                // The previous screen shows by the distance dragged, so a 120 px drag to the right
                // gives scrollX 120.
                scrollX = action - startX;
                dragBase = 0;
                adjacentRender = buildPrevRender(slideCurrent);
                animating = true;
                readerView.postInvalidate();
                ThreadUtils.runAsync(() -> prefetchPrevOfAdjacent());

            } else {
                // 向左拖动，翻到下一页
                if (isLastPage(currentDocument)) {
                    Toast.makeText(readerView.getContext(), "已经是最后一页了", Toast.LENGTH_SHORT).show();
                    tipShowing = true;
                    ThreadUtils.runAsyncDelayed(() -> clearTipOnLastJump(), 1000L);
                    return;
                }
                adjacentRender = currentDocument;
                if (StringUtils.isNullOrEmpty(currentDocument.getNextKey())) {
                    tipShowing = true;
                    tipNotifier.scheduleTip("请稍后...正在重排版PDF页面");
                    return;
                }
                flipDirection = 2;
                // The current screen starts fully shown and loses the dragged distance: width
                // 1080, start 900 and finger 700 give 880, and a later move to 600 gives 1080 +
                // 600 - 900 = 780.
                scrollX = AppEnvironment.getScreenWidth() - (startX - action);
                dragBase = AppEnvironment.getScreenWidth();
                slideCurrent = buildNextRender(adjacentRender);
                animating = true;
                readerView.postInvalidate();
                ThreadUtils.runAsync(() -> prefetchNextOfCurrent());


            }
            // Kept for startFling's 20% threshold.
            touchDownX = startX;

        } else {
            // Later moves place the edge at dragBase plus the offset from startX. dragBase is 0
            // for a previous-page flip and the screen width for a next-page flip.
            scrollX = dragBase + action - startX;
            readerView.postInvalidate();
        }
    }

    /**
     * In selection mode this moves the handle under the finger and hides the menu while a handle
     * is dragged; onSelectionUp shows it again.
     */
    public void onSelectionDrag(int x, int y) {

        if (interactionMode == 2) {
            selectionHelper.moveHandle(x, y);
            if (selectionHelper.isDragging()) {
                dismissMenu();
            }
            readerView.postInvalidate();
        }
    }

    /**
     * Starts a handle drag only in selection mode; in reading mode touch-downs are not handled
     * here.
     */
    public void onSelectionDown(int x, int y) {
        if (interactionMode == 2) {
            selectionHelper.beginDrag(x, y);
        }
    }

    /**
     * Long-press entry into selection mode; a call while already selecting does nothing. If
     * selectionHelper cannot start a selection at the point, a toast reports that the page is
     * unsupported and the mode stays 1. Otherwise a new menu panel and popup are built, the
     * callbacks below are wired, the view switches to touch mode 2, an annotation already at the
     * point is restored, and the menu is shown.
     */
    public void onSelectionStart(int x, int y) {
        if (interactionMode == 2) {
            return;
        }
        if (!selectionHelper.startSelection(x, y)) {
            Toast.makeText(AppEnvironment.getContext(), "当前页不支持复制、下划线等操作!", Toast.LENGTH_SHORT).show();
            return;
        }
        interactionMode = 2;
        // The menu goes 120 small-dimension units above the press; when that is not below the top
        // edge, it goes 40 units under the press instead.
        int menuY = (int) (y - AppEnvironment.getDimenSmall() * 120.0F);

        // 创建标注菜单
        selectionMenu = new AnnotationStylePanel(readerView.getContext());
        // selectionHelper is registered as a panel listener, next to the callbacks added below.
        selectionMenu.addListener(selectionHelper);
        // 实例化popup，默认放在选区上方
        menuPopup = new PopupWindow(selectionMenu.createView(), AppEnvironment.getScreenWidth(), (int) (AppEnvironment.getDimenSmall() * 70.0F));
        if (menuY > 0)
            selectionMenu.setOffset(x, menuY);
        else
            // 上方放不下时放在下方
            selectionMenu.setOffset(x, (int) (y + AppEnvironment.getDimenSmall() * 40.0F));
        // 菜单操作回调
        selectionMenu.addListener(new BaseSelector() {
            // Color and style choices redraw the page and close the note input panel.
            @Override
            public void onColorSelected(int color) {
                readerView.postInvalidate();
                hideInputPanel();
            }

            @Override
            public void onStyleSelected(int style) {
                readerView.postInvalidate();
                hideInputPanel();

            }

            // The note button opens the input panel with the keyboard; layoutListener then sets
            // the panel's margin and may dismiss the menu.
            @Override
            public void onNoteClick(int thickness) {

                // 显示输入面板
                inputPanel.setVisibility(View.VISIBLE);
                inputEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager) inputPanel.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(inputEdit, InputMethodManager.SHOW_IMPLICIT);
            }


            // Copies text from the first selected page only: computeRects gives the selected
            // areas, AI.getTextInRects extracts their text, and any text goes to the clipboard
            // with a toast. No page, no areas or no text each end in a toast, and every path
            // finishes the selection and leaves selection mode.
            @Override
            public void onCopy() {
                int pageIndex = selectionHelper.firstPageIndex();// 只取第一个页的文本
                List selectionRanges = selectionHelper.computeRects();
                if (pageIndex == -1 || CollectionUtil.isEmpty(selectionRanges)) {
                    Toast.makeText(readerView.getContext(), "未选中有效区域", Toast.LENGTH_SHORT).show();
                    selectionHelper.finishSelection();
                    dismissSelection();
                    return;
                }
                String selectionText = AI.getTextInRects(document, pageIndex, selectionRanges);
                if (StringUtils.isNotEmpty(selectionText)) {
                    Toast toast = Toast.makeText(readerView.getContext(), "复制成功", Toast.LENGTH_SHORT);

                    toast.show();
                    ClipboardUtil.copyToClipboard(selectionText);
                } else {
                    Toast toast = Toast.makeText(readerView.getContext(), "OCR未能识别到文本", Toast.LENGTH_LONG);
                    toast.show();
                }
                selectionHelper.finishSelection();
                dismissSelection();
            }

            // Same extraction as onCopy, but found text opens the web search panel instead of the
            // clipboard.
            @Override
            public void onSearch() {
                int pageIndex = selectionHelper.firstPageIndex();// 只取第一个页的文本
                List selectionRanges = selectionHelper.computeRects();
                if (pageIndex == -1 || CollectionUtil.isEmpty(selectionRanges)) {
                    Toast.makeText(readerView.getContext(), "未选中有效区域", Toast.LENGTH_SHORT).show();
                    selectionHelper.finishSelection();
                    dismissSelection();
                    return;
                }
                String selectionText = AI.getTextInRects(document, pageIndex, selectionRanges);
                if (StringUtils.isNotEmpty(selectionText)) {
                    searchWeb(selectionText);
                } else {
                    Toast.makeText(readerView.getContext(), "OCR未能识别到文本", Toast.LENGTH_LONG).show();
                }
                selectionHelper.finishSelection();
                dismissSelection();

            }

            /**
             * 退出选择模式并关闭菜单
             */
            private void dismissSelection() {
                // Mode 1 is set on both the renderer and the view, undoing the switch to 2 in
                // onSelectionStart.
                interactionMode = 1;
                readerView.setTouchMode(1);
                menuPopup.dismiss();
                readerView.postInvalidate();
                hideInputPanel();


            }

            @Override
            public void finishSelection() {
                dismissSelection();
            }

            @Override
            public void onCancel() {
                dismissSelection();
            }
        });


        // The view's touch mode 2 pairs with interactionMode 2; dismissSelection and exitEditing
        // set both back to 1.
        readerView.setTouchMode(2);
        readerView.invalidate();
        // An annotation already under the selection has its style restored in the panel.
        AnnotationStyle active = selectionHelper.getActiveMatch();
        if (active != null) {
            selectionMenu.updateState(active);

            // 该类型的标注显示输入面板并回填已有文字
            if (active.getLineWidth() == 3) {
                inputPanel.setVisibility(View.VISIBLE);
                inputEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager) inputPanel.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(inputEdit, InputMethodManager.SHOW_IMPLICIT);
                // Prefills the stored label and puts the cursor after its last character.
                inputEdit.setText(active.getLabel());
                if (StringUtils.isNotEmpty(active.getLabel())) {
                    inputEdit.setSelection(active.getLabel().length());
                }
            }


        }
        // 显示菜单
        showSelectionMenu();
    }

    /**
     * Hides the keyboard for the panel's window, hides the panel and clears its text; clearing
     * fires the text watcher, so selectionHelper's search text becomes empty.
     */
    public final void hideInputPanel() {

        InputMethodManager imm = (InputMethodManager) inputPanel.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputPanel.getWindowToken(), 0);

        inputPanel.setVisibility(View.GONE);
        inputEdit.setText("");
    }

    /**
     * Shows the activity's search container, slides its panel up from the bottom over 300 ms and
     * loads a web search for s, encoded with Uri.encode.
     */
    public final void searchWeb(String s) {
        Activity activity = (Activity) readerView.getContext();
        WebView webView = activity.findViewById(IdRes.searchWebView);
        activity.findViewById(IdRes.searchWebContainer).setVisibility(View.VISIBLE);
        View view1 = activity.findViewById(IdRes.searchWebPanel);
        SlideAnimator.getInstance().showFromBottom(view1, 300L);
        webView.loadUrl("https://www.baidu.com/s?word=" + Uri.encode(s));
    }

    /**
     * The dragging flag is read before endDrag, so the menu comes back only when a handle drag was
     * in progress at release.
     */
    public void onSelectionUp(int x, int y) {
        if (interactionMode == 2) {
            boolean isSelecting = selectionHelper.isDragging();
            selectionHelper.endDrag(x, y);
            if (isSelecting) {
                showSelectionMenu();
            }
            readerView.postInvalidate();
        }
    }

    /**
     * 退出编辑模式
     */
    public void exitEditing() {
        // Ends the selection in selectionHelper first, then sets mode 1 on the renderer and the
        // view, closes the popup, redraws and hides the input panel.
        selectionHelper.finishSelection();
        interactionMode = 1;
        readerView.setTouchMode(1);
        menuPopup.dismiss();
        readerView.postInvalidate();
        hideInputPanel();
    }

    /**
     * Binds the document and mode to the selection and annotation helpers, reads the per-document
     * header/footer switch, which is on by default, and starts the background first-screen layout.
     */
    public void setDocument(DocumentState document, int page, int typesetMode) {
        this.document = document;
        this.typesetMode = typesetMode;
        this.selectionHelper.setDocument(document, typesetMode);
        annotationHelper.setDocument(document);


        // With header and footer off, pageSpacing is multiplied by 4 below, so 10 units become 40.
        headerFooterEnabled = PrefsUtils.getIntOrDefault("HEADER_FOOTER_KEY_" + document.getDocId(), 1) == 1;
        if (!headerFooterEnabled) {
            this.pageSpacing *= 4;
        }
        startTypeset(page, typesetMode);
    }

    /**
     * Drops every cached layout, screen and typeset record and resets the selection; currentRender
     * and the prerender task are left as they are.
     */
    public void clearCaches() {
        pageInfoCache.clear();
        pageCache.clear();
        renderCache.clear();
        bitmapCacheManager.clear();
        selectionHelper.reset();

    }

    /**
     * 显示选择菜单：优先放在选区上方，其次下方，都放不下时放在中间
     */
    public void showSelectionMenu() {
        // Returns early without a popup, a panel or a context, or when the activity is destroyed.
        // Example of the placement with 70 density units equal to 210 px: handles at 150 and 400
        // put the menu at 610, because 150 - 210 is negative and 610 fits in the view; a selection
        // near both edges puts it at the midpoint.
        if (null == menuPopup) return;
        if (null == selectionMenu) return;
        if (null == readerView.getContext()) return;
        if (((Activity) readerView.getContext()).isDestroyed()) {
            return;
        }
        int[] handleY = selectionHelper.getHandleY();
        if (handleY == null) {
            // Without handle positions the offsets chosen in onSelectionStart are used, and the
            // panel state is not refreshed.
            menuPopup.showAtLocation(
                    readerView, Gravity.TOP,
                    selectionMenu.getOffsetX(), selectionMenu.getOffsetY()
            );
        } else {
            int top = handleY[0];
            int bottom = handleY[1];
            if ((top - AppEnvironment.scaleByDensity(70.0F)) > 0) {
                menuPopup.showAtLocation(
                        readerView, Gravity.TOP,
                        selectionMenu.getOffsetX(), (int) ((top - AppEnvironment.scaleByDensity(70.0F)))
                );
            } else if ((bottom + AppEnvironment.scaleByDensity(70.0F)) < readerView.getHeight()) {
                menuPopup.showAtLocation(
                        readerView, Gravity.TOP,
                        selectionMenu.getOffsetX(), (int) ((bottom + AppEnvironment.scaleByDensity(70.0F)))
                );
            } else {
                int middle = (top + bottom) / 2;
                menuPopup.showAtLocation(
                        readerView, Gravity.TOP,
                        selectionMenu.getOffsetX(), middle
                );
            }
            AnnotationStyle active = selectionHelper.getActiveMatch();
            if (active != null) {
                selectionMenu.updateState(active);
            }
        }
    }

    /**
     * 关闭选择菜单
     */
    public void dismissMenu() {
        if (null != menuPopup) menuPopup.dismiss();
    }

    /**
     * 返回坐标处的区域信息
     *
     * @param x 坐标x
     * @param y 坐标y
     */
    public AnnotationHit getSelectionAt(int x, int y) {
        // Delegates the hit test at the point to selectionHelper.
        return selectionHelper.getAnnotation(x, y);
    }

    /**
     * 在后台从指定页开始排版
     *
     * @param j           起始页
     * @param typesetMode 排版模式
     */
    public void startTypeset(int j, int typesetMode) {
        // Marks layout as running and not ready, shows a progress tip and runs typesetFrom on a
        // background thread; typesetFrom's delayed refresh later closes the tip.
        ready.set(false);
        this.typesetDone = false;
        this.currentPageIndex = j;
        this.typesetting = true;
        this.typesetMode = typesetMode;

        tipNotifier.scheduleTip("正在排版，请耐心等候一会...");

        ThreadUtils.runAsync(() -> typesetFrom(j, typesetMode));


    }

    /**
     * 从指定页排版出首屏
     */
    private void typesetFrom(int start, int typesetMode) {
        // 提高线程优先级
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        // The start page is typeset and laid out from offset 0, then pages from the three starting
        // at start are appended until layoutPageTail reports the screen full or the document ends.
        List<PageInfo> pages = new ArrayList<>();
        typesetPage(start);

        boolean b = layoutPageTail(pages, start, 0);
        if (!b) {
            for (int i = start; i < document.getPageCount() && i < start + 3; ) {
                PageInfo pageInfo = pages.get(pages.size() - 1);
                // A slice ending at 2400 on a 2400 px page moves to page i + 1 at 0; a slice
                // ending at 1200 continues page i from 1200.
                int tail = pageInfo.getEnd();
                int expectTail = pageInfo.getHeight();
                if (expectTail == tail) {// 队尾的恰好已经被排版完了
                    i++;
                    tail = 0;
                }
                if (i == document.getPageCount()) break;
                if (!bitmapCacheManager.isTypeset(document, i, typesetMode)) {
                    typesetPage(i);
                }
                boolean stop = layoutPageTail(pages, i, tail);
                if (stop) break;
            }
        }
        // Publishes the screen and builds one screen each way; the progress tip closes 500 ms
        // later, and the first-run hint follows 50 ms after that on the UI thread.
        commitPages(pages);
        ThreadUtils.runAsyncDelayed(() -> notifyRefreshAfter(), 500L);
        ThreadUtils.runOnUiDelayed(() -> showHintTip(), 550L);
        // While typesetting is true, each PrerenderTask gives up at its next check.
        this.typesetting = false;
        this.typesetDone = true;
    }

    public int getPageIndex() {
        return currentPageIndex;
    }

    /**
     * Decides on release whether the flip completes and animates the rest; it does nothing unless
     * a drag flip is animating. A next-page flip completes when the finger ends more than 20% of
     * the screen width left of touchDownX, a previous-page flip when it ends that far to the
     * right; otherwise scrollDirection points the other way and the slide reverts.
     */
    public void startFling(int downX) {
        if (!animating) return;
        if (flipDirection == 2) {
            // Width 1080 gives a 216 px threshold: touchDownX 900 released at 650 moves 250 px, so
            // the flip completes.
            if ((touchDownX - downX) > AppEnvironment.getScreenWidth() * 0.2) {
                scrollDirection = 2;
            } else {
                scrollDirection = 1;
            }
        } else if (flipDirection == 1) {
            if ((downX - touchDownX) > (AppEnvironment.getScreenWidth()) * 0.2) {
                scrollDirection = 1;
            } else {
                scrollDirection = 2;
            }
        }

        int dx;
        int duration;
        // Toward the screen width the duration is proportional to the distance left, so scrollX
        // 780 on 1080 gives dx 300 and 277 ms; toward minus shadowWidth it is scrollX over width
        // plus shadow, so 780 with shadow 45 gives dx -825 and 693 ms.
        if (scrollDirection == 1) {
            dx = AppEnvironment.getScreenWidth() - scrollX;
            duration = (int) (1000f * dx / AppEnvironment.getScreenWidth());
        } else {
            dx = -scrollX - shadowWidth;
            duration = (int) (1000f * scrollX / (AppEnvironment.getScreenWidth() + shadowWidth));
        }
        scroller.startScroll(scrollX, 0, dx, 0, duration);
        readerView.postInvalidate();
    }

    public boolean isAnimating() {
        return animating;
    }

    /**
     * scrollX follows the scroller. When it reaches the final X, animating ends, the target screen
     * is committed if the flip completed, currentPageIndex is taken from the shown screen's first
     * slice and scrollX goes back to 0; an idle scroller leaves everything unchanged.
     */
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollX = scroller.getCurrX();
            if (scrollX == scroller.getFinalX()) {
                animating = false;
                // A matching direction means the flip completed; a reverted flip keeps the current
                // screen.
                if (scrollDirection == flipDirection) {
                    if (flipDirection == 1) {
                        currentRender.set(adjacentRender);
                    } else {
                        currentRender.set(slideCurrent);
                    }
                }
                DocumentView docView = (DocumentView) currentRender.get();
                if (docView != null) {
                    List pages = docView.getPages();
                    if (CollectionUtil.isNotEmpty(pages)) {
                        currentPageIndex = ((PageInfo) pages.get(0)).getPageIndex();
                    }
                }
                scrollX = 0;
            }
            readerView.postInvalidate();
        }
    }

    /**
     * Shows the first-run gesture help while the stored flag is "0"; onTipConfirmed stores "1"
     * under the same key.
     */
    public final void showTipDialog() {
        // 第一次进入页面提示操作方式
        if (PrefsUtils.getString2("XB_LR_RENDERER_SHOW_TIPS_2_", "0").equals("0")) {
            ((BaseActivity) readerView.getContext()).showDialogWithButtons("提示", "1、点击页面底部翻页，点击页面中间部分调出底部菜单" + "\n" + "2、长按文字可以标注下划线和波浪线并且可以复制文字！", null, PageRenderer::onTipConfirmed, "关闭", "不再提示");
        }
    }

    /**
     * Paints the status bar strip with the white fill paint, then either the two-layer slide or
     * the current screen.
     */
    public void draw(Canvas canvas) {
        canvas.drawRect(new Rect(0, 0, AppEnvironment.getScreenWidth(), statusBarHeight), paint);
        if (animating) {
            drawSlide(canvas);
        } else {
            drawCurrentPage(canvas);
        }
    }

    /**
     * Refreshes the battery on every static draw and draws the screen bitmap, overlaying selection
     * and annotations only in typeset mode 0; a missing or recycled bitmap draws nothing.
     */
    public final void drawCurrentPage(Canvas canvas) {
        DocumentView currentDocument = (DocumentView) currentRender.get();
        if (currentDocument == null) return;
        int defaultBatteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        if (settings.isBatteryShown()) {
            currentDocument.updateBattery(defaultBatteryLevel);
        }
        Bitmap page = currentDocument.getBitmap();

        if (page != null && !page.isRecycled()) {
            canvas.drawBitmap(page, 0, 0, paint);
            if (typesetMode == 0) {
                selectionHelper.drawSelection(canvas, 0, currentDocument);
                annotationHelper.draw(canvas, 0, currentDocument);
            }
        }
    }

    /**
     * 翻页动画中绘制两页：底层页完整绘制，滑动页按 scrollX 裁剪并带阴影
     *
     * @param canvas 画布
     */
    public final void drawSlide(Canvas canvas) {
        if (slideCurrent != null) {
            Bitmap bitmap = slideCurrent.getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                canvas.drawBitmap(bitmap, 0, 0, paint);
                // The underlying screen's selection is drawn in every mode, its annotations only
                // in mode 0.
                selectionHelper.drawSelection(canvas, 0, slideCurrent);
                if (typesetMode == 0) {
                    annotationHelper.draw(canvas, 0, slideCurrent);
                }
            }
        }

        if (adjacentRender != null) {
            Bitmap bitmap = adjacentRender.getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                // With width 1080 and scrollX 300, columns 780 to 1080 of adjacentRender are drawn
                // at 0 to 300, the shadow covers 300 to 300 + shadowWidth, and the overlays get
                // 780 as their offset.
                Rect src = new Rect(AppEnvironment.getScreenWidth() - scrollX, 0, AppEnvironment.getScreenWidth(), viewHeight);
                Rect dst = new Rect(0, 0, scrollX, viewHeight);
                canvas.drawBitmap(bitmap, src, dst, paint);
                shadowDrawable.setBounds(scrollX, 0, shadowWidth + scrollX, viewHeight);
                shadowDrawable.draw(canvas);

                selectionHelper.drawSelection(canvas, AppEnvironment.getScreenWidth() - scrollX, adjacentRender);
                if (typesetMode == 0) {
                    annotationHelper.draw(canvas, AppEnvironment.getScreenWidth() - scrollX, adjacentRender);
                }
            }
        }
    }

    /**
     * 取消后台预排版任务，并等待其结束
     */
    public void stopPrerender() {
        // Shows the re-typesetting tip and waits up to 100 x 100 ms for the current layout to
        // finish. Then, under the class lock, it cancels the prerender task and waits up to
        // another 10 s for it to stop, blocking the calling thread throughout; while the lock is
        // held, startPrerender cannot swap in a new task.
        ThreadUtils.runOnUi(() -> showTypesettingTip());
        for (int i = 0; i < 100; i++) {
            if (!typesetDone) {
                ThreadUtils.sleep(100L);
            } else {
                break;
            }
        }
        synchronized (PageRenderer.class) {
            if (null != prerenderTask)
                prerenderTask.cancel();
            for (int i = 0; i < 100; i++) {
                if (prerenderTask != null && prerenderTask.running) {
                    ThreadUtils.sleep(100L);
                } else {
                    break;
                }
            }
        }
    }

    /**
     * True only when the first slice is on page 0 and starts at the page top: the content top when
     * header and footer are shown and the layout has one, otherwise offset 0. A null or empty
     * screen never counts as first.
     */
    public final boolean isFirstPage(DocumentView render) {
        boolean first = false;
        if (render == null) return false;
        if (CollectionUtil.isEmpty(render.getPages())) return false;
        PageInfo pageInfo = (PageInfo) render.getPages().get(0);
        if (pageInfo.getPageIndex() == 0) {
            PageLayout layout = pageInfo.getLayout();
            if (headerFooterEnabled && layout.getContentTop() != -1) {
                return pageInfo.getStart() == layout.getContentTop();
            }
            if (pageInfo.getStart() == 0) {
                first = true;
            }
        }
        return first;
    }

    /**
     * True only when the last slice is on the final page and ends at its bottom: the content
     * bottom when header and footer are shown and the layout has one, otherwise the bitmap height.
     */
    public boolean isLastPage(DocumentView render) {
        boolean last = false;
        if (render == null) return false;
        if (CollectionUtil.isEmpty(render.getPages())) return false;
        PageInfo pageInfo = (PageInfo) render.getPages().get(render.getPages().size() - 1);
        if (pageInfo.getPageIndex() == document.getPageCount() - 1) {
            PageLayout layout = pageInfo.getLayout();
            if (headerFooterEnabled && layout.getContentBottom() != -1) {
                return pageInfo.getEnd() == layout.getContentBottom();
            }
            if (pageInfo.getEnd() == pageInfo.getHeight()) {
                last = true;
            }
        }
        return last;
    }

    /**
     * 从 start 处起把一页追加到列表末尾
     *
     * @return 屏幕是否已排满
     */
    public final boolean layoutPageTail(List<PageInfo> pages, int index, int start) {
        // The page height comes from the decoded typeset image at this path.
        String path = BookUtils.getTypesetImagePath(document, index, typesetMode);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        PageLayout layout = getPageInfo(index);
        int height = bitmap.getHeight();
        int usedHeight = 0;
        // Each placed slice uses its length plus one pageSpacing, so one 1270 px slice with
        // spacing 30 uses 1300.
        for (PageInfo pageInfo : pages) {
            usedHeight = usedHeight + pageInfo.getLength() + pageSpacing;
        }
        if (usedHeight >= contentHeight) {
            return true;
        }
        // With header and footer shown, a page opened at 0 starts at its content top instead.
        if (start == 0 && headerFooterEnabled && layout.getContentTop() != -1) {
            start = layout.getContentTop();
        }
        PageInfo pageInfo = new PageInfo();
        pageInfo.setPageIndex(index);
        pageInfo.setLayout(layout);
        pageInfo.setHeight(height);
        pageInfo.setStart(start);
        pageInfo.setTop(usedHeight);
        int length = height - start;
        // bottom is where the slice would end on screen: the content bottom (or the bitmap height)
        // minus start, plus the space already used.
        int bottom = (headerFooterEnabled && layout.getContentBottom() != -1 ? layout.getContentBottom() - start : length) + usedHeight;
        // Ending exactly at contentHeight also takes this path, so the screen counts as full.
        if (bottom >= contentHeight) {
            // 放不下整段时，在剩余高度内寻找切分位置
            int cut = NoteStore.findTailBreak(contentHeight - usedHeight + start, layout, start) - start;
            // The break is searched below the page Y where the screen runs out (contentHeight
            // 1800, used 1300 and start 0 give 500), and the result minus start is the slice
            // length; a non-positive length adds nothing but still reports the screen full.
            if (cut <= 0) {
                return true;
            }
            pageInfo.setLength(cut);
            pages.add(pageInfo);
            return true;
        }
        if (headerFooterEnabled && layout.getContentBottom() != -1) {
            length = layout.getContentBottom() - start;
        }
        // A remainder without height, where start is at or past the content bottom, is not added
        // and counts as full.
        if (length <= 0) {
            return true;
        }
        pageInfo.setLength(length);
        pages.add(pageInfo);
        return false;
    }

    /**
     * 以 end 处为结尾把一页插入到列表开头，end 为 -1 表示到页尾
     *
     * @return 屏幕是否已排满
     */
    public final boolean layoutPageHead(List<PageInfo> pages, int index, int end) {
        // The page height comes from decoding the typeset image at this path.
        String path = BookUtils.getTypesetImagePath(document, index, typesetMode);
        PageLayout layout = getPageInfo(index);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inJustDecodeBounds = true;
        int height = BitmapFactory.decodeFile(path).getHeight();
        if (end == -1) {
            end = height;
        }
        if (end == height && headerFooterEnabled && layout.getContentBottom() != -1) {
            end = layout.getContentBottom();
        }
        // Space left above the existing slices: contentHeight minus each slice's length and one
        // pageSpacing.
        int remaining = contentHeight;
        for (int i = pages.size() - 1; i >= 0; i--) {
            remaining = remaining - pages.get(i).getLength() - pageSpacing;
        }
        if (remaining <= 0) {
            return true;
        }
        PageInfo pageInfo = new PageInfo();
        pageInfo.setPageIndex(index);
        pageInfo.setLayout(layout);
        pageInfo.setHeight(height);
        int full = contentHeight;
        if (remaining == full) {
            remaining = full;
        }
        int length;
        if (headerFooterEnabled && layout.getContentTop() != -1) {
            length = end - layout.getContentTop();
        } else {
            length = end;
        }
        // A slice that fits whole starts at the page top and is placed so that it ends where the
        // remaining space ends, which stacks slices upward. With contentHeight 1800 and spacing
        // 30, a first 1000 px slice gets top 800; the next sees 770 remaining, and a 500 px slice
        // gets top 270, ending 30 px above the one below.
        if (remaining > length) {
            if (headerFooterEnabled && layout.getContentTop() != -1) {
                pageInfo.setStart(layout.getContentTop());
            } else {
                pageInfo.setStart(0);
            }
            pageInfo.setTop(remaining - length);
            pageInfo.setLength(length);
            if (length <= 0) {
                return true;
            }
            pages.add(0, pageInfo);
            return false;
        }
        // 放不下整段时，在剩余高度内寻找切分位置
        int cutStart = NoteStore.findHeadBreak(end - remaining, layout, end);
        // findHeadBreak receives end - remaining, the highest page Y that still fits; the cut
        // slice sits at top 0, is added only with a positive length, and the screen counts as
        // full.
        pageInfo.setStart(cutStart);
        pageInfo.setTop(0);
        int cutLength = end - cutStart;
        pageInfo.setLength(cutLength);
        if (cutLength > 0) {
            pages.add(0, pageInfo);
        }
        return true;
    }

    /**
     * 用排好的页面生成当前渲染对象，并预取前后两屏
     */
    public final void commitPages(List pages) {
        // Builds the first screen with the current battery level, publishes it, marks it ready and
        // requests a redraw from any thread, then builds one screen before and one after on the
        // calling thread; both queue a prerender, and startPrerender cancels the task that was
        // there before.
        int batteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        DocumentView render = new DocumentView(this, pages, viewHeight, bottomMargin, topMargin, document, settings, batteryLevel, nightMode, typesetMode);
        currentRender.set(render);
        ready.set(true);
        readerView.postInvalidate();
        prefetchPrev(render, false);
        prefetchNext(render, false);
    }

    /**
     * 后台预排版：先排列表中的页，再按方向向外扩展
     */
    public class PrerenderTask implements Runnable {

        /**
         * Set by cancel; it is checked between pages, so a page already being typeset finishes
         * first.
         */
        public volatile boolean cancelled = false;
        /**
         * True from construction until run's finally block, so stopPrerender also waits on a task
         * that is still queued.
         */
        public volatile boolean running = true;
        /**
         * Pages to typeset first, in order; the first and last entries anchor the outward
         * extension.
         */
        public LinkedList<Integer> pages;

        public PrerenderTask(LinkedList<Integer> np) {
            this.pages = np;
            this.running = true;
        }

        @Override
        public void run() {
            try {
                // Raises both the process priority and the Java priority of the executor's worker
                // thread, and both stay raised for later tasks on that thread.
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                for (int pageIndex : pages) {
                    if (cancelled)
                        return;
                    // Invalid indexes are skipped; after each page actually typeset, the task
                    // stops if the renderer is destroyed or a foreground layout is running.
                    if (document.isValidPage(pageIndex)) {

                        if (!bitmapCacheManager.isTypeset(document, pageIndex, typesetMode)) {
                            typesetPage(pageIndex);
                            if (destroyed || typesetting) return;
                        }
                    }
                }
                boolean hasTypeseted = false;
                // Up to five widening rounds in the prefetch direction; a round that typesets any
                // page ends the task, while a round that found every page already typeset lets the
                // next round reach one page farther.
                for (int i = 0; i < 5; i++) {
                    if (cancelled) return;
                    if (forward) {
                        // Forward example: last listed page 12 and current page 10 give min 14 in
                        // round 0, raised to 15, so pages 12 to 15 are checked; min never passes
                        // the last page of the document.
                        int min = pages.getLast() + 2 + i;
                        if (currentPageIndex + 5 > min)
                            min = currentPageIndex + 5;
                        if (min > document.getPageCount() - 1)
                            min = document.getPageCount() - 1;
                        for (int j = (int) pages.getLast(); j <= min; j++) {
                            // 提前终止预排版
                            if (destroyed || typesetting || cancelled) {
                                return;
                            }
                            if (document.isValidPage(j)) {
                                if (!bitmapCacheManager.isTypeset(document, j, typesetMode)) {
                                    typesetPage(j);
                                    hasTypeseted = true;
                                }
                            }
                        }
                    } else {
                        // Backward example: first listed page 8 and current page 10 give start 6
                        // in round 0, lowered to 5, so pages 8 down to 5 are checked; start never
                        // goes below 0.
                        int start = pages.getFirst() - 2 - i;
                        if (currentPageIndex - 5 < start) {
                            start = currentPageIndex - 5;
                        }
                        if (start < 0) start = 0;
                        for (int j = (int) pages.getFirst(); j >= start; j--) {
                            // 提前终止预排版
                            if (destroyed || typesetting || cancelled) {
                                return;
                            }

                            if (document.isValidPage(j)) {
                                if (!bitmapCacheManager.isTypeset(document, j, typesetMode)) {
                                    typesetPage(j);
                                    hasTypeseted = true;
                                }
                            }
                        }
                    }
                    if (hasTypeseted || cancelled) break;
                }
            } catch (Exception ex) {
                // An error ends the task; the stack trace is reported on another thread, and the
                // finally block still clears running.
                ex.printStackTrace();

                ThreadUtils.runAsync(() -> reportError(ex));
            } finally {
                running = false;
            }
        }

        /**
         * Sends the stack trace text through ApiClient.reportCrash.
         */
        private void reportError(Exception ex) {

            String erroMsg = ExceptionUtil.getStackTraceString(ex);
            ApiClient.reportCrash(erroMsg);
        }

        /**
         * Only sets the flag; the run loop sees it before the next page.
         */
        public void cancel() {
            this.cancelled = true;
        }
    }
}
