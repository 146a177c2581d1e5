/*
 * Draws two strokes on a SketchView's canvas, one before and one after the pen button is pressed,
 * and checks each stroke's paint colour, then that the redo and undo buttons remove and restore
 * both strokes. The canvas's strokes list is read directly after each step. Touches go through
 * dispatchTouchEvent, so the canvas's own touch handling is exercised.
 */
package com.lanviza.xbreader.widget.sketch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.lanviza.xbreader.R;

import drawing.Stroke;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SketchViewTest {

    @Test
    public void colourToolDrawsInTheChosenColourAndPenInBlack() {
        // A plain Activity hosts the view, so only the sketch's own layout is inflated.
        Activity activity = Robolectric.setupActivity(Activity.class);
        SketchView sketch = new SketchView(activity, null);
        activity.setContentView(sketch);
        shadowOf(Looper.getMainLooper()).idle();
        SketchCanvas canvas = sketch.findViewById(R.id.sketch_canvas);

        // The first stroke is drawn with the tool selected at start, whose colour is checked
        // below.
        draw(canvas, 10);
        sketch.findViewById(R.id.pen_button).performClick();
        draw(canvas, 60);

        // One stroke is stored per down-move-up gesture.
        assertEquals(2, canvas.strokes.size());
        assertEquals(0xFF4169E1, ((Stroke) canvas.strokes.get(0)).paint.getColor());
        assertEquals(0xFF000000, ((Stroke) canvas.strokes.get(1)).paint.getColor());
        // Redo sets every stroke aside; undo on the empty canvas brings them back.
        sketch.findViewById(R.id.redo_button).performClick();
        assertEquals(0, canvas.strokes.size());
        sketch.findViewById(R.id.undo_button).performClick();
        assertEquals(2, canvas.strokes.size());
    }

    /**
     * Three events from (10, y) to (80, y + 10) make one short stroke; the two calls use y 10 and
     * 60 so the strokes do not overlap.
     */
    private static void draw(SketchCanvas canvas, float y) {
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 40, y + 5, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 80, y + 10, 0));
    }
}
