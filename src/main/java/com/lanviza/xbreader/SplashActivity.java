/*
 * Gates app start on a stored agreement flag. Once the flag is "1", the splash layout is shown and
 * the ad SDK is initialised with an AdInitCallback holding this activity. Otherwise a consent
 * dialog appears whose links open through AgreementLinkSpan. Agreeing saves the flag and calls
 * enterApp, and declining finishes the activity, so the dialog returns on every launch until it is
 * accepted.
 */
package com.lanviza.xbreader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import core.common.helper.util.AppUtils;
import core.reader.app.AdInitCallback;
import core.reader.app.AgreementLinkSpan;
import core.reader.app.BaseSplashActivity;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;

public class SplashActivity extends BaseSplashActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default "0" means a first launch, or any launch without recorded consent, takes the
        // dialog branch.
        String showAgree = AppUtils.getPreference("agreement", "0");
        if ("1".equals(showAgree)) {
            setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
            setContentView(R.layout.activity_splash);
            // 初始化穿山甲SDK
            TTAdSdk.init(getApplicationContext(), new TTAdConfig.Builder()
                    .appId("YOUR_APP_ID")
                    .useTextureView(false)
                    .appName(getString(R.string.app_name))
                    .titleBarTheme(1)
                    .allowShowNotify(true) //是否允许sdk展示通知栏提示
                    .debug(false)
                    .directDownloadNetworkType(4, 3)
                    .supportMultiProcess(false) //是否支持多进程
                    .build(), new AdInitCallback(this));
        } else {
            AppUtils.setStatusBarColor(this, getResources().getColor(R.color.white, getTheme()), 0);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            View textView = LayoutInflater.from(this).inflate(R.layout.dialog_text, null);
            TextView content = textView.findViewById(R.id.text);
            String htmlString = "欢迎使用小白PDF阅读器，我们非常重视您的隐私和个人信息保护。在您使用小白PDF阅读器前，请认真阅读<a href=\"http://a.com\">《用户协议》</a>及<a href=\"http://b.com\">《隐私政策》</a>，您同意并接受全部条款后，方可使用完整功能";
            CharSequence dialogContent = Html.fromHtml(htmlString);
            SpannableStringBuilder clickableHtmlBuilder = new SpannableStringBuilder(dialogContent);
            // Html.fromHtml turns each anchor into a URLSpan. Each one is swapped for an
            // AgreementLinkSpan over the same start, end and flags, and the original is then
            // removed so only the custom span handles the tap.
            URLSpan[] urlSpans = clickableHtmlBuilder.getSpans(0, dialogContent.length(), URLSpan.class);
            for (URLSpan urlSpan : urlSpans) {
                int start = clickableHtmlBuilder.getSpanStart(urlSpan);
                int end = clickableHtmlBuilder.getSpanEnd(urlSpan);
                int flags = clickableHtmlBuilder.getSpanFlags(urlSpan);
                ClickableSpan clickableSpan = new AgreementLinkSpan(this, urlSpan);
                clickableHtmlBuilder.setSpan(clickableSpan, start, end, flags);
                clickableHtmlBuilder.removeSpan(urlSpan);
            }
            content.setText(clickableHtmlBuilder);
            // Without LinkMovementMethod the TextView would not dispatch taps to the clickable
            // spans.
            content.setMovementMethod(LinkMovementMethod.getInstance());
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("温馨提示")
                    .setView(textView)
                    .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Saving "1" before enterApp makes the next launch skip straight to
                            // the ad branch.
                            AppUtils.putPreference("agreement", "1");
                            enterApp();
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).create();
            // Back presses and outside taps are disabled, so the dialog closes only through one of
            // its two buttons.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }
}
