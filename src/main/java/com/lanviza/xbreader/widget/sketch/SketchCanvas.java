/*
 * A custom view that keeps a list of strokes and paints them in list order, plus a stack that
 * holds strokes set aside by redo() so that undo() can bring them back. Touch events go to a
 * SketchTouchHandler, which the constructor creates and hands this view. move and zoom change the
 * strokes in both collections, so strokes that are brought back keep the same position and scale
 * as the visible ones. zoom also keeps a running scale that stays between 0.2 and 5.0.
 */
package com.lanviza.xbreader.widget.sketch;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import drawing.Stroke;
import drawing.SketchTouchHandler;

public class SketchCanvas extends View {

    /**
     * The strokes are painted in index order, so later strokes cover earlier ones, and undo
     * removes the one at the last index.
     */
    public List strokes = new ArrayList<>();
    /**
     * redo() fills this stack, and both addStroke and the restoring branch of undo() empty it.
     */
    public Stack redoStack = new Stack<>();
    public SketchTouchHandler touchHandler;
    /**
     * Running product of every accepted zoom factor, starting at 1.
     */
    public float scale = 1;

    public SketchCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchHandler();
    }

    public void addStroke(Stroke stroke) {
        // A new stroke empties the redo stack, so strokes set aside by redo() can no longer be
        // brought back once drawing resumes.
        strokes.add(stroke);
        redoStack.clear();
    }

    // Moves all strokes onto the redo stack, clearing the canvas
    public boolean redo() {
        if (!strokes.isEmpty()) {
            // The stack is cleared before the copy so that it holds exactly the current strokes,
            // in their drawing order. The method returns true even when there was nothing to move.
            redoStack.clear();
            redoStack.addAll(strokes);
            strokes.clear();
            invalidate();
        }
        return true;
    }

    public void move(float dX, float dY) {
        if (!strokes.isEmpty()) {
            for (int i = 0; i < strokes.size(); i++) {
                Stroke stroke = (Stroke) strokes.get(i);
                stroke.move(dX, dY);
            }
        }
        // Set-aside strokes move as well, so they still line up if undo restores them.
        if (!redoStack.isEmpty()) {
            for (int i = 0; i < redoStack.size(); i++) {
                Stroke stroke = (Stroke) redoStack.get(i);
                stroke.move(dX, dY);
            }
        }
    }

    public void zoom(float factor) {
        // The check is on the product, not on the factor alone. With scale 4 and factor 1.5 the
        // product is 6, so nothing changes; with scale 1 and factor 0.5 the product is 0.5, which
        // is accepted.
        if ((scale * factor < 0.2f || scale * factor > 5.0f)) {
            return;
        }
        if (!strokes.isEmpty()) {
            for (int i = 0; i < strokes.size(); i++) {
                Stroke stroke = (Stroke) strokes.get(i);
                stroke.zoom(factor);
            }
        }
        if (!redoStack.isEmpty()) {
            for (int i = 0; i < redoStack.size(); i++) {
                Stroke stroke = (Stroke) redoStack.get(i);
                stroke.zoom(factor);
            }
        }
        // scale changes only after every stroke has been zoomed, and only when the bounds check
        // passed.
        scale *= factor;
    }

    // When there is nothing to remove, restores the strokes moved away by redo()
    public boolean undo() {
        if (strokes.isEmpty()) {
            if (!redoStack.isEmpty()) {
                strokes.addAll(redoStack);
                redoStack.clear();
                invalidate();
            }
            // Returns false even when strokes were just restored from the redo stack.
            return false;
        }
        // The removed stroke is dropped rather than pushed onto the redo stack, so it cannot be
        // restored.
        strokes.remove(strokes.size() - 1);
        invalidate();
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (strokes != null) {
            for (int i = 0; i < strokes.size(); i++) {
                Stroke stroke = (Stroke) strokes.get(i);
                stroke.draw(canvas);
            }
        }
    }

    public final void initTouchHandler() {
        touchHandler = new SketchTouchHandler(this);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch handling is left entirely to the handler, and its return value decides whether
        // this view keeps getting the rest of the gesture.
        return touchHandler.handleTouchEvent(event);
    }
}
