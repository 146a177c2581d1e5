/*
 * Shows the about screen: the installed version name in a text view and three entries, each
 * opening WebViewActivity on a page bundled with the app. Each entry passes a page title under
 * "TITLE" and a file:android_asset path under "WEB_PAGE_URL", so WebViewActivity must read those
 * two keys to show the page.
 */
package com.lanviza.xbreader;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import config.AppConfig;

import com.lanviza.xbreader.base.BaseActivity;

/**
 * 关于页面
 */
public class AboutActivity extends BaseActivity {

    /**
     * Looks up this app's own PackageInfo with flags 0 and returns its versionName. If the package
     * manager throws NameNotFoundException, the stack trace is printed and the preset "Unknown" is
     * returned instead.
     */
    public String getVersionName() {
        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo;
        String versionName = "Unknown";

        try {
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
            return versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }


    private void openUserAgreement(View view) {

        Intent newIntent = new Intent( AboutActivity.this,WebViewActivity.class);
        newIntent.putExtra("TITLE", "用户协议");
        newIntent.putExtra("WEB_PAGE_URL", "file:android_asset/" + "yhxy.html");
        startActivity(newIntent);
    }

    public final void openPrivacyPolicy(View view) {
        Intent newIntent = new Intent(AboutActivity.this,WebViewActivity.class);
        newIntent.putExtra("TITLE", "隐私政策");
        newIntent.putExtra("WEB_PAGE_URL", "file:android_asset/" + "yszc.html");
        startActivity(newIntent);
    }

    public final void openUpdateNotes(View view) {
        Intent newIntent = new Intent( AboutActivity.this,WebViewActivity.class);
        newIntent.putExtra("TITLE", "更新内容");
        newIntent.putExtra("WEB_PAGE_URL", "file:android_asset/" + "new_version_content.html");
        startActivity(newIntent);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        // When the auto-rotate setting is off, portrait is requested before super.onCreate and
        // before the layout is inflated.
        if(!AppConfig.getInstance().isAutoRotate()){
            //竖屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        applyStatusBarStyle();

        // Each listener passes its View on to a method that ignores it and only starts
        // WebViewActivity with that entry's title and asset file.
        findViewById(R.id.user_agreement).setOnClickListener(view -> openUserAgreement(view));
        findViewById(R.id.privacy_policy).setOnClickListener(view -> openPrivacyPolicy(view));
        findViewById(R.id.update_content).setOnClickListener(view -> openUpdateNotes(view));
        TextView tv = findViewById(R.id.version_text);
        // The label is rebuilt on every onCreate, so it shows the version installed at that
        // moment.
        tv.setText("当前版本号:"+getVersionName());
    }

}
