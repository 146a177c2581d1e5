/*
 * Planar geometry helpers: distances between two points, and a segment-intersection test built on
 * the signed orientation of a point against a directed segment.
 */
package app.util;

import android.graphics.Point;
import android.graphics.PointF;

public abstract class GeometryUtils {
    public static boolean segmentsIntersect (double ax, double ay, double bx, double by, double cx, double cy, double dx, double dy) {
        // Each segment's endpoints must lie on opposite sides of, or touch, the other's line. For
        // (0,0)-(1,0) and (2,0)-(3,0), both of the second's endpoints lie beyond b with
        // orientation 1, the product is 1, and the result is false.
        return (orientation (ax, ay, bx, by, cx, cy) * orientation (ax, ay, bx, by, dx, dy) <= 0)
                && (orientation (cx, cy, dx, dy, ax, ay) * orientation (cx, cy, dx, dy, bx, by) <= 0);
    }

    public static float pointFDistance(PointF pointF, PointF pointF1) {
        return (float) Math.sqrt(Math.abs(
                (pointF.x - pointF1.x) * (pointF.x - pointF1.x)
                        + (pointF.y - pointF1.y) * (pointF.y - pointF1.y)));
    }

    public static int pointDistance(Point pointF, Point pointF1) {
        return (int) Math.sqrt(Math.abs(
                (pointF.x - pointF1.x) * (pointF.x - pointF1.x)
                        + (pointF.y - pointF1.y) * (pointF.y - pointF1.y)));
    }

    public static boolean segmentsIntersectPoints (PointF segmentA1, PointF segmentA2, PointF segmentB1, PointF segmentB2) {
        return segmentsIntersect(segmentA1.x, segmentA1.y, segmentA2.x, segmentA2.y,
                segmentB1.x, segmentB1.y, segmentB2.x, segmentB2.y);
    }

    public static int orientation (double ax, double ay, double bx, double by, double px, double py) {
        int orientation;

        // p relative to a, then the segment a->b as a vector
        px = px - ax;
        py = py - ay;
        ax = bx - ax;
        ay = by - ay;
        // The cross product's sign picks the side: a=(0,0), b=(1,0), p=(0,1) gives 0*0-1*1=-1, so
        // -1.
        double value = (px * ay) - (py * ax);

        if (value == 0) {
            // collinear: 0 if p lies on the segment, otherwise the side it lies beyond
            value = (ax * px) + (ay * py);
            // With a=(0,0), b=(1,0): p=(2,0) has both dot products positive and gives 1, p=(0.5,0)
            // drops to 0, and p=(-1,0) stays -1.
            if (value > 0) {
                px = px - ax;
                py = py - ay;
                value = (ax * px) + (ay * py);
                if (value < 0) {
                    value = 0;
                }
            }
        }

        if (value < 0) {
            orientation = -1;
        } else if (value > 0) {
            orientation = 1;
        } else {
            orientation = 0;
        }
        return orientation;
    }
}
