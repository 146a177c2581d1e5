/*
 * Robolectric tests that import a generated PDF through the shelf, answer the typesetting dialog
 * with local typesetting, and open the book in whichever reader the started intent names. The
 * tests then act on the drawn page. Text and pictures are found by drawing the reader view into a
 * bitmap and scanning it for dark or blue pixels, and touch events are sent to those points.
 * Selection panel buttons live in popup windows, so they are looked up through the shadow window
 * manager. Every wait is a bounded loop of real sleeps plus main-looper idling, which gives the
 * app's background work time to finish before assertions.
 */
package com.lanviza.xbreader.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.lanviza.xbreader.ImageActivity;
import com.lanviza.xbreader.MainActivity;
import com.lanviza.xbreader.R;
import com.lanviza.xbreader.ui.home.HomeFragmentTest;
import com.lanviza.xbreader.pdf.rlreader.RLReaderActivity;
import com.lanviza.xbreader.ui.home.HomeFragment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import app.pdf.TestPdf;
import app.pdf.core.BookData;
import app.render.Annotation;
import app.storage.AppPaths;
import app.storage.ConfigPreferences;

/** Marks and selection text in the readers, opened from the shelf after an import. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderMarksTest {

    /** Imports a PDF through the shelf, sets its read mode, and opens it from the shelf list. */
    static Activity openFromShelf(int readMode, File pdf) throws Exception {
        // Runs before MainActivity is built, so the shelf starts on the storage this helper
        // prepares. The later click on row 0 relies on this import being the shelf's first row.
        HomeFragmentTest.newPhoneStorage();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeFragment home = main.homeFragment;
        home.importPdfFile(pdf.getPath());
        // The import shows the typesetting dialog. Choosing local typesetting makes main start an
        // activity whose intent carries the book key in the "PDF" extra, which is read next.
        pressLocalTypeset();
        String key = shadowOf(main).getNextStartedActivity().getStringExtra("PDF");
        // The read mode is stored under the per-book key before the shelf opens the book. In these
        // tests 0 leads to ReaderActivity and 2 leads to RLReaderActivity, as the callers' casts
        // expect.
        ConfigPreferences.putNumberPreference("READ_MODE_KEY_" + key, readMode);
        ListView shelf = home.getView().findViewById(R.id.lv_books);
        // Polls up to 100 times, each a 100 ms sleep plus looper time, until the shelf adapter has
        // a row. Row 0 is then clicked with a null view.
        for (int i = 0; i < 100 && shelf.getAdapter().getCount() == 0; i++) idle(100);
        shelf.performItemClick(null, 0, 0);
        // Opening the book from the shelf asks for the typesetting choice a second time.
        pressLocalTypeset();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The reader class comes from the intent's component, not a fixed type. A read mode that
        // leads to another reader makes the caller's cast throw ClassCastException.
        Class<? extends Activity> reader = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(reader, intent).setup().get();
    }

    /**
     * The tests read "Chapter One" back as the first page's text.
     */
    private static File textPdf() throws Exception {
        return TestPdf.write(new File(AppPaths.getTempSubDir("src") + "marks.pdf"), "Chapter One", "Chapter Two");
    }

    /** Waits for the shelf's typesetting choice and takes local typesetting. */
    static void pressLocalTypeset() throws Exception {
        // Up to 100 rounds. Each round checks that the latest dialog is a showing AlertDialog with
        // a negative button carrying the local-typesetting label. The null check on the button
        // comes before its text is read, so a dialog without a negative button is skipped instead
        // of throwing.
        for (int i = 0; i < 100; i++) {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof AlertDialog && d.isShowing() && ((AlertDialog) d).getButton(AlertDialog.BUTTON_NEGATIVE) != null
                    && "本地重排".contentEquals(((AlertDialog) d).getButton(AlertDialog.BUTTON_NEGATIVE).getText())) {
                ((AlertDialog) d).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
                // idle(0) still advances the looper 200 ms, so the click's work, such as starting
                // the next activity, is processed before the caller reads getNextStartedActivity.
                idle(0);
                return;
            }
            idle(100);
        }
        // Reached after about 100 rounds of 100 ms sleeps with no matching dialog.
        throw new AssertionError("no typeset choice");
    }

    /**
     * The real sleep lets app background threads progress. The looper then runs tasks due within
     * the next 200 ms of simulated time, including delayed ones.
     */
    private static void idle(long sleep) throws InterruptedException {
        Thread.sleep(sleep);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static Bitmap draw(View view) {
        // The bitmap matches the view's size. The white fill makes any area the view leaves
        // undrawn read as white, so the dark-pixel scans don't mistake it for ink.
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        screen.eraseColor(Color.WHITE);
        view.draw(new Canvas(screen));
        return screen;
    }

    /** The first point of dark ink on the view at or below fromY, once the page is drawn: {x, y}. */
    private static int[] findText(View view, int fromY) throws Exception {
        // Redraws up to 100 times because the page may appear only after a later render. Rows are
        // scanned from fromY downward and each row left to right. The first pixel with red below
        // 100 counts as ink, and the point returned is 2 px right and 4 px down from it. For
        // example, ink first found at (30, 12) gives {32, 16}.
        for (int i = 0; i < 100; i++) {
            Bitmap screen = draw(view);
            for (int y = fromY; y < screen.getHeight(); y++)
                for (int x = 0; x < screen.getWidth(); x++)
                    if (Color.red(screen.getPixel(x, y)) < 100) return new int[]{x + 2, y + 4};
            idle(100);
        }
        throw new AssertionError("no page drawn");
    }

    /** Presses and holds on the point until the long press fires, then lifts. */
    private static void longPress(View view, int[] p) throws Exception {
        // Both events share downTime t. Advancing the looper 1500 ms of simulated time while the
        // finger is still down lets the view's pending long-press callback run before ACTION_UP
        // arrives.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p[0], p[1], 0));
        idle(0);
    }

    /** Clicks the view with this id in the selection panel's popup window. */
    private static void clickInPanel(Activity activity, int id) throws Exception {
        // Popup windows are added to the window manager as separate root views, so the activity's
        // own hierarchy does not hold the panel buttons. Searching from the last window backward
        // picks the most recently added popup when several hold the id.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View button = windows.get(i).findViewById(id);
            if (button != null) {
                button.performClick();
                idle(0);
                return;
            }
        }
        throw new AssertionError("no selection panel");
    }

    /** Continuous reader: select text, choose underline; the mark is saved, drawn and listed. */
    @Test
    public void underlineIsSavedDrawnAndListed() throws Exception {
        // Read mode 0; the cast requires the shelf to have started ReaderActivity.
        ReaderActivity reader = (ReaderActivity) openFromShelf(0, textPdf());
        View view = reader.readerView;
        // Scanning from y 0 finds the first line of text on the top page.
        longPress(view, findText(view, 0));
        // After the clicks on k2 and then a2, the test expects one mark of type 1 on page index 0.
        clickInPanel(reader, R.id.k2);
        clickInPanel(reader, R.id.a2);
        BookData book = reader.document;
        // The mark file may be written after the clicks return, so this polls up to 50 times for
        // mark.data in the book's directory.
        for (int i = 0; i < 50 && !new File(book.getDir() + "mark.data").isFile(); i++) idle(100);
        List<Annotation> marks = book.getMarks(0);
        assertEquals(1, marks.size());
        assertEquals(1, marks.get(0).getType());
        assertTrue(new File(book.getDir() + "mark.data").isFile());
        Bitmap screen = draw(view);
        boolean underline = false;
        // Looks for any pixel exactly equal to the mark's colour. The !underline test in both loop
        // conditions stops the scan at the first match.
        for (int y = 0; y < screen.getHeight() && !underline; y++)
            for (int x = 0; x < screen.getWidth() && !underline; x++)
                underline = screen.getPixel(x, y) == marks.get(0).getColor();
        assertTrue(underline);
        // After the click on V1, the list in markListView is polled until its adapter fills. It
        // must then hold exactly the one saved mark.
        reader.findViewById(R.id.V1).performClick();
        ListView list = reader.markListView.findViewById(R.id.list_view);
        for (int i = 0; i < 50 && list.getAdapter().getCount() == 0; i++) idle(100);
        assertEquals(1, list.getAdapter().getCount());
    }

    /** Continuous reader: a highlight on the second page in view, below the first, is saved and drawn on that page. */
    @Test
    public void highlightOnLowerPageIsSavedThere() throws Exception {
        ReaderActivity reader = (ReaderActivity) openFromShelf(0, textPdf());
        View view = reader.readerView;
        // Starting the ink scan a third of the way down the view skips the top page's text, so the
        // press lands on the page shown below it. For that reason the mark is expected on page
        // index 1 and none on page 0.
        int[] p = findText(view, view.getHeight() / 3);
        longPress(view, p);
        clickInPanel(reader, R.id.d2);
        clickInPanel(reader, R.id.a2);
        BookData book = reader.document;
        for (int i = 0; i < 50 && !new File(book.getDir() + "mark.data").isFile(); i++) idle(100);
        assertTrue(book.getMarks(0).isEmpty());
        assertEquals(1, book.getMarks(1).size());
        // The clicks on d2 and then a2 are expected to give a type 4 annotation.
        assertEquals(4, ((Annotation) book.getMarks(1).get(0)).getType());
        Bitmap screen = draw(view);
        boolean tinted = false;
        // Checks only the pressed row, y = p[1]. A pixel with red above 200 and blue below 200 is
        // neither white background (blue 255) nor black text (red below 100), so it counts as
        // tint.
        for (int x = 0; x < screen.getWidth() && !tinted; x++)
            tinted = Color.red(screen.getPixel(x, p[1])) > 200 && Color.blue(screen.getPixel(x, p[1])) < 200;
        assertTrue(tinted);
    }

    /** Left-right reader: the copied selection is the PDF's own text. */
    @Test
    public void leftRightSelectionCopiesThePdfText() throws Exception {
        // Read mode 2; the cast requires RLReaderActivity.
        RLReaderActivity reader = (RLReaderActivity) openFromShelf(2, textPdf());
        View view = reader.readerView;
        longPress(view, findText(view, 0));
        clickInPanel(reader, R.id.b2);
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // An empty string when nothing was copied turns a missing clip into an assertion mismatch
        // instead of a NullPointerException.
        String copied = clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText().toString() : "";
        assertEquals("Chapter One", copied.trim());
    }

    /** Continuous reader: a tap on a picture of the page opens it in ImageActivity. */
    @Test
    public void tapOnPictureOpensImage() throws Exception {
        // Builds a one-page 300 × 400 pt PDF. It has a caption line at baseline y 360 in PDF's
        // bottom-up coordinates and a 40 × 30 pure blue image scaled to 200 × 150 pt at (50, 100).
        File pdf = new File(AppPaths.getTempSubDir("src") + "photo.pdf");
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(300, 400));
            doc.addPage(page);
            BufferedImage blue = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 40; x++) for (int y = 0; y < 30; y++) blue.setRGB(x, y, 0x0000FF);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 11);
                cs.newLineAtOffset(30, 360);
                cs.showText("A photo of the sea");
                cs.endText();
                cs.drawImage(LosslessFactory.createFromImage(doc, blue), 50, 100, 200, 150);
            }
            doc.save(pdf);
        }
        ReaderActivity reader = (ReaderActivity) openFromShelf(0, pdf);
        View view = reader.readerView;
        int[] picture = null;
        // The update step idles 100 ms, so each of up to 100 redraws gives the renderer time. The
        // first pixel with blue above 190 and red below 60 is taken as the image's top-left
        // corner. The tap point is placed 20 px right and 20 px down from it, so it falls inside
        // the image rather than on its edge.
        for (int i = 0; i < 100 && picture == null; i++, idle(100)) {
            Bitmap screen = draw(view);
            for (int y = 0; y < screen.getHeight() && picture == null; y++)
                for (int x = 0; x < screen.getWidth() && picture == null; x++)
                    if (Color.blue(screen.getPixel(x, y)) > 190 && Color.red(screen.getPixel(x, y)) < 60) picture = new int[]{x + 20, y + 20};
        }
        assertNotNull(picture);
        long t = SystemClock.uptimeMillis();
        // Down and up are 50 ms apart at one point, a short tap rather than a long press.
        // idle(500) then lets the click handler start the next activity.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, picture[0], picture[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, picture[0], picture[1], 0));
        idle(500);
        assertEquals(ImageActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
    }

    /** A thought picked after a highlight leaves the saved highlight colour alone. */
    @Test
    public void thoughtAfterHighlightKeepsTheHighlightColour() {
        // Drives the panel alone on a plain Activity with no book. createView runs before any
        // onSelectionChanged call.
        highlight.HighlightPanel panel = new highlight.HighlightPanel(Robolectric.setupActivity(Activity.class), R.layout.K0);
        panel.createView();
        Annotation mark = new Annotation();
        mark.setType(4);
        // The highlight's colour goes in first, then a type 3 annotation in black. The stored
        // HIGHLIGHT_COLOR must still equal the first colour, and the default of 0 makes a missing
        // preference fail too.
        mark.setColor(-12490271);
        panel.onSelectionChanged(mark);
        Annotation thought = new Annotation();
        thought.setType(3);
        thought.setColor(Color.BLACK);
        panel.onSelectionChanged(thought);

        assertEquals(-12490271, ConfigPreferences.getIntPreferenceOrDefault("HIGHLIGHT_COLOR", 0));
    }
}
