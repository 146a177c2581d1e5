/*
 * Checks whether a newer build of the app exists, asks the user what to do, and then either opens
 * an app store or downloads the APK itself and hands it to the system installer. checkUpdate must
 * succeed first, because it fills versionInfo, which every dialog and the download task read.
 * isUpdateAvailableCached makes a similar comparison from a stored preference. The tip dialog
 * leads to showDownloadDialog, which creates the progress bar and starts downloadTask on a
 * background thread. That thread writes apkPath and reports through handler, which moves the bar
 * and notifies the listener when the stream ends.
 */
package com.lanviza.xbreader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import app.net.PayRecord;
import app.storage.ConfigPreferences;
import app.note.DeviceUtils;
import app.note.StringUtils;
import analytics.ApiClient;
import analytics.Result;
import app.thread.ThreadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class UpdateManager {
    /**
     * Message codes the download thread sends to handler: DOWNLOAD after every read,
     * DOWNLOAD_FINISH once when read reports no more bytes.
     */
    private static final int DOWNLOAD = 1;
    private static final int DOWNLOAD_FINISH = 2;

    /**
     * A single fixed file under updateDir; each download deletes and recreates it, so at most one
     * APK is kept.
     */
    public String apkPath;
    public String updateDir;

    /**
     * Assigned by checkUpdate; the dialogs, their buttons and downloadTask all dereference it, so
     * they must run after a successful checkUpdate.
     */
    public PayRecord versionInfo;

    /**
     * showDownloadDialog assigns this before calling startDownload, so DOWNLOAD messages handled
     * by handler find a bar to update.
     */
    public ProgressBar progressBar;
    public Dialog updateDialog;

    /**
     * Written by the download thread and read on the handler's thread; holds a percentage of the
     * reported content length.
     */
    public int progress;
    public Thread downloadThread;
    /**
     * Set by the Exit button of the download dialog; the loop checks it after each write and stops
     * at the next buffer.
     */
    public boolean exitRequested = false;

    public Context context;

    public UpdateListener listener;

    /**
     * A Handler built without a Looper binds to the thread that constructs this object, so the
     * manager must be created on the main thread for the progress bar updates to run there.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD:
                    progressBar.setProgress(progress);
                    break;
                // Falls through into default, which only breaks, so nothing else happens after the
                // listener call.
                case DOWNLOAD_FINISH:
                    if (listener != null) {
                        listener.onDownloadComplete();
                    }
                default:
                    break;
            }
        }
    };

    /**
     * Uses the app-specific external directory named Update, creating it if absent, and derives
     * apkPath as that directory plus xbreader.apk.
     */
    public UpdateManager(Context context, UpdateListener listener) {
        this.context = context;
        File root = context.getExternalFilesDir("Update");
        if (!root.exists()){
            root.mkdir();
        }
        updateDir = root.getAbsolutePath();

        apkPath = updateDir + File.separator + "xbreader" + ".apk";
        this.listener = listener;
    }

    /**
     * Works offline from the APP_VERSION preference; true only when the parsed record is active
     * and its id exceeds the installed version code, e.g. stored 120 against installed 118 gives
     * true, but an inactive record gives false. Parse errors are logged and give false.
     */
    public static boolean isUpdateAvailableCached() {
        String versionText = ConfigPreferences.getPreferenceOrDefault("APP_VERSION", "");
        if(StringUtils.isEmpty(versionText))
            return false;

        if(StringUtils.isNotEmpty(versionText)) {
            try {
                PayRecord versionInfo = ApiClient.parseUpdateInfo(versionText);
                if (versionInfo.isActive() && versionInfo.getId() > DeviceUtils.getVersionCode()) {
                    return true;
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Runs on downloadThread; its error helper goes through ThreadUtils.runOnMainThread because
     * dialogs must be built on the main thread.
     */
    public Runnable downloadTask = new Runnable() {
        public final void showDownloadError() {
            showErrorDialog("下载失败，请到应用市场更新!");
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                // The download address is the record's getValue text.
                URL url = new URL(versionInfo.getValue());
                conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                // The total byte count used as the divisor for every progress value.
                int length = conn.getContentLength();
                is = conn.getInputStream();
                File file = new File(apkPath);
                // Removing the earlier APK first means the file holds only this download's bytes.
                if (file.exists()) {
                    file.delete();
                }
                file.createNewFile();

                fos = new FileOutputStream(file);
                int count = 0;
                byte[] buffer = new byte[256];
                int numread = 0;
                while (true) {
                    // read returns -1 at the end of the stream; only this branch sends
                    // DOWNLOAD_FINISH, so the listener hears nothing when the loop stops through
                    // exitRequested.
                    numread = is.read(buffer);
                    count += numread;
                    // Dividing as float before scaling avoids integer division, which would show 0
                    // until the end: 512 bytes of 2048 gives 0.25, then 25.
                    progress = (int) (((float) count / length) * 100);
                    handler.sendEmptyMessage(DOWNLOAD);
                    if (numread <= 0) {
                        handler.sendEmptyMessage(DOWNLOAD_FINISH);
                        break;
                    }

                    fos.write(buffer, 0, numread);
                    // A break here leaves a partial file at apkPath and sends no DOWNLOAD_FINISH.
                    if (exitRequested) {
                        break;
                    }
                }
                fos.close();
                is.close();
            } catch (Exception e) {
                // Any failure (bad URL, connection, file write) ends in the error dialog, which
                // also dismisses the progress dialog.
                e.printStackTrace();
                ThreadUtils.runOnMainThread(() -> showDownloadError());
            } finally {
                // Each resource is closed in its own try, so one failing close does not stop the
                // others; this also runs after the explicit closes above.
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    };

    /**
     * Each call starts a new thread; an earlier download thread is not stopped.
     */
    public final void startDownload() {
        downloadThread = new Thread(downloadTask);
        downloadThread.start();
    }

    public void openAppMarket(Context context, String packageName) {
        // 空安全
        if (context == null || TextUtils.isEmpty(packageName)) {
            return;
        }
        boolean result = isPackageInstalled(context, "com.xiaomi.market");
        if (result) {
            launchMarket(context, packageName, "com.xiaomi.market");
            return;
        }

        result = isPackageInstalled(context, "com.heytap.market");
        if (result) {
            launchMarket(context, packageName, "com.heytap.market");
            return;
        }

        result = isPackageInstalled(context, "com.bbk.appstore");
        if (result) {
            launchMarket(context, packageName, "com.bbk.appstore");
            return;
        }

        result = isPackageInstalled(context, "com.huawei.appmarket");
        if (result) {
            launchMarket(context, packageName, "com.huawei.appmarket");
            return;
        }

        result = isPackageInstalled(context, "com.hihonor.appmarket");
        if (result) {
            launchMarket(context, packageName, "com.hihonor.appmarket");
            return;
        }

        result = isPackageInstalled(context, "com.meizu.mstore");
        if (result) {
            launchMarket(context, packageName, "com.meizu.mstore");
            return;
        }
        result = isPackageInstalled(context, "com.tencent.android.qqdownloader");
        if (result) {
            launchMarket(context, packageName, "com.tencent.android.qqdownloader");
            return;
        }

        // 若非以上品牌，依旧走市场通道
        try {
            Uri uri = Uri.parse("market://details?id=" + packageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK is required because the context passed in may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "未能正确跳转到应用市场，请手动到应用市场更新，或者直接使用在线更新", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns silently when no APK exists; an APK whose package or signatures differ from this app
     * is deleted and reported as an install failure. The FileProvider authority must match the
     * provider declared for this app, and the read grant lets the installer open the content URI.
     */
    public void installApk() {
        try {
            File apkFile = new File(apkPath);
            if (!apkFile.exists()) {
                return;
            }
            if (!isSignedLikeInstalledApp(apkFile)) {
                apkFile.delete();
                ThreadUtils.runOnMainThread(()-> showInstallFailed());
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = FileProvider.getUriForFile(context.getApplicationContext(), "com.lanviza.xbreader.fileprovider", apkFile);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            Log.i("lxl  update->", ">>>==Build.VERSION_CODES.N");
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while building or starting the install intent ends in the
            // install-failed dialog.
            ThreadUtils.runOnMainThread(()-> showInstallFailed());
        }
    }

    /**
     * Rejects an archive that cannot be parsed (null) or whose package name differs from this app.
     * Arrays.equals compares the signatures element by element, so count and order must match; an
     * archive with no signatures is rejected.
     */
    private boolean isSignedLikeInstalledApp(File apkFile) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(
                apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || !context.getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo installedInfo = packageManager.getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            return archiveInfo.signatures != null && archiveInfo.signatures.length > 0
                    && Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, which leaves installed
     * false; null arguments also give false.
     */
    public boolean isPackageInstalled(Context context, String packageName) {
        // 空安全
        if (context == null || packageName == null) {
            return false;
        }
        final PackageManager packageManager =
                context.getPackageManager();
        boolean installed = false;

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    packageName, 0);
            if (packageInfo != null) {
                installed = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // 没有安装
        }
        return installed;
    }

    public final void showInstallFailed() {
        showErrorDialog("安装App失败，请到应用市场更新!");
    }

    /**
     * 空安全，此方法表明所有参数都需要处理null的情况，请入参不为null
     * @param packageName
     * @param marketPackageName
     */
    public final void launchMarket(Context context, String packageName, String marketPackageName) {
        try {
            if (TextUtils.isEmpty(packageName)) {
                return;
            }
            Uri uri = Uri.parse("market://details?id=" + packageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (!TextUtils.isEmpty(marketPackageName)) {
                intent.setPackage(marketPackageName);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "未能正确跳转到应用市场，请手动到应用市场更新，或者直接使用在线更新", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On error returns false and leaves versionInfo as it was; otherwise stores the record even
     * when it is not newer, and returns true only when its id exceeds the installed version code,
     * e.g. 205 against 204 is true, while equal ids are false. Unlike isUpdateAvailableCached,
     * isActive is not checked here.
     */
    public boolean checkUpdate() {
        Result result = ApiClient.checkUpdate();
        if (result.isError()) {
            return false;
        } else {
            versionInfo = (PayRecord) result.getData();
            if (versionInfo.getId() > DeviceUtils.getVersionCode()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a dialog that cannot be dismissed by back or an outside touch, so one of its three
     * buttons must be used; an active record makes the first button finish the host Activity.
     */
    public void showUpdateTipDialog() {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.Y, null);
        final Dialog dialog = new Dialog(context, R.style.a);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        TextView titleTv = (TextView) dialogView.findViewById(R.id.s6);
        titleTv.setText("软件升级");

        TextView contentTv = (TextView) dialogView.findViewById(R.id.o6);
        contentTv.setText(versionInfo.getLabel());

        Button ok = (Button) dialogView.findViewById(R.id.K);
        // Type 1 labels the first button Exit, any other type Cancel.
        ok.setText(versionInfo.getType() == 1 ? "退出" : "取消");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (versionInfo.isActive()
                        && UpdateManager.this.context instanceof Activity) {
                    ((Activity) UpdateManager.this.context).finish();
                }
            }
        });
        Button cancel = (Button) dialogView.findViewById(R.id.J);
        cancel.setText("在线更新");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // 显示下载对话框
                showDownloadDialog();
            }
        });
        Button yyb = (Button) dialogView.findViewById(R.id.L);
        yyb.setText("去应用商店更新");
        yyb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed only for type 0, so for other types it stays up while
                // the store opens.
                if(versionInfo.getType() == 0) {
                    dialog.dismiss();
                }
                openAppMarket(UpdateManager.this.context, "com.lanviza.xbreader");
            }
        });
        // State 1 hides the store button, leaving only in-app download.
        if (versionInfo.getState() == 1) {
            yyb.setVisibility(View.GONE);
        }
        Window window = dialog.getWindow();
        if (window != null) {
            // 设置弹窗宽度为屏幕宽度的90%
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // For example, a 1080 px wide screen gives a 972 px dialog.
            int width = (int) (metrics.widthPixels * 0.9); // 宽度为屏幕宽度的90%
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

            // 设置弹窗的背景为透明
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
    }

    /**
     * Shows a dialog that cannot be cancelled, holding the progress bar, then starts the download;
     * the bar must be assigned before startDownload so progress messages have a target.
     */
    public final void showDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("软件版本更新");
        final LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.I0, null);
        progressBar = (ProgressBar) v.findViewById(R.id.h4);
        builder.setView(v);
        builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Setting the flag stops the download thread after its current buffer; when the
                // record is active the host Activity is also finished.
                exitRequested = true;
                if (versionInfo.isActive()
                        && UpdateManager.this.context instanceof Activity) {
                    ((Activity) UpdateManager.this.context).finish();
                }
            }
        });
        updateDialog = builder.create();
        updateDialog.setCanceledOnTouchOutside(false);
        updateDialog.setCancelable(false);
        updateDialog.show();

        startDownload();
    }

    /**
     * Reached on the main thread from the download and install error paths; closes any progress
     * dialog first so the two are not stacked.
     */
    public void showErrorDialog(String msg) {
        if (updateDialog != null) {
            updateDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("升级失败");
        builder.setMessage(msg);
        builder.setNegativeButton("关闭",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // As in the other dialogs, an active record makes closing this one finish
                        // the host Activity.
                        if (versionInfo.isActive()
                                && UpdateManager.this.context instanceof Activity) {
                            ((Activity) UpdateManager.this.context).finish();
                        }
                    }
                });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * onDownloadComplete is called on the handler's thread once the stream ends normally, not when
     * the user exits early or an error occurs.
     */
    public interface UpdateListener {
        void onDownloadComplete();
    }
}
