/*
 * Drives the page-adjust screen on a two-page test book that is saved before each test. It checks
 * that the parsed page image appears, and that boxes, guides and the page type chosen on the
 * screen are written to the book's stored page info on finish. It also checks that duplicate or
 * inverted boxes are refused. Each test opens the screen through open, which polls the main looper
 * until pageBitmap is set. Results are read back by decoding the saved book info for one page, and
 * DATA_STATUS in the result intent is 1 when the leave wrote something and 2 when it wrote
 * nothing.
 */
package com.lanviza.xbreader.pdf.pageadjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.RadioButton;

import com.lanviza.xbreader.R;

import java.io.File;
import java.util.List;

import app.note.BookFileHelper;
import app.page.PageData;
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
public class PageAdjustActivityTest {

    @Before
    public void makeBook() throws Exception {
        // Key, name and sub directory all use "adjust". open passes only the key, so the config
        // saved here is what ties that key to the two-page file.
        BookData book = new BookData();
        book.setBookKey("adjust");
        book.setBookName("adjust");
        book.setDir(AppPaths.getPdfSubDir("adjust"));
        // In every test book in these tests the column count equals the number of pages written.
        book.setColumnCount(2);
        TestPdf.write(new File(book.getDir() + "adjust.pdf"), "One", "Two");
        BookFileHelper.saveConfig(book);
    }

    /** Opens the screen on a page of the book and waits for the page image. */
    private static PageAdjustActivity open(int page) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PageAdjustActivity.class)
                .putExtra("PDF", "adjust").putExtra("PDF_PAGE", page);
        PageAdjustActivity screen = Robolectric.buildActivity(PageAdjustActivity.class, intent).setup().get();
        // Polls for up to 500 rounds of 10 ms, about five seconds. The sleep lets background work
        // run, and idle delivers what it posted to the main thread. If the image never arrives,
        // the loop ends and the caller's assertions fail rather than hanging.
        for (int i = 0; i < 500 && screen.pageBitmap == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return screen;
    }

    /** The page is parsed into an image, and a box added over it is stored for the page on leaving. */
    @Test
    public void boxAddedOverTheParsedPageIsSavedForThatPage() throws Exception {
        PageAdjustActivity screen = open(1);
        assertNotNull(screen.pageBitmap);
        assertEquals(960, screen.pageBitmap.getWidth());

        // One click places a box over the page without any touch input.
        screen.findViewById(R.id.addQuadButton).performClick();
        // The box is stored on leaving, so finish must come before the book info is read back.
        screen.finish();

        assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra("DATA_STATUS", 0));
        PageData saved = PageInfoCodec.decodePageInfo(BookFileHelper.loadBookInfo("adjust"), 1);
        Rect box = saved.getRects().get(0);
        assertEquals(1, saved.getRects().size());
        // The bounds are checked loosely, because the screen chooses the box's place: the box must
        // lie inside the 960-pixel-wide image and must not be empty. The rect's text is the
        // failure message.
        assertTrue(box.toString(), box.left > 0 && box.right <= 960 && box.width() > 0 && box.height() > 0);
    }

    /** A second box at the place of the first is refused with a notice, and the page keeps one box. */
    @Test
    public void secondBoxAtTheSamePlaceIsRefused() throws Exception {
        PageAdjustActivity screen = open(0);
        screen.findViewById(R.id.addQuadButton).performClick();
        // The second click asks for a box at the same default place as the first.
        screen.findViewById(R.id.addQuadButton).performClick();

        assertEquals("存在相同位置的选择框", ShadowToast.getTextOfLatestToast());
        // The refused box must not be kept, so primaryQuads still holds only the first.
        assertEquals(1, screen.primaryQuads.size());
    }

    /** A page reopened and left unchanged twice reports nothing written and keeps its type and guides. */
    @Test
    public void reopenedPageLeftUnchangedKeepsItsType() throws Exception {
        PageAdjustActivity screen = open(0);
        // A box, one guide of each direction and the second page type give the first leave
        // something to write.
        screen.findViewById(R.id.addQuadButton).performClick();
        screen.findViewById(R.id.addHorizontalGuideButton).performClick();
        screen.findViewById(R.id.addVerticalGuideButton).performClick();
        ((RadioButton) screen.findViewById(R.id.secondModeRadio)).setChecked(true);
        screen.finish();
        // Decoding and re-encoding the saved page gives one string covering boxes, guides and
        // type. Later checks therefore catch any change, not only a changed type.
        String guides = PageInfoCodec.encodePageInfo(PageInfoCodec.decodePageInfo(BookFileHelper.loadBookInfo("adjust"), 0));

        // Two rounds are used, so the second also checks that the first unchanged reopen left the
        // stored page as it loads.
        for (int i = 0; i < 2; i++) {
            PageAdjustActivity again = open(0);
            again.finish();
            assertEquals(2, shadowOf(again).getResultIntent().getIntExtra("DATA_STATUS", 0));
        }
        PageData saved = PageInfoCodec.decodePageInfo(BookFileHelper.loadBookInfo("adjust"), 0);
        // The test expects the second mode radio to be stored as type 2.
        assertEquals(2, saved.getType());
        assertEquals(guides, PageInfoCodec.encodePageInfo(saved));
    }

    /** A page only marked as a catalog page, with no box or guide, keeps that type after leaving. */
    @Test
    public void pageMarkedAsCatalogWithoutBoxesKeepsItsType() throws Exception {
        PageAdjustActivity screen = open(0);
        ((RadioButton) screen.findViewById(R.id.firstModeRadio)).setChecked(true);
        screen.finish();

        assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra("DATA_STATUS", 0));
        assertEquals(PageData.TYPE_CATALOG, PageInfoCodec.decodePageInfo(BookFileHelper.loadBookInfo("adjust"), 0).getType());
    }

    /** An exclusion box whose left edge is dragged past its right edge is kept from inverting. */
    @Test
    public void exclusionBoxDraggedPastItsOtherEdgeStaysUpright() throws Exception {
        PageAdjustActivity screen = open(0);
        // In exclude mode the add button creates a secondary box. Its points are the live list
        // entries, so the drag below changes box itself.
        screen.findViewById(R.id.excludeModeButton).performClick();
        screen.findViewById(R.id.addSecondaryButton).performClick();
        List<PointF> box = screen.secondaryQuads.get(0);
        RectF shown = screen.photoView.getDisplayRect();
        float zoom = screen.photoView.getScale();
        // Converts the first corner from image to view coordinates: the display rect's origin plus
        // the point times the current scale.
        float x = shown.left + box.get(0).x * zoom, y = shown.top + box.get(0).y * zoom;
        long t = SystemClock.uptimeMillis();
        screen.photoView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves the pointer right by half the view's width, meant to carry the left edge beyond
        // the right edge.
        screen.photoView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + screen.photoView.getWidth() / 2f, y, 0));

        // The left point must stay more than 10 units left of the right one. For example, with the
        // right edge at x=200 the left edge must end below 190.
        assertTrue(box.toString(), box.get(0).x + 10 < box.get(1).x);
    }
}
