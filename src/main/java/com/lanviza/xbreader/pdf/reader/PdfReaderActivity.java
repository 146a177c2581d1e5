/*
 * Drives a PDF reader screen's left panel, which switches between a catalog page list and a mark
 * list, and sets up an embedded web view whose panel slides away when closed. The tab choice is
 * saved per document under a preference key built from the document id, with 0 meaning page list
 * and 1 meaning mark list. pdf must be assigned before initViews, showMarkList or refreshMarks
 * run, and initViews must run before either show method because both recolor the tab text views.
 * Subclasses supply gotoPage, which receives the page of a tapped mark.
 */
package com.lanviza.xbreader.pdf.reader;

import android.content.res.Configuration;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import app.base.PrefsUtils;
import app.idle.ColorRes;
import app.idle.IdRes;
import app.idle.IdleTimeoutActivity;
import app.pdf.layout.DocumentState;
import app.util.SlideAnimator;
import app.note.StringUtils;
import com.lanviza.xbreader.AbstractRenderActivity;

/**
 * 描述：PDF阅读界面
 */
public abstract class PdfReaderActivity extends IdleTimeoutActivity {

    // left mode tabs
    public TextView noteTab;
    /**
     * Bound to the catalog tab's text view, while noteTab is bound to the mark tab's text, and the
     * two show methods swap their selected and normal colors.
     */
    public TextView bookmarkTab;
    // mark listview
    public MarkListView markList;
    /**
     * Assigned in initWebView, so it stays null and toggleWebPanel cannot slide it until that
     * method has run.
     */
    public View markPanel;
    /**
     * Its doc id keys the saved tab mode, and it is handed to markList whenever marks are shown or
     * refreshed.
     */
    public DocumentState pdf;

    // init views
    public void initViews() {
        // left mode
        int leftMode = PrefsUtils.getIntOrDefault("READER_LEFT_MODE_" + pdf.getDocId(), 0);
        // All three views are looked up before the branch, because showPageList and showMarkList
        // read the tab texts and showMarkList also reads markList.
        markList = (MarkListView) findViewById(IdRes.mark_list_view);
        bookmarkTab = findViewById(IdRes.catalog_tab_text);
        noteTab = findViewById(IdRes.mark_tab_text);
        // A document opened for the first time reads the default 0 and shows the page list, while
        // any other stored value shows the mark list.
        if (leftMode == 0) {
            showPageList();
        } else {
            showMarkList();
        }
        findViewById(IdRes.catalog_tab).setOnClickListener(v -> onPageTabClick(v));
        findViewById(IdRes.mark_tab).setOnClickListener(v -> onMarkTabClick(v));
        // The mark list reports the page as a long, and onMarkSelected forwards it to the
        // subclass's gotoPage.
        markList.setOnMarkItemClickListener(pageNo -> onMarkSelected(pageNo));
    }

    private void onPageTabClick(View v) {
        showPageList();
        // Saving 0 makes the next initViews for this same document reopen the page list.
        PrefsUtils.putNumber("READER_LEFT_MODE_" + pdf.getDocId(), 0);
    }

    private void onMarkTabClick(View v) {
        showMarkList();
        // Saving 1 makes the next initViews for this document reopen the mark list.
        PrefsUtils.putNumber("READER_LEFT_MODE_" + pdf.getDocId(), 1);
    }

    /**
     * init web view
     */
    public void initWebView() {
        markPanel = findViewById(IdRes.web_panel);
        WebView webView = (WebView) findViewById(IdRes.web_view);
        WebSettings settings = webView.getSettings();
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(true);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setTextZoom(100);
        settings.setMinimumFontSize(8);
        settings.setDefaultFontSize(16);
        settings.setLoadsImagesAutomatically(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setNeedInitialFocus(true);
        settings.setSupportMultipleWindows(true);
        // Undefined and day UI modes both turn forced dark off, night mode turns it on, and any
        // other value leaves the setting untouched.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (nightMode) {
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                case Configuration.UI_MODE_NIGHT_NO:
                    WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_OFF);
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_ON);
                    break;
            }
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
            // With this strategy, only the WebView's own user-agent darkening is used and the
            // page's dark theme is not applied.
            WebSettingsCompat.setForceDarkStrategy(settings,
                    WebSettingsCompat.DARK_STRATEGY_USER_AGENT_DARKENING_ONLY);
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The loading indicator stays visible until a page has finished loading.
                findViewById(IdRes.web_loading).setVisibility(View.GONE);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Window creation is handed to openNewWindowInPlace, and its boolean result is
                // returned to the WebView.
                return AbstractRenderActivity.openNewWindowInPlace(view, resultMsg);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Only titles that pass isNotEmpty replace the header text, so otherwise the
                // previous title stays shown.
                if (StringUtils.isNotEmpty(title)) {
                    ((TextView) findViewById(IdRes.web_title)).setText(title);
                }
            }
        });
        findViewById(IdRes.web_close).setOnClickListener(v -> toggleWebPanel(v));
    }

    public final void showPageList() {
        findViewById(IdRes.catalog_tab_indicator).setVisibility(View.VISIBLE);
        findViewById(IdRes.mark_tab_indicator).setVisibility(View.GONE);
        findViewById(IdRes.catalog_container).setVisibility(View.VISIBLE);
        findViewById(IdRes.mark_container).setVisibility(View.GONE);
        noteTab.setTextColor(getColor(ColorRes.tab_text_normal));
        bookmarkTab.setTextColor(getColor(ColorRes.tab_text_selected));
    }

    public final void showMarkList() {
        findViewById(IdRes.catalog_tab_indicator).setVisibility(View.GONE);
        findViewById(IdRes.mark_tab_indicator).setVisibility(View.VISIBLE);
        findViewById(IdRes.catalog_container).setVisibility(View.GONE);
        findViewById(IdRes.mark_container).setVisibility(View.VISIBLE);
        // Passing pdf again each time the tab is shown reloads the list with the current marks.
        markList.setPdf(pdf);
        bookmarkTab.setTextColor(getColor(ColorRes.tab_text_normal));
        noteTab.setTextColor(getColor(ColorRes.tab_text_selected));
    }

    public abstract void gotoPage(int no);

    private void onMarkSelected(long pageNo) {
        // The long page number is narrowed to int because gotoPage takes an int.
        gotoPage((int) pageNo);
    }

    /**
     * hide web panel
     */
    private void toggleWebPanel(View v) {
        // Despite the name, this always hides the panel, sliding markPanel to the bottom with a
        // duration argument of 300.
        SlideAnimator.getInstance().hideToBottom(markPanel, 300);
    }

    /**
     * refresh marks
     */
    public void refreshMarks() {
        // This reloads the marks the same way showMarkList does, but leaves the tab indicators and
        // colors unchanged.
        markList.setPdf(pdf);
    }
}
