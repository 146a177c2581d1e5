/*
 * Holds the app Context and the screen size in static fields, and builds directory paths under the
 * app-specific external files area. initContext must run before anything that reads appContext,
 * which covers every directory, permission and dimension helper. getExternalDir is the funnel for
 * most paths: it creates the directory on first use and returns it with a trailing separator.
 * getDownloadDir is the one path outside app storage.
 */
package app.storage;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;

import com.lanviza.xbreader.R;

import app.note.FileUtils;

import java.io.File;

public abstract class AppPaths {
    /**
     * Null until initContext runs.
     */
    public static Context appContext;
    /**
     * In pixels. initContext fills both sizes from resource display metrics, and updateScreenSize
     * may later replace them.
     */
    public static int screenWidth;
    public static int screenHeight;


    public static String getUploadDir() {
        return getTempSubDir("upload");
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    /**
     * Lives under the public Downloads folder rather than app storage, and is created through
     * FileUtils instead of getExternalDir.
     */
    public static String getDownloadDir() {
        String subPath = Environment.getExternalStoragePublicDirectory  (
                Environment.DIRECTORY_DOWNLOADS
        ).getAbsolutePath() + File.separator + "XBReader";
        FileUtils.createDirectory(subPath);
        return subPath;
    }

    /**
     * On API 30 and above only all-files access counts. Below that, either the write or the read
     * runtime permission is enough.
     */
    public static boolean hasStoragePermission() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            //安卓11及以上
            result = Environment.isExternalStorageManager();
        } else {
            result = (appContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED) ||
                    (appContext.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
                            PackageManager.PERMISSION_GRANTED);
            return result;
        }
        return result;
    }

    /**
     * For an Activity, real metrics cover the whole display, including areas used by system bars.
     * Any other context falls back to resource metrics, which can be smaller.
     */
    public static void updateScreenSize(Context context) {
        if (context instanceof Activity) {
            Activity curActivity = (Activity) context;
            Display d = curActivity.getWindowManager().getDefaultDisplay();

            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            d.getRealMetrics(realDisplayMetrics);
            screenHeight = realDisplayMetrics.heightPixels;
            screenWidth = realDisplayMetrics.widthPixels;
        } else {
            screenHeight = context.getResources().getDisplayMetrics().heightPixels;
            screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        }
    }

    public static void initContext(Context context) {
        appContext = context;
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        screenHeight = context.getResources().getDisplayMetrics().heightPixels;
    }

    public static String getPdfAiDir() {
        return getExternalDir("pdf/ai" + File.separator);
    }

    public static Context getContext() {
        return appContext;
    }

    public static String getCloudDocumentCacheDir(String documentId) {
        // documentId is inserted verbatim as one path segment, giving a separate cache folder for
        // each document.
        return getExternalDir("cloud_document_cache" + File.separator + documentId + File.separator);
    }

    public static String getCloudInferenceCacheDir(String documentId) {
        return getExternalDir("cloud_inference_cache" + File.separator + documentId + File.separator);
    }

    public static String getCloudTextPatchDir(String documentId) {
        return getExternalDir("cloud_text_patch" + File.separator + documentId + File.separator);
    }

    public static String getCoverDir() {
        return getExternalDir("cover" + File.separator);
    }

    public static String getTempDir() {
        return getExternalDir("temp");
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Screen height over width, e.g. 2400 / 1080 = 2.22 on a tall phone.
     */
    public static float getAspectRatio() {
        // Before any size is set both values are 0, and the float division yields NaN; a zero
        // width alone gives Infinity.
        return screenHeight / (float) screenWidth;
    }

    public static String getPdfImagesDir() {
        return getExternalDir("pdf/images" + File.separator);
    }

    public static String getInferenceCacheDir() {
        return getExternalDir("inference_cache" + File.separator);
    }

    public static String getInferenceCacheSubDir(String documentId) {
        return getExternalDir("inference_cache" + File.separator + documentId + File.separator);
    }

    public static float getDimensionValueE() {
        return appContext.getResources().getDimension(R.dimen.e);
    }

    public static String getExternalDir(String s) {
        // The absolute path carries no trailing separator, so appending one yields exactly one;
        // "cover/" becomes ".../files/cover/". The mkdirs result is not checked.
        String absPath = appContext.getExternalFilesDir(s).getAbsolutePath() + File.separator;
        File f = new File(absPath);
        if (!f.exists()) {
            f.mkdirs();
        }

        return absPath;
    }

    public static String getCacheDir(String bizName) {
        return getExternalDir("cache"  +File.separator + bizName + File.separator);
    }
    public static String getLocalDir(String bizName) {
        return getExternalDir("local"  +File.separator + bizName + File.separator);
    }

    public static String getPdfDir() {
        return getExternalDir("pdf");
    }
    public static String getPdfSubDir(String bizName) {
        return getExternalDir("pdf" + File.separator + bizName + File.separator);
    }
    public static String getPreviewDir(String bizName) {
        return getExternalDir("preview" + File.separator + bizName + File.separator);
    }

    public static float getDimensionValueF() {
        return appContext.getResources().getDimension(R.dimen.f);
    }

    public static float scaleDimension(float ratio) {
        // Multiplies by the resource value; for example, ratio 2 with a resource value of 16.0
        // gives 32.0.
        return ratio * getDimensionValueE();
    }

    public static String getWatermarkDir(String bizName) {
        return getExternalDir("watermark"  +File.separator + bizName + File.separator);
    }

    public static String getKeywordDir(String bizName) {
        return getExternalDir("keyword" + File.separator + bizName + File.separator);
    }

    public static String getSearchTextCacheDir(String bizName) {
        return getExternalDir("search_text_cache"  +File.separator + bizName + File.separator);
    }

    public static  String getTempSubDir(String s) {
        // getUploadDir passes "upload", which produces ".../temp/upload/".
        return getExternalDir( "temp" + File.separator + s);
    }

    public static String getTxtDir(String bizName) {
        return getExternalDir("txt"  +File.separator + bizName + File.separator);
    }

    public static String getTypefaceDir() {
        return getExternalDir("typeface" + File.separator);
    }

    public static String getTypefaceSettingFile() {
        // Only the typeface directory is created; the JSON file itself is neither created nor
        // checked here.
        return getExternalDir("typeface" + File.separator) + "typeface_setting.json";
    }
}
