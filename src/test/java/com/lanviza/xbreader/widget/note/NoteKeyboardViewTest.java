/*
 * Checks the handwriting keyboard end to end: strokes are fed straight into its NoteCanvas, the
 * commit button T5 is clicked, and the events the keyboard sends to the page listener are read
 * back. Both tests share one setup, showKeyboard, which clears the process-wide ListenerRegistry
 * before adding a listener, so only this keyboard's events reach the list. Events are checked by
 * position: the commit carrying the list of NoteLayer words is the second-last event, and another
 * event follows it.
 */
package com.lanviza.xbreader.widget.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.lanviza.xbreader.R;

import app.event.BusEvent;
import app.reader.ListenerRegistry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import zaltevio.NoteLayer;

@RunWith(RobolectricTestRunner.class)
public class NoteKeyboardViewTest {

    @Test
    public void handwrittenStrokeIsCommittedOnTheBusAsOneWord() {
        List<BusEvent> events = new ArrayList<>();
        NoteKeyboardView keyboard = showKeyboard(events);
        // P2 is the writing surface inside the keyboard's layout; strokes go to it directly rather
        // than through the keyboard.
        NoteCanvas canvas = keyboard.findViewById(R.id.P2);

        write(canvas, 20, 40, 15, 10);
        // The first stroke sends an event of type 1 at once, before anything is committed.
        assertEquals(1, events.get(0).getType());

        keyboard.findViewById(R.id.T5).performClick();

        // Clicking T5 sends the word list as a type-3 event followed by one more event, so the
        // commit is read from second-last place.
        BusEvent commit = events.get(events.size() - 2);
        assertEquals(3, commit.getType());
        List<NoteLayer> words = (List<NoteLayer>) commit.getData();
        assertEquals(1, words.size());
        // One stroke written gives one word holding one note.
        assertEquals(1, words.get(0).getNotes().size());
        // 100 is passed to renderBitmap, and the word must produce a bitmap from its single
        // stroke.
        assertNotNull(words.get(0).renderBitmap(100));
        // The final event, type 2, follows the commit.
        assertEquals(2, events.get(events.size() - 1).getType());
        // Committing empties the canvas's stroke list, so the next word starts blank.
        assertTrue(canvas.getStrokeList().isEmpty());
    }

    /** Three words written apart stay three words, and the one written lower sits lower on the page. */
    @Test
    public void wordsWrittenApartAreCommittedApartAtTheirOwnHeights() {
        List<BusEvent> events = new ArrayList<>();
        NoteKeyboardView keyboard = showKeyboard(events);
        NoteCanvas canvas = keyboard.findViewById(R.id.P2);

        // Each pair is a start point; with steps of 10 each stroke spans 30 pixels, so the words
        // cover x 10–40, 90–120 and 170–200, 50 pixels apart, and the third starts 20 pixels lower
        // at y 60.
        int[][] words = {{10, 40}, {90, 40}, {170, 60}};
        for (int[] w : words) {
            write(canvas, w[0], w[1], 10, 10);
        }
        keyboard.findViewById(R.id.T5).performClick();

        List<NoteLayer> committed = (List<NoteLayer>) events.get(events.size() - 2).getData();
        assertEquals(3, committed.size());
        // The third word starts 20 pixels below the first, so its getLineWidth must exceed the
        // first's by 20 × 0.21 = 4.2, within 0.5.
        assertEquals(20 * 0.21f, committed.get(2).getLineWidth() - committed.get(0).getLineWidth(), 0.5f);
    }

    /** Shows a keyboard on a plain screen; the page events it sends are collected in events. */
    private static NoteKeyboardView showKeyboard(List<BusEvent> events) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The registry is a singleton, so listeners added by earlier tests are removed first;
        // otherwise their lists would also fill and old keyboards could add events here.
        ListenerRegistry.getInstance().clear();
        ListenerRegistry.getInstance().addPageListener(events::add);
        NoteKeyboardView keyboard = new NoteKeyboardView(activity, null);
        activity.setContentView(keyboard);
        // Runs the layout and other work posted during setup, so the canvas has a size before
        // touches arrive.
        shadowOf(Looper.getMainLooper()).idle();
        return keyboard;
    }

    /** One stroke from (x, y) in three steps of (stepX, stepY). */
    private static void write(NoteCanvas canvas, int x, int y, int stepX, int stepY) {
        // All events share downTime t, so they form one gesture; the moves are 16 ms apart and the
        // up comes at t + 80.
        long t = SystemClock.uptimeMillis();
        canvas.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 0; i < 4; i++) {
            // With i from 0 to 3, the first move repeats the down point and the last reaches (x +
            // 3·stepX, y + 3·stepY), where the up is sent.
            canvas.onTouchEvent(MotionEvent.obtain(t, t + 16 * i, MotionEvent.ACTION_MOVE, x + stepX * i, y + stepY * i, 0));
        }
        canvas.onTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x + 3 * stepX, y + 3 * stepY, 0));
    }
}
