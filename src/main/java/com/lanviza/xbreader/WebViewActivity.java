/*
 * Shows one web page in a WebView, taking its address from the WEB_PAGE_URL extra and an optional
 * heading from the TITLE extra. onCreate fixes portrait orientation unless auto-rotate is enabled,
 * stores the extras and the view, and then calls init. init sets up the WebView, matches forced
 * dark rendering to the system night mode, installs the clients and loads the page. Taps on
 * ordinary links open a new instance of this screen, redirects load in place, and other schemes go
 * to external apps.
 */
package com.lanviza.xbreader;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import config.AppConfig;

import app.note.StringUtils;

import com.lanviza.xbreader.base.BaseActivity;

public class WebViewActivity extends BaseActivity {
    public WebView webView;
    public String url;
    public String title;
    /**
     * init shows the toolbar only when this is true; it starts false.
     */
    public boolean showToolbar = false;
    @SuppressLint("SetJavaScriptEnabled")
    public final void init() {
        WebSettings webSettings = webView.getSettings();
        // No cache is used, so each load fetches the page again.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(true);
        // The mask keeps only the night bits; an undefined mode matches neither case and leaves
        // forced dark at the WebView default.
        int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (currentNightMode) {
            case Configuration.UI_MODE_NIGHT_NO:
                // Forced dark is only set when the installed WebView reports support for it.
                if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                    WebSettingsCompat.setForceDark(webSettings, WebSettingsCompat.FORCE_DARK_OFF);
                }
                // 夜间模式关闭
                break;

            case Configuration.UI_MODE_NIGHT_YES:
                if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                    WebSettingsCompat.setForceDark(webSettings, WebSettingsCompat.FORCE_DARK_ON);
                }
                // 夜间模式开
                break;
        }

        webSettings.setAllowFileAccess(false);
        webSettings.setDomStorageEnabled(false);
        webSettings.setDatabaseEnabled(false);

        webSettings.setMediaPlaybackRequiresUserGesture(true);

        webSettings.setTextZoom(100);

        webSettings.setMinimumFontSize(8);
        webSettings.setDefaultFontSize(16);

        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setNeedInitialFocus(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hides the loading indicator whenever a page finishes, including later
                // navigations in this view.
                findViewById(R.id.loading_view).setVisibility(View.GONE);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true stops the WebView from loading the request itself; false lets it
                // load here.
                String url=request.getUrl().toString();
                String scheme = request.getUrl().getScheme();
                // Schemes other than http, https and file, such as mailto or tel, are handed to
                // the system; true is returned even if no app takes the link, so the WebView never
                // tries to load them.
                if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme) && !"file".equalsIgnoreCase(scheme)) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                    } catch (ActivityNotFoundException e) {
                        // No app handles this scheme; stay on the current page.
                    }
                    return true;
                }
                // A redirect loads here, so this screen is not left blank behind a new one.
                if (request.isRedirect()) {
                    return false;
                }
                    // Every other link opens a new copy of this screen; no TITLE extra is passed,
                    // so that copy takes its heading from the page.
                    Intent intent = new Intent(WebViewActivity.this,WebViewActivity.class);
                    intent.putExtra("WEB_PAGE_URL",url);
                    startActivity(intent);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String wtitle) {
                super.onReceivedTitle(view, wtitle);
                // A title given in the intent is kept; the page title fills the header only when
                // none was given.
                if (StringUtils.isEmpty(title)) {
                    TextView titleTextView = findViewById(R.id.tv_title);
                    titleTextView.setText(wtitle);
                }
            }
        });
        webView.loadUrl(url);
        findViewById(R.id.toolbar).setVisibility(showToolbar ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The portrait lock is requested before the content view exists, and only when auto-rotate
        // is off in the app config.
        if (!AppConfig.getInstance().isAutoRotate()) {
            WebViewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        applyStatusBarStyle();
        findViewById(R.id.btn_back).setOnClickListener(this::onBackClicked);
        url = getIntent().getStringExtra("WEB_PAGE_URL");
        webView = findViewById(R.id.web_view);
        //设置页面的标题
        title = getIntent().getStringExtra("TITLE");
        if (StringUtils.isNotEmpty(title)) {
            TextView titleTextView = findViewById(R.id.tv_title);
            titleTextView.setText(title);
        }
        // init reads url, webView and title, so it must run after they are assigned above.
        init();
    }

    private void onBackClicked(View view){
        WebViewActivity.this.finish();
    }
}
