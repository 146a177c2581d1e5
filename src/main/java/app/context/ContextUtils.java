/*
 * Static helpers that forward common Context calls (colors, drawables, external directories,
 * activity launches and system service lookups) to the Android Context. They are grouped into
 * nested abstract classes that act only as namespaces. The top-level methods delegate to those
 * groups, except checkPermission, which adds its own handling, and getColorStateList, which goes
 * through ResourcesHelper with the context's theme. No state is kept apart from two public lock
 * objects.
 */
package app.context;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import check.Checks;
import notify.NotificationHelper;
import resources.ResourcesHelper;
import version.BuildVersions;

import java.io.File;

/**
 * 各种工具方法
 */
public abstract class ContextUtils {

    public static final Object lock = new Object();
    public static final Object fallbackLock = new Object();

    public static int getColor(Context context, @ColorRes int id) {
        return SystemServices.getColor(context, id);
    }

    /**
     * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for the running process. When
     * BuildVersions.isAtLeastT() is false, POST_NOTIFICATIONS is answered from whether
     * notifications are enabled, so callers compare one kind of result on every version. Any other
     * permission, or the same one when isAtLeastT() is true, is checked against Process.myPid()
     * and Process.myUid().
     */
    public static int checkPermission(Context ctx, @NonNull String permission) {
        Checks.checkNotNull(permission, "permission must be non-null");
        if (!BuildVersions.isAtLeastT()) {
            // 旧版本上通知权限取决于通知是否开启
            if (TextUtils.equals("android.permission.POST_NOTIFICATIONS", permission)) {
                return NotificationHelper.of(ctx).areNotificationsEnabled() ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
        }
        return ctx.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static void startActivity(Context context, @NonNull Intent intent, @Nullable Bundle options) {
        ActivityStarter.startActivity(context, intent, options);
    }

    /**
     * Returns true as soon as the delegated call comes back, so the result does not say whether
     * anything was launched; failures appear as exceptions from Context.startActivities.
     */
    public static boolean startActivities(Context context, @NonNull Intent[] intents, @Nullable Bundle options) {
        ActivityStarter.startActivities(context, intents, options);
        return true;
    }

    public static File[] getExternalFilesDirs(Context context, String type) {
        return ExternalDirs.getExternalFilesDirs(context, type);
    }

    public static File[] getExternalCacheDirs(Context context) {
        return ExternalDirs.getExternalCacheDirs(context);
    }

    public static @Nullable
    Drawable getDrawable(Context context, @DrawableRes int id) {
        return ContextDirs.getDrawable(context, id);
    }

    @Nullable
    public static ColorStateList getColorStateList(Context context, @ColorRes int id) {
        // Passes the context's theme along with its resources so the lookup can use the active
        // theme.
        return ResourcesHelper.getColorStateList(context.getResources(), id, context.getTheme());
    }

    public abstract static class ActivityStarter {
        public static void startActivity(Context context, @NonNull Intent intent, @Nullable Bundle options) {
            context.startActivity(intent, options);
        }

        public static void startActivities(Context context, @NonNull Intent[] intents, @Nullable Bundle options) {
            context.startActivities(intents, options);
        }
    }


    public abstract static class ExternalDirs {
        public static File[] getExternalFilesDirs(Context context, String type) {
            return context.getExternalFilesDirs(type);
        }

        public static File[] getExternalCacheDirs(Context context) {
            return context.getExternalCacheDirs();
        }

        public static File[] getObbDirs(Context context) {
            return context.getObbDirs();
        }
    }

    public abstract static class ContextDirs {
        public static @Nullable
        Drawable getDrawable(Context context, int id) {
            return context.getDrawable(id);
        }

        public static File getCodeCacheDir(Context context) {
            return context.getCodeCacheDir();
        }

        /**
         * 不会被备份的目录
         */
        public static File getNoBackupFilesDir(Context context) {
            return context.getNoBackupFilesDir();
        }

    }

    public abstract static class SystemServices {
        @Nullable
        public static String getSystemServiceName(Context context, Class<?> serviceClass) {
            return context.getSystemServiceName(serviceClass);
        }

        /**
         * 系统服务
         */
        public static <T extends Object> T getSystemService(Context context, Class<T> serviceClass) {
            return context.getSystemService(serviceClass);
        }

        public static int getColor(Context context, int id) {
            return context.getColor(id);
        }
    }
}
