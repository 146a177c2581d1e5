/*
 * Turns a list of timed touch points into a variable-width ink stroke and renders it to a cached
 * bitmap. computeWidths derives a speed for each point, then normalises and smooths it. It maps
 * that speed to a radius so faster movement draws thinner, and stores one NoteShape per pair of
 * consecutive points in segments. computeBounds unions the segment bounds, optionally scaled, and
 * renderBitmap fills each segment's paths into a bitmap of that size, offset by the bounds'
 * top-left corner. segments, bounds and cachedBitmap are filled lazily, and clearCache drops only
 * the bitmap and bounds, so the segments are reused on the next render.
 */
package com.lanviza.xbreader.widget.note;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util.CollectionUtil;
import app.util.GeometryUtils;

import zaltevio.NoteShape;
import zaltevio.TimedPoint;

import geometry.LineEquation;

public class NoteStroke {
    /**
     * Collects the constructor arguments through chained setters; offset defaults to 0 and penType
     * to 1 unless set, and build hands the points list itself to the stroke.
     */
    public static class Builder {
        public int color;
        public List<TimedPoint> points;
        /** 笔画的基础宽度 */
        public float baseWidth;
        public float widthRange;
        public float offset = 0;
        public int penType = 1;
        public int layer;

        public Builder setPenType(int penTypeA) {
            this.penType = penTypeA;
            return this;
        }

        public Builder setColor(int colorA) {
            this.color = colorA;
            return this;
        }

        public Builder setWidthRange(float widthRangeA) {
            this.widthRange = widthRangeA;
            return this;
        }

        public Builder setPoints(List<TimedPoint> pointsA) {
            this.points = pointsA;
            return this;
        }

        public Builder setBaseWidth(float baseWidthA) {
            this.baseWidth = baseWidthA;
            return this;
        }

        public Builder setOffset(float offsetA) {
            this.offset = offsetA;
            return this;
        }

        public Builder setLayer(int layerA) {
            this.layer = layerA;
            return this;
        }

        public NoteStroke build() {
            return new NoteStroke(color, points, baseWidth, widthRange, offset, penType, layer);
        }
    }

    public int color;
    public int penType;
    /** 笔画的基础宽度 */
    public float baseWidth;
    public float widthRange;
    public float offset;
    public List<TimedPoint> points;
    /** 标注所属图层 */
    public int layer;
    /**
     * Created by renderBitmap on first use and returned as-is on later calls until clearCache sets
     * it back to null.
     */
    public Bitmap cachedBitmap;
    /**
     * Union of all segment bounds, possibly scaled; null means computeBounds must recompute it,
     * which both computeWidths and clearCache force.
     */
    public RectF bounds = null;
    /**
     * One shape per pair of consecutive points; computeWidths rebuilds it only while it is null or
     * empty, otherwise the existing shapes are kept even if the points change.
     */
    public List<NoteShape> segments;

    public NoteStroke(int colorA, List<TimedPoint> pointsA, float baseWidthA, float widthRangeA, float offsetA,
                      int penTypeA, int layerA) {
        color = colorA;
        points = pointsA;
        baseWidth = baseWidthA;
        widthRange = widthRangeA;
        offset = offsetA;
        penType = penTypeA;
        layer = layerA;
    }

    /**
     * Speed is distance over the timestamp difference, and a zero difference is replaced by 0.1,
     * so two points 5 units apart at the same time give 50; abs keeps the result non-negative when
     * timestamps run backwards.
     */
    public final float calcSpeed(TimedPoint pointA, TimedPoint pointB) {
        float distance = GeometryUtils.pointFDistance(pointA, pointB);
        float dt = pointB.getTimestamp() - pointA.getTimestamp();
        if (dt == 0) {
            dt = 0.1f;
        }
        return Math.abs(distance / dt);
    }

    /**
     * Needs at least two points, since the last speed is either copied from speeds[n-2] or
     * extrapolated from the last two segments.
     */
    public void computeWidths() {
        if (CollectionUtil.isEmpty(segments)) {
            float[] speeds = new float[points.size()];
            // speeds[i] holds the speed of the segment from point i to i+1, leaving the last slot
            // to be filled below.
            for (int i = 0; i < points.size() - 1; i++) {
                speeds[i] = calcSpeed(points.get(i), points.get(i + 1));
            }
            if (points.size() > 3) {
                float vt3 = speeds[points.size() - 3];
                float vt2 = speeds[points.size() - 2];
                float s1 = GeometryUtils.pointFDistance(points.get(points.size() - 3), points.get(points.size() - 2));
                float s2 = GeometryUtils.pointFDistance(points.get(points.size() - 2), points.get(points.size() - 1));
                // beta compares the last segment's time (distance over speed) with the previous
                // segment's, so the final point's speed follows the trend of the last two
                // segments; it falls back to 1 when either speed is zero.
                float beta = (vt2 > 0 && vt3 > 0) ? (s2 / vt2) / (s1 / vt3) : 1f;
                // 把比例限制在0.7~1.3之间
                if (beta > 1.3f) {
                    beta = 1.3f;
                } else if (beta < 0.7f) {
                    beta = 0.7f;
                }
                speeds[points.size() - 1] = vt2 / beta;
            } else {
                speeds[points.size() - 1] = speeds[points.size() - 2];
            }
            // 以最快两段速度的平均值做归一化
            float[] speedsCopy = new float[speeds.length];
            System.arraycopy(speeds, 0, speedsCopy, 0, points.size());
            Arrays.sort(speedsCopy);

            // Dividing by the mean of the two fastest values rather than the single maximum keeps
            // one spike from shrinking every other value; afterwards the top values sit near 1,
            // and a zero mean leaves speeds unchanged.
            float maxSpeed = (speedsCopy[speedsCopy.length - 1] + speedsCopy[speedsCopy.length - 2]) / 2;
            if (maxSpeed > 0) {
                for (int i = 0; i < speeds.length; i++) {
                    speeds[i] /= maxSpeed;
                }
            }
            // 缓冲运笔变化
            float k = 0.6f;
            // Each step moves 0.6 of the difference between neighbours, and the updated value is
            // then used for the next pair, so changes carry forward along the array. For example,
            // 1 followed by 0 becomes 0.4 and 0.6, and the pair's sum stays the same.
            for (int i = 0; i < speeds.length - 1; i++) {
                float delta = speeds[i] - speeds[i + 1];
                speeds[i] = speeds[i] - k * delta;
                speeds[i + 1] = speeds[i + 1] + k * delta;
            }
            // 限制在0.1~0.99之间
            for (int i = 0; i < speeds.length; i++) {
                if (speeds[i] < 0.1f) {
                    speeds[i] = 0.1f;
                } else if (speeds[i] > 0.99f) {
                    speeds[i] = 0.99f;
                }
            }

            segments = new ArrayList<>();
            // Cleared because the new segments may have different extents, so the next
            // computeBounds recomputes them.
            bounds = null;
            for (int i = 0; i < points.size() - 1; i++) {
                TimedPoint startPoint = points.get(i);
                TimedPoint endPoint = points.get(i + 1);

                // Faster points get thinner ends, and after the clamp every width lies between
                // baseWidth plus 0.01 and 0.9 of widthRange. With baseWidth 2 and widthRange 4,
                // speed 0.5 gives 4, 0.1 gives 5.6 and 0.99 gives 2.04.
                float startWidth = baseWidth + ((1 - speeds[i]) * widthRange);
                float endWidth = baseWidth + ((1 - speeds[i + 1]) * widthRange);
                NoteShape segment = new NoteShape();
                segment.setCenterStart(startPoint);
                segment.setCenterEnd(endPoint);
                segment.setStartRadius(startWidth);
                segment.setEndRadius(endWidth);
                LineEquation line = new LineEquation(startPoint, endPoint);
                // A and B are taken at the start with the start width and C and D at the end with
                // the end width, so the two ends of a segment can differ in width.
                PointF[] aAndB = line.pointsAtStart(startWidth);
                segment.setPointA(aAndB[0]);
                segment.setPointB(aAndB[1]);
                PointF[] cAndD = line.pointsAtEnd(endWidth);
                segment.setPointC(cAndD[0]);
                segment.setPointD(cAndD[1]);
                segments.add(segment);
            }
        }
    }

    public void clearCache() {
        cachedBitmap = null;
        bounds = null;
    }
    /**
     * A cached bitmap is returned whatever scale is passed, so a new scale only takes effect after
     * clearCache. Otherwise segments and bounds are built first, because the bitmap size and
     * drawing offset come from bounds.
     */
    public Bitmap renderBitmap(final int returnScalePercent) {
        if (cachedBitmap != null) {
            return cachedBitmap;
        }
        computeWidths();
        computeBounds(returnScalePercent);
        cachedBitmap = Bitmap.createBitmap((int) Math.ceil(bounds.width()), (int) Math.ceil(bounds.height()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cachedBitmap);
        // Colour 0 clears the bitmap to fully transparent so only the filled segment paths show.
        canvas.drawColor(0);
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        for (NoteShape noteShape : segments) {
            // Paths are shifted by the bounds' left and top so the stroke's top-left corner lands
            // at the bitmap origin.
            List<Path> paths = noteShape.toPaths(bounds.left, bounds.top, returnScalePercent);
            if (CollectionUtil.isNotEmpty(paths)) {
                for (Path path : paths) {
                    canvas.drawPath(path, paint);
                }
            }
        }
        return cachedBitmap;
    }

    /**
     * Bounds are cached once computed, so the scale given on the first call decides later results
     * until clearCache or computeWidths resets them.
     */
    public RectF computeBounds(final int returnScalePercent) {
        if (bounds == null) {
            if (segments == null) {
                computeWidths();
            }
            // The start values are extreme so that the first segment's bounds replace them.
            float left = 10000000f;
            float top = 10000000f;
            float right = -1000000f;
            float bottom = -1000000f;
            for (NoteShape noteShape : segments) {
                RectF rectF = noteShape.computeBounds();
                if (rectF.left < left) {
                    left = rectF.left;
                }
                if (rectF.right > right) {
                    right = rectF.right;
                }
                if (rectF.top < top) {
                    top = rectF.top;
                }
                if (rectF.bottom > bottom) {
                    bottom = rectF.bottom;
                }
            }
            // Only scales above 100 percent are applied: 150 gives a factor of 1.5, so a right
            // edge of 10.2 becomes 15.3 and then 16 after ceil. Scales of 100 or less leave the
            // coordinates unscaled.
            if (returnScalePercent > 100) {
                float scale = returnScalePercent / 100f;
                bounds = new RectF(left * scale, top * scale, (float) Math.ceil(right * scale),
                        (float) Math.ceil(bottom * scale));
            } else {
                bounds = new RectF(left, top, (float) Math.ceil(right), (float) Math.ceil(bottom));
            }
        }
        return bounds;
    }

    public float getBaseWidth() {
        return baseWidth;
    }

    /**
     * Renders at 100 percent, that is unscaled, unless a bitmap is already cached.
     */
    public Bitmap getBitmap() {
        return renderBitmap(100);
    }

    public int getPenType() {
        return penType;
    }

    public int getColor() {
        return color;
    }

    public float getWidthRange() {
        return widthRange;
    }

    public List<TimedPoint> getPoints() {
        return points;
    }

    /**
     * Unscaled bounds, unless a rectangle computed at another scale is already cached.
     */
    public RectF getBounds() {
        return computeBounds(100);
    }

    public int getLayer() {
        return layer;
    }
}
