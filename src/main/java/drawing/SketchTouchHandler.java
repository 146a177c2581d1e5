/*
 * Each call reads the action of one touch event and updates state that persists between events:
 * the stroke being drawn, whether two fingers are in use, and the finger midpoint and spread from
 * the previous event. ACTION_DOWN resets this state and starts a stroke. ACTION_POINTER_DOWN
 * switches to pan and zoom mode. ACTION_MOVE either extends the stroke or applies the change since
 * the last event to the canvas. Every event ends with invalidate and counts as handled.
 */
package drawing;

import android.view.MotionEvent;

import com.lanviza.xbreader.widget.sketch.SketchCanvas;

/**
 * Touch input of a SketchCanvas: one finger draws a stroke with the current tool of SketchStore;
 * a second finger ends drawing and moves and zooms all strokes.
 */
public class SketchTouchHandler {
    public final SketchCanvas canvas;
    /**
     * The stroke that single-finger moves extend. It is null once the finger lifts, or once a
     * second finger has turned the touch into a gesture.
     */
    public Stroke current;
    /**
     * Stays true until the next ACTION_DOWN. If one of two fingers lifts, the remaining finger
     * fails the pointer-count check, and current is already null, so drawing does not resume.
     */
    public boolean twoFingers;
    public float lastX;
    public float lastY;
    public float lastDistance;

    public SketchTouchHandler(SketchCanvas canvas) {
        this.canvas = canvas;
    }

    public boolean handleTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                twoFingers = false;
                // getCurrentPaint returns a copy, so Stroke.zoom scaling this stroke's width
                // leaves the stored tool paint unchanged.
                current = new Stroke(SketchStore.getInstance().getCurrentPaint());
                current.addPoint(event.getX(), event.getY());
                canvas.addStroke(current);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (current != null) {
                    // The first finger's stroke was the start of a gesture, not a line.
                    canvas.undo();
                    current = null;
                }
                twoFingers = true;
                // The midpoint of the first two pointers; any further fingers are ignored.
                lastX = (event.getX(0) + event.getX(1)) / 2;
                lastY = (event.getY(0) + event.getY(1)) / 2;
                lastDistance = distance(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (twoFingers && event.getPointerCount() > 1) {
                    float x = (event.getX(0) + event.getX(1)) / 2;
                    float y = (event.getY(0) + event.getY(1)) / 2;
                    float d = distance(event);
                    // Pans by the shift of the midpoint, e.g. from (100,200) to (110,190) moves
                    // every stroke by (10,-10).
                    canvas.move(x - lastX, y - lastY);
                    // The zoom factor is the ratio of finger spreads, e.g. 200 to 220 gives 1.1.
                    // The check skips a zero spread, which would divide by zero or scale to
                    // nothing.
                    if (lastDistance > 0 && d > 0) {
                        canvas.zoom(d / lastDistance);
                    }
                    lastX = x;
                    lastY = y;
                    lastDistance = d;
                } else if (current != null) {
                    current.addPoint(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                current = null;
                break;
            default:
                break;
        }
        canvas.invalidate();
        return true;
    }

    /**
     * Measures the first two pointers, so it is only called while at least two are down.
     */
    public static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
