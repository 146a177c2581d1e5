/*
 * Lets the user mark one rectangular region on a page and pick a sample colour, editing one
 * watermark entry stored in the document. The page is shown in grayscale in the PhotoView, and a
 * blurred copy is sampled under a draggable centre marker. The touch listener moves the marker,
 * one box corner or the whole box, and the draw listener paints the box and marker over the image.
 * Corner and centre positions are kept in view pixels at the image's base fit (scale 1);
 * imageScale converts them to bitmap pixels when saving. Settings are written back on pause and
 * before the menu opens.
 */
package com.lanviza.xbreader.pdf.watermark;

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
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Switch;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.base.BaseActivity;
import com.lanviza.xbreader.pdf.PreviewActivity;
import com.lanviza.xbreader.pdf.core.CV;
import com.lanviza.xbreader.widget.photoview.PhotoView;

import app.note.BookFileHelper;
import app.note.BitmapWriter;
import app.note.FileUtils;
import app.note.GeometryUtils;

import java.util.ArrayList;
import java.util.List;

import app.thread.ThreadUtils;

import app.pdf.core.BookData;
import app.pdf.core.ReadProgress;
import app.storage.AppPaths;
import listener.OnDrawListener;

public class WatermarkActivity extends BaseActivity {
    private int pageNumber;
    private PhotoView photoView;
    /**
     * Four box corners in fit coordinates, ordered top-left, top-right, bottom-right, bottom-left
     * as built in initCornerPoints; it is empty until that runs.
     */
    private ArrayList<PointF> cornerPoints = new ArrayList<>();
    private BookData document;
    /**
     * grayBitmap is the displayed page; blurredBitmap is only sampled for the centre colour.
     */
    private Bitmap grayBitmap;
    private Bitmap blurredBitmap;
    //颜色值的红色分量，用于保存
    private int centerColorRed;
    /**
     * Bitmap pixels per fit-coordinate pixel, set by loadPageImage.
     */
    private float imageScale = 1.0f;
    /**
     * Centre marker position in fit coordinates; it is saved as is, without imageScale.
     */
    private PointF centerPoint = new PointF();
    /**
     * The entry inside the document's watermark list that saveSettings writes to.
     */
    private ReadProgress watermarkInfo;
    private Switch enabledSwitch;
    private Paint paint = new Paint();

    /**
     * 是否正在拖动中心点
     */
    private boolean draggingCenter = false;
    /**
     * 是否正在拖动选框的点
     */
    private boolean draggingCorner = false;
    private float lastTouchX;
    private float lastTouchY;
    private EditText sizeEdit;
    private Switch modeSwitch;
    private Bitmap watermarkBitmap;
    /**
     * Directory prefix for per-page gray and blurred JPEGs; it is deleted in onDestroy.
     */
    private String tempPathPrefix;

    /**
     * Maps each corner to view coordinates with the current zoom and offset, strokes the closed
     * outline 3dp wide, then fills 6dp dots on the corners and an 8dp dot on the box centre.
     */
    private void drawWatermarkFrame(Canvas canvas) {
        if (cornerPoints.size() < 4) {
            return;
        }
        List<PointF> points = cornerPoints;
        int color = Color.argb(255, 220, 20, 60);  // Crimson with full opacity
        // 获取图片的显示区域
        RectF displayRect = photoView.getDisplayRect();
        float scale = photoView.getScale();
        // 创建路径
        Path path = new Path();
        List<PointF> vpoints = points;

        // 移动到第一个点
        PointF firstPoint = toViewPoint(vpoints.get(0), displayRect, scale);
        path.moveTo(firstPoint.x, firstPoint.y);

        // 连接所有点
        for (int i = 1; i < vpoints.size(); i++) {
            PointF point = toViewPoint(vpoints.get(i), displayRect, scale);
            path.lineTo(point.x, point.y);
        }

        // 闭合路径
        firstPoint = toViewPoint(vpoints.get(0), displayRect, scale);
        path.lineTo(firstPoint.x, firstPoint.y);

        // 创建画笔
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(AppPaths.scaleDimension(3.0F));

        // 绘制边框
        canvas.drawPath(path, paint);

        // 填充角点
        paint.setStyle(Paint.Style.FILL);
        for (PointF point : vpoints) {
            PointF vpoint = toViewPoint(point, displayRect, scale);
            canvas.drawCircle(vpoint.x, vpoint.y, AppPaths.scaleDimension(6.0F), paint);
        }

        // 绘制中心点（比其他点大一些）
        PointF center = toViewPoint(centerOf(vpoints), displayRect, scale);
        canvas.drawCircle(center.x, center.y, AppPaths.scaleDimension(8.0F), paint);
    }

    /**
     * Returns a new point at the middle of the points' bounding box, not an element of the list.
     */
    private PointF centerOf(List<PointF> vpoints) {
        float maxx = Float.MIN_VALUE, minx = Float.MAX_VALUE, maxy = Float.MIN_VALUE, miny = Float.MAX_VALUE;
        for (PointF vpoint : vpoints) {
            if (minx > vpoint.x) {
                minx = vpoint.x;
            }
            if (maxx < vpoint.x) {
                maxx = vpoint.x;
            }
            if (miny > vpoint.y) {
                miny = vpoint.y;
            }
            if (maxy < vpoint.y) {
                maxy = vpoint.y;
            }
        }
        return new PointF((minx + maxx) / 2, (miny + maxy) / 2);
    }

    /**
     * Fit coordinates to view coordinates; with scale 2 and the image's left edge at 10, x = 40
     * maps to 90.
     */
    private PointF toViewPoint(PointF point, RectF displayRect, float scale) {
        PointF vpoint = new PointF();
        // 计算View中的位置 = 图片坐标 * 缩放比例 + 图片在View中的偏移
        vpoint.x = point.x * scale + displayRect.left;
        vpoint.y = point.y * scale + displayRect.top;
        return vpoint;
    }

    /**
     * Repaints the overlay and samples the colour under the centre marker.
     */
    private void refreshView() {
        photoView.invalidate();
        updateCenterColor();
    }

    /**
     * Runs via photoView.post so the view already has its size; loadPageImage must come first
     * because the saved box is divided by the imageScale it sets.
     */
    private void initCornerPoints() {
        loadPageImage(pageNumber);
        // A zero centre coordinate counts as unsaved, and the marker starts in the middle of the
        // view.
        if (watermarkInfo.getCenterX() == 0 || watermarkInfo.getCenterY() == 0) {
            centerPoint.x = photoView.getWidth() / 2;
            centerPoint.y = photoView.getHeight() / 2;
        } else {
            centerPoint.x = watermarkInfo.getCenterX();
            centerPoint.y = watermarkInfo.getCenterY();
        }
        // The delay gives the view time to show the new drawable before the first repaint and
        // colour sample.
        ThreadUtils.postDelayed(this::refreshView, 100L);

        // A zero X, Y or width counts as unsaved, so a box saved on the left or top edge is also
        // replaced by the default 50dp square at (50dp, 50dp).
        if (watermarkInfo.getX() == 0 || watermarkInfo.getY() == 0 || watermarkInfo.getWidth() == 0) {
            cornerPoints.add(new PointF(AppPaths.scaleDimension(50.0F), AppPaths.scaleDimension(50.0F)));
            cornerPoints.add(new PointF(AppPaths.scaleDimension(100.0F), AppPaths.scaleDimension(50.0F)));
            cornerPoints.add(new PointF(AppPaths.scaleDimension(100.0F), AppPaths.scaleDimension(100.0F)));
            cornerPoints.add(new PointF(AppPaths.scaleDimension(50.0F), AppPaths.scaleDimension(100.0F)));
        } else {
            // Saved bitmap pixels back to fit coordinates; with imageScale 2.5, a saved X of 100
            // becomes 40.
            cornerPoints.add(new PointF(watermarkInfo.getX() / imageScale, watermarkInfo.getY() / imageScale));
            cornerPoints.add(new PointF((watermarkInfo.getX() + watermarkInfo.getWidth()) / imageScale, watermarkInfo.getY() / imageScale));
            cornerPoints.add(new PointF((watermarkInfo.getX() + watermarkInfo.getWidth()) / imageScale, (watermarkInfo.getY() + watermarkInfo.getHeight()) / imageScale));
            cornerPoints.add(new PointF(watermarkInfo.getX() / imageScale, (watermarkInfo.getY() + watermarkInfo.getHeight()) / imageScale));
        }
    }

    /**
     * The size typed in the size box, or the saved radius when the text is not a whole number.
     */
    private int enteredSize() {
        try {
            return Integer.parseInt(sizeEdit.getText().toString());
        } catch (NumberFormatException e) {
            return watermarkInfo.getRadius();
        }
    }

    /**
     * The size stays within 5 to 50. Text that is not a whole number counts as the saved radius.
     */
    private void increaseSize(View v) {
        int size = enteredSize();
        size++;
        if (size > 50) {
            size = 50;
        }
        sizeEdit.setText("" + size);
    }

    /**
     * Mirrors increaseSize with a floor of 5; it looks up the same T4 box held in sizeEdit.
     */
    private void decreaseSize(View v) {
        EditText sizeEdit = findViewById(R.id.T4);
        int size = enteredSize();
        size--;
        if (size < 5) {
            size = 5;
        }
        sizeEdit.setText("" + size);
    }

    /**
     * Reloading the page image keeps the current box and centre positions.
     */
    private void previousPage(View v) {
        if (pageNumber > 1) {
            pageNumber--;
            loadPageImage(pageNumber);
        } else {
            showToast("\u5df2\u7ecf\u662f\u7b2c\u4e00\u9875\u4e86");
        }
    }

    /**
     * The preview screens receive only the book key, so settings are saved before the menu can
     * start them.
     */
    private void showPopupMenu(View v) {
        // 保存当前设置
        saveSettings();
        // 创建弹出菜单
        PopupMenu popupMenu = new PopupMenu(this, v);
        // 加载菜单资源
        popupMenu.getMenuInflater().inflate(R.menu.f, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(this::onMenuItemSelected);
        // 显示菜单
        popupMenu.show();
    }

    // 拖动一个角点时，同步移动相邻的两个角点以保持矩形
    private void moveCorner(int offsetX, int offsetY) {
        if (cornerPoints.size() < 4) {
            return;
        }
        List<PointF> points = cornerPoints;
        // The centre copy from findNearestPoint is not in the list, so here it yields -1 and no
        // neighbour moves.
        int i = points.indexOf(selectedPoint);

        // Each neighbour takes only the shared-edge component of the offset; dragging corner 0 by
        // (dx, dy) moves corner 1 by dy and corner 3 by dx, keeping the box axis-aligned.
        if (i == 0) {
            movePoint(points.get(1), 0, offsetY);
            movePoint(points.get(3), offsetX, 0);
            return;
        }
        if (i == 1) {
            movePoint(points.get(0), 0, offsetY);
            movePoint(points.get(2), offsetX, 0);
            return;
        }
        if (i == 2) {
            movePoint(points.get(1), offsetX, 0);
            movePoint(points.get(3), 0, offsetY);
            return;
        }

        if (i == 3) {
            movePoint(points.get(2), 0, offsetY);
            movePoint(points.get(0), offsetX, 0);
        }
    }

    /**
     * Applies the offset and clamps each axis to 0 to the view width or height.
     */
    private void movePoint(PointF pointF, int offsetX, int offsetY) {
        pointF.x += offsetX;
        if (pointF.x < 0) {
            pointF.x = 0;
        }
        if (pointF.x > photoView.getWidth()) {
            pointF.x = photoView.getWidth();
        }
        pointF.y += offsetY;
        if (pointF.y < 0) {
            pointF.y = 0;
        }
        if (pointF.y > photoView.getHeight()) {
            pointF.y = photoView.getHeight();
        }
    }

    /**
     * Region values are stored in bitmap pixels, truncated to int.
     */
    private void saveSettings() {
        watermarkInfo.setEnabled(enabledSwitch.isChecked());
        watermarkInfo.setRadius(enteredSize());

        //保存颜色值
        watermarkInfo.setBrightness(centerColorRed);
        //保存中心点
        watermarkInfo.setCenterX((int) centerPoint.x);
        watermarkInfo.setCenterY((int) centerPoint.y);
        //保存区域
        watermarkInfo.setX((int) (cornerPoints.get(0).x * imageScale));
        watermarkInfo.setY((int) (cornerPoints.get(0).y * imageScale));
        watermarkInfo.setWidth((int) ((cornerPoints.get(1).x - cornerPoints.get(0).x) * imageScale));
        watermarkInfo.setHeight((int) ((cornerPoints.get(3).y - cornerPoints.get(0).y) * imageScale));
        //保存文档
        document.save();
    }

    /**
     * Writes and decodes the gray and blurred copies of the page under names keyed by page number,
     * shows the gray one, and recomputes imageScale.
     */
    private void loadPageImage(int pageNumber) {
        CV.imgToGray(BookFileHelper.ensurePageImage(document, pageNumber), tempPathPrefix + pageNumber + ".jpg");
        grayBitmap = BitmapFactory.decodeFile(tempPathPrefix + pageNumber + ".jpg");
        CV.erodeAndBlur(BookFileHelper.ensurePageImage(document, pageNumber), tempPathPrefix + pageNumber + "_blur.jpg");
        blurredBitmap = BitmapFactory.decodeFile(tempPathPrefix + pageNumber + "_blur.jpg");
        // 创建 Drawable
        BitmapDrawable drawable = new BitmapDrawable(grayBitmap);
        photoView.setImageDrawable(drawable);
        // Compares aspect ratios to find which side limits the fit; a 1000x2000 bitmap in a
        // 500x800 view has ratio 2 against 1.6, so imageScale = 2000 / 800 = 2.5.
        if (1f * grayBitmap.getHeight() / grayBitmap.getWidth() > 1f * photoView.getHeight() / photoView.getWidth()) {
            imageScale = grayBitmap.getHeight() / (1f * photoView.getHeight());
        } else {
            imageScale = grayBitmap.getWidth() / (1f * photoView.getWidth());
        }
    }


    /**
     * Draws the marker bitmap with its top-left corner at the centre's view position, raised by
     * 30dp.
     */
    public final void drawCenterMarker(Canvas canvas) {
        if (watermarkBitmap == null) {
            return;
        }

        // 获取图片的显示区域
        RectF displayRect = photoView.getDisplayRect();
        float scale = photoView.getScale();

        // 计算View中的位置 = 图片坐标 * 缩放比例 + 图片在View中的偏移
        float left = centerPoint.x * scale + displayRect.left;
        float top = centerPoint.y * scale + displayRect.top - AppPaths.scaleDimension(30.0F);

        // 绘制位图
        canvas.drawBitmap(watermarkBitmap, left, top, paint);
    }

    // 动态更新颜色
    public final void updateCenterColor() {
        // Samples the blurred bitmap in bitmap pixels; outside the bitmap the previous colour is
        // kept.
        int sx = (int) (centerPoint.x * imageScale), sy = (int) (centerPoint.y * imageScale);
        if (sx < 0 || sx >= blurredBitmap.getWidth()
                || sy < 0 || sy >= blurredBitmap.getHeight()) {
            return;
        }

        // 获取指定位置的颜色
        int color = blurredBitmap.getPixel(sx, sy);
        // Keeps only the red component; for colour 0xFF8040C0 this is 0x80, that is 128.
        centerColorRed = (color & 0x00FF0000) >> 16;
        // 更新显示
        View colorDisplayView = findViewById(R.id.N6);
        if (colorDisplayView != null) {
            colorDisplayView.setBackgroundColor(color);
        }
    }

    /**
     * Bounding rectangle of the corners, used by moveAllPoints to keep the box inside the view.
     */
    public final RectF boundsOf(List<PointF> corners) {
        float maxx = Float.MIN_VALUE, minx = Float.MAX_VALUE, maxy = Float.MIN_VALUE, miny = Float.MAX_VALUE;
        for (PointF vpoint : corners) {
            if (minx > vpoint.x) {
                minx = vpoint.x;
            }
            if (maxx < vpoint.x) {
                maxx = vpoint.x;
            }
            if (miny > vpoint.y) {
                miny = vpoint.y;
            }
            if (maxy < vpoint.y) {
                maxy = vpoint.y;
            }
        }
        return new RectF(minx, miny, maxx, maxy);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyStatusBarStyle();
        setContentView(R.layout.R);

        // 初始化组件
        document = BookFileHelper.loadBookInfo(getIntent().getStringExtra("PDF"));
        // The entry is matched by book title against the document's own list, so edits land in the
        // stored entry rather than the deserialized copy.
        if (getIntent().getSerializableExtra("WATERMARK") != null) {
            ReadProgress watermarkInfo = (ReadProgress) getIntent().getSerializableExtra("WATERMARK");
            for (ReadProgress layoutProgress : document.getLayoutParams().getWatermarks()) {
                if (layoutProgress.getBookTitle().equals(watermarkInfo.getBookTitle())) {
                    this.watermarkInfo = layoutProgress;
                    break;
                }
            }
        }
        // With no extra or no match, a new entry is appended to the document's list and is saved
        // with it.
        if (watermarkInfo == null) {
            watermarkInfo = new ReadProgress();
            document.getLayoutParams().getWatermarks().add(watermarkInfo);
        }

        // With no "PDF_PAGE" extra the page defaults to 2.
        pageNumber = getIntent().getIntExtra("PDF_PAGE", 2);
        photoView = (PhotoView) findViewById(R.id.P3);
        photoView.setOnDrawListener(new WatermarkDrawListener());
        photoView.setOnTouchListener(new WatermarkTouchListener());

        // 临时目录
        tempPathPrefix = AppPaths.getTempSubDir(document.getBookKey());

        // The marker bitmap is rescaled by a factor based on its own width.
        watermarkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.n);
        //按比例进行缩放
        watermarkBitmap = BitmapWriter.scale(watermarkBitmap, getResources().getDimension(R.dimen.e) * 30.0F / watermarkBitmap.getWidth());
        // Deferred until layout, since initCornerPoints needs the view's width and height.
        photoView.post(this::initCornerPoints);

        // 设置按钮点击监听器
        findViewById(R.id.e).setOnClickListener(this::increaseSize);
        findViewById(R.id.r2).setOnClickListener(this::decreaseSize);

        // 开关
        enabledSwitch = findViewById(R.id.O6);
        enabledSwitch.setOnCheckedChangeListener(this::onSwitchChanged);

        // 上一页
        findViewById(R.id.W3).setOnClickListener(this::previousPage);
        // 下一页
        findViewById(R.id.G2).setOnClickListener(this::nextPage);

        // 模式开关
        modeSwitch = findViewById(R.id.J6);

        sizeEdit = findViewById(R.id.T4);
        sizeEdit.setText("" + watermarkInfo.getRadius());

        findViewById(R.id.X3).setOnClickListener(this::showPopupMenu);

        // Setting the switch fires onSwitchChanged, which repaints so the box appears.
        if (watermarkInfo.isEnabled()) {
            enabledSwitch.setChecked(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //删除临时目录
        FileUtils.deleteDirectory(tempPathPrefix);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the box, centre, size, colour and switch state each time the screen leaves the
        // foreground.
        saveSettings();
    }

    public final void nextPage(View v) {
        // Pages advance only while pageNumber is below getColumnCount() minus 1.
        if (pageNumber < document.getColumnCount() - 1) {
            pageNumber++;
            loadPageImage(pageNumber);
        } else {
            showToast("\u5df2\u7ecf\u662f\u6700\u540e\u4e00\u9875\u4e86");
        }
    }

    /**
     * Both items start a preview for the current page; every item, handled or not, is reported as
     * handled.
     */
    public final boolean onMenuItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.Z3) {
            Intent intent = new Intent(this, PreviewRemoveWatermarkActivity.class);
            intent.putExtra("PDF", document.getBookKey());
            intent.putExtra("PDF_PAGE", pageNumber);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.Y3) {
            Intent intent = new Intent(this, PreviewActivity.class);
            intent.putExtra("PDF", document.getBookKey());
            intent.putExtra("PDF_PAGE", pageNumber);
            startActivity(intent);
            return true;
        }
        return true;
    }

    /**
     * Touch and corners are compared in view units relative to the image's top-left corner. The
     * first corner within 30dp is returned; otherwise a new point at the box centre is returned
     * when within 30dp, else null.
     */
    public PointF findNearestPoint(float x, float y) {
        RectF displayRect = photoView.getDisplayRect();
        float scale = photoView.getScale();
        x -= displayRect.left;
        y -= displayRect.top;
        for (PointF point : cornerPoints) {
            if ((int) GeometryUtils.distance(new PointF(x, y), new PointF(point.x * scale, point.y * scale)) < AppPaths.scaleDimension(30.0F)) {
                return point;
            }
        }

        PointF cpoint = centerOf(cornerPoints);
        if ((int) GeometryUtils.distance(new PointF(x, y), new PointF(cpoint.x * scale, cpoint.y * scale)) < AppPaths.scaleDimension(30.0F)) {
            return cpoint;
        }

        return null;
    }

    /**
     * The corner or centre copy being dragged; it is set on ACTION_DOWN and left in place after
     * the drag ends.
     */
    private PointF selectedPoint;

    /**
     * True for the centre copy from findNearestPoint, which moveAllPoints keeps at the box centre,
     * so the drag moves the whole box.
     */
    public boolean isNearCenter(PointF point) {
        return GeometryUtils.distance(point, centerOf(cornerPoints)) < AppPaths.scaleDimension(1.0F);
    }

    /**
     * Hit-tests a point 15dp right of and 15dp above the marker position, with a radius that grows
     * with zoom.
     */
    public boolean isNearCenterMarker(float x, float y) {

        // 获取图片的显示区域
        RectF displayRect = photoView.getDisplayRect();
        float scale = photoView.getScale();
        x -= displayRect.left;
        y -= displayRect.top;

        int distance = (int) GeometryUtils.distance(new PointF(x, y), new PointF((centerPoint.x + AppPaths
                .scaleDimension(15.0F)) * scale, (centerPoint.y + AppPaths.scaleDimension(-15.0F)) * scale));
        return distance < AppPaths.scaleDimension(30.0F) * scale;
    }

    /**
     * Moves the whole box. point, the centre copy, moves too, so it stays at the box centre and
     * the next move still counts as a centre drag. Each axis moves only while the box stays within 0
     * and the view size.
     */
    public final void moveAllPoints(PointF point, float dx, float dy) {
        if (cornerPoints.size() < 4) {
            return;
        }
        List<PointF> corners = cornerPoints;
        if (corners == null) {
            return;
        }

        // Each axis is checked separately; with the box left edge at 2 and dx = -5 the horizontal
        // move is skipped while the vertical one can still apply.
        RectF boundingBox = boundsOf(corners);
        if (boundingBox.left + dx >= 0 && boundingBox.right + dx <= photoView.getWidth()) {
            // 移动所有点和中心点
            for (PointF corner : corners) {
                corner.x += dx;
            }
            point.x += dx;
        }
        if (boundingBox.top + dy >= 0 && boundingBox.bottom + dy <= photoView.getHeight()) {
            for (PointF corner : corners) {
                corner.y += dy;
            }
            point.y += dy;
        }

    }

    /**
     * 开关点击事件
     */
    public final void onSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        // Repaints so the box is shown or hidden to match the switch.
        photoView.invalidate();
    }

    public class WatermarkDrawListener implements OnDrawListener {

        public WatermarkDrawListener() {
        }

        @Override
        public void onDraw(Canvas canvas) {
            // No drawable is set yet, so there is no image area to draw over.
            if (photoView.getDisplayRect() == null) {
                return;
            }

            if (enabledSwitch.isChecked()) {
                drawWatermarkFrame(canvas); // 绘制选框
            }
            // The centre marker is drawn whether or not the switch is on.
            drawCenterMarker(canvas); // 绘制中心点标记

        }
    }

    public class WatermarkTouchListener implements View.OnTouchListener {

        public WatermarkTouchListener() {
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean b = true;
            // Returning false leaves the event to the PhotoView's own pan and zoom handling;
            // returning true consumes it and repaints.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // 获取父视图
                    ViewParent parent = v.getParent();
                    // The centre marker wins over box points, and only its drag stops parents from
                    // intercepting the gesture.
                    if (isNearCenterMarker(event.getX(), event.getY())) {
                        // 禁止父视图拦截触摸事件
                        if (parent != null) {
                            parent.requestDisallowInterceptTouchEvent(true);
                        }
                        lastTouchX = event.getX();
                        lastTouchY = event.getY();
                        draggingCenter = true;
                    } else if (enabledSwitch.isChecked()) {
                        // Box points can be grabbed only while the switch is on.
                        selectedPoint = findNearestPoint(event.getX(), event.getY());
                        if (selectedPoint != null) {
                            lastTouchX = event.getX();
                            lastTouchY = event.getY();
                            draggingCorner = true;
                        } else {
                            b = false;
                        }
                    } else {
                        b = false;
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Decided from the drag that ACTION_DOWN started.
                    if (draggingCenter) {
                        // Finger movement is divided by the zoom to move the marker in fit
                        // coordinates, then the colour is re-sampled.
                        float dx = event.getX() - lastTouchX;
                        float dy = event.getY() - lastTouchY;
                        float scale = photoView.getScale();
                        // 把移动的位置转换成图片坐标
                        centerPoint.x += (dx / scale);
                        centerPoint.y += (dy / scale);
                        lastTouchX = event.getX();
                        lastTouchY = event.getY();

                        // 更新颜色
                        updateCenterColor();
                    } else {
                        // With no drag started on ACTION_DOWN, moves are left to the PhotoView.
                        if (draggingCorner && selectedPoint != null && enabledSwitch.isChecked()) {
                            float scale = photoView.getScale();
                            if (isNearCenter(selectedPoint)) {
                                moveAllPoints(selectedPoint, (event.getX() - lastTouchX) / scale, (event.getY() - lastTouchY) / scale);
                                lastTouchX = event.getX();
                                lastTouchY = event.getY();
                            } else {
                                // Corners move in whole fit units; the remainder stays in the last touch point.
                                int offsetX = (int) ((event.getX() - lastTouchX) / scale);
                                int offsetY = (int) ((event.getY() - lastTouchY) / scale);
                                movePoint(selectedPoint, offsetX, offsetY);
                                moveCorner(offsetX, offsetY);
                                lastTouchX += offsetX * scale;
                                lastTouchY += offsetY * scale;
                            }
                        } else {
                            b = false;
                        }
                    }


                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    // Ends whichever drag was active; an up or cancel with no drag is not
                    // consumed.
                    if (draggingCenter) {
                        draggingCenter = false;
                        lastTouchX = 0;
                        lastTouchY = 0;
                    } else if (draggingCorner) {
                        draggingCorner = false;
                        lastTouchX = 0;
                        lastTouchY = 0;
                    } else {
                        b = false;
                    }
                    break;
                }
                default:
                    b = false;
                    break;
            }

            if (b) {
                // 请求重新绘制
                v.invalidate();
            }
            return b;
        }
    }


}
