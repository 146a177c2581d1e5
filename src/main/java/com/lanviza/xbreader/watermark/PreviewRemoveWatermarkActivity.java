/*
 * Shows a preview of one page image after native processing has applied a book's removal, crop and
 * watermark settings. onCreate reads the serialized book and the page number from the intent. It
 * packs the settings into two flat int arrays and has CV write a processed PNG under a per-book
 * watermark directory. It then decodes that file and shows it in the zoomable PhotoView. All of
 * this runs synchronously inside onCreate on the UI thread.
 */
package com.lanviza.xbreader.watermark;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import app.common.util.helper.AppUtils;
import app.reader.main.base.BaseActivity;
import app.reader.main.model.Book;
import app.reader.main.model.Watermark;
import app.reader.main.storage.PdfStorage;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.core.CV;
import com.lanviza.xbreader.photoview.PhotoView;

import java.io.File;

public class PreviewRemoveWatermarkActivity extends BaseActivity {
    public PhotoView photoView;
    public Book document;
    public int pageNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_remove_watermark);
        setupToolbar();

        photoView = findViewById(R.id.photo_view);
        document = (Book) getIntent().getSerializableExtra("PDF");
        // The page defaults to 2 when the intent has no page extra.
        pageNumber = getIntent().getIntExtra("PDF_PAGE" , 2);

        // 文档设置参数
        int[] pageSetting = new int[6];
        // Flags are passed inverted: an enabled setting becomes 0 and a disabled one becomes 1.
        // The same convention is used for usePosition below.
        pageSetting[0] = document.getSettings().removeEnabled ? 0 : 1;
        pageSetting[1] = document.getSettings().cropEnabled ? 0 : 1;
        pageSetting[2] = document.getSettings().cropLeft;
        pageSetting[3] = document.getSettings().cropTop;
        pageSetting[4] = document.getSettings().cropRight;
        pageSetting[5] = document.getSettings().cropBottom;

        // 水印配置参数，每个水印占 8 个值
        int[] watermarkSetting = new int[0];
        // When the watermark list is empty according to isNotEmpty, the zero-length array is
        // passed instead.
        if(AppUtils.isNotEmpty(document.getSettings().getWatermarks())) {
            // Each watermark takes eight ints in a fixed order: position flag, left, top, width,
            // height, color, threshold, color distance. For example, two watermarks give 16
            // values, and the second one starts at index 8.
            watermarkSetting = new int[document.getSettings().getWatermarks().size() * 8];
            int index = 0;
            for(Watermark watermark : document.getSettings().getWatermarks()) {
                watermarkSetting[index++] = watermark.usePosition ? 0 : 1;
                watermarkSetting[index++] = watermark.left;
                watermarkSetting[index++] = watermark.top;
                watermarkSetting[index++] = watermark.width;
                watermarkSetting[index++] = watermark.height;
                watermarkSetting[index++] = watermark.color;
                watermarkSetting[index++] = watermark.threshold;
                watermarkSetting[index++] = watermark.colorDistance;
            }
        }

        // The output path is the watermark dir, then the book id, then <page>.png, so previewing
        // the same page again overwrites the earlier file.
        String previewWatermarkPath = AppUtils.getDirPath(
                "watermark"
                        + File.separator
                        + document.id
                        + File.separator) + pageNumber + ".png";
        CV.previewRemoveWatermark(PdfStorage.getPageImagePath(document ,pageNumber),
                previewWatermarkPath, pageSetting, watermarkSetting);

        // decodeFile returns null when the file cannot be decoded, so showing the image depends on
        // the native call having written the file.
        Bitmap bitmap = BitmapFactory.decodeFile(previewWatermarkPath);
        BitmapDrawable drawable = new BitmapDrawable(bitmap);
        photoView.setImageDrawable(drawable);
    }
}
