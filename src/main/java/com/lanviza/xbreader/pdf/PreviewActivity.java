/*
 * Renders one page of a book to an image file on a background thread, then shows it scaled to the
 * screen width. The book comes from the "PDF" extra and the page from "PDF_PAGE". The book's
 * preview directory is emptied before rendering and again on destroy. PageTypesetter writes the
 * image, renderPage decodes it from BookFileHelper's page path, and the UI thread sizes the view
 * and closes the progress dialog.
 */
package com.lanviza.xbreader.pdf;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.base.BaseActivity;
import com.lanviza.xbreader.pdf.core.PageTypesetter;

import analytics.ApiClient;

import app.note.BookFileHelper;
import app.note.FileUtils;

import app.pdf.core.BookData;

import app.storage.AppPaths;

import app.thread.ThreadUtils;

/**
 * 预览图片页面
 */
public class PreviewActivity extends BaseActivity {

    public ImageView pageImage;

    public BookData pdfStore;
    public int pageIndex; // 要预览的页编号
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyStatusBarStyle();

        // 布局
        setContentView(R.layout.activity_preview);
        // Refreshes the cached screen size that showBitmap reads when scaling.
        AppPaths.updateScreenSize(this);

        // 页面内容
        pageImage = findViewById(R.id.iv_page);

        // 数据
        final String path = getIntent().getStringExtra("PDF");
        pdfStore = BookFileHelper.loadBookInfo(path);
        // Page 2 is used when the extra is missing.
        pageIndex = getIntent().getIntExtra("PDF_PAGE", 2);

        // 所有临时页删除
        FileUtils.deleteDirectory(AppPaths.getPreviewDir(pdfStore.getBookKey()));

        showProgress("正在排版");

        // 在后台运行
        final boolean isPreviewMode = getIntent().getBooleanExtra("PREVIEW_MODE", false);
        ThreadUtils.runInBackground(() -> renderPage(isPreviewMode));

        // 登记当前动作
        ApiClient.reportAction("预览页");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // 所有临时页删除
        FileUtils.deleteDirectory(AppPaths.getPreviewDir(pdfStore.getBookKey()));
    }


    /**
     * 渲染页面
     */
    public final void renderPage(boolean isPreviewMode) {
        // 排版保存到文件
        PageTypesetter.renderPage(pdfStore, pageIndex, nightMode, isPreviewMode);
        // 打开清晰图片
        final android.graphics.Bitmap bitmap = BitmapFactory.decodeFile(BookFileHelper.getPagePath(pdfStore, pageIndex));

        // 更新图片
        ThreadUtils.runOnUiThread(() -> showBitmap(bitmap));
    }

    /**
     * 显示图片
     */
    public final void showBitmap(android.graphics.Bitmap pageBitmap) {
        // BitmapFactory.decodeFile returns null when no readable image was written, and the
        // progress dialog still closes in that case.
        if (pageBitmap == null) {
            dismissProgress();
            return;
        }
        // 按比例缩放
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) pageImage.getLayoutParams();
        // Fits the width to the screen and keeps the aspect ratio: a 540x800 bitmap on a
        // 1080-pixel-wide screen gives a ratio of 2.0 and a 1080x1600 view.
        final float ratio = (float) (AppPaths.getScreenWidth()) / pageBitmap.getWidth();
        layoutParams.width = (int)(pageBitmap.getWidth() * ratio);
        layoutParams.height = (int)(pageBitmap.getHeight() * ratio);
        pageImage.setLayoutParams(layoutParams);

        // 更新图片
        pageImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        pageImage.setBackground(new BitmapDrawable(pageBitmap));

        dismissProgress();
    }
}
