/*
 * Renders a preview of one page with the document's saved watermark-removal settings applied, and
 * shows it in a zoomable PhotoView. onCreate flattens the layout settings into six ints and every
 * watermark entry into eight ints. It passes them, with the page image, to
 * CV.previewRemoveWatermark, which writes a result image. It then decodes that file for display,
 * all on the calling thread.
 */
package com.lanviza.xbreader.pdf.watermark;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.base.BaseActivity;
import com.lanviza.xbreader.pdf.core.CV;
import com.lanviza.xbreader.widget.photoview.PhotoView;

import app.note.BookFileHelper;
import app.util.CollectionUtil;

import java.util.List;

import app.pdf.core.BookData;
import app.pdf.core.ReadProgress;

public class PreviewRemoveWatermarkActivity extends BaseActivity {

    private PhotoView photoView;
    int pageNumber;
    BookData document;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.B);
        applyStatusBarStyle();
        photoView = (PhotoView) findViewById(R.id.P3);
        document = BookFileHelper.loadBookInfo(getIntent().getStringExtra("PDF"));
        // With no "PDF_PAGE" extra the page defaults to 2.
        pageNumber = getIntent().getIntExtra("PDF_PAGE", 2);

        int[] params = new int[6];
        // The two flags are 0 when the feature is disabled and 1 otherwise; slots 2 to 5 carry the
        // levels unchanged.
        params[0] = document.getLayoutParams().isBrightnessDisabled() ? 0 : 1;
        params[1] = document.getLayoutParams().isContrastDisabled() ? 0 : 1;
        params[2] = document.getLayoutParams().getBrightLevel();
        params[3] = document.getLayoutParams().getDarkStrength();
        params[4] = document.getLayoutParams().getBrightStrength();
        params[5] = document.getLayoutParams().getDespeckleArea();

        // With no watermark entries an empty array is passed, so the processing call always gets a
        // non-null array.
        int[] watermarks = new int[0];
        List<ReadProgress> watermarkInfos = document.getLayoutParams().getWatermarks();
        if (CollectionUtil.isNotEmpty(watermarkInfos)) {
            // 每个水印占 8 个值
            watermarks = new int[watermarkInfos.size() * 8];
            int i = 0;
            for (ReadProgress watermarkInfo : watermarkInfos) {
                // The first slot of each block is 0 for an enabled entry and 1 otherwise, the
                // reverse of the value stored.
                watermarks[i] = watermarkInfo.isEnabled() ? 0 : 1;
                watermarks[i + 1] = watermarkInfo.getX();
                watermarks[i + 2] = watermarkInfo.getY();
                watermarks[i + 3] = watermarkInfo.getWidth();
                watermarks[i + 4] = watermarkInfo.getHeight();
                watermarks[i + 5] = watermarkInfo.getBrightness();
                watermarks[i + 6] = watermarkInfo.getRadius();

                // i advances by 7, then once more after the bright level, so each entry takes 8
                // slots; with two entries the array holds 16 ints and the second starts at index
                // 8.
                i += 7;
                watermarks[i] = watermarkInfo.getBrightLevel();
                i++;
            }
        }
        String path = BookFileHelper.getPageImagePath(document, pageNumber);
        CV.previewRemoveWatermark(BookFileHelper.ensurePageImage(document, pageNumber), path, params, watermarks);
        // The result file is read only after the processing call has returned and written it.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        BitmapDrawable drawable = new BitmapDrawable(bitmap);
        photoView.setImageDrawable(drawable);

    }

}
