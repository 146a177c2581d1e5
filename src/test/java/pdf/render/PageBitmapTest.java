/*
 * Checks that a page shown through PageBitmap for a book with black text comes out inverted: a
 * white 300 x 400 PNG holding a black block is saved as page 0's OCR image, then the corner pixel
 * of the shown bitmap must read dark and its centre light.
 */
package pdf.render;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;

import app.note.BookFileHelper;
import app.pdf.core.BookData;
import app.storage.AppPaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageBitmapTest {

    /** On a black theme the white paper of the page turns black and its ink light. */
    @Test
    public void blackThemeInvertsThePageToABlackBackground() throws Exception {
        BookData book = new BookData();
        book.setBookKey("dark");
        book.setBookName("dark");
        book.setDir(AppPaths.getPdfSubDir("dark"));
        book.getRenderParams().setTextColor(Color.BLACK);
        Bitmap page = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        // A default Paint fills opaque black, so the block spans x 100-200 and y 100-300. The
        // probes below land at x 15 of 300 (paper) and at the centre (150, 200) inside the block,
        // at any scale of the shown bitmap.
        new Canvas(page).drawRect(100, 100, 200, 300, new Paint());
        try (FileOutputStream out = new FileOutputStream(new File(BookFileHelper.getOcrImagePath(book, 0)))) {
            page.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Bitmap shown = new PageBitmap(book, 0, true).bitmap;

        int paper = shown.getPixel(shown.getWidth() / 20, shown.getHeight() / 20);
        int ink = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // The message is the pixel in hex, so a failure shows the colour actually drawn.
        assertTrue(Integer.toHexString(paper), Color.red(paper) < 40 && Color.green(paper) < 40);
        assertTrue(Integer.toHexString(ink), Color.red(ink) > 200 && Color.blue(ink) > 200);
    }
}
