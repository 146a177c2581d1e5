/*
 * Sets up the process at start. onCreate loads the native library, pre-initializes the SDK, sets
 * up paths and environment, applies a forced theme, wraps the crash handler and registers the
 * messaging API. It then queues two background tasks. initModels copies bundled images and model
 * files to app storage if they are missing, passes their paths to AI.init and sets the shared
 * initialized flag. initSdks loads config and fonts, refreshes the user if logged in, and records
 * an event once the agreement is accepted. waitForInit lets other code block on that flag.
 */
package com.lanviza.xbreader.base;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

import config.TypefaceRepository;
import config.AppConfig;

import com.lanviza.xbreader.pdf.core.AI;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.commonsdk.UMConfigure;

import app.base.AppEnvironment;
import app.net.AccountApi;

import app.storage.ConfigPreferences;
import app.storage.AppPaths;
import app.storage.CrashHandler;

import app.note.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import analytics.ApiClient;

import account.UserManager;

import app.thread.ThreadUtils;

public class XBReaderApplication extends Application {
    public static IWXAPI wxApi;
    /**
     * Written by the background task in initModels and polled by waitForInit, so it is volatile.
     */
    public static volatile boolean initialized = false;

    public static void initSdks() {
        AppConfig.getInstance();
        TypefaceRepository.init();
        if (UserManager.getInstance().isLoggedIn()) {
            AccountApi.fetchUserInfo();
        }
        // The event is tracked only when the stored value is exactly "1". A missing preference
        // reads as "0".
        String isAgree = ConfigPreferences.getPreferenceOrDefault("agreement", "0");
        if ("1".equals(isAgree)) {
            ApiClient.trackEvent("打开小白");
        }
    }

    public final void initModels() {

        // Paths are joined by plain concatenation, so the directory strings must already end with
        // a separator.
        String paperBackgroundFile = AppPaths.getPdfImagesDir() + "paper_background.jpg";
        // Each file is copied only when absent. An existing file is kept even if the bundled asset
        // differs.
        if (!FileUtils.fileExists(paperBackgroundFile)) {
            copyAsset("images/paper_background.jpg", paperBackgroundFile);
        }

        String qrPngFile = AppPaths.getPdfImagesDir() + "xb_qr.png";
        if (!FileUtils.fileExists(qrPngFile)) {
            copyAsset("images/xb_qr.png", qrPngFile);
        }

        String rec_model_file = AppPaths.getPdfAiDir() + "ocr_v6_rec_small.onnx";
        if (!FileUtils.fileExists(rec_model_file)) {
            // The extra deletions run only in the same call that copies the new file, so the
            // listed files are removed once.
            copyAsset("models/ocr_v6_rec_small.onnx", rec_model_file);
            String oldFile = AppPaths.getPdfAiDir() + "ocr_rec_mobile_v4.onnx";
            FileUtils.deleteFile(oldFile);
        }

        String dict_file = AppPaths.getPdfAiDir() + "ocr_dict_v6.txt";
        if (!FileUtils.fileExists(dict_file)) {
            copyAsset("labels/ocr_dict_v6.txt", dict_file);
            String oldFile = AppPaths.getPdfAiDir() + "ppocr_keys_v1.txt";
            FileUtils.deleteFile(oldFile);
        }

        String det_model_file = AppPaths.getPdfAiDir() + "pc_260826.onnx";
        if (!FileUtils.fileExists(det_model_file)) {
            copyAsset("models/pc_260826.onnx", det_model_file);
            String oldFile = AppPaths.getPdfAiDir() + "pc-250823.onnx";
            FileUtils.deleteFile(oldFile);
            oldFile = AppPaths.getPdfAiDir() + "pc_251107.onnx";
            FileUtils.deleteFile(oldFile);
            oldFile = AppPaths.getPdfAiDir() + "pc_260112.onnx";
            FileUtils.deleteFile(oldFile);
            oldFile = AppPaths.getPdfAiDir() + "pc_260416.onnx";
            FileUtils.deleteFile(oldFile);
            oldFile = AppPaths.getPdfAiDir() + "pc_260629.onnx";
            FileUtils.deleteFile(oldFile);
        }
        String det_ocr_model_file = AppPaths.getPdfAiDir() + "ocr_det_mobile_v4.onnx";
        if (!FileUtils.fileExists(det_ocr_model_file)) {
            copyAsset("models/ocr_det_mobile_v4.onnx", det_ocr_model_file);
        }

        String layout_model_file = AppPaths.getPdfAiDir() + "doc_layout_x_260826.onnx";
        if (!FileUtils.fileExists(layout_model_file)) {
            copyAsset("models/doc_layout_x_260826.onnx", layout_model_file);
            String oldFile = AppPaths.getPdfAiDir() + "doc_layout_x_250818.onnx";
            FileUtils.deleteFile(oldFile);
            oldFile = AppPaths.getPdfAiDir() + "doc_layout_x_251011.onnx";
            FileUtils.deleteFile(oldFile);
            oldFile = AppPaths.getPdfAiDir() + "doc_layout_x_260115.onnx";
            FileUtils.deleteFile(oldFile);
            oldFile = AppPaths.getPdfAiDir() + "doc_layout_x_260316.onnx";
            FileUtils.deleteFile(oldFile);
            oldFile = AppPaths.getPdfAiDir() + "doc_layout_x_260412.onnx";
            FileUtils.deleteFile(oldFile);
            oldFile = AppPaths.getPdfAiDir() + "doc_layout_x_260625.onnx";
            FileUtils.deleteFile(oldFile);
        }

        String hyphen_file = AppPaths.getPdfAiDir() + "hyphen_en-us.json";
        if (!FileUtils.fileExists(hyphen_file)) {
            copyAsset("models/hyphen_en-us.json", hyphen_file);
        }

        // copyAsset reports failures only by printing, so this point is reached even when a copy
        // failed. If AI.init throws, the flag stays false.
        AI.init(det_model_file, "", rec_model_file, "", dict_file, det_ocr_model_file, "", layout_model_file, "", hyphen_file);
        initialized = true;
    }

    public final void copyAsset(String srcPath, String destPath) {
        // An empty source or destination path returns without touching any file.
        if (srcPath.isEmpty() || destPath.isEmpty()) {
            return;
        }
        BufferedInputStream inBuff = null;
        BufferedOutputStream outBuff = null;
        try {
            inBuff = new BufferedInputStream(AppPaths.getContext().getAssets().open(srcPath));
            outBuff = new BufferedOutputStream(new FileOutputStream(new File(destPath)));

            byte[] b = new byte[1024];
            int len;
            while ((len = inBuff.read(b)) != -1) {
                outBuff.write(b, 0, len);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // A failure partway through the copy deletes the partly written destination.
            e.printStackTrace();
            new File(destPath).delete();
        } finally {
            try {
                // Output is closed first so its buffer is flushed to disk. A failure while closing
                // also deletes the destination.
                if (outBuff != null) {
                    outBuff.close();
                }
                if (inBuff != null) {
                    inBuff.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                new File(destPath).delete();
            }
        }
    }

    public final void applyNightMode() {
        AppConfig cfg = AppConfig.getInstance();
        // When following the system, the default night mode is left unchanged.
        if (!cfg.isFollowSystem()) {
            if (cfg.isDarkTheme()) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }
    }

    public static void waitForInit() {
        if (initialized) {
            return;
        }
        // Polls every 100 ms at most 200 times. It returns after about 20 seconds even if the flag
        // never becomes true, so callers cannot assume initialization finished.
        for (int i = 0; i < 200; i++) {
            ThreadUtils.sleep(100L);
            if (initialized) {
                break;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        System.loadLibrary("xbreader");
        UMConfigure.preInit(this, "YOUR_UMENG_APP_KEY", "wlz");
        AppPaths.initContext(this.getApplicationContext());
        AppEnvironment.init(this.getApplicationContext());
        applyNightMode();
        // The current default handler is captured first and handed to CrashHandler before being
        // replaced.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(handler));
        // 初始化微信
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");

        // Both tasks are queued after AppPaths.initContext, which copyAsset needs for
        // AppPaths.getContext().
        ThreadUtils.runAsync(this::initModels);
        ThreadUtils.runAsync(XBReaderApplication::initSdks);
    }
}
