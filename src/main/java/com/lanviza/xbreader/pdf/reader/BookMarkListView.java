/*
 * Shows a PDF's bookmarks in a list that can be sorted by time (newest first) or by page
 * (ascending), and saves the chosen order under BOOKMARK_SORT_TYPE. setPdf reads the saved order
 * and starts a load: bookmarks are reloaded and sorted on a background thread, then handed to the
 * UI thread, which updates the sort label, the delete button's visibility and the adapter. Tapping
 * a row passes that bookmark's page number to the registered listener. The delete button opens a
 * separate screen for the current book. The sort dialog changes the order only on confirm, and
 * confirming triggers a fresh load.
 */
package com.lanviza.xbreader.pdf.reader;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.pdf.DeleteBookmarkActivity;

import app.note.DateFormatter;
import app.util.CollectionUtil;

import app.pdf.core.BookData;

import app.render.Bookmark;

import app.storage.ConfigPreferences;

import app.thread.ThreadUtils;

import java.util.List;
import java.util.Vector;

public class BookMarkListView extends LinearLayout {
    private ListView       listView;
    private Context        context;
    private TextView       sortLabel;

    /**
     * Sort mode shared by the dialog, sortBookmarks and updateSortLabel; any value other than 0 is
     * treated as page order.
     */
    private int             sortType      = 0; // 0=按时间，1=按页码
    /**
     * Created with the field so initViews can attach it before any data exists; it stays empty
     * until setPdf loads bookmarks.
     */
    private BookmarkAdapter adapter       = new BookmarkAdapter(); // 初始化adapter
    /**
     * Null until setPdf runs; loadBookmarks and the delete button do nothing while it is null.
     */
    private BookData        pdf;
    OnBookMarkItemClickListener listener;

    public BookMarkListView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(context).inflate(R.layout.view_bookmark_list, this);
        listView = findViewById(R.id.list_view);
        sortLabel = findViewById(R.id.tv_bookmark_sort); // 初始化排序标签
        sortLabel.setOnClickListener(this::onSortClick);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the adapter's current sorted copy, so the page passed on
                // matches the row tapped; the int page number is widened to long for the listener.
                Bookmark bookmark=(Bookmark) adapter.getItem(position);
                if (listener != null) {
                    long cid = bookmark.getPageNo();
                    listener.onBookmarkClick(cid);
                }
            }
        });
        findViewById(R.id.btn_delete_bookmark).setOnClickListener(this::onDeleteClick);
    }

    private void onSortClick(View view) {
        showSortDialog();
    }

    private void onDeleteClick(View view) {
        // startActivityForResult belongs to Activity, so in any other kind of context the tap is
        // ignored. The result for request code 1001 goes to that Activity, not to this view; the
        // list only reloads when refresh() or setPdf is called.
        if (pdf != null && context instanceof Activity) {
            Intent intent = new Intent(context, DeleteBookmarkActivity.class);
            intent.putExtra("PDF", pdf.getBookKey());
            ((Activity) context).startActivityForResult(intent, 1001);
        }
    }

    public OnBookMarkItemClickListener getOnBookMarkItemClickListener(){
        return listener;
    }

    private void showBookmarks(List<Bookmark> bookmarks) {
        // 更新排序标签
        updateSortLabel();
        // 控制删除按钮的显示/隐藏
        if (CollectionUtil.isEmpty(bookmarks)) {
            findViewById(R.id.btn_delete_bookmark).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btn_delete_bookmark).setVisibility(View.VISIBLE);
        }
        adapter.setItems(bookmarks);
    }

    private void queryBookmarks() {
        // Runs on a background thread and reads pdf without a check, relying on loadBookmarks
        // having tested it; sorting also happens here, off the UI thread.
        List<Bookmark> bookmarks = pdf.reloadBookmarks();
        // 排序逻辑
        sortBookmarks(bookmarks);
        // Views may only be changed on the UI thread, so the already-sorted list is posted there.
        ThreadUtils.runOnUiThread(() -> showBookmarks(bookmarks));
    }

    public void setOnBookMarkItemClickListener(OnBookMarkItemClickListener listener){
        this.listener=listener;
    }

    public void setPdf(BookData pdf) {
        this.pdf = pdf;
        // The saved order is read before loading, so the first load is already sorted; 0 (time) is
        // the default.
        sortType = ConfigPreferences.getIntPreferenceOrDefault("BOOKMARK_SORT_TYPE",0);
        loadBookmarks();
    }

    private void loadBookmarks() {
        if (pdf == null) return;
        // Reading bookmarks is kept off the UI thread; the result arrives later through
        // queryBookmarks.
        ThreadUtils.runInBackground(this::queryBookmarks);
    }

    public void refresh(){
        loadBookmarks();
    }

    private void showSortDialog() {
        String[] sortOptions = {"按时间排序", "按页码排序"};
        int checkedItem = sortType;
        // A one-element array lets the anonymous listener record the pending choice while sortType
        // itself changes only on the positive button, so cancelling keeps the old order.
        final int[] selected = {sortType};

        new AlertDialog.Builder(context)
                .setTitle("选择排序方式")
                .setSingleChoiceItems(sortOptions, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selected[0] = which;
                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The order is persisted, then a full reload re-sorts a fresh list and
                        // updates the label to match.
                        sortType = selected[0];
                        ConfigPreferences.putNumberPreference("BOOKMARK_SORT_TYPE",sortType);
                        loadBookmarks();
                    }
                })
                .setNegativeButton("取消", null)
                .create()
                .show();
    }

    private void sortBookmarks(List<Bookmark> bookmarks) {
        // An empty list is left untouched.
        if(CollectionUtil.isEmpty(bookmarks)) return;
        if (sortType == 0) {
            // 按时间排序（降序）
            bookmarks.sort((b1, b2) -> {
                return compareByTime(b1, b2);
            });
        } else {
            // 按页码排序（升序）
            bookmarks.sort((b1, b2) -> {
                return compareByPage(b1, b2);
            });
        }
    }

    private void updateSortLabel() {
        if (sortType == 0) {
            sortLabel.setText("排序: 时间");
        } else {
            sortLabel.setText("排序: 页码");
        }
    }

    public interface OnBookMarkItemClickListener{
        void onBookmarkClick(long page);
    }


    /**
     * 按时间排序（降序）
     */
    private static int compareByTime(Bookmark b1, Bookmark b2) {
        // Descending: times 500 and 300 give -1, so 500 comes first; returning -1/0/1 instead of a
        // difference keeps large gaps from overflowing the int result.
        if (b1.getTime() > b2.getTime()) return -1;
        if (b1.getTime() == b2.getTime()) return 0;
        return 1;
    }

    /**
     * 按页码排序
     */
    private static int compareByPage(Bookmark b1, Bookmark b2) {
        // Ascending: page 3 sorts before page 12.
        return Integer.compare(b1.getPageNo(), b2.getPageNo());
    }

    public class BookmarkAdapter extends BaseAdapter {
        /**
         * The adapter's own list: setItems clears and refills it, so later changes to the caller's
         * list do not alter rows already shown.
         */
        private List<Bookmark> items = new Vector<Bookmark>();


        public void setItems(List<Bookmark> items){
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the position, so ids shift whenever the order changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when the ListView has none to recycle. A recycled row keeps
            // its old tvContent visibility, which is why both branches below set it.
            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.item_bookmark, null);
            }

            Bookmark bookmark = items.get(position);

            // 设置各个View的内容
            TextView tvDate = convertView.findViewById(R.id.tv_time); // 时间
            TextView tvPage = convertView.findViewById(R.id.tv_page); // 页码
            TextView tvContent = convertView.findViewById(R.id.tv_content); // 内容

             tvDate.setText(DateFormatter.formatTime(bookmark.getTime()));
             // Page 7 is shown as 第7页.
             tvPage.setText("第"+bookmark.getPageNo()+"页");
             String content = bookmark.getAbstractText();
             if (content == null || content.isEmpty()) {
                 tvContent.setVisibility(View.GONE);
             } else {
                 tvContent.setVisibility(View.VISIBLE);
                 tvContent.setText(content);
             }
             return convertView;
         }
    }
}
