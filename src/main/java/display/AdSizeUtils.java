package display;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The screen size in dp, which an express splash ad is asked to fill.
 */
public class AdSizeUtils {
    public static float getExpressWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels / dm.density;
    }

    public static float getExpressHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels / dm.density;
    }
}
