/*
 * Lets the user pick export options for one book and queue an export job. onCreate loads the book
 * named by the "PDF" extra, then init wires two pairs of option views to integer values. Each pair
 * is kept as a list of view-value pairs: the matching entry gets the u background and the others
 * get v. A storage-permission check and then the document tree picker must supply a folder. Only
 * then will startExport build an ExportTask from the current modes and path, enqueue it, start
 * ExportService and close the screen.
 */
package com.lanviza.xbreader.pdf.export;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import config.AppConfig;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.base.BaseActivity;

import app.note.Pair;
import app.note.BookFileHelper;

import java.io.File;
import java.util.List;

import app.pdf.core.BookData;

import export.ExportTask;
import export.ExportTaskQueue;

public class ExportActivity extends BaseActivity {
    public TextView titleView;
    public BookData document;
    public View layoutOptionTextButton;
    public View layoutOptionImageButton;
    /**
     * Maps each option view to the mode value it selects: the text-option view gives 0 and the
     * image-option view gives 1. ExportService only runs its page export for layout mode 0.
     */
    public List<Pair<View, Integer>> layoutOptions;
    public TextView layoutHintView;
    public View ocrOptionOnButton;
    public View ocrOptionOffButton;
    /**
     * The on view maps to 0 and the off view to 1, so ocrMode 0 is the value ExportService turns
     * into the true OCR flag it passes to PageTypesetter.export.
     */
    public List<Pair<View, Integer>> ocrOptions;
    public TextView ocrHintView;
    public TextView outputPathView;

    /**
     * Request code for both permission flows. onActivityResult does not act on it, so after
     * granting access the user taps the folder button again.
     */
    public int permissionRequestCode = 8;
    /**
     * Request code for the folder picker; only a RESULT_OK answer to it sets outputPath.
     */
    public int folderRequestCode = 9;

    /**
     * Both modes start at 1, matching the selectLayoutMode(1) and selectOcrMode(1) calls in init.
     */
    public int layoutMode = 1;
    public int ocrMode = 1;
    /**
     * Stays empty until a folder is picked, and startExport refuses to queue while it is null or
     * empty.
     */
    public String outputPath = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is locked only when the app config turns auto-rotate off.
        if(!AppConfig.getInstance().isAutoRotate()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.h);
        applyStatusBarStyle();

        // The "PDF" extra is used as the key for loading the book, and init reads the book's name
        // right away.
        document = BookFileHelper.loadBookInfo(getIntent().getStringExtra("PDF"));
        init();
    }

    private void init() {
        titleView = findViewById(R.id.D3);
        titleView.setText(document.getBookName());

        layoutOptionTextButton = findViewById(R.id.i1);
        layoutOptionImageButton = findViewById(R.id.j1);
        layoutOptions = List.of(Pair.of(layoutOptionTextButton, 0), Pair.of(layoutOptionImageButton, 1));
        layoutOptionTextButton.setOnClickListener(v -> onLayoutOptionClick(v));
        layoutOptionImageButton.setOnClickListener(v -> onLayoutOptionClick(v));
        layoutHintView = findViewById(R.id.W0);

        ocrOptionOnButton = findViewById(R.id.H3);
        ocrOptionOffButton = findViewById(R.id.G3);
        ocrOptions = List.of(Pair.of(ocrOptionOnButton, 0), Pair.of(ocrOptionOffButton, 1));
        ocrOptionOnButton.setOnClickListener(v -> onOcrOptionClick(v));
        ocrOptionOffButton.setOnClickListener(v -> onOcrOptionClick(v));
        ocrHintView = findViewById(R.id.j3);
        // Setting the defaults through the select methods also paints the option backgrounds and
        // fills the hint texts, which a plain field assignment would not do.
        selectLayoutMode(1);
        selectOcrMode(1);
        findViewById(R.id.g5).setOnClickListener(v -> chooseOutputFolder(v));
        outputPathView = findViewById(R.id.h5);
        // The V0 view starts the export.
        findViewById(R.id.V0).setOnClickListener(v -> startExport(v));
    }

    /**
     * Picks the hint from layoutMode: mode 1 hides the F3 view, and any other value shows it
     * together with the text for the reflowed format.
     */
    public final void updateLayoutHint() {
        if (this.layoutMode == 1) {
            layoutHintView.setText("可在小白PDF阅读器和小白PDF阅读器墨水屏版导入，不用重排版，支持调整文本大小、背景色、行距等大部分设置项");
            findViewById(R.id.F3).setVisibility(View.GONE);
        } else {
            layoutHintView.setText("重排版后的pdf格式，可在所有支持pdf格式的阅读器上打开");
            findViewById(R.id.F3).setVisibility(View.VISIBLE);
        }
    }

    public final void updateOcrHint() {
        // ocrMode 0 is the on option, so it gets the slower OCR-overlay hint; any other value gets
        // the faster no-overlay hint.
        if (this.ocrMode == 0) {
            ocrHintView.setText("在扫描版PDF重排后覆盖一层OCR识别的文本，这样可支持PDF阅读器搜索选中等操作，但是导出速度较慢");
        } else {
            ocrHintView.setText("不覆盖文本，导出速度较快");
        }
    }

    /**
     * Copies the book key and name, both modes and the folder into a new task, queues it and
     * starts the service. startExportService returns without starting anything when notifications
     * are not allowed. The task then stays in the queue, while this screen still reports it as
     * added and finishes.
     */
    public final void startExport(View view) {
        if (outputPath == null || outputPath.isEmpty()) {
            showToast("请选择保存路径");
            return;
        }

        ExportTask exportTask = new ExportTask();
        exportTask.setBookKey(document.getBookKey());
        exportTask.setBookName(document.getBookName());
        exportTask.setLayoutMode(this.layoutMode);
        exportTask.setOcrMode(this.ocrMode);
        exportTask.setOutputDir(outputPath);
        ExportTaskQueue.enqueue(exportTask);
        ExportService.startExportService(this);

        showToast("已添加到导出任务中");
        finish();
    }

    /**
     * On Android 11 (R) and later only all-files access counts; on older versions either the read
     * or the write storage permission is enough.
     */
    public final boolean hasStorageAccess() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        } else {
            return (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * Runs as the positive button of the permission dialog. On R and later it opens the system
     * all-files-access settings page for this package; on older versions it asks for both storage
     * permissions at runtime.
     */
    public final void requestStoragePermission(DialogInterface dialog, int which) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, permissionRequestCode);
        } else {
            requestPermissions(
                    new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, permissionRequestCode
            );
        }
    }

    /**
     * When access is missing, it shows the permission dialog and returns. With access it opens the
     * system folder-tree picker, whose answer arrives in onActivityResult.
     */
    public final void chooseOutputFolder(View view) {
        if (!hasStorageAccess()) {
            showDialogWithButtons(
                    "提示",
                    "导出需要文件管理权限",
                    (dialog, which) -> requestStoragePermission(dialog, which),
                    (dialog, which) -> onDialogCancel(dialog, which),
                    "去授予",
                    "取消"
            );
            return;
        }

        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(i, folderRequestCode);
    }

    /**
     * Cancel handler for the permission dialog; it does nothing of its own.
     */
    public static void onDialogCancel(DialogInterface dialog, int which) {
    }

    /**
     * Marks the option whose value equals the argument, stores that value and repaints every other
     * option. A value that matches no option leaves the mode unchanged and unmarks all options.
     */
    public final void selectLayoutMode(int value) {
        for (Pair<View, Integer> pair : this.layoutOptions) {
            if (pair.getSecond() == value) {
                pair.getFirst().setBackgroundResource(R.drawable.u);
                this.layoutMode = value;
                updateLayoutHint();
            } else {
                pair.getFirst().setBackgroundResource(R.drawable.v);
            }
        }
    }

    /**
     * Handles a tap on a layout option: the tapped view is marked and its value stored, and the
     * others are unmarked. If the tapped value is already the current mode, the method returns at
     * once without touching the hint.
     */
    public final void onLayoutOptionClick(View view) {
        for (Pair<View, Integer> pair : this.layoutOptions) {
            if (pair.getFirst() == view) {
                pair.getFirst().setBackgroundResource(R.drawable.u);
                int newValue = pair.getSecond();
                if (newValue == this.layoutMode) {
                    return;
                }

                this.layoutMode = newValue;
                updateLayoutHint();
            } else {
                pair.getFirst().setBackgroundResource(R.drawable.v);
            }
        }
    }

    /**
     * Same scheme as selectLayoutMode, applied to the OCR options and hint.
     */
    public final void selectOcrMode(int value) {
        for (Pair<View, Integer> pair : this.ocrOptions) {
            if (pair.getSecond() == value) {
                pair.getFirst().setBackgroundResource(R.drawable.u);
                this.ocrMode = value;
                updateOcrHint();
            } else {
                pair.getFirst().setBackgroundResource(R.drawable.v);
            }
        }
    }

    /**
     * Same scheme as onLayoutOptionClick, applied to the OCR options.
     */
    public final void onOcrOptionClick(View view) {
        for (Pair<View, Integer> pair : this.ocrOptions) {
            if (pair.getFirst() == view) {
                pair.getFirst().setBackgroundResource(R.drawable.u);
                int newValue = pair.getSecond();
                if (newValue == this.ocrMode) {
                    return;
                }

                this.ocrMode = newValue;
                updateOcrHint();
            } else {
                pair.getFirst().setBackgroundResource(R.drawable.v);
            }
        }
    }

    // Maps a document tree URI to a file system path, or null if the volume is not found
    public static String resolveTreeUriPath(Uri treeUri, Context context) {
        if (treeUri == null) return null;

        // The tree document id has the form volume:relative path. For example,
        // "primary:Download/Books" gives storageId "primary" and path "Download/Books"; an id with
        // no colon gives an empty path.
        String docId = DocumentsContract.getTreeDocumentId(treeUri);

        String[] split = docId.split(":");
        String storageId = split[0];
        String path = split.length > 1 ? split[1] : "";

        // The primary volume maps onto the external storage directory, so the example above
        // becomes that directory plus "/Download/Books".
        if ("primary".equalsIgnoreCase(storageId)) {
            return Environment.getExternalStorageDirectory() + "/" + path;
        }

        // Other volumes are matched against an app-specific files directory whose path contains
        // the volume id, and that path is cut before its "Android" segment. For example,
        // "/storage/1A2B-3C4D/Android/data/..." with path "Books" yields
        // "/storage/1A2B-3C4D/Books".
        File[] externalDirs = context.getExternalFilesDirs(null);
        for (File externalDir : externalDirs) {
            if (externalDir != null) {
                String absolutePath = externalDir.getAbsolutePath();
                if (absolutePath.contains(storageId)) {
                    int cut = absolutePath.indexOf("Android");
                    return absolutePath.substring(0, cut) + path;
                }
            }
        }

        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful folder pick is handled: the resolved path is shown and stored. A null
        // result leaves outputPath null, which startExport rejects.
        if (requestCode == folderRequestCode && resultCode == RESULT_OK) {
            String path = resolveTreeUriPath(data.getData(), this);
            outputPathView.setText(path);
            outputPathView.setGravity(Gravity.LEFT);
            outputPath = path;
        }
    }
}
