/*
 * Lets the user toggle four reader display options on the shared ReaderSettings instance: hidden
 * status bar, clock, battery and page number. Each switch starts at the stored value, and each
 * change is written to the setting and saved at once. finish always returns result 1, which
 * TxtReaderActivity uses to reload its settings.
 */
package com.lanviza.xbreader.x;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import config.AppConfig;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.base.BaseActivity;

import app.reader.selection.ReaderSettings;

public class XSettingActivity extends BaseActivity {

    public Switch firstOptionSwitch; // 第一个选项开关
    public Switch secondOptionSwitch; // 第二个选项开关
    public Switch thirdOptionSwitch; // 第三个选项开关
    public Switch fourthOptionSwitch; // 第四个选项开关
    public ReaderSettings readerSettings; // 阅读器设置
    /**
     * Set by each of the four handlers; finish returns result 1 regardless of it.
     */
    public boolean settingsChanged = false; // 标记设置是否改变

    // 第一个选项状态改变时调用
    private void onFirstOptionChanged(CompoundButton compoundButton, boolean isChecked) {
        readerSettings.setHideStatusBar(isChecked); // 设置是否隐藏状态栏
        // The setting is saved on every toggle, not once on exit.
        ReaderSettings.saveSettings(); // 保存设置
        settingsChanged = true; // 标记设置已改变
    }

    // 第二个选项状态改变时调用
    private void onSecondOptionChanged(CompoundButton compoundButton, boolean isChecked) {
        readerSettings.setShowClock(isChecked); // 设置是否显示时钟
        ReaderSettings.saveSettings(); // 保存设置
        settingsChanged = true; // 标记设置已改变
    }

    // 第三个选项状态改变时调用
    private void onThirdOptionChanged(CompoundButton compoundButton, boolean isChecked) {
        readerSettings.setShowBattery(isChecked); // 设置是否显示电池
        ReaderSettings.saveSettings(); // 保存设置
        settingsChanged = true; // 标记设置已改变
    }

    // 第四个选项状态改变时调用
    private void onFourthOptionChanged(CompoundButton compoundButton, boolean isChecked) {
        readerSettings.setShowPageNumber(isChecked); // 设置是否显示页码
        ReaderSettings.saveSettings(); // 保存设置
        settingsChanged = true; // 标记设置已改变
    }

    @Override
    public void finish() {
        // Result 1 is returned on every finish, whether or not a switch changed.
        setResult(1); // 设置返回结果为1
        super.finish(); // 调用父类的finish方法
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // As in the reader, portrait is locked before super.onCreate only when auto-rotate is off.
        if (!AppConfig.getInstance().isAutoRotate()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 设置屏幕方向为竖屏
        }

        super.onCreate(savedInstanceState); // 调用父类的onCreate方法
        setContentView(R.layout.U); // 设置布局文件
        applyStatusBarStyle(); // 应用状态栏样式
        firstOptionSwitch = (Switch) findViewById(R.id.x5); // 找到第一个开关
        secondOptionSwitch = (Switch) findViewById(R.id.y5); // 找到第二个开关
        thirdOptionSwitch = (Switch) findViewById(R.id.u5); // 找到第三个开关
        fourthOptionSwitch = (Switch) findViewById(R.id.w5); // 找到第四个开关
        readerSettings = ReaderSettings.getInstance(); // 获取阅读器设置实例
        // The switches take the stored values before any listener is attached, so this setup
        // neither saves settings nor sets settingsChanged.
        firstOptionSwitch.setChecked(readerSettings.getHideStatusBar()); // 设置第一个开关状态
        secondOptionSwitch.setChecked(readerSettings.getShowClock()); // 设置第二个开关状态
        thirdOptionSwitch.setChecked(readerSettings.getShowBattery()); // 设置第三个开关状态
        fourthOptionSwitch.setChecked(readerSettings.getShowPageNumber()); // 设置第四个开关状态
        firstOptionSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> onFirstOptionChanged(compoundButton, isChecked)); // 设置第一个开关监听器
        secondOptionSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> onSecondOptionChanged(compoundButton, isChecked)); // 设置第二个开关监听器
        thirdOptionSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> onThirdOptionChanged(compoundButton, isChecked)); // 设置第三个开关监听器
        fourthOptionSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> onFourthOptionChanged(compoundButton, isChecked)); // 设置第四个开关监听器
    }
}
