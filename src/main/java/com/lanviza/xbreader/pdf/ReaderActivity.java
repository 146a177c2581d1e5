/*
 * Activity that opens a book by the key passed in the intent and shows it in a ReaderView. It also
 * drives the top bar, the bottom tool view, the sketch panel, the note keyboard and the system-bar
 * placeholders around that view. Bottom-tool events are routed through onBottomToolClick.
 * Depending on the event, they change read or typeset modes on the view, re-typeset in the
 * background, start the parameter or border activities, or hand over to RLReaderActivity. The
 * fields document, readerView, settings and currentMode are shared by all these paths. onCreate
 * must assign the placeholders, topBar and bottomTool before initSettings reads them, and
 * readerView before updateSettingsPanel. onDestroy releases the document and reports reading time
 * and pages.
 */
package com.lanviza.xbreader.pdf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupMenu;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import config.AppConfig;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.pdf.param.BorderActivity;
import com.lanviza.xbreader.pdf.param.ParamActivity;
import com.lanviza.xbreader.pdf.reader.AbstractPDFRenderActivity;
import com.lanviza.xbreader.pdf.reader.ReaderView;
import com.lanviza.xbreader.pdf.rlreader.RLReaderActivity;
import com.lanviza.xbreader.widget.PDFBottomToolView;
import com.lanviza.xbreader.widget.note.NoteKeyboardView;
import com.lanviza.xbreader.widget.sketch.SketchView;

import analytics.ApiClient;

import app.note.BookFileHelper;
import app.note.DeviceUtils;
import app.note.FileUtils;
import app.note.SlideAnimator;
import app.util.ImmersiveModeManager;

import app.pdf.PdfSettings;
import app.pdf.core.BookData;

import app.storage.AppPaths;
import app.storage.ConfigPreferences;

import java.util.concurrent.locks.Lock;

import app.thread.ThreadUtils;

import locks.BitmapLocks;

import document.DocumentRegistry;

import app.reader.ListenerRegistry;

import app.event.LifecycleListener;

/**
 * Acts as the ReaderView listener, so the view calls back into onCenterTap, onPageChanged and
 * onLayoutChanged.
 */
public class ReaderActivity extends AbstractPDFRenderActivity implements ReaderView.OnReaderViewListener {


    public PDFBottomToolView bottomTool;
    /**
     * Set once in onCreate; onDestroy subtracts it to get the reading duration it reports.
     */
    public long startTime;
    public View moreButton;
    /**
     * Built by setupMoreMenu and anchored to moreButton; showMoreMenu needs it to be non-null.
     */
    public PopupMenu moreMenu;
    public View panel;
    public View headerView;
    public NoteKeyboardView noteKeyboard;
    public View statusBarView;
    public View navBarView;
    /**
     * Loaded in initSettings; getOptionTwo selects between the two system-bar layouts used
     * throughout the class.
     */
    public PdfSettings settings;
    public ReaderView readerView;
    public View topBar;
    /**
     * Page number stored in preferences for this book when the activity opened; reported as the
     * start page in onDestroy.
     */
    public int pageStart = 0;

    public boolean panelExpanded = true; // panel 是否展开
    /**
     * Last mode passed to onPageChanged; value 2 makes onCenterTap ignore taps.
     */
    public int currentMode = 1;

    /**
     * Posted from onMoreMenuItemClick 301 ms after the note keyboard starts its 300 ms slide-in,
     * so it runs after the animation has finished.
     */
    public static void requestKeyboard() {
        ListenerRegistry.notifyResume();
    }

    /**
     * The anchor argument is unused because the menu is already bound to moreButton.
     */
    private void showMoreMenu(View anchor) {
        moreMenu.show();
    }

    /**
     * Toggles between a collapsed height of 115 dimension units and the golden-ratio height used
     * by updatePanelHeight. With a 2000 px reader and a dimension value of 3, for example,
     * collapsing gives 345 px and expanding gives 1236 + 90 = 1326 px.
     */
    private void togglePanel(View anchor) {
        if (panelExpanded) {
            panel.getLayoutParams().height = (int) (AppPaths.getDimensionValueE() * 115.0F);
        } else {
            double ratio = 0.618; // 黄金比例
            int containerHeight = readerView.getMeasuredHeight();
            panel.getLayoutParams().height = (int) (containerHeight * ratio
                    + AppPaths.getDimensionValueE() * 30.0F);
        }

        // 获取 panel 的父容器并要求重新布局
        panel.getParent().requestLayout();
        panelExpanded = !panelExpanded; // 切换状态

    }

    /**
     * The first five event types return early; the remaining types fall through to the second
     * chain, which changes typeset mode or only hides the bars.
     */
    private void onBottomToolClick(int type) {
        if (type == PDFBottomToolView.CHANGE_REFRESH) {
            // Re-typesetting does file work, so it runs off the UI thread; retypesetDocument posts
            // its own progress dialog back to the UI thread.
            ThreadUtils.runInBackground(this::retypesetDocument);
            return;
        } else if (type == PDFBottomToolView.PAGE_MODE_CHANGED) {
            // The catalog lists are refreshed and the drawer opened only when it is closed; the
            // bars are hidden in both cases.
            if (!isCatalogDrawerOpen()) {
                refreshLists();
                openCatalogDrawer(true);
            }
            onSearchOpened();
            return;
        } else if (type == PDFBottomToolView.SECOND_MODE_CHANGED) {
            onSearchOpened();
            // Typeset mode 2 is the mode applyPageMode sets. In that mode, borders are edited in
            // BorderActivity (request 13); any other mode goes to ParamActivity (request 12).
            // onActivityResult reloads the book for both requests.
            if (readerView.getTypesetMode() == 2) {
                Intent intent = new Intent(this, BorderActivity.class);
                intent.putExtra("PDF", document.getBookKey());
                intent.putExtra("PDF_PAGE", readerView.getPageNo());
                startActivityForResult(intent, 13);
            } else {
                Intent intent = new Intent(this, ParamActivity.class);
                document.loadParams();
                intent.putExtra("PDF", document.getBookKey());
                intent.putExtra("PDF_PAGE", readerView.getPageNo());
                startActivityForResult(intent, 12);
            }
            return;
        } else if (type == PDFBottomToolView.TURN_PAGE_SECOND) {

            // Switches the read mode to 0 and keeps the current typeset mode.
            ThreadUtils.runOnUiThread(this::applyScrollMode);

            return;
        } else if (type == PDFBottomToolView.TURN_PAGE_FIRST) {
            // Stores read mode 2 for this book, opens RLReaderActivity with the same key, and
            // finishes this activity so the two readers are not stacked.
            String key = "READ_MODE_KEY_" + document.getBookKey();
            ConfigPreferences.putNumberPreference(key, 2);
            Intent rlIntent = new Intent(this, RLReaderActivity.class);
            rlIntent.putExtra("PDF", document.getBookKey());
            startActivity(rlIntent);
            finish();
            return;
        }

        if (type == PDFBottomToolView.TYPESET_SINGLE
                || type == PDFBottomToolView.TYPESET_DOUBLE) {
            // Single maps to typeset mode 0 and double to 1; the read mode is kept.
            readerView.applyModes(readerView.getReadMode(),
                    (type == PDFBottomToolView.TYPESET_SINGLE) ? 0 : 1);
            updateSettingsPanel();
            postStatusBarRefresh();

        } else if (type == PDFBottomToolView.TYPESET_CONTINUOUS) {
            // Continuous typesetting is typeset mode 2.
            ThreadUtils.runOnUiThread(this::applyPageMode);

        } else if (type == PDFBottomToolView.NEXT_PAGE_CHANGED || type == PDFBottomToolView.MORE_SETTINGS_CLICKED) {
            // These two events only hide the bars here.
            onSearchOpened();
        }

    }

    public final void setupMoreMenu() {
        moreMenu = new PopupMenu(this, moreButton);  // 控件是 PopupMenu 的锚点，以便菜单出现在控件附近
        moreMenu.getMenuInflater().inflate(R.menu.menu_reader_more, moreMenu.getMenu());  // 使用菜单资源和菜单对象加载菜单资源
        moreMenu.setOnMenuItemClickListener(item -> onMoreMenuItemClick(item));
    }

    public final void updateBarBackground() {
        // Paints the navigation-bar placeholder with the book's background for the current night
        // mode. onSearchOpened delays this call until just before its 300 ms slide animations end.
        navBarView.setBackgroundColor(BookFileHelper.getBackgroundColor(document, nightMode));
    }

    /**
     * Runs 310 ms after the bars start sliding out. With option two it re-enters sticky immersive
     * mode and picks dark status-bar icons for black or the other colour compared here. In every
     * case it finally sets both bars to GONE.
     */
    public final void applySystemBarStyle(int color) {
        if (settings.getOptionTwo()) {
            ImmersiveModeManager.getInstance().setImmersive(this);
            ImmersiveModeManager.getInstance().setStickyImmersive(this);

            if (color == Color.BLACK || color == 0xFF1E1E1E) {
                DeviceUtils.setDarkStatusBarMode(this);
            } else {
                DeviceUtils.setLightStatusBarMode(this);
            }
        }
        topBar.setVisibility(View.GONE);
        bottomTool.setVisibility(View.GONE);
    }

    public final boolean onMoreMenuItemClick(MenuItem item) {
        // The sketch entry only reveals the panel; its height was set by updatePanelHeight or
        // togglePanel.
        if (item.getItemId() == R.id.sketch_panel) {
            panel.setVisibility(View.VISIBLE);
        } else if (item.getItemId() == R.id.menu_note) {
            onSearchOpened();
            noteKeyboard.setVisibility(View.VISIBLE);
            SlideAnimator.getInstance().slideInFromBottom(noteKeyboard, 300L);

            ThreadUtils.postDelayed(ReaderActivity::requestKeyboard, 301L);

        }
        // Always reports the click as handled, including for ids it does not match.
        return true;
    }


    /**
     * Run in the background from onCreate; releaseDocument undoes it with unregister.
     */
    public final void registerDocument() {
        DocumentRegistry.register(document);
    }

    @Override
    public int getCurrentPageIndex() {
        // Returns the last page the view rendered, whereas getCurrentPageNumber returns the view's
        // current page number.
        return readerView.getRenderLastPageNo();
    }


    public final void hidePanel() {
        panel.setVisibility(View.GONE);
    }

    @Override
    public int getCurrentPageNumber() {
        return readerView.getPageNo();
    }

    @Override
    public void jumpToPage(int targetPage) {
        readerView.updatePage(targetPage);
    }


    /**
     * Hides both bars. The colour is read once and captured by the delayed lambda. The navigation
     * placeholder is repainted at 290 ms and applySystemBarStyle runs at 310 ms, just before and
     * just after the 300 ms slide animations.
     */
    @Override
    public void onSearchOpened() {


        SlideAnimator.getInstance().slideOutUp(topBar, 300L);

        int color = BookFileHelper.getBackgroundColor(document, nightMode);

        final int SYSTEM_BAR_HIDE_DELAY = 300;
        // Option two keeps the navigation placeholder visible; otherwise the status-bar icon mode
        // and immersive mode are applied at once and the placeholder is hidden.
        if (settings.getOptionTwo()) {
            navBarView.setVisibility(View.VISIBLE);
            ThreadUtils.postDelayed(this::updateBarBackground, SYSTEM_BAR_HIDE_DELAY - 10);

        } else {
            if (color == Color.BLACK || color == 0xFF1E1E1E) {
                DeviceUtils.setDarkStatusBarMode(this);
            } else {
                DeviceUtils.setLightStatusBarMode(this);
            }

            ImmersiveModeManager.getInstance().setImmersive(this);

            navBarView.setVisibility(View.GONE);
        }

        ThreadUtils.postDelayed(() -> applySystemBarStyle(color), SYSTEM_BAR_HIDE_DELAY + 10);
        SlideAnimator.getInstance().slideOutDown(bottomTool, 300L);

    }

    /**
     * Posted from onCreate through readerView.post so that getMeasuredHeight is read after the
     * first layout pass, when it is no longer zero.
     */
    public final void updatePanelHeight() {
        int containerHeight = readerView.getMeasuredHeight(); // 获取容器视图的高度
        double ratio = 0.618; // 黄金比例
        panel.getLayoutParams().height = (int) (containerHeight * ratio
                + AppPaths.getDimensionValueE() * 30.0F); // 更新高度
    }

    @Override
    public void onCenterTap() {
        // Taps are ignored while the view reports mode 2; otherwise the visibility of topBar
        // decides whether the bars are hidden or shown.
        if (currentMode == 2) {
            return;
        }
        if (topBar.getVisibility() == View.VISIBLE) {
            onSearchOpened();
        } else {
            showBars();
        }
    }


    /**
     * Called on a background thread from onDestroy: it stops rendering, unregisters the document
     * and stops the typeset service.
     */
    public final void releaseDocument() {
        readerView.cancelRender();
        DocumentRegistry.unregister(document);
        TypesetService.stop();
    }


    @Override
    public void onPageChanged(int mode) {
        currentMode = mode;

        // The drawer can be swiped only while the view is in mode 1.
        setDrawerLocked(mode != 1);
    }

    public final void showTypesetProgress() {
        showProgress("正在排版，请耐心等候一会...");
    }

    /**
     * Runs on a background thread. The progress message is posted to the UI thread, rendering is
     * cancelled, and the parameters are saved. Jumping to the current page then redraws it with
     * the saved parameters.
     */
    public final void retypesetDocument() {
        ThreadUtils.runOnUiThread(this::showTypesetProgress);
        readerView.cancelRender();

        document.saveParams();
        readerView.jumpToPage(readerView.getPageNo());
        postStatusBarRefresh();
    }

    @Override
    public void onLayoutChanged(int sliderPos, int pageCount) {

    }


    /**
     * Read mode 0 also enables the more-settings entry through updateSettingsPanel.
     */
    public final void applyScrollMode() {
        readerView.applyModes(0,
                readerView.getTypesetMode());
        updateSettingsPanel();
        postStatusBarRefresh();
    }


    public final void applyPageMode() {
        readerView.applyModes(readerView.getReadMode(),
                2);
        updateSettingsPanel();
        postStatusBarRefresh();
    }

    /**
     * Always switches to light status-bar icons. With option two it leaves both immersive modes;
     * without it, it enters plain immersive mode.
     */
    public final void refreshStatusBarMode() {

        if (settings.getOptionTwo()) {
            ImmersiveModeManager.getInstance().clearImmersive(this);
            ImmersiveModeManager.getInstance().clearStickyImmersive(this);
        } else {
            ImmersiveModeManager.getInstance().setImmersive(this);
        }

        DeviceUtils.setLightStatusBarMode(this);
    }


    public final void postStatusBarRefresh() {
        ThreadUtils.runOnUiThread(this::refreshStatusBarMode);
    }

    public final void updateSettingsPanel() {
        // The more-settings entry is shown only in read mode 0.
        if (readerView.getReadMode() == 0) {
            bottomTool.showMoreSettings();
        } else {
            bottomTool.hideMoreSettings();
        }
    }

    /**
     * Needs statusBarView, navBarView, bottomTool and document to be set first, so onCreate calls
     * it only after those are assigned.
     */
    public final void initSettings(){
        settings = PdfSettings.load();
        if (settings.getOptionTwo()) {

            // Option two hides the status placeholder, shows the navigation placeholder painted
            // with the book background, and enters sticky immersive mode.
            statusBarView.setVisibility(View.GONE);
            navBarView.setVisibility(View.VISIBLE);

            ImmersiveModeManager.getInstance().setImmersive(this);
            ImmersiveModeManager.getInstance().setStickyImmersive(this);

            navBarView.setBackgroundColor(
                    BookFileHelper.getBackgroundColor(document, nightMode));

            if (BookFileHelper.getBackgroundColor(document, nightMode) == Color.BLACK
                    || BookFileHelper.getBackgroundColor(document, nightMode) == 0xFF1E1E1E) {
                DeviceUtils.setDarkStatusBarMode(this);
            } else {
                DeviceUtils.setLightStatusBarMode(this);
            }
        } else {
            //显示状态栏占位，隐藏虚拟按键占位，设为普通模式
            statusBarView.setVisibility(View.VISIBLE);
            navBarView.setVisibility(View.GONE);
            navBarView.setVisibility(View.GONE);
            ImmersiveModeManager.getInstance().clearImmersive(this);
            // Without option two the bottom tool reserves no space for the navigation bar.
            bottomTool.setNavigationBarPlaceholderHeight(0);
        }
    }

    /**
     * Reserves the navigation-bar inset under the bottom tool, slides both bars in, and chooses
     * the icon mode from nightMode rather than the book colour. It binds the current modes to the
     * tool and paints both placeholders with reader_bar_background until the bars are hidden
     * again.
     */
    public void showBars() {
        bottomTool
                .setNavigationBarPlaceholderHeight(getNavBarInsetBottom());
        SlideAnimator.getInstance().slideInFromTop(topBar, 300L);
        if (settings.getOptionTwo()) {
            navBarView.setVisibility(View.VISIBLE);
            ImmersiveModeManager.getInstance().clearStickyImmersive(this);
        } else {
            navBarView.setVisibility(View.GONE);
            ImmersiveModeManager.getInstance().setImmersive(this);
        }

        if (nightMode) {
            DeviceUtils.setDarkStatusBarMode(this);
        } else {
            DeviceUtils.setLightStatusBarMode(this);
        }

        SlideAnimator.getInstance().slideInFromBottom(bottomTool,
                300L);
        bottomTool.bindSettings(document, readerView.getReadMode(),
                readerView.getTypesetMode());
        navBarView.setBackgroundColor(getColor(R.color.reader_bar_background));
        statusBarView.setBackgroundColor(getColor(R.color.reader_bar_background));
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Page images are only dropped when the result has no data or reports status 1. The
        // default of 2 means a missing extra does not trigger it. The view drops its cached pages and
        // then shows the same page number again.
        if (requestCode == 11) {
            if (data == null
                    || data.getIntExtra("DATA_STATUS", 2) == 1) {
                int pg = readerView.getPageNo();
                BookFileHelper.deletePageImage(document, pg);
                readerView.clearPageCache();
                readerView.updatePage(pg);

            }
        } else if (requestCode == 12 || requestCode == 13) {
            // Requests 12 and 13 rebuild the book from the config file in its directory. The key
            // and directory are copied from the old object, the view's page cache is cleared, and
            // the view is given the new book at the same page.
            String content = FileUtils
                    .readText(document.getDir() + "config");
            BookData reloaded = BookFileHelper.parseBookInfo(content);
            reloaded.setBookKey(document.getBookKey());
            reloaded.setDir(document.getDir());
            document = reloaded;
            int pg = readerView.getPageNo();
            readerView.clearPageCache();
            readerView.setPDF(document);
            readerView.updatePage(pg);
        }
        // Runs for every request code, because the returning activity may have left other
        // status-bar icons.
        if (BookFileHelper.getBackgroundColor(document, nightMode) == Color.BLACK
                || BookFileHelper.getBackgroundColor(document, nightMode) == 0xFF1E1E1E) {
            DeviceUtils.setDarkStatusBarMode(this);
        } else {
            DeviceUtils.setLightStatusBarMode(this);
        }
    }

    /**
     * Back is handled in order. If the bottom tool is visible, the bars are hidden. If
     * backToTopView is visible, the web view goes back, or the view slides out when there is no
     * history. Next, readerView.handleBack gets a chance. Only then does the activity close.
     */
    @Override
    public void onBackPressed() {
        long start = System.currentTimeMillis();
        if (bottomTool.getVisibility() == View.VISIBLE) {
            onSearchOpened();
            return;
        } else if (backToTopView.getVisibility() == View.VISIBLE) {
            WebView search = (WebView) findViewById(R.id.P6);
            if (search.canGoBack()) {
                search.goBack();
            } else {
                SlideAnimator.getInstance().slideOutDown(backToTopView, 300L);

            }
            return;
        }
        // Logs the elapsed milliseconds before and after handleBack.
        Log.d("ReaderActivity", "onBackPressed before" + (System.currentTimeMillis() - start));

        if (readerView.handleBack()) {
            return;
        }
        Log.d("ReaderActivity", "onBackPressed" + (System.currentTimeMillis() - start));
        super.onBackPressed();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Orientation must be requested before the content view is set; without auto-rotate it
        // stays portrait.
        if (!AppConfig.getInstance().isAutoRotate()) {
            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Clears listeners left from an earlier reader before the keyboard listener below is
        // registered.
        ListenerRegistry.getInstance().clear();
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_reader);

        DeviceUtils.setTransparentStatusBar(this);


        statusBarView = findViewById(R.id.status_bar_placeholder);
        navBarView = findViewById(R.id.nav_bar_placeholder);
        // Both placeholders are sized to the status-bar height.
        int statusBarHeight = DeviceUtils.getStatusBarHeight(this);
        statusBarView.getLayoutParams().height = statusBarHeight;
        navBarView.getLayoutParams().height = statusBarHeight;

        AppPaths.updateScreenSize(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        String book = getIntent().getStringExtra("PDF");
        document = BookFileHelper.loadBookInfo(book);

        // An unknown book ends the activity before any view is wired; onDestroy guards against the
        // null document and readerView this leaves.
        if (document == null) {

            showToast("书籍不存在或已被删除");
            finish();
            return;
        }

        setTitleText(document.getBookName());
        // The stored mode defaults to -1, so the first open of a book always clears its caches. A
        // later open clears them only when the UI mode differs from the last one stored for this
        // book.
        int lastNightMode = ConfigPreferences
                .getIntPreferenceOrDefault(
                        "PDF_NIGHT_MODE_"
                                + book, -1);
        if (lastNightMode != uiModeType) {
            // The image write lock is held while page images, OCR images and previews are deleted.
            // The finally block releases it even if a deletion throws.
            final Lock lock = BitmapLocks.getImageLock()
                    .writeLock();
            try {
                lock.lock();
                FileUtils.deleteFilesBySuffix(
                        AppPaths.getCacheDir(book), "jpg");
                FileUtils.deleteFilesBySuffix(
                        AppPaths.getCacheDir(book + "_ocr"),
                        "jpg");
                FileUtils.deleteDirectory(AppPaths
                        .getPreviewDir(book));
            } finally {
                lock.unlock();
            }
        }
        ConfigPreferences.putNumberPreference(
                "PDF_NIGHT_MODE_" + book,
                uiModeType);

        topBar = findViewById(R.id.top_bar);

        bottomTool = findViewById(R.id.bottom_tool);

        initSettings();


        readerView = findViewById(R.id.reader_view);

        ThreadUtils.runInBackground(this::registerDocument);


        readerView.setPDF(document);
        readerView.setOnReaderViewListener(this);

        updateSettingsPanel();

        setupDrawer();

        moreButton = findViewById(R.id.more_button);

        SketchView sketchCanvas = findViewById(R.id.sketch_view);

        sketchCanvas.setCloseListener(this::hidePanel);

        moreButton.setOnClickListener(v -> showMoreMenu(v));

        startTime = System.currentTimeMillis();

        // Page at opening, later sent as the start page by onDestroy.
        pageStart = ConfigPreferences.getIntPreference("READER_PAGE_NO" + document.getBookKey());

        setupMoreMenu();


        panel = findViewById(R.id.sketch_panel);

        View toggleButton = findViewById(R.id.sketch_toggle);

        toggleButton.setOnClickListener(v -> togglePanel(v));

        readerView.post(this::updatePanelHeight);

        headerView = findViewById(R.id.header);


        noteKeyboard = findViewById(R.id.page_ocr_layout);


        setupWebView();
        // 监听键盘关闭
        ListenerRegistry.getInstance().register(new LifecycleListener() {
            @Override
            public void onPause() {
                setDrawerLocked(false);

                SlideAnimator.getInstance().slideOutDown(noteKeyboard, 300L);
            }

            @Override
            public void onResume() {
                setDrawerLocked(true);
            }
        });


        setupViews();

        // Registered last, after readerView and the settings panel are ready, so tool events
        // cannot reach an unset view.
        bottomTool.setOnSettingChangeListener(this::onBottomToolClick);
    }


    @Override
    public void onDestroy() {
        // Cleanup and reporting run only when onCreate got past loading the book and the view was
        // found.
        if (document != null && readerView != null) {
            readerView.pageUp();
            ThreadUtils.runInBackground(this::releaseDocument);
            ListenerRegistry.getInstance().clear();
            super.onDestroy();
            // Duration is sent in whole seconds; for example, 90 500 ms becomes 90.
            long duration = System.currentTimeMillis() - startTime;
            int lastPageNo = readerView.getPageNo();
            ApiClient.reportReadProgress(document.getBookName(),
                    pageStart, lastPageNo,
                    (int) (duration / 1000L),
                    document.getColumnCount(),
                    1);
        } else {
            super.onDestroy();
        }
    }


    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        // Both volume keys are consumed: up calls zoomOut and down calls scrollBackward. Every
        // other key is passed to the superclass.
        switch (keyCode) {

            case KeyEvent.KEYCODE_VOLUME_UP:
                readerView.zoomOut();
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                readerView.scrollBackward();

                return true;


        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBookmarkPageSelected(int page) {
        // A selected bookmark moves the view straight to that page.
        readerView.updatePage(page);
    }


}
