package com.lanviza.xbreader.pdf.pageadjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;

import com.lanviza.xbreader.R;

import java.io.File;

import app.note.BookFileHelper;
import app.page.PageData;
import app.pdf.TestPdf;
import app.pdf.core.BookData;
import app.storage.AppPaths;
import app.util.PageInfoCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageAdjustActivityTest {

    /** The page is parsed into an image, and a box added over it is stored for the page on leaving. */
    @Test
    public void boxAddedOverTheParsedPageIsSavedForThatPage() throws Exception {
        BookData book = new BookData();
        book.setBookKey("adjust");
        book.setBookName("adjust");
        book.setDir(AppPaths.getPdfSubDir("adjust"));
        book.setColumnCount(2);
        TestPdf.write(new File(book.getDir() + "adjust.pdf"), "One", "Two");
        BookFileHelper.saveConfig(book);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PageAdjustActivity.class)
                .putExtra("PDF", "adjust").putExtra("PDF_PAGE", 1);
        PageAdjustActivity screen = Robolectric.buildActivity(PageAdjustActivity.class, intent).setup().get();
        for (int i = 0; i < 500 && screen.pageBitmap == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(screen.pageBitmap);
        assertEquals(960, screen.pageBitmap.getWidth());

        screen.findViewById(R.id.addQuadButton).performClick();
        screen.finish();

        assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra("DATA_STATUS", 0));
        PageData saved = PageInfoCodec.decodePageInfo(BookFileHelper.loadBookInfo("adjust"), 1);
        Rect box = saved.getRects().get(0);
        assertEquals(1, saved.getRects().size());
        assertTrue(box.toString(), box.left > 0 && box.right <= 960 && box.width() > 0 && box.height() > 0);
    }
}
