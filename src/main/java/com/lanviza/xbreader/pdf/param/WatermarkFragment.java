/*
 * Lets the user mark a rectangular region and place a draggable marker on a rendered page, then
 * saves both into a watermark record stored with the document's layout parameters. onCreateView
 * binds the controls, reuses the first stored watermark record or creates a new one, and posts
 * initWatermark to run once the view has a size. initWatermark loads the page bitmap, derives the
 * bitmap-to-view scale and builds the four corner points. TouchHandler edits the points and marker
 * in unzoomed view units, DrawListener maps them to the screen with the PhotoView zoom, and
 * saveSettings multiplies them by scale into bitmap pixels on pause and before previews.
 */
package com.lanviza.xbreader.pdf.param;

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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import android.widget.Switch;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.pdf.PreviewActivity;
import com.lanviza.xbreader.pdf.core.CV;
import com.lanviza.xbreader.pdf.watermark.PreviewRemoveWatermarkActivity;
import com.lanviza.xbreader.pdf.watermark.WatermarkListActivity;
import com.lanviza.xbreader.widget.InputNumberView;
import com.lanviza.xbreader.widget.photoview.PhotoView;

import analytics.ApiClient;

import app.storage.AppPaths;

import app.note.BitmapWriter;
import app.note.BookFileHelper;
import app.note.GeometryUtils;
import app.util.CollectionUtil;

import listener.OnDrawListener;

import app.pdf.core.BookData;
import app.pdf.core.ReadProgress;

import java.util.ArrayList;
import java.util.List;

import app.thread.ThreadUtils;

public class WatermarkFragment extends ParamFragment {
    public View rootView;

    /**
     * Document whose layout parameters hold the watermark list; assigned in onCreateView before
     * any listener can use it.
     */
    public BookData document;
    public int pageIndex;
    public PhotoView photoView;
    public Bitmap pageBitmap;
    public Bitmap blurredBitmap;
    public String blurPath;
    public Bitmap watermarkBitmap;
    /**
     * Rectangle corners in unzoomed view units, in the order top-left, top-right, bottom-right,
     * bottom-left as built by initWatermark; moveSelectedCorners and saveSettings rely on this
     * order.
     */
    public ArrayList<PointF> points = new ArrayList<>();
    /**
     * Set only at the end of initWatermark; saveSettings and the navigation and preview handlers
     * do nothing until then, because points and scale are not yet valid.
     */
    public boolean ready = false;
    /**
     * Bitmap pixels per unzoomed view unit, recomputed by loadPage; multiplying a view-unit
     * coordinate by it gives a page-bitmap pixel.
     */
    public float scale = 1.0f;
    /**
     * Marker position in unzoomed view units; it is saved without scaling, unlike the corner
     * points.
     */
    public PointF watermarkPos = new PointF();
    public Switch watermarkSwitch;
    public Switch borderSwitch;
    public Switch nightSwitch;
    public InputNumberView valueInput;
    public Paint paint = new Paint();
    /**
     * Red channel of the blurred-page pixel under the marker, saved as the brightness value.
     */
    public int red;

    /**
     * Draws the overlay after PhotoView draws the page; it draws nothing while the watermark list
     * is empty, so turning the watermark switch off hides both the border and the marker.
     */
    public class DrawListener implements OnDrawListener {
        @Override
        public void onDraw(Canvas canvas) {
            if (CollectionUtil.isEmpty(document.getLayoutParams().getWatermarks())) return;
            if (photoView.getDisplayRect() == null) return;
            if (borderSwitch.isChecked()) drawBorder(canvas);
            drawWatermarkImage(canvas);
        }
    }

    /**
     * Either an element of points, so that moving it edits the rectangle in place, or a new PointF
     * equal to the rectangle's center.
     */
    public PointF selectedPoint;
    public float lastTouchX;
    public float lastTouchY;
    public boolean draggingWatermark = false;
    public boolean draggingPoint = false;

    // 处理触摸事件
    public class TouchHandler implements View.OnTouchListener {
        /**
         * Returns true only while a marker or point drag is active, which consumes the event so
         * PhotoView does not also pan or zoom; other touches fall through to PhotoView.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean isInteraction = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    ViewParent parent = v.getParent();
                    // The marker handle is tested before the corners, so when the two overlap the
                    // marker wins.
                    if (isNearHandle(event.getX(), event.getY())) {
                        isInteraction = true;
                        // Stops an enclosing scrolling parent from taking over the gesture while
                        // the marker is dragged.
                        if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                        lastTouchX = event.getX();
                        lastTouchY = event.getY();
                        draggingWatermark = true;
                    } else if (borderSwitch.isChecked()) {
                        selectedPoint = findSelectedPoint(event.getX(), event.getY());
                        if (selectedPoint != null) {
                            isInteraction = true;
                            lastTouchX = event.getX();
                            lastTouchY = event.getY();
                            draggingPoint = true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (draggingWatermark) {
                        // 获取触摸移动的增量值
                        isInteraction = true;
                        float deltaX = event.getX() - lastTouchX;
                        float deltaY = event.getY() - lastTouchY;
                        // 更新水印位置
                        float scale = photoView.getScale();
                        // Dividing by the zoom keeps the marker under the finger: at zoom 2, a 10
                        // px finger move shifts the stored position by 5 units, which redraws as
                        // 10 px.
                        watermarkPos.x += deltaX / scale;
                        watermarkPos.y += deltaY / scale;
                        // 更新上一次触摸的位置
                        lastTouchX = event.getX();
                        lastTouchY = event.getY();
                        updateBackgroundColor();
                    } else if (selectedPoint != null && borderSwitch.isChecked()) {
                        isInteraction = true;
                        float zoom = photoView.getScale();
                        // True only when the center handle was picked, so a center drag moves the
                        // whole rectangle and a corner drag reshapes it.
                        if (isNearCenter(selectedPoint)) {
                            translatePolygon(selectedPoint, (event.getX() - lastTouchX) / zoom, (event.getY() - lastTouchY) / zoom);
                            // 更新上一次触摸的位置
                            lastTouchX = event.getX();
                            lastTouchY = event.getY();
                        } else {
                            // Corner moves are truncated to whole view units, while center drags
                            // keep the float delta.
                            int deltaX = (int) ((event.getX() - lastTouchX) / zoom);
                            int deltaY = (int) ((event.getY() - lastTouchY) / zoom);
                            // 更新选中点的位置
                            movePoint(selectedPoint, deltaX, deltaY);
                            moveSelectedCorners(deltaX, deltaY);
                            // 更新上一次触摸的位置
                            lastTouchX += deltaX * zoom;
                            lastTouchY += deltaY * zoom;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (draggingWatermark) {
                        isInteraction = true;
                        // 重置触摸状态
                        draggingWatermark = false;
                        lastTouchX = 0;
                        lastTouchY = 0;
                    } else if (draggingPoint) {
                        isInteraction = true;
                        // 重置触摸状态
                        draggingPoint = false;
                        lastTouchX = 0;
                        lastTouchY = 0;
                    }
                    break;
            }
            // Redraws the PhotoView so the overlay follows the finger.
            if (isInteraction) v.invalidate();
            return isInteraction;
        }
    }

    /**
     * Keeps the rectangle axis-aligned by moving the two corners that share an edge with the
     * dragged one. Dragging corner 0 (top-left) moves corner 1 vertically and corner 3
     * horizontally. A center point has index -1 and changes nothing.
     */
    private void moveSelectedCorners(int deltaX, int deltaY) {
        if (points.size() < 4) return;
        List<PointF> polygon = points;
        // 相对移动顶点
        int index = polygon.indexOf(selectedPoint);
        if (index == 0) {
            movePoint(polygon.get(1), 0, deltaY);
            movePoint(polygon.get(3), deltaX, 0);
        } else if (index == 1) {
            movePoint(polygon.get(0), 0, deltaY);
            movePoint(polygon.get(2), deltaX, 0);
        } else if (index == 2) {
            movePoint(polygon.get(1), deltaX, 0);
            movePoint(polygon.get(3), 0, deltaY);
        } else if (index == 3) {
            movePoint(polygon.get(2), 0, deltaY);
            movePoint(polygon.get(0), deltaX, 0);
        }
    }

    /**
     * Moves all corners by the same delta, one axis at a time. A move along an axis is skipped
     * entirely if the bounding box would leave 0 to the view's width or height, so the rectangle
     * stops at the edge instead of being squashed.
     */
    private void translatePolygon(PointF selected, float deltaX, float deltaY) {
        if (points.size() < 4) return;
        List<PointF> polygon = points;
        if (polygon == null) return;  // 确保多边形顶点列表存在
        RectF boundingBox = boundsOf(polygon);
        if (boundingBox.left + deltaX >= 0 && boundingBox.right + deltaX <= photoView.getWidth()) {// 限制在边框内
            // 平移 x 轴
            for (PointF p : polygon) {
                p.x += deltaX;  // 平移所有顶点
            }
            // The selected center is a separate object from the corners, so it is shifted as well;
            // otherwise the next event's isNearCenter check would fail once the real center moved
            // more than one unit.
            selected.x += deltaX;
        }
        if (boundingBox.top + deltaY >= 0 && boundingBox.bottom + deltaY <= photoView.getHeight()) {// 限制在边框内
            // 平移 y 轴
            for (PointF p : polygon) {
                p.y += deltaY;  // 平移所有顶点
            }
            selected.y += deltaY;
        }
    }

    /**
     * Draws the closed outline, a dot on each corner and a larger dot on the center, all mapped
     * through toScreen with the current display rect and zoom.
     */
    private void drawBorder(Canvas canvas) {
        if (points.size() < 4) return;
        List<PointF> polygon = points;
        int borderColor = Color.argb(255, 220, 20, 60);
        RectF displayRect = photoView.getDisplayRect();
        float zoom = photoView.getScale();
        //绘制边界
        Path path = new Path();
        PointF start = toScreen(polygon.get(0), displayRect, zoom);
        path.moveTo(start.x, start.y); // 使用moveTo()方法移动到第一个点
        for (int i = 1; i < polygon.size(); i++) {
            PointF point = toScreen(polygon.get(i), displayRect, zoom);
            path.lineTo(point.x, point.y); // 使用lineTo()方法绘制多条线段
        }
        path.lineTo(start.x, start.y); // 闭合图形
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(borderColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(AppPaths.scaleDimension(1));
        canvas.drawPath(path, paint);
        //绘制顶点和中心点
        paint.setStyle(Paint.Style.FILL);
        for (PointF point : polygon) {
            PointF pt = toScreen(point, displayRect, zoom);
            canvas.drawCircle(pt.x, pt.y, AppPaths.scaleDimension(6), paint);
        }
        PointF center = toScreen(centerOf(polygon), displayRect, zoom);
        canvas.drawCircle(center.x, center.y, AppPaths.scaleDimension(8), paint);
    }

    /**
     * The marker bitmap is drawn at its natural size regardless of zoom; only its position follows
     * the zoom.
     */
    private void drawWatermarkImage(Canvas canvas) {
        if (watermarkBitmap == null) return;
        RectF displayRect = photoView.getDisplayRect();
        float zoom = photoView.getScale();
        // 获取屏幕上缩放后的水印位置
        float drawnWatermarkX = displayRect.left + watermarkPos.x * zoom;
        // The marker is drawn 30 scaled units above its stored point; isNearHandle offsets its hit
        // center to match.
        float drawnWatermarkY = displayRect.top + watermarkPos.y * zoom - AppPaths.scaleDimension(30);
        // 绘制水印图像
        canvas.drawBitmap(watermarkBitmap, drawnWatermarkX, drawnWatermarkY, paint);
    }

    /**
     * Axis-aligned bounding box of the points, used by translatePolygon for its edge limits.
     */
    private RectF boundsOf(List<PointF> polygon) {
        float minX = Float.MAX_VALUE;
        float maxX = Float.MIN_VALUE;
        float minY = Float.MAX_VALUE;
        float maxY = Float.MIN_VALUE;
        for (PointF point : polygon) {
            if (minX > point.x) minX = point.x;
            if (maxX < point.x) maxX = point.x;
            if (minY > point.y) minY = point.y;
            if (maxY < point.y) maxY = point.y;
        }
        return new RectF(minX, minY, maxX, maxY);
    }

    /**
     * The center is the middle of the bounding box, not the average of the vertices;
     * findSelectedPoint, isNearCenter and drawBorder all use this same definition.
     */
    private PointF centerOf(List<PointF> polygon) {
        float minX = Float.MAX_VALUE;
        float maxX = Float.MIN_VALUE;
        float minY = Float.MAX_VALUE;
        float maxY = Float.MIN_VALUE;
        for (PointF point : polygon) {
            if (minX > point.x) minX = point.x;
            if (maxX < point.x) maxX = point.x;
            if (minY > point.y) minY = point.y;
            if (maxY < point.y) maxY = point.y;
        }
        return new PointF((minX + maxX) / 2f, (minY + maxY) / 2f);
    }

    /**
     * Unzoomed view units to screen pixels: with rect.left 20 and zoom 1.5, x = 40 maps to 20 + 60
     * = 80.
     */
    private PointF toScreen(PointF point, RectF rect, float zoom) {
        PointF screen = new PointF();
        screen.x = rect.left + point.x * zoom;
        screen.y = rect.top + point.y * zoom;
        return screen;
    }

    /**
     * Samples the blurred page under the marker so the marker's background matches the page color
     * there, and records its red channel.
     */
    private void updateBackgroundColor() {
        // 水印位置换算到模糊图坐标
        int screenX = (int) ((watermarkPos.x) * scale);
        int screenY = (int) ((watermarkPos.y) * scale);
        // Positions outside the blurred bitmap leave the previous color and red value unchanged.
        if (screenX < 0 || screenX >= blurredBitmap.getWidth() || screenY < 0 || screenY >= blurredBitmap.getHeight()) {
            return;
        }
        int pixelColor = blurredBitmap.getPixel(screenX, screenY);
        // For pixel 0xFF3366AA, masking and shifting gives 0x33, so red is 51, always within 0 to
        // 255.
        red = (pixelColor & 0x00ff0000) >> 16; // 最大值 0xff
        // 设置背景图标的背景颜色
        View waterView = rootView.findViewById(R.id.N6);
        if (waterView != null) waterView.setBackgroundColor(pixelColor);
    }

    /**
     * Shows and reloads the previous page; at page 0 it shows a toast instead.
     */
    private void onPrevPage(View view) {
        int pageNum = pageIndex;
        if (pageNum > 0) {
            pageIndex = pageIndex - 1;
            showPage(pageIndex);
            loadPage(pageIndex);
        } else {
            showToast("已经是第一页了");
        }
    }

    private void onNextPage(View view) {
        int pageNum = pageIndex;
        // The last page index allowed is getColumnCount() - 1.
        if (pageNum < document.getColumnCount() - 1) {
            pageIndex = pageIndex + 1;
            showPage(pageIndex);
            loadPage(pageIndex);
        } else {
            showToast("已经是最后一页了");
        }
    }

    private void openWatermarkList(View view) {
        Intent intent = new Intent(getActivity(), WatermarkListActivity.class);
        // Parameters are reloaded before the page key and index are passed to the list screen.
        document.loadParams();
        intent.putExtra("PDF", document.getBookKey());
        intent.putExtra("PDF_PAGE", pageIndex);
        startActivity(intent);
    }

    /**
     * Turning the switch on adds this fragment's record to the document's watermark list, and
     * turning it off clears the whole list; the rectangle and marker stay in memory either way.
     */
    private void onWatermarkToggled(CompoundButton buttonView, boolean card) {
        if (card) {
            document.getLayoutParams().getWatermarks().add(this.watermarkParams);
        } else {
            document.getLayoutParams().getWatermarks().clear();
        }
        setControlsEnabled(card);
        photoView.invalidate();
    }

    private void onBorderToggled(CompoundButton buttonView, boolean card) {
        photoView.invalidate();
    }

    /**
     * Converts the touch to display-rect-relative pixels and compares it with each zoomed corner,
     * returning the first one closer than 30 scaled units. Only when no corner matches does it try
     * the center, so a corner near the center wins.
     */
    public PointF findSelectedPoint(float x, float y) {
        RectF displayRect = photoView.getDisplayRect();
        float zoom = photoView.getScale();
        float adjustedX = x - displayRect.left;
        float adjustedY = y - displayRect.top;
        for (PointF point : points) {
            if ((int) GeometryUtils.distance(new PointF(adjustedX, adjustedY), new PointF(point.x * zoom, point.y * zoom)) < AppPaths.scaleDimension(30)) {
                return point;
            }
        }
        // A new PointF is returned here, not a list element; TouchHandler recognises it later
        // through isNearCenter.
        PointF point = centerOf(points);
        if ((int) GeometryUtils.distance(new PointF(adjustedX, adjustedY), new PointF(point.x * zoom, point.y * zoom)) < AppPaths.scaleDimension(30)) {
            return point;
        }
        return null;
    }

    // 判断点是否接近中心点
    public boolean isNearCenter(PointF center) {
        // The threshold is one scaled unit, so in practice only the point returned as the center
        // in findSelectedPoint passes.
        return GeometryUtils.distance(center, centerOf(points)) < AppPaths.scaleDimension(1);
    }

    public boolean isNearHandle(float x, float y) {
        RectF displayRect = photoView.getDisplayRect();
        float zoom = photoView.getScale();
        float adjustedX = x - displayRect.left;
        float adjustedY = y - displayRect.top;
        // The hit center is 15 units right of and 15 above the stored position, near the drawn
        // marker. The radius grows with zoom: 30 scaled units times the zoom.
        return (int) GeometryUtils.distance(new PointF(adjustedX, adjustedY), new PointF((watermarkPos.x + AppPaths.scaleDimension(15)) * zoom, (watermarkPos.y + AppPaths.scaleDimension(-15)) * zoom)) < zoom * AppPaths.scaleDimension(30);
    }

    /**
     * Clamps each axis to 0 through the view's width or height, so a corner cannot be dragged off
     * the view.
     */
    private void movePoint(PointF point, int translateX, int translateY) {
        point.x += translateX;
        if (point.x < 0) point.x = 0;
        if (point.x > photoView.getWidth()) point.x = photoView.getWidth();

        point.y += translateY;
        if (point.y < 0) point.y = 0;
        if (point.y > photoView.getHeight()) point.y = photoView.getHeight();
    }


    /**
     * Watermark record edited by this screen; it is either the first entry of the document's list
     * or a new record added to that list when the switch is turned on.
     */
    public ReadProgress watermarkParams;

    public final void onBoxClick(View view) {
        if (!ready) return;
        switchFragment(new BoxFragment());
    }

    /**
     * Saves nothing before initWatermark finishes or while no points exist. The corners are
     * converted to bitmap pixels with scale; the width is taken from corners 0 and 1 and the
     * height from corners 0 and 3.
     */
    private void saveSettings() {
        if (!ready) return;
        if (CollectionUtil.isEmpty(points)) return;
        watermarkParams.setEnabled(borderSwitch.isChecked());
        // Integer.parseInt throws NumberFormatException if the input text is not a whole number.
        watermarkParams.setRadius(Integer.parseInt(valueInput.getValue()));
        watermarkParams.setBrightness(red);
        watermarkParams.setCenterX((int) watermarkPos.x);
        watermarkParams.setCenterY((int) watermarkPos.y);
        // Example: with scale 2.5 and corner 0 at (40, 60) view units, x is saved as 100 and y as
        // 150.
        watermarkParams.setX((int) (points.get(0).x * scale));
        watermarkParams.setY((int) (points.get(0).y * scale));
        watermarkParams.setWidth((int) ((points.get(1).x - points.get(0).x) * scale));
        watermarkParams.setHeight((int) ((points.get(3).y - points.get(0).y) * scale));
        document.getLayoutParams().setNightMode(nightSwitch.isChecked());
        document.saveParams();
    }

    /**
     * Runs through photoView.post, after layout, because loadPage divides by the view's width and
     * height.
     */
    public final void initWatermark() {
        loadPage(pageIndex);
        ThreadUtils.runDelayed(() -> refreshPreview(), 100L);
        // A zero x, y or width counts as no saved rectangle, and a default square from 50 to 100
        // scaled units is used; otherwise saved bitmap pixels are divided by scale back into view
        // units.
        if (watermarkParams.getX() == 0 || watermarkParams.getY() == 0 || watermarkParams.getWidth() == 0) {
            points.add(new PointF(AppPaths.scaleDimension(50), AppPaths.scaleDimension(50)));
            points.add(new PointF(AppPaths.scaleDimension(100), AppPaths.scaleDimension(50)));
            points.add(new PointF(AppPaths.scaleDimension(100), AppPaths.scaleDimension(100)));
            points.add(new PointF(AppPaths.scaleDimension(50), AppPaths.scaleDimension(100)));
        } else {
            points.add(new PointF(watermarkParams.getX() / scale, watermarkParams.getY() / scale));
            points.add(new PointF((watermarkParams.getX() + watermarkParams.getWidth()) / scale, watermarkParams.getY() / scale));
            points.add(new PointF((watermarkParams.getX() + watermarkParams.getWidth()) / scale, (watermarkParams.getY() + watermarkParams.getHeight()) / scale));
            points.add(new PointF(watermarkParams.getX() / scale, (watermarkParams.getY() + watermarkParams.getHeight()) / scale));
        }
        // A zero center coordinate means no saved marker, so the marker starts at the middle of
        // the view.
        if (watermarkParams.getCenterX() == 0 || watermarkParams.getCenterY() == 0) {
            watermarkPos.x = photoView.getWidth() / 2;
            watermarkPos.y = photoView.getHeight() / 2;
        } else {
            watermarkPos.x = watermarkParams.getCenterX();
            watermarkPos.y = watermarkParams.getCenterY();
        }
        ready = true;
    }

    /**
     * Runs 100 ms after initWatermark so the marker color is sampled after the new page and scale
     * are in place.
     */
    public final void refreshPreview() {
        photoView.invalidate();
        updateBackgroundColor();
    }

    /**
     * Turning the watermark off disables the size input and the border switch, not the marker.
     */
    public final void setControlsEnabled(boolean enable) {
        valueInput.setEnabled(enable);
        borderSwitch.setEnabled(enable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.f0, null);

        rootView.findViewById(R.id.B).setOnClickListener(view -> onBoxClick(view));
        this.pageIndex = getPageNo();
        this.document = getPdf();
        Log.d("WatermarkFragment", this.document.toString());

        this.photoView = rootView.findViewById(R.id.P3);
        watermarkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.n);
        // The scale factor is the target width divided by the bitmap width: with dimension e at 3
        // px and a 180 px wide bitmap, the target is 90 px and the factor is 0.5.
        watermarkBitmap = BitmapWriter.scale(watermarkBitmap, getResources().getDimension(R.dimen.e) * 30.0f / watermarkBitmap.getWidth());
        photoView.post(() -> initWatermark());
        photoView.setOnDrawListener(new DrawListener());
        photoView.setOnTouchListener(new TouchHandler());
        this.blurPath = AppPaths.getTempSubDir(document.getBookKey());

        watermarkSwitch = rootView.findViewById(R.id.D);
        borderSwitch = rootView.findViewById(R.id.O6);
        valueInput = rootView.findViewById(R.id.m0);
        valueInput.setMax("70");
        valueInput.setMin("20");
        valueInput.setStep("1");

        // Only the first stored watermark is edited here.
        if (CollectionUtil.isNotEmpty(document.getLayoutParams().getWatermarks())) {
            watermarkParams = (ReadProgress) document.getLayoutParams().getWatermarks().get(0);
            watermarkSwitch.setChecked(true);
            valueInput.setValue(watermarkParams.getRadius());
            setControlsEnabled(true);
        } else {
            watermarkParams = new ReadProgress();
            watermarkParams.setBookTitle("水印1");
            valueInput.setValue(40);
            setControlsEnabled(false);
        }
        // The border switch state is restored from the record, and saveSettings writes it back
        // from the switch.
        borderSwitch.setChecked(watermarkParams.isEnabled());
        // Listeners are attached after the initial setChecked calls, so restoring the state does
        // not run onWatermarkToggled and add the record to the list again.
        borderSwitch.setOnCheckedChangeListener((buttonView, card) -> onBorderToggled(buttonView, card));
        watermarkSwitch.setOnCheckedChangeListener((buttonView, card) -> onWatermarkToggled(buttonView, card));
        nightSwitch = rootView.findViewById(R.id.K4);
        nightSwitch.setChecked(document.getLayoutParams().isNightMode());

        rootView.findViewById(R.id.W3).setOnClickListener(view -> onPrevPage(view));
        rootView.findViewById(R.id.G2).setOnClickListener(view -> onNextPage(view));
        rootView.findViewById(R.id.x2).setOnClickListener(view -> openWatermarkList(view));
        rootView.findViewById(R.id.F6).setOnClickListener(view -> onTypesetterClick(view));//排版调整
        rootView.findViewById(R.id.K2).setOnClickListener(view -> onNightClick(view));//夜间调整
        ApiClient.reportAction("水印页");
        return rootView;
    }

    /**
     * Saving on pause keeps edits when the user leaves the screen or another fragment replaces
     * this one.
     */
    @Override
    public void onPause() {
        saveSettings();
        super.onPause();
    }

    /**
     * Page rendering goes through a cache keyed by page index, so revisiting a page does not
     * render it again.
     */
    private void loadPage(int pageIndex) {
        pageBitmap = getCachedBitmap(pageIndex);
        if (pageBitmap == null) {
            pageBitmap = BookFileHelper.getPageBitmap(document, pageIndex);
            cacheBitmap(pageIndex, pageBitmap);
        }
        pageBitmap = BitmapWriter.normalize(pageBitmap);
        String imagePath = BookFileHelper.ensurePageImage(document, pageIndex);
        // Writes a blurred copy of the page to the temp directory, named by page index, and reads
        // it back as the source for updateBackgroundColor.
        CV.erodeAndBlur(imagePath, blurPath + pageIndex + "_blur.jpg");
        blurredBitmap = BitmapFactory.decodeFile(blurPath + pageIndex + "_blur.jpg");
        BitmapDrawable drawable = new BitmapDrawable(pageBitmap);
        photoView.setImageDrawable(drawable);
        // Scale is fitted to the side that fills the view. A 1000x2000 bitmap in a 500x800 view
        // has ratio 2.0 > 1.6, so scale = 2000 / 800 = 2.5. A 1000x1000 bitmap there gives 1000 /
        // 500 = 2.
        if ((float) pageBitmap.getHeight() / pageBitmap.getWidth() > (float) photoView.getHeight() / photoView.getWidth())
            scale = (float) pageBitmap.getHeight() / photoView.getHeight();
        else scale = (float) pageBitmap.getWidth() / photoView.getWidth();
    }

    public final void onNightClick(View view) {
        if (!ready) return;
        switchFragment(new NightFragment());
    }

    public final void onTypesetterClick(View view) {
        if (!ready) return;
        switchFragment(new TypesetterFragment());
    }

    @Override
    public void onPreviewClick(View v) {
        if (!ready) return;
        // Settings are saved before the menu opens, so a preview started from it reads the current
        // rectangle, marker and radius.
        saveSettings();
        PopupMenu popup = new PopupMenu(getActivity(), v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.f, popup.getMenu());
        popup.setOnMenuItemClickListener(item -> onPreviewMenuItem(item));
        popup.show();
    }

    public final boolean onPreviewMenuItem(MenuItem item) {
        if (item.getItemId() == R.id.Z3) {
            // The watermark-removal preview needs the watermark switch on; the menu is always
            // reported as handled.
            if (!watermarkSwitch.isChecked()) {
                showToast("请先启用去水印功能");
                return true;
            }
            Intent intent = new Intent(getActivity(), PreviewRemoveWatermarkActivity.class);
            intent.putExtra("PDF", document.getBookKey());
            intent.putExtra("PDF_PAGE", pageIndex);
            startActivity(intent);
        } else if (item.getItemId() == R.id.Y3) {
            Intent intent = new Intent(getActivity(), PreviewActivity.class);
            intent.putExtra("PDF", document.getBookKey());
            intent.putExtra("PDF_PAGE", pageIndex);
            startActivity(intent);
        }
        return true;
    }
}
