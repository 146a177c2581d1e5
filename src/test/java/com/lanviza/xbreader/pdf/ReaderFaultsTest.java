package com.lanviza.xbreader.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.lanviza.xbreader.MainActivity;
import com.lanviza.xbreader.R;
import com.lanviza.xbreader.pdf.rlreader.RLReaderActivity;
import com.lanviza.xbreader.ui.home.HomeFragmentTest;

import app.marker.ReaderPageController;
import app.pdf.TestPdf;
import app.storage.AppPaths;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Reader jobs (catalog jump, keep-screen-on, handwritten note, handle drag), each from a PDF imported through the shelf and opened from there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderFaultsTest {

    /** Imports a PDF on the shelf, takes the local typesetting it offers, and opens that reader. */
    private static ReaderActivity openFromShelf() throws Exception {
        HomeFragmentTest.newPhoneStorage();
        File pdf = TestPdf.write(new File(AppPaths.getTempSubDir("src") + "faults.pdf"), "One", "Two", "Three");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1);
        main.homeFragment.importPdfFile(pdf.getPath());
        ReaderMarksTest.pressLocalTypeset();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        for (int i = 0; i < 100 && !drawn(reader); i++) {
            Thread.sleep(100);
            idle(200);
        }
        return reader;
    }

    /** Whether the screen draws: the reader's pages are typeset and their images written. */
    private static boolean drawn(ReaderActivity reader) {
        try {
            frames(reader);
            return reader.readerView.pageRenderer.isReady();
        } catch (Exception e) {
            return false;
        }
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets a second go by in frames: each idles 200 ms and draws the screen, driving animations. */
    private static void frames(ReaderActivity reader) {
        View screen = reader.getWindow().getDecorView();
        for (int i = 0; i < 5; i++) {
            idle(200);
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    /** The drawer lists the outline's chapters; a tap on one jumps to its page and closes the drawer. */
    @Test
    public void catalogListsChaptersAndJumps() throws Exception {
        ReaderActivity reader = openFromShelf();
        assertEquals(View.GONE, reader.findViewById(R.id.T).getVisibility());
        ExpandableListView list = reader.findViewById(R.id.U0);
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());

        reader.openCatalogDrawer(false);
        frames(reader);
        list.performItemClick(null, 2, 2);
        frames(reader);
        assertEquals(2, reader.readerView.getPageNo());
        assertFalse(reader.isCatalogDrawerOpen());
    }

    /** Touches and volume keys keep the screen on past the 5 idle minutes of the default setting. */
    @Test
    public void touchesAndKeysKeepScreenOn() throws Exception {
        ReaderActivity reader = openFromShelf();
        for (int minute = 0; minute < 8; minute++) {
            idle(60 * 1000);
            long now = SystemClock.uptimeMillis();
            if (minute % 2 == 0) {
                reader.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
                reader.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 100, 0));
            } else {
                reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
                reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
            }
        }
        idle(60 * 1000);
        assertTrue((reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    /**
     * Select text, note button: the handwriting keyboard opens and stays; strokes and done save a
     * note under the block in the book's note.data, drawn on the page. The more menu's note item
     * opens the keyboard too.
     */
    @Test
    public void handwrittenNoteIsSavedAndDrawn() throws Exception {
        ReaderActivity reader = openFromShelf();
        View page = reader.readerView;
        int[] text = find(draw(page), Color.BLACK);
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, text[0] + 2, text[1] + 4, 0));
        idle(1500);
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, text[0] + 2, text[1] + 4, 0));
        ((ReaderPageController) reader.readerView.pageRenderer).menuPopup.getContentView().findViewById(R.id.i2).performClick();
        frames(reader);
        assertTrue(reader.noteKeyboard.isShown());

        View pad = reader.noteKeyboard.noteCanvas;
        t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
        for (int i = 1; i <= 10; i++)
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50 + i * 10, 100 + i % 3 * 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 150, 120, 0));
        reader.noteKeyboard.findViewById(R.id.T5).performClick();
        reader.noteKeyboard.findViewById(R.id.b0).performClick();
        frames(reader);
        assertTrue(new File(reader.document.getDir() + "note.data").length() > 0);
        assertTrue(find(draw(page), 0xFFFF4500) != null);

        reader.onMoreMenuItemClick(reader.moreMenu.getMenu().findItem(R.id.menu_note));
        frames(reader);
        assertTrue(reader.noteKeyboard.isShown());
    }

    /**
     * Left-right reader: the end handle of a selection dragged down a line in 0.15 s widens it and
     * the panel comes back to copy it; a tap away from the selection still closes it.
     */
    @Test
    public void quickHandleDragWidensSelection() throws Exception {
        File pdf = TestPdf.write(new File(AppPaths.getTempSubDir("src") + "drag.pdf"), "Chapter One");
        RLReaderActivity reader = (RLReaderActivity) ReaderMarksTest.openFromShelf(2, pdf);
        View page = reader.readerView;
        int[] text = null;
        for (int i = 0; i < 100 && text == null; i++, Thread.sleep(100), idle(200)) text = find(draw(page), Color.BLACK);

        int[] word = {text[0] + 2, text[1] + 4};
        touch(page, 1500, word, word);
        Bitmap screen = draw(page);
        int[] knob = null; // the lowest pixel of the handles' colour: the end handle's knob
        for (int y = 0; y < screen.getHeight(); y++)
            for (int x = 0; x < screen.getWidth(); x++)
                if (screen.getPixel(x, y) == 0xFF0066E6) knob = new int[]{x, y - 4};
        int[][] drag = new int[7][];
        for (int i = 0; i < drag.length; i++) drag[i] = new int[]{knob[0] + i * 10, knob[1] + i * 12};
        touch(page, 150, drag);
        assertTrue("no panel after the drag", panel(reader, R.id.b2) != null);
        panel(reader, R.id.b2).performClick();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.startsWith("Chapter One") && copied.contains("quick"));

        touch(page, 1500, word, word);
        assertTrue(panel(reader, R.id.b2) != null);
        int[] away = {20, screen.getHeight() - 20};
        touch(page, 50, away, away);
        assertTrue(panel(reader, R.id.b2) == null);
    }

    /** Presses at the first point, moves through the next ones in even steps over ms, lifts at the last. */
    private static void touch(View view, long ms, int[]... points) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, points[0][0], points[0][1], 0));
        for (int i = 1; i < points.length; i++) {
            idle(ms / (points.length - 1));
            int action = i < points.length - 1 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, points[i][0], points[i][1], 0));
        }
        idle(1000);
    }

    /** The shown view with this id in the topmost window that has one, such as the selection panel's popup. */
    private static View panel(Activity activity, int id) {
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        for (int i = windows.size() - 1; i >= 0; i--)
            if (windows.get(i).findViewById(id) != null) return windows.get(i).findViewById(id);
        return null;
    }

    private static Bitmap draw(View view) {
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        screen.eraseColor(Color.WHITE);
        view.draw(new Canvas(screen));
        return screen;
    }

    /** The first point whose colour is near the given one, or null. */
    private static int[] find(Bitmap screen, int color) {
        for (int y = 0; y < screen.getHeight(); y++)
            for (int x = 0; x < screen.getWidth(); x++) {
                int c = screen.getPixel(x, y);
                if (Math.abs(Color.red(c) - Color.red(color)) + Math.abs(Color.green(c) - Color.green(color))
                        + Math.abs(Color.blue(c) - Color.blue(color)) < 90) return new int[]{x, y};
            }
        return null;
    }

    /** Continuous page mode: a page step back at the top stays there, and one forward and one back return to it. */
    @Test
    public void pageStepsBackStopAtTheTopOfTheBook() throws Exception {
        ReaderActivity reader = openFromShelf();
        reader.applyPageMode();
        pdf.render.PdfReadingMode mode = (pdf.render.PdfReadingMode) reader.readerView.pageRenderer;
        for (int i = 0; i < 100 && !mode.layoutReady.get(); i++) {
            Thread.sleep(100);
            idle(200);
        }
        frames(reader);
        mode.flipBackward();
        frames(reader);
        assertEquals(0, mode.scrollOffset);
        mode.flipForward();
        frames(reader);
        assertTrue(mode.scrollOffset < 0);
        mode.flipBackward();
        frames(reader);
        assertEquals(0, mode.scrollOffset);
    }
}
