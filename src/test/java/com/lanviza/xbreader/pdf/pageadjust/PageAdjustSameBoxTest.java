package com.lanviza.xbreader.pdf.pageadjust;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;

import com.lanviza.xbreader.R;

import java.io.File;

import app.note.BookFileHelper;
import app.pdf.TestPdf;
import app.pdf.core.BookData;
import app.storage.AppPaths;
import app.util.PageInfoCodec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageAdjustSameBoxTest {

    @Before
    public void makeBook() throws Exception {
        BookData book = new BookData();
        book.setBookKey("same");
        book.setBookName("same");
        book.setDir(AppPaths.getPdfSubDir("same"));
        book.setColumnCount(1);
        TestPdf.write(new File(book.getDir() + "same.pdf"), "One");
        BookFileHelper.saveConfig(book);
    }

    private static PageAdjustActivity open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PageAdjustActivity.class)
                .putExtra("PDF", "same").putExtra("PDF_PAGE", 0);
        PageAdjustActivity screen = Robolectric.buildActivity(PageAdjustActivity.class, intent).setup().get();
        for (int i = 0; i < 500 && screen.pageBitmap == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return screen;
    }

    /** A second box at the place of the first is refused with a notice, and the page keeps one box. */
    @Test
    public void secondBoxAtTheSamePlaceIsRefused() throws Exception {
        PageAdjustActivity screen = open();
        screen.findViewById(R.id.addQuadButton).performClick();
        screen.findViewById(R.id.addQuadButton).performClick();

        assertEquals("存在相同位置的选择框", ShadowToast.getTextOfLatestToast());
        assertEquals(1, screen.primaryQuads.size());
    }

    /** A page reopened and left unchanged reports nothing written and keeps its stored type. */
    @Test
    public void reopenedPageLeftUnchangedKeepsItsType() throws Exception {
        PageAdjustActivity screen = open();
        screen.findViewById(R.id.addQuadButton).performClick();
        ((RadioButton) screen.findViewById(R.id.secondModeRadio)).setChecked(true);
        screen.finish();

        PageAdjustActivity again = open();
        again.finish();

        assertEquals(2, shadowOf(again).getResultIntent().getIntExtra("DATA_STATUS", 0));
        assertEquals(2, PageInfoCodec.decodePageInfo(BookFileHelper.loadBookInfo("same"), 0).getType());
    }
}
