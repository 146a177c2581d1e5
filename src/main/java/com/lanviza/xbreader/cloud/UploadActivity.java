/*
 * Shows upload progress for one book and decides when the user may leave the screen or open the
 * book. onCreate loads the book from the PDF extra, registers it with DocumentRegistry, subscribes
 * to EventBus and starts UploadService. Progress events update the percentage, status events mark
 * the upload finished, and NamedValue events from CloudDownloadService enable the open button once
 * isPageCached reports the pages are cached. Back and close are refused until a status event
 * arrives, and opening picks RLReaderActivity or ReaderActivity from per-book preferences.
 */
package com.lanviza.xbreader.cloud;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import config.AppConfig;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.base.BaseActivity;
import com.lanviza.xbreader.pdf.ReaderActivity;
import com.lanviza.xbreader.pdf.rlreader.RLReaderActivity;

import app.storage.AppPaths;
import app.storage.ConfigPreferences;

import app.note.BookFileHelper;

import app.event.UploadProgressEvent;
import app.event.UploadStatusEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.pdf.core.BookData;

import document.DocumentRegistry;

import model.NamedValue;

public class UploadActivity extends BaseActivity {
    public TextView titleView;
    public BookData pdf;
    public ImageView coverView;
    public TextView statusView;
    public Button retryButton;
    /**
     * Set by the first UploadStatusEvent for this book, whether success or failure; it gates both
     * back and close.
     */
    public boolean uploadFinished = false;
    /**
     * Last computed percentage; the status text changes only when the new value is higher.
     */
    public float lastProgress = 0.0F;
    public Button openButton;
    public TextView hintView;
    /**
     * Restores the hint, hides retry and uploads again; uploadFinished stays true from the failure
     * event.
     */
    private void retryUpload(View view) {
        hintView.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        startUpload();
    }

    private void onCloseClick(View v) {
        if (uploadFinished) {
            this.finish();
        } else {
            showToast("请等待至文件信息上传完成后再退出！");
        }
    }

    /**
     * Chooses RLReaderActivity only when the read mode preference is 2 and the typeset mode
     * preference is not 2; e.g. read mode 2 with typeset mode 1 opens it, while the defaults of 0
     * open ReaderActivity.
     */
    private void onOpenClick(View c) {
        int readMode = ConfigPreferences.getIntPreferenceOrDefault("READ_MODE_KEY_" + pdf.getBookKey(),0);
        Intent intent;
        if (ConfigPreferences.getIntPreferenceOrDefault("TYPESET_MODE_KEY_" + pdf.getBookKey(), 0) != 2 && readMode == 2) {
            intent = new Intent(UploadActivity.this, RLReaderActivity.class);
        } else {
            intent = new Intent(UploadActivity.this, ReaderActivity.class);
        }
        intent.putExtra("PDF", pdf.getBookKey());
        // Finishing before the reader starts keeps this screen out of the back stack.
        finish();
        startActivity(intent);
    }

    public final void startUpload() {
        UploadService.startUpload(this, pdf);
    }

    @Override
    public void onBackPressed() {
        if (uploadFinished) {
            super.onBackPressed();
        } else {
            showToast("请等待至文件信息上传完成后再退出！");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCloudTypesetProcessEvent(NamedValue event) {
        String pdfId = event.getName();
        if (!pdfId.equals(pdf.getBookKey())) {
            return;
        }
        // Checks the cache files again on each event for this book and only ever enables the
        // button, never disables it.
        if (CloudDownloadService.isPageCached(pdf)) {
            // 可以直接打开
            hintView.setText("部分页面已在云端排版完成，可打开PDF阅读了！");
            openButton.setVisibility(View.VISIBLE);
            openButton.setEnabled(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Orientation is locked before super.onCreate when auto rotate is off.
        if (!AppConfig.getInstance().isAutoRotate()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);
        applyStatusBarStyle();
        String pdfId = getIntent().getStringExtra("PDF");
        this.pdf = BookFileHelper.loadBookInfo(pdfId);
        this.coverView = (ImageView)findViewById(R.id.cover);
        this.statusView = (TextView)findViewById(R.id.upload_status);
        this.statusView.setText("正在上传文件信息");
        this.titleView = (TextView)findViewById(R.id.title);
        this.titleView.setText(pdf.getBookName());

        DocumentRegistry.register(pdf);
        // The cover path is the cover directory plus the book name and .jpg; decodeFile returns
        // null when no image can be read, which leaves the view empty.
        Bitmap bitmap = BitmapFactory.decodeFile(AppPaths.getCoverDir() + this.pdf.getBookName() + ".jpg");
        this.coverView.setImageBitmap(bitmap);
        EventBus.getDefault().register(this);
        this.hintView = (TextView)findViewById(R.id.hint);
        this.retryButton = (Button)findViewById(R.id.retry_button);
        this.retryButton.setOnClickListener(view -> retryUpload(view));
        startUpload();
        View back = findViewById(R.id.back);
        if (back != null) {
            back.setOnClickListener(c -> onCloseClick(c));
        }
        this.openButton = (Button)findViewById(R.id.open_button);
        this.openButton.setOnClickListener(c -> onOpenClick(c));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUploadEvent(UploadStatusEvent event) {
        String pdfId = event.getPdfId();
        if (!pdfId.equals(pdf.getBookKey())) {
            return;
        }
        int status = event.getStatus();
        // Status 2 shows the event's message and swaps in the retry button; status 1 only sets the
        // text; other statuses change no text.
        switch (status) {
            case 2:
                // upload failed
                this.statusView.setText(event.getMessage());
                this.retryButton.setVisibility(View.VISIBLE);
                this.hintView.setVisibility(View.GONE);
                this.openButton.setVisibility(View.GONE);
                break;
            case 1:
                this.statusView.setText("上传成功");
                break;
        }
        // Only the first status event sets uploadFinished; when it is not a failure, the open
        // button is shown but disabled until onCloudTypesetProcessEvent enables it.
        if (!uploadFinished) {
            uploadFinished = true;
            if (status != 2) {
                hintView.setText("请稍候，云端重排页面同步到本地后就可用打开了！");
                openButton.setVisibility(View.VISIBLE);
                openButton.setEnabled(false);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUploadProgressEvent(UploadProgressEvent event) {
        if (!event.getPdfId().equals(pdf.getBookKey())) {
            return;
        }
        // Copies the event's timestamp into this screen's book copy only when its last read time
        // is zero or below.
        if (pdf.getLastReadTime() <= 0L) {
            pdf.setLastReadTime(event.getTimestamp());
        }
        // E.g. 512 of 2048 units gives 25.00 percent; a total of zero gives infinity or NaN from
        // float division rather than an exception.
        float progress = (float) event.getUploaded() * 100.0F / (float)event.getTotal();
        if (progress > lastProgress) {
            statusView.setText("上传中 " + String.format("%.2f", progress) + "%");
        }
        // Overwritten even when the value is lower, so a drop becomes the new baseline.
        lastProgress = progress;
    }
}
