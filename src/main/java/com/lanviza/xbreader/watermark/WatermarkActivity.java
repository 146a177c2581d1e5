/*
 * Lets the user mark a watermark region on a page image and sample the watermark's color, then
 * stores both on the book. onCreate finds the watermark passed in the intent by id in the book's
 * own list, or appends a new one, and wires the buttons to external listeners. prepareImages
 * writes a gray copy and an eroded, blurred copy of a page, shows the gray one and derives
 * imageScale. Touches either drag the straw marker, which resamples the color through pickColor,
 * or drag a corner or the center of the four-point rectangle; the draw callback renders both
 * overlays. onPause writes everything into the watermark and saves the book, and onDestroy deletes
 * the working images.
 */
package com.lanviza.xbreader.watermark;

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
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.Switch;

import app.common.util.helper.AppUtils;
import app.reader.main.base.BaseActivity;
import app.reader.main.model.Book;
import app.reader.main.model.Watermark;
import app.reader.main.photo.DrawCallback;
import app.reader.main.storage.PdfStorage;
import app.reader.main.watermark.AddClickListener;
import app.reader.main.watermark.InitRunnable;
import app.reader.main.watermark.MinusClickListener;
import app.reader.main.watermark.NextClickListener;
import app.reader.main.watermark.PositionCheckListener;
import app.reader.main.watermark.PreviewClickListener;
import app.reader.main.watermark.PreviousClickListener;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.core.CV;
import com.lanviza.xbreader.photoview.PhotoView;

import java.util.ArrayList;
import java.util.List;

public class WatermarkActivity extends BaseActivity {
    public Book document;
    /**
     * While this switch is checked, the rectangle is drawn and draggable, and usePosition is saved
     * as true.
     */
    public Switch positionSwitch;
    /**
     * Holds the threshold as text; saveWatermark parses it back.
     */
    public EditText resultEdit;
    public PhotoView photoView;
    public int pageNumber;
    /**
     * Per-book working directory. Page file names are appended to it directly, and onDestroy
     * deletes it.
     */
    public String watermarkDir;

    /**
     * Eroded, blurred copy of the page. Colors are sampled from this image, not from the gray one
     * on screen.
     */
    public Bitmap blurBitmap;
    public Bitmap grayBitmap;
    /**
     * Rectangle corners in unscaled units relative to the image's displayed top-left. By the
     * linked moves and saveWatermark, 0 and 1 share a y, 0 and 3 share an x, and 2 shares its x
     * with 1 and its y with 3.
     */
    public ArrayList<PointF> points = new ArrayList<>();

    /**
     * Red channel (0–255) of the last sampled pixel. It stays 0 until pickColor samples one, and
     * it is saved as watermark.color.
     */
    public int colorValue;

    /**
     * Used only to draw strawBitmap.
     */
    public Paint paint = new Paint();

    // 取色点位置，乘以 imageScale 得到图片像素坐标
    public PointF watermarkPosition = new PointF();

    /**
     * Raw touch coordinates of the previous drag step. Both are reset to 0 when a drag ends.
     */
    public float lastX;
    public float lastY;
    public Watermark watermark;
    /**
     * Image pixels per unscaled view unit. It stays 1 until prepareImages computes it.
     */
    public float imageScale = 1f;

    /**
     * Eyedropper icon drawn at watermarkPosition.
     */
    public Bitmap strawBitmap;
    /**
     * Set on each ACTION_DOWN that reaches the rectangle check. It is either an entry of points or
     * a new center PointF from centerOf, and null when no handle was near. It is not cleared on
     * ACTION_UP.
     */
    public PointF selectedPoint;

    public boolean draggingWatermark = false;
    public boolean draggingPoint = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbar();

        setContentView(R.layout.activity_watermark);

        document = (Book) getIntent().getSerializableExtra("PDF");
        boolean hasWatermark = false;

        // Matching by id binds this.watermark to the entry inside document's list, so later edits
        // reach the book that document.save() is called on, not the deserialized intent copy.
        if(getIntent().getSerializableExtra("WATERMARK") != null) {
            Watermark sourceWatermark = (Watermark) getIntent().getSerializableExtra("WATERMARK");
            for(Watermark watermark : document.getSettings().getWatermarks()) {
                if(watermark.id.equals(sourceWatermark.id)) {
                    this.watermark = watermark;
                    hasWatermark = true;
                    break;
                }
            }
        }
        // A new watermark is appended immediately, so it stays in the list even if the user never
        // edits it.
        if(!hasWatermark) {
            this.watermark = new Watermark();
            document.getSettings().getWatermarks().add(this.watermark);
        }

        // The page defaults to 2 when the intent has no page extra.
        pageNumber = getIntent().getIntExtra("PDF_PAGE" ,2);

        photoView = findViewById(R.id.photo_view);
        photoView.setOnDrawListener(new WatermarkDrawListener());

        photoView.setOnTouchListener(new WatermarkTouchListener());
        watermarkDir = AppUtils.getWatermarkDir(document.id);
        strawBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_straw);
        // The factor passed is 30 × one_pix divided by the icon width. For example, one_pix of 3
        // and a 60-pixel-wide icon give a factor of 1.5.
        strawBitmap = AppUtils.scaleBitmap(strawBitmap, getResources().getDimension(R.dimen.one_pix) * 30.0F / strawBitmap.getWidth());

        // InitRunnable runs later on the UI thread through the view's message queue, not inside
        // onCreate.
        photoView.post(new InitRunnable(this));

        findViewById(R.id.add).setOnClickListener(new AddClickListener(this));
        findViewById(R.id.minus).setOnClickListener(new MinusClickListener(this));
        positionSwitch = findViewById(R.id.watermark_position);
        positionSwitch.setOnCheckedChangeListener(new PositionCheckListener(this));

        // 页码
        findViewById(R.id.pre_btn).setOnClickListener(new PreviousClickListener(this)); // 向前切换页码
        findViewById(R.id.next_btn).setOnClickListener(new NextClickListener(this)); // 向后切换页码
        Switch switchButton = findViewById(R.id.use_watermark);
        resultEdit = findViewById(R.id.result);
        // Shows the stored threshold.
        resultEdit.setText("" + this.watermark.threshold);
        // 预览效果
        findViewById(R.id.preview_btn).setOnClickListener(new PreviewClickListener(this)); // 预览删除水印
        // Restores position mode. setChecked fires the PositionCheckListener registered above when
        // the state changes.
        if(this.watermark.usePosition) {
            positionSwitch.setChecked(true);
        }
    }

    /**
     * 水印拖动监听
     */
    public class WatermarkTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean result = false;
            // Returns true only when the event starts, continues or ends a marker drag or a handle
            // drag. In that case the view is invalidated so the draw callback repaints.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    ViewParent parent = view.getParent();

                    // The straw marker is tested first, so it wins over rectangle handles when
                    // both are close.
                    if(isNearWatermark(event.getX() ,event.getY())) {
                        if (parent != null) {
                            // Stops parent views from intercepting the rest of this gesture.
                            parent.requestDisallowInterceptTouchEvent(true);
                        }
                        lastX = event.getX();
                        lastY = event.getY();
                        draggingWatermark = true;
                        result = true;
                    }else if(positionSwitch.isChecked()) {
                        // 查找点击位置附近的顶点，没有时再判断中心点
                        RectF rect = photoView.getDisplayRect();
                        // The touch is made relative to the image's displayed top-left, and points
                        // are scaled by the current zoom before they are compared.
                        float scale = photoView.getScale();
                        float viewX = event.getX() - rect.left;
                        float viewY = event.getY() - rect.top;
                        PointF clickViewPoint = new PointF(viewX, viewY);
                        PointF foundPoint = null;
                        // The first corner within 30dp in list order is chosen.
                        for(PointF point : points) {
                            int distance = (int) AppUtils.distance(clickViewPoint, new PointF(point.x * scale, point.y * scale));
                            if (distance < AppUtils.dp2px(30)) {
                                foundPoint = point;
                                break;
                            }
                        }
                        if(foundPoint == null) {
                            // The center is checked only when no corner matched, so a corner close
                            // to the center takes priority.
                            PointF centerPoint = centerOf(points);
                            int distance = (int) AppUtils.distance(clickViewPoint, new PointF(centerPoint.x * scale, centerPoint.y * scale));
                            if (distance < AppUtils.dp2px(30)) {
                                foundPoint = centerPoint;
                            }
                        }
                        selectedPoint = foundPoint;
                        if(selectedPoint != null) {
                            lastX = event.getX();
                            lastY = event.getY();
                            draggingPoint = true;
                            result = true;
                        }
                    }
                    break;

                // Ends whichever drag was active.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if(draggingWatermark) {
                        draggingWatermark = false;
                        lastX = 0;
                        lastY = 0;
                        result = true;
                    }else if(draggingPoint) {
                        draggingPoint = false;
                        lastX = 0;
                        lastY = 0;
                        result = true;
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Continues the pick point drag started on ACTION_DOWN until the finger lifts.
                    if(draggingWatermark) {
                        // Finger movement is converted to unscaled units. For example, a 60px move
                        // at zoom 2 shifts the marker by 30.
                        float deltaX = event.getX() - lastX;
                        float deltaY = event.getY() - lastY;
                        float scale = photoView.getScale();

                        watermarkPosition.x += deltaX / scale;
                        watermarkPosition.y += deltaY / scale;

                        lastX = event.getX();
                        lastY = event.getY();

                        // Resamples the color at the new marker position on every move step.
                        pickColor();
                        result = true;
                    }else if(selectedPoint != null && positionSwitch.isChecked()) {
                        PointF centerPoint = centerOf(points);
                        // The center handle is a separate object from the corners, so it is
                        // recognized by lying within 1dp of the recomputed center.
                        boolean isSelectedCenter = AppUtils.distance(selectedPoint, centerPoint) < AppUtils.dp2px(1);
                        if (isSelectedCenter) {
                            // 选中中心点时整体平移
                            float deltaX = (event.getX() - lastX) / photoView.getScale();
                            float deltaY = (event.getY() - lastY) / photoView.getScale();
                            // With fewer than four points nothing moves, but lastX and lastY still
                            // advance.
                            if(points.size() >= 4) {
                                if (points != null) {
                                    float right = Float.MIN_VALUE;
                                    float left = Float.MAX_VALUE;
                                    float top = Float.MAX_VALUE;
                                    float bottom = Float.MIN_VALUE;
                                    for (PointF itemPoint : points) {
                                        if (left > itemPoint.x) {
                                            left = itemPoint.x;
                                        }
                                        if (right < itemPoint.x) {
                                            right = itemPoint.x;
                                        }
                                        if (top > itemPoint.y) {
                                            top = itemPoint.y;
                                        }
                                        if (bottom < itemPoint.y) {
                                            bottom = itemPoint.y;
                                        }
                                    }
                                    // Each axis moves only if the whole bounding box stays within
                                    // 0 and the view width or height. At an edge, the drag can
                                    // still slide along the other axis.
                                    RectF rect = new RectF(left, top, right, bottom);
                                    if (rect.left + deltaX >= 0 && rect.right + deltaX <= photoView.getWidth()) {
                                        for (PointF itemPoint : points) {
                                            itemPoint.x = itemPoint.x + deltaX;
                                        }
                                        // The center handle is shifted by the same amount, so the
                                        // next 1dp test still finds it at the new center.
                                        selectedPoint.x += deltaX;
                                    }
                                    if (rect.top + deltaY >= 0 && rect.bottom + deltaY <= photoView.getHeight()) {
                                        for (PointF itemPoint : points) {
                                            itemPoint.y = itemPoint.y + deltaY;
                                        }
                                        selectedPoint.y += deltaY;
                                    }
                                }
                            }
                            lastX = event.getX();
                            lastY = event.getY();
                        } else {
                            // Deltas are whole unscaled pixels; the remainder stays in lastX and
                            // lastY for the next event.
                            float scale = photoView.getScale();
                            // For example, at zoom 2 a 5px move gives a delta of 2, and lastX
                            // advances only 4px, leaving 1px for the next event.
                            int deltaX = (int) ((event.getX() - lastX) / scale);
                            int deltaY = (int) ((event.getY() - lastY) / scale);

                            // The dragged corner moves on both axes. Each of its two neighbours
                            // follows on one axis: dragging 0 moves 1 in y and 3 in x, and leaves
                            // 2 where it is.
                            movePointClamped(selectedPoint, deltaX ,deltaY);
                            if(points.size() >= 4) {
                                int index = points.indexOf(selectedPoint);
                                if (index == 0) {
                                    movePointClamped(points.get(1) ,0 ,deltaY);
                                    movePointClamped(points.get(3) ,deltaX ,0);
                                } else if (index == 1) {
                                    movePointClamped(points.get(0) ,0 ,deltaY);
                                    movePointClamped(points.get(2) ,deltaX ,0);
                                } else if (index == 2) {
                                    movePointClamped(points.get(1) ,deltaX ,0);
                                    movePointClamped(points.get(3) ,0 ,deltaY);
                                } else if (index == 3) {
                                    movePointClamped(points.get(2) ,0 ,deltaY);
                                    movePointClamped(points.get(0) ,deltaX ,0);
                                }
                            }
                            lastX += deltaX * scale;
                            lastY += deltaY * scale;
                        }

                        result = true;
                    }
                    break;
                default:
                    break;
            }

            if(result) {
                view.invalidate();
            }
            return result;
        }
    }

    /**
     * Returns the midpoint of the bounding box, not the average of the points. For example,
     * corners (10,20), (50,20), (50,80) and (10,80) give (30,50).
     */
    public final PointF centerOf(List<PointF> points) {
        float left = Float.MAX_VALUE;
        float right = Float.MIN_VALUE;
        float top = Float.MAX_VALUE;
        float bottom = Float.MIN_VALUE;
        for (PointF point : points) {
            if (left > point.x) {
                left = point.x;
            }
            if (right < point.x) {
                right = point.x;
            }
            if (top > point.y) {
                top = point.y;
            }
            if (bottom < point.y) {
                bottom = point.y;
            }
        }
        return new PointF((left + right) / 2, (top + bottom) / 2);
    }

    public final void pickColor() {
        // Maps the marker from unscaled units to image pixels, so blurBitmap and imageScale must
        // already come from prepareImages. Positions off the image leave colorValue and the swatch
        // unchanged.
        int watermarkPixelX = (int) (watermarkPosition.x * imageScale);
        int watermarkPixelY = (int) (watermarkPosition.y * imageScale);
        if (watermarkPixelX >= 0 && watermarkPixelX < blurBitmap.getWidth()
                && watermarkPixelY >= 0 && watermarkPixelY < blurBitmap.getHeight()) {
            int pixel = blurBitmap.getPixel(watermarkPixelX, watermarkPixelY);
            // Keeps only the red channel: for example, pixel 0xFF80C040 gives 0x80, which is 128.
            // The swatch still shows the full pixel color.
            colorValue = (pixel & 0xff0000) >> 16;

            View watermarkColorView = findViewById(R.id.watermark_color);
            // The swatch is only updated when the layout has that view.
            if (watermarkColorView != null) {
                watermarkColorView.setBackgroundColor(pixel);
            }
        }
    }

    public class WatermarkDrawListener implements DrawCallback {
        @Override
        public void onDraw(Canvas canvas) {
            RectF matrix = photoView.getDisplayRect();
            // Nothing is drawn until the view reports a display rect.
            if(matrix == null) {
                return;
            }

            // The rectangle is drawn only in position mode and with at least four points.
            if(positionSwitch.isChecked() && points.size() >= 4) {
                List<PointF> tempPointsNew = points;
                int color = Color.argb(0xff, 0xdc, 0x14, 0x3c);
                RectF displayRect = photoView.getDisplayRect();
                float scale = photoView.getScale();
                // Builds a closed outline through every point in list order, in view coordinates;
                // the final lineTo returns to the first point.
                Path path = new Path();
                PointF firstScaledBitmapPoint = toViewPoint(tempPointsNew.get(0), displayRect, scale);
                path.moveTo(firstScaledBitmapPoint.x, firstScaledBitmapPoint.y);
                for(int i = 1 ; i < tempPointsNew.size() ; i++) {
                    PointF scaledBitmapPoint = toViewPoint(tempPointsNew.get(i), displayRect, scale);
                    path.lineTo(scaledBitmapPoint.x, scaledBitmapPoint.y);
                }
                PointF scaledBitmapPoint = toViewPoint(tempPointsNew.get(0), displayRect, scale);
                path.lineTo(scaledBitmapPoint.x, scaledBitmapPoint.y);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setColor(color);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(AppUtils.dp2px(3));
                canvas.drawPath(path ,paint);
                // The same paint is switched to fill for the 6dp corner dots and the 8dp center
                // dot. These are the handles the touch listener looks for within 30dp.
                paint.setStyle(Paint.Style.FILL);
                for (PointF point : tempPointsNew) {
                    PointF newPoint = toViewPoint(point ,displayRect ,scale);
                    canvas.drawCircle(newPoint.x, newPoint.y, AppUtils.dp2px(6), paint);
                }

                PointF centerPoint = centerOf(tempPointsNew);
                PointF newCenterPoint = toViewPoint(centerPoint, displayRect, scale);
                canvas.drawCircle(newCenterPoint.x, newCenterPoint.y, AppUtils.dp2px(8), paint);
            }

            if(strawBitmap != null) {
                float scale = photoView.getScale();
                RectF rect = photoView.getDisplayRect();
                // The icon's top-left is placed at the marker's view position, raised by 30dp.
                float l = rect.left + (watermarkPosition.x * scale);
                float t = rect.top + (watermarkPosition.y * scale) - AppUtils.dp2px(30);
                canvas.drawBitmap(strawBitmap, l, t, paint);
            }
        }
    }

    /**
     * 坐标系 fit x/y 到 imageView 坐标系
     */
    public final PointF toViewPoint(PointF point, RectF displayRect, float scale) {
        PointF result = new PointF();
        // Scales by the zoom and then offsets by the display rect. For example, (10,20) at zoom 2
        // with the rect at (5,7) gives (25,47). This is the reverse of the touch conversion.
        result.x = point.x * scale + displayRect.left;
        result.y = point.y * scale + displayRect.top;
        return result;
    }

    /**
     * imageView坐标系(scale)位置为 x/y 时的水印位置判断
     */
    public boolean isNearWatermark(float x, float y) {
        RectF rect = photoView.getDisplayRect();
        float scale = photoView.getScale();
        float viewWatermarkX = x - rect.left;
        float viewWatermarkY = y - rect.top;
        PointF clickViewPoint = new PointF(viewWatermarkX, viewWatermarkY);

        // The hit target is offset 15dp right and 15dp up from the marker in unscaled units, and
        // the zoom is applied afterwards. The 30dp radius also grows with the zoom, so at zoom 2
        // it becomes 60dp.
        float viewTopWatermarkX = watermarkPosition.x + AppUtils.dp2px(15);
        float viewTopWatermarkY = watermarkPosition.y + AppUtils.dp2px(-15);
        PointF topWatermarkViewPosition = new PointF(viewTopWatermarkX * scale, viewTopWatermarkY * scale);

        int distance = (int) AppUtils.distance(clickViewPoint, topWatermarkViewPosition);
        if (distance < AppUtils.dp2px(30) * scale) {
            return true;
        }
        return false;
    }

    /**
     * Adds integer deltas and clamps each coordinate to the range from 0 to the view width or
     * height. The limits come from the view size, not from the displayed image.
     */
    public final void movePointClamped(PointF point, int deltaX, int deltaY) {
        point.x += deltaX;
        if (point.x < 0) {
            point.x = 0;
        }
        if (point.x > photoView.getWidth()) {
            point.x = photoView.getWidth();
        }

        point.y += deltaY;
        if (point.y < 0) {
            point.y = 0;
        }
        if (point.y > photoView.getHeight()) {
            point.y = photoView.getHeight();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves on every pause, so leaving the screen or sending it to the background writes the
        // current state into the book.
        saveWatermark();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Deletes the generated gray and blur images together with their directory.
        AppUtils.deleteDir(watermarkDir);
    }

    /**
     * Requires at least four points; if resultEdit does not hold an integer the previous threshold is kept. The
     * rectangle is stored in image pixels, but pickX and pickY stay in unscaled view coordinates.
     */
    public final void saveWatermark() {
        watermark.usePosition = positionSwitch.isChecked();
        try {
            watermark.threshold = Integer.parseInt(resultEdit.getText().toString());
        } catch (NumberFormatException e) {
            // Keeps the previous threshold.
        }
        // If no color was ever sampled, this stores 0.
        watermark.color = colorValue;
        watermark.pickX = (int) watermarkPosition.x;
        watermark.pickY = (int) watermarkPosition.y;
        // Converts from unscaled units to image pixels. For example, imageScale 2.5 with points
        // (10,20), (50,20), _, (10,80) gives left 25, top 50, width 100 and height 150.
        watermark.left = (int) (points.get(0).x * imageScale);
        watermark.top = (int) (points.get(0).y * imageScale);
        watermark.width = (int) ((points.get(1).x - points.get(0).x) * imageScale);
        watermark.height = (int) ((points.get(3).y - points.get(0).y) * imageScale);

        document.save();
    }

    // 生成灰度图和腐蚀模糊图，并计算图片与视图的缩放比
    public final void prepareImages(int page) {
        // Both images come from the same page image. They are written as <page>.png and
        // <page>_blur.png and decoded straight back.
        CV.imgToGray(PdfStorage.getPageImagePath(document, page) ,watermarkDir + page + ".png");
        grayBitmap = BitmapFactory.decodeFile(watermarkDir + page + ".png");

        CV.erodeAndBlur(PdfStorage.getPageImagePath(document, page) ,watermarkDir + page + "_blur.png");
        blurBitmap = BitmapFactory.decodeFile(watermarkDir + page + "_blur.png");

        BitmapDrawable d = new BitmapDrawable(grayBitmap);
        // The gray image is what the user sees and drags over.
        photoView.setImageDrawable(d);

        // Chooses the axis that limits the fit, so the view must already have its size. For
        // example, a 1000×2000 image in a 500×800 view gives 2.0 > 1.6, so imageScale = 2000/800 =
        // 2.5.
        if((float) grayBitmap.getHeight() / grayBitmap.getWidth() >
                (float) photoView.getHeight() / photoView.getWidth()) {
            imageScale = (float) grayBitmap.getHeight() / photoView.getHeight();
        }else {
            imageScale = (float) grayBitmap.getWidth() / photoView.getWidth();
        }
    }
}
