/*
 * Searches the books already on the shelf and opens or manages the chosen one. startSearch runs
 * searchItems on a background thread; searchItems loads items through BookLoader.loadAll and, on
 * the main thread, swaps them into allItems and filters them into filteredItems with the current
 * search text. The text watcher repeats that filter on each edit. Type 1 items carry a BookRecord
 * and open in ReaderActivity or RLReaderActivity; type 2 items carry a BookConfig and open in
 * TxtReaderActivity. Menu actions that delete or update shelf data set resultCode to
 * RESULT_FIRST_USER, and finish hands it back to the caller.
 */
package com.lanviza.xbreader.ui.home;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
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
import android.widget.PopupMenu;
import android.widget.TextView;

import config.AppConfig;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.base.BaseActivity;
import com.lanviza.xbreader.pdf.ReaderActivity;
import com.lanviza.xbreader.pdf.param.BorderActivity;
import com.lanviza.xbreader.pdf.param.ParamActivity;
import com.lanviza.xbreader.pdf.rlreader.RLReaderActivity;
import com.lanviza.xbreader.x.TxtReaderActivity;

import app.share.ShareItem;

import model.BookRecord;


import app.note.BookFileHelper;
import app.util.CollectionUtil;
import app.util.DateFormats;
import util.BookLoader;

import app.storage.ConfigPreferences;

import account.BookFiles;

import app.book.BookConfig;

import app.thread.ThreadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class HomeSearchActivity extends BaseActivity {
    public EditText searchInput;
    public ListView listView;
    public List<ShareItem> filteredItems = new ArrayList<>();
    public BaseAdapter itemAdapter;

    public List<ShareItem> allItems = new ArrayList<>();
    /**
     * Starts as RESULT_OK and becomes RESULT_FIRST_USER after a delete or a "last opened" update;
     * nothing in this class sets it back.
     */
    public int resultCode = Activity.RESULT_OK;

    @Override
    public void finish() {
        // Setting the result here covers every finish call in this class, including those that
        // follow startActivity.
        setResult(resultCode);
        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (!AppConfig.getInstance().isAutoRotate()) {
            // 设置竖屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l);
        applyStatusBarStyle();
        searchInput = findViewById(R.id.p5);
        searchInput.requestFocus();

        listView = findViewById(R.id.M1);
        // The load starts before itemAdapter exists. Its result is posted to the main thread, and
        // notifyDataChanged returns early if the adapter is still null.
        startSearch();
        itemAdapter = new BaseAdapter() {

            @Override
            public int getCount() {
                return filteredItems.size();
            }

            @Override
            public Object getItem(int i) {
                // Returns null on an empty list instead of indexing it, so callers that cast the
                // result get null.
                if (CollectionUtil.isEmpty(filteredItems)) {
                    return null;
                }
                return filteredItems.get(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup parent) {
                if (view == null) {
                    view = LayoutInflater.from(HomeSearchActivity.this).inflate(R.layout.n0, null);
                }
                // With nothing to show, the inflated row is returned unbound.
                if (CollectionUtil.isEmpty(filteredItems)) {
                    return view;
                }
                ShareItem shareItem = (ShareItem) itemAdapter.getItem(i);
                // The F1 listener is set again on each bind, because a recycled row would
                // otherwise keep the listener for the item it showed before.
                view.findViewById(R.id.F1).setOnClickListener((v) -> showItemMenu(shareItem, i, v));
                if (i == 0) {
                    view.findViewById(R.id.Z0).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.Z0).setVisibility(View.GONE);
                }

                TextView name = view.findViewById(R.id.Y0);


                name.setText(shareItem.getTitle());
                TextView note = view.findViewById(R.id.f3);
                note.setText(DateFormats.formatDateTime(shareItem.getTimestamp()));
                ImageView cover = view.findViewById(R.id.v0);
                TextView fileName = view.findViewById(R.id.w0);
                // Type 1 rows show the record's cover and hide w0. Type 2 rows show the fixed
                // drawable with the title in w0. Other types leave the recycled row's cover and
                // label as they were.
                if (shareItem.getType() == 1) {
                    cover.setBackground(shareItem.getRecord().getCover());
                    fileName.setVisibility(View.GONE);
                } else if (shareItem.getType() == 2) {
                    cover.setBackgroundResource(R.drawable.x);
                    fileName.setVisibility(View.VISIBLE);
                    fileName.setText(shareItem.getTitle());
                }

                return view;
            }

            // Deletes the TXT book through BookFiles, reloads the list through startSearch so the
            // row disappears, and raises resultCode for the caller.
            private void deleteTxtItem(BookConfig item, DialogInterface dialogInterface, int which) {
                BookFiles.deleteBook(item);
                showToast("删除成功");
                startSearch();
                resultCode = Activity.RESULT_FIRST_USER;
            }

            // Removes the record's files through BookFileHelper.deleteBookFiles. Unlike the delete
            // actions, it neither reloads the list nor changes resultCode.
            private void clearLayoutCache(BookRecord record, DialogInterface dialogInterface, int which) {
                BookFileHelper.deleteBookFiles(record);
                showToast("清除成功");
            }

            private boolean onReaderMenuItemSelected(BookRecord mRecord, int position, android.view.MenuItem item) {
                // The saved page number becomes the PDF_PAGE extra for ParamActivity and
                // BorderActivity. A stored 0 with a positive column count is replaced by a quarter
                // of the count, and any value at or past the count is clamped to the last index.
                // With a count of 20, 0 becomes 5 and 25 becomes 19.
                int pageNo = ConfigPreferences.getIntPreference("READER_PAGE_NO" + mRecord.getBookKey());
                BookRecord currentRecord = mRecord;
                if (item.getItemId() == R.id.t5) {
                    // 设置
                    Intent paramIntent = new Intent(HomeSearchActivity.this, ParamActivity.class);
                    paramIntent.putExtra("PDF", currentRecord.getBookKey());

                    if (pageNo == 0 && pageNo < currentRecord.getColumnCount()) {
                        pageNo = currentRecord.getColumnCount() / 4;
                    }
                    paramIntent.putExtra("PDF_PAGE", pageNo >= currentRecord.getColumnCount() ? currentRecord.getColumnCount() - 1 : pageNo);
                    startActivity(paramIntent);
                    // The search screen closes after launching the settings screen and returns the
                    // current resultCode.
                    finish();
                } else if (item.getItemId() == R.id.w) {
                    Intent borderIntent = new Intent(HomeSearchActivity.this, BorderActivity.class);
                    // Only this branch calls loadConfig on the record before passing its key on.
                    currentRecord.loadConfig();
                    borderIntent.putExtra("PDF", currentRecord.getBookKey());
                    if (pageNo == 0 && pageNo < currentRecord.getColumnCount()) {
                        pageNo = currentRecord.getColumnCount() / 4;
                    }
                    borderIntent.putExtra("PDF_PAGE", pageNo >= currentRecord.getColumnCount() ? currentRecord.getColumnCount() - 1 : pageNo);
                    startActivity(borderIntent);
                    finish();
                } else if (item.getItemId() == R.id.i6) {
                    // 上次打开
                    currentRecord.setLastModified(System.currentTimeMillis());
                    BookFileHelper.saveConfig(currentRecord);
                    resultCode = Activity.RESULT_FIRST_USER;
                    finish();
                } else if (item.getItemId() == R.id.A0) {
                    // 删除
                    showAlert("确定要删除" +
                            currentRecord.getBookName(), (dialogInterface, which) -> deleteItem(currentRecord, dialogInterface, which));
                } else if (item.getItemId() == R.id.D0) {
                    // 清除layout
                    showAlert("确定要清除" +
                            currentRecord.getBookName() + "的排版缓存?清除后所有页面将会重新排版", (dialogInterface, which) -> clearLayoutCache(currentRecord, dialogInterface, which));
                }
                // Returning true marks the click as handled for every menu item, matched or not.
                return true;
            }

            private void deleteItem(BookRecord mRecord, DialogInterface dialogInterface, int which) {
                // Removes the book through BookFileHelper.deleteBookCache, then reloads the list
                // so the row disappears and raises resultCode.
                BookFileHelper.deleteBookCache(mRecord);
                showToast("删除成功");
                startSearch();

                resultCode = Activity.RESULT_FIRST_USER;
            }

            private boolean onTxtMenuItemSelected(BookConfig item, android.view.MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.i6) {
                    // 上次打开
                    item.setUpdateTime(System.currentTimeMillis());
                    BookFiles.saveBookConfig(item);
                    resultCode = Activity.RESULT_FIRST_USER;
                    finish();
                } else if (menuItem.getItemId() == R.id.A0) {
                    // 删除
                    showAlert("确定要删除" +
                            item.getName(), (dialogInterface, which) -> deleteTxtItem(item, dialogInterface, which));
                }
                return true;
            }

            private void showItemMenu(ShareItem c, int position, View v) {
                PopupMenu popupMenu = new PopupMenu(HomeSearchActivity.this, v);
                // Type 1 items get menu a and type 2 items get menu b; any other type shows no
                // menu.
                if (c.getType() == 1) {
                    // pdf
                    BookRecord mRecord = c.getRecord();
                    popupMenu.getMenuInflater().inflate(R.menu.a, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener((item) -> onReaderMenuItemSelected(mRecord, position, item));
                    popupMenu.show();
                } else if (c.getType() == 2) {
                    // txt
                    BookConfig item = c.getNote();
                    popupMenu.getMenuInflater().inflate(R.menu.b, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener((menuItem) -> onTxtMenuItemSelected(item, menuItem));
                    popupMenu.show();
                }

            }
        };
        listView.setAdapter(itemAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int i, long l) {
                ShareItem item = (ShareItem) itemAdapter.getItem(i);

                if (item.getType() == 1) {
                    BookRecord record = item.getRecord();
                    // Both preferences default to 0. RLReaderActivity is chosen only when the read
                    // mode is 2 and the typeset mode is not 2. Read mode 2 with typeset mode 2, or
                    // any other read mode, opens ReaderActivity.
                    int readMode = ConfigPreferences.getIntPreferenceOrDefault("READ_MODE_KEY_" + record.getBookKey(), 0);

                    Intent intent = null;
                    int typesetMode = ConfigPreferences.getIntPreferenceOrDefault("TYPESET_MODE_KEY_" + record.getBookKey(), 0);
                    if (typesetMode != 2 && readMode == 2) {
                        intent = new Intent(HomeSearchActivity.this,
                                RLReaderActivity.class);
                    } else {
                        intent = new Intent(HomeSearchActivity.this,
                                ReaderActivity.class);
                    }
                    intent.putExtra("PDF", record.getBookKey());
                    startActivity(intent);
                    finish();
                } else if (item.getType() == 2) {
                    BookConfig config = item.getNote();
                    // The config sent as the TXT extra is the one returned by
                    // BookFiles.loadBookConfig, not the copy captured when the list was loaded.
                    config = BookFiles.loadBookConfig(config);
                    Intent intent = new Intent(HomeSearchActivity.this,
                            TxtReaderActivity.class);
                    intent.putExtra("TXT", config);
                    startActivity(intent);
                    finish();
                }

            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Matches the title case-insensitively; an empty query keeps every item.
                final String query = new String(s.toString());

                filteredItems.clear();
                filteredItems.addAll(allItems.stream()
                        .filter(item -> item.getTitle().toLowerCase().contains(query.toLowerCase()))
                        .collect(Collectors.toList()));

                itemAdapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    public final void startSearch() {
        // Each call starts a new background load. When loads overlap, their results are applied in
        // the order they reach the main thread.
        ThreadUtils.runInBackground(this::searchItems);
    }

    public final void notifyDataChanged() {
        // Guards calls that arrive before onCreate has created the adapter.
        if (itemAdapter == null) {
            return;
        }
        itemAdapter.notifyDataSetChanged();
    }

    /**
     * Runs on a background thread. On the main thread, allItems is replaced with a new list,
     * filteredItems is refilled in place with the search text as it is then, and the adapter is
     * notified.
     */
    public final void searchItems() {
        final List<ShareItem> loaded = BookLoader.loadAll();

        ThreadUtils.runOnMainThread(() -> {
            // Reading the box here, rather than before the load, applies any edits made while
            // loading to the new list.
            final String current = searchInput.getText().toString();
            // The adapter and the text watcher read these fields on each use, so they pick up the
            // new data without being rebound.
            allItems = loaded;
            filteredItems.clear();
            filteredItems.addAll(allItems.stream()
                    .filter(item -> item.getTitle().toLowerCase().contains(current.toLowerCase()))
                    .collect(Collectors.toList()));
            notifyDataChanged();
        });
    }
}
