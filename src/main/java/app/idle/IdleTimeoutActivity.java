/*
 * Keeps the window's screen-on flag set while the activity is in use, and clears it once no
 * interaction has been seen for a configured period. onCreate sets the flag, reads the period from
 * AppConfig and starts a check that reposts itself on the shared handler every minute. Touch
 * down/up and the volume keys refresh lastInteractionTime. While paused, the check keeps running
 * but never clears the flag, and onResume restarts it if it had stopped.
 */
package app.idle;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import app.base.BaseActivity;
import config.AppConfig;

public abstract class IdleTimeoutActivity extends BaseActivity {

    public Handler handler = new Handler();
    public Runnable timeoutTask = () -> onIdleTimeout();
    public long lastInteractionTime = 0;
    /**
     * Stays 0 when the configured option is not 1, 2 or 3, so the flag is cleared as soon as a
     * check finds any idle time at all.
     */
    public long timeoutMillis = 0;
    public volatile boolean paused = false;

    // Re-checks every minute; lets the screen turn off once idle longer than the timeout.
    public final void resetScreenTimeout() {
        // Reposting first keeps the cycle going. Clearing the flag also removes this pending post,
        // which ends the cycle until onResume starts it again.
        handler.postDelayed(timeoutTask, 60000L);
        if (!paused) {
            long inactive = System.currentTimeMillis() - lastInteractionTime;
            if (inactive > timeoutMillis) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                handler.removeCallbacks(timeoutTask);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        lastInteractionTime = System.currentTimeMillis();
        AppConfig settings = AppConfig.getInstance();
        if (settings.getOption() == 1) {
            // Options 1, 2 and 3 map to 5, 10 and 30 minutes; for example, option 2 gives 600000
            // ms.
            timeoutMillis = 5 * 60 * 1000;
        } else if (settings.getOption() == 2) {
            timeoutMillis = 10 * 60 * 1000;
        } else if (settings.getOption() == 3) {
            timeoutMillis = 30 * 60 * 1000;
        }
        resetScreenTimeout();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the pending check so it cannot run after the activity is destroyed.
        handler.removeCallbacks(timeoutTask);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            lastInteractionTime = System.currentTimeMillis();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // Restarts only when no check is pending, so two cycles never run side by side.
        if (!handler.hasCallbacks(timeoutTask)) {
            resetScreenTimeout();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN ||
                event.getAction() == MotionEvent.ACTION_UP) {
            lastInteractionTime = System.currentTimeMillis();
        }
        return super.onTouchEvent(event);
    }

    private void onIdleTimeout() {
        resetScreenTimeout();
    }
}
