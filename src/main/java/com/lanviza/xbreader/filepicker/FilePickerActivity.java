/*
 * Lists PDF files found through MediaStore and returns the chosen file's path to the calling
 * activity. onCreate builds the list view and the tip banner, then runs the MediaStore query on a
 * background thread, which hands its rows to pdfFiles on the UI thread and refreshes the adapter.
 * Tapping a row finishes the activity with result code 10 and the path in the SELECT_PDF extra.
 * The tip banner stays visible until the user dismisses it, which stores a preference that hides
 * it on later starts.
 */
package com.lanviza.xbreader.filepicker;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.base.BaseActivity;

import app.storage.ConfigPreferences;

import app.util.DateFormats;

import model.FileItem;

import app.thread.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FilePickerActivity extends BaseActivity {
    
    /**
     * Static accessors through which the anonymous adapter and click listener read the list and
     * view.
     */
    public static List getPdfFiles(FilePickerActivity filePickerActivity) {
        return filePickerActivity.pdfFiles;
    }
    
    public static ListView getListView(FilePickerActivity filePickerActivity) {
        return filePickerActivity.listView;
    }
    
    private void loadPdfFiles() {
        queryPdfFiles();
    }
    private void init() {
        // The preference defaults to "0", so the tip shows until dismissTips stores "1".
        if ("0".equals(ConfigPreferences.getPreferenceOrDefault("FILE_PICKER_TIPS", "0"))) {
            findViewById(R.id.d6).setVisibility(View.VISIBLE);
        }
        // The close control asks for confirmation before the tip is hidden for good.
        findViewById(R.id.c6).setOnClickListener((v) -> showCloseTipDialog(v));
        listView = findViewById(R.id.M1);
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return getPdfFiles(FilePickerActivity.this).size();
            }

            @Override
            public Object getItem(int position) {
                return getPdfFiles(FilePickerActivity.this).get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                if (v == null) {
                    v = LayoutInflater.from(FilePickerActivity.this).inflate(R.layout.k0, null);
                }
                // Both visibilities are set on every call because a recycled convertView keeps the
                // state of the row it last showed; with a single file the row shows both views.
                if (position == 0) {
                    v.findViewById(R.id.Z0).setVisibility(View.VISIBLE);
                }else{
                    v.findViewById(R.id.Z0).setVisibility(View.GONE);
                }
                if (position == getPdfFiles(FilePickerActivity.this).size() - 1) {
                    v.findViewById(R.id.I1).setVisibility(View.VISIBLE);
                } else {
                    v.findViewById(R.id.I1).setVisibility(View.GONE);
                }
                FileItem fileInfo = (FileItem) getPdfFiles(FilePickerActivity.this).get(position);
                ((TextView) v.findViewById(R.id.Y0)).setText(fileInfo.getName());
                ((TextView) v.findViewById(R.id.w2)).setText(fileInfo.getDate());
                return v;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView adapterView, View view, int i, long l) {
                // The item is read back through the adapter, which returns the FileItem at that
                // position of pdfFiles.
                FileItem fileInfo = (FileItem) getListView(FilePickerActivity.this).getAdapter().getItem(i);
                Intent data = new Intent();
                data.putExtra("SELECT_PDF", fileInfo.getPath());
                // The caller receives result code 10 with the file path in the SELECT_PDF extra.
                setResult(10, data);
                finish();
            }
        });
    }

    /**
     * Stores the flag and hides the banner at once, so it stays hidden both now and on later
     * starts.
     */
    public final void dismissTips(DialogInterface dlg, int justOk) {
        ConfigPreferences.putPreference("FILE_PICKER_TIPS", "1");
        findViewById(R.id.d6).setVisibility(View.GONE);
    }

    public final void showCloseTipDialog(View v) {
        showAlert("关闭后将不再提示!", (dlg, justOk) -> dismissTips(dlg, justOk));
    }

    
    public ListView listView;
    
    public final void refreshList() {
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }


    /**
     * Filled only on the UI thread by the callback in queryPdfFiles, so the adapter never sees it
     * change off that thread.
     */
    public List pdfFiles = new ArrayList();
    public void queryPdfFiles() 
    {
        Cursor cursor = null;
        try {
            
            ContentResolver resolver = getContentResolver();
            // Queries external storage for files whose path ends in .pdf, largest first.
            Uri uri = MediaStore.Files.getContentUri("external");

            // 获得要查询的相关字段
            String[] projection = null;

            // 获得要查询的条件
            String selection2 = "(" + MediaStore.Files.FileColumns.DATA + " LIKE '%.pdf')";

            // 获得要查询的参数
            String[] selectionArgs = null;

            // 按文件大小降序排列
            String sortOrder = MediaStore.Files.FileColumns.SIZE + " DESC";

            // 查询
            cursor = resolver.query(uri, projection, selection2, selectionArgs, sortOrder);

            // 文件的MIME TYPE字段索引
            int mimeTypeIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE);

            // 文件的绝对路径字段索引
            int dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);

            // 文件大小字段索引
            int sizeIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE);
            
            // 文件日期 字段索引
            int modifiedIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED);
            String mimeType;
            String title;
            String path;
            long date;
            long size;
            List found = new ArrayList();
            while (cursor.moveToNext()) 
            {
                // 获得文件的绝对路径
                path = cursor.getString(dataIndex);
                mimeType = cursor.getString(mimeTypeIndex);
                // The single-pass loop lets each break skip the current row and move to the next
                // cursor row.
                do
                {
                    //筛选出文件名中不含“.”的文件
                    if (path.lastIndexOf(".") == -1) 
                    {
                        break;
                    }
                    //截取文件名
                    int start = path.lastIndexOf(File.separator);
                    if (start == -1) {
                        break;
                    }
                    title = path.substring(start + 1, path.length());
                    // Multiplying by 1024 makes the size check below drop only rows whose stored
                    // size is 0, since a stored size of 1 already gives 1024.
                    size = cursor.getLong(sizeIndex) * 1024;
                    // DATE_MODIFIED is in seconds since the epoch, so it is scaled to milliseconds
                    // for Date.
                    date = cursor.getLong(modifiedIndex) * 1000;
                    if (size < 100) {
                        // 过滤掉过小的文件
                        break;
                    }
                    {
                        FileItem file = new FileItem();
                        file.setName(title);
                        file.setDate(DateFormats.formatDate(new Date(date)));
                        file.setUri(Uri.parse(path));
                        file.setPath(path);
                        found.add(file);
                    }
                }
                while(false);
            }
            
            // Notified once after all rows are read, on the UI thread where the adapter lives;
            // rows are collected off the UI thread and handed to pdfFiles there.
            ThreadUtils.runOnUiThread(()-> {
                pdfFiles.addAll(found);
                refreshList();
            });
        } catch (Exception e) 
        {
            e.printStackTrace();
        } finally
        {
            if (cursor != null) 
            {
                cursor.close();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.j);
        applyStatusBarStyle();
        init();
        // The MediaStore query runs off the UI thread; its results are posted back to the UI
        // thread from queryPdfFiles.
        ThreadUtils.runInBackground(() -> loadPdfFiles());

    }

    
}
