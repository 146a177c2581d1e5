/*
 * Lets the user tick bookmarks of one book and delete them all at once. The book is loaded from
 * the path in the "PDF" intent extra, and the screen closes if it cannot be loaded. Selection
 * lives in a map keyed by list position, and the row checkboxes, the select-all toggle and the
 * delete action all read and change it. After a delete the list is reloaded from BookData, and an
 * empty state replaces the list when nothing is left.
 */
package com.lanviza.xbreader.pdf;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.base.BaseActivity;

import analytics.ApiClient;

import app.note.BookFileHelper;
import app.note.DateFormatter;

import app.pdf.core.BookData;

import app.render.Bookmark;

import config.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeleteBookmarkActivity extends BaseActivity {

    public TextView selectAllText;
    public Button deleteButton;
    public ListView listView;
    public TextView emptyView;

    public BookmarkAdapter adapter;
    public List<Bookmark> bookmarks = new ArrayList<>();
    /**
     * Holds only true entries: checking puts true, unchecking removes the key, and getOrDefault
     * reads a missing key as unchecked.
     */
    public Map<Integer, Boolean> checkedStates = new HashMap<>(); // Track checkbox states by position
    public BookData bookmarkManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (!AppConfig.getInstance().isAutoRotate()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 竖屏
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_bookmark);

        applyStatusBarStyle();

        final String path = getIntent().getStringExtra("PDF");
        bookmarkManager = BookFileHelper.loadBookInfo(path);
        // Returning right after finish keeps initViews and refreshList from running without a
        // BookData, which refreshList needs.
        if (bookmarkManager == null) {
            finish();
            return;
        }

        initViews();
        refreshList();

        // 登记当前动作
        ApiClient.reportAction("删除书签页");
    }

    private void initViews() {
        findViewById(R.id.iv_back).setOnClickListener(this::onBackClick);
        selectAllText = findViewById(R.id.tv_select_all);
        deleteButton = findViewById(R.id.btn_delete);
        listView = findViewById(R.id.lv_bookmarks);
        emptyView = findViewById(R.id.tv_empty);

        // 全选/取消全选点击事件
        selectAllText.setOnClickListener(this::onSelectAllClick);
        // 删除按钮点击事件
        deleteButton.setOnClickListener(this::onDeleteClick);

        adapter = new BookmarkAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * 返回按钮按下
     */
    private void onBackClick(View v) {
        finish();
    }

    /**
     * 全选按钮按下
     */
    private void onSelectAllClick(View v) {
        toggleSelectAll();
    }

    /**
     * 删除按钮按下
     */
    private void onDeleteClick(View v) {
        deleteSelected();
    }

    // 刷新列表
    private void refreshList() {
        // The field is replaced on each reload, and the adapter reads it directly, so the next
        // redraw shows the reloaded bookmarks.
        bookmarks = bookmarkManager.getBookmarks();

        // Both null and empty lead to the empty state, which also hides the select-all and delete
        // controls.
        if (bookmarks == null || bookmarks.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            selectAllText.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            return;
        }

        emptyView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        selectAllText.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);

        adapter.notifyDataSetChanged();
    }

    // 删除选中项
    public final void deleteSelected() {
        List<Integer> selectedPositions = new ArrayList<>();
        for (int i = 0; i < bookmarks.size(); i++) {
            // Positions are collected in ascending order, e.g. ticks on rows 0 and 2 of three give
            // [0, 2].
            if (checkedStates.getOrDefault(i, false)) {
                selectedPositions.add(i);
            }
        }

        if (selectedPositions.isEmpty()) {
            Toast.makeText(this, "请先选择要删除的书签", Toast.LENGTH_SHORT).show();
            return;
        }

        // 从后往前删除，避免索引变化问题
        for (int i = selectedPositions.size() - 1; i >= 0; i--) {
            int position = selectedPositions.get(i);
            Bookmark bookmark = bookmarks.get(position);
            // Removal goes through BookData by page number, not by list position, and this list is
            // read before refreshList reloads it.
            bookmarkManager.removeBookmark(bookmark.getPageNo());
            // The map only ever holds ticked positions, so clearing each deleted one leaves it
            // empty. No tick carries over to a bookmark that moves into that position.
            checkedStates.remove(position);
        }

        refreshList();
        adapter.notifyDataSetChanged();
    }

    /**
     * 检查是否全选
     */
    public final boolean isAllSelected() {
        // An empty list never counts as fully selected. Otherwise one missing key is enough: with
        // three bookmarks and rows 0 and 2 ticked, the loop returns false at 1.
        if (bookmarks.isEmpty()) {
            return false;
        }

        for (int i = 0; i < bookmarks.size(); i++) {
            if (!checkedStates.getOrDefault(i, false)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 切换全选状态
     */
    public final void toggleSelectAll() {
        // Only a full selection is cleared, so a partial selection becomes full rather than empty.
        boolean allSelected = isAllSelected();

        if (allSelected) {
            // 取消全选
            checkedStates.clear();
            selectAllText.setText("全选");
        } else {
            // 全选
            for (int i = 0; i < bookmarks.size(); i++) {
                checkedStates.put(i, true);
            }
            selectAllText.setText("取消");
        }

        // Redraws the visible rows so their checkboxes match the updated map.
        adapter.notifyDataSetChanged();
    }

    public class BookmarkAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return bookmarks == null ? 0 : bookmarks.size();
        }

        @Override
        public Object getItem(int position) {
            return bookmarks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, the same keys checkedStates uses.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(DeleteBookmarkActivity.this)
                        .inflate(R.layout.item_delete_bookmark, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.bind(bookmarks.get(position), position);

            // 仅第一项显示底部视图
            if (position == 0) {
                // Both branches set the visibility because a recycled row view keeps whatever the
                // row it last showed set.
                View footerView = convertView.findViewById(R.id.view_footer);
                footerView.setVisibility(View.VISIBLE);
            } else {
                View footerView = convertView.findViewById(R.id.view_footer);
                footerView.setVisibility(View.GONE);
            }

            return convertView;
        }

        public class ViewHolder {

            public TextView pageText;
            public TextView noteText;
            public TextView dateText;
            public CheckBox checkBox;

            public ViewHolder(View view) {
                pageText = view.findViewById(R.id.tv_page);
                noteText = view.findViewById(R.id.tv_note);
                dateText = view.findViewById(R.id.tv_time);
                checkBox = view.findViewById(R.id.cb_select);
            }

            public void bind(Bookmark bookmark, int position) {
                pageText.setText("第" + bookmark.getPageNo() + "页");

                String note = bookmark.getAbstractText();
                if (note != null && !note.isEmpty()) {
                    noteText.setVisibility(View.VISIBLE);
                    noteText.setText(note);
                } else {
                    noteText.setVisibility(View.GONE);
                }

                dateText.setText(DateFormatter.formatDate(bookmark.getTime()));

                // 设置选中状态
                boolean isChecked = checkedStates.getOrDefault(position, false);
                // A recycled view still carries the listener of the row it showed before. Without
                // removing it, setChecked would save this state under that old row's position.
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(isChecked);

                // 设置CheckBox点击事件
                checkBox.setOnCheckedChangeListener((buttonView, isChecked1) -> {
                    // The lambda captures this row's position and is replaced on every bind. The
                    // label is updated here because a single tick does not go through
                    // toggleSelectAll.
                    if (isChecked1) {
                        checkedStates.put(position, true);
                    } else {
                        checkedStates.remove(position);
                    }

                    // 更新全选文本状态
                    if (DeleteBookmarkActivity.this.isAllSelected()) {
                        selectAllText.setText("取消");
                    } else {
                        selectAllText.setText("全选");
                    }
                });
            }
        }
    }
}
