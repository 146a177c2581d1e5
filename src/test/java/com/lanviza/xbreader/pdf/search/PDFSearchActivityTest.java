/*
 * Checks the search screen on a two-page reflowed book. Page 1 is typeset into the cloud document
 * cache before the config is written. A word is then searched, and a tap on the single hit must
 * set RESULT_OK with that page index. The test polls the main looper, because the search runs in
 * the background and fills the list later.
 */
package com.lanviza.xbreader.pdf.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.pdf.core.PageTypesetter;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.note.BookFileHelper;
import app.note.FileUtils;
import app.pdf.TestPdf;
import app.pdf.core.BookData;
import app.storage.AppPaths;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PDFSearchActivityTest {

    /** A word of a cloud-typeset book is found on its page, and a tap on the hit returns that page. */
    @Test
    public void findsWordAndReturnsItsPage() throws Exception {
        BookData book = new BookData();
        book.setBookKey("searchbook");
        book.setBookName("book");
        book.setDir(AppPaths.getPdfSubDir("searchbook"));
        book.setColumnCount(2);
        book.setLastReadTime(7L);
        book.setReflow(true);
        TestPdf.write(new File(book.getDir() + "book.pdf"), "Chapter One", "Chapter Two");
        // Only page 1 is typeset, to the cache path named by its index, so a hit can come only
        // from that page.
        PageTypesetter.typeset(book, 1, AppPaths.getCloudDocumentCacheDir("searchbook") + "1.json", "");
        // The config is written straight to dir + "config" as serialized text, and the screen
        // loads it by the "searchbook" key in the intent.
        FileUtils.writeText(book.getDir() + "config", BookFileHelper.serializeBookInfo(book));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PDFSearchActivity.class).putExtra("PDF", "searchbook");
        PDFSearchActivity activity = Robolectric.buildActivity(PDFSearchActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.p5)).setText("lazy");
        activity.findViewById(R.id.o5).performClick();
        ListView list = activity.findViewById(R.id.M1);
        // Each round sleeps 100 ms of real time and also advances the looper clock by 100 ms, so
        // delayed posts run as well. The loop gives up after 100 rounds.
        for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(1, list.getAdapter().getCount());
        // getView builds the hit's row, and the click goes through whatever listener the adapter
        // set on it.
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // -1 is the default, so a result without the PDF_PAGE extra fails.
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("PDF_PAGE", -1));
    }
}
