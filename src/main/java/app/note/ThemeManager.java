package app.note;

import android.app.Activity;
import android.view.View;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Shows and hides the status bar of a reader that runs with the "hide status bar" option:
 * applyDayTheme hides it while reading, applyNightTheme shows it while the reader menu is open,
 * applyDefaultTheme gives the normal bars back. A registered activity gets its status bar hidden
 * again whenever the system brings it back while it should stay hidden.
 */
public class ThemeManager {
    public static ThemeManager instance;
    /** Whether the last apply call for the registered activity hid the status bar. */
    public boolean statusBarHidden;

    public static synchronized ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    public static WindowInsetsControllerCompat controller(Activity activity) {
        Window window = activity.getWindow();
        return WindowCompat.getInsetsController(window, window.getDecorView());
    }

    public void addListener(Activity activity) {
        activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
            if (statusBarHidden && (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                applyDayTheme(activity);
            }
        });
    }

    public void removeListener(Activity activity) {
        activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
    }

    /** Drops the listener and forgets the hidden state. */
    public void detachListener(Activity activity) {
        removeListener(activity);
        statusBarHidden = false;
    }

    public void applyDayTheme(Activity activity) {
        statusBarHidden = true;
        WindowInsetsControllerCompat controller = controller(activity);
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.statusBars());
    }

    public void applyNightTheme(Activity activity) {
        statusBarHidden = false;
        controller(activity).show(WindowInsetsCompat.Type.statusBars());
    }

    public void applyDefaultTheme(Activity activity) {
        statusBarHidden = false;
        controller(activity).show(WindowInsetsCompat.Type.systemBars());
    }
}
