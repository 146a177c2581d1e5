/*
 * Draws text annotations over stacked page bitmaps and records tap targets for their handles.
 * drawPage clears markers, stacks pages the same way as the page renderer, and for each annotation
 * from document.getMarks asks buildSpans for one rectangle per text line. Spans are cached per
 * annotation in an LruMap and rebuilt when the page, scale or crop changes. drawSpan picks a
 * drawing style by annotation type. Only type 3 gets a handle from drawHandle, whose center and
 * note are stored in markers so that hitTest can match a touch point against them.
 */
package pdf.render;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import app.util.CollectionUtil;
import app.note.GeometryUtils;
import app.note.Pair;

import app.pdf.core.BookData;
import app.pdf.core.PageLayout;
import app.pdf.core.TextRegion;

import app.render.Annotation;
import app.render.LruMap;

import app.storage.AppPaths;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class HighlightLayer {
    public BookData document;
    /**
     * Pairs of a handle center Point and the annotation's note, refilled on every drawPage pass.
     */
    public List markers = new ArrayList();
    /**
     * Annotation to its list of HighlightSpan; entries are checked against the page before reuse
     * in buildSpans.
     */
    public LruMap cache;

    public HighlightLayer(BookData document) {
        cache = new LruMap(20, 0.9F, 16);
        this.document = document;
    }

    /**
     * y is the canvas offset of the page's top. Each span y coordinate subtracts the page's
     * getCropTop() value, the same amount drawPage removes from every page's height.
     */
    public final void drawSpan(Canvas c, HighlightSpan span, int y) {
        int color = span.annotation.getColor();
        android.graphics.Paint p = new android.graphics.Paint();
        p.setColor(color);
        android.graphics.Rect r = span.rect;
        // One scaled unit below the span's bottom, in canvas coordinates.
        int lineY = (y + r.bottom - span.page.getCropTop()) + Math.round(AppPaths.getDimensionValueE());
        p.setStrokeWidth(Math.round(1.0F * AppPaths.getDimensionValueE()));
        // Types 1 and 3 draw a straight line one unit below the span; type 3 also gets a handle in
        // drawPage.
        if (span.annotation.getType() == 1 || span.annotation.getType() == 3) {
            c.drawLine(r.left, lineY, r.right, lineY, p);
        } else if (span.annotation.getType() == 4) {
            int ty = (y + span.rect.top) - span.page.getCropTop();
            int by = (y + span.rect.bottom) - span.page.getCropTop();
            p.setColor(color);
            p.setAlpha(100);
            float pad = AppPaths.getDimensionValueE();
            c.drawRect(new RectF(r.left - pad, ty - pad, r.right + pad, by + pad), p);
        } else if (span.annotation.getType() == 2) {
            p.setStyle(Paint.Style.STROKE);
            android.graphics.Path path = new Path();
            path.moveTo(r.left, lineY);
            lineY += Math.round(AppPaths.getDimensionValueE());
            int waveHeight = Math.round(AppPaths.scaleDimension(1.0F));
            int index = 0;
            for (int x = r.left; x < r.right; x += waveHeight * 2) {
                if (index % 2 == 0) {
                    path.lineTo(x, lineY);
                } else {
                    path.lineTo(x, lineY - waveHeight);
                }
                index++;
            }
            c.drawPath(path, p);
        }
    }

    /**
     * Draws a colored oval, 12 units wide and about 8.4 tall, centered on the span's right end. It
     * adds three white dots 3 units apart, then records that center for hitTest.
     */
    public final void drawHandle(Canvas c, HighlightSpan span, int y) {
        Paint p = new Paint();
        p.setColor(span.annotation.getColor());
        Rect rect = span.rect;
        int lineY = y + rect.bottom - span.page.getCropTop() + Math.round(AppPaths.getDimensionValueE());
        c.drawOval(new RectF(rect.right - Math.round(AppPaths.getDimensionValueE() * 6),
                        (float) (lineY - Math.round(AppPaths.getDimensionValueE() * 4.2)),
                        rect.right + Math.round(AppPaths.getDimensionValueE() * 6),
                        (float) (lineY + Math.round(AppPaths.getDimensionValueE() * 4.2))),
                p);

        p.setColor(Color.WHITE);
        p.setStrokeWidth(AppPaths.getDimensionValueE());
        c.drawCircle(rect.right - Math.round(AppPaths.getDimensionValueE() * 3), lineY,
                AppPaths.getDimensionValueE() * 1, p);
        c.drawCircle(rect.right, lineY,
                AppPaths.getDimensionValueE() * 1, p);
        c.drawCircle(rect.right + Math.round(AppPaths.getDimensionValueE() * 3), lineY,
                AppPaths.getDimensionValueE() * 1, p);

        // Added on every draw, so markers stays in step with what is on screen only because
        // drawPage clears it first.
        markers.add(new Pair(new Point(rect.right, lineY), span.annotation.getNote()));
    }

    /**
     * Returns one span per text line, from the annotation's start line to its end line, in bitmap
     * coordinates. Returns null when the page has no layout, no columns or no rects. The key is
     * the annotation alone, so cached spans are reused only while their page, scale and crop
     * still match.
     */
    public final List buildSpans(PageBitmap page, Annotation annotation) {
        // A cached empty list is not reused; it is rebuilt each time.
        List spans = (List) cache.get(annotation);

        if (CollectionUtil.isNotEmpty(spans)) {
            HighlightSpan first = (HighlightSpan) spans.get(0);

            if (first.page == page && first.scale == page.getScale()
                    && first.cropLeft == page.getCropLeft()) {
                return spans;
            }
        }

        PageLayout text = page.getPageText();

        if (text == null) {
            return null;
        }

        if (CollectionUtil.isEmpty(text.getColumns())) {
            return null;
        }

        // Each TextRegion in getColumns() is treated as one text line, and its index orders the
        // lines.
        int lineCount = text.getColumns().size();
        Rect spanLeft = null;
        Rect spanRight = null;
        int spanLeftIndex = -1;
        int spanRightIndex = -1;
        List lines = text.getColumns();

        if (CollectionUtil.isEmpty(lines)) {
            return null;
        }

        // We check if annotation rect perfectly match line rect.
        for (int i = 0; i < lineCount; i++) {
            TextRegion line = (TextRegion) lines.get(i);
            boolean found = false;

            // A start match needs equal left and top; an end match needs rect.top equal to the
            // annotation bottom and equal right. The loop stops only when both are found in the
            // same line's pass.
            for (Rect rect : (List<Rect>) line.getRects()) {
                if (rect.left == annotation.getLeft() && rect.top == annotation.getTop()) {
                    spanLeftIndex = i;
                    spanLeft = rect;
                }

                if (rect.top == annotation.getBottom() && rect.right == annotation.getRight()) {
                    spanRightIndex = i;
                    spanRight = rect;
                }

                if (spanLeft != null && spanRight != null) {
                    found = true;
                    break;
                }
            }

            if (found) {
                break;
            }
        }

        // Those are the rect don't match the line layout.
        if (spanLeft == null) {
            // Containment pass for the start: first rect, in line order, that holds the
            // annotation's left-top point.
            for (int i = 0; i < lineCount; i++) {
                TextRegion line = (TextRegion) lines.get(i);
                boolean found = false;

                for (Rect rect : (List<Rect>) line.getRects()) {
                    if (rect.left <= annotation.getLeft() && rect.right >= annotation.getLeft()
                            && rect.top <= annotation.getTop() && rect.bottom >= annotation.getTop()) {
                        spanLeftIndex = i;
                        spanLeft = rect;
                        found = true;
                        break;
                    }
                }

                if (found) {
                    break;
                }
            }
        }

        // Nearest pass for the start: the rect whose left-top corner is closest to the
        // annotation's left-top. It returns null only when no line has any rect.
        if (spanLeft == null) {
            int dis = Integer.MAX_VALUE;

            for (int i = 0; i < lineCount; i++) {
                for (Rect r : (List<Rect>) ((TextRegion) lines.get(i)).getRects()) {
                    int v = GeometryUtils.distance(new Point(r.left, r.top),
                            new Point(annotation.getLeft(), annotation.getTop()));

                    if (v < dis) {
                        spanLeft = r;
                        spanLeftIndex = i;
                        dis = v;
                    }
                }
            }

            if (spanLeft == null) {
                return null;
            }
        }

        // End passes mirror the start passes, using the annotation's right-bottom point and each
        // rect's right-top corner.
        if (spanRight == null) {
            for (int i = 0; i < lineCount; i++) {
                TextRegion line = (TextRegion) lines.get(i);
                boolean found = false;

                for (Rect rect : (List<Rect>) line.getRects()) {
                    if (rect.left <= annotation.getRight() && rect.right >= annotation.getRight()
                            && rect.top <= annotation.getBottom() && rect.bottom >= annotation.getBottom()) {
                        spanRightIndex = i;
                        spanRight = rect;
                        found = true;
                        break;
                    }
                }

                if (found) {
                    break;
                }
            }
        }

        if (spanRight == null) {
            int dis = Integer.MAX_VALUE;

            for (int i = 0; i < lineCount; i++) {
                for (Rect r : (List<Rect>) ((TextRegion) lines.get(i)).getRects()) {
                    int v = GeometryUtils.distance(new Point(r.right, r.top),
                            new Point(annotation.getRight(), annotation.getBottom()));

                    if (v < dis) {
                        spanRight = r;
                        spanRightIndex = i;
                        dis = v;
                    }
                }
            }

            if (spanRight == null) {
                return null;
            }
        }

        spans = new ArrayList();
        float scale = page.getScale();
        // If the end line index is below the start line index, no span is built and an empty list
        // is cached and returned.
        for (int i = spanLeftIndex; i <= spanRightIndex; i++) {
            // Middle lines run from their first rect to their last rect; only the start and end
            // lines use the matched rects.
            Rect left = i == spanLeftIndex ? spanLeft : (Rect) ((TextRegion) lines.get(i)).getRects().get(0);
            Rect right = i == spanRightIndex ?
                    spanRight : (Rect) ((TextRegion) lines.get(i)).getRects().get(((TextRegion) lines.get(i)).getRects().size() - 1);
            // Example: left.left 300, getCropLeft() 100, scale 2 gives 100. Only x subtracts the
            // crop; y is divided by scale alone, and drawSpan later subtracts getCropTop().
            android.graphics.Rect rect = new android.graphics.Rect((int) ((left.left - page.getCropLeft()) / scale),
                    (int) (left.top / scale),
                    (int) ((right.right - page.getCropLeft()) / scale),
                    (int) (right.bottom / scale));
            HighlightSpan span = new HighlightSpan();
            span.annotation = annotation;
            span.rect = rect;
            span.page = page;
            span.scale = scale;
            span.cropLeft = page.getCropLeft();
            spans.add(span);
        }

        cache.put(annotation, spans);

        return spans;
    }

    /**
     * Returns the first marker whose handle center lies within a square of 10 units on each side
     * of the point, or null.
     */
    public Pair hitTest(int x, int y) {
        if (CollectionUtil.isEmpty(markers)) {
            return null;
        }

        int buffer = (int) (AppPaths.getDimensionValueE() * 10);

        for (int i = 0; i < markers.size(); i++) {
            Point p = (Point) ((Pair) markers.get(i)).getFirst();

            if (x >= p.x - buffer
                    && x <= p.x + buffer
                    && y >= p.y - buffer
                    && y <= p.y + buffer) {
                return (Pair) markers.get(i);
            }
        }

        return null;
    }

    /**
     * Pages are stacked from the top. Each takes bitmapHeight minus getCropTop(), clipped to
     * the canvas height still left. Example: canvas 1000, y 800, height 500, value 100 gives 400,
     * which is over 200, so y advances 200. Markers are cleared first so hitTest sees only this
     * pass.
     */
    public void drawPage(Canvas canvas, LinkedList pages) {
        // Pages are clipped to this height, matching the stacking in the page renderer.
        int height = canvas.getHeight();
        markers.clear();
        int y = 0;

        for (Object p : pages) {
            PageBitmap page = (PageBitmap) p;
            int leaveHeight = height - y;
            int pageBottom = page.getBitmapHeight();

            if (pageBottom - page.getCropTop() > leaveHeight) {
                pageBottom = leaveHeight + page.getCropTop();
            }

            // Marks are looked up by page index from the document on every pass; only the span
            // geometry is cached.
            List annotations = document.getMarks(page.getPageIndex());

            if (CollectionUtil.isNotEmpty(annotations)) {
                for (Object obj : annotations) {
                    Annotation annotation = (Annotation) obj;
                    List spans = buildSpans(page, annotation);

                    if (CollectionUtil.isEmpty(spans)) {
                        continue;
                    }

                    for (Object object : spans) {
                        drawSpan(canvas, (HighlightSpan) object, y);
                    }

                    // The handle sits at the right end of the last span, the end line of the
                    // annotation.
                    if (annotation.getType() == 3) {
                        drawHandle(canvas, (HighlightSpan) spans.get(spans.size() - 1), y);
                    }
                }
            }

            y += (pageBottom - page.getCropTop());
        }
    }

    /**
     * One line's rectangle of an annotation, in page bitmap coordinates before the canvas y offset
     * is added.
     */
    public class HighlightSpan {
        public PageBitmap page;

        public Annotation annotation;

        public Rect rect;

        /**
         * scale and cropLeft record the page values used to build this span; buildSpans compares
         * them to decide whether a cached list still fits.
         */
        double scale;

        double cropLeft;
    }
}
