/*
 * Soak-runs TestActivity over two imported books: it starts the screen, then pumps the main looper
 * until the pdf_test preference holds the end marker for the first shelf record. It then checks,
 * for each book, which page files remain on disk and what the screen shows. The loop sleeps in
 * real time so background work can proceed, while each looper idle runs what that work posts.
 */
package com.lanviza.xbreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanviza.xbreader.pdf.export.ExportActivityTest;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.note.BookFileHelper;
import app.storage.ConfigPreferences;
import model.BookRecord;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TestActivityTest {

    /**
     * The soak test walks every page of each shelf book, from the last record down to the first,
     * shows each page and keeps only the files of the last two pages.
     */
    @Test
    public void walksEveryPageOfEachShelfBook() throws Exception {
        ExportActivityTest.importBook("first");
        // The first import leaves a dialog open, and it is dismissed before the second import
        // starts.
        ShadowDialog.getLatestDialog().dismiss();
        ExportActivityTest.importBook("soak");
        List<BookRecord> records = BookFileHelper.listLocalBooks();
        assertEquals(2, records.size());
        TestActivity screen = Robolectric.buildActivity(TestActivity.class).setup().get();
        // The first record is walked last, so its name, the separator and its page count together
        // mark the end of the run.
        String done = records.get(0).getBookName() + ":::::____" + records.get(0).getColumnCount();
        // At most 1200 rounds of 100 ms each, about two minutes of wall time.
        for (int i = 0; i < 1200 && !done.equals(ConfigPreferences.getPreferenceOrDefault("pdf_test", "")); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(done, ConfigPreferences.getPreferenceOrDefault("pdf_test", ""));
        for (BookRecord book : records) {
            // For a 10-page book, last is 9: page 9 keeps a clean file, page 8 an OCR file, and
            // page 7 has none.
            int last = book.getColumnCount() - 1;
            assertTrue(new File(BookFileHelper.getCleanPagePath(book, last, 2)).isFile());
            assertTrue(new File(BookFileHelper.getOcrPagePath(book, last - 1)).isFile());
            assertFalse(new File(BookFileHelper.getOcrPagePath(book, last - 2)).exists());
        }
        assertNotNull(screen.pageImage.getBackground());
        // The status names the first record and reports the second of two books, which matches the
        // walk having ended on it.
        assertTrue(screen.statusText.getText().toString().contains("正在测试OCR排版:\n" + records.get(0).getBookName() + "\n当前第2本，共:2本PDF"));
    }
}
