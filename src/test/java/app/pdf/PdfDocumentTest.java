/*
 * Opens a two-page PDF made by TestPdf with PdfDocument and checks the page count, the outline,
 * the first page's width, a rendered bitmap and the word boxes. The document and the page are both
 * closed by try-with-resources, the page first.
 */
package app.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.pdf.core.TextItem;
import text.CharBox;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfDocumentTest {
    /** Open, page count, outline, page size, rendering, and the words with their boxes. */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void opensPdfAndRendersPage() throws Exception {
        File file = TestPdf.write(tmp.newFile("book.pdf"), "Chapter One", "Chapter Two");
        try (PdfDocument doc = new PdfDocument(file)) {
            assertEquals(2, doc.getPageCount());
            List<TextItem> outline = doc.getBookmarks();
            assertEquals(2, outline.size());
            assertEquals("Chapter Two", outline.get(1).getText());
            // Outline targets are zero-based page indices, so the second title points to page 1.
            assertEquals(1, outline.get(1).getTarget());
            try (PdfPage page = doc.openPage(0)) {
                assertEquals(300f, page.getWidth(), 0.01f);
                // The page is 300 units wide, so rendering at 300 x 400 draws one pixel per unit.
                Bitmap bm = page.renderBitmap(300, 400, Color.WHITE);
                int dark = 0;
                for (int y = 0; y < 400; y++)
                    for (int x = 0; x < 300; x++)
                        if (Color.red(bm.getPixel(x, y)) < 128) dark++;
                assertTrue("page text drawn: " + dark, dark > 50);
                // The text stops well short of the bottom right, so that pixel keeps the
                // background colour passed in.
                assertEquals(Color.WHITE, bm.getPixel(299, 399));
                List<CharBox> words = (List<CharBox>) page.getPageObjects().getSecond();
                // The first body line has its baseline at 320 in PDF units, inside the 200 to 330
                // window checked for "quick".
                assertTrue(words.stream().anyMatch(w -> w.text.equals("quick") && w.y > 200 && w.y < 330));
            }
        }
    }
}
