/*
 * Displays a PDF book as screen-high pages assembled from vertical slices of per-page typeset
 * images, and handles page turns, text selection and note input over them. open calls
 * startTypeset, which runs typesetInBackground on a worker to fill the first screen with
 * fillPageForward; showTypesetPages then stores it in currentPage and builds the neighbouring
 * screens. Turns (onFling, animateNextPage/animatePrevPage, jumpToNextPage/jumpToPrevPage) get
 * adjacent screens from buildNextPage/buildPrevPage, which link screens by "index_top" keys and
 * two small caches, while scheduleTypeset queues typesetting of nearby source pages on a
 * single-thread executor. drawPage paints either the current screen or, while animating, two
 * overlapping screens positioned by scrollX, which updateScroll advances from a Scroller. UI and
 * background threads share currentPage, the pending-turn fields and the caches, hence the atomics,
 * volatiles and synchronized builders.
 */
package app.render2;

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

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.base.BaseActivity;
import com.lanviza.xbreader.pdf.TypesetService;
import com.lanviza.xbreader.pdf.core.AI;
import com.lanviza.xbreader.pdf.core.PageTypesetter;
import com.lanviza.xbreader.pdf.ocrrender.TextHelper;
import com.lanviza.xbreader.pdf.reader.AbstractPDFRenderActivity;
import com.lanviza.xbreader.pdf.rlreader.RLReaderView;

import app.note.BookFileHelper;
import app.note.BitmapWriter;
import app.util.ClipboardUtil;
import app.note.DeviceUtils;
import app.note.FileUtils;
import app.util.CollectionUtil;
import app.note.NoteHelper;
import app.note.SlideAnimator;
import app.note.StringUtils;

import highlight.HighlightPanel;
import highlight.ListenerAdapter;

import analytics.ApiClient;

import app.pdf.PdfSettings;
import app.pdf.core.BookData;
import app.pdf.core.PageLayout;

import app.render.Annotation;
import app.render.AnnotationHit;
import app.render.LruCache2;

import app.reader.render.ValidityCache;

import app.storage.AppPaths;
import app.storage.ConfigPreferences;

import app.thread.ThreadUtils;
import document.DocumentRegistry;
import locks.BitmapLocks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;

/**
 * Owns one book's reading state. open must run before any paging method, since most of them
 * dereference document.
 */
public class RLRenderer {
    /**
     * Host view that supplies the context, the size and invalidation. Its context is cast to
     * Activity and to BaseActivity throughout.
     */
    private RLReaderView view;

    /**
     * Set by open. Page counts, file paths and typesetting all read it.
     */
    private BookData document;

    /**
     * The screen now shown. showTypesetPages sets it from a worker thread, while updateScroll and
     * the jump methods set it on input, hence an atomic reference.
     */
    private final AtomicReference<PageBitmap> currentPage = new AtomicReference<>();

    /**
     * Seeded from the system night UI mode in the constructor and passed to every PageBitmap and
     * to the typesetter.
     */
    public boolean nightMode = false;

    /**
     * X position of the slide edge while animating: prevPage's right-hand strip of this width is
     * drawn at the left. It is reset to 0 when a scroll finishes.
     */
    private int scrollX = 0;
    /**
     * Set once a fling has started a turn, so further onFling calls in the same gesture return
     * early. onSelectionStart clears it.
     */
    private boolean swipeInProgress = false;
    /**
     * Width of the edge shadow. Forward travel adds it so the shadow leaves the screen completely.
     */
    private int shadowWidth = 0;

    /**
     * viewHeight is the full drawing height, layoutHeight mirrors it, and pageViewHeight is the
     * content height left after paddings and option bars. The fill methods use pageViewHeight as
     * their budget.
     */
    private int viewHeight;
    private int layoutHeight;
    private int pageViewHeight;
    // the later of the two pages shown while sliding
    private PageBitmap nextPage;
    // the earlier of the two pages shown while sliding
    private PageBitmap prevPage;

    /**
     * Source page index of the last slice drawn by drawCurrentPage.
     */
    private int lastVisiblePage = 0;
    private PdfSettings settings;

    /**
     * Becomes true once a first screen is shown or its building failed. It is reset at the start
     * of each typesetting pass.
     */
    private final AtomicBoolean renderDone = new AtomicBoolean(false);

    /**
     * Source page a blocked turn is waiting on, or -1 when none. typesetPageOrFail clears it when
     * that page's task ends, and resumes building in the direction given by pendingForward.
     */
    private volatile int pendingPageIndex = -1;
    /**
     * true when the waiting turn goes forward (prefetchFrom), false when it goes backward
     * (prefetchFromPrev).
     */
    private volatile boolean pendingForward = false;

    /**
     * Runnable that redraws the battery level and re-posts itself every minute through
     * scheduleRefresh.
     */
    private Runnable refreshTask;

    /**
     * typesetFinished is polled by stopTypeset; typesetRunning marks a pass in progress. Both are
     * volatile because worker threads write them.
     */
    private volatile boolean typesetFinished = false;
    private volatile boolean typesetRunning = false;


    /**
     * Vertical gap counted after every slice when measuring how full a screen is. open multiplies
     * it by 4 when header/footer cropping is off.
     */
    private int gapPx;
    private Scroller scroller;
    /**
     * Single thread, so queued typeset tasks run one at a time in submission order.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Futures of prefetch typesetting tasks that cancelPendingTasks may cancel. Access is guarded
     * by taskLock.
     */
    private List<Future<?>> pendingTasks = new ArrayList<>();
    private final Object taskLock = new Object();

    /**
     * Source page of the first slice of the current screen. It is saved as the reading position
     * under READER_PAGE_NO plus the book key.
     */
    private int currentPageIndex=0;

    /**
     * Records which source pages are typeset for the current mode, so ensureTypeset can return
     * early.
     */
    private ValidityCache typesetCache = new ValidityCache();

    private BatteryManager batteryManager;

    /**
     * topPadding equals the status bar height and bottomPadding is 1.2 times that. For example,
     * 100 px gives 120 px.
     */
    private int topPadding;
    private int bottomPadding;
    /**
     * nextPageCache maps a screen's start key to that screen, and prevPageCache maps a screen's
     * start key to the screen before it. Each holds 4 entries; the builders fill them and read
     * them back.
     */
    private LruCache2 nextPageCache = new LruCache2(4);
    private LruCache2 prevPageCache = new LruCache2(4);
    private Paint paint = new Paint();
    private GradientDrawable shadowDrawable;
    /**
     * Selection and note overlay. Long-press, drag, popup and note input all go through it.
     */
    public SelectionOverlay annotations;
    private PageMarkOverlay pageOverlay;

    private int statusBarHeight;

    private Notifier notifier = new Notifier();

    /**
     * Once true, the refresh loop stops, typeset tasks return at once and refresh posts are
     * skipped.
     */
    public volatile boolean released = false;

    /**
     * When true and a page layout reports start/end rows other than -1, slices start and stop at
     * those rows instead of at 0 and the image height. Read per book in open, default on.
     */
    private boolean headerFooterEnabled = true;
    private PopupWindow selectionPopup = null;
    /**
     * 1 is normal reading and 2 is selection with the floating panel. view.setReaderMode is kept
     * in step.
     */
    private int selectionMode = 1;


    private View toolbarView;
    private EditText inputEdit;
    private View confirmButton;

    private ContentRenderer highlightsView;
    /**
     * Drives the refresh loop. release removes the callback and sets the handler to null.
     */
    private Handler handler = new Handler();

    /**
     * On each global layout, measures the keyboard as decor height minus the visible frame bottom
     * and uses it as the bottom margin of the container above it. In selection mode it reshows the
     * panel when the keyboard closes, and hides the panel when the height left above the keyboard
     * is below the panel origin plus 150 scaled units.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            Activity activity = (Activity) view.getContext();
            View treeContainer = activity.findViewById(R.id.F0);

            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            int screenHeight = activity.getWindow().getDecorView().getHeight();
            // Zero when no keyboard is shown, since the visible frame then reaches the decor
            // bottom.
            int keyboardHeight = screenHeight - r.bottom;
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) treeContainer.getLayoutParams();
            // Laid out again only when the keyboard height changed, or every layout would start another.
            boolean changed = layoutParams.bottomMargin != keyboardHeight;
            layoutParams.bottomMargin = keyboardHeight;

            if ( selectionMode == 2) {
                    if (keyboardHeight == 0) {
                        showPopup();
                    } else {
                        if (AppPaths.getScreenHeight() - keyboardHeight < (highlightPanel.getOriginY() + AppPaths.getDimensionValueE() * 150)) {
                            dismissPopup();
                        }
                    }
            }

            if (changed) {
                treeContainer.requestLayout();
            }
        }
    } ;

    /**
     * Where the running scroll ends: 1 leaves prevPage covering the screen, 2 slides prevPage off
     * to show nextPage. updateScroll commits the turn only when this equals scrollDirection.
     */
    private int animateTarget;

    /**
     * scrollX when the drag began. onFling during an animation adds the drag distance to it.
     */
    private int pageOffsetBase;
    /**
     * Blocks onFling. It is set for one second at the first or last screen and while a turn waits
     * for typesetting, and cleared by the prefetch methods or typesetPageOrFail.
     */
    private boolean pageBoundaryHit = false;

    /**
     * Typesetting mode. It takes part in file paths, cache validity and layout loading. open
     * reports the value 1 as OCR mode and any other value as original mode.
     */
    private int typesetMode;


    /**
     * Posts refreshTask once. refreshCurrent posts it again, so this forms a loop that runs until
     * release.
     */
    private void scheduleRefresh() {
        // 每60秒刷新一次
        handler.postDelayed(refreshTask, 60*1000);
    }

    /**
     * Redraws the battery percentage on the current screen when option four is on and no animation
     * runs, then keeps the loop going unless released.
     */
    private void refreshCurrent() {
        PageBitmap page = currentPage.get();
        if (page != null && !animating) {
            int progress = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            if (settings.getOptionFour()) {
                page.drawProgress(progress);
            }
        }
        if (!released) {
            scheduleRefresh();
        }
    }

    /**
     * Empty input shows a toast and keeps the toolbar open. Otherwise the note is committed and
     * the whole selection closes.
     */
    private void onConfirmAnnotation(final Activity activity, View v) {
        if (StringUtils.isEmpty(inputEdit.getText())) {
            Toast.makeText(activity, "请输入文字", Toast.LENGTH_SHORT).show();
            return;
        }
        annotations.commitNote(inputEdit.getText().toString());
        hideSelection();
    }

    public AnnotationHit getAnnotationAt(int x, int y) {
        return annotations.createNoteAt(x, y);
    }
    public int getLastVisiblePage() {
        return lastVisiblePage;
    }

    /**
     * Builds the layout before the view is measured. settings must load before the height fallback
     * and computeLayout, and the paddings must be set before computeLayout, because both read
     * them.
     */
    public RLRenderer(RLReaderView view) {

        this.view =view;
        nightMode = (view.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        refreshTask = new Runnable() {
                    @Override
                    public void run() {
                        refreshCurrent();
                    }
                };
        scrollX = 0;
        pendingPageIndex = -1;
        pendingForward = false;
        this.typesetFinished = false;
        this.typesetRunning = false;
        this.pendingTasks = new ArrayList<>();
        selectionPopup = null;
        selectionMode = 1;
        this.typesetDoneKeys =  new ConcurrentHashMap<>();
        scroller = new Scroller(view.getContext());
        statusBarHeight =0;
        statusBarHeight=DeviceUtils.getStatusBarHeight(view.getContext());
        settings = PdfSettings.load();
        viewHeight = view.getHeight();
        // The view usually has no height yet. The fallback uses the screen height, minus the
        // status bar when option one is on. For example, 2400 − 100 gives 2300.
        if(viewHeight<=0){
               if(settings.getOptionOne()) {
                   viewHeight = (int) (AppPaths.getScreenHeight() - statusBarHeight);
               }else  {
                   viewHeight = (int) AppPaths.getScreenHeight() ;
               }
        }
        // Clamped to 1 so later height arithmetic never starts from zero or a negative value.
        if(viewHeight <= 0)
               viewHeight = 1;

        layoutHeight = viewHeight;
        topPadding = (int) statusBarHeight;
        // With viewHeight 2300 and a 100 px status bar, computeLayout below gives 2300 − 120 − 100
        // = 2080 before option bars.
        bottomPadding = (int) (topPadding*1.2);
        shadowWidth = (int) (AppPaths.scaleDimension(15.0f));
        gapPx = (int) (AppPaths.getDimensionValueE()*10);
        computeLayout();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        // A translucent-black-to-transparent gradient drawn left to right just past the slide
        // edge.
        int[] colors = {0x44000000, 0x00000000};
        shadowDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        shadowDrawable.setGradientType(GradientDrawable.RECTANGLE);
        annotations = new SelectionOverlay();

        highlightsView = new ContentRenderer();
        pageOverlay = new PageMarkOverlay(view);
        Activity activity = (Activity) view.getContext();
        // Registered here and removed in release. Without that removal the decor view would keep
        // calling back into this renderer.
        activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);


        toolbarView = activity.findViewById(R.id.U5);
        inputEdit = toolbarView.findViewById(R.id.Q5);
        confirmButton = toolbarView.findViewById(R.id.f5);
        confirmButton.setOnClickListener(v -> {
            onConfirmAnnotation(activity, v);
        });
        // Mirrors every edit into the overlay, so clearing the text in hideInput also clears the
        // overlay's text.
        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                String text = !StringUtils.isEmpty(s) ? s.toString() : "";
                annotations.setText(text);
            }
        });
        batteryManager = activity.getSystemService(BatteryManager.class);
        typesetMode = view.getTypesetMode();
        // Starts the battery refresh loop.
        scheduleRefresh();
    }

    private HighlightPanel highlightPanel;
    /**
     * Enters selection mode at the pressed point. It is ignored if selection is already active,
     * and shows a toast when the overlay finds nothing selectable there.
     */
    public void onLongPress(int x, int y) {
        if(selectionMode==2) return ;

        if (!annotations.selectAt(x, y)) {
            Toast.makeText(AppPaths.getContext(), "当前页不支持复制、下划线等操作!", Toast.LENGTH_SHORT).show();
            return;
        }
        selectionMode = 2;
        // The panel sits 120 scaled units above the press. When that is off the top (y1 ≤ 0), it
        // goes 70 units below instead; for example, with a factor of 3 and y = 300, y1 = −60, so
        // the origin becomes 510.
        int y1 = (int) (y - (AppPaths.getDimensionValueE()*120));
        highlightPanel = new HighlightPanel(view.getContext(), R.layout.K0);
        highlightPanel.addListener(annotations);
        View floatingContainer = highlightPanel.createView();
        selectionPopup = new PopupWindow(floatingContainer, AppPaths.getScreenWidth(), (int) (AppPaths.getDimensionValueE()*135));
        if( y1 > 0){
            highlightPanel.setOrigin(x, (int) y1);
        } else {
            highlightPanel.setOrigin(x, (int) (AppPaths.getDimensionValueE()*70 + y));
        }
        // Each close-type action ends in resetSelection. The colour actions only redraw, so the
        // selection and panel stay open.
        highlightPanel.addListener(new ListenerAdapter() {

            // Returns to reading mode: it dismisses the panel, redraws and hides the keyboard and
            // toolbar.
            private void resetSelection() {
                selectionMode = 1;
                view.setReaderMode(1);
                selectionPopup.dismiss();
                view.postInvalidate();
                hideInput();
            }

            @Override
            public void onClose() {
                resetSelection();
            }
            @Override
            public void onSearch() {
                resetSelection();
            }
            // Uses the string AI.ocrPage returns for the first selected page and its rects.
            // Non-empty text is shown in the in-app web search panel. No page (-1) or no rects
            // gives a toast.
            @Override
            public void onDictionary() {
                int page = annotations.getFirstPage();
                List rects = annotations.collectRects();
                if(page != -1 && !CollectionUtil.isEmpty(rects)){
                    String text = AI.ocrPage(document , page, rects);
                    if(StringUtils.isNotEmpty(text)) {
                        showSearchResult(text);
                    }else{
                        Toast.makeText(view.getContext(), "OCR未能识别到文本", Toast.LENGTH_LONG).show();
                    }
                }else   {
                    Toast.makeText(view.getContext(), "未选中有效区域", Toast.LENGTH_SHORT).show();
                }
                annotations.onClose();
                resetSelection();
            }
            // Same text lookup as onDictionary, but the result is copied to the clipboard with a
            // confirmation toast.
            @Override
            public void onCopy() {
                int page = annotations.getFirstPage();
                List rects = annotations.collectRects();
                if(page != -1 && !CollectionUtil.isEmpty(rects)){
                    String text = AI.ocrPage(document , page, rects);
                    if(StringUtils.isNotEmpty(text)) {
                        Toast.makeText(view.getContext(), "复制成功", Toast.LENGTH_SHORT).show();
                        ClipboardUtil.copyToClipboard(text);
                    }else{
                        Toast.makeText(view.getContext(), "OCR未能识别到文本", Toast.LENGTH_LONG).show();
                    }
                }else   {
                    Toast.makeText(view.getContext(), "未选中有效区域", Toast.LENGTH_SHORT).show();
                }

                annotations.onClose();
                resetSelection();
            }

            // Saves an excerpt note through the hosting activity. The note is the selection's
            // stored note unless the typed input is strictly longer; for example, stored "ab" and
            // typed "abc" gives "abc".
            @Override
            public void onNote() {
                int page = annotations.getFirstPage();
                List rects = annotations.collectRects();
                if(page != -1 && !CollectionUtil.isEmpty(rects)){
                    String text = AI.ocrPage(document , page, rects);
                    if(StringUtils.isNotEmpty(text)) {
                        AbstractPDFRenderActivity renderActivity = (AbstractPDFRenderActivity) view.getContext();
                        Annotation selection = annotations.getCurrentSelection();
                        String note="";
                        if(selection !=null && StringUtils.isNotEmpty(selection.getNote())){
                            note = selection.getNote();
                        }

                        if(StringUtils.isNotEmpty(inputEdit.getText()) && inputEdit.getText().length()>note.length()){
                            note = inputEdit.getText().toString();
                        }
                        renderActivity.addExcerptNote(document.getBookName(), page, text, note);
                    }else{
                        Toast.makeText(view.getContext(), "OCR未能识别到文本", Toast.LENGTH_LONG).show();
                    }
                }else   {
                    Toast.makeText(view.getContext(), "未选中有效区域", Toast.LENGTH_SHORT).show();
                }
                annotations.onClose();
                resetSelection();
            }

            // Opens the note toolbar and requests the soft keyboard without closing the selection.
            // The layout listener then moves the container above the keyboard.
            @Override
            public void onThoughtColor(int color) {


                toolbarView.setVisibility(View.VISIBLE);
                inputEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager) toolbarView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(inputEdit, InputMethodManager.SHOW_IMPLICIT);
            }

            // The colour actions only request a redraw and close any note input. Applying the
            // style is left to the overlay, which listens on the same panel.
            @Override
            public void onHighlightColor(int color) {
                view.postInvalidate();
                hideInput();
            }

            @Override
            public void onUnderlineColor(int color) {
                view.postInvalidate();
                hideInput();
            }

            @Override
            public void onWavyLineColor(int color) {
                view.postInvalidate();
                hideInput();
            }
        });
        view.setReaderMode(2);
        view.invalidate();
        // A selection that already exists under the press is reflected in the panel. A type-3
        // selection also reopens its note for editing, with the cursor at the end of the text.
        Annotation founded = annotations.getCurrentSelection();
        if(founded != null){
            highlightPanel.onSelectionChanged(founded);
            if(founded.getType() == 3){
                toolbarView.setVisibility(View.VISIBLE);

                inputEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager) toolbarView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(inputEdit, InputMethodManager.SHOW_IMPLICIT);
                inputEdit.setText(founded.getNote());
                if(StringUtils.isNotEmpty(founded.getNote())){
                    inputEdit.setSelection(founded.getNote().length());
                }
            }
        }


        // Shown last, after the view is in mode 2 and the panel knows the selection.
        showPopup();
    }

    /**
     * Clears swipeInProgress so the new touch can start a turn. In selection mode it also picks
     * the handle nearest the point.
     */
    public void onSelectionStart(int x, int y) {
        swipeInProgress=false;
        if (selectionMode == 2) {
            annotations.pickHandle(x, y);
        }
    }

    /**
     * Moves the grabbed handle. The panel is hidden while the overlay reports the selection ready,
     * so it does not cover the drag.
     */
    public void onSelectionDrag(int x, int y) {
        if (selectionMode == 2) {
            annotations.moveHandle(x, y);
            if(annotations.isSelectionReady()){
                dismissPopup();
            }
            view.postInvalidate();
        }
    }

    /**
     * Readiness is read before finishDrag, so the panel reappears only when the selection was
     * ready during the drag.
     */
    public void onSelectionEnd(int x, int y) {
        if (selectionMode == 2) {
            boolean ready = annotations.isSelectionReady();
            annotations.finishDrag(x, y);
            if(ready){
                showPopup();
            }
            view.postInvalidate();
        }
    }

    public void dismissPopup() {
        if(selectionPopup != null){
            selectionPopup.dismiss();
        }
    }

    /**
     * Positions the panel relative to the selection handles. It does nothing without a popup or
     * panel, or when the activity is destroyed.
     */
    public void showPopup() {
        if (selectionPopup == null || highlightPanel ==null)
            return;
        if(view.getContext() ==null) return ;
        if(((Activity)view.getContext()).isDestroyed())
            return ;
        // Without handle positions the panel goes to its stored origin. Otherwise it tries above
        // the first handle, then below the second, then midway; for example, if the scaled 140 is
        // 420, y = 300 fails the first test.
        int[] handleYs = annotations.getHandleYs();
        if (handleYs == null) {
            selectionPopup.showAtLocation(view, Gravity.TOP, highlightPanel.getOriginX(), highlightPanel.getOriginY());
        } else {
            int y = handleYs[0];
            int y2 = handleYs[1];
            if (y - AppPaths.scaleDimension(140.0f) > 0) {
                highlightPanel.showDefaultPanel();
                selectionPopup.showAtLocation(view, Gravity.TOP, highlightPanel.getOriginX(), (int) (y - AppPaths.scaleDimension(140.0f)));
            } else if (y2+ AppPaths.scaleDimension(140.0f) < view.getHeight()) {
                highlightPanel.showColorPanel();
                selectionPopup.showAtLocation(view, Gravity.TOP, highlightPanel.getOriginX(), (int) (y2 + AppPaths.scaleDimension(25.0f) ));
            }else {
                // Neither side has room, so the panel is centred on the midpoint of the handles,
                // lifted by 40 scaled units.
                highlightPanel.showDefaultPanel();
                int originY = ((y+y2)/2) - (int) (AppPaths.scaleDimension(40.0f) ) ;
                selectionPopup.showAtLocation(view, Gravity.TOP, highlightPanel.getOriginX(), originY);
            }
            Annotation selection = annotations.getCurrentSelection();
            if (selection != null) {
                highlightPanel.onSelectionChanged(selection);

            }

        }
        highlightPanel.hideTranslateButton();
    }

    /**
     * Starts or continues a finger-driven turn. A drag to the right (moveX > downX) goes back and
     * a drag to the left goes forward. If the needed neighbour is not yet linked or typeset, it
     * queues typesetting instead and blocks flings.
     */
    public void onFling(int downX, int moveX) {
        // Mid-animation, the edge simply follows the finger from where the drag began.
        if (animating) {
            scrollX = pageOffsetBase + moveX - downX;
            view.postInvalidate();
            return;
        }
        if (pageBoundaryHit) {
            return;
        }
        if (swipeInProgress) {
            return;
        }
        PageBitmap current = currentPage.get();
        if (current == null)
            return;
        List segs = current.getSegments();
        if (CollectionUtil.isEmpty(segs)) return;
        // Backward: the current screen becomes nextPage underneath, and the earlier screen slides
        // in from the left as prevPage.
        if (moveX > downX) {
            long now = System.currentTimeMillis();
            if (isFirstPage(current)) {
                Toast.makeText(view.getContext(), "已经是第一页了", Toast.LENGTH_SHORT).show();
                pageBoundaryHit = true;
                ThreadUtils.postDelayed(() -> {
                    pageBoundaryHit = false;
                }, 1000L);
                return;
            }
            nextPage = current;
            int pendingIndex = -1;
            if(CollectionUtil.isNotEmpty(current.getSegments())){
                // Target is the source page before the first slice, floored at 0. For example,
                // first slice on page 10 gives pendingIndex 9 and a queue of [9, 8].
                final PageSegment segment = (PageSegment) nextPage.getSegments().get(0);
                pendingIndex = Math.max(segment.getIndex()-1, 0);
            }
            // An empty footer means the previous screen was never linked. That, or an untypeset
            // target page, stops the turn and queues the target page and the one before it.
            // pageBoundaryHit then blocks flings until typesetPageOrFail sees pendingPageIndex
            // finish. pendingForward false makes it rebuild backwards.
            if (StringUtils.isNullOrEmpty(nextPage.getFooter()) || (pendingIndex != -1 && !typesetCache.isCachedValid(document, pendingIndex, typesetMode))) {
                pageBoundaryHit = true;
                notifier.postMessage("请稍候...正在重排版PDF页面");
                this.pendingPageIndex = pendingIndex;
                this.pendingForward = false;
                LinkedList<Integer> pendingList = new LinkedList<>();
                int cur = pendingIndex;
                while (cur>=0 && cur> pendingIndex-2) {
                    pendingList.add(cur);
                    cur--;
                }
                scheduleTypeset(pendingList);
                return;
            }

            // The revealed width equals the drag distance. For example, a 200 px drag draws
            // prevPage's rightmost 200 px at the left.
            scrollDirection = 1;
            scrollX = moveX - downX;
            pageOffsetBase = 0;
            prevPage = buildPrevPage(nextPage);
            if (prevPage == null) {
                Toast.makeText(view.getContext(), "已经是第一页了", Toast.LENGTH_SHORT).show();
                return;
            }
            swipeInProgress = true;
            animating = true;
            view.postInvalidate();
            PageBitmap target = prevPage;
            // Built off the UI thread: the screens before the new one, plus typesetting of earlier
            // source pages.
            ThreadUtils.execute(() -> {
                prefetchPrev(target);
            });
        } else {
            // Forward: the current screen becomes prevPage on top and slides left to reveal the
            // following screen.
            if (isLastPage(current)) {
                Toast.makeText(view.getContext(), "已经是最后一页了", Toast.LENGTH_SHORT).show();
                pageBoundaryHit = true;
                ThreadUtils.postDelayed(() -> {
                    pageBoundaryHit = false;
                }, 1000L);
                return;
            }
            prevPage = current;
            int pendingIndex = -1;
            if(CollectionUtil.isNotEmpty(current.getSegments())){
                final PageSegment segment = (PageSegment) prevPage.getSegments().get(prevPage.getSegments().size()-1);
                // Target is the source page after the last slice, capped at the last page. The
                // queue holds it and the next one, for example [11, 12].
                pendingIndex =Math.min(segment.getIndex() + 1, document.getColumnCount()-1);
            }
            // An empty title means the following screen was never linked. That, or an untypeset
            // target, blocks the turn until typesetPageOrFail finishes pendingPageIndex, with
            // pendingForward true.
            if (StringUtils.isNullOrEmpty(prevPage.getTitle()) || (pendingIndex != -1 && !typesetCache.isCachedValid(document, pendingIndex, typesetMode))) {
                pageBoundaryHit = true;
                notifier.postMessage("请稍候...正在重排版PDF页面");
                this.pendingPageIndex = pendingIndex;
                this.pendingForward = true;
                LinkedList<Integer> pendingList = new LinkedList<>();
                int cur = pendingIndex;
                while (cur<document.getColumnCount() && cur< pendingIndex+2) {
                    pendingList.add(cur);
                    cur++;
                }
                scheduleTypeset(pendingList);
                return;
            }
            scrollDirection = 2;
            // prevPage starts nearly full width. For example, width 1080 and a 300 px drag give
            // scrollX 780, with the next screen visible in the right 300 px.
            scrollX = AppPaths.getScreenWidth() - (downX - moveX);
            pageOffsetBase = scrollX;
            nextPage = buildNextPage(prevPage);
            if (nextPage == null) {
                Toast.makeText(view.getContext(), "已经是最后一页了", Toast.LENGTH_SHORT).show();
                return;
            }
            swipeInProgress = true;
            animating = true;
            view.postInvalidate();
            PageBitmap target = nextPage;
            ThreadUtils.execute(() -> {

                prefetchNext(target);
            });
        }
        // Kept for startSnapAnimation's 20% threshold.
        touchDownX = downX;
    }

    /**
     * Animated forward turn without a drag, from full width to −shadowWidth over 1000 ms.
     * animateTarget 2 makes updateScroll commit it.
     */
    public void animateNextPage() {
        PageBitmap current = currentPage.get();
        if (current == null)
            return;
        if (isLastPage(current)) {
            Toast.makeText(view.getContext(), "已经是最后一页了", Toast.LENGTH_SHORT).show();
            pageBoundaryHit = true;
            ThreadUtils.postDelayed(() -> {
                pageBoundaryHit = false;
            }, 1000L);
            return;
        }

        prevPage = current;
        // No linked next screen yet: it blocks flings and shows progress. Clearing then relies on
        // a prefetch or a pending task finishing.
        if(StringUtils.isNullOrEmpty(current.getTitle())){
            pageBoundaryHit = true;
            Log.d("RLRenderer", "nextPage中断");
            notifier.postMessage("请稍候...正在重排版PDF页面");
            return;
        }


        scrollDirection = 2;
        scrollX = AppPaths.getScreenWidth();
        pageOffsetBase = scrollX;
        PageBitmap target = buildNextPage(prevPage);
        nextPage = target;
        if (target == null) {
            Toast.makeText(view.getContext(), "已经是最后一页了", Toast.LENGTH_SHORT).show();
            return;
        }
        animating = true;
        ThreadUtils.execute(() -> {
            prefetchNext(target);
        });
        animateTarget = 2;
        scroller.startScroll(scrollX, 0, -AppPaths.getScreenWidth() - shadowWidth, 0, 1000);
        view.postInvalidate();
    }

    /**
     * Animated backward turn: prevPage slides from 0 to full width over 1000 ms, and animateTarget
     * 1 commits it.
     */
    public void animatePrevPage() {
        PageBitmap current = currentPage.get();
        if (current == null)
            return;
        if (isFirstPage(current)) {
            Toast.makeText(view.getContext(), "已经是第一页了", Toast.LENGTH_SHORT).show();
            pageBoundaryHit = true;
            ThreadUtils.postDelayed(() -> {
                pageBoundaryHit = false;
            }, 1000L);
            return;
        }
        if(StringUtils.isNullOrEmpty(current.getFooter())){
            Log.d("RLRenderer", "prePage中断");
            notifier.postMessage("请稍候...正在重排版PDF页面");
            return;
        }

        nextPage = current;
        prevPage = buildPrevPage(nextPage);
        if (prevPage == null) {
            Toast.makeText(view.getContext(), "已经是第一页了", Toast.LENGTH_SHORT).show();
            return;
        }
        scrollDirection = 1;
        scrollX = 0;
        pageOffsetBase = 0;
        animating = true;
        PageBitmap target = nextPage;
        ThreadUtils.execute(() -> {
            prefetchPrev(target);
        });
        animateTarget = 1;
        scroller.startScroll(scrollX, 0, AppPaths.getScreenWidth(), 0, 1000);
        view.postInvalidate();
    }

    /**
     * Closes the selection and panel and returns to reading mode. It dereferences selectionPopup,
     * so a long-press must have created one first.
     */
    public void hideSelection() {
        annotations.onClose();
        selectionMode=1;
        view.setReaderMode(1);
        selectionPopup.dismiss();
        view.postInvalidate();
        hideInput();
    }

    /**
     * Rebuilds the first screen from startIndex on the calling thread, after clearing the screen
     * and typeset caches and cancelling queued tasks. The fill is the same as in
     * typesetInBackground, but with no tip dialog; reopenTypeset reaches it on a worker.
     */
    public void typesetAround(int startIndex, int mode) {

        typesetFinished = false;
        renderDone.set(false);
        currentPageIndex = startIndex;
        typesetRunning = true;
        typesetMode = mode;
        nextPageCache.clear();
        prevPageCache.clear();
        typesetCache.clear();
        annotations.setMode(mode);
        // Raises this thread's priority for the rest of its life, not just for this call.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
        List seedPages = new ArrayList<>();
        try {

            cancelPendingTasks();
            ensureTypeset(startIndex);
            int firstIndex = startIndex;
            boolean notFill= fillPageForward(seedPages,firstIndex, 0);

            if(!notFill &&  CollectionUtil.isNotEmpty(seedPages)){
                int totalPages = document.getColumnCount();
                int hopCovers = 3;
                int pageIndex = firstIndex;
                // Extends the screen across at most 3 source pages from firstIndex, typesetting
                // each as needed, until fillPageForward reports the screen full.
                while (pageIndex < totalPages && pageIndex < firstIndex+ hopCovers) {
                    PageSegment lastSeg = (PageSegment) seedPages.get(seedPages.size()-1);
                    int startTop = lastSeg.getBottom();
                    // The segment's width field holds the source image height (see
                    // fillPageForward). A slice ending there means that page is used up, so
                    // filling moves to the next page's top.
                    if(lastSeg.getWidth() == startTop){
                            pageIndex++;
                            startTop = 0;
                    }
                    if(pageIndex == totalPages) break;
                    if (!typesetCache.isCachedValid(document, pageIndex, mode)) {
                        ensureTypeset(pageIndex);
                    }
                    if(fillPageForward(seedPages,pageIndex, startTop)) break;
                    pageIndex++;
                }
            }

            // Shows whatever was collected, even a partly filled screen.
            showTypesetPages(seedPages);
        } catch (Throwable t) {
            t.printStackTrace();
            renderDone.set(true);
            view.postInvalidate();
        }finally {
            // The delayed refresh hides the progress message after the screen is posted, even when
            // building failed.
            ThreadUtils.postDelayed( ()-> notifier.postRefreshIfActive(), 500L);
            typesetRunning = false;
            typesetFinished = true;
        }
    }

    public int getCurrentPageIndex() {
        return currentPageIndex;
    }

    /**
     * Saves the reading position, stops the refresh loop and unregisters the layout listener.
     * Typeset tasks already queued see released and stop early.
     */
    public void release() {
        ConfigPreferences.putNumberPreference("READER_PAGE_NO"+ document.getBookKey(), currentPageIndex);
        released = true;
        if(handler !=null){
            handler.removeCallbacks(refreshTask);
            handler = null;
        }
        ((Activity) view.getContext()).getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Result paths already found valid, so isTypesetReady skips file checks for them. clearCaches
     * empties it.
     */
    private  Map<String, Boolean> typesetDoneKeys = new ConcurrentHashMap<>();
    /**
     * True when every listed page has a valid result file, and true for an empty list. The first
     * missing page returns false.
     */
    public boolean isTypesetReady(List<Integer> indexes) {
        for (Integer page : indexes) {
            String path = BookFileHelper.getOcrPagePath(document ,page);
            if(!typesetDoneKeys.containsKey(path)) {
                if(PageTypesetter.isValidResult(path)){
                    typesetDoneKeys.put(path, true);
                }else{
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Errors are printed only, since this runs on a worker with no caller to report to.
     */
    private void reopenTypeset() {
        try{
            typesetAround(currentPageIndex, typesetMode);
        }catch(Throwable t){
            t.printStackTrace();
        }
    }

    private void showRetypesetHint() {
        notifier.postMessage("正在重排版...");
    }

    /**
     * Posts a hint, then polls typesetFinished every 100 ms up to 100 times (about ten seconds),
     * before cancelling queued tasks and stopping TypesetService.
     */
    public void stopTypeset() {
        ThreadUtils.post( ()-> RLRenderer.this.showRetypesetHint());
        int wait=0;
        while (wait++<100 && !typesetFinished){
            ThreadUtils.sleep(100);
        }
        cancelPendingTasks();
        TypesetService.stop();
    }

    /**
     * Wraps the slices in a PageBitmap sized to the view, makes it current and redraws. It then
     * builds one screen in each direction without the second hop, each in its own try, so a
     * failure in one direction does not skip the other.
     */
    public void showTypesetPages(List pageSegs) {
        if(CollectionUtil.isEmpty(pageSegs)  ) return;
        int progress = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        PageBitmap page = new PageBitmap(this, pageSegs, viewHeight, bottomPadding, topPadding,
                document,
                settings, progress, nightMode ,  typesetMode);
        currentPage.set(page);
        Log.d("LRRenderer", "show_key:" + pageKey(page));


        renderDone.set(true);
        view.postInvalidate();
        try {
             prefetchFromPrev(page,false);
        } catch (Throwable t) {
             t.printStackTrace();
        }
        try {
            prefetchFrom(page,false);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Checks that a cached screen begins where a new next screen must start. offset 0 means the
     * page's content top, and a screen that starts at the top of pageIndex + 1 also matches.
     */
    private boolean isPageStartAt(PageBitmap page, int pageIndex, int offset) {
        if (page == null)
            return false;
        if (CollectionUtil.isEmpty(page.getSegments())) return false;
        PageSegment first = (PageSegment) page.getSegments().get(0);
        if (first.getIndex() == pageIndex) {
            if (offset == 0) {
                return isTopOfPage(first);
            }
            return first.getTop() == offset;
        }
        // Accepts the case where the previous screen ended exactly at the bottom of pageIndex, so
        // the next screen starts on the following page.
        return first.getIndex() == pageIndex + 1 && isTopOfPage(first);
    }

    /**
     * Mirror of isPageStartAt for the end of a cached previous screen. buildPrevPage passes −1 to
     * mean the bottom of the page.
     */
    private boolean isPageEndAt(PageBitmap page, int pageIndex, int offset) {
        if (page == null)
            return false;
        if (CollectionUtil.isEmpty(page.getSegments())) return false;
        PageSegment last = (PageSegment) page.getSegments().get(page.getSegments().size() - 1);
        if (last.getIndex() == pageIndex) {
            if (offset <= 0) {
                return isBottomOfPage(last);
            }
            return last.getBottom() == offset;
        }
        return last.getIndex() == pageIndex - 1 && isBottomOfPage(last);
    }

    /**
     * A slice starts at the top when it begins at row 0, or at the layout's start row when
     * cropping applies.
     */
    private boolean isTopOfPage(PageSegment segment) {
        int top = segment.getTop();
        if (top == 0) {
            return true;
        }
        PageLayout pageInfo = segment.getPageInfo();
        if (headerFooterEnabled && pageInfo != null && pageInfo.getStartIndex() == top) {
            return true;
        }
        return false;
    }

    /**
     * getWidth returns the source image height here, as set in the fill methods.
     */
    private boolean isBottomOfPage(PageSegment segment) {
        int bottom = segment.getBottom();
        int height = segment.getWidth();
        if (bottom == height) {
            return true;
        }
        PageLayout pageInfo = segment.getPageInfo();
        if (headerFooterEnabled && pageInfo != null && pageInfo.getEndIndex() == bottom) {
            return true;
        }
        return false;
    }

    /**
     * True only for a screen whose first slice is source page 0 at its content top: the layout
     * start row with cropping, otherwise row 0.
     */
    private boolean isFirstPage(PageBitmap page) {
        if (page == null)
            return false;
        if (CollectionUtil.isEmpty(page.getSegments())) return false;
        PageSegment first = (PageSegment) page.getSegments().get(0);
        boolean atTop = false;
        if (first.getIndex() == 0) {
            PageLayout pageInfo = first.getPageInfo();
            if (headerFooterEnabled && pageInfo.getStartIndex() != -1) {
                if (first.getTop() == pageInfo.getStartIndex()) {
                    atTop = true;
                }
            } else {
                if (first.getTop() == 0) {
                    atTop = true;
                }
            }
        }
        return atTop;
    }

    /**
     * True only for a screen whose last slice is the book's last page, ending at its content
     * bottom: the layout end row with cropping, otherwise the image height.
     */
    public boolean isLastPage(PageBitmap page) {
        if (page == null)
            return false;
        if (CollectionUtil.isEmpty(page.getSegments())) return false;
        PageSegment last = (PageSegment) page.getSegments().get(page.getSegments().size() - 1);
        boolean atBottom = false;
        if (last.getIndex() == document.getColumnCount() - 1) {
            PageLayout pageInfo = last.getPageInfo();
            if (headerFooterEnabled && pageInfo.getEndIndex() != -1) {
                if (last.getBottom() == pageInfo.getEndIndex()) {
                    atBottom = true;
                }
            } else {
                if (last.getBottom() == last.getWidth()) {
                    atBottom = true;
                }
            }
        }
        return atBottom;
    }

    /**
     * Appends one slice of startPage, beginning at startOffset, to the screen being built. It
     * returns true when the screen is full or nothing more fits, and false when the rest of the
     * page fitted and filling may continue.
     */
    private boolean fillPageForward(List seedPages, int startPage, int startOffset) {
        String path = BookFileHelper.getCleanPagePath(document, startPage,typesetMode);
        BitmapFactory.Options temp = new BitmapFactory.Options();
        temp.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Bounds-only decoding reads the image height without loading pixels.
        temp.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, temp);
        int pageHeight = temp.outHeight;
        PageLayout pageInfo = getMargins(startPage);
        int accHeight = 0;
        // Space used so far is each slice height plus gapPx. For example, one 1200 px slice with a
        // 30 px gap uses 1230.
        for (PageSegment seg : (List<PageSegment>) seedPages) {
            accHeight += seg.getHeight()+gapPx;
        }
        if (accHeight >= pageViewHeight) {
            return true;
        }
        int pageTop = startOffset;
        // A fresh page (offset 0) skips a header above the layout start row.
        if (pageTop == 0 && headerFooterEnabled && pageInfo.getStartIndex() != -1) {
            pageTop = pageInfo.getStartIndex();
        }
        PageSegment seg = new PageSegment();
        seg.setIndex(startPage);
        seg.setPageInfo(pageInfo);
        seg.setWidth(pageHeight);
        seg.setTop(pageTop);
        seg.setOffset(accHeight);
        // Height left on the page from pageTop, up to the layout end row when cropping applies.
        int bottom = pageHeight - pageTop;
        if (headerFooterEnabled && pageInfo.getEndIndex() != -1) {
            bottom = pageInfo.getEndIndex() - pageTop;
        }
        // Not all of it fits. For example, with budget 2000, used 1230 and pageTop 0, the cut
        // falls near row 770. It is moved by findBlockTop before use, and a cut at or above
        // pageTop adds nothing.
        if (accHeight + bottom >= pageViewHeight) {
            int cutTop = pageViewHeight - accHeight + pageTop;
            cutTop = NoteHelper.findBlockTop(cutTop, pageInfo,pageTop) ;
            int height = cutTop - pageTop;
            if (height <= 0) {
                return true;
            }
            seg.setHeight(height);
            seedPages.add(seg);
            return true;
        } else {
            if (headerFooterEnabled && pageInfo.getEndIndex() != -1) {
                bottom = pageInfo.getEndIndex() - pageTop;
            }
            if (bottom <= 0) {
                return true;
            }
            seg.setHeight(bottom);
            seedPages.add(seg);
        }
        return false;
    }

    /**
     * Prepends one slice of startPage ending at endOffset, filling the screen bottom-up. −1 means
     * the page's end (or the layout end row). It returns true once the screen is full.
     */
    private boolean fillPageBackward(List seedPages, int startPage, int endOffset) {
        String path = BookFileHelper.getCleanPagePath(document, startPage,typesetMode);
        PageLayout pageInfo = getMargins(startPage);
        BitmapFactory.Options temp = new BitmapFactory.Options();
        temp.inPreferredConfig = Bitmap.Config.ARGB_8888;
        temp.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, temp);
        int pageHeight = temp.outHeight;
        if (endOffset == -1) {
            endOffset = pageHeight;
        }
        if (endOffset == pageHeight) {
            if (headerFooterEnabled && pageInfo.getEndIndex() != -1) {
                endOffset = pageInfo.getEndIndex();
            }
        }
        // Free height is the budget minus each existing slice and gap.
        int free = pageViewHeight;
        for (int i = seedPages.size() - 1; i >= 0; i--) {
            free -= ((PageSegment) seedPages.get(i)).getHeight() +gapPx;
        }
        if (free <= 0) {
            return true;
        }
        PageSegment seg = new PageSegment();
        seg.setIndex(startPage);
        seg.setPageInfo(pageInfo);
        seg.setWidth(pageHeight);
        int drawable = endOffset;
        if( headerFooterEnabled && pageInfo.getStartIndex() != -1) {
            drawable = endOffset-pageInfo.getStartIndex();
        }
        // The whole drawable part fits, so the slice starts at the content top and is offset free
        // − drawable down the screen. Filling may continue on the page before.
        if (free > drawable) {
            if(headerFooterEnabled && pageInfo.getStartIndex() !=-1){
                seg.setTop(pageInfo.getStartIndex());
            }else{
                seg.setTop(0);
            }
            seg.setOffset(free-drawable);
            seg.setHeight(drawable);
            if (drawable <= 0) {
                return true;
            }
            seedPages.add(0, seg);
        } else {
            // Only the lower part fits. For example, free 800 with endOffset 1500 asks
            // findNextLineTop about row 700, and the slice runs from the returned row to 1500.
            int calcTop = NoteHelper.findNextLineTop( endOffset -free, pageInfo, endOffset);
            seg.setTop(calcTop);
            seg.setOffset(0);
            int h = endOffset - calcTop;
            seg.setHeight(h);
            if (h > 0) {
                seedPages.add(0, seg);
            }
            return true;
        }
        return false;
    }

    /**
     * Worker entry after a forward turn: builds two screens ahead and queues typesetting.
     */
    private void prefetchNext(PageBitmap page) {
        prefetchFrom(page, true);
    }

    /**
     * Builds the screen after page, and with submit also the one after that, so both land in the
     * caches. It then queues typesetting for up to 3 source pages past page's last slice; for
     * example, last page 10 in a 100-page book gives [11, 12, 13].
     */
    private void prefetchFrom(PageBitmap page  ,  boolean submit) {
        if (page == null)
            return;
        if (CollectionUtil.isEmpty(page.getSegments())) return;
        PageBitmap built = buildNextPage(page);
        if (built != null) {
            if (submit) {
                buildNextPage(built);
            }
        }

        // A fresh link exists now, so a blocked fling can proceed and the progress message is
        // hidden.
        if (pageBoundaryHit) {
            notifier.postRefreshIfActive();
            pageBoundaryHit = false;
        }
        LinkedList<Integer> pending = new LinkedList<>();
        List segs = page.getSegments();
        PageSegment last = (PageSegment) segs.get(segs.size() - 1);
        int pageIndex = last.getIndex() ;
        for (int j = pageIndex+1; j < document.getColumnCount() && j<pageIndex+4; j++) {
            pending.add(j);
        }
        if (CollectionUtil.isNotEmpty(pending)) {
            scheduleTypeset(pending);
        }
    }

    private void prefetchPrev(PageBitmap page) {
        prefetchFromPrev(page, true);
    }

    /**
     * Backward counterpart of prefetchFrom. It queues up to 3 source pages before the first slice;
     * for example, first page 10 gives [9, 8, 7].
     */
    private void prefetchFromPrev(PageBitmap page , boolean submit) {
        if (page == null)
            return;
        if (CollectionUtil.isEmpty(page.getSegments())) return;
        PageSegment first = (PageSegment) page.getSegments().get(0);
        PageBitmap next = buildPrevPage(page);
        if (next != null) {
            if (submit) {
                buildPrevPage(next);
            }
        }

        if (pageBoundaryHit) {
            notifier.postRefreshIfActive();
            pageBoundaryHit = false;
        }
        LinkedList<Integer> pending = new LinkedList<>();
        int firstIndex = first.getIndex();
        for (int j = firstIndex -1; j >=0 && j>firstIndex-1-3; j--) {
            pending.add(j);
        }
        if (CollectionUtil.isNotEmpty(pending)) {
            scheduleTypeset(pending);
        }
    }

    /**
     * Executor task for one source page: it typesets the page if needed, skipping invalid indexes.
     * The finally block releases a turn waiting on this page even when typesetting throws. It
     * rebuilds links in the waiting direction, hides progress and unblocks flings.
     */
    private void typesetPageOrFail(int page) {
        if (released) {
            return;
        }
        try {
            if(document.isValidPage(page)  ) {
                if (!typesetCache.isCachedValid(document, page, typesetMode)) {
                    ensureTypeset(page);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (page == pendingPageIndex) {
                pendingPageIndex = -1;
                try {
                    PageBitmap current = currentPage.get();
                    if (current != null) {
                        if (pendingForward) {
                            prefetchFrom(current,  false);
                        } else {
                            prefetchFromPrev(current, false);
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                notifier.postRefreshIfActive();
                pageBoundaryHit = false;
            }
        }
    }

    /**
     * Moves the work to a ThreadUtils worker, because typesetAndSubmit may wait for earlier tasks
     * under the lock.
     */
    private void scheduleTypeset(LinkedList<Integer> indexes) {
        ThreadUtils.execute(() -> {
            typesetAndSubmit(indexes);
        });
    }

    /**
     * Replaces earlier prefetch requests with this list. TypesetService starts only when some page
     * lacks a result file.
     */
    private void typesetAndSubmit(LinkedList<Integer> indexes) {
        if (CollectionUtil.isNotEmpty(indexes)) {
            // The reading position is saved on each request.
            ConfigPreferences.putNumberPreference("READER_PAGE_NO"+ document.getBookKey(), currentPageIndex);
            synchronized (taskLock) {
                cancelPendingTasks();
                boolean ready = isTypesetReady(indexes);
                if (ready) {
                    TypesetService.stop();
                } else {
                    TypesetService.start();
                }

                for (Integer page : indexes) {
                    if(released) return;
                    Future<?> future = executor.submit(() -> typesetPageOrFail(page));
                    // The pending page's future is kept out of pendingTasks, so a later cancel
                    // cannot drop it and the blocked turn is always released.
                    if(page != pendingPageIndex){
                        pendingTasks.add(future);
                    }
                }
            }
        }
    }

    /**
     * Cancels queued prefetch tasks without interrupting a running one, waits on those neither
     * cancelled nor done, then forgets all of them.
     */
    private void cancelPendingTasks() {
        synchronized (taskLock) {
            if (!pendingTasks.isEmpty()) {
                Iterator<Future<?>> it = pendingTasks.iterator();
                while (it.hasNext()) {
                    Future<?> future = it.next();
                    if (!future.isCancelled() && !future.isDone()) {
                        future.cancel(false);
                    }
                }
                // give running tasks up to 200 rounds to finish
                for (int waitLoop = 0; waitLoop < 200; waitLoop++) {
                    for (Future<?> future : pendingTasks) {
                        if (!future.isCancelled() && !future.isDone()) {
                            ThreadUtils.sleep(100);
                            break;
                        }
                    }
                }
                pendingTasks.clear();
            }
        }
    }

    /**
     * Binds the book and its overlays, reads the per-book header/footer setting, reports the open
     * action with mode, page count and start page, then starts typesetting.
     */
    public void open(final BookData doc, int startPage, int typesetMode) {
        this.document = doc;
        this.typesetMode = typesetMode;
        annotations.setDocument(doc, typesetMode);
        highlightsView.configure(doc);
        headerFooterEnabled = ConfigPreferences.getIntPreferenceOrDefault("HEADER_FOOTER_KEY_" + doc.getBookKey(), 1)==1;
        // Without header/footer cropping, slices are separated by a wider gap.
        if(!headerFooterEnabled){
            gapPx *= 4 ;
        }
        pageOverlay.setSettings(doc);
        ApiClient.reportAction(  "覆盖阅读-"+(typesetMode==1? "OCR模式" :"原版模式")+"："+ doc.getBookName() +"共"+doc.getColumnCount()+"页 第"+startPage+"页" );

        startTypeset(startPage,typesetMode);
    }

    /**
     * Shows a progress message and sets a document typeface in mode 1 (cleared otherwise). It then
     * runs the first-screen typesetting on a worker, so this returns at once.
     */
    public void startTypeset(int startPage, int typesetMode) {
        renderDone.set(false);
        typesetFinished=false;
        currentPageIndex = startPage;
        typesetRunning = true;
        this.typesetMode = typesetMode;
        notifier.postMessage("正在排版，请耐心等候一会...");
        TypesetService.start();
        if (typesetMode == 1) {
            TextHelper.setTypeface(document);
        }else{
            TextHelper.clearTypeface();
        }
        ThreadUtils.execute(() -> {
            typesetInBackground(startPage, typesetMode);
        });
        typesetFinished=  true;
    }

    /**
     * Worker body for the first screen: the same fill as typesetAround, but without clearing
     * caches.
     */
    private void typesetInBackground(int startIndex, int mode) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
        try {
            int firstIndex = startIndex;
            List seedPages = new ArrayList<>();
            cancelPendingTasks();
            ensureTypeset(firstIndex);
            boolean notFill= fillPageForward(seedPages,firstIndex, 0);

            if(!notFill &&  CollectionUtil.isNotEmpty(seedPages)){
                int totalPages = document.getColumnCount();
                int hopCovers = 3;
                int pageIndex = firstIndex;
                while (pageIndex < totalPages && pageIndex < firstIndex+ hopCovers) {
                    PageSegment lastSeg = (PageSegment) seedPages.get(seedPages.size()-1);
                    int startTop = lastSeg.getBottom();
                    if(lastSeg.getWidth() == startTop){
                        pageIndex++;
                        startTop = 0;
                    }
                    if(pageIndex == totalPages) break;
                    if (!typesetCache.isCachedValid(document, pageIndex, mode)) {
                        ensureTypeset(pageIndex);
                    }
                    if(fillPageForward(seedPages,pageIndex, startTop)) break;
                    pageIndex++;
                }
            }

            showTypesetPages(seedPages);

        } catch (Throwable t) {
            t.printStackTrace();
            renderDone.set(true);
            view.postInvalidate();
        } finally {
            ThreadUtils.postDelayed( ()->notifier.postRefreshIfActive(), 500L);
            // The tip dialog is posted 550 ms after the end, just after the 500 ms refresh that
            // hides the progress message.
            ThreadUtils.postDelayedUi( ()->RLRenderer.this.showTipDialog(), 550L);
            typesetRunning = false;
        }
    }

    /**
     * Advances the scroll one step per call. When the scroll finishes, the target screen becomes
     * current only if animateTarget matches scrollDirection. A rolled-back swipe therefore leaves
     * the current screen as it was.
     */
    public void updateScroll() {
        if (scroller.computeScrollOffset()) {
            scrollX = scroller.getCurrX();
            if (scroller.isFinished()) {
                animating = false;
                // Direction 1 commits prevPage (backward) and direction 2 commits nextPage
                // (forward).
                if (animateTarget == scrollDirection) {
                    PageBitmap target = null;
                    if (scrollDirection == 1) {
                        target = prevPage;
                    } else {
                        target = nextPage;
                    }
                    if (target != null) {
                        currentPage.set(target);
                        Log.d("LRRenderer", "show_key:" + pageKey(target));


                    }
                }
                // The reading position follows the first slice of whichever screen is now shown.
                PageBitmap fresh = currentPage.get();
                if(fresh !=null) {
                    List segs = fresh.getSegments();
                    if (CollectionUtil.isNotEmpty(segs)) {
                        PageSegment firstSeg = (PageSegment) segs.get(0);
                        currentPageIndex = firstSeg.getIndex();

                    }
                }
                scrollX = 0;
            }
            view.postInvalidate();
        }
    }

    /**
     * X where the turning drag began, recorded by onFling.
     */
    private int  touchDownX;

    /**
     * Same "index_top" format as the cache keys. For example, page 12 sliced from row 340 gives
     * "12_340".
     */
    private String pageKey(PageBitmap page) {
        if(page !=null && !CollectionUtil.isEmpty(page.getSegments())){
            PageSegment seg = (PageSegment) page.getSegments().get(0);
            return seg.getIndex()+"_"+ seg.getTop();
        }
        return "null";
    }

    /**
     * 1 for a backward turn and 2 for a forward one. It is set when a turn begins.
     */
    private int scrollDirection;
    /**
     * While true, drawPage paints the two sliding screens and refreshCurrent skips the battery
     * redraw.
     */
    private boolean animating = false;

    public boolean isAnimating() {
        return animating;
    }

    /**
     * Ignores non-positive or unchanged heights. A full retypeset is started only when the
     * previous height was not positive and a book is open.
     */
    public void setViewHeight(int height) {
        if (height > 0 && height != viewHeight) {
            boolean needInit = viewHeight <= 0;
            viewHeight = height;
            layoutHeight = height;
            computeLayout();
            if (needInit && document != null) {
                nextPageCache.clear();
                prevPageCache.clear();
                ThreadUtils.execute(() -> {
                    reopenTypeset();
                });
            }
        }
    }

    /**
     * Content budget = height − paddings − 20 scaled units for option three − 20 more for option
     * four or five. For example, 2300 − 120 − 100 = 2080 before those.
     */
    private void computeLayout() {
        pageViewHeight = layoutHeight - bottomPadding - topPadding;

        if (settings.getOptionThree()) {
            pageViewHeight -= AppPaths.scaleDimension(20.0f);
        }
        if (settings.getOptionFour() ||settings.getOptionFive()) {
            pageViewHeight -= AppPaths.scaleDimension(20.0f);
        }
    }

    /**
     * Fills the status bar strip with the white paint first, then the page content.
     */
    public void drawPage(Canvas canvas) {
        Rect statusRect = new Rect(0, 0, AppPaths.getScreenWidth(), statusBarHeight );
        canvas.drawRect(statusRect, paint);
        if (animating) {
            drawScrolling(canvas);
        } else {
            drawCurrentPage(canvas);
        }
    }

    /**
     * Draws the current screen bitmap, then the selection, highlight and mark layers with no
     * shift. A recycled or missing bitmap draws nothing.
     */
    private void drawCurrentPage(Canvas canvas) {
        PageBitmap page = currentPage.get();
        if (page == null)
            return;
        if (CollectionUtil.isEmpty(page.getSegments())) return;
        PageSegment last = (PageSegment) page.getSegments().get(page.getSegments().size() - 1);
        lastVisiblePage = last.getIndex();

        int progress = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        if (settings.getOptionFour()) {
            page.drawProgress(progress);
        }
        Bitmap bmp = page.getBitmap();
        if (bmp != null && !bmp.isRecycled()) {
            canvas.drawBitmap(bmp, 0, 0, paint);
            annotations.drawLayout(canvas, 0, page);
            highlightsView.draw(canvas, 0, page);
            pageOverlay.drawMarks(canvas, 0, page);
        }
    }

    /**
     * Layouts keyed by page index only; clearCaches drops them.
     */
    private LruCache2 marginCache = new LruCache2(8);

    /**
     * Loads the page layout once per index through NoteHelper and caches it, with 8 entries.
     */
    private PageLayout getMargins(int pageIndex) {
        String cacheKey = "_" + pageIndex;
        PageLayout cached = (PageLayout) marginCache.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        PageLayout info = NoteHelper.loadLayout(document, pageIndex, typesetMode==1);
        marginCache.put(cacheKey, info);
        return info;

    }

    /**
     * nextPage is drawn full-screen underneath. prevPage's right-hand strip of width scrollX is
     * drawn at the left over it, with the shadow just past its edge.
     */
    private void drawScrolling(Canvas canvas) {
        if (nextPage != null) {
            Bitmap bmp = nextPage.getBitmap();
            if (bmp != null && !bmp.isRecycled()) {
                canvas.drawBitmap(bmp, 0, 0, paint);
                annotations.drawLayout(canvas, 0, nextPage);
                highlightsView.draw(canvas, 0, nextPage);
                pageOverlay.drawMarks(canvas, 0, nextPage);
            }

        }
        if (prevPage != null) {
            Bitmap bmp = prevPage.getBitmap();
            if (bmp != null && !bmp.isRecycled()) {
                // For example, width 1080 and scrollX 780 copy source x 300–1080 to 0–780. The
                // overlays get 300 as their shift.
                Rect src = new Rect(AppPaths.getScreenWidth() - scrollX, 0, AppPaths.getScreenWidth(), viewHeight);
                Rect dst = new Rect(0, 0, scrollX, viewHeight);
                canvas.drawBitmap(bmp, src, dst, paint);
                shadowDrawable.setBounds(scrollX, 0, scrollX + shadowWidth, viewHeight);
                shadowDrawable.draw(canvas);
                annotations.drawLayout(canvas, AppPaths.getScreenWidth()-scrollX, prevPage);
                highlightsView.draw(canvas,  AppPaths.getScreenWidth()-scrollX, prevPage);
                pageOverlay.drawMarks(canvas,  AppPaths.getScreenWidth()-scrollX, prevPage);
            }
        }

    }

    /**
     * Builds the screen following current, continuing after its last slice. It is synchronized
     * because the UI thread and prefetch workers call it and it changes shared links and caches.
     * It returns null when nothing remains.
     */
    private synchronized PageBitmap buildNextPage(PageBitmap current) {
        List seedPages = new ArrayList<>();
        final List segments = current.getSegments();
        final PageSegment segment = (PageSegment) segments.get(segments.size()-1);
        int startPage = segment.getIndex();
        int startTop = segment.getBottom();
        // The last slice ends its page when it reaches the layout end row (with cropping) or the
        // image height. Building then starts at the top of the next page.
        boolean atBottom = segment.getWidth() == startTop;
        if (headerFooterEnabled && segment.getPageInfo().getEndIndex() != -1
                ? segment.getPageInfo().getEndIndex() == startTop : atBottom) {
            startPage++;
            startTop = 0;
        }
        // A title is the start key of an already linked following screen. It is reused only if it
        // still starts at the computed point.
        if (StringUtils.isNotEmpty(current.getTitle())) {
            PageBitmap assigned = (PageBitmap) nextPageCache.get(current.getTitle());
            if (assigned != null) {
                if (isPageStartAt(assigned, startPage, startTop)) {
                    return assigned;
                }
            }
        }
        // Fills page after page, typesetting each as needed, until the screen is full or the book
        // ends. Only the first page starts mid-page.
        for (int pageIndex = startPage; pageIndex < document.getColumnCount(); pageIndex++) {
            if (!typesetCache.isCachedValid(document, pageIndex, typesetMode)) {
                ensureTypeset(pageIndex);
            }
            boolean notFill=   fillPageForward(seedPages, pageIndex, pageIndex == startPage ? startTop : 0) ;
            if(notFill) break;
            if (CollectionUtil.isNotEmpty(seedPages)) {
                PageSegment last = (PageSegment) seedPages.get(seedPages.size() - 1);
                startTop = last.getBottom();
                // A fully used page makes the next one start at row 0.
                if(last.getWidth() == last.getBottom()){
                    startTop = 0;
                }else{
                    if(headerFooterEnabled && last.getPageInfo().getEndIndex() != -1){
                        if(last.getPageInfo().getEndIndex()==last.getBottom()){
                            startTop =0;
                        }
                    }
                }

            }
        }
        if (CollectionUtil.isEmpty(seedPages)) return null;
        int progress = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        PageBitmap buildNext = new PageBitmap(this, seedPages, viewHeight, bottomPadding, topPadding,
                document,
                settings, progress, nightMode ,  typesetMode);
        final  PageSegment segment1 = (PageSegment) seedPages.get(0);
        String key = segment1.getIndex() + "_" + segment1.getTop();
        Log.d("LRRenderer", "next_key:" + key);
        // Links the pair: current's title and the new screen's footer both hold the new screen's
        // start key, which is also its key in both caches.
        current.setTitle(key);
        nextPageCache.put(key, buildNext);
        buildNext.setFooter(key);
        prevPageCache.put(key, current);
        return buildNext;
    }

    /**
     * Builds the screen before current, filling upward from above its first slice. startBottom −1
     * stands for the whole previous page. It returns null when nothing fits.
     */
    private synchronized PageBitmap buildPrevPage(PageBitmap current) {
        List seedPages = new ArrayList<>();
        PageSegment first = (PageSegment) current.getSegments().get(0);
        int startPage = first.getIndex();
        int startBottom = first.getTop();
        // A first slice at the content top means the earlier screen ends at the bottom of the page
        // before.
        boolean atTop = startBottom == 0;
        if (headerFooterEnabled && first.getPageInfo().getStartIndex() != -1
                ? startBottom == first.getPageInfo().getStartIndex() : atTop) {
            startPage--;
            startBottom = -1;
        }
        // A footer is current's own start key, under which prevPageCache keeps the screen before
        // it.
        if (current.getFooter() != null) {
            PageBitmap assigned = (PageBitmap) prevPageCache.get(current.getFooter());
            if (assigned != null) {
                if (isPageEndAt(assigned, startPage, startBottom)) {
                    return assigned;
                }
            }
        }

        // Walks back page by page until the screen is full or page 0 is used. Each earlier page is
        // filled to its bottom.
        for (int pageIndex = startPage; pageIndex >= 0; pageIndex--) {
            if (!typesetCache.isCachedValid(document, pageIndex, typesetMode)) {
                ensureTypeset(pageIndex);
            }
            boolean notFill=fillPageBackward(seedPages, pageIndex, startBottom);
            if(notFill) break;
            if (CollectionUtil.isNotEmpty(seedPages)) {
                PageSegment last = (PageSegment) seedPages.get(0);
                // The next page up ends where this slice began, or at its bottom (−1) when this
                // slice started at the top.
                startBottom = last.getTop();
                if(startBottom == 0){
                    startBottom = -1;
                }else{
                    if(headerFooterEnabled && last.getPageInfo().getStartIndex() != -1){
                        if(last.getPageInfo().getStartIndex()==last.getTop()){
                            startBottom =-1;
                        }
                    }
                }
            }

        }
        if (CollectionUtil.isEmpty(seedPages)) return null;
        int progress = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        PageBitmap buildNext = new PageBitmap(this, seedPages, viewHeight, bottomPadding, topPadding,

                document,
                settings, progress, nightMode ,  typesetMode);
        // keyed by where the current page starts
        String key = first.getIndex() + "_" + first.getTop();
        Log.d("LRRenderer", "pre_key:" + key);
        // Links the pair: current's footer and the new screen's title both hold current's start
        // key.
        current.setFooter(key);
        prevPageCache.put(key, buildNext);
        buildNext.setTitle(key);
        return buildNext;
    }

    /**
     * Makes sure the clean page image for page exists in the current mode, then marks it cached.
     * Pages below getPageStyle for which AI.isCatalogPage is true are handled apart; all others go
     * through PageTypesetter.
     */
    private void ensureTypeset(int page) {
        if (typesetCache.isCachedValid(document, page, typesetMode))
            return;
        if (page < document.getPageStyle()) {
            boolean catalogPage;
            // The registry entry is released in finally so a failing check cannot leave it held.
            try {
                catalogPage = AI.isCatalogPage(DocumentRegistry.acquire(document).getHandle(), page);
            } finally {
                DocumentRegistry.release(document);
            }
            if (catalogPage) {
                // such pages are shown as the original page image scaled to screen width
                Lock lock = BitmapLocks.getImageLock().writeLock();
                        lock.lock();
                        try {
                            if(!FileUtils.fileExists(BookFileHelper.getCleanPagePath(document, page ,typesetMode))) {
                                final Bitmap bitmap = BitmapFactory.decodeFile(  BookFileHelper.ensurePageImage(document , page));
                                // Height kept in proportion to width: 1600×2400 to width 1080
                                // divides by about 1.481, giving about 1620.
                                final int targetHeight = (int) (bitmap.getHeight() / ((float) bitmap.getWidth() / AppPaths.getScreenWidth()));
                                Bitmap scaled = BitmapWriter.scale(bitmap,AppPaths.getScreenWidth(), targetHeight);
                                BitmapWriter.save(scaled,     BookFileHelper.getCleanPagePath(document, page ,typesetMode));
                            }
                        } finally {
                            lock.unlock();
                        }
                ThreadUtils.sleep(60);
                typesetCache.markCached(document, page);
                return;
            }
        }
        // Prefers the OCR result, then a patch JSON. TypesetService runs only when neither is
        // valid.
        String xmlPath = BookFileHelper.getOcrPagePath(document, page);
        if (PageTypesetter.isValidResult(xmlPath)) {
            TypesetService.stop();
        }else if(PageTypesetter.isValidResult(BookFileHelper.getPatchJsonPath(document, page))){
            xmlPath = BookFileHelper.getPatchJsonPath(document, page);
            TypesetService.stop();
        }else{
            TypesetService.start();
        }
        // Renders with the chosen result path, then waits 60 ms before marking the page cached.
        PageTypesetter.typesetAndRender( document, page, nightMode ,  typesetMode==1, xmlPath);
        ThreadUtils.sleep(60);
        typesetCache.markCached(document, page);
    }

    public void invalidateView() {
        view.postInvalidate();
    }

    /**
     * Sends progress messages and refreshes to the main thread, so workers can report state.
     */
    private class Notifier {

        synchronized void postMessage(final String message) {
            ThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    showMessage(message);
                }
            });
        }

        private void showMessage(String message) {
            BaseActivity activity = ((BaseActivity) view.getContext());
            activity.showProgress(message);
        }

        /**
         * Skipped after release. Otherwise it hides progress and redraws the view.
         */
        public synchronized void postRefreshIfActive() {
            if (!released) {
                ThreadUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshUi();
                    }
                });
            }
        }

        private void refreshUi() {
            View v = view;
            if(v != null && v.getContext() != null) {
                ((BaseActivity) view.getContext()).dismissProgress();
                view.invalidate();
            }
        }
    }

    /**
     * Closes the keyboard and note toolbar. Clearing the text also resets the overlay text through
     * the watcher.
     */
    private void hideInput() {
        InputMethodManager imm = (InputMethodManager) toolbarView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(toolbarView.getWindowToken(), 0);
        toolbarView.setVisibility(View.GONE);
        inputEdit.setText("");
    }

    /**
     * Opens the search panel, slides it in over 300 ms and loads a web search for the URI-encoded
     * text.
     */
    private void showSearchResult(String text) {
        Activity activity = (Activity) view.getContext();
        WebView webView = activity.findViewById(R.id.P6);
        activity.findViewById(R.id.S6).setVisibility(View.VISIBLE);
        View viewById = activity.findViewById(R.id.R6);
        SlideAnimator.getInstance().slideInFromBottom(viewById, 300L);
        String encode = Uri.encode(text);
        webView.loadUrl("https://www.baidu.com/s?word=" + encode);
    }

    /**
     * Shown while the stored tip flag is "0". The second listener stores "1" so later calls skip
     * the dialog.
     */
    private void showTipDialog() {
        if (ConfigPreferences.getPreferenceOrDefault("XB_LR_RENDERER_SHOW_TIPS_2_", "0").equals("0")) {
            ((BaseActivity) view.getContext()).showDialogWithButtons("提示", "1、点击页面底部翻页，点击页面中间部分调出底部菜单\n"+
                    "2、长按文字可以标注下划线和波浪线并且可以复制文字！", (DialogInterface.OnClickListener) null, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ConfigPreferences.putPreference("XB_LR_RENDERER_SHOW_TIPS_2_", "1");
                }
            }, "关闭", "不再提示");
        }
    }

    /**
     * Drops all screens, layouts, typeset marks, the selection and the memo of ready result files,
     * so the next build re-reads everything.
     */
    public void clearCaches() {

        nextPageCache.clear();
        prevPageCache.clear();
        marginCache.clear();
        typesetCache.clear();
        annotations.clearSelection();
        typesetDoneKeys.clear();
    }

    /**
     * Switches to the previous screen immediately, without animation, then prefetches further
     * back. A missing footer only shows progress.
     */
    public void jumpToPrevPage() {
        PageBitmap current = currentPage.get();
        if (current == null)
            return;
        if (isFirstPage(current)) {
            Toast.makeText(view.getContext(), "已经是第一页了", Toast.LENGTH_SHORT).show();
            pageBoundaryHit = true;
            ThreadUtils.postDelayed(() -> {
                pageBoundaryHit = false;
            }, 1000L);
            return;
        }
        if (StringUtils.isNullOrEmpty(current.getFooter())) {
            notifier.postMessage("请稍候...正在重排版PDF页面");
            return;
        }
        PageBitmap built = buildPrevPage(current);
        if (built == null) {
            Toast.makeText(view.getContext(), "已经是第一页了", Toast.LENGTH_SHORT).show();
            return;
        }
        currentPage.set(built);
        ThreadUtils.execute(() -> {
            prefetchPrev(built);
        });
        view.invalidate();
    }

    /**
     * Immediate forward switch, then further forward prefetching. A missing title only shows
     * progress.
     */
    public void jumpToNextPage() {
        PageBitmap current = currentPage.get();
        if (current == null)
            return;
        if (isLastPage(current)) {
            Toast.makeText(view.getContext(), "已经是最后一页了", Toast.LENGTH_SHORT).show();
            pageBoundaryHit = true;
            ThreadUtils.postDelayed(() -> {
                pageBoundaryHit = false;
            }, 1000L);
            return;
        }
        if (StringUtils.isNullOrEmpty(current.getTitle())) {
            notifier.postMessage("请稍候...正在重排版PDF页面");
            return;
        }
        PageBitmap built = buildNextPage(current);
        if (built == null) {
            Toast.makeText(view.getContext(), "已经是最后一页了", Toast.LENGTH_SHORT).show();
            return;
        }
        currentPage.set(built);
        ThreadUtils.execute(() -> {
            prefetchNext(built);
        });
        view.invalidate();
    }

    /**
     * On release of a drag, chooses whether to finish the turn: more than 20% of the width commits
     * it, otherwise it rolls back. For example, at 1080 px a 216 px drag is needed.
     */
    public void startSnapAnimation(int moveX) {
        if (!animating)
            return;
        if (scrollDirection == 2) {
            // In a forward turn, the leftward drag distance is compared.
            if (touchDownX - moveX > AppPaths.getScreenWidth() * 0.2) {
                animateTarget = 2;
            } else {
                animateTarget = 1;
            }
        } else if (scrollDirection == 1) {
            if (moveX - touchDownX > AppPaths.getScreenWidth() * 0.2) {
                animateTarget = 1;
            } else {
                animateTarget = 2;
            }
        }
        // Duration is proportional to the distance left. For example, target 1 from scrollX 780
        // moves 300 px in about 277 ms.
        int duration = 0;
        int distance = 0;
        if (animateTarget == 1) {
            distance = AppPaths.getScreenWidth() - scrollX;
            duration = (int) (1000f * distance / AppPaths.getScreenWidth());
        } else {
            // Slides prevPage fully off, past the shadow. With scrollX 780 and a 45 px shadow that
            // is −825 px in about 693 ms.
            distance = -scrollX - shadowWidth;
            duration = (int) (1000f * scrollX / (AppPaths.getScreenWidth() + shadowWidth));
        }
        scroller.startScroll(scrollX, 0, distance, 0, duration);
        view.postInvalidate();
    }
}
