/*
 * Lists the watermarks stored in a book's settings and passes add requests and item taps to
 * external listeners. onCreate takes the book and the page from the intent and binds
 * WatermarkAdapter to the list. Each onResume reloads the book, refetches the watermarks field and
 * asks the adapter to refresh.
 */
package com.lanviza.xbreader.watermark;

import android.os.Bundle;
import android.widget.BaseAdapter;
import android.widget.ListView;

import app.reader.main.base.BaseActivity;
import app.reader.main.model.Book;
import app.reader.main.model.Watermark;
import app.reader.main.watermark.AddWatermarkListener;
import app.reader.main.watermark.ItemClickListener;
import app.reader.main.watermark.WatermarkAdapter;

import com.lanviza.xbreader.R;

import java.util.ArrayList;
import java.util.List;

public class WatermarkListActivity extends BaseActivity {
    public static final int INDEX_NONE = 0;
    public Book pdfDocument;
    public ListView listView;
    public BaseAdapter adapter;
    public List<Watermark> watermarks;
    public int pageNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_watermark_list);
        setupToolbar();

        pdfDocument = (Book) getIntent().getSerializableExtra("PDF");
        watermarks = pdfDocument.getSettings().getWatermarks();
        // A null list from the settings is replaced with an empty one, so watermarks is never
        // null.
        if(watermarks == null) {
            watermarks = new ArrayList<>();
        }

        // The page defaults to 2 when the intent has no page extra.
        pageNumber = getIntent().getIntExtra("PDF_PAGE" ,2);

        findViewById(R.id.add_btn).setOnClickListener(new AddWatermarkListener(this));

        listView = findViewById(R.id.list_view);
        adapter = new WatermarkAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ItemClickListener(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rereads the book on every resume before fetching the list, so the shown items come from
        // the reloaded settings.
        pdfDocument.reload();
        watermarks = pdfDocument.getSettings().getWatermarks();
        if(watermarks == null) {
            watermarks = new ArrayList<>();
        }
        // The field is reassigned rather than changed in place before the adapter is notified.
        adapter.notifyDataSetChanged();
    }
}
