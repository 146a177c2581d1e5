/*
 * Lists every annotation of one book and shares the ticked ones as a plain-text file. The book
 * comes from the "PDF" intent extra, and the screen closes if it cannot be loaded. Annotations are
 * gathered page by page into one list. Selection is a map keyed by position that the row
 * checkboxes, the select-all toggle and the export action all share. Export writes the ticked
 * notes to a text file in the temporary note_export directory and offers it through a share
 * chooser using a FileProvider URI.
 */
package com.lanviza.xbreader.pdf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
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

import androidx.core.content.FileProvider;

import config.AppConfig;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.base.BaseActivity;

import analytics.ApiClient;

import app.note.BookFileHelper;
import app.note.DateFormatter;
import app.note.FileUtils;
import app.util.CollectionUtil;
import app.note.StringUtils;

import app.pdf.core.BookData;

import app.render.Annotation;

import app.storage.AppPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 笔记导出页面
 *
 */
public class MarkExportActivity extends BaseActivity {

    public TextView selectAllText;
    public Button exportButton;
    public ListView listView;
    public TextView emptyView;

    public ExportAdapter adapter;
    public List<Annotation> notes = new ArrayList<>();
    /**
     * Stores only true entries keyed by positions in notes. Unchecking removes the key, and
     * getOrDefault treats a missing key as unchecked.
     */
    public Map<Integer, Boolean> checkedStates = new HashMap<>(); // Track checkbox states by position
    public BookData pdfStore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (!AppConfig.getInstance().isAutoRotate()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 竖屏
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mark_export);

        applyStatusBarStyle();

        final String path = getIntent().getStringExtra("PDF");
        pdfStore = BookFileHelper.loadBookInfo(path);
        if (pdfStore == null) {
            finish();
            return;
        }

        initViews();
        loadNotes();
    }

    @Override
    public void onDestroy() {
        // Every file exportSelected writes goes into note_export, so the cleanup below removes all
        // of them when the screen is destroyed.
        super.onDestroy();
        // 清理导出目录下的文件
        FileUtils.deleteDirectory(AppPaths.getTempSubDir("note_export"));
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        findViewById(R.id.iv_back).setOnClickListener(this::onBackClick);
        selectAllText = findViewById(R.id.tv_select_all);
        exportButton = findViewById(R.id.btn_export);
        listView = findViewById(R.id.lv_marks);
        emptyView = findViewById(R.id.tv_empty);

        // 全选/取消全选点击事件
        selectAllText.setOnClickListener(this::onSelectAllClick);
        // 导出按钮点击事件
        exportButton.setOnClickListener(this::onExportClick);

        adapter = new ExportAdapter();
        listView.setAdapter(adapter);

        // 登记当前动作
        ApiClient.reportAction("导出笔记页");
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
     * 导出按钮按下
     */
    private void onExportClick(View v) {
        exportSelected();
    }

    /**
     * 加载笔记数据
     */
    private void loadNotes() {
        // 从所有章节收集笔记
        for (int page = 0; page < pdfStore.getColumnCount(); page++) {
            // Pages run from 0 to getColumnCount() minus one, so list positions follow page order.
            // The list is appended to without being cleared, so this runs once per activity.
            List<Annotation> pageNotes = pdfStore.getMarks(page);
            if (CollectionUtil.isNotEmpty(pageNotes)) {
                notes.addAll(pageNotes);
            }
        }
        // 显示空状态或列表
        if (notes == null || notes.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            selectAllText.setVisibility(View.GONE);
            exportButton.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            selectAllText.setVisibility(View.VISIBLE);
            exportButton.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    // 笔记适配器
    public class ExportAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return notes == null ? 0 : notes.size();
        }

        @Override
        public Object getItem(int position) {
            return notes.get(position);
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
                convertView = LayoutInflater.from(MarkExportActivity.this)
                        .inflate(R.layout.item_mark_export, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.bind(notes.get(position), position);

            // 仅第一项显示底部视图
            if (position == 0) {
                // Both branches are needed because a recycled row view keeps the footer visibility
                // set for the row it showed before.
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
            public TextView titleText;
            public TextView thoughtText;
            public TextView timeText;
            public CheckBox checkBox;

            public ViewHolder(View view) {
                pageText = view.findViewById(R.id.tv_page);
                titleText = view.findViewById(R.id.tv_text);
                thoughtText = view.findViewById(R.id.tv_thought);
                timeText = view.findViewById(R.id.tv_time);
                checkBox = view.findViewById(R.id.cb_select);
            }

            public void bind(Annotation note, int position) {
                // 设置页码
                pageText.setText("第" + note.getIndex() + "页");
                // 设置标题（摘录内容）
                titleText.setText(note.getText());
                // 设置想法内容
                if (StringUtils.isNotEmpty(note.getNote())) {
                    thoughtText.setVisibility(View.VISIBLE);
                    thoughtText.setText("想法：" + note.getNote());
                } else {
                    thoughtText.setVisibility(View.GONE);
                }
                // 设置时间
                timeText.setText(DateFormatter.formatDate(note.getSyncTime()));
                // 设置选中状态
                boolean isChecked = checkedStates.getOrDefault(position, false);
                // The listener is detached first. Otherwise setChecked would fire the listener
                // left by an earlier bind of this recycled view and save the state under the old
                // position.
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(isChecked);

                // 设置CheckBox点击事件
                checkBox.setOnCheckedChangeListener((buttonView, isChecked1) -> {
                    // Captures this row's position. The select-all label is updated here because
                    // single ticks bypass toggleSelectAll.
                    if (isChecked1) {
                        checkedStates.put(position, true);
                    } else {
                        checkedStates.remove(position);
                    }

                    // 更新全选文本状态
                    if (MarkExportActivity.this.isAllSelected()) {
                        selectAllText.setText("取消");
                    } else {
                        selectAllText.setText("全选");
                    }
                });
            }
        }
    }

    /**
     * 切换全选状态
     */
    private void toggleSelectAll() {
        // Only a full selection is cleared, and a partial one becomes full. With an empty list
        // nothing is ticked, but the label still switches to 取消.
        boolean allSelected = isAllSelected();

        if (allSelected) {
            // 取消全选
            checkedStates.clear();
            selectAllText.setText("全选");
        } else {
            // 全选
            for (int i = 0; i < notes.size(); i++) {
                checkedStates.put(i, true);
            }
            selectAllText.setText("取消");
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 导出选中的笔记
     */
    public final void exportSelected() {
        List<Integer> selectedPositions = new ArrayList<>();
        StringBuilder sb = new StringBuilder();

        // Positions are walked in ascending order, so the file lists notes in the same order as
        // the screen. Each ticked note becomes a block: "【第N页】", the excerpt, an optional "想法："
        // line, a "时间：" line, then a "---" line between blank lines.
        for (int i = 0; i < notes.size(); i++) {
            if (checkedStates.getOrDefault(i, false)) {
                selectedPositions.add(i);
                Annotation note = notes.get(i);
                // 格式化笔记内容
                sb.append("【第").append(note.getIndex()).append("页】\n");
                sb.append(note.getText()).append("\n");
                if (StringUtils.isNotEmpty(note.getNote())) {
                    sb.append("想法：").append(note.getNote()).append("\n");
                }
                sb.append("时间：").append(DateFormatter.formatDate(note.getSyncTime())).append("\n");
                sb.append("\n---\n\n");
            }
        }

        // The check comes after the text is built, so an empty selection walks the whole list but
        // writes no file.
        if (selectedPositions.isEmpty()) {
            Toast.makeText(this, "请先选择要导出的笔记", Toast.LENGTH_SHORT).show();
            return;
        }

        // 导出
        String exportContent = sb.toString();
        // 创建文件名
        String fileName = pdfStore.getBookName() + "_笔记导出_"
                + DateFormatter.formatDate(System.currentTimeMillis(), "yyyyMMdd") + ".txt";
        // The name is the book name, a fixed label and today's date as yyyyMMdd, so exports on the
        // same day use the same name. The directory path is joined to the name with no separator
        // added, so getTempSubDir must return a path that already ends in one.
        String filePath = AppPaths.getTempSubDir("note_export") + fileName;
        // 写入文本内容
        FileUtils.writeText(filePath, exportContent);
        // 获取文件URI，需要FileProvider
        File file = new File(filePath);
        // The authority is the package name plus ".fileprovider". It must match a FileProvider
        // declared for this app that exposes this directory, or getUriForFile throws
        // IllegalArgumentException.
        Uri fileUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        // 创建分享Intent
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        // Gives the app picked in the chooser read access to the content URI, which it could not
        // open otherwise.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // 显示分享对话框
        startActivity(Intent.createChooser(shareIntent, "导出笔记"));
    }

    /**
     * 检查是否全选
     */
    private boolean isAllSelected() {
        // An empty list never counts as fully selected. Otherwise the first position without a
        // true entry returns false.
        if (notes.isEmpty()) {
            return false;
        }
        for (int i = 0; i < notes.size(); i++) {
            if (!checkedStates.getOrDefault(i, false)) {
                return false;
            }
        }
        return true;
    }
}
