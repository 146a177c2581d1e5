/*
 * Opens a layout preview for one book. It inflates the preview screen, reads the book and start
 * page from the launching intent, shows a loading indicator, and hands itself to a PreviewTask on
 * a shared executor.
 */
package com.lanviza.xbreader;

import android.os.Bundle;
import android.view.View;

import core.common.helper.util.AppUtils;
import core.reader.app.PreviewTask;
import core.reader.app.model.Book;
import app.thread.ThreadUtils;
import core.reader.app.ui.BaseActivity;

public class PreviewActivity extends BaseActivity {
    public Book pdf;
    public int startPage;
    public View pageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();
        setContentView(R.layout.activity_preview);

        pageView = findViewById(R.id.page);

        pdf = (Book) getIntent().getSerializableExtra("PDF");
        // The start page falls back to 2 when the intent carries no page extra; both fields are
        // set before the task is created.
        startPage = getIntent().getIntExtra("PDF_PAGE", 2);

        showLoading("正在排版");
        PreviewTask task = new PreviewTask(this);
        ThreadUtils.executor.submit(task);

        AppUtils.recordPage("预览页");
    }
}
