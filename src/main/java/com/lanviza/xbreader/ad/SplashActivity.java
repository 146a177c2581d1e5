/*
 * Decides at launch whether to show the agreement dialog, go straight to the main screen or show a
 * splash ad. It first cleans cache files left by the older data layout. When the agreement
 * preference is "1", analytics start; logged-in users who accepted the terms, and legacy ROM
 * devices, go to the main screen. Everyone else gets the splash layout, ad SDK setup and a
 * full-screen window, and the inherited setupSplash loads the ad once the SDK starts. Without
 * agreement, a dialog that cannot be cancelled links to bundled agreement pages; agreeing saves
 * the preference and opens the main screen, and cancelling finishes.
 */
package com.lanviza.xbreader.ad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.lanviza.xbreader.R;
import com.lanviza.xbreader.WebViewActivity;
import com.umeng.commonsdk.UMConfigure;

import app.share.AppSettings;

import display.CutoutHelper;

import model.BookRecord;

import app.storage.ConfigPreferences;
import app.storage.AppPaths;

import app.note.BookFileHelper;
import app.note.StringUtils;
import app.util.CollectionUtil;
import app.note.FileUtils;
import app.note.DeviceUtils;

import locks.BitmapLocks;

import app.thread.ThreadUtils;

import account.UserManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.function.Predicate;

public class SplashActivity extends AbstractSplashActivity {

    public final int mode = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on the calling thread before any screen decision, so a long cleanup delays the
        // first frame.
        cleanLegacyCache();
        // The preference defaults to "0", so on first launch the agreement dialog appears instead
        // of the ad.
        if ("1".equals(ConfigPreferences.getPreferenceOrDefault("agreement", "0"))) {
            UMConfigure.init(getApplicationContext(), "YOUR_UMENG_APP_KEY", "wlz", UMConfigure.DEVICE_TYPE_PHONE, "");
            // Users who are logged in and have accepted the terms skip the ad entirely.
            if (UserManager.getInstance().isLoggedIn() && UserManager.getInstance().hasAcceptedTerms()) {
                goToMain();
            } else if (DeviceUtils.isLegacyRomDevice()) {
                goToMain();
            } else {
                // The layout must be set before setupSplash, which looks up splash_container in
                // it.
                setContentView(R.layout.activity_splash);
                String appId = AppSettings.enabled ? "YOUR_TEST_APP_ID" : "YOUR_APP_ID";
                TTAdConfig sdkConfig = new TTAdConfig.Builder().appId(appId)
                        .appName(getString(R.string.app_name))
                        .titleBarTheme(-1)
                        .allowShowNotify(true)
                        .debug(false)
                        .directDownloadNetworkType(4)
                        .supportMultiProcess(false)
                        .customController(new TTCustomController() {
                            @Override
                            public boolean alist() {
                                return false;
                            }

                            @Override
                            public boolean isCanUseWifiState() {
                                return false;
                            }

                            @Override
                            public boolean isCanUseWriteExternal() {
                                return false;
                            }

                            @Override
                            public boolean isCanUseMessage() {
                                return false;
                            }

                            @Override
                            public boolean isCanUseAndroidId() {
                                return false;
                            }

                            @Override
                            public boolean isCanUsePhoneState() {
                                return false;
                            }

                            @Override
                            public boolean isCanUsePermissionRecordAudio() {
                                return false;
                            }

                            @Override
                            public boolean isCanUseLocation() {
                                return false;
                            }
                        })
                        .build();
                TTAdSdk.init(getApplicationContext(), sdkConfig);
                // These flags hide the status and navigation bars for the ad. On Android P and
                // later, CutoutHelper also adjusts the window attributes for display cutouts
                // before they are applied.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
                WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    CutoutHelper.apply(localLayoutParams, 1);
                }
                getWindow().setAttributes(localLayoutParams);
                // The SDK is initialized just above, then started here. The ad loads only after a
                // successful start.
                TTAdSdk.start(new TTAdSdk.Callback() {
                    @Override
                    public void success() {
                        // setupSplash finds and shows views, so it runs on the UI thread.
                        ThreadUtils.runOnUiThread(() -> launchSplash());
                    }

                    @Override
                    public void fail(int i, String s) {
                        // If the SDK fails to start, the ad is skipped and the user goes to the
                        // main screen.
                        goToMain();
                    }

                    public final void launchSplash() {
                        setupSplash();
                    }
                });

            }
        } else {
            // No agreement yet: the bars are styled for the dialog, and no analytics or ad SDK
            // setup happens in this branch.
            DeviceUtils.setSystemBarColors(this, getResources().getColor(R.color.splash_status_bar, getTheme()), 0);
            DeviceUtils.setLightStatusBarMode(this);
            LayoutInflater layoutInflater = LayoutInflater.from(SplashActivity.this);
            View dialogView = layoutInflater.inflate(R.layout.dialog_agreement, null);
            TextView contentTv = dialogView.findViewById(R.id.agreement_content);
            String content = "欢迎使用小白PDF阅读器，我们非常重视您的隐私和个人信息保护。在您使用小白PDF阅读器前，请认真阅读<a href=\"http://a.com\">《用户协议》</a>及<a href=\"http://b.com\">《隐私政策》</a>，您同意并接受全部条款后，方可使用完整功能";
            // Html.fromHtml turns both anchors into URLSpans. Each one is replaced so a tap opens
            // an in-app page, not the URL.
            Spanned spanned = Html.fromHtml(content);
            SpannableStringBuilder builder = new SpannableStringBuilder(spanned);
            URLSpan[] urls = builder.getSpans(0, spanned.length(), URLSpan.class);
            for (URLSpan span : urls) {
                linkifySpan(builder, span);
            }
            contentTv.setText(builder);
            // Without LinkMovementMethod the spans would not respond to taps.
            contentTv.setMovementMethod(LinkMovementMethod.getInstance());
            Dialog dialog = new AlertDialog.Builder(SplashActivity.this).setTitle("温馨提示").setView(dialogView).setPositiveButton("同意", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ConfigPreferences.putPreference("agreement", "1");
                    // Agreeing goes straight to the main screen, so no ad appears on this launch.
                    goToMain();
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).create();
            // Back presses and outside taps cannot dismiss the dialog, so the user must agree or
            // cancel.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

    }

    // Replaces a link span with one that opens the matching bundled agreement page.
    public final void linkifySpan(SpannableStringBuilder builder, URLSpan span) {
        int start = builder.getSpanStart(span);
        int end = builder.getSpanEnd(span);
        int flags = builder.getSpanFlags(span);
        ClickableSpan clickableSpan = new ClickableSpan() {
            public void onClick(View view) {
                Intent intent = new Intent(SplashActivity.this, WebViewActivity.class);
                String url;
                if (span.getURL().equals("http://a.com")) {
                    url = "file:android_asset/" + "yhxy.html";
                    intent.putExtra("TITLE", "用户协议");
                } else {
                    url = "file:android_asset/" + "yszc.html";
                    intent.putExtra("TITLE", "隐私政策");
                }
                intent.putExtra("WEB_PAGE_URL", url);
                SplashActivity.this.startActivity(intent);
            }
        };
        builder.setSpan(clickableSpan, start, end, flags);
        builder.removeSpan(span);

    }

    // Removes cache files left by older data versions; runs once per install.
    public final void cleanLegacyCache() {
        int dataVersion = ConfigPreferences.getIntPreferenceOrDefault("APP_DATA_VERSION_", 0);
        if (dataVersion == 1)
            return;
        List<BookRecord> bookRecords = BookFileHelper.listLocalBooks();
        if (CollectionUtil.isEmpty(bookRecords))
            return;

        for (BookRecord record : bookRecords) {
            // The image write lock is held while PNG, JPG and other suffixed cache files and the
            // preview directory are deleted. The finally block releases it even if a delete
            // throws.
            Lock lock = BitmapLocks.getImageLock().writeLock();
            try {
                lock.lock();
                FileUtils.deleteFilesBySuffix(AppPaths.getCacheDir(record.getBookKey()), "png");
                FileUtils.deleteFilesBySuffix(AppPaths.getPdfSubDir(record.getBookKey()), "png");

                FileUtils.deleteFilesBySuffix(AppPaths.getCacheDir(record.getBookKey()), "jpg");
                FileUtils.deleteFilesBySuffix(AppPaths.getPdfSubDir(record.getBookKey()), "jpg");

                FileUtils.deleteFilesBySuffix(AppPaths.getCacheDir(record.getBookKey()), ".a");
                FileUtils.deleteFilesBySuffix(AppPaths.getCacheDir(record.getBookKey() + "_ocr"), "png");
                FileUtils.deleteFilesBySuffix(AppPaths.getCacheDir(record.getBookKey() + "_ocr"), "jpg");

                FileUtils.deleteDirectory(AppPaths.getPreviewDir(record.getBookKey()));


                FileUtils.deleteFilesBySuffix(AppPaths.getPdfSubDir(record.getBookKey()), ".p");
            } finally {
                lock.unlock();
            }

            // The typeset write lock covers both the file deletions and the preference updates for
            // this book's typeset state.
            Lock typesetWriteLock = BitmapLocks.getTypesetLock().writeLock();
            try {
                typesetWriteLock.lock();
                FileUtils.deleteFilesBySuffix(AppPaths.getCacheDir(record.getBookKey()), "docc");
                String path = AppPaths.getLocalDir(record.getBookKey());
                File pathFile = new File(path);
                // Only an entry named exactly ".docc" in the book's local directory counts as a
                // typeset result.
                boolean hasTypesetResult = false;
                if (pathFile.exists()) {
                    String[] cacheFiles = pathFile.list(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            if (name.equals(".docc"))
                                return true;
                            else
                                return false;
                        }
                    });
                    if (cacheFiles != null && cacheFiles.length > 0)
                        hasTypesetResult = true;
                }
                // When such a result exists, the local directory is deleted and the book's
                // per-book background typeset preference is reset to 0.
                if (hasTypesetResult) {
                    FileUtils.deleteDirectory(AppPaths.getLocalDir(record.getBookKey()));
                    ConfigPreferences.putNumberPreference("BACKGROUND_LOCAL_TYPESET_" + record.getBookKey(), 0);
                    String keys = ConfigPreferences.getPreferenceOrDefault("BACKGROUND_TYPESET_LIST", "");
                    if (StringUtils.isNotEmpty(keys)) {
                        // The list is split on "_", keys whose book has no config are dropped,
                        // this book's key is appended, and the result is joined back. For example,
                        // "k1_k2" with k2 lacking a config, for book k3, becomes "k1_k3". An empty
                        // stored list stays unchanged.
                        List<String> keystrList = new ArrayList(Arrays.asList(keys.split("_")));
                        keystrList.removeIf(new Predicate<String>() {
                            @Override
                            public boolean test(String s) {

                                return isNotCached(s);
                            }
                        });
                        keystrList.add(record.getBookKey());
                        String newkeys = StringUtils.join(keystrList, "_");
                        ConfigPreferences.putPreference("BACKGROUND_TYPESET_LIST", newkeys);
                    }
                }
            } finally {
                typesetWriteLock.unlock();
            }
        }
        // The done marker is written only after every book has been processed.
        ConfigPreferences.putNumberPreference("APP_DATA_VERSION_", 1);
    }

    /**
     * True when the book key has no config, meaning the background typeset list can drop it.
     */
    public static boolean isNotCached(String s) {
        return !BookFileHelper.hasConfig(s);
    }


}
