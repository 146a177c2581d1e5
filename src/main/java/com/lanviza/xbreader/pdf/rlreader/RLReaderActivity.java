/*
 * Shows one book in an RLReaderView with sliding top and bottom tool bars, a catalog drawer, a
 * collapsible panel and a web view. onCreate loads the book from the PDF intent extra, clears
 * cached page images when the stored UI mode differs, opens the document on a background thread
 * and posts setPDF to the view. Bottom tool actions re-render in place, switch typeset modes, or
 * hand the book to ReaderActivity or ParamActivity, whose results reload the book config and
 * rebind the view. onDestroy pauses rendering, releases the renderer, document and typesetting
 * service off the UI thread, and reports reading progress.
 */
package com.lanviza.xbreader.pdf.rlreader;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupMenu;

import androidx.appcompat.widget.Toolbar;

import analytics.ApiClient;

import app.pdf.core.BookData;

import app.note.BookFileHelper;
import app.note.CatalogBuilder;
import app.note.DeviceUtils;
import app.note.FileUtils;
import app.note.SlideAnimator;
import app.util.ImmersiveModeManager;

import config.AppConfig;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.pdf.ReaderActivity;
import com.lanviza.xbreader.pdf.TypesetService;
import com.lanviza.xbreader.pdf.param.ParamActivity;
import com.lanviza.xbreader.pdf.reader.AbstractPDFRenderActivity;
import com.lanviza.xbreader.widget.PDFBottomToolView;
import com.lanviza.xbreader.widget.sketch.SketchView;

import locks.BitmapLocks;

import document.DocumentRegistry;

import app.pdf.PdfSettings;

import app.storage.AppPaths;
import app.storage.ConfigPreferences;

import app.thread.ThreadUtils;

import java.util.concurrent.locks.Lock;

public class RLReaderActivity extends AbstractPDFRenderActivity implements RLReaderView.OnReaderViewListener {

    public RLReaderView readerView;
    public View statusBarPlaceholder;
    public PDFBottomToolView bottomTool;
    /**
     * Set in onCreate; onDestroy turns the elapsed time into whole seconds for the progress
     * report.
     */
    public long startTime;
    public View sketchView;
    /**
     * Page saved before this session started, reported with the final page in onDestroy.
     */
    public int pageStart = 0;
    public PopupMenu moreMenu;
    public View panel;
    /**
     * Starts true, so the first togglePanel collapses the panel.
     */
    public boolean panelExpanded = true;
    public View topBar;
    /**
     * Last mode from onModeChanged; the drawer is usable only in mode 1.
     */
    public int scrollMode = 1;
    public PdfSettings settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Orientation is requested before super.onCreate when auto-rotate is off.
        if (!AppConfig.getInstance().isAutoRotate()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.F);
        settings = PdfSettings.load();
        statusBarPlaceholder = findViewById(R.id.N5);
        int statusBarHeight = DeviceUtils.getStatusBarHeight(this);
        // Gives the placeholder the status bar's height, since the status bar is made transparent
        // below and the content would otherwise sit under it.
        statusBarPlaceholder.getLayoutParams().height = statusBarHeight;

        AppPaths.updateScreenSize(this);
        Toolbar toolbar = findViewById(R.id.h6);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        readerView = findViewById(R.id.w4);
        readerView.setOnReaderViewListener(this);

        String pdfFile = getIntent().getStringExtra("PDF");
        document = BookFileHelper.loadBookInfo(pdfFile);
        // A missing book shows a toast and finishes; returning skips all later setup, and
        // onDestroy's document check then skips the release path.
        if (document == null) {
            showToast("书籍不存在或已被删除");
            finish();
            return;
        }
        catalogList = CatalogBuilder.build(document);
        setTitleText(document.getBookName());
        // -1 when no mode was stored, so a first open also clears the cache. The cached jpg
        // images, OCR images and preview directory are deleted while holding the shared image
        // write lock, and the lock is released in finally even if a delete throws.
        int lastMode = ConfigPreferences.getIntPreferenceOrDefault("PDF_NIGHT_MODE_" + pdfFile, -1);
        if (lastMode != uiModeType) {
            Lock writeLock = BitmapLocks.getImageLock().writeLock();
            try {
                writeLock.lock();
                FileUtils.deleteFilesBySuffix(AppPaths.getCacheDir(pdfFile), "jpg");
                FileUtils.deleteFilesBySuffix(AppPaths.getCacheDir(pdfFile + "_ocr"), "jpg");
                FileUtils.deleteDirectory(AppPaths.getPreviewDir(pdfFile));
            } finally {
                writeLock.unlock();
            }
        }
        ConfigPreferences.putNumberPreference("PDF_NIGHT_MODE_" + pdfFile, uiModeType);
        DeviceUtils.setTransparentStatusBar(this);

        // 异步打开PDF
        ThreadUtils.runAsync(this::openPdfDocument);
        // readerView 初始化完成后加载 PDF
        readerView.post(this::loadPdfIntoReader);
        topBar = findViewById(R.id.c);
        bottomTool = findViewById(R.id.z);
        setupSystemBars();
        setupDrawer();
        sketchView = findViewById(R.id.g6);
        SketchView mSketchView = findViewById(R.id.B5);
        mSketchView.setCloseListener(this::hideSketchView);
        // The menu is anchored to sketchView and the note item is removed after inflation.
        moreMenu = new PopupMenu(this, sketchView);
        moreMenu.getMenuInflater().inflate(R.menu.menu_reader_more, moreMenu.getMenu());
        moreMenu.getMenu().removeItem(R.id.menu_note);
        // Every remaining item shows the panel; the item itself is not inspected.
        moreMenu.setOnMenuItemClickListener(item -> {
            panel.setVisibility(View.VISIBLE);
            return true;
        });
        sketchView.setOnClickListener(this::showMoreMenu);
        startTime = System.currentTimeMillis();
        pageStart = ConfigPreferences.getIntPreference("READER_PAGE_NO" + document.getBookKey());
        panel = findViewById(R.id.z5);
        View btn = findViewById(R.id.A5);
        btn.setOnClickListener(this::togglePanel);
        // Posted so the reader view has been measured before the panel height is derived from it.
        readerView.post(this::updatePanelHeight);
        setupWebView();
        setupViews();

        bottomTool.setOnSettingChangeListener(this::onBottomToolClick);
    }

    private void openPdfDocument() {
        DocumentRegistry.open(document);
    }

    private void loadPdfIntoReader() {
        readerView.setPDF(document);
    }

    private void hideSketchView() {
        panel.setVisibility(View.GONE);
    }

    private void showMoreMenu(View view) {
        moreMenu.show();
    }

    /**
     * Reloads settings. With optionTwo set, sticky immersive mode is used and the status bar style
     * follows the page background; otherwise only sticky mode is set and the navigation bar
     * placeholder is zeroed.
     */
    private void setupSystemBars() {
        settings = PdfSettings.load();
        if (settings.getOptionTwo()) {
            ImmersiveModeManager.getInstance().setImmersive(this);
            ImmersiveModeManager.getInstance().setStickyImmersive(this);
            if (document.getRenderParams().getBackgroundIndex() != Color.BLACK) {
                DeviceUtils.setLightStatusBarMode(this);
            } else {
                DeviceUtils.setDarkStatusBarMode(this);
            }
        } else {
            ImmersiveModeManager.getInstance().setStickyImmersive(this);
            bottomTool.setNavigationBarPlaceholderHeight(0);
        }
    }

    /**
     * Slides both bars in over 300 ms, gives the bottom tool the navigation bar inset, picks the
     * status bar style from the system night flag, and binds the tool view to this book with
     * header/footer mode defaulting to 1.
     */
    public void showBars() {
        SlideAnimator.getInstance().slideInFromTop(topBar, 300L);
        bottomTool.setNavigationBarPlaceholderHeight(getNavBarInsetBottom());
        if (settings.getOptionTwo()) {
            ImmersiveModeManager.getInstance().clearStickyImmersive(this);
        } else {
            ImmersiveModeManager.getInstance().setImmersive(this);
        }
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            DeviceUtils.setDarkStatusBarMode(this);
        } else {
            DeviceUtils.setLightStatusBarMode(this);
        }
        SlideAnimator.getInstance().slideInFromBottom(bottomTool, 300L);
        int hfMode = ConfigPreferences.getIntPreferenceOrDefault(
                "HEADER_FOOTER_KEY_" + document.getBookKey(),
                1);
        bottomTool.bindSettingsWithHeaderFooter(document, 2,
                readerView.getTypesetMode(), hfMode);
        statusBarPlaceholder.setBackgroundColor(getColor(R.color.a));
    }

    @Override
    public void jumpToPage(int page) {
        readerView.renderPage(page);
    }

    @Override
    public void onBookmarkPageSelected(int pageIndex) {
        readerView.renderPage(pageIndex);
        closeCatalogDrawer(true);
    }

    /**
     * Slides both bars out and marks them GONE after 310 ms, just after the 300 ms slide ends. The
     * two listed background values get a dark status bar, any other a light one.
     */
    @Override
    public void onSearchOpened() {
        SlideAnimator.getInstance().slideOutUp(topBar, 300L);
        int settingValue = BookFileHelper.getBackgroundColor(document, nightMode);
        if (settingValue == -16777216 || settingValue == -14803426) {
            DeviceUtils.setDarkStatusBarMode(this);
        } else {
            DeviceUtils.setLightStatusBarMode(this);
        }
        if (settings.getOptionTwo()) {
            ImmersiveModeManager.getInstance().setImmersive(this);
            ImmersiveModeManager.getInstance().setStickyImmersive(this);
        } else {
            ImmersiveModeManager.getInstance().clearStickyImmersive(this);
        }
        SlideAnimator.getInstance().slideOutDown(bottomTool, 300L);
        ThreadUtils.runLater(this::hideToolbars, 310L);
    }

    /**
     * Dispatches bottom tool actions; refresh and typeset changes run on a background thread and
     * then post a bar update.
     */
    private void onBottomToolClick(int itemId) {
        if (itemId == PDFBottomToolView.CHANGE_REFRESH) {
            ThreadUtils.runAsync(this::reloadReader);
        } else if (itemId == PDFBottomToolView.PAGE_MODE_CHANGED) {
            if (!isCatalogDrawerOpen()) {
                refreshLists();
                openCatalogDrawer(true);
            }
            onSearchOpened();
        } else if (itemId == PDFBottomToolView.SECOND_MODE_CHANGED) {
            onSearchOpened();
            Intent intent = new Intent(this, ParamActivity.class);
            this.document.loadParams();
            intent.putExtra("PDF", this.document.getBookKey());
            intent.putExtra("PDF_PAGE", this.readerView.getPageNo());
            // Request code 12 is handled in onActivityResult by reloading the book config.
            startActivityForResult(intent, 12);
        } else if (itemId == PDFBottomToolView.TURN_PAGE_SECOND) {
            onSearchOpened();
            // Read mode 0 is stored before ReaderActivity starts, then this activity finishes.
            ConfigPreferences.putNumberPreference("READ_MODE_KEY_" + document.getBookKey(), 0);
            Intent intent = new Intent(this, ReaderActivity.class);
            intent.putExtra("PDF", this.document.getBookKey());
            startActivity(intent);
            finish();
        } else if (itemId == PDFBottomToolView.HEADER_FOOTER_CHANGED) {
            readerView.refresh();
            scheduleRefresh();
        } else if (itemId == PDFBottomToolView.TYPESET_SINGLE || itemId == PDFBottomToolView.TYPESET_DOUBLE) {
            ThreadUtils.runAsync(() -> applyTypesetMode(itemId));
            scheduleRefresh();
        } else if (itemId == PDFBottomToolView.TYPESET_CONTINUOUS) {
            onSearchOpened();
            // Typeset mode 2 is set before the book is handed to ReaderActivity.
            readerView.setTypesetMode(2);
            Intent intent = new Intent(this, ReaderActivity.class);
            intent.putExtra("PDF", this.document.getBookKey());
            startActivity(intent);
            finish();
        } else if (itemId == PDFBottomToolView.MORE_SETTINGS_CLICKED) {
            onSearchOpened();
        }
    }

    public final void hideToolbars() {
        topBar.setVisibility(View.GONE);
        bottomTool.setVisibility(View.GONE);
    }

    @Override
    public void onModeChanged(int mode) {
        scrollMode = mode;
        setDrawerLocked(mode != 1);
    }

    @Override
    public void onToggleMenu() {
        if (topBar.getVisibility() == View.VISIBLE) {
            onSearchOpened();
        } else {
            showBars();
        }
    }

    /**
     * Collapsed height is 115 dimension units; expanded height is 0.618 of the reader height plus
     * 30 units, e.g. height 2000 with a unit of 3 gives 1236 + 90 = 1326. The parent must relayout
     * for the new height to apply.
     */
    public final void togglePanel(View v) {
        if (panelExpanded) {
            panel.getLayoutParams().height = (int) (AppPaths.getDimensionValueE() * 115);
        } else {
            int height = readerView.getMeasuredHeight();
            panel.getLayoutParams().height = (int) (height * 0.618 + AppPaths.getDimensionValueE() * 30);
        }
        panel.getParent().requestLayout();
        panelExpanded = !panelExpanded;
    }

    public final void updatePanelHeight() {
        int height = readerView.getMeasuredHeight();
        panel.getLayoutParams().height = (int) (height * 0.618 + AppPaths.getDimensionValueE() * 30);
        panel.getParent().requestLayout();
    }

    /**
     * Code 11 with null data or DATA_STATUS 1 drops the current page's cached image and re-renders
     * it; non-null data without the extra reads the default 2 and does nothing. Codes 12 and 13
     * rebuild the book from its config file, keep its key and dir, rebind the view and return to
     * the same page.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11) {
            if (data == null || data.getIntExtra("DATA_STATUS", 2) == 1) {
                int currentPage = readerView.getPageNo();
                BookFileHelper.deletePageImage(document, currentPage);
                readerView.clearSelection();
                readerView.renderPage(currentPage);
            }
        } else if (requestCode == 12 || requestCode == 13) {
            String contents = FileUtils.readText(document.getDir() + "config");
            BookData bookData = BookFileHelper.parseBookInfo(contents);
            bookData.setBookKey(document.getBookKey());
            bookData.setDir(document.getDir());
            document = bookData;
            int currentPage = readerView.getPageNo();
            readerView.clearSelection();
            readerView.setPDF(document);
            readerView.renderPage(currentPage);
        }
    }

    /**
     * Stops rendering before closing the document and then stops the typesetting service.
     */
    public final void releaseResources() {
        readerView.stopRendering();
        DocumentRegistry.close(document);
        TypesetService.stop();
    }

    @Override
    public void onDestroy() {
        if (document != null && readerView != null) {
            // Rendering is paused on the UI thread before the background release runs.
            readerView.pauseRendering();
            // 异步关闭文档（不阻塞UI）
            ThreadUtils.runAsync(this::releaseResources);
            super.onDestroy();
            long duration = System.currentTimeMillis() - startTime;
            int pageEnd = readerView.getPageNo();
            ApiClient.reportReadProgress(document.getBookName(), pageStart, pageEnd, (int) (duration / 1000L), document.getColumnCount(), 2);
        } else {
            super.onDestroy();
        }
    }

    public final void applyTypesetMode(int mode) {
        readerView.stopRendering();
        document.saveParams();
        readerView.clearSelection();
        // TYPESET_SINGLE maps to 0 and any other value to 1; it runs on a background thread and
        // re-renders the current page.
        int typeset = (mode == PDFBottomToolView.TYPESET_SINGLE)
                ? 0
                : 1;
        readerView.setTypesetMode(typeset);
        readerView.jumpToPage(readerView.getPageNo());
        scheduleRefresh();
    }

    private void scheduleRefresh() {
        ThreadUtils.post(this::registerBarListeners);
    }

    private void reloadReader() {
        readerView.stopRendering();
        document.saveParams();
        readerView.clearSelection();
        readerView.jumpToPage(readerView.getPageNo());
        scheduleRefresh();
    }

    /**
     * With optionTwo set both immersive modes are cleared, otherwise immersive mode is set; the
     * status bar is light in both cases.
     */
    public final void registerBarListeners() {
        if (settings.getOptionTwo()) {
            ImmersiveModeManager.getInstance().clearImmersive(this);
            ImmersiveModeManager.getInstance().clearStickyImmersive(this);
        } else {
            ImmersiveModeManager.getInstance().setImmersive(this);
        }
        DeviceUtils.setLightStatusBarMode(this);
    }

    @Override
    public int getCurrentPageNumber() {
        return readerView.getPageNo();
    }

    @Override
    public int getCurrentPageIndex() {
        // Returns the last rendered page, not the current one.
        return readerView.getLastRenderPageNo();
    }

    /**
     * Back closes the bars first, then steps back in the web view or hides it, then lets the
     * reader view consume it, and only then leaves.
     */
    @Override
    public void onBackPressed() {
        if (bottomTool.getVisibility() == View.VISIBLE) {
            onSearchOpened();
            return;
        }
        if (backToTopView.getVisibility() == View.VISIBLE) {
            WebView view = findViewById(R.id.P6);
            if (view.canGoBack()) {
                view.goBack();
            } else {
                SlideAnimator.getInstance().slideOutDown(backToTopView, 300L);
            }
            return;
        }
        if (readerView.handleBack()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys page the reader and return true so the system volume is left unchanged.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                readerView.nextPage();
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                readerView.previousPage();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
