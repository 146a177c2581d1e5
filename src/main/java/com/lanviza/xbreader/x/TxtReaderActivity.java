/*
 * Runs the full-screen TXT reading screen: it loads the BookConfig passed in the intent, builds
 * the book's catalog into an expandable chapter list, and hands every rendering restart to
 * GLReaderView.startReading with a parameter array from buildReadingParams. Taps on the reader
 * toggle the top menu and the bottom tool bar. The tool bar's actions reopen the book at
 * lastPosition with fresh settings, open the drawer on the bookmark list, or launch
 * XSettingActivity and reload settings when it returns. Catalog, bookmark and settings restarts
 * run on background threads, while view changes stay on the UI thread. A handler refreshes battery
 * and clock every minute until onDestroy, and onPause stores the reading position.
 */
package com.lanviza.xbreader.x;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import config.AppConfig;

import com.lanviza.xbreader.AbstractRenderActivity;
import com.lanviza.xbreader.R;
import com.lanviza.xbreader.pdf.reader.MarkListView;
import com.lanviza.xbreader.widget.XBottomToolView;

import app.share.ShareItem;

import app.storage.AppPaths;
import app.storage.ConfigPreferences;

import app.note.DeviceUtils;
import app.note.SlideAnimator;
import app.note.ThemeManager;
import app.note.StringUtils;
import app.note.CatalogBuilder;
import app.util.CollectionUtil;
import app.util.DateFormats;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import analytics.ApiClient;

import app.reader.selection.ReaderSettings;

import app.book.BookConfig;

import account.BookFiles;

import app.pdf.core.TextItem;

import app.render.OutlineAdapter;

import app.thread.ThreadUtils;

/**
 * TXT阅读器Activity
 * 提供完整的TXT文件阅读功能，支持目录、书签、夜间模式等
 */
public class TxtReaderActivity extends AbstractRenderActivity implements GLReaderView.OnReaderViewListener, XBottomToolView.OnSettingChangeListener {

    // UI组件
    public ExpandableListView chapterList;
    public GLReaderView readerView;
    public View topMenu;
    public View statusBarPlaceholder;
    public View bottomBar;
    public DrawerLayout drawerLayout;
    public MarkListView markList;
    public View webPanel;
    public View drawerShadeView;
    public TextView pageModeText;
    public TextView scrollModeText;
    public XBottomToolView bottomTool;

    // 数据
    public BookConfig book;
    public List catalog;
    public BaseExpandableListAdapter chapterAdapter;
    public BatteryManager batteryManager;
    public ReaderSettings settings;

    
    // 定时刷新电量和时间（每1分钟一次）
    public Runnable statusRefreshTask = () -> onStatusRefreshTick();
    /**
     * Created when the activity is constructed. statusRefreshTask re-posts itself on this handler, so the
     * repeating refresh only stops when onDestroy removes the callback.
     */
    public Handler statusRefreshHandler = new Handler();
    

    /**
     * 跳转到指定页面
     */
    public final void jumpToPage(long position) {
        // Called through onMarkItemClick on a background thread. The position is passed unchanged,
        // unlike catalog clicks, which scale the target.
        int[] settings = buildReadingParams();
        readerView.startReading(book, position, 0, settings);
    }

    /**
     * 初始化目录列表
     */
    private void initChapterList() {
        // Only called when the catalog is non-empty, so chapterList and chapterAdapter stay null
        // for a book without chapters.
        chapterList = (ExpandableListView) findViewById(R.id.U0);
        chapterAdapter = new OutlineAdapter(catalog, this);
        chapterList.setAdapter(chapterAdapter);
        
        // 设置组点击监听器
        chapterList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                TextItem item = (TextItem) catalog.get(groupPosition);
                // A group with sub-items only expands or collapses. Only a group with no sub-items
                // opens its position and closes the drawer, and returning false keeps the list's
                // default expand handling.
                if (CollectionUtil.isEmpty(item.getItems())) {
                    ThreadUtils.runOnBackground(() -> {
                        int[] parameters = buildReadingParams();
                        // Catalog targets are the item's target line times one million. For example,
                        // target 3 opens at position 3000000.
                        readerView.startReading(book, item.getTarget() * 1000000L, 0, parameters);
                    });
                    drawerLayout.closeDrawer(Gravity.LEFT, true);
                }
                return false;
            }
        });
        
        // 设置子项点击监听器
        chapterList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                TextItem groupItem = ((TextItem) catalog.get(groupPosition));
                TextItem childItem = (TextItem) groupItem.getItems().get(childPosition);
                // Uses the same target-times-one-million position as a group click, started off the
                // UI thread.
                ThreadUtils.runOnBackground(() -> {
                    int[] parameters = buildReadingParams();
                    readerView.startReading(book, childItem.getTarget() * 1000000L, 0, parameters);
                });
                drawerLayout.closeDrawer(Gravity.LEFT, true);
                // Returning false leaves the list's own child-click handling in place; the drawer
                // is closed at once without waiting for startReading.
                return false;
            }
        });
    }

    /**
     * 开始阅读
     */
    private void onReaderReady() {
        // Runs from the ready callback set in onCreate and resumes at the position stored in the
        // book config, which onPause keeps updated.
        int[] settings = buildReadingParams();
        readerView.startReading(book, book.getPosition(), 0, settings);
    }

    /**
     * 左侧模式点击事件
     */
    private void onLeftModeClicked(View view) {
        showLeftModeMenu();
    }

    /**
     * 右侧模式点击事件
     */
    private void onRightModeClicked(View view) {
        showRightModeMenu();
    }

    /**
     * 应用主题
     */
    private void applyThemeBar() {
        int backgroundColor = settings.getBackgroundColor(nightMode);
        bottomBar.setBackgroundColor(backgroundColor);

        // When getHideStatusBar is true, the activity registers as a ThemeManager listener and
        // applies the night theme; otherwise it unregisters.
        if (settings.getHideStatusBar()) {
            ThemeManager.getInstance().addListener(this);
            ThemeManager.getInstance().applyNightTheme(this);
        } else {
            ThemeManager.getInstance().removeListener(this);
        }

        // Only black or 0xFF1e1e1e backgrounds switch the status bar to dark mode; every other
        // color gets light mode. updateNavigationBar and hideMenus use the same test.
        if (backgroundColor == Color.BLACK || backgroundColor == 0xFF1e1e1e) {
            // 深色主题 - 使用白色状态栏图标
            DeviceUtils.setDarkStatusBarMode(this);
        } else {
            // 浅色主题 - 使用深色状态栏图标
            DeviceUtils.setLightStatusBarMode(this);
        }
    }

    /**
     * 显示左侧模式菜单
     */
    private void showLeftModeMenu() {
        // Shows W and S and hides W1 and U1, the reverse of showRightModeMenu, then swaps the two
        // label colors.
        findViewById(R.id.W).setVisibility(View.VISIBLE);
        findViewById(R.id.W1).setVisibility(View.GONE);
        findViewById(R.id.S).setVisibility(View.VISIBLE);
        findViewById(R.id.U1).setVisibility(View.GONE);
        
        scrollModeText.setTextColor(getColor(R.color.i));
        pageModeText.setTextColor(getColor(R.color.h));
    }

    /**
     * 显示右侧模式菜单
     */
    private void showRightModeMenu() {
        findViewById(R.id.W).setVisibility(View.GONE);
        findViewById(R.id.W1).setVisibility(View.VISIBLE);
        findViewById(R.id.S).setVisibility(View.GONE);
        findViewById(R.id.U1).setVisibility(View.VISIBLE);
        
        // The bookmark list is reloaded for the current book each time this side is shown.
        markList.setBook(new ShareItem(book));
        
        pageModeText.setTextColor(getColor(R.color.i));
        scrollModeText.setTextColor(getColor(R.color.h));
    }

    /**
     * 更新导航栏
     */
    private void updateNavigationBar() {
        // Runs in onCreate and after XSettingActivity returns. When true, the bottom bar shows in
        // the reader background color and the tool view reserves the navigation-bar inset;
        // otherwise the bar is gone and the inset is zero.
        if (settings.getHideStatusBar()) {
            int backgroundColor = settings.getBackgroundColor(nightMode);
            bottomTool.setNavigationBarPlaceholderHeight(getNavBarInsetBottom());
            ThemeManager.getInstance().removeListener(this);
            bottomBar.setVisibility(View.VISIBLE);
            bottomBar.setBackgroundColor(backgroundColor);
            ThemeManager.getInstance().applyDayTheme(this);

            if (backgroundColor == Color.BLACK || backgroundColor == 0xFF1e1e1e) {
                // 深色主题 - 使用白色状态栏图标
                DeviceUtils.setDarkStatusBarMode(this);
            } else {
                // 浅色主题 - 使用深色状态栏图标
                DeviceUtils.setLightStatusBarMode(this);
            }
        } else {
            bottomBar.setVisibility(View.GONE);
            ThemeManager.getInstance().detachListener(this);
            bottomTool.setNavigationBarPlaceholderHeight(0);
        }
    }

    /**
     * 处理阅读器点击事件
     */
    @Override
    public void onReaderTap() {
        // topMenu only becomes GONE when hideReaderMenu runs, 310 ms after hideMenus, so its
        // visibility decides which way to toggle.
        if (this.topMenu.getVisibility() == View.GONE) {
            showMenus();
        } else {
            hideMenus();
        }
    }

    /**
     * 获取当前书籍配置
     */
    public BookConfig getBookItem() {
        return book;
    }

    /**
     * 显示菜单
     */
    public final void showMenus() {
        // 维持当前页面显示
        readerView.drawFrame();
        
        SlideAnimator.getInstance().slideInFromTop(this.topMenu, 300L);

        if (settings.getHideStatusBar()) {
            bottomBar.setVisibility(View.VISIBLE);
            bottomBar.setBackgroundColor(settings.getBackgroundColor(nightMode));
            ThemeManager.getInstance().applyNightTheme(this);
        } else {
            bottomBar.setVisibility(View.GONE);
            ThemeManager.getInstance().removeListener(this);
        }

        // Unlike applyThemeBar and hideMenus, the icon style here follows nightMode rather than
        // the background color.
        if (nightMode) {
            // 深色主题 - 使用亮色状态栏图标
            DeviceUtils.setDarkStatusBarMode(this);
        } else {
            // 浅色主题 - 使用深色状态栏图标
            DeviceUtils.setLightStatusBarMode(this);
        }

        SlideAnimator.getInstance().slideInFromBottom(this.bottomTool, 300L);
        // Captured so that applyReaderSettings restarts at the page that was showing when the menu
        // opened.
        lastPosition = readerView.getCurrentPosition();
        // 维持当前页面显示
        readerView.drawFrame();
        // Gives the tool view the current settings and night flag, so its controls match them each
        // time it opens.
        bottomTool.bind(settings, nightMode);
    }

    /**
     * 隐藏菜单
     */
    public final void hideMenus() {
        SlideAnimator.getInstance().slideOutUp(this.topMenu, 300L);
        int backgroundColor = settings.getBackgroundColor(nightMode);
        if (backgroundColor == Color.BLACK || backgroundColor == 0xFF1e1e1e) {
            // 深色主题 - 使用亮色状态栏图标
            DeviceUtils.setDarkStatusBarMode(this);
        } else {
            // 浅色主题 - 使用深色状态栏图标
            DeviceUtils.setLightStatusBarMode(this);
        }

        if (settings.getHideStatusBar()) {
            ThemeManager.getInstance().applyDayTheme(this);
            bottomBar.setVisibility(View.VISIBLE);
            bottomBar.setBackgroundColor(settings.getBackgroundColor(nightMode));
        } else {
            ThemeManager.getInstance().applyDefaultTheme(this);
        }

        SlideAnimator.getInstance().slideOutDown(this.bottomTool, 300L);
        // The 310 ms delay lets the 300 ms slide-outs finish before both menus are set GONE;
        // hiding them at once would cut the animation short.
        ThreadUtils.runDelayed(() -> hideReaderMenu(), 310L);

        readerView.drawFrame();
    }

    /**
     * 隐藏阅读器菜单
     */
    public final void hideReaderMenu() {
        this.topMenu.setVisibility(View.GONE);
        this.bottomTool.setVisibility(View.GONE);

    }

    /**
     * 应用工具栏设置
     */
    public final void applyReaderSettings(int action) {
        // Runs on a background thread from onSettingChanged. It reopens at lastPosition with the
        // new parameters, persists the settings and dismisses the progress dialog that the caller
        // showed.
        int[] settings = buildReadingParams();
        readerView.startReading(this.book, this.lastPosition, 0, settings);
        ReaderSettings.saveSettings();
        dismissProgress();
        // The theme bar changes views, so it is reapplied on the UI thread; ACTION_OPTION_CHANGED
        // skips it.
        if (action != XBottomToolView.ACTION_OPTION_CHANGED) {
            ThreadUtils.runOnUi(() -> applyThemeBar());
        }
    }

    /**
     * 保存进度
     */
    public final void saveProgress() {
        // Runs on a background thread from onPause, after the current position has been copied
        // into book.
        BookFiles.saveBookConfig(this.book);
    }

    /**
     * 书签点击事件
     */
    public final void onMarkItemClick(long position) {
        // Bookmark positions go straight to jumpToPage, off the UI thread.
        ThreadUtils.runOnBackground(() -> jumpToPage(position));
    }

    /**
     * 关闭WEB面板
     */
    public final void hideWebPanel(View view) {
        SlideAnimator.getInstance().slideOutDown(this.webPanel, 300L);
    }

    /**
     * 刷新电量和时间显示
     */
    public final void refreshBatteryAndClock() {
        // BATTERY_PROPERTY_CAPACITY is the remaining charge as a percentage. This runs on the main
        // thread from the minute handler, and drawFrame repaints so the new values show without a
        // page turn.
        int batteryLevel = this.batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        String timeStr = DateFormats.formatTime(new Date());
        readerView.updateDeviceInfo(batteryLevel, timeStr);
        readerView.drawFrame();
    }

    // 最后阅读位置
    public long lastPosition = 0;

    // 状态栏高度
    public int statusBarHeight = 0;

    // 阅读开始时间
    public long startTime;

    public TxtReaderActivity() {

    }

    /**
     * Static accessor; the drawer listener in onCreate reads the shade view through it.
     */
    public static View getDrawerShadeView(TxtReaderActivity txtReaderActivity) {
        return txtReaderActivity.drawerShadeView;
    }

    public static List getCatalog(TxtReaderActivity txtReaderActivity) {
        return txtReaderActivity.catalog;
    }

    public static int[] getReadingParams(TxtReaderActivity readingActivity) {
        return readingActivity.buildReadingParams();
    }

    public static BookConfig getBook(TxtReaderActivity txtReaderActivity) {
        return txtReaderActivity.book;
    }

    public static GLReaderView getReaderView(TxtReaderActivity txtReaderActivity) {
        return txtReaderActivity.readerView;
    }

    /**
     * 一分钟后再次刷新电量和时间
     */
    public final void scheduleStatusRefresh() {
        // One-shot post. onStatusRefreshTick posts it again after each refresh, which makes a repeating
        // 60 s cycle. The first refresh comes 60 s after onCreate.
        statusRefreshHandler.postDelayed(statusRefreshTask, 60000L); // 每1分钟刷新一次
    }

    /**
     * 定时刷新任务执行
     */
    public final void onStatusRefreshTick() {
        refreshBatteryAndClock();
        scheduleStatusRefresh();
    }

    @Override
    public void onBackPressed() {
        // Back is handled in order: go back in web history, else close the web panel, else hide
        // the menus. Only after these checks does the press reach the reader.
        if (this.webPanel.getVisibility() == View.VISIBLE) {
            WebView webView = findViewById(R.id.P6);
            if (webView.canGoBack()) {
                webView.goBack();
                return;
            } else {
                SlideAnimator.getInstance().slideOutDown(this.webPanel, 300L);
                return;
            }
        }
        if (this.topMenu.getVisibility() == View.VISIBLE) {
            hideMenus();
            return;
        }
        // When isControllerActive is false, the press is consumed and the activity stays open.
        if(!readerView.isControllerActive()){
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Orientation is requested before super.onCreate, and only when auto-rotate is off.
        if (!AppConfig.getInstance().isAutoRotate()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);

        settings = ReaderSettings.getInstance();

        setContentView(R.layout.M);

        // 设置状态栏和导航栏
        statusBarHeight = DeviceUtils.getStatusBarHeight(this);
        statusBarPlaceholder = findViewById(R.id.N5);
        // The top placeholder and the bottom bar are both sized to the status bar height.
        statusBarPlaceholder.getLayoutParams().height = statusBarHeight;
        bottomBar = findViewById(R.id.O5);
        bottomBar.getLayoutParams().height = statusBarHeight;

        // 获取传递过来的书籍
        book = (BookConfig) getIntent().getSerializableExtra("TXT");
        
        // 初始化电池管理器
        batteryManager = this.getSystemService(BatteryManager.class);

        // 初始化阅读视图
        readerView = (GLReaderView) findViewById(R.id.w4);
        // The activity receives the reader's callbacks, including onReaderTap.
        readerView.setOnReaderViewListener(this);

        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getRealMetrics includes the system bars, so the reader spans the full physical screen
        // height.
        defaultDisplay.getRealMetrics(displayMetrics);

        // 设置阅读视图高度
        readerView.getLayoutParams().height = displayMetrics.heightPixels;
        
        // 设置准备就绪监听器
        readerView.setOnReadyListener(() -> onReaderReady());

        // 获取顶部菜单
        topMenu = findViewById(R.id.c);

        // 设置底部工具栏
        bottomTool = (XBottomToolView) findViewById(R.id.z);
        bottomTool.setOnSettingChangeListener(this);

        // 设置目录视图
        catalog = CatalogBuilder.build(book);
        // With an empty catalog, the placeholder is shown and initChapterList is skipped.
        if (CollectionUtil.isEmpty(catalog)) {
            View noChapter = findViewById(R.id.T);
            noChapter.setVisibility(View.VISIBLE);
        } else {
            initChapterList();
        }

        // 获取抽屉布局
        drawerLayout = (DrawerLayout) findViewById(R.id.E0);

        // 设置WEB面板
        initWebView();

        // 获取书签列表
        markList = (MarkListView) findViewById(R.id.Y1);

        // 设置模式文本
        pageModeText = (TextView) findViewById(R.id.X);
        scrollModeText = (TextView) findViewById(R.id.X1);

        // 设置左侧模式
        int leftMode = ConfigPreferences.getIntPreferenceOrDefault("READER_LEFT_MODE_" + book.getName(), 0);
        // The side choice is stored per book under READER_LEFT_MODE_ plus the book name. 0, which
        // is also the default, selects showLeftModeMenu.
        if (leftMode == 0) {
            showLeftModeMenu();
        } else {
            showRightModeMenu();
        }

        // 设置模式点击事件
        findViewById(R.id.V).setOnClickListener(view -> onLeftModeClicked(view));
        findViewById(R.id.V1).setOnClickListener(view -> onRightModeClicked(view));

        // 设置书签点击监听器
        markList.setOnMarkItemClickListener(position -> onMarkItemClick(position));

        // 开始定时刷新电量和时间
        scheduleStatusRefresh();

        // 获取抽屉遮罩视图
        drawerShadeView = findViewById(R.id.v4);
        // The shade view follows the drawer: it is visible while the drawer is open and gone once
        // it closes.
        drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                getDrawerShadeView(TxtReaderActivity.this).setVisibility(View.GONE);
            }

            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                getDrawerShadeView(TxtReaderActivity.this).setVisibility(View.VISIBLE);
            }
        });

        // 更新导航栏
        updateNavigationBar();

        // 上报打开动作API
        ApiClient.reportAction("Txt阅读页面:" + book.getName() + " " + (settings.getFlipMode() == 0 ? "覆盖" : "上下滑动"));

        // 记录开始时间
        startTime = System.currentTimeMillis();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 移除定时刷新任务
        statusRefreshHandler.removeCallbacks(statusRefreshTask);
        // The callback is removed before the handler is dropped, so no pending refresh runs after
        // destruction.
        statusRefreshHandler = null;
        // 上报阅读进度API
        int readingTime = (int) ((System.currentTimeMillis() - startTime) / 1000);
        // Reading time is whole seconds since onCreate; for example, 90500 ms gives 90. The other
        // progress arguments are passed as -1.
        ApiClient.reportReadProgress(book.getName(), -1, -1, readingTime, -1, settings.getFlipMode());
    }

    @Override
    public void onPause() {
        super.onPause();
        // 更新当前阅读位置
        long currentPosition = readerView.getCurrentPosition();
        // The position is copied on the UI thread and then written to storage in the background.
        book.setPosition(currentPosition);
        // 在后台保存进度
        ThreadUtils.runOnBackground(() -> saveProgress());
    }

    @Override
    public void onSettingChanged(int action) {
        // ACTION_SCROLL_MODE opens the drawer on the bookmark list, and ACTION_PAGE_MODE opens
        // XSettingActivity with request code 12. Any other action restarts rendering with the new
        // settings.
        if (action == XBottomToolView.ACTION_SCROLL_MODE) {
            // 侧边栏
            hideMenus();
            // The bookmark list is refreshed and the drawer opened only if it is not already open.
            if(!drawerLayout.isDrawerOpen(Gravity.LEFT)){
                showMarkList();
                drawerLayout.openDrawer(Gravity.LEFT, true);
            }
        } else if(action == XBottomToolView.ACTION_PAGE_MODE) {
            // 打开阅读设置页面
            hideMenus();
            // Saved before leaving, so a later settings apply reopens this page.
            this.lastPosition = readerView.getCurrentPosition();
            startActivityForResult(new Intent(this, XSettingActivity.class), 12);
        } else {
            // The progress dialog is dismissed inside applyReaderSettings once the restart is
            // done.
            showProgress("请稍候");
            ThreadUtils.runOnBackground(() -> applyReaderSettings(action));
            // hideMenus runs on the UI thread right after the background work is posted.
            if (action == XBottomToolView.ACTION_OPTION_CHANGED) {
                hideMenus();
            }
        }
    }

    /**
     * 初始化WEB视图
     */
    public void initWebView() {
        this.webPanel = findViewById(R.id.R6);
        WebView webView = (WebView) findViewById(R.id.P6);
        
        // 设置WEB参数
        WebSettings webSettings = webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setMediaPlaybackRequiresUserGesture(true);
        webSettings.setTextZoom(100);
        webSettings.setMinimumFontSize(8);
        webSettings.setDefaultFontSize(16);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setNeedInitialFocus(true);
        // With multiple windows on, new-window requests reach onCreateWindow, which hands them to
        // openNewWindowInPlace.
        webSettings.setSupportMultipleWindows(true);
        
        // 设置WEB客户端
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // 隐藏加载动画
                findViewById(R.id.S6).setVisibility(View.GONE);
            }
        });
        
        // 设置WEB Chrome客户端
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message message) {
                return openNewWindowInPlace(view, message);
            }

            @Override
            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);
                // A blank title leaves the previous title in place.
                if (StringUtils.isNotBlank(title)) {
                    ((TextView) findViewById(R.id.T6)).setText(title);
                }
            }
        });
        
        // 设置关闭按钮点击事件
        findViewById(R.id.Q6).setOnClickListener((view) -> hideWebPanel(view));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
            // XSettingActivity.finish always sets result 1, so closing it reloads the settings
            // singleton and reapplies the bars.
            if(requestCode == 12 && resultCode == 1) {
                // 设置页返回后重新加载配置
                settings = ReaderSettings.getInstance();
                updateNavigationBar();
        }
    }

    public void showMarkList() {
        markList.setBook(new ShareItem(book));
    }

    /**
     * 构建阅读参数
     */
    public final int[] buildReadingParams() {
        // Values are read at call time, so each restart picks up the current battery level, clock,
        // colors and layout.
        int batteryLevel = this.batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        Calendar calendar = Calendar.getInstance();
        // Clock packed as HHMM in one int: 14:05 gives 14*100+5 = 1405.
        int timeValue = calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE);
        // This value and paragraphSpacing are both text size times getDimensionValueF, so the two
        // are equal.
        int lineSpacing = (int) (settings.getTextSize() * AppPaths.getDimensionValueF());
        int paragraphSpacing = (int) (settings.getTextSize() * AppPaths.getDimensionValueF());
        // Reserved only when page number or battery is shown. For example, a 72 px status bar
        // gives (int)(72*0.618) = 44.
        int bottomMargin = settings.getShowPageNumber() || settings.getShowBattery() ?
                (int) (this.statusBarHeight * 0.618) : 0;

        // The array is positional, with 17 entries in this order and booleans as 1 or 0. Adding or
        // reordering an entry moves every later index that GLReaderView receives.
        return new int[]{
                batteryLevel,
                timeValue,
                settings.getFlipMode(),
                paragraphSpacing,
                lineSpacing,
                this.statusBarHeight,
                bottomMargin,
                (int) (settings.getLineSpacing() * AppPaths.getDimensionValueE()),
                settings.getMarginX(),
                book.isVerticalLayout() ? 1 : 0,
                settings.getBackgroundColor(nightMode),
                settings.getTextColor(nightMode),
                settings.getIconColor(nightMode),
                settings.getIndentMode(),
                settings.getShowClock() ? 1 : 0,
                settings.getShowBattery() ? 1 : 0,
                settings.getShowPageNumber() ? 1 : 0
        };
    }
}
