/*
 * Planar geometry helpers that compute Euclidean distance for float and integer points. They also
 * test whether two segments intersect by taking the orientation sign of each segment's endpoints
 * relative to the other segment.
 */
package app.note;

import android.graphics.Point;
import android.graphics.PointF;

public abstract class GeometryUtils {
    public static float distance(PointF first, PointF second) {
        return (float) Math.sqrt(Math.abs(((first.x - second.x) * (first.x - second.x)) + ((first.y - second.y) * (first.y - second.y))));
    }

    public static int distance(Point first, Point second) {
        // Uses integer arithmetic, and the cast truncates: (0,0) to (1,1) gives 1, not 1.414.
        return (int) Math.sqrt(Math.abs(((first.x - second.x) * (first.x - second.x)) + ((first.y - second.y) * (first.y - second.y))));
    }

    public static boolean segmentsIntersect(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {
        // Each segment's endpoints must lie on opposite sides of the other's line or touch it. For
        // (0,0)-(2,2) and (0,2)-(2,0), both products are -1, so the result is true.
        return orientation(x1, y1, x2, y2, x3, y3) * orientation(x1, y1, x2, y2, x4, y4) <= 0 && orientation(x3, y3, x4, y4, x1, y1) * orientation(x3, y3, x4, y4, x2, y2) <= 0;
    }

    public static boolean segmentsIntersect(PointF start1, PointF end1, PointF start2, PointF end2) {
        return segmentsIntersect(start1.x, start1.y, end1.x, end1.y, start2.x, start2.y, end2.x, end2.y);
    }

    // Sign of the cross product of (p2 - p1) and (p - p1); for collinear points
    // -1 before p1, 0 on the segment, 1 past p2.
    public static int orientation(double x1, double y1, double x2, double y2, double px, double py) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double pdx = px - x1;
        double pdy = py - y1;
        double result = (pdx * dy) - (pdy * dx);
        if (result == 0.0d) {
            // For (0,0)-(1,0) against (2,0), the dot product is 2, then (2-1)*1 = 1, giving 1.
            // Against (3,0) it is also 1, so the product is positive and disjoint collinear
            // segments do not intersect.
            result = (pdx * dx) + (pdy * dy);
            if (result > 0.0d) {
                result = ((pdx - dx) * dx) + ((pdy - dy) * dy);
                if (result < 0.0d) {
                    result = 0.0d;
                }
            }
        }
        return result < 0.0d ? -1 : result > 0.0d ? 1 : 0;
    }
}
