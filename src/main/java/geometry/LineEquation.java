package geometry;

import android.graphics.PointF;

/**
 * The straight line through a start and an end point. A stroke segment is drawn as a band around
 * it, so the ends of the band lie on the perpendiculars through the two points.
 */
public class LineEquation {
    /** Coordinate differences below this count as zero (horizontal or vertical line). */
    public static final float EPSILON = 0.0001f;

    public final PointF start;
    public final PointF end;

    public LineEquation(PointF start, PointF end) {
        this.start = start;
        this.end = end;
    }

    /** dy/dx; infinite for a vertical line. */
    public float getSlope() {
        return (end.y - start.y) / (end.x - start.x);
    }

    /** The two points at distance r from the start point, on the perpendicular through it. */
    public PointF[] pointsAtStart(float r) {
        return perpendicularPoints(start, r);
    }

    /** The two points at distance r from the end point, on the perpendicular through it. */
    public PointF[] pointsAtEnd(float r) {
        return perpendicularPoints(end, r);
    }

    public final PointF[] perpendicularPoints(PointF p, float r) {
        float dx = end.x - start.x;
        float dy = end.y - start.y;
        float length = (float) Math.hypot(dx, dy);
        // Coinciding points have no direction: take the horizontal line through them.
        float nx = length < EPSILON ? 0 : -dy / length;
        float ny = length < EPSILON ? 1 : dx / length;
        return new PointF[]{new PointF(p.x + nx * r, p.y + ny * r), new PointF(p.x - nx * r, p.y - ny * r)};
    }
}
