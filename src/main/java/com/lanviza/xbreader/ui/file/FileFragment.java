/*
 * Lists local PDF and TXT files found through the MediaStore and lets the user open one.
 * onCreateView checks storage access; without it a permission panel is shown, and
 * requestStoragePermission asks for all-files access on Android R and later, or for read/write
 * permissions before that, with both answers routed back through request code 8. Once access
 * exists, setupListView wires an adapter over fileList. scanFiles then runs on a background
 * thread: it filters rows, builds or loads cached PDF covers, sorts by name and hands the list to
 * updateList on the main thread. Picking a row, directly or through the search screen, passes the
 * file path to MainActivity.openFragment.
 */
package com.lanviza.xbreader.ui.file;

import android.Manifest;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.lanviza.xbreader.MainActivity;
import com.lanviza.xbreader.R;
import com.lanviza.xbreader.base.BaseFragment;

import analytics.ApiClient;

import app.storage.AppPaths;
import app.storage.ConfigPreferences;

import app.note.BitmapWriter;
import app.note.BookFileHelper;
import app.util.DateFormats;
import app.note.ExceptionFormatter;
import app.note.FileUtils;

import model.FileItem;

import app.thread.ThreadUtils;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * rootView is inflated once in onCreateView, and every later lookup goes through it, so no method
 * here may run before onCreateView.
 */
public class FileFragment extends BaseFragment {
    public View rootView;
    public ListView listView;

    /**
     * Backs the adapter. Its contents are swapped only in updateList, on the main thread, followed
     * by notifyDataSetChanged so the ListView never reads a half-filled list.
     */
    public List<FileItem> fileList = new ArrayList<>();

    /**
     * Registered as a field initializer, because the Activity Result API requires registration
     * before the fragment is created. The search screen reports a chosen file with result code 3
     * and its path in the OPEN_FILE extra.
     */
    public ActivityResultLauncher<Intent> searchLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {

                @Override
                public void onActivityResult(ActivityResult result) {
                    // Handle the result here
                    if (result.getResultCode() == 3) {
                        // Handle the data received from the search activity
                        String fileName = result.getData().getStringExtra("OPEN_FILE");
                        ((MainActivity) getActivity()).openFragment(fileName);
                    }
                }
            });

    /**
     * On R and later this opens the system settings page for all-files access, and the answer
     * arrives in onActivityResult. Earlier versions show the runtime dialog, and the answer
     * arrives in onRequestPermissionsResult. Both paths use code 8, which those callbacks check.
     */
    private void requestStoragePermission(View bv) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.setData(Uri.parse("package:" +
                    getActivity().getPackageName()));
            startActivityForResult(intent, 8);
        } else {
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            requestPermissions(permissions, 8);
        }

    }

    /**
     * Must run before updateList, since updateList skips the refresh while listView is still null.
     * Each permission path calls this before it starts a scan.
     */
    private void setupListView() {
        // The preference defaults to "0", so the tips show until onTipDismissed stores "1".
        String showTips = ConfigPreferences.getPreferenceOrDefault("FILE_PICKER_TIPS","0");
        if("0".equals(showTips)){
            rootView.findViewById(R.id.file_tips_layout).setVisibility(View.VISIBLE);
        }
        rootView.findViewById(R.id.file_tips_close).setOnClickListener(this::onTipCloseClick);

        listView = rootView.findViewById(R.id.file_list);

        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return fileList.size();
            }

            @Override
            public Object getItem(int position) {
                return fileList.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled, so every branch below must reset visibility explicitly rather
                // than rely on the layout default.
                if (null == convertView) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_file, null);
                }
                // Only the first row shows the section header. A recycled first row would
                // otherwise keep GONE from an earlier position.
                if (position == 0)
                    convertView.findViewById(R.id.file_header).setVisibility(View.VISIBLE);
                else
                    convertView.findViewById(R.id.file_header).setVisibility(View.GONE);

                FileItem item = fileList.get(position);
                TextView textView = convertView.findViewById(R.id.file_name);
                textView.setText(item.getName());


                TextView pathView = (TextView) convertView.findViewById(R.id.file_path);
                // The name is cut off the end of the full path together with its separator,
                // leaving the folder. For "/sdcard/Books/a.pdf" (19 chars) and name "a.pdf" (5
                // chars), this gives substring(0, 13), which is "/sdcard/Books".
                pathView.setText(item.getPath().substring(0,item.getPath().length() - textView.length() - 1));

                ImageView thumbnail = convertView.findViewById(R.id.file_cover);
                TextView lastModView = convertView.findViewById(R.id.file_cover_title);
                // TXT files share one stock cover with the title drawn over it. The title is the
                // name with ".txt" or ".TXT" removed, so "notes.txt" shows "notes".
                if (item.getName().endsWith(".txt") || item.getName().endsWith(".TXT")) {
                    thumbnail.setBackgroundResource(R.drawable.txt_cover);
                    String title = item.getName().replace(".txt", "").replace(".TXT", "");
                    lastModView.setText(title);
                    lastModView.setVisibility(View.VISIBLE);
                } else if (item.getName().endsWith(".pdf") || item.getName().endsWith(".PDF")) {
                    thumbnail.setBackground(item.getThumbnail());
                    lastModView.setVisibility(View.GONE);
                }
                return convertView;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The file is opened only after the user confirms the import prompt.
                FileItem item = (FileItem) listView.getAdapter().getItem(position);
                showAlert("要导入" + item.getName() + "到书架吗?", (dialog, which) -> {
                    ((MainActivity) getActivity()).openFragment(item.getPath());
                });

            }
        });
    }

    private void startScan() {
        scanFiles();
    }

    /**
     * Invoked on a background thread after runtime permission is granted, because scanFiles does
     * blocking queries and file I/O.
     */
    public final void onPermissionGranted() {
        scanFiles();
    }

    /**
     * Must be called on the main thread; scanFiles posts it there.
     */
    public final void updateList(List<FileItem> items) {
        if (listView != null) {
            fileList.clear();
            fileList.addAll(items);
            BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
            adapter.notifyDataSetChanged();
        }
        // The loading panel is hidden even when listView is null, so the spinner never stays up
        // after a scan.
        rootView.findViewById(R.id.loading_layout).setVisibility(View.GONE);
    }

    /**
     * The text tells the user no PDF or TXT files were found and suggests importing them another
     * way.
     */
    public final void showEmptyMessage() {
        String content = "未能扫描到PDF、TXT等文件,可以使用首页的导入功能导入PDF、TXT等文件，或者在手机中选中PDF、TXT等文件，然后选中小白PDF阅读器打开!";
        TextView textView = rootView.findViewById(R.id.scan_status_text);
        textView.setText(content);
    }

    /**
     * Runs off the main thread and posts every UI change through ThreadUtils.runOnMainThread. On
     * any failure it shows the empty message and reports the stack trace instead of updating the
     * list.
     */
    public void scanFiles() {
        Cursor cursor = null;
        try {
            List<FileItem> items = new ArrayList<>();
            ContentResolver contentResolver = getActivity().getContentResolver();
            Uri collection = MediaStore.Files.getContentUri("external");
            String[] projection = null;
            // SQLite LIKE matches ASCII case-insensitively, so ".PDF" and ".TXT" paths are
            // returned too. The size ordering is discarded later by the name sort.
            String select = "(_data LIKE '%.pdf' or _data like '%.txt')";
            String[] selectArgs = null;
            String sortOrder = MediaStore.Files.FileColumns.SIZE + " DESC";
            cursor = contentResolver.query(collection, projection, select, selectArgs, sortOrder);
            int typeCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE);
            int pathCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
            int sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE);
            int lastModifyCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED);

            while (cursor.moveToNext()) {
                String filePath = cursor.getString(pathCol);
                String fileType = cursor.getString(typeCol);
                // Rows whose path has no extension or no folder separator are skipped, because
                // both the file name and the title are cut from those positions.
                if (filePath.lastIndexOf(".") == -1)
                    continue;
                int sep = filePath.lastIndexOf(File.separator);
                if (sep == -1)
                    continue;
                String fileName = filePath.substring(sep + 1);
                long size = cursor.getLong(sizeCol);
                // DATE_MODIFIED is stored in seconds; multiplying by 1000 gives the milliseconds
                // Date expects. For example, 1,500 s becomes 1,500,000 ms.
                long modifyTime = cursor.getLong(lastModifyCol) * 1000;
                // The limit is strict: a 2047-byte file is dropped, and a 2048-byte one is kept.
                if (size < 2048) { //过滤2k以下的
                    continue;
                }
                // Files already inside the app's own pdf and txt folders are left out of the list.
                if (filePath.startsWith(AppPaths.getExternalDir("pdf")) || filePath.startsWith(AppPaths.getExternalDir("txt"))) {
                    continue; // skip files inside the pdf and txt directories from AppPaths
                }
                if (fileName.startsWith("."))//过滤隐藏文件
                    continue;
                FileItem item = new FileItem();
                item.setName(fileName);
                item.setDate(DateFormats.formatDate(new Date(modifyTime)));

                item.setUri(Uri.parse(filePath));
                item.setPath(filePath);
                // Dropping the last four characters removes ".pdf" or ".txt", so "a.pdf" becomes
                // "a". Two PDFs with the same name in different folders map to one cover file.
                String title = fileName.substring(0, fileName.length() - 4);
                if (fileName.endsWith(".txt") || fileName.endsWith(".TXT")) {//文本文件
                } else if (fileName.endsWith(".pdf") || fileName.endsWith(".PDF")) {
                    //生成封面
                    String thumbnail = AppPaths.getCoverDir() + title + ".jpg";
                    // Covers are cached as "<title>.jpg" in the cover folder, so rendering happens
                    // only on the first scan that sees a given title.
                    if (!FileUtils.fileExists(thumbnail)) {
                        ParcelFileDescriptor pdfFileDesc = null;
                        PdfRenderer pdfRenderer = null;
                        PdfRenderer.Page firstPage = null;
                        try {
                            File tempFile = new File(filePath);
                            // Only page 0 is opened read-only. The renderer, page and descriptor
                            // are all released in the finally block, whatever the outcome.
                            pdfFileDesc = ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_ONLY);
                            pdfRenderer = new PdfRenderer(pdfFileDesc);
                            firstPage = pdfRenderer.openPage(0);
                            // create a new bitmap with the dimensions of the page
                            float width = (float) firstPage.getWidth();
                            float height = (float) firstPage.getHeight();
                            // The bitmap matches the page's size in points. It is filled with
                            // white first so the rendered page gets an opaque background.
                            Bitmap bmp = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bmp);
                            canvas.drawColor(Color.WHITE);
                            firstPage.render(bmp, null, null,
                                    PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                            Paint pPost = new Paint();
                            pPost.setColor(Color.argb(255, 220, 220, 220));
                            pPost.setStyle(Paint.Style.STROKE);
                            pPost.setStrokeWidth(AppPaths.getDimensionValueE() * 3);
                            // Draws a light grey frame around the full page before scaling, so the
                            // cover keeps a visible edge.
                            canvas.drawRect(new Rect(0, 0, (int) width, (int) height), pPost);
                            // Both the drawable shown now and the cached JPEG use the same fixed
                            // 100 by 141 size.
                            Bitmap scaled = BitmapWriter.scale(bmp, 100, 141);
                            item.setThumbnail(new BitmapDrawable(scaled));
                            BitmapWriter.save(scaled, thumbnail);

                        } catch (Exception e) {
                            // A PDF that cannot be rendered gets a blank white cover of the same
                            // size. Because that cover is written to the cache path, later scans
                            // load it instead of trying to render again.
                            e.printStackTrace();
                            Bitmap bmp = Bitmap.createBitmap(100, 141, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bmp);
                            canvas.drawColor(Color.WHITE);
                            BitmapWriter.save(bmp, thumbnail);
                        } finally {
                            BookFileHelper.closeRendering(firstPage, pdfRenderer, pdfFileDesc);
                        }
                    } else {
                        // Cache hit: the saved JPEG is decoded rather than rendering the PDF
                        // again.
                        Bitmap bm = BitmapFactory.decodeFile(thumbnail);
                        item.setThumbnail(new BitmapDrawable(bm));
                    }
                }
                items.add(item);
            }
            if (!items.isEmpty()) {
                // Sorts by file name using Chinese collation, so CJK names follow the locale's
                // order rather than raw char codes.
                Collections.sort(items, (o1, o2) -> compareByName(o1, o2));
            }
            // items is never touched after this point, so handing it to the main thread is the
            // last step of the scan.
            ThreadUtils.runOnMainThread(() -> updateList(items));
        } catch (Exception e) {
            // The user sees the empty message, and the formatted stack trace is sent off the main
            // thread through showError.
            e.printStackTrace();
            ThreadUtils.runOnMainThread(() -> showEmptyMessage());
            final String stackTrace = ExceptionFormatter.toStackString(e);
            ThreadUtils.runInBackground(() -> showError(stackTrace));
        } finally {
            // The cursor is closed even after a failure partway through the loop.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 8) {
            boolean granted;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                granted = Environment.isExternalStorageManager();
            } else {
                // Either read or write access is enough to start scanning.
                granted = getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        || getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            }
            // On success this mirrors the granted branch of onCreateView: swap panels, set up the
            // list, then scan in the background.
            if (granted) {
                rootView.findViewById(R.id.permission_layout).setVisibility(View.GONE);
                rootView.findViewById(R.id.file_content).setVisibility(View.VISIBLE);
                setupListView();
                ThreadUtils.runInBackground(() -> onPermissionGranted());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 8) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    rootView.findViewById(R.id.permission_layout).setVisibility(View.GONE);
                    rootView.findViewById(R.id.file_content).setVisibility(View.VISIBLE);
                    setupListView();
                    ThreadUtils.runInBackground(() -> rescanFiles());
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Access is checked on every view creation, so a permission revoked while the fragment was
        // away brings the permission panel back.
        rootView = inflater.inflate(R.layout.fragment_file, container, false);
        rootView.findViewById(R.id.permission_button).setOnClickListener(this::requestStoragePermission);
        boolean granted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            granted = Environment.isExternalStorageManager();
        } else {
            granted = getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    || getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        // The list must be wired up before the background scan starts, or the first updateList
        // would find listView null.
        if (granted) {
            rootView.findViewById(R.id.permission_layout).setVisibility(View.GONE);
            rootView.findViewById(R.id.file_content).setVisibility(View.VISIBLE);
            setupListView();
            ThreadUtils.runInBackground(() -> startScan());
        } else {
            rootView.findViewById(R.id.permission_layout).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.file_content).setVisibility(View.GONE);
            // On R and later only the button label changes. Earlier versions also explain what the
            // read/write permission is used for and how to import without it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ((Button) rootView.findViewById(R.id.permission_button)).setText("申请文件管理权限");
            } else {
                TextView textView = rootView.findViewById(R.id.permission_desc);
                textView.setText("文件读写权限使用说明：\n        " +
                        "文件读写用于本地PDF和TXT格式文件的扫描，方便快速找到文件以及部分配置文件的备份！\n" +
                        "         如果不授予此权限可以通过书架页右上角“+”收到选择导入PDF文件，也可在系统自带的文件管理器里选中文件然后在打开方式选择小白PDF阅读器打开！");
            }
        }
        ((MainActivity) getActivity()).setCurrentTab(R.id.navigation_discover);
        // Records a view of this page with the analytics client each time the view is created.
        ApiClient.reportAction("本地页");

        // A tap on the content area opens the search screen, whose result comes back through
        // searchLauncher.
        rootView.findViewById(R.id.file_content).setOnClickListener(this::openFileSearch);
        return rootView;
    }

    private void openFileSearch(View view) {
        Intent intent = new Intent(getActivity(), FileSearchActivity.class);
        searchLauncher.launch(intent);
    }

    /**
     * Stores "1" so setupListView no longer shows the tips on later visits, then hides them now.
     */
    public final void onTipDismissed(DialogInterface dialog, int which) {
        ConfigPreferences.putPreference("FILE_PICKER_TIPS","1");
        rootView.findViewById(R.id.file_tips_layout).setVisibility(View.GONE);
    }

    /**
     * Asks the user to confirm first, because closing the tips is permanent.
     */
    public final void onTipCloseClick(View view) {
        showAlert("关闭后将不再提示!", (dialog, which) -> onTipDismissed(dialog, which));
    }

    /**
     * Gets a Collator for Locale.CHINA on each comparison, then compares names by that locale's
     * rules.
     */
    public static int compareByName(FileItem a, FileItem b) {
        return Collator.getInstance(Locale.CHINA).compare(a.getName(), b.getName());
    }

    /**
     * Forwards the stack-trace text to the analytics client's crash report. scanFiles calls this
     * on a background thread.
     */
    public static void showError(String errorText) {
        ApiClient.reportCrash(errorText);
    }

    public final void rescanFiles() {
        scanFiles();
    }
}
