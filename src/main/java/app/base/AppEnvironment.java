/*
 * Keeps process-wide state in static fields: the application context and the last measured screen
 * size, both filled by init and refreshed by updateScreenSize. Every directory getter goes through
 * getExternalDir with a sub path under the app's external files area, so each call also creates
 * the folder when absent and returns a path ending in a separator. init must run before any getter
 * that reads the context, since appContext starts out null.
 */
package app.base;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;

import app.idle.DimenRes;

public abstract class AppEnvironment {
    public static Context appContext;
    public static int screenWidth;
    public static int screenHeight;

    // Returns the app-specific external directory for the given sub path, creating it if needed
    public static String getExternalDir(String sub) {
        String dir = appContext.getExternalFilesDir(sub).getAbsolutePath() + File.separator;
        File f = new File(dir);
        if (!f.exists()) {
            f.mkdirs();
        }
        return dir;
    }

    public static String getPdfDir() {
        return getExternalDir("pdf");
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * Stores the context and reads the size from resource display metrics; later calls replace
     * both.
     */
    public static void init(Context applicationContext) {
        appContext = applicationContext;
        Resources res = applicationContext.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    public static String getCoverDir() {
        return getExternalDir("cover" + File.separator);
    }

    public static String getPdfDirFor(String sub) {
        return getExternalDir("pdf" + File.separator + sub + File.separator);
    }

    public static String getCacheDir(String sub) {
        return getExternalDir("cache" + File.separator + sub + File.separator);
    }

    public static String getWatermarkDir(String sub) {
        return getExternalDir("watermark" + File.separator + sub + File.separator);
    }

    public static String getPreviewDir(String sub) {
        return getExternalDir("preview" + File.separator + sub + File.separator);
    }

    public static String getTxtDir(String sub) {
        return getExternalDir("txt" + File.separator + sub + File.separator);
    }

    public static String getAiDir() {
        return getExternalDir("pdf" + "/ai" + File.separator);
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static float getDimenSmall() {
        return appContext.getResources().getDimension(DimenRes.dimenSmall);
    }

    public static float getDimenLarge() {
        return appContext.getResources().getDimension(DimenRes.dimenLarge);
    }

    /**
     * The result depends on the pixel value of the dimenSmall resource, so it scales with whatever
     * that resource resolves to on the device.
     */
    public static float scaleByDensity(float v) {
        return v * getDimenSmall();
    }

    /**
     * Unlike the other getters, folder gets no separator added before resolving, but the returned
     * path still ends with one.
     */
    public static String getTempFile(String folder) {
        return getExternalDir("temp" + File.separator + folder);
    }

    /**
     * Activities report the real display size, which includes areas taken by system bars; any
     * other context falls back to resource display metrics, which can be smaller.
     */
    public static void updateScreenSize(Context ctx) {
        if (ctx instanceof Activity) {
            WindowManager wm = ((Activity) ctx).getWindowManager();
            Display currentDisplay = wm.getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            currentDisplay.getRealMetrics(dm);
            int screenHeight = dm.heightPixels;
            int screenWidth = dm.widthPixels;
            AppEnvironment.screenWidth = screenWidth;
            AppEnvironment.screenHeight = screenHeight;
        } else {
            AppEnvironment.screenHeight = ctx.getResources().getDisplayMetrics().heightPixels;
            AppEnvironment.screenWidth = ctx.getResources().getDisplayMetrics().widthPixels;
        }
    }
}
