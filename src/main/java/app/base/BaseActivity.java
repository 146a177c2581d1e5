/*
 * Base for screens that share progress, toast and dialog handling and keep status bar styling in
 * step with the day or night setting. onCreate records the night bits and refreshes
 * AppEnvironment's screen size, and onConfigurationChanged recreates the activity when those bits
 * are set. One ProgressDialog is lazily built by showProgress and released by dismissProgress,
 * with progressMessage mirroring its text. Toasts pass a cooling flag so a burst shows only the
 * first, and the alert and confirm helpers all end in showDialogWithButtons.
 */
package app.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;

import k0.a3_2;
import k0.f1_2;

import app.note.DeviceUtils;
import app.idle.ColorRes;
import app.idle.DrawableRes;
import app.idle.IdRes;
import app.thread.ThreadUtils;

public abstract class BaseActivity extends androidx.appcompat.app.b_2 {
    /**
     * Set once in onCreate from the masked uiMode; true only for the night value 32.
     */
    public boolean nightMode = false;
    public int uiMode;

    /**
     * Volatile so a write from the delayed reset task is seen by whichever thread checks it next.
     */
    public volatile boolean toastCooling = false;
    public ProgressDialog progressDialog = null;
    public String progressMessage = "";

    /**
     * Nulls the dialog and clears the message even when the activity is destroyed, so the next
     * showProgress builds a fresh dialog.
     */
    public void dismissProgress() {
        if (!isDestroyed()) {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
        progressDialog = null;
        progressMessage = "";
    }

    /**
     * Returns an empty string unless a dialog exists and is showing, so a message left over after
     * dismissal is never reported.
     */
    public String getProgressMessage() {
        if (progressDialog == null) {
            return "";
        }
        if (!progressDialog.isShowing()) {
            return "";
        }
        return progressMessage;
    }

    public int getNavigationBarHeight() {
        // Returns 0 when no insets are available for the decor view, otherwise the bottom system
        // window inset in pixels.
        a3_2 windowInsets = f1_2.I(getWindow().getDecorView());
        if (windowInsets == null) {
            return 0;
        }
        return windowInsets.v().getSystemWindowInsetBottom();
    }

    public boolean isProgressShowing() {
        if (!isDestroyed()) {
            if (progressDialog == null) {
                return false;
            }
            if (progressDialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    public void applySystemBarStyle() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().l();
        }
        int themedPrimary = getColor(ColorRes.primary);
        DeviceUtils.setSystemBarColors(this, themedPrimary, 0);

        // 0x30 masks the night-mode bits of uiMode: 16 = day, 32 = night
        int nextMode = getResources().getConfiguration().uiMode & 0x30;
        // Any other value, such as the undefined night mode 0, leaves the status bar mode
        // unchanged.
        if (nextMode == 16) {
            DeviceUtils.setLightStatusBarMode(this);
        } else if (nextMode == 32) {
            DeviceUtils.setDarkStatusBarMode(this);
        }
    }

    public void showAlertWithTitle(String title, String msg, DialogInterface.OnClickListener listener) {
        showConfirmDialog(title, msg, listener, null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int mode = newConfig.uiMode & 0x30;
        // Any defined day or night value triggers recreate, even one equal to the mode recorded in
        // onCreate, so the theme is reloaded on every such change delivered here.
        if (mode == 16 || mode == 32) {
            recreate();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiMode = getResources().getConfiguration().uiMode & 0x30;
        nightMode = uiMode == 32;
        // Passing this activity makes AppEnvironment use the real display metrics rather than
        // resource metrics.
        AppEnvironment.updateScreenSize(this);
    }

    @Override
    public void onDestroy() {
        // isDestroyed() is already true here, so dismissProgress() would leave the dialog showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void setContentView(int id_content_root) {
        super.setContentView(id_content_root);
        // Any layout with a view of the close id gets it wired to finish(); layouts without one
        // are left alone.
        View closeBtn = findViewById(IdRes.close);
        if (closeBtn != null) {
            closeBtn.setOnClickListener(this::onCloseClicked);
        }
    }

    private void onCloseClicked(View view) {
        finish();
    }

    public void showShortToast(String s) {
        showToast(s, 0);
    }

    public void showToast(String s, int duration) {
        // Toasts must be created on the main thread, so calls from other threads are posted there
        // through ThreadUtils.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            showToastNow(s, duration);
        } else {
            ThreadUtils.runOnMainThread(() -> showToastFromBackground(s, duration));
        }
    }

    private void showToastFromBackground(String s, int duration) {
        showToastNow(s, duration);
    }

    // Further toasts are ignored until the current one has had time to disappear
    public final void showToastNow(String s, int duration) {
        if (!toastCooling) {
            Toast.makeText(this, s, duration).show();
            toastCooling = true;
            // Duration 1 (Toast.LENGTH_LONG) holds the gate for 4000 ms and any other value for
            // 2000 ms; toasts asked for in that window are dropped, not queued.
            int coolingTime = duration == 1 ? 4000 : 2000;
            ThreadUtils.postDelayed(() -> resetToastGate(), coolingTime);
        }
    }

    private void resetToastGate() {
        toastCooling = false;
    }


    /**
     * Uses fixed default labels; a null negative listener still shows that button, which then only
     * closes the dialog.
     */
    public void showConfirmDialog(String title, String msg, DialogInterface.OnClickListener positiveButtonInterface, DialogInterface.OnClickListener negativeButtonInterface) {
        showDialogWithButtons(title, msg, positiveButtonInterface, negativeButtonInterface, "确定", "取消");
    }

    public void showDialogWithButtons(String title, String msg, final DialogInterface.OnClickListener positiveButtonInterface, final DialogInterface.OnClickListener negativeButtonInterface, String positiveText, String negativeText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title).setMessage(msg)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (positiveButtonInterface != null)
                            positiveButtonInterface.onClick(dialog, which);
                    }
                }).setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (negativeButtonInterface != null)
                            negativeButtonInterface.onClick(dialog, which);
                    }
                });
        // Any exception from creating, showing or tinting the dialog is printed and swallowed, so
        // callers get no signal that the dialog failed to appear.
        try {
            AlertDialog alertDialog = builder.create();
            alertDialog.show();

            Button pb = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (pb != null) {
                // The positive button is tinted only when it is a MaterialButton, while the
                // negative and neutral buttons are tinted whenever present.
                if (pb instanceof MaterialButton) {
                    ColorStateList colorStateList = getResources().getColorStateList(ColorRes.buttonTint, null);
                    pb.setBackgroundTintList(colorStateList);
                    pb.setTextColor(getColor(ColorRes.buttonText));
                }
            }
            Button nb = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (nb != null) {
                ColorStateList colorStateList = getResources().getColorStateList(ColorRes.buttonTint, null);
                nb.setBackgroundTintList(colorStateList);
                nb.setTextColor(getColor(ColorRes.buttonText));
            }
            Button db = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            if (db != null) {
                ColorStateList colorStateList = getResources().getColorStateList(ColorRes.buttonTint, null);
                db.setBackgroundTintList(colorStateList);
                db.setTextColor(getColor(ColorRes.buttonText));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showAlert(String msg, DialogInterface.OnClickListener dialogClickListener) {
        showAlertWithTitle("提示", msg, dialogClickListener);

    }

    /**
     * Reuses one dialog per activity: a showing one is dismissed and shown again with the new
     * message, and back or an outside touch cannot cancel it.
     */
    public void showProgress(String msg) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(BaseActivity.this);
            Drawable drawable = getResources().getDrawable(DrawableRes.progress);
            progressDialog.setIndeterminateDrawable(drawable);
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog.setMessage(msg);
        progressMessage = msg;
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}
