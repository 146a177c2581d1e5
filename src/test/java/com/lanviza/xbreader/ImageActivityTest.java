/*
 * Opens ImageActivity with a region of a saved page image and checks that the shown drawable is
 * cut to the page. The page bitmap is saved where BookFileHelper looks for page 0's OCR image, and
 * the hit carries the book, page and bounds through the intent.
 */
package com.lanviza.xbreader;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.lanviza.xbreader.widget.photoview.PhotoView;

import app.note.BitmapWriter;
import app.note.BookFileHelper;
import app.pdf.core.BookData;
import app.render.AnnotationHit;
import app.storage.AppPaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageActivityTest {

    @Test
    public void regionWiderThanThePageIsCutAtTheEdge() {
        BookData book = new BookData();
        book.setBookKey("book");
        book.setBookName("book");
        book.setDir(AppPaths.getPdfSubDir("book"));
        // Page image 960 px wide, so hit coordinates map one to one.
        BitmapWriter.save(Bitmap.createBitmap(960, 1200, Bitmap.Config.ARGB_8888), BookFileHelper.getOcrImagePath(book, 0));
        AnnotationHit hit = new AnnotationHit();
        hit.setBookData(book);
        hit.setPageIndex(0);
        // Starting from 100, 1100, the page leaves 960 - 100 = 860 px across and 1200 - 1100 = 100
        // px down, so the 1000 and 300 asked for shrink to 860 x 100.
        hit.setBounds(100, 1100, 1000, 300);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class).putExtra("PDF_IMAGE", hit);
        ImageActivity activity = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();

        Drawable shown = ((PhotoView) activity.findViewById(R.id.photo_view)).getDrawable();
        assertEquals(860, shown.getIntrinsicWidth());
        assertEquals(100, shown.getIntrinsicHeight());
    }
}
