/*
 * Holds one handwritten stroke as a list of timed points and turns it into a cached,
 * variable-width bitmap. computeSegments derives a speed for each point, normalises and smooths
 * those speeds, and turns them into widths. From the widths it builds one Bezier StrokeSegment for
 * each pair of neighbouring points. computeBounds joins the segment boxes, optionally scaled by
 * render quality. renderBitmap fills every segment's paths into a bitmap of that size. Segments,
 * bounds and bitmap are cached across calls; clearCache drops only the bitmap and bounds.
 */
package com.lanviza.xbreader.widget.note;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import app.curve.BezierHelper;
import app.note.GeometryUtils;
import app.util.CollectionUtil;

import app.note.model.NotePoint;
import app.note.model.StrokeSegment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Stroke {

    public int color;
    //点集合
    public List<NotePoint> points;
    //线宽
    public float width;
    //压感
    public float pressure;
    //速度
    public float speed;
    //序号
    public int index;
    public int alpha;
    //笔迹分段
    public List<StrokeSegment> segments;
    /**
     * Rendered bitmap. Once set, renderBitmap returns it regardless of the quality requested.
     */
    public Bitmap cache;
    /**
     * Union of segment boxes, cached like cache. Set to null by computeSegments and clearCache so
     * it gets recomputed.
     */
    public RectF bounds = null;

    public Stroke(int color, List<NotePoint> points, float width, float pressure, float speed, int index, int alpha) {
        this.color = color;
        this.points = points;
        this.width = width;
        this.pressure = pressure;
        this.speed = speed;
        this.index = index;
        this.alpha = alpha;
    }

    /**
     * Distance over elapsed time. A zero interval is replaced by 0.1 to avoid dividing by zero, so
     * two points 5 apart with equal timestamps give speed 50.
     */
    public final float computeSpeed(NotePoint point1, NotePoint point2) {
        float s = GeometryUtils.distance(point1, point2);
        float t = point2.getTime() - point1.getTime();
        //处理t为0的情况
        if (t == 0) {
            t = 0.1f;
        }
        return Math.abs(s / t);
    }

    public float getWidth() {
        return width;
    }

    public Bitmap getBitmap() {
        return renderBitmap(100);
    }

    /**
     * Segments and bounds are prepared first, because the bitmap size comes from bounds, rounded
     * up. Each segment's paths are built from the bounds' top-left corner and the quality, then
     * filled with the stroke colour.
     */
    public Bitmap renderBitmap(int noteRenderQuality) {
        if (cache != null) {
            return cache;
        }
        computeSegments();
        computeBounds(noteRenderQuality);
        cache = Bitmap.createBitmap((int) Math.ceil(bounds.width()), (int) Math.ceil(bounds.height()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cache);
        canvas.drawColor(Color.TRANSPARENT);
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        for (StrokeSegment segment : segments) {
            List<Path> paths = segment.toPaths(bounds.left, bounds.top, noteRenderQuality);
            if (!CollectionUtil.isNotEmpty(paths)) {
                continue;
            }
            for (Path path : paths) {
                canvas.drawPath(path, paint);
            }
        }
        return cache;
    }

    public RectF getBounds() {
        return computeBounds(100);
    }

    /**
     * Starts from large sentinel min/max values and widens them by each segment's box. Above
     * quality 100, every edge is multiplied by quality/100, so 200 doubles them. Once set, bounds
     * is returned unchanged whatever quality is passed later.
     */
    public RectF computeBounds(int noteRenderQuality) {
        if (bounds == null) {
            float xMin = 10000000, yMin = 10000000;
            float xMax = -1000000, yMax = -1000000;
            if (segments == null) {
                computeSegments();
            }
            for (StrokeSegment segment : segments) {
                RectF rect = segment.getBounds();
                if (rect.left < xMin) {
                    xMin = rect.left;
                }
                if (rect.right > xMax) {
                    xMax = rect.right;
                }
                if (rect.top < yMin) {
                    yMin = rect.top;
                }
                if (rect.bottom > yMax) {
                    yMax = rect.bottom;
                }
            }
            if (noteRenderQuality > 100) {
                xMin *= noteRenderQuality / 100f;
                yMin *= noteRenderQuality / 100f;
                xMax *= noteRenderQuality / 100f;
                yMax *= noteRenderQuality / 100f;
            }
            bounds = new RectF(xMin, yMin, (float) Math.ceil(xMax), (float) Math.ceil(yMax));
        }
        return bounds;
    }

    public int getIndex() {
        return index;
    }

    public int getColor() {
        return color;
    }

    public float getPressure() {
        return pressure;
    }

    public List<NotePoint> getPoints() {
        return points;
    }

    /**
     * Does nothing if segments already exist. Points need at least two entries for the speed and
     * segment loops.
     */
    public void computeSegments() {
        if (CollectionUtil.isNotEmpty(segments)) {
            return;
        }
        float[] speeds = new float[points.size()];
        for (int i = 0; i < points.size() - 1; i++) {
            speeds[i] = computeSpeed(points.get(i), points.get(i + 1));
        }
        // With more than three points, the last speed is extrapolated. ratio compares the last two
        // distance/speed values, is clamped to 0.7–1.3 and becomes 1 when NaN. For example, values
        // of 20 and 10 give 2, which is clamped to 1.3, so the last speed is s_2/1.3.
        if (points.size() > 3) {
            float s_1 = speeds[points.size() - 3];
            float s_2 = speeds[points.size() - 2];
            float l_1 = GeometryUtils.distance(points.get(points.size() - 3), points.get(points.size() - 2));
            float l_2 = GeometryUtils.distance(points.get(points.size() - 2), points.get(points.size() - 1));
            float ratio = l_2 / s_2 / (l_1 / s_1);
            if (Float.isNaN(ratio)) {
                ratio = 1f;
            } else if (ratio > 1.3f) {
                ratio = 1.3f;
            } else if (ratio < 0.7f) {
                ratio = 0.7f;
            }
            speeds[points.size() - 1] = s_2 / ratio;
        } else {
            speeds[points.size() - 1] = speeds[points.size() - 2];
        }
        float[] clones = new float[points.size()];
        System.arraycopy(speeds, 0, clones, 0, points.size());
        Arrays.sort(clones);
        // Normalises by the mean of the two largest speeds rather than the single largest, so one
        // outlier does not flatten the rest. Values may therefore exceed 1 until they are clamped.
        float max = (clones[clones.length - 1] + clones[clones.length - 2]) / 2;
        //归一化
        for (int i = 0; i < speeds.length; i++) {
            speeds[i] = speeds[i] / max;
        }
        // Moves each neighbouring pair 60% of their gap toward each other, running left to right.
        // For example, 1.0 and 0.5 become 0.7 and 0.8.
        for (int i = 0; i < speeds.length - 1; i++) {
            float ratio = (speeds[i] - speeds[i + 1]) * 0.6f;
            speeds[i] = speeds[i] - ratio;
            speeds[i + 1] = speeds[i + 1] + ratio;
        }
        // Clamps speeds to 0.1–0.99, so each width lies between width + 0.01·pressure and width +
        // 0.9·pressure.
        for (int i = 0; i < speeds.length; i++) {
            if (speeds[i] < 0.1f) {
                speeds[i] = 0.1f;
            } else if (speeds[i] > 0.99f) {
                speeds[i] = 0.99f;
            }
        }
        segments = new ArrayList<StrokeSegment>();
        // New segments can change the outline, so any cached bounds is dropped.
        bounds = null;
        for (int i = 0; i < points.size() - 1; i++) {
            NotePoint start = points.get(i);
            NotePoint end = points.get(i + 1);
            // Faster points get thinner: with width 2, pressure 10 and normalised speed 0.5, the
            // result is 2 + 10·0.5 = 7.
            float startStrokeWidth = width + pressure * (1 - speeds[i]);
            float endStrokeWidth = width + pressure * (1 - speeds[i + 1]);
            StrokeSegment segment = new StrokeSegment();
            segment.setStartPoint(start);
            segment.setEndPoint(end);
            segment.setStartWidth(startStrokeWidth);
            segment.setEndWidth(endStrokeWidth);
            // The left curve, built with the start width, supplies the two start control points;
            // the right curve, built with the end width, supplies the two end control points.
            BezierHelper bezierHelper = new BezierHelper(start, end);
            PointF[] result = bezierHelper.getLeftCurve(startStrokeWidth);
            segment.setCtrlStart1(result[0]);
            segment.setCtrlStart2(result[1]);
            result = bezierHelper.getRightCurve(endStrokeWidth);
            segment.setCtrlEnd1(result[0]);
            segment.setCtrlEnd2(result[1]);
            segments.add(segment);
        }
    }

    public int getAlpha() {
        return alpha;
    }

    /**
     * Unset fields keep their defaults: speed 0, index 1, colour and alpha 0, and null points.
     */
    public static class Builder {
        public int color;
        public List<NotePoint> points;
        public float width;
        public float pressure;
        public float speed = 0;
        public int index = 1;
        public int alpha;

        public Builder() {

        }

        public Stroke build() {
            return new Stroke(color, points, width, pressure, speed, index, alpha);
        }

        public Builder setWidth(float width) {
            this.width = width;
            return this;
        }

        public Builder setIndex(int index) {
            this.index = index;
            return this;
        }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public Builder setSpeed(float speed) {
            this.speed = speed;
            return this;
        }

        public Builder setPressure(float pressure) {
            this.pressure = pressure;
            return this;
        }

        public Builder setPoints(List<NotePoint> points) {
            this.points = points;
            return this;
        }

        public Builder setAlpha(int alpha) {
            this.alpha = alpha;
            return this;
        }
    }

    /**
     * Keeps segments, so the next render only recomputes bounds and redraws the bitmap.
     */
    public void clearCache() {
        this.cache = null;
        this.bounds = null;
    }
}
