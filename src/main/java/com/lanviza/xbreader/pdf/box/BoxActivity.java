/*
 * Lets the user mark a rectangular crop box on one page image of a book and keeps it as the book's
 * left, top, right and bottom margins in bitmap pixels. onCreate loads the book and page, then
 * posts initPoints, which turns the stored margins into four corners in unzoomed view units.
 * PointTouchListener drags a corner or the whole box, moveAdjacentCorners keeps it rectangular,
 * and OverlayDrawListener redraws it over the zoomed PhotoView. saveCorners converts the corners
 * back to margins and persists them on pause and before preview. Page changes copy the current box
 * into the params and rebuild the corners on the new page.
 */
package com.lanviza.xbreader.pdf.box;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.base.BaseActivity;
import com.lanviza.xbreader.pdf.PreviewActivity;
import com.lanviza.xbreader.widget.photoview.PhotoView;

import app.note.BookFileHelper;
import app.note.GeometryUtils;
import app.pdf.core.BookData;
import app.storage.AppPaths;
import listener.OnDrawListener;

import java.util.ArrayList;
import java.util.List;

public class BoxActivity extends BaseActivity {

    /**
     * Corners in unzoomed view units, in the order top-left, top-right, bottom-right, bottom-left;
     * margin code reads 0 for left and top, 1 for right and 2 for bottom.
     */
    public ArrayList<PointF> points = new ArrayList<>();
    public Button toggleButton;

    public Bitmap pageBitmap;
    public PhotoView photoView;
    public BookData document;

    public int pageIndex;
    /**
     * Bitmap pixels per view unit, set by loadPage as bitmap width over screen width; multiplying
     * a point by it gives bitmap pixels.
     */
    public float scale = 1.0f;
    /**
     * Touch position of the last applied move, in view pixels; reset to 0 on up or cancel.
     */
    public float lastX;
    public float lastY;
    /**
     * The dragged corner, or a fresh box centre from centroid that is not in points; null when the
     * down touch missed both.
     */
    public PointF selectedPoint;

    private void initPoints() {
        loadPointsFromConfig();
    }

    private void goPrevPage(View sender) {
        if (pageIndex > 0) {
            pageIndex--;
            int w = pageBitmap.getWidth();
            int h = pageBitmap.getHeight();
            // Margins are taken from the old bitmap before loadPage replaces it, so the current
            // box carries over to the new page; they are only set here, not saved.
            int cropLeft = (int) (points.get(0).x * scale);
            int cropTop = (int) (points.get(0).y * scale);
            int cropRight = (int) (w - points.get(1).x * scale);
            int cropBottom = (int) (h - points.get(2).y * scale);
            document.getLayoutParams().setLeft(cropLeft);
            document.getLayoutParams().setRight(cropRight);
            document.getLayoutParams().setTop(cropTop);
            document.getLayoutParams().setBottom(cropBottom);
            loadPage(pageIndex);
            // Cleared first because loadPointsFromConfig appends four new corners.
            points.clear();
            // 加载裁剪的坐标
            loadPointsFromConfig();
        } else {
            showToast("已经是第一页了");
        }
    }

    private void goNextPage(View sender) {
        // Stops at index getColumnCount() - 1; the crop carry-over below matches goPrevPage.
        if (pageIndex < document.getColumnCount() - 1) {
            pageIndex++;
            int w = pageBitmap.getWidth();
            int h = pageBitmap.getHeight();
            int cropLeft = (int) (points.get(0).x * scale);
            int cropTop = (int) (points.get(0).y * scale);
            int cropRight = (int) (w - points.get(1).x * scale);
            int cropBottom = (int) (h - points.get(2).y * scale);
            document.getLayoutParams().setLeft(cropLeft);
            document.getLayoutParams().setRight(cropRight);
            document.getLayoutParams().setTop(cropTop);
            document.getLayoutParams().setBottom(cropBottom);
            loadPage(pageIndex);
            points.clear();
            // 加载裁剪的坐标
            loadPointsFromConfig();
        } else {
            showToast("已经是最后一页了");
        }
    }

    private void openPreview(View sender) {
        // Persists the box first so the stored margins match what the user sees before the preview
        // starts.
        saveCorners();

        Intent intent = new Intent(this, PreviewActivity.class);
        intent.putExtra("PDF", this.document.getBookKey());
        intent.putExtra("PDF_PAGE", pageIndex);
        startActivity(intent);
    }


    public class OverlayDrawListener implements OnDrawListener {
        @Override
        public void onDraw(Canvas canvas) {
            // Nothing is drawn until the view has a display rect, since every corner is placed
            // relative to it.
            RectF rect = photoView.getDisplayRect();
            if (rect == null)
                return;
            drawPolygon(canvas);
        }
    }

    public class PointTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean handle = false;
            switch (event.getAction()) {
                // A down touch is claimed only when it lands near a corner or the centre;
                // returning false otherwise leaves the event to the PhotoView itself.
                case MotionEvent.ACTION_DOWN:
                    v.getParent();
                    selectedPoint = findNearestPoint(event.getX(), event.getY());
                    if (selectedPoint != null) {
                        lastX = event.getX();
                        lastY = event.getY();
                        handle = true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (selectedPoint != null) {
                        // Offsets are measured from the previous move event, not from the first
                        // touch, in unzoomed units; the remainder carries into the next move.
                        float scale = photoView.getScale();
                        // With zoom 2 and a 5-pixel move, offsetX is 2 and lastX advances by 4,
                        // leaving 1 pixel for the next move.
                        int offsetX = (int) ((event.getX() - lastX) / scale);
                        int offsetY = (int) ((event.getY() - lastY) / scale);
                        movePoint(selectedPoint, offsetX, offsetY);
                        moveAdjacentCorners(offsetX, offsetY);
                        lastX += offsetX * scale;
                        lastY += offsetY * scale;
                        handle = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Up and cancel are always claimed and trigger a redraw, but selectedPoint
                    // keeps its value until the next down.
                    lastX = 0;
                    lastY = 0;
                    handle = true;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    lastX = 0;
                    lastY = 0;
                    handle = true;
                    break;
            }
            if (handle) v.invalidate();
            return handle;
        }
    }


    public final void drawPolygon(Canvas canvas) {
        // At least three corners are needed for a closed outline.
        if (points.size() < 3)
            return;
        // 已经设置了裁剪的信息，那么就要显示
        if (!document.getLayoutParams().isBorderEnabled())
            return;

        List<PointF> points = this.points;
        int color = Color.argb(255, 220, 20, 60);
        RectF rect = photoView.getDisplayRect();
        float scale = photoView.getScale();

        // 绘制线段
        Path path = new Path();
        PointF p = toViewCoords(points.get(0), rect, scale);
        path.moveTo(p.x, p.y);
        for (int i = 1; i < points.size(); i++) {
            p = toViewCoords(points.get(i), rect, scale);
            path.lineTo(p.x, p.y);
        }
        // Closing segment back to corner 0.
        p = toViewCoords(points.get(0), rect, scale);
        path.lineTo(p.x, p.y);
        Paint p2 = new Paint();
        p2.setAntiAlias(true);
        p2.setColor(color);
        p2.setStyle(Paint.Style.STROKE);
        p2.setStrokeWidth(AppPaths.scaleDimension(1f));
        canvas.drawPath(path, p2);

        // 绘制点
        p2.setStyle(Paint.Style.FILL);
        for (PointF p0 : points) {
            PointF p3 = toViewCoords(p0, rect, scale);
            // Corners are filled circles of radius 8 scaled by AppPaths.scaleDimension, in the
            // outline colour.
            canvas.drawCircle(p3.x, p3.y, AppPaths.scaleDimension(8f), p2);
        }
    }

    /**
     * Maps an unzoomed point into the zoomed view: point (100, 50) with zoom 2 and rect top-left
     * (-40, 10) lands at (160, 110).
     */
    public final PointF toViewCoords(PointF p, RectF rect, float scale) {
        PointF r = new PointF();
        r.x = p.x * scale + rect.left;
        r.y = p.y * scale + rect.top;
        return r;
    }

    /**
     * Returns the middle of the points' bounding box, not their average: corners (0,0), (10,0),
     * (10,4), (0,4) give (5, 2).
     */
    public final PointF centroid(List<PointF> points) {
        float minX = Float.MAX_VALUE;
        float maxX = Float.MIN_VALUE;
        float minY = Float.MAX_VALUE;
        float maxY = Float.MIN_VALUE;

        for (PointF point : points) {
            if (minX > point.x) {
                minX = point.x;
            }
            if (maxX < point.x) {
                maxX = point.x;
            }
            if (minY > point.y) {
                minY = point.y;
            }
            if (maxY < point.y) {
                maxY = point.y;
            }
        }

        return new PointF((minX + maxX) / 2, (minY + maxY) / 2);
    }

    /**
     * Works in zoomed pixels relative to the display rect; returns the first corner in list order
     * within 30 scaled units, which is not necessarily the closest, and only then tries the box
     * centre.
     */
    public PointF findNearestPoint(float x, float y) {
        RectF rect = photoView.getDisplayRect();
        float scale = photoView.getScale();

        // 找到距离一个顶点最近的，没有找到就找中心点
        x -= rect.left;
        y -= rect.top;
        for (PointF p0 : this.points) {
            // The distance is truncated to int before the threshold test.
            int d = (int) GeometryUtils.distance(new PointF(x, y), new PointF(p0.x * scale, p0.y * scale));
            if (d < AppPaths.scaleDimension(30f)) {
                return p0;
            }
        }

        // 找到中心点
        PointF p = centroid(this.points);
        int d = (int) GeometryUtils.distance(new PointF(x, y), new PointF(p.x * scale, p.y * scale));
        if (d < AppPaths.scaleDimension(30f)) {
            return p;
        }

        return null;
    }

    /**
     * Keeps the quad a rectangle. A corner shares its y with its horizontal neighbour and its x
     * with its vertical neighbour. For example, dragging 0 moves 1 vertically and 3 horizontally.
     * Fewer than four points move nothing; the centre, which is not in the list, moves all four.
     */
    public final void moveAdjacentCorners(int dx, int dy) {
        if (points.size() < 4)
            return;

        List<PointF> points = this.points;
        int index = points.indexOf(selectedPoint);
        if (index == 0) {
            movePoint(points.get(1), 0, dy);
            movePoint(points.get(3), dx, 0);
        } else if (index == 1) {
            movePoint(points.get(0), 0, dy);
            movePoint(points.get(2), dx, 0);
        } else if (index == 2) {
            movePoint(points.get(1), dx, 0);
            movePoint(points.get(3), 0, dy);
        } else if (index == 3) {
            movePoint(points.get(2), 0, dy);
            movePoint(points.get(0), dx, 0);
        } else if (index == -1) {
            for (PointF point : points) {
                movePoint(point, dx, dy);
            }
        }
    }

    /**
     * Adds the offset, then clamps each axis to 0 through the view width or height, so a corner
     * stopped at an edge drops the excess; neighbours moved by moveAdjacentCorners are clamped on
     * their own, so a clamped drag can leave the box out of square.
     */
    public final void movePoint(PointF point, int x, int y) {
        // 新的坐标不能超过最大区间
        point.x += x;
        if (point.x < 0) {
            point.x = 0;
        }
        if (point.x > photoView.getWidth()) {
            point.x = photoView.getWidth();
        }
        point.y += y;
        if (point.y < 0)
            point.y = 0;
        if (point.y > photoView.getHeight()) {
            point.y = photoView.getHeight();
        }
    }

    /**
     * Flips whether the box is shown, sets the button label to match the new state, and redraws so
     * drawPolygon shows or hides the outline.
     */
    public final void toggleEnabled(View v) {
        document.getLayoutParams().setBorderEnabled(!document.getLayoutParams().isBorderEnabled());
        if (document.getLayoutParams().isBorderEnabled()) {
            toggleButton.setText("禁用");
        } else {
            toggleButton.setText("启用");
        }
        photoView.invalidate();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving here keeps the margins when the user leaves the screen.
        saveCorners();
    }

    /**
     * Converts the corners to margins measured inward from each bitmap edge, reading only points
     * 0, 1 and 2. With scale 1.5, bitmap width 1500 and corner 1 at x 900, the right margin is
     * 1500 - 1350 = 150.
     */
    public final void saveCorners() {
        int w = pageBitmap.getWidth();
        int h = pageBitmap.getHeight();
        int cropLeft = (int) (points.get(0).x * scale);
        int cropTop = (int) (points.get(0).y * scale);
        int cropRight = (int) (w - points.get(1).x * scale);
        int cropBottom = (int) (h - points.get(2).y * scale);
        document.getLayoutParams().setLeft(cropLeft);
        document.getLayoutParams().setRight(cropRight);
        document.getLayoutParams().setTop(cropTop);
        document.getLayoutParams().setBottom(cropBottom);
        // In this class only saveCorners calls saveParams; page changes just set the params.
        document.saveParams();
    }

    public final void loadPointsFromConfig() {
        // 原始图片存在的坐标
        int cropL = document.getLayoutParams().getLeft();
        // A stored margin of 0 is treated as unset and replaced by 30 pixels, so a margin saved as
        // 0 reloads as 30.
        if (cropL == 0) {
            cropL = 30;
        }
        int cropR = document.getLayoutParams().getRight();
        if (cropR == 0) {
            cropR = 30;
        }
        int cropT = document.getLayoutParams().getTop();
        if (cropT == 0) {
            cropT = 30;
        }
        int cropB = document.getLayoutParams().getBottom();
        if (cropB == 0) {
            cropB = 30;
        }

        int w = pageBitmap.getWidth();
        int h = pageBitmap.getHeight();

        // 添加坐标到缩小到视图后的坐标
        points.add(new PointF(cropL / scale, cropT / scale));
        points.add(new PointF((w - cropR) / scale, cropT / scale));
        points.add(new PointF((w - cropR) / scale, (h - cropB) / scale));
        points.add(new PointF(cropL / scale, (h - cropB) / scale));

        photoView.invalidate();
    }

    public final void loadPage(int pageIndex) {
        // The page image path comes from BookFileHelper.ensurePageImage; pageBitmap is replaced
        // before scale is recomputed, so margins derived after this call use the new page's size.
        String res = BookFileHelper.ensurePageImage(document, pageIndex);
        pageBitmap = BitmapFactory.decodeFile(res);
        BitmapDrawable bd = new BitmapDrawable(pageBitmap);
        photoView.setImageDrawable(bd);

        // photo view的宽度占满整个屏幕
        scale = pageBitmap.getWidth() / (float) AppPaths.getScreenWidth();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyStatusBarStyle();
        setContentView(R.layout.c);

        Intent i = getIntent();
        String pdf = i.getStringExtra("PDF");
        document = BookFileHelper.loadBookInfo(pdf);
        // Falls back to page index 2 when the intent has no page extra.
        pageIndex = i.getIntExtra("PDF_PAGE", 2);

        photoView = findViewById(R.id.P3);

        photoView.setOnDrawListener(new OverlayDrawListener());
        // The touch listener edits the same points the draw listener renders, and both read the
        // PhotoView's current zoom and display rect.
        photoView.setOnTouchListener(new PointTouchListener());

        // 加载当前页
        loadPage(pageIndex);

        // 加载坐标的点
        photoView.post(this::initPoints);

        // 点击之后显示出轮廓
        toggleButton = findViewById(R.id.C);
        toggleButton.setOnClickListener(this::toggleEnabled);
        // The label is set from the stored flag the same way toggleEnabled sets it after each tap.
        if (document.getLayoutParams().isBorderEnabled()) {
            toggleButton.setText("禁用");
        } else {
            toggleButton.setText("启用");
        }

        View v1 = findViewById(R.id.W3);
        v1.setOnClickListener(this::goPrevPage);
        View v2 = findViewById(R.id.G2);
        v2.setOnClickListener(this::goNextPage);

        View pv = findViewById(R.id.X3);
        pv.setOnClickListener(this::openPreview);
    }
}
