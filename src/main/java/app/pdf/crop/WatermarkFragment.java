/*
 * Lets the user set up watermark removal on a document page: a draggable four-corner rectangle
 * marks the area to remove, and a handle icon marks a point whose colour, read from a blurred copy
 * of the page, fills a sample view and sets the red field. onCreateView wires the views and picks
 * the first watermark in the document's render options or a new one. initWatermarkPoints runs
 * after the PhotoView is laid out, loads the page, builds the corners and sets initialized. Touch
 * handling edits points and position in unzoomed view coordinates, drawing maps them onto the
 * displayed image, and saveParams multiplies by scale to store them in page-bitmap pixels.
 */
package app.pdf.crop;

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

import com.lanviza.xbreader.pdf.PreviewActivity;
import com.lanviza.xbreader.pdf.core.CV;
import com.lanviza.xbreader.pdf.watermark.PreviewRemoveWatermarkActivity;
import com.lanviza.xbreader.pdf.watermark.WatermarkListActivity;
import com.lanviza.xbreader.widget.InputNumberView;
import com.lanviza.xbreader.widget.photoview.PhotoView;

import java.util.ArrayList;
import java.util.List;

import app.base.AppEnvironment;
import app.idle.DimenRes;
import app.idle.DrawableRes;
import app.idle.IdRes;
import app.idle.LayoutIds;
import app.idle.MenuIds;
import analytics.ApiClient;
import app.pdf.layout.ChapterItem;
import app.pdf.layout.DocumentState;
import app.note.BitmapWriter;
import app.util.BookUtils;
import app.util.CollectionUtil;
import app.util.GeometryUtils;

import app.view.OnDrawListener;

import app.thread.ThreadUtils;

public class WatermarkFragment extends ParamFragment {

    public View rootView;
    public Bitmap pageBitmap;
    public Bitmap blurBitmap;
    public DocumentState doc;
    public int pageIndex;
    /**
     * Page-bitmap pixels per PhotoView pixel at the view's fitted size, set by loadPage; it stays
     * 1 until a page is loaded, which is why initWatermarkPoints calls loadPage before dividing
     * stored coordinates by it.
     */
    public float scale = 1;
    public String cacheDir;
    public PhotoView photoView;
    /**
     * Handle location in unzoomed view coordinates; drawHandle and hitTestHandle map it to the
     * screen, updateBackgroundColor multiplies it by scale, and saveParams stores it as the centre
     * without scaling.
     */
    public PointF position = new PointF();
    /**
     * Last touch position during a drag; each ACTION_MOVE takes its delta from these values and
     * then overwrites them, so the moves add up step by step. They are reset to 0 on release.
     */
    public float touchX;
    public float touchY;
    /**
     * moveMode is set while the handle is dragged and pointMode while a polygon point is dragged;
     * both only decide whether ACTION_UP or ACTION_CANCEL is reported as consumed.
     */
    public boolean moveMode = false;
    public boolean pointMode = false;
    public Bitmap watermarkBitmap;
    public Switch watermarkSwitch;
    public Switch removeSwitch;
    public Switch autoSwitch;
    public InputNumberView sizeInput;
    public Paint paint = new Paint();
    /**
     * Either a reference to an element of points or a new centroid PointF from findNearestPoint;
     * shiftNeighbors finds corners by reference with indexOf, and isNearCenter recognises the
     * centroid case.
     */
    public PointF selectedPoint;
    // 用户选择的水印位置
    public ArrayList<PointF> points = new ArrayList<>();
    /**
     * The entry being edited: the first watermark of the render options when one exists, otherwise
     * a new ChapterItem that joins that list only when the remove switch is turned on.
     */
    public ChapterItem watermark;
    // 根据用户选择的水印区域，计算的水印颜色
    public int red;

    // 初始化成功
    public boolean initialized = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutIds.fragment_watermark, null);
        rootView.findViewById(IdRes.btn_crop_page).setOnClickListener(v -> openSettings(v));

        pageIndex = getPageIndex();
        doc = getDocument();
        Log.d("WatermarkFragment", doc.toString());
        photoView = rootView.findViewById(IdRes.photo_view);

        // 载入水印图片
        watermarkBitmap = BitmapFactory.decodeResource(getResources(), DrawableRes.ic_watermark_handle);
        // The factor is 30 times the handle_size dimension divided by the icon's current width,
        // the ratio that brings the icon's width to 30 × handle_size.
        watermarkBitmap = BitmapWriter.scale(watermarkBitmap, getResources().getDimension(DimenRes.handle_size) * 30 / (float) watermarkBitmap.getWidth());

        // 加载完成后初始化水印位置信息
        photoView.post(() -> initWatermarkPoints());
        photoView.setOnDrawListener(new WatermarkDrawListener());
        photoView.setOnTouchListener(new WatermarkTouchListener());

        // loadPage appends "<page>_blur.png" directly onto this string to name each blurred page
        // file.
        cacheDir = AppEnvironment.getTempFile(doc.getDocId());

        removeSwitch = rootView.findViewById(IdRes.switch_remove_watermark);
        watermarkSwitch = rootView.findViewById(IdRes.switch_watermark);
        sizeInput = rootView.findViewById(IdRes.input_watermark_size);
        // The size input is limited to 20..70 in steps of 1; a new watermark starts at 40.
        sizeInput.setMax("70");
        sizeInput.setMin("20");
        sizeInput.setStep("1");
        // 初始化水印参数
        if (CollectionUtil.isNotEmpty(doc.getRenderOptions().getWatermarks())) {
            watermark = doc.getRenderOptions().getWatermarks().get(0);
            removeSwitch.setChecked(true);
            sizeInput.setValue(watermark.getSize());
            setControlsEnabled(true);
        } else {
            watermark = new ChapterItem();
            watermark.setName("水印1");
            sizeInput.setValue(40);
            setControlsEnabled(false);
        }
        watermarkSwitch.setChecked(watermark.isEnabled());
        watermarkSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onWatermarkToggled(buttonView, isChecked));
        // The listeners are attached after the initial setChecked calls, so restoring the state
        // does not run onRemoveToggled and add the same watermark to the list a second time.
        removeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onRemoveToggled(buttonView, isChecked));
        autoSwitch = rootView.findViewById(IdRes.switch_auto_detect);
        autoSwitch.setChecked(doc.getRenderOptions().isAutoDetect());

        // 操作按钮
        rootView.findViewById(IdRes.btn_prev_page).setOnClickListener(v -> prevPage(v));
        rootView.findViewById(IdRes.btn_next_page).setOnClickListener(v -> nextPage(v));
        rootView.findViewById(IdRes.btn_watermark_list).setOnClickListener(v -> openWatermarkList(v));
        rootView.findViewById(IdRes.btn_page_layout).setOnClickListener(v -> openStyleEditor(v));
        rootView.findViewById(IdRes.btn_page_settings).setOnClickListener(v -> openColorEditor(v));

        ApiClient.reportSimpleAction("水印页");
        return rootView;
    }

    /**
     * Like the other editor buttons, ignored until initWatermarkPoints has finished.
     */
    private void openSettings(View v) {
        if (!initialized) {
            return;
        }
        openFragment(new CropPageFragment());
    }
    /**
     * Redraws the overlay and samples the background colour again at the handle; the first call
     * waits 100 ms after loadPage so that blurBitmap and scale are set.
     */
    private void refreshView() {
        photoView.invalidate();

        updateBackgroundColor();
    }

    /**
     * Stored rectangles are in page pixels and are divided by scale to get view coordinates, e.g.
     * a stored x of 300 with scale 2 becomes 150. The corners are added clockwise from the
     * top-left: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left. shiftNeighbors and
     * saveParams depend on this order.
     */
    private void initWatermarkPoints() {
        loadPage(pageIndex);

        ThreadUtils.runDelayed(() -> refreshView(), 100);

        // 矩形框
        if (watermark.getX() == 0 || watermark.getY() == 0 || watermark.getWidth() == 0) {
            points.add(new PointF(AppEnvironment.scaleByDensity(50), AppEnvironment.scaleByDensity(50)));
            points.add(new PointF(AppEnvironment.scaleByDensity(100), AppEnvironment.scaleByDensity(50)));
            points.add(new PointF(AppEnvironment.scaleByDensity(100), AppEnvironment.scaleByDensity(100)));
            points.add(new PointF(AppEnvironment.scaleByDensity(50), AppEnvironment.scaleByDensity(100)));
        } else {
            points.add(new PointF(watermark.getX() / scale, watermark.getY() / scale));
            points.add(new PointF((watermark.getX() + watermark.getWidth()) / scale, watermark.getY() / scale));
            points.add(new PointF((watermark.getX() + watermark.getWidth()) / scale, (watermark.getY() + watermark.getHeight()) / scale));
            points.add(new PointF(watermark.getX() / scale, (watermark.getY() + watermark.getHeight()) / scale));
        }

        // 确定水印位置
        if (watermark.getCenterX() == 0 || watermark.getCenterY() == 0) {
            position.x = photoView.getWidth() / 2;
            position.y = photoView.getHeight() / 2;
        } else {
            position.x = watermark.getCenterX();
            position.y = watermark.getCenterY();
        }

        // 初始化完成
        initialized = true;
    }

    /**
     * Only redraws: onDraw draws the polygon only while this switch is on, and saveParams stores
     * the switch state later.
     */
    private void onWatermarkToggled(CompoundButton buttonView, boolean isChecked) {
        photoView.invalidate();
    }

    /**
     * Turning removal on adds the edited watermark to the render options; turning it off clears
     * the whole list, and onDraw then returns early on the empty list, so the overlay disappears.
     */
    private void onRemoveToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            doc.getRenderOptions().getWatermarks().add(watermark);
        } else {
            doc.getRenderOptions().getWatermarks().clear();
        }
        setControlsEnabled(isChecked);
        photoView.invalidate();
    }

    /**
     * Updates the host's page index, then reloads the bitmap, the blur and the scale; points and
     * position stay in view coordinates and are not recomputed for the new page.
     */
    private void prevPage(View v) {
        if (pageIndex > 0) {
            pageIndex--;
            setPageIndex(pageIndex);
            loadPage(pageIndex);
        } else {
            showToast("已经是第一页了");
        }
    }

    private void nextPage(View v) {
        // The last valid index is getPageCount() - 1.
        if (pageIndex < doc.getPageCount() - 1) {
            pageIndex ++;
            setPageIndex(pageIndex);
            loadPage(pageIndex);
        } else {
            showToast("已经是最后一页了");
        }
    }

    private void openWatermarkList(View v) {
        Intent intent = new Intent(getActivity(), WatermarkListActivity.class);
        // doc.loadParams() runs before the list activity starts; the list activity receives only
        // the document id and the current page.
        doc.loadParams();
        intent.putExtra("PDF", doc.getDocId());
        intent.putExtra("PDF_PAGE", pageIndex);
        startActivity(intent);
    }
    private void openStyleEditor(View v) {
        if (!initialized) {
            return;
        }
        openFragment(new PageLayoutFragment());
    }
    private void openColorEditor(View v) {
        if (!initialized) {
            return;
        }
        openFragment(new PageSettingsFragment());
    }

    @Override
    public void onPause() {

        // Stores the current edit each time the fragment pauses; saveParams itself does nothing
        // before initialization.
        saveParams();

        super.onPause();
    }


    /**
     * 绘制去水印的多边形
     *
     * @param canvas
     */
    public final void drawPolygon(Canvas canvas) {
        // All four corners are needed, and the list is empty until initWatermarkPoints has run.
        if (points.size() < 4) {
            return;
        }

        // 绘制颜色
        int color = Color.argb(255, 220, 20, 60);

        // 缩放比例
        RectF rect1 = photoView.getDisplayRect();
        // Points are stored unzoomed and relative to the image's top-left; toScreen multiplies by
        // this zoom and adds the display rect origin.
        float zoom = photoView.getScale();

        Path path = new Path();
        PointF p = toScreen(points.get(0), rect1, zoom);
        path.moveTo(p.x, p.y);
        for (int i = 1; i < points.size(); i++) {
            p = toScreen(points.get(i), rect1, zoom);
            path.lineTo(p.x, p.y);
        }
        p = toScreen(points.get(0), rect1, zoom);
        path.lineTo(p.x, p.y); // 闭合多边形

        Paint p1 = new Paint();
        p1.setAntiAlias(true);// 抗锯齿
        p1.setColor(color);
        p1.setStyle(Paint.Style.STROKE); // 空心
        p1.setStrokeWidth(AppEnvironment.scaleByDensity(1));
        canvas.drawPath(path, p1);

        p1.setStyle(Paint.Style.FILL);
        // Each corner gets a 6dp dot and the bounding-box centre an 8dp dot; these are the targets
        // findNearestPoint accepts within 30dp.
        for(PointF pp: points) {
            p = toScreen(pp, rect1, zoom);
            canvas.drawCircle(p.x, p.y, AppEnvironment.scaleByDensity(6), p1);
        }
        p = centroid(points);
        p = toScreen(p, rect1, zoom);
        canvas.drawCircle(p.x, p.y, AppEnvironment.scaleByDensity(8), p1);
    }

    /**
     * 绘制移动的手柄
     *
     * @param canvas
     */
    public final void drawHandle(Canvas canvas) {
        if (watermarkBitmap == null) {
            return;
        }
        RectF rect1 = photoView.getDisplayRect();
        // 缩放比例
        float zoom = photoView.getScale() * photoView.getWidth() / AppEnvironment.getScreenWidth();
        float x = rect1.left + position.x * zoom;
        float y = rect1.top + position.y * zoom;
        // The icon is drawn with its top-left corner 30dp above the mapped position point.
        canvas.drawBitmap(watermarkBitmap, x, y - AppEnvironment.scaleByDensity(30), paint);
    }

    /**
     * Converts the touch to coordinates relative to the display rect and compares it with a point
     * 15dp to the right of and 15dp above position, scaled by zoom; any distance under 30dp × zoom
     * is a hit. For example, at zoom 2 and density 1, position (100,200) gives the target
     * (230,370), and a touch within 60 px of it hits.
     */
    public boolean hitTestHandle(float x, float y) {
        // 计算距离决定
        RectF rect1 = photoView.getDisplayRect();
        // 将屏幕坐标转换为图片坐标
        float zoom = photoView.getScale();
        x = x - rect1.left;
        y = y - rect1.top;

        // 计算两个坐标之间的距离
        PointF p1 = new PointF(x, y);
        PointF p2 = new PointF((position.x + AppEnvironment.scaleByDensity(15)) * zoom, (position.y + AppEnvironment.scaleByDensity(-15)) * zoom);

        float dis = GeometryUtils.pointFDistance(p1, p2);

        return (int) dis < AppEnvironment.scaleByDensity(30) * zoom;
    }

    /**
     * 联动调整与选中点相邻的两个顶点
     *
     * @param dx
     * @param dy
     */
    public final void shiftNeighbors(int dx, int dy) {
        if (points.size() < 4) {
            return;
        }
        List<PointF> points = this.points;
        // Keeps the quad axis-aligned after a corner moves by (dx, dy): the neighbour in the same
        // row gets dy and the neighbour in the same column gets dx. For example, dragging corner 0
        // by (5,3) moves corner 1 by (0,3) and corner 3 by (5,0). An index of -1, such as for a
        // centroid point, changes nothing.
        int index = points.indexOf(selectedPoint);
        if (index == 0) {
            PointF p = points.get(1);
            clampPoint(p, 0, dy);
            PointF p1 = points.get(3);
            clampPoint(p1, dx, 0);
        } else if (index == 1) {
            PointF p = points.get(0);
            clampPoint(p, 0, dy);
            PointF p1 = points.get(2);
            clampPoint(p1, dx, 0);
        } else if (index == 2) {
            PointF p = points.get(1);
            clampPoint(p, dx, 0);
            PointF p1 = points.get(3);
            clampPoint(p1, 0, dy);
        } else if (index == 3) {
            PointF p = points.get(2);
            clampPoint(p, 0, dy);
            PointF p1 = points.get(0);
            clampPoint(p1, dx, 0);
        }
    }

    /**
     * 平移点
     *
     * @param p
     * @param dx
     * @param dy
     */
    public final void translatePoints(PointF p, float dx, float dy) {
        if (points.size() < 4) {
            return;
        }
        List<PointF> points = this.points;
        if (points != null) {
            // Moves the whole rectangle on each axis separately, and only if the bounding box
            // stays inside the view on that axis; for example, with the box's left at 10 a dx of
            // -15 is refused while dy can still apply. p is moved too because a centroid point is
            // not in the list.
            RectF rect = boundingRect(points);

            if ((rect.left + dx >= 0) && (rect.right + dx <= photoView.getWidth())) {
                for (PointF pp : points) {
                    pp.x += dx;
                }
                p.x += dx;
            }

            if ((rect.top + dy >= 0) && (rect.bottom + dy <= photoView.getHeight())) {
                for (PointF pp : points) {
                    pp.y += dy;
                }
                p.y += dy;
            }
        }
    }

    /**
     * Adds the offset and then clamps each axis to 0..view width or height, so a partly blocked
     * move still applies up to the edge; for example, x 5 with dx -10 ends at 0.
     */
    public final void clampPoint(PointF p, int dx, int dy) {
        p.x += dx;
        if (p.x < 0) {
            p.x = 0;
        }
        if (p.x > photoView.getWidth()) {
            p.x = photoView.getWidth();
        }
        p.y += dy;
        if (p.y < 0) {
            p.y = 0;
        }
        if (p.y > photoView.getHeight()) {
            p.y = photoView.getHeight();
        }
    }

    /**
     * Returns the centre of the points' bounding box rather than the mean of the points; for the
     * four axis-aligned corners the two are the same.
     */
    public final PointF centroid(List<PointF> points) {
        float min_x = Float.MAX_VALUE;
        float max_x = Float.MIN_VALUE;
        float min_y = Float.MAX_VALUE;
        float max_y = Float.MIN_VALUE;
        for (PointF p : points) {
            if (min_x > p.x) {
                min_x = p.x;
            }
            if (max_x < p.x) {
                max_x = p.x;
            }
            if (min_y > p.y) {
                min_y = p.y;
            }
            if (max_y < p.y) {
                max_y = p.y;
            }
        }

        PointF p = new PointF((min_x + max_x) / 2, (min_y + max_y) / 2);
        return p;
    }

    /**
     * Converts back to page pixels by multiplying by scale and truncating to int: corner 0 gives x
     * and y, corner 1 minus corner 0 gives the width, and corner 3 minus corner 0 gives the
     * height. For example, corners (50,50) and (100,100) with scale 2 store x 100, y 100, width
     * 100 and height 100.
     */
    public final void saveParams() {
        if (!initialized) {
            return;
        }
        if (CollectionUtil.isEmpty(points)) {
            return;
        }

        watermark.setEnabled(watermarkSwitch.isChecked());
        watermark.setSize(Integer.parseInt(sizeInput.getValue()));
        watermark.setRed(red);

        // The handle centre is stored in view units without scaling, and initWatermarkPoints reads
        // it back the same way.
        watermark.setCenterX((int) position.x);
        watermark.setCenterY((int) position.y);
        watermark.setX((int)(points.get(0).x * scale));
        watermark.setY((int)(points.get(0).y * scale));
        watermark.setWidth((int)((points.get(1).x - points.get(0).x) * scale));
        watermark.setHeight((int)((points.get(3).y - points.get(0).y) * scale));

        doc.getRenderOptions().setAutoDetect(autoSwitch.isChecked());
        doc.saveParams();
    }

    /**
     * 显示菜单选项
     *
     * @param v
     */
    @Override
    public void showPopupMenu(View v) {
        if (!initialized) {
            return;
        }
        // Saves first, because the preview activities receive only the document id and the page
        // and so see the parameters as stored.
        saveParams();
        PopupMenu popupMenu = new PopupMenu(getActivity(), v);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(MenuIds.menu_watermark, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(item -> onMenuItemClick(item));
        popupMenu.show();
    }

    private boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == IdRes.menu_preview_remove_watermark) {
            // 预览
            if (!removeSwitch.isChecked()) {
                showToast("请先启用去水印功能");
                return true;
            }
            // 预览
            Intent intent = new Intent(getActivity(), PreviewRemoveWatermarkActivity.class);
            intent.putExtra("PDF", doc.getDocId());
            intent.putExtra("PDF_PAGE", pageIndex);
            startActivity(intent);
        } else if (item.getItemId() == IdRes.menu_preview) {
            // 预览
            Intent intent = new Intent(getActivity(), PreviewActivity.class);
            intent.putExtra("PDF", doc.getDocId());
            intent.putExtra("PDF_PAGE", pageIndex);
            startActivity(intent);
        }
        return true;
    }

    /**
     * Size and the watermark switch only matter while removal is on, so they follow the remove
     * switch.
     */
    public final void setControlsEnabled(boolean b) {
        sizeInput.setEnabled(b);
        watermarkSwitch.setEnabled(b);
    }

    /**
     * Takes the host's cached bitmap, or renders and caches the page, then writes a blurred copy
     * for colour sampling and sets scale from the side that limits fitting. For example, a
     * 1000×2000 page in a 500×800 view has a ratio of 2 > 1.6, so scale is 2000/800 = 2.5.
     */
    public final void loadPage(int page) {
        // 加载页面图片
        pageBitmap = getPageBitmap(page);
        if (pageBitmap == null) {
            pageBitmap = BookUtils.getPageBitmap(doc, page);
            setPageBitmap(page, pageBitmap);
        }
        pageBitmap = BitmapWriter.normalize(pageBitmap);
        // 背景色取模糊值
        String src = BookUtils.getPagePath(doc, page);
        String dst = cacheDir + page + "_blur.png";
        // The blur reads the page file from BookUtils.getPagePath rather than pageBitmap, and
        // blurBitmap is decoded from the written file; BitmapFactory.decodeFile yields null when
        // the file cannot be decoded.
        CV.erodeAndBlur(src, dst);
        blurBitmap = BitmapFactory.decodeFile(cacheDir + page + "_blur.png");

        BitmapDrawable bitmapDrawable = new BitmapDrawable(pageBitmap);

        photoView.setImageDrawable(bitmapDrawable);
        // 计算scale
        float imageRatio = (float) pageBitmap.getHeight() / pageBitmap.getWidth();
        float photoViewRatio = (float) photoView.getHeight() / photoView.getWidth();
        if (imageRatio > photoViewRatio) {
            scale = (float) pageBitmap.getHeight() / photoView.getHeight();
        } else {
            scale = (float) pageBitmap.getWidth() / photoView.getWidth();
        }
    }

    /**
     * The same min/max scan as centroid, but it returns the box; translatePoints uses it to check
     * the view bounds.
     */
    public final RectF boundingRect(List<PointF> points) {
        float min_x = Float.MAX_VALUE;
        float max_x = Float.MIN_VALUE;
        float min_y = Float.MAX_VALUE;
        float max_y = Float.MIN_VALUE;
        for (PointF p : points) {
            if (min_x > p.x) {
                min_x = p.x;
            }
            if (max_x < p.x) {
                max_x = p.x;
            }
            if (min_y > p.y) {
                min_y = p.y;
            }
            if (max_y < p.y) {
                max_y = p.y;
            }
        }

        return new RectF(min_x, min_y, max_x, max_y);
    }

    /**
     * 使用手柄调整多边形
     *
     * @param x
     * @param y
     * @return
     */
    public PointF findNearestPoint(float x, float y) {

        // The touch is made relative to the image's top-left and each stored point is scaled by
        // zoom; the first point in list order within 30dp wins. If no corner is close, the box
        // centre is tried, and a new PointF is returned for it, which the touch listener moves
        // with translatePoints. null means nothing was grabbed.
        RectF rect1 = photoView.getDisplayRect();
        // 缩放比例
        float zoom = photoView.getScale();

        x = x - rect1.left;
        y = y - rect1.top;
        PointF tmp = new PointF(x, y);

        for (PointF p : points) {
            PointF p1 = new PointF(p.x * zoom, p.y * zoom);
            float dis = GeometryUtils.pointFDistance(tmp, p1);
            // 如果在一定范围内，则选中
            if (((int) dis) < AppEnvironment.scaleByDensity(30)) {
                return p;
            }
        }
        PointF center = centroid(points);
        PointF p1 = new PointF(center.x * zoom, center.y * zoom);
        float dis = GeometryUtils.pointFDistance(tmp, p1);
        if (((int) dis) < AppEnvironment.scaleByDensity(30)) {
            return center;
        }
        return null;
    }

    /**
     * 将数据坐标转换为屏幕坐标
     *
     * @param p
     * @param rect1
     * @param zoom
     * @return
     */
    public final PointF toScreen(PointF p, RectF rect1, float zoom) {
        // Adds the display rect origin after applying zoom; for example, point (50,50) at zoom 2
        // with the rect at left 10 and top 20 maps to (110,120).
        PointF p1 = new PointF();
        p1.x = rect1.left + p.x * zoom;
        p1.y = rect1.top + p.y * zoom;
        return p1;
    }

    public boolean isNearCenter(PointF point) {
        // 计算中心点
        PointF center = centroid(points);

        // A centroid returned by findNearestPoint matches within 1dp, and translatePoints moves it
        // together with the box, so it keeps matching across move events while the corners lie
        // farther away.
        return GeometryUtils.pointFDistance(point, center) < AppEnvironment.scaleByDensity(1);
    }

    /**
     * Draws nothing while the watermark list is empty or before an image is displayed; the polygon
     * shows only while the watermark switch is on, and the handle shows whenever removal is on.
     */
    public class WatermarkDrawListener implements OnDrawListener {
        @Override
        public void onDraw(Canvas canvas) {
            if (CollectionUtil.isEmpty(doc.getRenderOptions().getWatermarks())) {
                return;
            }
            if (photoView.getDisplayRect() == null) {
                return;
            }
            if (watermarkSwitch.isChecked()) {
                drawPolygon(canvas);
            }
            drawHandle(canvas);
        }
    }

    /**
     * A DOWN on the handle starts a handle drag; otherwise, with the watermark switch on, a DOWN
     * near a corner or the centre starts a point drag. Unhandled touches return false, so the
     * PhotoView's own zoom and pan still get them.
     */
    public class WatermarkTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean consumed = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // 拖动模式
                    ViewParent parent = v.getParent();
                    // 判断是否和手柄相交
                    if (hitTestHandle(event.getX(), event.getY())) {
                        if (parent != null) {
                            // Stops parent views from taking the handle drag over as a scroll.
                            parent.requestDisallowInterceptTouchEvent(true);
                        }

                        touchX = event.getX();
                        touchY = event.getY();

                        moveMode = true;
                        consumed = true;
                    } else if (watermarkSwitch.isChecked()) {
                        // 检查是否选中点
                        selectedPoint = findNearestPoint(event.getX(), event.getY());
                        if (selectedPoint != null) {
                            touchX = event.getX();
                            touchY = event.getY();

                            pointMode = true;
                            consumed = true;
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Tests the handle again at the last touch point, which moves along with the
                    // handle; screen deltas are divided by zoom to get unzoomed view units.
                    if (hitTestHandle(touchX, touchY)) {
                        float dx = event.getX() - touchX;
                        float dy = event.getY() - touchY;
                        float zoom = photoView.getScale();
                        position.x += dx / zoom;
                        position.y += dy / zoom;

                        touchX = event.getX();
                        touchY = event.getY();
                        consumed = true;
                        updateBackgroundColor();
                    } else if (selectedPoint != null && watermarkSwitch.isChecked()) {
                        // A centre grab moves the whole box by float deltas; a corner grab uses
                        // whole-pixel deltas, moves the corner with clamping and shifts its two
                        // neighbours to keep the rectangle.
                        if (isNearCenter(selectedPoint)) {
                            translatePoints(selectedPoint, event.getX() - touchX, event.getY() - touchY);
                        } else {
                            int dx = (int) (event.getX() - touchX);
                            int dy = (int) (event.getY() - touchY);
                            clampPoint(selectedPoint, dx, dy);
                            shiftNeighbors(dx, dy);
                        }
                        touchX = event.getX();
                        touchY = event.getY();
                        consumed = true;
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (moveMode) {
                        moveMode = false;
                        consumed = true;
                        touchX = 0;
                        touchY = 0;
                    } else if (pointMode) {
                        pointMode = false;
                        consumed = true;
                        touchX = 0;
                        touchY = 0;
                    }
                    break;
            }

            // Only handled touches redraw the view.
            if (consumed) {
                v.invalidate();
            }
            return consumed;
        }
    }

    /**
     * 根据用户选择的位置，更新默认背景色
     */
    public final void updateBackgroundColor() {
        // 取颜色
        int x = (int) (position.x * scale);
        int y = (int) (position.y * scale);
        // position is in view units, so it is multiplied by scale to index blurBitmap; for
        // example, (120,300) with scale 2.5 samples pixel (300,750). A point outside the bitmap
        // leaves red and the sample view unchanged.
        if (x >= 0 && x < blurBitmap.getWidth() && y >= 0 && y < blurBitmap.getHeight()) {
            int pixel = blurBitmap.getPixel(x, y);
            // 提取颜色分量
            red = (pixel & 0xFF0000) >> 16; // 提取出r值
            // 更新背景色
            View bg = rootView.findViewById(IdRes.view_background_color);
            if (bg != null) {
                bg.setBackgroundColor(pixel);
            }
        }
    }
}
