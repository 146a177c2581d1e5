/*
 * Lets the user edit a page's crop box: the page image is shown in a zoomable PhotoView with four
 * draggable corner handles drawn over it. Corner points are kept in fit-to-screen units (bitmap
 * pixels divided by mPageScale). The draw listener multiplies them by the current zoom and offsets
 * them by the display rectangle, and the touch listener does the inverse to hit-test and drag
 * them. onCreate loads the bitmap first because initPoints and saveBox both need mPageBitmap and
 * mPageScale. initPoints is posted to run later, and onPause converts the corners back into page
 * margins and saves them.
 */
package com.lanviza.xbreader.box;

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

import lib.common.base.util.AppUtils;
import lib.reader.app.base.BaseActivity;
import lib.reader.app.box.BoxToggleListener;
import lib.reader.app.box.NextListener;
import lib.reader.app.box.PreListener;
import lib.reader.app.box.PreviewListener;
import lib.reader.app.model.Book;
import lib.reader.app.photo.DrawCallback;
import lib.reader.app.storage.PdfStorage;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.photoview.PhotoView;

import java.util.ArrayList;
import java.util.List;

public class BoxActivity extends BaseActivity {


    public PhotoView mPhotoView;
    public Book mBox;
    /**
     * Corners in clockwise order from the top-left: top-left, top-right, bottom-right,
     * bottom-left. The drag coupling in BoxTouchListener and the indexes read by saveBox depend on
     * this order.
     */
    public ArrayList<PointF> mPoints = new ArrayList<>();
    public int mPage;
    /**
     * Screen position the last drag step was measured from. It is advanced by the move actually
     * applied rather than set to the finger position, so truncated fractions carry over to the
     * next step.
     */
    public float mLastTouchX = 0;
    public float mLastTouchY = 0;
    /**
     * Bitmap pixels per point unit: bitmap width over screen width, set by loadPage. For a 1440 px
     * wide page on a 1080 px screen it is about 1.333.
     */
    public float mPageScale = 1.0f;
    /**
     * Handle grabbed on ACTION_DOWN. It is either an element of mPoints or a detached centre point
     * from pickPoint, and the centre point makes the drag move the whole box.
     */
    public PointF mSelectedPoint = null;

    public Bitmap mPageBitmap;
    public Button mBoxButton;


    /**
     * Draws the outline and handles over the photo on each draw. Nothing is drawn until the
     * display rectangle exists, there are at least three points and the box is enabled.
     */
    public class BoxDrawListener implements DrawCallback {

        @Override
        public void onDraw(Canvas canvas) {
            if (mPhotoView.getDisplayRect() == null) {
                return;
            }
            if (mPoints.size() < 3) {
                return;
            }

            if (!mBox.settings().enabled) {
                return;
            }

            List<PointF> points = mPoints;
            int color = Color.argb(255, 220, 20, 60);
            RectF displayRect = mPhotoView.getDisplayRect();
            float scale = mPhotoView.getScale();

            // Returning to the first corner closes the polygon, so the outline has one edge per
            // corner.
            Path path = new Path();
            PointF start = toDisplayPoint(points.get(0), displayRect, scale);
            path.moveTo(start.x, start.y);
            for (int i = 1; i < points.size(); i++) {
                PointF point = toDisplayPoint(points.get(i), displayRect, scale);
                path.lineTo(point.x, point.y);
            }
            PointF end = toDisplayPoint(points.get(0), displayRect, scale);
            path.lineTo(end.x, end.y);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(color);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(AppUtils.dpToPx(1));
            canvas.drawPath(path, paint);

            //画点
            paint.setStyle(Paint.Style.FILL);
            // Each corner gets an 8 dp filled circle in the same colour as the 1 dp outline, and
            // this circle is the drag handle.
            for (PointF point : points) {
                point = toDisplayPoint(point, displayRect, scale);
                canvas.drawCircle(point.x, point.y, AppUtils.dpToPx(8), paint);
            }
        }
    }

    /**
     * Hit-tests and drags handles. Returning false when no handle is hit lets the PhotoView's own
     * touch handling run, so the page can still be zoomed and panned.
     */
    public class BoxTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            int action = event.getAction();

            boolean update = false;

            if (action == MotionEvent.ACTION_DOWN) {
                v.getParent();

                float touchX = event.getX();
                float touchY = event.getY();

                RectF displayRect = mPhotoView.getDisplayRect();
                float scale = mPhotoView.getScale();
                // Makes the touch relative to the image's on-screen top-left corner; pickPoint
                // then compares it with the points multiplied by the zoom.
                touchX -= displayRect.left;
                touchY -= displayRect.top;
                mSelectedPoint = pickPoint(touchX, touchY, scale, AppUtils.dpToPx(30), mPoints);
                if (mSelectedPoint != null) {
                    mLastTouchX = event.getX();
                    mLastTouchY = event.getY();
                    update = true;
                }
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (mSelectedPoint != null) {
                    float scale = mPhotoView.getScale();
                    // Finger movement is converted to point units and truncated. At zoom 2, a 5 px
                    // move gives dx 2 and mLastTouchX advances 4 px, so the leftover 1 px counts
                    // toward the next move.
                    int dx = (int) ((event.getX() - mLastTouchX) / scale);
                    int dy = (int) ((event.getY() - mLastTouchY) / scale);
                    movePoint(mSelectedPoint, dx, dy);

                    // Moving one corner drags its two neighbours along one axis each, so the four
                    // points stay an axis-aligned rectangle. For example, moving the top-left
                    // corner moves the top-right corner vertically and the bottom-left corner
                    // horizontally.
                    if (mPoints.size() >= 4) {
                        List<PointF> points = mPoints;
                        int index = mPoints.indexOf(mSelectedPoint);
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

                    mLastTouchX += dx * scale;
                    mLastTouchY += dy * scale;
                    update = true;
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Resets drag tracking. mSelectedPoint is kept until the next ACTION_DOWN replaces
                // it.
                mLastTouchX = 0;
                mLastTouchY = 0;
                update = true;
            }
            if (update) {
                v.invalidate();
            }
            return update;
        }
    }

    /**
     * Maps a point from fit-to-screen units to view pixels by scaling with the zoom and then
     * shifting by the image's on-screen origin.
     */
    public final PointF toDisplayPoint(PointF point, RectF displayRect, float scale) {
        PointF result = new PointF();
        result.x = point.x * scale + displayRect.left;
        result.y = point.y * scale + displayRect.top;
        return result;
    }

    /**
     * Returns the first point, in list order, whose zoomed position is closer than pick pixels to
     * the touch. Failing that, it returns a new point at the centre of the points' bounding box if
     * the centre is within range, else null. For corners (10,10) and (100,200) the centre is
     * (55,105).
     */
    private PointF pickPoint(float touchX, float touchY, float scale, float pick, ArrayList<PointF> points) {
        for (PointF point : points) {
            int distance = (int) AppUtils.distance(new PointF(touchX, touchY), new PointF(point.x * scale, point.y * scale));
            if (distance < pick) {
                return point;
            }
        }

        // No corner was hit: try the centre of the points' bounding rectangle
        float maxX = Float.MIN_VALUE;
        float minX = Float.MAX_VALUE;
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
        PointF center = new PointF((minX + maxX) / 2.0F, (minY + maxY) / 2.0F);
        int distance = (int) AppUtils.distance(new PointF(touchX, touchY), new PointF(center.x * scale, center.y * scale));
        if (distance < pick) {
            return center;
        }
        return null;
    }

    /**
     * Moves a point by whole units and clamps each coordinate to the range from 0 to the
     * PhotoView's width or height.
     */
    public final void movePoint(PointF point, int dx, int dy) {
        point.x += dx;
        if (point.x < 0) {
            point.x = 0;
        }
        if (point.x > mPhotoView.getWidth()) {
            point.x = mPhotoView.getWidth();
        }

        point.y += dy;
        if (point.y < 0) {
            point.y = 0;
        }
        if (point.y > mPhotoView.getHeight()) {
            point.y = mPhotoView.getHeight();
        }
    }

    /**
     * Converts the corners back to margins in bitmap pixels, measured inward from each page edge:
     * left and top come from the top-left corner, right from the top-right x, bottom from the
     * bottom-right y. With a 1440 px page and mPageScale 1.333, a top-right x of 1000 gives right
     * = 1440 - 1333 = 107. At least three points must exist.
     */
    public final void saveBox() {
        List<PointF> points = mPoints;

        int pageWidth = mPageBitmap.getWidth();
        int pageHeight = mPageBitmap.getHeight();

        int left = (int) (points.get(0).x * mPageScale);
        int top = (int) (points.get(0).y * mPageScale);

        int right = (int) (pageWidth - points.get(1).x * mPageScale);
        int bottom = (int) (pageHeight - points.get(2).y * mPageScale);

        mBox.settings().left = left;
        mBox.settings().right = right;
        mBox.settings().top = top;
        mBox.settings().bottom = bottom;
        mBox.save();
    }

    public final void initPoints() {
        int left = mBox.settings().left;
        int right = mBox.settings().right;
        int top = mBox.settings().top;
        int bottom = mBox.settings().bottom;

        // A zero margin is treated as unset and replaced by 30 bitmap pixels, so the handles do
        // not start on the page edge.
        if (left == 0) {
            left = 30;
        }
        if (right == 0) {
            right = 30;
        }
        if (top == 0) {
            top = 30;
        }
        if (bottom == 0) {
            bottom = 30;
        }

        int pageWidth = mPageBitmap.getWidth();
        int pageHeight = mPageBitmap.getHeight();

        // Dividing by mPageScale turns margins into corners in fit-to-screen units. For a 1440 x
        // 2000 page on a 1080 px screen with default margins, the corners span (22.5, 22.5) to
        // (1057.5, 1477.5).
        mPoints.add(new PointF((float) left / mPageScale, (float) top / mPageScale));
        mPoints.add(new PointF((float) (pageWidth - right) / mPageScale, (float) top / mPageScale));
        mPoints.add(new PointF((float) (pageWidth - right) / mPageScale, (float) (pageHeight - bottom) / mPageScale));
        mPoints.add(new PointF((float) left / mPageScale, (float) (pageHeight - bottom) / mPageScale));
        mPhotoView.invalidate();
    }

    /**
     * Decodes the stored page image, shows it and derives mPageScale from its width. mPoints is
     * left as it is, so existing corners keep their point coordinates.
     */
    public final void loadPage(int page) {
        mPageBitmap = BitmapFactory.decodeFile(PdfStorage.imagePath(mBox, page));
        BitmapDrawable drawable = new BitmapDrawable(mPageBitmap);
        mPhotoView.setImageDrawable(drawable);
        mPageScale = (float) mPageBitmap.getWidth() / AppUtils.screenWidth;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prepareWindow();
        setContentView(R.layout.activity_box);

        // The book and page number come from the intent, and the page defaults to 2 when the extra
        // is absent.
        mBox = (Book) getIntent().getSerializableExtra("PDF");
        mPage = getIntent().getIntExtra("PDF_PAGE", 2);

        mPhotoView = findViewById(R.id.photo_view);
        mPhotoView.setOnDrawListener(new BoxDrawListener());
        mPhotoView.setOnTouchListener(new BoxTouchListener());

        loadPage(mPage);

        // Creating the corners is deferred to the view's message queue, so it runs after onCreate
        // returns and after the bitmap has been set.
        mPhotoView.post(this::initPoints);

        mBoxButton = findViewById(R.id.box_btn);
        mBoxButton.setOnClickListener(new BoxToggleListener(this));
        // The toggle button reads "disable" while the box is enabled and "enable" while it is
        // disabled.
        if (mBox.settings().enabled) {
            mBoxButton.setText("禁用");
        } else {
            mBoxButton.setText("启用");
        }

        View preBtn = findViewById(R.id.pre_btn);
        preBtn.setOnClickListener(new PreListener(this));

        View nextBtn = findViewById(R.id.next_btn);
        nextBtn.setOnClickListener(new NextListener(this));

        View previewBtn = findViewById(R.id.preview_btn);
        previewBtn.setOnClickListener(new PreviewListener(this));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the edited box on every pause, so leaving the screen keeps the current corners.
        saveBox();
    }
}
