/*
 * Shows and stores the ink screen preferences: onCreate reads the saved on/off flag and slide
 * level, reflects them in a switch and three radio buttons, then attaches listeners so each later
 * change is written straight back through PrefsUtils. The switch also shows or hides the slide
 * options panel, and the radio listeners are static methods that touch no activity state.
 */
package com.lanviza.xbreader;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Switch;

import app.base.BaseActivity;
import app.base.PrefsUtils;
import app.idle.IdRes;
import app.idle.LayoutIds;

import config.AppConfig;

public class InkScreenSettingActivity extends BaseActivity {
    public boolean inkScreenEnabled = false;
    public Switch inkScreenSwitch;
    public RadioButton slideOffRadio;
    public RadioButton slideLevel1Radio;
    public RadioButton slideLevel3Radio;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The orientation lock is requested before super.onCreate, so portrait applies from the
        // first layout unless the app config allows auto rotation.
        if(!AppConfig.getInstance().isAutoRotate()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.ACTIVITY_INK_SCREEN_SETTING);
        applySystemBarStyle();

        View closeView = findViewById(IdRes.BACK);
        closeView.setOnClickListener(this::onCloseClick);

        // Only a stored value of exactly 1 counts as enabled; a missing key falls back to 0,
        // meaning off.
        inkScreenEnabled = PrefsUtils.getIntOrDefault("INK_SCREEN_OPEN_KEY",0) == 1;
        int slide = PrefsUtils.getIntOrDefault("INK_SCREEN_SLIDE_KEY",0);

        inkScreenSwitch = findViewById(IdRes.INK_SCREEN_SWITCH);
        // When disabled, the switch and the options panel keep whatever state the layout gives
        // them.
        if(inkScreenEnabled) {
            inkScreenSwitch.setChecked(true);
            findViewById(IdRes.SLIDE_OPTIONS).setVisibility(View.VISIBLE);
        }
        inkScreenSwitch.setOnCheckedChangeListener(this::onInkScreenToggled);

        slideOffRadio = findViewById(IdRes.SLIDE_OFF);
        slideLevel1Radio = findViewById(IdRes.SLIDE_LEVEL_1);
        slideLevel3Radio = findViewById(IdRes.SLIDE_LEVEL_3);

        // Stored levels map 0, 1 and 2 to off, level 1 and level 3; any other value leaves all
        // three unchecked.
        if(slide == 0) slideOffRadio.setChecked(true);
        else if(slide == 1) slideLevel1Radio.setChecked(true);
        else if (slide == 2) slideLevel3Radio.setChecked(true);

        // Listeners are attached after the initial checks, so restoring the saved level does not
        // trigger a write.
        slideOffRadio.setOnCheckedChangeListener(InkScreenSettingActivity::onSlideOffChecked);
        slideLevel1Radio.setOnCheckedChangeListener(InkScreenSettingActivity::onSlideLevel1Checked);
        slideLevel3Radio.setOnCheckedChangeListener(InkScreenSettingActivity::onSlideLevel3Checked);
    }

    private void onCloseClick(View view) {
        finish();
    }

    private void onInkScreenToggled(CompoundButton buttonView, boolean isChecked) {
        String value = isChecked ? "1" : "0";
        if(isChecked) {
            findViewById(IdRes.SLIDE_OPTIONS).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(IdRes.SLIDE_OPTIONS).setVisibility(View.GONE);
        }
        PrefsUtils.putString("INK_SCREEN_OPEN_KEY", value);
    }

    /**
     * Unchecking fires with isChecked false and writes nothing, so only the newly chosen button
     * saves its level.
     */
    public static void onSlideOffChecked(CompoundButton buttonView, boolean isChecked) {
        String value = "0";
        if(isChecked) {
            PrefsUtils.putString("INK_SCREEN_SLIDE_KEY", value);
        }
    }

    public static void onSlideLevel1Checked(CompoundButton buttonView, boolean isChecked) {
        String value = "1";
        if(isChecked) {
            PrefsUtils.putString("INK_SCREEN_SLIDE_KEY", value);
        }
    }

    public static void onSlideLevel3Checked(CompoundButton buttonView, boolean isChecked) {
        String value = "2";
        if(isChecked) {
            PrefsUtils.putString("INK_SCREEN_SLIDE_KEY", value);
        }
    }
}
