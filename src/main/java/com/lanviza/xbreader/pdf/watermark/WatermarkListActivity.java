/*
 * Lists the watermark entries stored in a book's layout parameters, and lets the user add a named
 * entry, open one in WatermarkActivity, or delete one. The book is loaded from the path in the
 * "PDF" extra. Its list sits in the watermarks field, which the inner adapter reads for every
 * count, item and row. onResume reloads the parameters, so changes saved by the editor appear on
 * return. Each add or delete writes the list back through saveParams before the adapter is told to
 * redraw.
 */
package com.lanviza.xbreader.pdf.watermark;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.base.BaseActivity;

import app.note.BookFileHelper;
import app.note.StringUtils;

import java.util.ArrayList;
import java.util.List;

import app.pdf.core.BookData;
import app.pdf.core.ReadProgress;

public class WatermarkListActivity extends BaseActivity {
    public BookData pdfDoc;
    /**
     * Not null after onCreate or onResume, because a missing stored list is replaced by an empty
     * one, so the adapter's size() and get() calls need no null check.
     */
    public List<ReadProgress> watermarks;
    public int pageIndex;
    public ListView listView;
    public BaseAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watermark_list);
        applyStatusBarStyle();
        String pdfPath = getIntent().getStringExtra("PDF");

        pdfDoc = BookFileHelper.loadBookInfo(pdfPath);
        watermarks = pdfDoc.getLayoutParams().getWatermarks();
        if (watermarks == null) {
            watermarks = new ArrayList<>();
        }
        // Passed on unchanged to the editor; 2 is used when the launching intent has no "PDF_PAGE"
        // extra.
        pageIndex = getIntent().getIntExtra("PDF_PAGE", 2);

        // init must run after pdfDoc and watermarks are set, because the adapter it builds reads
        // them as soon as the list is drawn.
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the stored parameters and replaces the list reference, so edits saved by the
        // editor activity show up here; adapter already exists because init ran in onCreate.
        pdfDoc.loadParams();
        watermarks = pdfDoc.getLayoutParams().getWatermarks();
        if (watermarks == null) {
            watermarks = new ArrayList<>();
        }
        adapter.notifyDataSetChanged();
    }

    private void init() {
        findViewById(R.id.add_watermark).setOnClickListener(this::showAddWatermarkDialog);

        listView = findViewById(R.id.watermark_list);

        adapter = new WatermarkAdapter();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            ReadProgress watermark = (ReadProgress) adapter.getItem(position);

            Intent i = new Intent(WatermarkListActivity.this, WatermarkActivity.class);
            // The editor gets the book key rather than the original path, plus the page index and
            // the tapped entry; putExtra only accepts the entry because ReadProgress is
            // serializable or parcelable.
            i.putExtra("PDF", pdfDoc.getBookKey());
            i.putExtra("PDF_PAGE", pageIndex);
            i.putExtra("WATERMARK", watermark);
            startActivity(i);
        });
    }

    public final void showAddWatermarkDialog(View view) {
        final EditText input = new EditText(this);
        // The default name comes from the current count; for example, with 2 entries the field
        // starts as "水印3".
        input.setText("水印" + (watermarks.size() + 1));
        new AlertDialog.Builder(this)
                .setTitle("请输入名字").setIcon(android.R.drawable.sym_def_app_icon).setView(input)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The trimmed text is checked for emptiness and then against every
                        // existing title, so a blank or duplicate name only shows a toast and adds
                        // nothing.
                        String editText = input.getText().toString().trim();
                        if (StringUtils.isEmpty(editText)) {
                            showToast("请输入名字");
                            return;
                        }
                        for (ReadProgress w : watermarks) {
                            if (w.getBookTitle().equals(editText)) {
                                showToast("已存在相同的名字");
                                return;
                            }
                        }
                        ReadProgress w = new ReadProgress();
                        w.setBookTitle(editText);
                        // The entry is appended to the list held by the layout parameters, not to
                        // the field. The field is then pointed at that same list, so the adapter
                        // shows what was saved.
                        List<ReadProgress> watermarks = pdfDoc.getLayoutParams().getWatermarks();
                        watermarks.add(w);
                        pdfDoc.saveParams();
                        WatermarkListActivity.this.watermarks = watermarks;
                        adapter.notifyDataSetChanged();
                    }
                }).setNegativeButton("取消", null).show();
    }

    class WatermarkAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return watermarks.size();
        }

        @Override
        public Object getItem(int position) {
            return watermarks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ReadProgress watermark = watermarks.get(position);
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(WatermarkListActivity.this);
                view = inflater.inflate(R.layout.item_watermark, null);
            }

            // The top divider shows only on the first row and the bottom divider only on the last;
            // with one row, both show. Both branches set visibility because a reused convertView
            // keeps the state of its previous row.
            if (position == 0) {
                view.findViewById(R.id.top_divider).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.top_divider).setVisibility(View.GONE);
            }
            if (position == watermarks.size() - 1) {
                view.findViewById(R.id.bottom_divider).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.bottom_divider).setVisibility(View.GONE);
            }

            String text = watermark.getBookTitle();
            ((TextView) view.findViewById(R.id.watermark_name)).setText(text);

            // The listener is replaced on every bind, so the menu acts on this row's position and
            // not on one left over from a reused view.
            view.findViewById(R.id.more_button).setOnClickListener(view1 -> {
                PopupMenu popupMenu = new PopupMenu(WatermarkListActivity.this, view1);
                MenuInflater menuInflater = popupMenu.getMenuInflater();
                menuInflater.inflate(R.menu.watermark_item, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener((menuItem) -> {
                    if (menuItem.getItemId() == R.id.action_delete) {
                        // The prompt shows the 1-based position, so the first row reads as 1. On
                        // confirm, the entry is removed by position, the list is written back into
                        // the layout parameters and saved, and then the list is redrawn.
                        showAlert("确定要删除水印" + (position + 1), (dialogInterface, i) -> {
                            showToast("删除成功");
                            watermarks.remove(position);
                            pdfDoc.getLayoutParams().setWatermarks(watermarks);
                            pdfDoc.saveParams();
                            adapter.notifyDataSetChanged();
                        });
                    }
                    // Returns true for every menu item, so any click counts as handled even if it
                    // is not delete.
                    return true;
                });
                popupMenu.show();
            });

            return view;
        }
    }
}
