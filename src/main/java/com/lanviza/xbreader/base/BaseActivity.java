/*
 * Provides a shared activity base with confirm dialogs, one reusable progress dialog and throttled
 * toasts, and reacts to day/night changes. Fragments and other callers use these through public
 * methods, and the dialog and toast state is kept in public fields on the instance. A toast can be
 * requested from any thread: it is routed to the main thread before the throttle check. A
 * night-mode configuration change recreates the activity, so onCreate reads the night flag again
 * each time.
 */
package com.lanviza.xbreader.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.button.MaterialButton;
import com.lanviza.xbreader.R;

import app.note.DeviceUtils;
import app.storage.AppPaths;

import app.thread.ThreadUtils;

public class BaseActivity extends AppCompatActivity {
    /**
     * Holds only the night bits of uiMode, read once in onCreate. A night change recreates the
     * activity, so each instance keeps the value it was created with.
     */
    public int uiModeType;
    public boolean nightMode = false;
    /**
     * True from the moment a toast is shown until resetToastThrottle runs. Toast requests made
     * while it is true are dropped, not queued.
     */
    public volatile boolean toastShowing = false;
    /**
     * Set to the most recent dialog that showed without error. Each call replaces it, and earlier
     * dialogs are not dismissed here.
     */
    public AlertDialog alertDialog = null;
    public ProgressDialog progressDialog = null;
    public String progressMessage = "";

    /**
     * Goes through the whole chain to showDialogWithButtons. The alert therefore still has a
     * negative button, and that button only closes the dialog.
     */
    public void showAlert(CharSequence msg, DialogInterface.OnClickListener listener) {
        showAlertWithTitle("提示", msg, listener);
    }

    public void showAlertWithTitle(String title, CharSequence msg, DialogInterface.OnClickListener listener) {
        showConfirmDialog(title, msg, listener, null);
    }

    public void showConfirmDialog(String title, CharSequence msg, final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener) {
        showDialogWithButtons(title, msg, positiveListener, negativeListener, "确定", "取消");
    }

    public void showDialogWithButtons(String title, CharSequence msg, final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener, String buttonTitle1, String buttonTitle2) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(buttonTitle1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog is cancelled before the caller's listener runs. A null
                        // listener makes the button simply close the dialog.
                        dialog.cancel();
                        if (positiveListener!=null) {
                            positiveListener.onClick(dialog, id);
                        }
                    }
                })
                .setNegativeButton(buttonTitle2, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (negativeListener!=null){
                            negativeListener.onClick(dialog, id);
                        }
                    }
                });
        // If create or show throws, the error is printed and alertDialog keeps its previous value,
        // because it is assigned only after show succeeds.
        try {
            AlertDialog dialog = builder.create();
            dialog.show();
            alertDialog = dialog;
            Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // The positive button is recolored only when it is a MaterialButton. The negative and
            // neutral buttons are recolored when they are any non-null Button.
            if (okButton != null && okButton instanceof MaterialButton) {
                MaterialButton materialButton = (MaterialButton) okButton;
                materialButton.setBackgroundTintList(getResources().getColorStateList(R.color.e, null));
                materialButton.setTextColor(getColor(R.color.d));
            }
            Button cancelButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (cancelButton != null) {
                cancelButton.setBackgroundTintList(getResources().getColorStateList(R.color.e, null));
                cancelButton.setTextColor(getColor(R.color.d));
            }
            Button neutralButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            if (neutralButton != null) {
                neutralButton.setBackgroundTintList(getResources().getColorStateList(R.color.e, null));
                neutralButton.setTextColor(getColor(R.color.d));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showProgress(String msg) {
        // After destruction the call is ignored and no dialog is created.
        if (isDestroyed()){
            return;
        }
        // The dialog is created lazily and reused. dismissProgress clears the reference, so the
        // next call builds a fresh one.
        if (progressDialog==null){
            progressDialog = new ProgressDialog(this);
            Drawable icon = getResources().getDrawable(R.drawable.r);
            progressDialog.setIndeterminateDrawable(icon);
        }
        // A dialog already on screen is closed and shown again with the new text. For example,
        // showProgress("A") followed by showProgress("B") leaves a single dialog reading "B".
        if (progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        progressDialog.setMessage(msg);
        progressMessage = msg;
        // Back and outside touches cannot close it. Only dismissProgress or onDestroy does.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void dismissProgress() {
        // When destroyed it skips dismiss, but the reference and message below are still cleared.
        if (!isDestroyed()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        progressDialog = null;
        progressMessage = "";
    }

    @Override
    public void onDestroy() {
        // isDestroyed() is already true here, so dismissProgress() would leave the dialog showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    public String getProgressMessage() {
        if (progressDialog == null) {
            return "";
        }
        // The stored message is reported only while the dialog is actually on screen.
        if (!progressDialog.isShowing()) {
            return "";
        }
        return progressMessage;
    }

    public boolean isProgressShowing() {
        if (isDestroyed()) {
            return false;
        }
        if (progressDialog == null) {
            return false;
        }
        return progressDialog.isShowing();
    }

    public void showToast(CharSequence msg) {
        showToastOnUi(msg, Toast.LENGTH_SHORT);
    }

    public void showToastOnUi(CharSequence msg, int duration) {
        // The current thread is compared with the main looper's thread. Main-thread calls are
        // throttled immediately.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            showToastThrottled(msg, duration);
        } else {
            // Calls from other threads are handed to the main thread and reach the same throttle
            // there.
            ThreadUtils.runOnMainThread(() -> BaseActivity.this.postToast(msg, duration));
        }
    }

    public final void postToast(CharSequence msg, int duration) {
        showToastThrottled(msg, duration);
    }

    // Shows no further toast until the current one's display time has passed.
    public final void showToastThrottled(CharSequence msg, int duration) {
        if (!toastShowing) {
            Toast.makeText(BaseActivity.this, msg, duration).show();
            toastShowing = true;
            // LENGTH_LONG waits 4000 ms. Every other duration value, including LENGTH_SHORT, waits
            // 2000 ms.
            int delayMillis = duration == Toast.LENGTH_LONG ? 4000 : 2000;
            ThreadUtils.postDelayed(BaseActivity.this::resetToastThrottle, delayMillis);
        }
    }

    public final void resetToastThrottle() {
        toastShowing = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int mode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // It recreates whenever the new configuration carries a definite night or day value, even
        // if that value equals uiModeType. UNDEFINED does not recreate.
        if (mode == Configuration.UI_MODE_NIGHT_YES || mode == Configuration.UI_MODE_NIGHT_NO) {
            recreate();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiModeType = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        nightMode = uiModeType == Configuration.UI_MODE_NIGHT_YES;
        // Runs on every creation, including recreation after a night-mode change.
        AppPaths.updateScreenSize(this);
    }

    public int getNavBarInsetBottom() {
        WindowInsetsCompat windowInsetsCompat = ViewCompat.getRootWindowInsets(getWindow().getDecorView());
        // There are no root insets until the decor view is attached, so early calls return 0.
        if (windowInsetsCompat == null) {
            return 0;
        }
        WindowInsets windowInsets = windowInsetsCompat.toWindowInsets();
        return windowInsets.getSystemWindowInsetBottom();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Only this int overload wires the close view. Layouts without that id are left unchanged.
        View closeBtn = findViewById(R.id.p);
        if (closeBtn != null) {
            closeBtn.setOnClickListener(BaseActivity.this::onCloseClicked);
        }
    }

    public final void onCloseClicked(View v) {
        this.finish();
    }

    public void applyStatusBarStyle() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        DeviceUtils.setSystemBarColors(this, getColor(R.color.a), 0);
        // The status bar mode follows the current configuration, not the cached nightMode. An
        // undefined night value leaves it untouched.
        int uiMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (uiMode == Configuration.UI_MODE_NIGHT_YES) {
            DeviceUtils.setDarkStatusBarMode(this);
        } else if (uiMode == Configuration.UI_MODE_NIGHT_NO) {
            DeviceUtils.setLightStatusBarMode(this);
        }
    }

    public void setTitleText(String title) {
        TextView titleTextView = findViewById(R.id.e6);
        // A layout without this view makes the call a no-op.
        if (titleTextView != null) {
            titleTextView.setText(title);
        }
    }
}
