package display;

import android.view.WindowManager;

public abstract class CutoutHelper {
    /** Sets the window's display-cutout mode (1 = short edges); callers check API 28 first. */
    public static void apply(WindowManager.LayoutParams params, int mode) {
        params.layoutInDisplayCutoutMode = mode;
    }
}
