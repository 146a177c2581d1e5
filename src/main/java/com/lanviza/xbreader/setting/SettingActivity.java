/*
 * Main settings screen. Its rows open the PDF, X, typeface, ink-screen and theme sub-pages, and a
 * switch controls auto-rotate. Three radio buttons store a numbered option, and other rows clear a
 * cache, log out, or open account cancellation. Values go to the AppConfig singleton and are saved
 * on each change. Cache clearing deletes a directory on a background thread and returns to the
 * main thread for the toast. Logout clears the session, posts a UserChangedEvent on the default
 * EventBus and closes this screen.
 */
package com.lanviza.xbreader.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Switch;

import config.AppConfig;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.base.BaseActivity;
import com.lanviza.xbreader.member.CancelActivity;
import com.lanviza.xbreader.x.XSettingActivity;

import app.storage.AppPaths;

import app.note.FileUtils;

import app.thread.ThreadUtils;

import analytics.ApiClient;

import account.UserManager;
import account.UserChangedEvent;

import org.greenrobot.eventbus.EventBus;

public class SettingActivity extends BaseActivity {
    public RadioButton radioOption1;
    public RadioButton radioOption2;
    public RadioButton radioOption3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppConfig config = AppConfig.getInstance();
        if (!config.isAutoRotate()) {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        applyStatusBarStyle();

        findViewById(R.id.pdf_setting_item).setOnClickListener(this::openPdfSettings);
        findViewById(R.id.x_setting_item).setOnClickListener(this::openXSettings);
        findViewById(R.id.typeface_setting_item).setOnClickListener(this::openTypefaceSettings);
        findViewById(R.id.ink_screen_setting_item).setOnClickListener(this::openInkScreenSettings);
        findViewById(R.id.theme_setting_item).setOnClickListener(this::openThemeSettings);

        Switch autoRotateSwitch = findViewById(R.id.auto_rotate_switch);
        // The state is set before the listener is attached, so showing the saved value does not
        // write it back.
        autoRotateSwitch.setChecked(AppConfig.getInstance().isAutoRotate());
        autoRotateSwitch.setOnCheckedChangeListener(this::onAutoRotateChanged);

        radioOption1 = findViewById(R.id.option_radio_1);
        radioOption2 = findViewById(R.id.option_radio_2);
        radioOption3 = findViewById(R.id.option_radio_3);
        // Stored options 1, 2 and 3 map to the three radio buttons; any other value leaves none
        // checked.
        int option = config.getOption();
        if (option == 1) {
            radioOption1.setChecked(true);
        } else if (option == 2) {
            radioOption2.setChecked(true);
        } else if (option == 3) {
            radioOption3.setChecked(true);
        }
        radioOption1.setOnCheckedChangeListener(SettingActivity::selectOption1);
        radioOption2.setOnCheckedChangeListener(SettingActivity::selectOption2);
        radioOption3.setOnCheckedChangeListener(SettingActivity::selectOption3);


        findViewById(R.id.clear_cache_item).setOnClickListener(this::onClearCacheClick);
        findViewById(R.id.logout_item).setOnClickListener(this::onLogoutClick);
        findViewById(R.id.cancel_account_item).setOnClickListener(this::onCancelAccountClick);
        ApiClient.reportAction("设置页");
    }

    private void openPdfSettings(View view) {
        Intent i = new Intent(this, PdfSettingActivity.class);
        startActivity(i);
    }

    private void openXSettings(View view) {
        Intent i = new Intent(this, XSettingActivity.class);
        startActivity(i);
    }

    private void openTypefaceSettings(View view) {
        startActivity(new Intent(this, TypefaceSettingActivity.class));
    }

    private void openInkScreenSettings(View view) {
        Intent i = new Intent(this, InkScreenSettingActivity.class);
        startActivity(i);
    }

    private void openThemeSettings(View view) {
        startActivity(new Intent(this, ThemeSettingActivity.class));
    }

    /**
     * After saving, the value is read back from AppConfig to choose the orientation. UNSPECIFIED
     * lets the system decide and PORTRAIT locks it, and the change applies to this screen at once.
     */
    private void onAutoRotateChanged(CompoundButton compoundButton, boolean checked) {
        AppConfig.getInstance().setAutoRotate(checked);
        AppConfig.save();
        if (AppConfig.getInstance().isAutoRotate()) {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Acts only on the checked event, so unchecking the previous button does not overwrite the
     * stored option.
     */
    private static void selectOption1(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            AppConfig.getInstance().setOption(1);
            AppConfig.save();
        }
    }

    private static void selectOption2(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            AppConfig.getInstance().setOption(2);
            AppConfig.save();
        }
    }

    public static void selectOption3(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            AppConfig.getInstance().setOption(3);
            AppConfig.save();
        }
    }

    /**
     * The deletion runs off the main thread; clearCache then posts onCacheCleared back, so
     * showToast runs on the UI thread.
     */
    public final void onClearCacheClick(View view) {
        ThreadUtils.runInBackground(this::clearCache);
    }

    public final void clearCache() {
        FileUtils.deleteDirectory(AppPaths.getInferenceCacheDir());
        ThreadUtils.runOnMainThread(this::onCacheCleared);
    }

    public final void onCacheCleared() {
        showToast("缓存清除成功");
    }

    /**
     * When not logged in, only a toast is shown. A non-member gets the longer warning text. In
     * both cases, the dialog's first button runs logout and the second has a null listener, so it
     * only dismisses.
     */
    public final void onLogoutClick(View view) {
        if (!UserManager.getInstance().isLoggedIn()) {
            showToast("当前未登录");
        } else {
            String message;
            if (!UserManager.getInstance().isMember()) {
                message = "会员到期的用户，退出登录、换手机号重新注册等操作并不能绕过导入限制！（一台设备只有第一次注册时才会赠送体验会员）\n继续退出登录？";
            } else {
                message = "确定退出登录吗？";
            }
            showDialogWithButtons("提示", message, this::logout, null, "退出", "取消");
        }
    }

    public final void logout(DialogInterface dialog, int which) {
        // The session is cleared before the event is posted, so subscribers that query UserManager
        // see the logged-out state.
        UserManager.getInstance().clearSession();
        EventBus.getDefault().post(new UserChangedEvent());
        finish();
    }

    /**
     * The cancellation screen opens only for a logged-in user; otherwise a toast asks the user to
     * log in first.
     */
    public final void onCancelAccountClick(View view) {
        if (!UserManager.getInstance().isLoggedIn()) {
            showToast("请先登录");
        } else {
            startActivity(new Intent(this, CancelActivity.class));
        }
    }

}
