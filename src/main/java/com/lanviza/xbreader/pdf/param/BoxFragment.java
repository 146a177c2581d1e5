/*
 * Lets the user drag a four-corner box over a rendered page to set that page's margins, and draws
 * the box as an outline over a PhotoView. Corners are kept in `points` in fit-scale coordinates,
 * which are bitmap pixels divided by pageScale. toScreen maps them to the screen through the
 * view's display rect and zoom, and findPointNear maps touches back the other way. initPage runs
 * after layout: loadPage sets the bitmap and pageScale, then initBoxPoints builds the corners from
 * the stored margins. Page turns and onPause turn the corners back into margins in bitmap pixels.
 * They write these to the even set when odd-even is on and the page index is even, and to the main
 * set otherwise.
 */
package com.lanviza.xbreader.pdf.param;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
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
import com.lanviza.xbreader.widget.photoview.PhotoView;

import analytics.ApiClient;

import app.note.BookFileHelper;
import app.note.GeometryUtils;

import app.pdf.core.BookData;

import listener.OnDrawListener;

import app.storage.AppPaths;

import java.util.ArrayList;
import java.util.List;

public class BoxFragment extends ParamFragment {

    public View rootView;
    public PhotoView photoView;
    public Bitmap pageBitmap;
    /**
     * Bitmap pixels per fit-scale unit, set by loadPage; it stays 1.0 until the first page is
     * loaded.
     */
    public float pageScale = 1.0f;
    /**
     * Either one of the objects in `points` or a new centre object from centerOf; the centre
     * object is not in the list, and adjustAdjacentPoints uses that to tell a whole-box drag
     * apart.
     */
    public PointF selectedPoint;
    /**
     * Order as built by initBoxPoints: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left; the
     * drag checks and the margin conversion index into this order.
     */
    public ArrayList<PointF> points = new ArrayList<>();
    public int pageIndex; // 当前页号

    public float lastTouchX; // 最后一次触摸点的x坐标
    public float lastTouchY; // 最后一次触摸点的y坐标
    public Switch borderSwitch;
    public Switch oddEvenSwitch;
    public BookData document;
    /**
     * Set by initPage once pageBitmap and the corners exist; navigation to other fragments,
     * preview and onPause check it first.
     */
    public boolean loaded = false;
    /**
     * Joins the corners in list order and closes the path back to the first, then adds a filled
     * dot at each corner; stroke width and dot radius go through AppPaths.scaleDimension.
     */
    private void drawBorder(Canvas canvas) {
        // 没有选择框
        if (points.size() < 3) {
            return;
        }
        if (!document.getLayoutParams().isBorderEnabled()) {
            return;
        }
        List<PointF> points = this.points;
        int borderColor = Color.argb(0xff, 0xdc, 0x14, 0x3c);
        RectF rect = photoView.getDisplayRect();
        float scale = photoView.getScale();
        Path path = new Path();
        PointF pt = toScreen(points.get(0), rect, scale);
        path.moveTo(pt.x, pt.y);
        for (int i = 1; i < points.size(); i++) {
            pt = toScreen(points.get(i), rect, scale);
            path.lineTo(pt.x, pt.y);
        }
        pt = toScreen(points.get(0), rect, scale);
        path.lineTo(pt.x, pt.y); // 首尾相接
        // 绘制四边形的边框
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(borderColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(AppPaths.scaleDimension(1.0f));
        canvas.drawPath(path, paint);
        // 绘制顶点的圆形标记
        paint.setStyle(Paint.Style.FILL);
        for(PointF ptf : points){
            pt = toScreen(ptf, rect, scale);
            canvas.drawCircle(pt.x, pt.y, AppPaths.scaleDimension(6.0f), paint);
        }
    }

    /**
     * Returns the centre of the corners' bounding box; for corners (10,20), (110,20), (110,220)
     * and (10,220) this is (60,120).
     */
    private PointF centerOf(List<PointF> points) {
        float minx = Float.MAX_VALUE;
        float maxx = Float.MIN_VALUE;
        float miny = Float.MAX_VALUE;
        float maxy = Float.MIN_VALUE;
        for (PointF pt : points) {
            if (minx > pt.x) minx = pt.x;
            if (maxx < pt.x) maxx = pt.x;
            if (miny > pt.y) miny = pt.y;
            if (maxy < pt.y) maxy = pt.y;
        }

        PointF center = new PointF((minx + maxx) / 2, (miny + maxy) / 2);
        return center;
    }

    /**
     * Maps a fit-scale point to the screen by applying the current zoom, then the display rect's
     * offset; point (100,50) at scale 2 with rect left 10 and top 20 gives (210,120).
     */
    private PointF toScreen(PointF point, RectF rect, float scale) {
        PointF screen = new PointF();
        screen.x = point.x * scale + rect.left;
        screen.y = point.y * scale + rect.top;
        return screen;
    }

    /**
     * Keeps the box axis-aligned: the corner sharing a row with the dragged one gets dy, and the
     * one sharing a column gets dx. Example: dragging top-left (0) moves top-right (1) vertically
     * and bottom-left (3) horizontally. This needs all four corners, and the centre, which is not
     * in the list (indexOf gives -1), moves all four.
     */
    private void adjustAdjacentPoints(int dx, int dy) {
        if (points.size() < 4) {
            return;
        }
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
     * Clamps to 0..view width and 0..view height in fit-scale units, so a corner cannot be dragged
     * past the laid-out view area.
     */
    private void movePoint(PointF point, int dx, int dy) {
        point.x += dx;
        if (point.x < 0) {
            point.x = 0;
        }
        if (point.x > photoView.getWidth()) {
            point.x = photoView.getWidth();
        }

        point.y += dy;
        if (point.y < 0) {
            point.y = 0;
        }
        if (point.y > photoView.getHeight()) {
            point.y = photoView.getHeight();
        }
    }

    public class BoxTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean result = true;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    ViewParent parent = v.getParent();
                    selectedPoint = findPointNear(event.getX(), event.getY());
                    if (selectedPoint != null) {
                        lastTouchX = event.getX();
                        lastTouchY = event.getY();
                    } else {
                        result = false; // 附近没有点
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (selectedPoint != null) {
                        float scale = photoView.getScale();
                        // The screen delta is divided by the zoom and truncated to an int; a 7 px
                        // finger move at scale 2 gives 3.5, so dx is 3.
                        int dx = (int) ((event.getX() - lastTouchX) / scale);
                        int dy = (int) ((event.getY() - lastTouchY) / scale);
                        movePoint(selectedPoint, dx, dy);
                        // 移动两个相邻的点
                        adjustAdjacentPoints(dx, dy);
                        // The box must stay more than 10 units wide and tall, measured with
                        // top-left against top-right and bottom-right; a move that breaks this is
                        // undone by applying the negated offset to the same corners.
                        boolean invalid = false;
                        if (points.get(0).x + 10 >= points.get(1).x) {
                            invalid = true;
                        }
                        if (points.get(0).y + 10 >= points.get(2).y) {
                            invalid = true;
                        }
                        if (invalid) {
                            movePoint(selectedPoint, -dx, -dy);
                            // 移动两个相邻的点
                            adjustAdjacentPoints(-dx, -dy);
                        }
                        // Advanced by the applied offset so any remainder carries into the next move.
                        lastTouchX += dx * scale;
                        lastTouchY += dy * scale;
                    } else {
                        result = false; // 附近没有点
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Cleared on release so a stale anchor never feeds the next drag, which sets
                    // fresh values on ACTION_DOWN.
                    lastTouchX = 0;
                    lastTouchY = 0;
                    break;
                default:
                    result = false;
                    break;
            }
            // Only handled events trigger a redraw, which runs PageDrawListener and redraws the
            // box.
            if (result) {
                v.invalidate();
            }
            return result;
        }
    }

    /**
     * Takes the bitmap from the cache, or renders and caches it. pageScale follows the fitted
     * axis: a 1000×2000 bitmap (ratio 2) in a 500×800 view (ratio 1.6) is fitted by height, so
     * pageScale = 2000/800 = 2.5. It reads the view's size, so it needs the view laid out.
     */
    private void loadPage(int page) {
        pageBitmap = getCachedBitmap(page);
        if (pageBitmap == null) {
            pageBitmap = BookFileHelper.getPageBitmap(document, page);
            cacheBitmap(page, pageBitmap);
        }
        BitmapDrawable bitmapDrawable = new BitmapDrawable(pageBitmap);
        photoView.setImageDrawable(bitmapDrawable);
        float scaleH = (float) pageBitmap.getHeight() / pageBitmap.getWidth();
        float scaleV = (float) photoView.getHeight() / photoView.getWidth();
        if (scaleH > scaleV) {
            pageScale = (float) pageBitmap.getHeight() / photoView.getHeight();
        } else {
            pageScale = (float) pageBitmap.getWidth() / photoView.getWidth();
        }
    }

    /**
     * Moves the touch into image space by removing the display rect offset, then compares it with
     * each corner at the current zoom. Corners are tried in list order before the centre, and the
     * hit radius is 30 passed through scaleDimension. It returns null when nothing is within that
     * radius.
     */
    public PointF findPointNear(float x, float y) {
        RectF rect = photoView.getDisplayRect();
        float scale = photoView.getScale();
        x -= rect.left;
        y -= rect.top;
        for (PointF point : points) {
            float px = point.x * scale;
            float py = point.y * scale;
            PointF pt1 = new PointF(x, y);
            PointF pt2 = new PointF(px, py);
            int d = (int)GeometryUtils.distance(pt1, pt2);
            if (d < AppPaths.scaleDimension(30.0f)) {
                return point;
            }

        }
        PointF center = centerOf(points);
        float px = center.x * scale;
        float py = center.y * scale;
        PointF pt1 = new PointF(x, y);
        PointF pt2 = new PointF(px, py);
        int d = (int)GeometryUtils.distance(pt1, pt2);
        if (d < AppPaths.scaleDimension(30.0f)) {
            return center;
        }
        return null;
    }

    public class PageDrawListener implements OnDrawListener {
        @Override
        public void onDraw(Canvas canvas) {
            // No display rect means no image is set yet, so there is nothing to place the box on.
            RectF rect = photoView.getDisplayRect();
            if (rect == null) {
                return;
            }
            drawBorder(canvas);
        }
    }

    /**
     * Reads margins in bitmap pixels from the even set when odd-even is on and pageIndex is even,
     * and from the main set otherwise. A stored 0 counts as unset and becomes 30. With width 1000,
     * pageScale 2.5, left 50 and right 100, corners 0 and 3 get x 20 and corners 1 and 2 get x
     * (1000−100)/2.5 = 360. Points are appended, so callers clear the list first.
     */
    private void initBoxPoints() {
        int x1 = 30;
        int y1 = 30;
        int x2 = 30;
        int y2 = 30;
        if(document.getLayoutParams().isOddEvenEnabled() && pageIndex % 2 == 0){
            x1 = document.getLayoutParams().getEvenLeft();
        } else {
            x1 = document.getLayoutParams().getLeft();
        }
        if(x1 == 0){
            x1 = 30;
        }
        if(document.getLayoutParams().isOddEvenEnabled() && pageIndex % 2 == 0){
            x2 = document.getLayoutParams().getEvenRight();
        } else {
            x2 = document.getLayoutParams().getRight();
        }
        if(x2 == 0){
            x2 = 30;
        }
        if(document.getLayoutParams().isOddEvenEnabled() && pageIndex % 2 == 0){
            y1 = document.getLayoutParams().getEvenTop();
        } else {
            y1 = document.getLayoutParams().getTop();
        }
        if(y1 == 0){
            y1 = 30;
        }
        if(document.getLayoutParams().isOddEvenEnabled() && pageIndex % 2 == 0){
            y2 = document.getLayoutParams().getEvenBottom();
        } else {
            y2 = document.getLayoutParams().getBottom();
        }
        if(y2 == 0){
            y2 = 30;
        }
        int w = pageBitmap.getWidth();
        int h = pageBitmap.getHeight();
        points.add(new PointF(x1 / pageScale, y1 / pageScale));
        points.add(new PointF((w - x2) / pageScale, y1 / pageScale));
        points.add(new PointF((w - x2) / pageScale, (h - y2) / pageScale));
        points.add(new PointF(x1 / pageScale, (h - y2) / pageScale));
        photoView.invalidate();
    }


    public final void initPage() {
        // Order matters: initBoxPoints reads pageBitmap and pageScale, which loadPage sets.
        loadPage(pageIndex);
        initBoxPoints();
        loaded = true;
    }

    /**
     * Writes the current box into the margin set of the current page's parity before pageIndex
     * changes, because initBoxPoints reads those margins for the next page. Page 0 is the lowest
     * page reached.
     */
    public final void goPrevPage(View v) {
        if (pageIndex > 0) {
            int w = pageBitmap.getWidth();
            int h = pageBitmap.getHeight();
            // This reverses initBoxPoints: left = corner 0 x × pageScale and right = width −
            // corner 1 x × pageScale, so 20 and 360 give back 50 and 100. Each margin is then
            // raised to at least 1.
            int x1 = (int) (points.get(0).x * pageScale);
            int y1 = (int) (points.get(0).y * pageScale);
            int x2 = (int) (w - points.get(1).x * pageScale);
            int y2 = (int) (h - points.get(2).y * pageScale);
            if (x1 <= 0) {
                x1 = 1;
            }
            if (y1 <= 0) {
                y1 = 1;
            }
            if (x2 <= 0) {
                x2 = 1;
            }
            if (y2 <= 0) {
                y2 = 1;
            }
            if (document.getLayoutParams().isOddEvenEnabled() && pageIndex % 2 == 0) {
                document.getLayoutParams().setEvenLeft(x1);
                document.getLayoutParams().setEvenRight(x2);
                document.getLayoutParams().setEvenTop(y1);
                document.getLayoutParams().setEvenBottom(y2);
            } else {
                document.getLayoutParams().setLeft(x1);
                document.getLayoutParams().setRight(x2);
                document.getLayoutParams().setTop(y1);
                document.getLayoutParams().setBottom(y2);
            }
            pageIndex--;
            showPage(pageIndex);

            loadPage(pageIndex);
            // Cleared because initBoxPoints appends to the list.
            points.clear();
            initBoxPoints();
        } else {
            showToast("已经是第一页了");
        }
    }

    /**
     * Works like goPrevPage, with the last page at getColumnCount() − 1; margins are written for
     * the page being left before pageIndex moves.
     */
    public final void goNextPage(View v) {
        if (pageIndex < document.getColumnCount() - 1) {
            int w = pageBitmap.getWidth();
            int h = pageBitmap.getHeight();
            int x1 = (int) (points.get(0).x * pageScale);
            int y1 = (int) (points.get(0).y * pageScale);
            int x2 = (int) (w - points.get(1).x * pageScale);
            int y2 = (int) (h - points.get(2).y * pageScale);
            if (x1 <= 0) {
                x1 = 1;
            }
            if (y1 <= 0) {
                y1 = 1;
            }
            if (x2 <= 0) {
                x2 = 1;
            }
            if (y2 <= 0) {
                y2 = 1;
            }
            // The parity test uses the page being left, since pageIndex is increased only
            // afterwards.
            if (document.getLayoutParams().isOddEvenEnabled() && pageIndex % 2 == 0) {
                document.getLayoutParams().setEvenLeft(x1);
                document.getLayoutParams().setEvenRight(x2);
                document.getLayoutParams().setEvenTop(y1);
                document.getLayoutParams().setEvenBottom(y2);
            } else {
                document.getLayoutParams().setLeft(x1);
                document.getLayoutParams().setRight(x2);
                document.getLayoutParams().setTop(y1);
                document.getLayoutParams().setBottom(y2);
            }
            pageIndex++;
            showPage(pageIndex);

            loadPage(pageIndex);
            points.clear();
            initBoxPoints();
        } else {
            showToast("已经是最后一页了");
        }
    }

    /**
     * Stores the flag, then shows or hides view a3 and relabels the switch; drawBorder reads the
     * flag, so the invalidate adds or removes the outline.
     */
    public final void onBorderToggled(CompoundButton v, boolean checked) {
        document.getLayoutParams().setBorderEnabled(checked);
        if (document.getLayoutParams().isBorderEnabled()) {
            rootView.findViewById(R.id.a3).setVisibility(View.VISIBLE);
            borderSwitch.setText("关闭边框");
        } else {
            borderSwitch.setText("启用边框");
            rootView.findViewById(R.id.a3).setVisibility(View.GONE);
        }
        photoView.invalidate();
    }

    /**
     * Changing the flag changes which margin set this page reads, so the box is rebuilt from the
     * stored margins; corner moves not yet written are replaced.
     */
    public final void onOddEvenToggled(CompoundButton v, boolean checked) {
        document.getLayoutParams().setOddEvenEnabled(checked);
        if (document.getLayoutParams().isOddEvenEnabled()) {
            oddEvenSwitch.setText("关闭奇偶设置");
        } else {
            oddEvenSwitch.setText("启用奇偶设置");
        }
        points.clear();
        initBoxPoints();
        photoView.invalidate();
    }

    /**
     * Ignored until the first page is loaded.
     */
    public final void openWatermark(View v) {
        if (!loaded) {
            return;
        }
        switchFragment(new WatermarkFragment());
    }

    public final void openTypesetter(View v) {
        if (!loaded) {
            return;
        }
        switchFragment(new TypesetterFragment());
    }

    public final void openNight(View v){
        if (!loaded) {
            return;
        }
        switchFragment(new NightFragment());
    }

    /**
     * Item i3 sets PREVIEW_MODE to false and V2 sets it to true; any other item starts the
     * activity without the extra. Returning true consumes the click.
     */
    public final boolean onPreviewMenuItem(Intent it, MenuItem item) {
        if (item.getItemId() == R.id.i3) {
            it.putExtra("PREVIEW_MODE", false); //编辑
        } else if (item.getItemId() == R.id.V2) {
            it.putExtra("PREVIEW_MODE", true);  //预览
        }
        startActivity(it);
        return true;
    }

    @Override
    public void onPreviewClick(View v) {
        if (!loaded) {
            return;
        }
        document.saveParams();
        PopupMenu popup = new PopupMenu(getActivity(), v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.c, popup.getMenu());

        Intent it = new Intent(v.getContext(), PreviewActivity.class);
        it.putExtra("PDF", document.getBookKey());
        it.putExtra("PDF_PAGE", pageIndex);
        popup.setOnMenuItemClickListener((item)-> onPreviewMenuItem(it, item));

        popup.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.c0, null);
        pageIndex = getPageNo();
        document = getPdf();
        photoView = (PhotoView) rootView.findViewById(R.id.P3);
        photoView.setOnDrawListener(new PageDrawListener());
        photoView.setOnTouchListener(new BoxTouchListener());
        photoView.post(this::initPage);

        rootView.findViewById(R.id.W3).setOnClickListener(this::goPrevPage);
        rootView.findViewById(R.id.G2).setOnClickListener(this::goNextPage);
        borderSwitch = (Switch) rootView.findViewById(R.id.D);
        oddEvenSwitch = (Switch) rootView.findViewById(R.id.Z2);
        if (document.getLayoutParams().isBorderEnabled()) {
            borderSwitch.setText("关闭边框");
            rootView.findViewById(R.id.a3).setVisibility(View.VISIBLE);
        } else {
            borderSwitch.setText("启用边框");
            rootView.findViewById(R.id.a3).setVisibility(View.GONE);
        }
        if (document.getLayoutParams().isOddEvenEnabled()) {
            oddEvenSwitch.setText("关闭奇偶设置");
        } else {
            oddEvenSwitch.setText("启用奇偶设置");
        }
        // The switches are set before their listeners are attached, so this first setChecked does
        // not run onOddEvenToggled, which would rebuild the box before any page is loaded.
        oddEvenSwitch.setChecked(document.getLayoutParams().isOddEvenEnabled());
        borderSwitch.setChecked(document.getLayoutParams().isBorderEnabled());
        borderSwitch.setOnCheckedChangeListener((v, b)->onBorderToggled(v, b));
        oddEvenSwitch.setOnCheckedChangeListener((v, b)->onOddEvenToggled(v, b));
        rootView.findViewById(R.id.M6).setOnClickListener(this::openWatermark);
        rootView.findViewById(R.id.F6).setOnClickListener(this::openTypesetter);
        rootView.findViewById(R.id.K2).setOnClickListener(this::openNight);

        ApiClient.reportAction("边框页");
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!loaded) {
            return;
        }
        // Uses the same conversion as the page turns; in addition, right and bottom are kept below
        // the bitmap width and height.
        int w = pageBitmap.getWidth();
        int h = pageBitmap.getHeight();
        int x1 = (int) (points.get(0).x * pageScale);
        int y1 = (int) (points.get(0).y * pageScale);
        int x2 = (int) (w - points.get(1).x * pageScale);
        int y2 = (int) (h - points.get(2).y * pageScale);
        // Every margin is kept at 1 or more, because a saved 0 would be read back by
        // initBoxPoints as unset and replaced with 30.
        if (x1 <= 0) {
            x1 = 1;
        }
        if (x2 >= w) {
            x2 = w - 1;
        }
        if (y1 <= 0) {
            y1 = 1;
        }
        if (y2 >= h) {
            y2 = h - 1;
        }
        if (x2 <= 0) {
            x2 = 1;
        }
        if (y2 <= 0) {
            y2 = 1;
        }

        if (document.getLayoutParams().isOddEvenEnabled() && pageIndex % 2 == 0) {
            document.getLayoutParams().setEvenLeft(x1);
            document.getLayoutParams().setEvenRight(x2);
            document.getLayoutParams().setEvenTop(y1);
            document.getLayoutParams().setEvenBottom(y2);
        } else {
            document.getLayoutParams().setLeft(x1);
            document.getLayoutParams().setRight(x2);
            document.getLayoutParams().setTop(y1);
            document.getLayoutParams().setBottom(y2);
        }
        // Writes the config through BookFileHelper, then saves the params.
        BookFileHelper.saveConfig(document);
        document.saveParams();
    }
}
