/*
 * Theme settings: a follow-system switch plus a day switch and a dark switch that are kept as
 * opposites. While following the system, the day/dark pair is hidden and AppCompat night mode
 * follows the system. Otherwise, the stored dark flag selects MODE_NIGHT_YES or MODE_NIGHT_NO.
 * Values live in the AppConfig singleton and are saved after each change. The pair's listeners are
 * kept in fields so each handler can detach and reattach the other.
 */
package com.lanviza.xbreader.setting;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatDelegate;

import config.AppConfig;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.base.BaseActivity;

import analytics.ApiClient;

public class ThemeSettingActivity extends BaseActivity {
    public AppConfig settings;
    public Switch nightModeSwitch;
    public Switch dayThemeSwitch;
    public Switch darkThemeSwitch;
    /**
     * Held as fields so the same listener instances can be reattached after being removed while
     * the paired switch is updated.
     */
    public CompoundButton.OnCheckedChangeListener dayThemeListener = this::onDayThemeToggled;
    public CompoundButton.OnCheckedChangeListener darkThemeListener = this::onDarkThemeToggled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppConfig config = AppConfig.getInstance();
        if (!config.isAutoRotate()) {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_setting);
        applyStatusBarStyle();
        settings = AppConfig.getInstance();

        nightModeSwitch = findViewById(R.id.follow_system_switch);
        nightModeSwitch.setChecked(settings.isFollowSystem());
        dayThemeSwitch = findViewById(R.id.day_theme_switch);
        // The day switch is always the inverse of the dark flag; for example, with the flag true,
        // day is off and dark is on.
        dayThemeSwitch.setChecked(!settings.isDarkTheme());
        darkThemeSwitch = findViewById(R.id.dark_theme_switch);
        darkThemeSwitch.setChecked(settings.isDarkTheme());

        // In onCreate, only the follow-system case sets night mode; otherwise no
        // setDefaultNightMode call is made here.
        if (settings.isFollowSystem()) {
            findViewById(R.id.day_theme_layout).setVisibility(View.GONE);
            findViewById(R.id.dark_theme_layout).setVisibility(View.GONE);
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        } else {
            findViewById(R.id.day_theme_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.dark_theme_layout).setVisibility(View.VISIBLE);
        }

        // Listeners are attached after the initial setChecked calls, so restoring the stored state
        // triggers no handler.
        nightModeSwitch.setOnCheckedChangeListener(this::onNightModeToggled);
        dayThemeSwitch.setOnCheckedChangeListener(dayThemeListener);
        darkThemeSwitch.setOnCheckedChangeListener(darkThemeListener);

        ApiClient.reportAction("主题页");
    }

    /**
     * Turning follow-system off immediately applies night mode from the stored dark flag, matching
     * what the now-visible pair shows.
     */
    private void onNightModeToggled(CompoundButton compoundButton, boolean isChecked) {
        settings.setFollowSystem(isChecked);
        if (settings.isFollowSystem()) {
            findViewById(R.id.day_theme_layout).setVisibility(View.GONE);
            findViewById(R.id.dark_theme_layout).setVisibility(View.GONE);
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        } else {
            findViewById(R.id.day_theme_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.dark_theme_layout).setVisibility(View.VISIBLE);
            if (settings.isDarkTheme()) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }

        AppConfig.save();
    }

    public final void onDayThemeToggled(CompoundButton compoundButton, boolean isChecked) {
        // Detach the listener so updating the paired switch does not call back into this handler
        darkThemeSwitch.setOnCheckedChangeListener(null);
        darkThemeSwitch.setChecked(!isChecked);
        // A checked day switch means the dark flag is false; for example, turning day on stores
        // false and sets MODE_NIGHT_NO.
        settings.setDarkTheme(!isChecked);
        darkThemeSwitch.setOnCheckedChangeListener(darkThemeListener);

        AppConfig.save();
        if (isChecked) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
    }

    public final void onDarkThemeToggled(CompoundButton compoundButton, boolean isChecked) {
        // Detach the listener so updating the paired switch does not call back into this handler
        dayThemeSwitch.setOnCheckedChangeListener(null);
        dayThemeSwitch.setChecked(!isChecked);
        // Mirrors the day handler: turning dark on stores true, unchecks day, and sets
        // MODE_NIGHT_YES.
        settings.setDarkTheme(isChecked);
        dayThemeSwitch.setOnCheckedChangeListener(dayThemeListener);

        AppConfig.save();
        if (isChecked) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }
}
