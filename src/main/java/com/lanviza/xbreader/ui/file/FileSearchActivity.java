/*
 * Lets the user find PDF and TXT files on shared storage and choose one to import. On creation it
 * starts scanFiles on a background thread. scanFiles queries MediaStore, skips small, hidden and
 * app-owned files, builds or loads a cover for each PDF, sorts by name and passes the list to
 * updateFileList on the main thread. allFiles holds the full scan and filteredFiles holds the rows
 * shown; the search box's watcher rebuilds filteredFiles from allFiles on each change. Picking a
 * row asks for confirmation, then ends the activity with result code 3 and the file path.
 */
package com.lanviza.xbreader.ui.file;

import android.content.Intent;
import android.content.pm.ActivityInfo;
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
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import config.AppConfig;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.base.BaseActivity;

import app.storage.AppPaths;

import app.note.BitmapWriter;
import app.note.BookFileHelper;
import app.util.DateFormats;
import app.note.ExceptionFormatter;
import app.note.FileUtils;

import model.FileItem;

import analytics.ApiClient;

import app.thread.ThreadUtils;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class FileSearchActivity extends BaseActivity {
    public EditText searchInput;
    public ListView listView;
    public List<FileItem> allFiles = new ArrayList<>();
    public List<FileItem> filteredFiles = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Portrait is locked only when the config's auto-rotate setting is off; otherwise the
        // system orientation applies.
        if (!AppConfig.getInstance().isAutoRotate()) {
            // 设置竖屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.k);
        applyStatusBarStyle();

        searchInput = findViewById(R.id.p5);
        // Focus goes to the search box at once, so typing can start without tapping it first.
        searchInput.requestFocus();

        listView = findViewById(R.id.M1);
        // The adapter reads filteredFiles on every call, so changing that list and calling
        // notifyDataSetChanged is enough to refresh the rows.
        BaseAdapter adapter = new BaseAdapter() {

            @Override
            public int getCount() {
                return filteredFiles.size();
            }

            @Override
            public Object getItem(int i) {
                return filteredFiles.get(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup parent) {
                if (view == null) {
                    view = LayoutInflater.from(getBaseContext()).inflate(R.layout.k0, null);
                }
                // Recycled rows keep their old visibility, so Z0 is set on every bind: visible on
                // the first row and gone on all others.
                if (i == 0) {
                    view.findViewById(R.id.Z0).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.Z0).setVisibility(View.GONE);
                }

                FileItem item = filteredFiles.get(i);
                TextView textView = view.findViewById(R.id.Y0);
                textView.setText(item.getName());
                TextView pathView = view.findViewById(R.id.w2);
                // Cuts the file name and its separator off the path to show the folder. For
                // "/sdcard/Books/a.pdf" (19 chars) with name "a.pdf" (5 chars) it keeps the first
                // 13 chars, "/sdcard/Books".
                pathView.setText(item.getPath().substring(0, item.getPath().length() - textView.length() - 1));

                ImageView cover = view.findViewById(R.id.v0);
                TextView note = view.findViewById(R.id.w0);
                // Only all-lower or all-upper extensions are matched. TXT rows get the fixed cover
                // drawable and show the name without ".txt" in w0. PDF rows get the thumbnail set
                // during the scan and hide w0.
                if (item.getName().endsWith(".txt") || item.getName().endsWith(".TXT")) {
                    cover.setBackgroundResource(R.drawable.x);
                    String name = item.getName().replace(".txt", "").replace(".TXT", "");
                    note.setText(name);
                    note.setVisibility(View.VISIBLE);
                } else if (item.getName().endsWith(".pdf") || item.getName().endsWith(".PDF")) {
                    cover.setBackground(item.getThumbnail());
                    note.setVisibility(View.GONE);
                }
                return view;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int i, long l) {
                // The item comes from the adapter, so position i indexes filteredFiles, the
                // filtered rows the user sees.
                FileItem item = (FileItem) listView.getAdapter().getItem(i);

                showAlert("要导入" + item.getName() + "到书架吗?", (dialogInterface, which) -> {
                    Intent intent = new Intent();
                    intent.putExtra("OPEN_FILE", item.getPath());
                    // The caller receives result code 3 with the path in OPEN_FILE; setResult and
                    // finish run only after the user confirms the dialog.
                    setResult(3, intent);
                    finish();
                });
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Matching is a case-insensitive substring test on the name only. An empty query
                // matches every file, so clearing the box restores the full list.
                final String query = s.toString();

                filteredFiles.clear();
                filteredFiles.addAll(allFiles.stream()
                        .filter(item -> item.getName().toLowerCase().contains(query.toLowerCase()))
                        .collect(Collectors.toList()));

                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Runs on a background thread. The result reaches the list through runOnMainThread.
        ThreadUtils.runInBackground(this::scanFiles);
    }


    /**
     * Must run on the main thread because it changes the lists the adapter reads. It shows every
     * scanned file, so text typed before the scan ended is not applied until the next edit. The
     * listView check skips the update if the view was never set up.
     */
    public final void updateFileList(List<FileItem> files) {
        if (listView != null) {
            allFiles.clear();
            allFiles.addAll(files);
            filteredFiles.clear();
            filteredFiles.addAll(allFiles);
            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Builds the file list from one MediaStore query and skips unsuitable rows instead of failing.
     * Any exception, including a null cursor or a missing column, is reported through showError,
     * and no list update is posted. The cursor is closed in finally on every path.
     */
    public void scanFiles() {
        List<FileItem> items = new ArrayList<>();
        Cursor cursor = null;
        try {
            Uri uri = MediaStore.Files.getContentUri("external");
            String selection = "(_data LIKE '%.pdf' or _data like '%.txt')";
            // Rows arrive largest first. The later name sort reorders them, and because
            // Collections.sort is stable, files with equal names stay largest first.
            String sortOrder = MediaStore.Files.FileColumns.SIZE + " DESC";
            cursor = getContentResolver().query(uri, null, selection, null, sortOrder);
            int mimeTypeIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE);
            int data = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
            int size = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE);
            int dateColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED);
            while (cursor.moveToNext()) {
                String filePath = cursor.getString(data);
                String mimeType = cursor.getString(mimeTypeIndex);
                // Paths without a dot or a separator are skipped because the name and the cache
                // key are cut at those positions below.
                int doc = filePath.lastIndexOf(".");
                if (doc == -1) {
                    continue;
                }
                int lastSep = filePath.lastIndexOf(File.separator);
                if (lastSep == -1) {
                    continue;
                }
                String fileName = filePath.substring(lastSep + 1);
                long fileSize = cursor.getLong(size);
                // DATE_MODIFIED is in seconds, and Date expects milliseconds, so a value of 1,000
                // becomes 1,000,000.
                long dateModified = cursor.getLong(dateColumn) * 1000L;
                // Files under 2048 bytes are left out of the list.
                if (fileSize < 2048) {
                    continue;
                }
                // Files already under the app's own pdf and txt directories are left out, matched
                // by path prefix.
                if (filePath.startsWith(AppPaths.getExternalDir("pdf"))
                        || filePath.startsWith(AppPaths.getExternalDir("txt"))) {
                    // 应用内的文件不需要处理
                    continue;
                }
                if (fileName.startsWith(".")) {
                    // 隐藏文件不扫描
                    continue;
                }
                FileItem item = new FileItem();
                item.setName(fileName);
                item.setDate(DateFormats.formatDate(new Date(dateModified)));
                item.setUri(Uri.parse(filePath));
                item.setPath(filePath);
                // Drops the last four characters, the ".pdf" or ".txt" extension, to key the cover
                // cache; "book.pdf" maps to "book.jpg" in the cover directory. Because the key is
                // the name alone, same-named PDFs in different folders map to one cover file.
                String cacheName = fileName.substring(0, fileName.length() - 4);
                if (fileName.endsWith(".txt") || fileName.endsWith(".TXT")) {
                    // TXT 不生成封面
                } else if (fileName.endsWith(".pdf") || fileName.endsWith(".PDF")) {
                    String c = AppPaths.getCoverDir() + cacheName + ".jpg";
                    // A cover is rendered only when no file exists at the cover path; later scans
                    // decode the saved file instead.
                    if (!FileUtils.fileExists(c)) {
                        ParcelFileDescriptor desc = null;
                        PdfRenderer render = null;
                        PdfRenderer.Page page = null;
                        try {
                            desc = ParcelFileDescriptor.open(new File(filePath), ParcelFileDescriptor.MODE_READ_ONLY);
                            render = new PdfRenderer(desc);
                            page = render.openPage(0);
                            float width = page.getWidth();
                            float height = page.getHeight();

                            // The bitmap matches the page size in points, one pixel per point.
                            Bitmap bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bitmap);
                            // The bitmap is filled white before rendering, so any parts the page
                            // leaves transparent appear white.
                            canvas.drawColor(Color.WHITE);
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                            Paint p = new Paint();
                            p.setColor(Color.argb(255, 220, 220, 220)); // 浅灰色描边
                            p.setStyle(Paint.Style.STROKE); // 仅描边
                            // The stroke width is three times AppPaths.getDimensionValueE(). The
                            // rect spans the whole bitmap, so the outer half of the stroke falls
                            // outside it and is clipped.
                            p.setStrokeWidth(AppPaths.getDimensionValueE() * 3.0F); // 描边宽度
                            Rect rect = new Rect(0, 0, (int) (width), (int) (height));
                            canvas.drawRect(rect, p);

                            // The scaled 100x141 bitmap becomes the item's thumbnail and is also
                            // written to the cover path for later scans.
                            Bitmap b = BitmapWriter.scale(bitmap, 100, 141);
                            item.setThumbnail(new BitmapDrawable(b));
                            BitmapWriter.save(b, c);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // On any open or render failure, a plain white 100x141 image is saved
                            // at the cover path, so later scans load it instead of retrying. In
                            // this scan the item gets no thumbnail.
                            Bitmap bitmap = Bitmap.createBitmap(100, 141, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bitmap);
                            canvas.drawColor(Color.WHITE);
                            BitmapWriter.save(bitmap, c);
                        } finally {
                            // Runs on success and on failure; page, render or desc may still be
                            // null if opening stopped partway.
                            BookFileHelper.closeRendering(page, render, desc);
                        }
                    } else {
                        Bitmap bitmap = BitmapFactory.decodeFile(c);
                        item.setThumbnail(new BitmapDrawable(bitmap));
                    }
                }

                items.add(item);
            }

            if (!items.isEmpty()) {
                // Orders the items by name with the Chinese-locale Collator in compareByName.
                Collections.sort(items, FileSearchActivity::compareByName);
            }
            // The finished list is handed to the main thread, which is the thread that reads and
            // changes allFiles and filteredFiles in this class.
            ThreadUtils.runOnMainThread(() -> updateFileList(items));
        } catch (Exception e) {
            e.printStackTrace();
            String errorMessage = ExceptionFormatter.toStackString(e);
            // The formatted stack trace is passed to showError on a background thread.
            ThreadUtils.runInBackground(() -> showError(errorMessage));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    public static void showError(String str) {
        ApiClient.reportCrash(str);
    }

    /**
     * Fetches a Collator for Locale.CHINA on each comparison and orders names by that locale's
     * rules rather than by raw char codes.
     */
    public static int compareByName(FileItem a, FileItem b) {
        return Collator.getInstance(Locale.CHINA).compare(a.getName(), b.getName());
    }
}
