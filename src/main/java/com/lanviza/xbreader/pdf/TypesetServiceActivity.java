/*
 * Shows the books waiting for background typesetting, with per-book progress. Every 10 seconds it
 * reads the saved queue string on a background thread, keeps ids that have a config and a matching
 * local book, and swaps the rows in on the main thread. It learns the service's state only from
 * preferences: the queue order and each book's stored page count.
 */
package com.lanviza.xbreader.pdf;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import config.AppConfig;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.base.BaseActivity;

import model.BookRecord;

import app.storage.ConfigPreferences;

import app.note.BookFileHelper;
import app.util.CollectionUtil;
import app.note.StringUtils;

import app.thread.ThreadUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class TypesetServiceActivity extends BaseActivity {
    public ListView listView;
    public BaseAdapter adapter;
    /**
     * BookRecord rows in queue order; changed only on the main thread.
     */
    public List items = new ArrayList();
    public Handler handler = new Handler();
    /**
     * Each tick calls scheduleRefresh, which posts this runnable again, so one call keeps a
     * 10-second cycle until onDestroy removes it.
     */
    public Runnable refreshRunnable = this::onRefreshTick;

    private void onRefreshTick() {
        scheduleRefresh();
    }

    /**
     * Posts the next tick before loading, so a slow load does not delay the schedule.
     */
    private void scheduleRefresh() {
        handler.postDelayed(refreshRunnable, 10 * 1000L);
        loadPendingAsync();
    }

    public final void addItem(BookRecord bookFile) {
        items.add(bookFile);
    }

    public final void notifyAdapterChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * An empty or fully filtered saved list returns early and leaves the current rows as they are.
     * Rows keep the saved queue order, and ids with no matching local book are left out.
     */
    public final void loadPendingItems() {
        String ids = ConfigPreferences.getPreferenceOrDefault("BACKGROUND_TYPESET_LIST", "");
        if (StringUtils.isEmpty(ids)) {
            return;
        }
        ArrayList bookList = new ArrayList(Arrays.asList(ids.split("_")));
        bookList.removeIf(b -> (BookFileHelper.hasConfig((String) b) == false));
        if (CollectionUtil.isEmpty(bookList)) {
            return;
        }
        List loaded = new ArrayList();
        Collection allBooks = BookFileHelper.listLocalBooks();
        // Each id scans the whole local book collection and takes the first book with an equal
        // key.
        for (String id : (ArrayList<String>) bookList) {
            allBooks.stream().filter(book -> ((BookRecord) book).getBookKey().equals(id)).findFirst().ifPresent(book -> loaded.add(book));
        }
        // The rows may only be replaced and the adapter notified on the main thread.
        ThreadUtils.runOnMain(() -> {
            items.clear();
            for (Object book : loaded) {
                addItem((BookRecord) book);
            }
            notifyAdapterChanged();
        });
    }

    public final void loadPendingAsync() {
        ThreadUtils.runInBackground(() -> loadPendingItems());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Orientation is fixed before super.onCreate unless auto-rotate is enabled.
        if (!AppConfig.getInstance().isAutoRotate()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.O);
        applyStatusBarStyle();
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                if (CollectionUtil.isEmpty(items)) {
                    return null;
                }
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = (View) LayoutInflater.from(TypesetServiceActivity.this).inflate(R.layout.u0, null);
                }
                if (CollectionUtil.isEmpty(items)) {
                    return convertView;
                }
                BookRecord bookFile = (BookRecord) adapter.getItem(position);

                if (position == 0) {
                    convertView.findViewById(R.id.Z0).setVisibility(View.VISIBLE);

                } else {
                    convertView.findViewById(R.id.Z0).setVisibility(View.GONE);
                }
                TextView titleTextView = (TextView) convertView.findViewById(R.id.Y0);
                titleTextView.setText(bookFile.getBookName());


                String id = bookFile.getBookKey();
                TextView bookStateTextView = (TextView) convertView.findViewById(R.id.g4);

                int page = 0;
                {
                    // The stored count excludes the page in progress, so adding 1 shows that page.
                    // Example: 4 typeset of 20 shows "5/20", and the bar gets max 20 and progress
                    // 5.
                    page = ConfigPreferences.getIntPreferenceOrDefault("BACKGROUND_LOCAL_TYPESET_" + id, 0) + 1;

                    bookStateTextView.setText(page + "/" + bookFile.getColumnCount());
                }

                ImageView coverImageView = (ImageView) convertView.findViewById(R.id.v0);
                TextView ocrFoundTextView = (TextView) convertView.findViewById(R.id.w0);
                coverImageView.setBackground(bookFile.getCover());
                ocrFoundTextView.setVisibility(View.GONE);


                ProgressBar bookProgressBar = (ProgressBar) convertView.findViewById(R.id.f4);
                bookProgressBar.setMax(bookFile.getColumnCount());
                bookProgressBar.setProgress(page);

                return convertView;
            }
        };
        listView = findViewById(R.id.M1);
        listView.setAdapter(adapter);
        // Loads rows immediately and starts the 10-second cycle.
        scheduleRefresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the refresh cycle so no tick runs after the screen is gone.
        handler.removeCallbacks(refreshRunnable);
    }
}
