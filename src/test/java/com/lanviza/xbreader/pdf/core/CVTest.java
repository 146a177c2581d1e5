/*
 * Robolectric tests for CV on a generated page image. Before each test, a white 200 × 100 bitmap
 * with a black rectangle is drawn and written to a temporary PNG, and each test passes that file's
 * path to CV.
 */
package com.lanviza.xbreader.pdf.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes Canvas drawing and bitmap encode/decode produce real pixels, which
 * the exact pixel assertions need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CVTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String page;

    /** A white 200 x 100 page with a black block from x 40 to 149. */
    @Before
    public void writePage() throws Exception {
        Bitmap bm = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        // The right and bottom edges are exclusive, so black covers columns 40 to 149 and rows 20
        // to 79.
        canvas.drawRect(40, 20, 150, 80, paint);
        page = tmp.newFile("page.png").getPath();
        try (FileOutputStream out = new FileOutputStream(page)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void autoBorderFindsContentEdges() {
        // The expected pair is the white margin left of the block, 40 columns, and right of it,
        // 200 − 150 = 50 columns.
        assertArrayEquals(new int[]{40, 50}, CV.autoBorder(page));
        assertFalse(CV.isWhite(page));
    }

    @Test
    public void reverseColorTurnsPageDark() {
        String out = new File(tmp.getRoot(), "night.png").getPath();
        CV.reverseColor(page, out, 0xFF1E1E1E, false, 0, 0);
        Bitmap night = BitmapFactory.decodeFile(out);
        // Pixel (5, 5) lies on the white background and is expected to become the given dark
        // colour. Pixel (100, 50) lies inside the black block and is expected to become white.
        assertEquals(0xFF1E1E1E, night.getPixel(5, 5));
        assertEquals(Color.WHITE, night.getPixel(100, 50));
    }
}
