/*
 * Keeps one line's points in a flat float array that grows as points arrive. draw rebuilds a Path
 * from those points on every call. move and zoom change the points in place, and zoom also changes
 * the width of the stroke's paint.
 */
package drawing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/** One sketch line: its points in view coordinates and the paint it was drawn with. */
public class Stroke {
    public final Paint paint;
    /**
     * Point i has x at index 2i and y at 2i+1, so the initial array holds 8 points; count tracks
     * the points in use.
     */
    public float[] points = new float[16];
    public int count;

    public Stroke(Paint paint) {
        this.paint = paint;
    }

    public void addPoint(float x, float y) {
        // Doubles the array when full, e.g. adding the 9th point grows 16 floats to 32, copying
        // only the 16 used entries.
        if (count * 2 + 2 > points.length) {
            float[] grown = new float[points.length * 2];
            System.arraycopy(points, 0, grown, 0, count * 2);
            points = grown;
        }
        points[count * 2] = x;
        points[count * 2 + 1] = y;
        count++;
    }

    public void draw(Canvas canvas) {
        if (count == 0) {
            return;
        }
        // A single touch leaves a dot instead of a path with only a start point.
        if (count == 1) {
            canvas.drawPoint(points[0], points[1], paint);
            return;
        }
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int i = 1; i < count; i++) {
            path.lineTo(points[i * 2], points[i * 2 + 1]);
        }
        canvas.drawPath(path, paint);
    }

    public void move(float dX, float dY) {
        for (int i = 0; i < count; i++) {
            points[i * 2] += dX;
            points[i * 2 + 1] += dY;
        }
    }

    /** Scales the line about the view origin, its width included. */
    public void zoom(float factor) {
        // count * 2 covers both x and y of each used point; entries beyond that are left alone.
        for (int i = 0; i < count * 2; i++) {
            points[i] *= factor;
        }
        paint.setStrokeWidth(paint.getStrokeWidth() * factor);
    }
}
