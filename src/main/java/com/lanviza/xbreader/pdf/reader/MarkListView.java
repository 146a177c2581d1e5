/*
 * Lists a book's annotations and handwritten notes together, each wrapped in a MarkItem that
 * carries a sort time and holds either an annotation or a note. setPdf reads the saved order
 * (MARK_SORT_TYPE), then on a background thread walks every index below getColumnCount() and
 * collects annotations and notes for each. It sorts them and posts them to the UI thread, where
 * applyMarks replaces the rows and shows or hides the export button. setBook handles a shared item
 * of type 2 differently: it reads annotations from a stored file and hides export and sorting.
 * Rows show either underlined text, with a colour and line style, or a handwriting view, and
 * tapping a row sends a position value to the listener.
 */
package com.lanviza.xbreader.pdf.reader;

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
import com.lanviza.xbreader.pdf.MarkExportActivity;
import com.lanviza.xbreader.widget.HandWritingView;
import com.lanviza.xbreader.widget.LineTextView;

import app.share.ShareItem;

import app.storage.AppPaths;

import app.note.NoteHelper;
import app.note.StringUtils;
import app.util.CollectionUtil;
import app.note.DateFormatter;
import app.note.RecordStore;

import app.pdf.core.BookData;

import zaltevio.NoteInfo;

import app.render.Annotation;

import app.storage.ConfigPreferences;

import app.thread.ThreadUtils;

import java.util.List;
import java.util.Vector;

public class MarkListView extends LinearLayout {
    /**
     * Backing list read by the adapter. It is replaced wholesale only on the UI thread, by
     * showMarks or applyMarks, after background code has built a separate list.
     */
    private List<MarkItem>           marks    = new Vector<>();
    private ListView                 listView;
    private TextView                 sortLabel;
    /**
     * Anonymous adapter over marks; item_mark holds views for both kinds of item, and getView
     * shows either the text views or the handwriting view.
     */
    private BaseAdapter              adapter  = new BaseAdapter() {
        @Override
        public int getCount() {
            return marks.size();
        }

        @Override
        public Object getItem(int position) {
            return marks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep earlier visibility settings, so each branch below sets the
            // visibility of every view it depends on.
            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.item_mark, null);
            }

            MarkItem            item          = marks.get(position);
            LineTextView        tvText        = convertView.findViewById(R.id.tv_mark_text);
            TextView            tvTags        = convertView.findViewById(R.id.tv_mark_tags);
            HandWritingView     handWriting   = convertView.findViewById(R.id.hand_writing_view);
            // 标注
            TextView tvDate = convertView.findViewById(R.id.tv_time); // 时间
            tvDate.setText(DateFormatter.formatTime(item.sortTime));
            TextView pageNum = convertView.findViewById(R.id.tv_page);

            Annotation mark = item.mark;
            if (mark != null) {
                // A non-negative index is shown as a page. Otherwise the created time divided by
                // 1,000,000 is shown as a line, e.g. 42,000,000 gives 第42行.
                if(mark.getIndex()>-1){
                    pageNum.setText("第"+mark.getIndex()+"页");
                }else {
                    long page=mark.getCreatedTime()/1000000;
                    pageNum.setText("第"+page+"行");
                }
                tvText.setVisibility(View.VISIBLE);
                handWriting.setVisibility(View.GONE);
                String text = mark.getText();
                // Empty text falls back to a placeholder built from the index.
                if (StringUtils.isEmpty(text)) {
                    int page = mark.getIndex();
                    text = "第" + page + "处的标注，OCR未能识别到文字";
                }
                tvText.setText(text);
                tvText.setLineColor(mark.getColor());
                // Type 2 draws a wavy underline and every other type a straight one, both in the
                // annotation's colour.
                if (mark.getType() == 2) {
                    tvText.setLineType(LineTextView.LINE_TYPE_WAVY);
                } else {
                    tvText.setLineType(LineTextView.LINE_TYPE_STRAIGHT);
                }
                if (StringUtils.isNotEmpty(mark.getNote())) {
                    tvTags.setVisibility(View.VISIBLE);
                    tvTags.setText(mark.getNote());
                } else {
                    tvTags.setVisibility(View.GONE);
                }
            } else {
                // 手写
                NoteInfo note = item.note;
                // Items are built with exactly one of mark or note set, so an item without an
                // annotation is expected to carry a note here.
                tvText.setVisibility(View.GONE);
                tvTags.setVisibility(View.GONE);
                handWriting.setVisibility(View.VISIBLE);
                handWriting.setNote(note);
                pageNum.setText("第" + note.getPageIndex() + "页");
            }
            return convertView;
        }
    };
    private Context                  context;
    private BookData                 pdf;
    /**
     * Any value other than 0 is treated as page order by sortMarks and updateSortLabel.
     */
    private int                      sortType = 0; // 0=时间，1=页码
    private OnMarkItemClickListener  listener;

    public MarkListView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    private void updateSortLabel() {
        if (sortType == 0) {
            sortLabel.setText("排序: 时间");
        } else {
            sortLabel.setText("排序: 页码");
        }
    }

    public OnMarkItemClickListener getOnMarkItemClickListener() {
        return listener;
    }

    /**
     * Key for page order: an annotation's index when non-negative, else its created time divided
     * by 1,000,000 and cast to int (the value shown as the line); a note's page index; and 0 for
     * an empty item. Index -1 with created time 7,300,000 gives key 7.
     */
    private int getSortKey(MarkItem item) {
        if (item.mark != null) {
            // 电子笔划线：按页码/行升序
            return item.mark.getIndex()>=0 ? item.mark.getIndex() : (int)(item.mark.getCreatedTime()/1000000);
        }
        if (item.note != null) {
            // 手写标签：按页码升序
            return item.note.getPageIndex();
        }
        return 0;
    }

    private void initViews() {
        LayoutInflater.from(context).inflate(R.layout.view_mark_list, this);
        listView = findViewById(R.id.list_view);
        sortLabel = findViewById(R.id.tv_mark_sort); // 初始化排序标签
        sortLabel.setOnClickListener(this::onSortClick);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MarkItem mkItem = (MarkItem) adapter.getItem(position);
                if (listener != null) {
                    // Value sent to the listener: a note's page index, an annotation's index if
                    // above -1, and otherwise the annotation's full created time, not divided as
                    // in the row text.
                    long cId=0;
                    if (mkItem.mark == null) {
                        cId = mkItem.note.getPageIndex();
                    } else {
                        if (mkItem.mark.getIndex() > -1)
                            cId = mkItem.mark.getIndex();
                        else
                            cId = mkItem.mark.getCreatedTime();
                    }
                    listener.onMarkClick(cId);
                }
            }

        });
        findViewById(R.id.btn_export).setOnClickListener(this::onExportClick);
    }

    private void onSortClick(View view) {
        showSortDialog();
    }

    public interface OnMarkItemClickListener {
        void onMarkClick(long page);
    }

    private void onExportClick(View view) {
        // Requires setPdf to have run first, because the book key is read from pdf directly.
        Intent intent = new Intent(context, MarkExportActivity.class);
        intent.putExtra("PDF", pdf.getBookKey());
        context.startActivity(intent);
    }

    /**
     * Used by the shared-book path; unlike applyMarks, it leaves the export button as setBook set
     * it.
     */
    private void showMarks(List<MarkItem> items) {
        marks.clear();
        marks.addAll(items);
        adapter.notifyDataSetChanged();
    }

    public void setBook(ShareItem bookShare) {
        // Only type 2 is handled; any other type leaves the view unchanged.
        if (bookShare.getType() == 2) {
            findViewById(R.id.btn_export).setVisibility(View.GONE);
            sortLabel.setVisibility(View.GONE);
            ThreadUtils.runInBackground(() -> {
                loadMarksForBook(bookShare);
            });
            findViewById(R.id.btn_export).setVisibility(View.GONE);
            sortLabel.setVisibility(View.GONE);
        }
    }

    public void setOnMarkItemClickListener(OnMarkItemClickListener listener) {
        this.listener = listener;
    }

    public void setPdf(BookData pdf) {
        this.pdf = pdf;
        // The saved order is read on every call, which lets the dialog's confirm reuse setPdf to
        // re-sort and reload.
        sortType = ConfigPreferences.getIntPreferenceOrDefault("MARK_SORT_TYPE",0);
        // 更新排序标签
        updateSortLabel();
        // 将数据加载放到后台线程
        ThreadUtils.runInBackground(() -> {
            loadAllMarks(pdf);
        });
    }

    private void loadMarksForBook(ShareItem bookShare) {
        // Annotations come from a file named mark under the book's text directory, read by
        // RecordStore.fromJson. If the result is empty, nothing is posted and the list keeps what
        // it showed before.
        String markPath = AppPaths.getTxtDir(bookShare.getNote().getName()) + "mark";
        List<Annotation> marks = RecordStore.fromJson(markPath);
        List<MarkItem>   items=new Vector<>();
        if(CollectionUtil.isNotEmpty(marks)){
            for (Annotation annotation : marks) {
                MarkItem mkItem = new MarkItem();
                mkItem.mark = annotation;
                // Shared annotations sort by their sync time in time order.
                mkItem.sortTime = annotation.getSyncTime();
                mkItem.page = annotation.getIndex();
                items.add(mkItem);
            }

            // 排序逻辑
            sortMarks(items);
            ThreadUtils.runOnUiThread(() -> {
                showMarks(items); // 在UI线程中显示结果
            });
        }
    }

    /**
     * UI-thread half of loadAllMarks: it replaces the rows and hides the export button when there
     * is nothing to export.
     */
    private void applyMarks(List<MarkItem> items) {
        marks.clear();
        marks.addAll(items);
        // 控制导出按钮的显示/隐藏
        if (CollectionUtil.isEmpty(marks)) {
            findViewById(R.id.btn_export).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btn_export).setVisibility(View.VISIBLE);
        }

        adapter.notifyDataSetChanged();
    }

    private void loadAllMarks(BookData pdfDoc) {
        // Built on the background thread as a separate list, so the adapter's list is only touched
        // on the UI thread.
        List<MarkItem> items = new Vector<>();
        // Both kinds are collected per index, so before sorting the items are grouped by index,
        // with annotations ahead of notes within each.
        for (int i = 0; i < pdfDoc.getColumnCount(); i++) {
            List<Annotation> elecMarks = pdfDoc.getMarks(i);
            if (CollectionUtil.isNotEmpty(elecMarks)) {
                for (Annotation mark : elecMarks) {
                    MarkItem mkItem = new MarkItem();
                    mkItem.mark = mark;
                    mkItem.sortTime = mark.getSyncTime();
                    mkItem.page = mark.getIndex();
                    items.add(mkItem);
                }
            }
            List<NoteInfo> handwrites = NoteHelper.getNotes(pdfDoc, i);
            if (CollectionUtil.isNotEmpty(handwrites)) {
                for (NoteInfo note : handwrites) {
                    MarkItem mkItem = new MarkItem();
                    mkItem.note = note;
                    // A note's timestamp fills the same sortTime field that annotations fill from
                    // their sync time, so both kinds sort on one scale.
                    mkItem.sortTime = note.getTimestamp();
                    mkItem.page = note.getPageIndex();
                    items.add(mkItem);
                }
            }
        }

        // 排序逻辑
        sortMarks(items);
        // Sorting has already happened, so applyMarks receives the final order.
        ThreadUtils.runOnUiThread(() -> {
            applyMarks(items); // 在UI线程中显示结果
        });
    }

    /**
     * 按页码/行比较 MarkItem 的大小
     */
    private int compareBySortKey(MarkItem item1, MarkItem item2) {

        // Keys come from getSortKey, so annotations and notes on the same page compare equal and
        // keep their collected order.
        int key1 = getSortKey(item1);
        int key2 = getSortKey(item2);
        return Integer.compare(key1, key2);
    }

    private void showSortDialog() {
        String[] sortOptions = {"按时间排序", "按页码排序"};
        int checkedItem = sortType;

        new AlertDialog.Builder(context)
                .setTitle("选择排序方式")
                .setSingleChoiceItems(sortOptions, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each tap in the list writes sortType directly; the positive button then
                        // persists it.
                        sortType = which;
                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ConfigPreferences.putNumberPreference("MARK_SORT_TYPE",sortType);
                        updateSortLabel();
                        // Reloading through setPdf rereads the saved order and rebuilds and
                        // re-sorts every item; without a pdf nothing reloads.
                        if(pdf!=null) setPdf(pdf);
                    }
                })
                .setNegativeButton("取消", null)
                .create()
                .show();
    }

    private void sortMarks(List<MarkItem> markItems) {
        // Sorts in place, before the list is posted to the UI thread.
        if (sortType == 0) {
            // 按时间排序（降序）
            markItems.sort((m1, m2) -> {
                return compareByTime(m1, m2);
            });
        } else {
            // 按页码排序（升序）
            markItems.sort((m1, m2) -> {
                return compareBySortKey(m1, m2);
            });
        }
    }

    /**
     * 按时间排序  - 降序
     */
    private static int compareByTime(MarkItem m1, MarkItem m2) {
        // Descending by sortTime: 900 and 400 give -1, so 900 is listed first. Equal times return
        // 0, and List.sort is stable, so those items keep their collected order.
        long time1 = m1.sortTime;
        long time2 = m2.sortTime;
        if (time1 > time2) return -1;
        if (time1 == time2) return 0;
        return 1;
    }

    /**
     * The loaders set exactly one of mark or note, and sortTime drives time order.
     */
    private static class MarkItem {
        Annotation mark;
        NoteInfo   note;
        int    page;
        long sortTime;
    }
}
