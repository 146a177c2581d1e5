/*
 * Static helpers that read device identity from Build fields, detect Huawei, Honor and HarmonyOS
 * builds, and restyle an Activity's status and navigation bars. darkenColor feeds
 * setSystemBarColors, which darkens one background color and applies it to both bars.
 * getVersionCode reads the package info through the context stored in AppPaths, so
 * AppPaths.initContext must have run first.
 */
package app.note;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import app.storage.AppPaths;

import java.util.Objects;

public abstract class DeviceUtils {
    /**
     * Scales each RGB channel by (1 - darkAlpha/255), rounds to nearest, and forces full opacity.
     * For example, darkAlpha 51 gives a factor of 0.8, so a channel of 200 becomes (int)(160 +
     * 0.5) = 160. A darkAlpha of zero returns the input untouched, including its own alpha.
     */
    public static int darkenColor(int pixelValue, int darkAlpha) {
        if (darkAlpha == 0) {
            return pixelValue;
        }

        float alpha = (1.0f - darkAlpha / 255.0f);
        int red = (int) (((pixelValue >> 16) & 0xFF) * alpha + 0.5);
        int green = (int) (((pixelValue >> 8) & 0xFF) * alpha + 0.5);
        int blue = (int) (((pixelValue) & 0xFF) * alpha + 0.5);
        return (0xFF000000) | (red << 16) | (green << 8) | blue;
    }

    public static String getBrand() {
        return android.os.Build.BRAND;
    }

    public static int getStatusBarHeight(Context context) {
        // Looks the platform dimension up by name at runtime, because it is not exposed as a
        // public constant; an unresolved name yields id 0.
        @SuppressLint("InternalInsetResource") int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");

        return context.getResources().getDimensionPixelSize(resourceId);
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getSerial() {
        return Build.SERIAL;
    }


    /**
     * Returns 0 when the package lookup fails, after printing the exception.
     */
    public static int getVersionCode() {
        Context context = AppPaths.getContext();
        int curVersionCode = 0;
        try {
            curVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return curVersionCode;
    }

    public static boolean isHarmonyOs() {
        try {
            String property = System.getProperty("os.version");
            // A missing os.version property makes requireNonNull throw, which is caught and
            // reported as false.
            return Objects.requireNonNull(property).startsWith("HarmonyOS");
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isHonor() {
        return "HONOR".equalsIgnoreCase(Build.MANUFACTURER) || "HONOR".equalsIgnoreCase(Build.BRAND);
    }

    public static boolean isHuaweiBrand() {
        return "HUAWEI".equalsIgnoreCase(Build.BRAND);
    }
    public static boolean isHuaweiManufacturer() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Huawei brand, Huawei manufacturer or HarmonyOS always qualify. Honor qualifies only up to
     * API 32 (S_V2), so an Honor device on API 33 returns false.
     */
    public static boolean isLegacyRomDevice() {
        if (isHuaweiBrand()
                || isHuaweiManufacturer()
                || isHarmonyOs()) {
            return true;
        }

        if (isHonor() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            return true;
        }

        return false;
    }

    public static void setSystemBarColors(Activity activity, int backgroundColor, int darkAlpha) {
        // Both window flags must be set this way for setStatusBarColor and setNavigationBarColor
        // to take effect.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        activity.getWindow().setStatusBarColor(darkenColor(backgroundColor, darkAlpha));
        activity.getWindow().setNavigationBarColor(darkenColor(backgroundColor, darkAlpha));
    }

    public static void setDarkStatusBarMode(Activity activity) {
        // Replaces every system UI visibility flag with layout-fullscreen alone, which drops the
        // light-status-bar flag so the status icons render light.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    public static void setLightStatusBarMode(Activity activity) {
        final View decor = activity.getWindow().getDecorView();
        // Dark status icons plus layout-fullscreen; any other visibility flags set earlier are
        // overwritten.
        int flag = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decor.setSystemUiVisibility(flag);
    }


    /**
     * Uses the same window flags as setSystemBarColors but changes only the status bar; the
     * navigation bar keeps its color.
     */
    public static void setTransparentStatusBar(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
    }
}
