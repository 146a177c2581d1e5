/*
 * Stores the background typesetting settings from one screen: an on/off switch, a level from 1 to
 * 5 chosen by five radio buttons, a help page, and a notification permission entry. Each control
 * writes its value into the shared `AppConfig` and saves it at once. Turning the service on reads
 * the saved list of book ids from preferences, drops ids with no stored config, and hands the rest
 * to `TypesetService`. The ids are queued onto a running instance, or a new run is started from a
 * background thread.
 */
package com.lanviza.xbreader.setting;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Switch;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import app.note.BookFileHelper;
import app.util.CollectionUtil;
import app.note.StringUtils;
import app.storage.AppPaths;
import app.storage.ConfigPreferences;

import config.AppConfig;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.WebViewActivity;
import com.lanviza.xbreader.base.BaseActivity;
import com.lanviza.xbreader.pdf.TypesetService;

import java.util.ArrayList;
import java.util.Arrays;

import app.thread.ThreadUtils;

public class TypesetServiceSettingActivity extends BaseActivity
{
	public String baseUrl = "https://app.example/";
	public AppConfig settings;
	/**
	 * Passed as the request code to `ActivityCompat.requestPermissions` for the notification
	 * permission.
	 */
	public final int requestCode = 15;
	public RadioButton radioLevel1;
	public RadioButton radioLevel2;
	public RadioButton radioLevel3;
	public RadioButton radioLevel4;
	public RadioButton radioLevel5;
	public Switch typesetSwitch;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if (!AppConfig.getInstance().isAutoRotate())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		applyStatusBarStyle();
		setContentView(R.layout.P);
		settings = AppConfig.getInstance();
		typesetSwitch = findViewById(R.id.K0);
		// The stored state is applied before the listener is attached, so opening the screen does
		// not trigger a save or a list restore.
		typesetSwitch.setChecked(settings.isTypesetServiceEnabled());
		typesetSwitch.setOnCheckedChangeListener(this::onServiceToggled);
		radioLevel1 = findViewById(R.id.A6);
		radioLevel1.setOnCheckedChangeListener(this::onLevel1Checked);

		radioLevel2 = findViewById(R.id.B6);
		radioLevel2.setOnCheckedChangeListener(this::onLevel2Checked);

		radioLevel3 = findViewById(R.id.C6);
		radioLevel3.setOnCheckedChangeListener(this::onLevel3Checked);

		radioLevel4 = findViewById(R.id.D6);
		radioLevel4.setOnCheckedChangeListener(this::onLevel4Checked);

		radioLevel5 = findViewById(R.id.E6);
		radioLevel5.setOnCheckedChangeListener(this::onLevel5Checked);
		// The radio listeners are attached above, so checking the stored level here fires that
		// level's handler. It writes back the same value and saves.
		int typesetLevel = settings.getTypesetLevel();
		// A stored level outside 1–5 leaves every radio button unchecked.
		switch (typesetLevel)
		{
			case 1:
				radioLevel1.setChecked(true);
				break;
			case 2:
				radioLevel2.setChecked(true);
				break;
			case 3:
				radioLevel3.setChecked(true);
				break;
			case 4:
				radioLevel4.setChecked(true);
				break;
			case 5:
				radioLevel5.setChecked(true);
				break;
		}

		findViewById(R.id.y6).setOnClickListener(this::openTypesetHelp);
		// The view is hidden once `TypesetService` reports notifications as allowed.
		if (TypesetService.areNotificationsAllowed())
		{
			findViewById(R.id.Q4).setVisibility(View.GONE);
		}
		findViewById(R.id.P4).setOnClickListener(this::requestNotificationPermission);
	}

	private void onServiceToggled(CompoundButton compoundButton, boolean isChecked)
	{
		// Saved on every toggle. Only switching on restores the background list; switching off
		// does not touch a running service.
		settings.setTypesetServiceEnabled(isChecked);
		AppConfig.save();
		if (isChecked)
		{
			restoreBackgroundTypesetList();
		}
	}

	private void onLevel1Checked(CompoundButton compoundButton, boolean isChecked)
	{
		// Radio listeners also fire when a button is unchecked. Returning here means only the
		// newly checked level is written.
		if (!isChecked)
			return;
		settings.setTypesetLevel(1);
		AppConfig.save();
	}

	private void onLevel2Checked(CompoundButton compoundButton, boolean isChecked)
	{
		if (!isChecked)
			return;
		settings.setTypesetLevel(2);
		AppConfig.save();
	}

	private void onLevel3Checked(CompoundButton compoundButton, boolean isChecked)
	{
		if (!isChecked)
			return;
		settings.setTypesetLevel(3);
		AppConfig.save();
	}

	private void onLevel4Checked(CompoundButton compoundButton, boolean isChecked)
	{
		if (!isChecked)
			return;
		settings.setTypesetLevel(4);
		AppConfig.save();
	}

	private void onLevel5Checked(CompoundButton compoundButton, boolean isChecked)
	{
		if (!isChecked)
			return;
		settings.setTypesetLevel(5);
		AppConfig.save();
	}

	private void openTypesetHelp(View view)
	{
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("TITLE", "后台任务优化设置");
		intent.putExtra("WEB_PAGE_URL", baseUrl + "xbrweb/typeset_service.html");
		startActivity(intent);
	}

	/**
	 * Static with the click-listener signature so it can serve as a method reference for the
	 * dialog's cancel button.
	 */
	public static void onDialogCancel(DialogInterface dialog, int id)
	{
		// CANCEL is clicked
		dialog.cancel();
	}

	/**
	 * Used with `removeIf`: an id is dropped when `BookFileHelper.hasConfig` is false for it.
	 */
	public static boolean isInvalidEntry(String entry)
	{
		return !BookFileHelper.hasConfig(entry);
	}

	public final void openNotificationSettings(DialogInterface dialog, int id)
	{
		dialog.cancel();
		Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
		intent.putExtra(Settings.EXTRA_APP_PACKAGE, AppPaths.getContext().getPackageName());
		startActivity(intent);
	}

	/**
	 * Does nothing below Android 13. On 13 and later, disabled notifications lead to a dialog that
	 * opens the app's notification settings. If notifications are enabled but the permission is
	 * not granted, it is requested at runtime.
	 */
	public final void requestNotificationPermission(View view)
	{
		// Android 13+ 需要请求 POST_NOTIFICATIONS 权限
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
		{
			if (!NotificationManagerCompat.from(AppPaths.getContext()).areNotificationsEnabled())
			{
				showDialogWithButtons("通知权限申请", "后台排版需要通知权限", this::openNotificationSettings, TypesetServiceSettingActivity::onDialogCancel, "去授予", "取消");
			} else
			{
				if (ContextCompat.checkSelfPermission(AppPaths.getContext(),
					Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
				{
					// 请求通知权限（这里使用 requestCode）
					ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.POST_NOTIFICATIONS},
						requestCode);
				}
			}
		}
	}

	/**
	 * Called through `ThreadUtils.runInBackground` from `restoreBackgroundTypesetList`.
	 */
	public final void startTypesetService(ArrayList<String> bookMd5List)
	{
		TypesetService.startTypesetting(this, bookMd5List);
	}

	public final void restoreBackgroundTypesetList()
	{
		// The ids are stored as one string joined by "_". For example, "a1_b2_c3" splits into [a1,
		// b2, c3]. A missing or empty value stops here.
		String md5List = ConfigPreferences.getPreferenceOrDefault("BACKGROUND_TYPESET_LIST", "");
		if (StringUtils.isEmpty(md5List))
			return;
		// A new `ArrayList` is made because the list from `Arrays.asList` has a fixed size and
		// would fail on `removeIf`.
		ArrayList<String> md5ListArray = new ArrayList<>(Arrays.asList(md5List.split("_")));
		md5ListArray.removeIf(TypesetServiceSettingActivity::isInvalidEntry);
		if (CollectionUtil.isEmpty(md5ListArray))
			return;
		try
		{
			// The lock is held while the running instance is read and entries are queued onto it.
			// When no instance is running, the start is handed to a background thread and runs
			// after the lock is released.
			TypesetService.lock.lock();
			TypesetService typesetService = TypesetService.getInstance();
			// A non-null instance that is not `running` is treated like no instance, so a new run
			// is started.
			if (typesetService != null && typesetService.running)
			{
				typesetService.enqueuePdfIds(md5ListArray);
			} else
			{
				ThreadUtils.runInBackground(() -> startTypesetService(md5ListArray));
			}
		} finally
		{
			TypesetService.lock.unlock();
		}
	}
}
