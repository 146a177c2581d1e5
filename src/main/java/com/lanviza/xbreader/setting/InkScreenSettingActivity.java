/*
 * Ink-screen settings page: a switch turns the mode on and shows or hides two groups of radio
 * options, one for refresh mode and one for tap-area layout. Each control takes its start state
 * from the AppConfig singleton. On change, each writes the new value back and calls AppConfig.save
 * at once, so there is no separate save step. Portrait is requested before super.onCreate unless
 * auto-rotate is enabled. The tap-area choice also rewrites a hint describing which screen areas
 * turn pages or open the menu.
 */
package com.lanviza.xbreader.setting;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import config.AppConfig;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.base.BaseActivity;

import analytics.ApiClient;

public class InkScreenSettingActivity extends BaseActivity {
    /**
     * A copy of the stored flag read in onCreate; the toggle handler writes to AppConfig, not to
     * this field.
     */
    public boolean enabled = false;
    public RadioButton refreshModeRadio0;
    public RadioButton refreshModeRadio1;
    public RadioButton refreshModeRadio3;
    public RadioButton tapAreaRadio0;
    public RadioButton tapAreaRadio1;
    public RadioButton tapAreaRadio2;
    public TextView hintText;

    public Switch enableSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppConfig config = AppConfig.getInstance();
        if (!config.isAutoRotate()) {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ink_screen_setting);
        applyStatusBarStyle();

        findViewById(R.id.back_button).setOnClickListener(this::close);

        enabled = AppConfig.getInstance().isInkScreenEnabled();

        int refreshMode = AppConfig.getInstance().getRefreshMode();
        enableSwitch = findViewById(R.id.ink_screen_switch);
        // Only the enabled case sets visibility here; when disabled, both option groups keep the
        // visibility the layout gives them.
        if (enabled) {
            enableSwitch.setChecked(true);
            findViewById(R.id.refresh_mode_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.tap_area_layout).setVisibility(View.VISIBLE);
        }
        // The listener is attached after setChecked, so restoring the saved state does not write
        // it again.
        enableSwitch.setOnCheckedChangeListener(this::onInkScreenToggled);

        refreshModeRadio0 = findViewById(R.id.refresh_mode_option_1);
        refreshModeRadio1 = findViewById(R.id.refresh_mode_option_2);
        // refreshModeRadio3 holds the third option and maps to mode 2. A stored value other than
        // 0, 1 or 2 leaves all three unchecked.
        refreshModeRadio3 = findViewById(R.id.refresh_mode_option_3);
        if (refreshMode == 0) {
            refreshModeRadio0.setChecked(true);
        } else if (refreshMode == 1) {
            refreshModeRadio1.setChecked(true);
        } else if (refreshMode == 2) {
            refreshModeRadio3.setChecked(true);
        }
        // These handlers are static because they only touch AppConfig. Each acts only on a checked
        // event, so the unchecking of the previously selected button writes nothing.
        refreshModeRadio0.setOnCheckedChangeListener(InkScreenSettingActivity::selectRefreshMode0);
        refreshModeRadio1.setOnCheckedChangeListener(InkScreenSettingActivity::selectRefreshMode1);
        refreshModeRadio3.setOnCheckedChangeListener(InkScreenSettingActivity::selectRefreshMode2);

        hintText = findViewById(R.id.tap_area_hint);
        tapAreaRadio0 = findViewById(R.id.tap_area_option_1);
        tapAreaRadio1 = findViewById(R.id.tap_area_option_2);
        tapAreaRadio2 = findViewById(R.id.tap_area_option_3);
        // The same 0/1/2 mapping picks the hint text; these strings must stay identical to the
        // ones set in the selectTapArea handlers.
        if (config.getTapArea() == 0) {
            tapAreaRadio0.setChecked(true);
            hintText.setText("点击底部左侧区域下一页，右侧区域上一页，点击中部区域调出菜单");
        } else if (config.getTapArea() == 1) {
            tapAreaRadio1.setChecked(true);
            hintText.setText("点击底部右侧区域下一页，左侧区域上一页，点击中部区域调出菜单");
        } else if (config.getTapArea() == 2) {
            tapAreaRadio2.setChecked(true);
            hintText.setText("点击底部区域下一页，顶部区域上一页，点击中部区域调出菜单");
        }
        // Attached after the initial setChecked calls, so opening the page does not trigger a
        // save.
        tapAreaRadio0.setOnCheckedChangeListener(this::selectTapArea0);
        tapAreaRadio1.setOnCheckedChangeListener(this::selectTapArea1);
        tapAreaRadio2.setOnCheckedChangeListener(this::selectTapArea2);

        ApiClient.reportAction("墨水屏设置页");
    }

    /**
     * Saves tap area 0 and updates the hint; an unchecked event is ignored, as in the other two
     * tap-area handlers.
     */
    public final void selectTapArea0(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            AppConfig.getInstance().setTapArea(0);
            AppConfig.save();
            hintText.setText("点击底部左侧区域下一页，右侧区域上一页，点击中部区域调出菜单");
        }
    }

    public final void selectTapArea1(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            AppConfig.getInstance().setTapArea(1);
            AppConfig.save();
            hintText.setText("点击底部右侧区域下一页，左侧区域上一页，点击中部区域调出菜单");
        }
    }

    public final void selectTapArea2(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            AppConfig.getInstance().setTapArea(2);
            AppConfig.save();
            hintText.setText("点击底部区域下一页，顶部区域上一页，点击中部区域调出菜单");
        }
    }

    /**
     * Both option groups follow the switch's state, and the new flag is saved immediately.
     */
    public final void onInkScreenToggled(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            findViewById(R.id.refresh_mode_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.tap_area_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.refresh_mode_layout).setVisibility(View.GONE);
            findViewById(R.id.tap_area_layout).setVisibility(View.GONE);
        }
        AppConfig.getInstance().setInkScreenEnabled(checked);
        AppConfig.save();
    }

    public static void selectRefreshMode0(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            AppConfig.getInstance().setRefreshMode(0);
            AppConfig.save();
        }
    }

    public static void selectRefreshMode1(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            AppConfig.getInstance().setRefreshMode(1);
            AppConfig.save();
        }
    }

    private static void selectRefreshMode2(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            AppConfig.getInstance().setRefreshMode(2);
            AppConfig.save();
        }
    }

    private void close(View view) {
        finish();
    }
}
