/*
 * Lets the user drag a four-corner box over a rendered PDF page to set that page's margins, and
 * stores them in the document's render options. The page bitmap is shown in a PhotoView. The
 * corners live in the list crop, in units of bitmap pixels divided by the field scale, and are
 * mapped to screen positions through the view's zoom and display rectangle when drawn and
 * hit-tested. initCropArea runs after the view is posted: it loads the page, which sets scale,
 * before computeCropPoints builds the corners from the stored margins. Page changes and onPause
 * turn the corners back into pixel margins and pick the odd or even margin set by page parity.
 */
package app.pdf.crop;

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
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import android.widget.Switch;

import com.lanviza.xbreader.pdf.PreviewActivity;
import com.lanviza.xbreader.widget.photoview.PhotoView;

import java.util.ArrayList;
import java.util.List;

import app.base.AppEnvironment;
import app.idle.IdRes;
import app.idle.LayoutIds;
import app.idle.MenuIds;
import analytics.ApiClient;
import app.pdf.layout.DocumentState;
import app.util.BookUtils;
import app.util.GeometryUtils;
import app.widget.OnDrawListener;

/**
 * The page index, document, cached page bitmaps, toasts and fragment opening all come from
 * ParamFragment methods called here.
 */
public class CropPageFragment extends ParamFragment  {
    public View root;

    public PhotoView photoView;

    // 缩放比例
    public float scale = 1;

    /**
     * The corner being dragged, set on ACTION_DOWN. It is the actual object held in crop, so
     * movePoint edits the box directly; when the center was hit it is a freshly built point
     * instead.
     */
    public PointF selectedPoint;

    /**
     *  4个角顺时针方向排列
     */
    public ArrayList<PointF> crop = new ArrayList();
    /**
     * Screen position that the next drag step is measured from; it is reset to 0 on up or cancel.
     */
    public float lastX;
    public float lastY;

    public Bitmap bitmap;

    /**
     * Zero-based page index; when odd/even mode is on, its parity picks the odd or the even margin
     * set.
     */
    public int pageInt;

    public Switch swShowBorder;
    public Switch swOddEvenSetting;

    public DocumentState booksInfo;

    /**
     * Becomes true once initCropArea has loaded the bitmap and built crop; onPause, the setting
     * buttons and the preview menu do nothing before that, and onPause reads both.
     */
    public boolean flagComputeCrop = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(LayoutIds.fragment_crop_page,null);

        pageInt = getPageIndex();
        booksInfo = getDocument();

        photoView = root.findViewById(IdRes.docviewer);

        photoView.setOnDrawListener(new OnDrawListener() {
            @Override
            public void onDraw(Canvas canvas) {
                // Nothing is drawn until PhotoView reports where the image sits, because every
                // corner is offset by that rectangle.
                if(photoView.getDisplayRect() == null)
                    return;

                drawCropBox(canvas);
            }
        });

        photoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false lets PhotoView handle the event itself, so a touch away from
                // every corner pans or zooms the page instead of moving the box.
                boolean ret = true;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.getParent();
                        // Hit-tests the corners and then the box center within 30 dp. A miss
                        // leaves selectedPoint null, so the following MOVE events are not consumed
                        // either.
                        selectedPoint = findNearestPoint(motionEvent.getX(),
                                motionEvent.getY());
                        if (selectedPoint != null) {
                            lastX = motionEvent.getX();
                            lastY = motionEvent.getY();
                        } else{
                            ret = false;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if(selectedPoint != null){
                            // The finger delta is divided by the current zoom to get box units and
                            // then truncated to int; at zoom 2, a 9-pixel move is 4.5 and becomes
                            // 4 units.
                            float zoom = photoView.getScale();
                            int x = (int)((motionEvent.getX() - lastX) / zoom);
                            int y = (int)((motionEvent.getY() - lastY) / zoom);

                            movePoint(selectedPoint, x, y);
                            // 移动相邻的点
                            moveAdjacentPoints(x, y);

                            // 如果碰到其他点的话，操作无效
                            boolean outBound = false;
                            // Only corner 0 is checked, against corners 1 and 2. The box must stay
                            // more than 10 units wide and tall; otherwise the whole step, adjacent
                            // corners included, is moved back by the negated delta.
                            if (crop.get(0).x + 10 >= crop.get(1).x) {
                                outBound = true;
                            }  ;

                            if (crop.get(0).y + 10 >= crop.get(2).y) {
                                outBound = true;
                            }   ;

                            if (outBound) {
                                movePoint(selectedPoint, -x, -y);
                                // 移动相邻的点
                                moveAdjacentPoints(-x, -y);
                            }

                            // The last position advances by the applied step even after an undone
                            // step, so any sub-unit remainder carries into the next delta.
                            lastX += x * zoom;
                            lastY += y * zoom;
                        }else{
                            ret = false;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Clearing the last position does no harm, because ACTION_DOWN sets it
                        // again before any move is applied.
                        lastX = 0;
                        lastY = 0;

                        break;
                    case MotionEvent.ACTION_CANCEL:
                        lastX = 0;
                        lastY = 0;

                        break;
                    default:
                        ret = false;
                        break;
                }
                // Redraws only for consumed events, so the box follows the drag.
                if(ret)
                    view.invalidate();

                return ret;
            }
        });

        // Deferred with post so that loadPage reads the PhotoView's laid-out width and height.
        // Before layout these are 0, and the aspect ratio and scale computed from them would be
        // meaningless.
        photoView.post(()->{
            initCropArea();
        });

        // 上一页
        root.findViewById(IdRes.prev).setOnClickListener(this::prevPage);

        // 下一页
        root.findViewById(IdRes.next).setOnClickListener(this::nextPage);

        swShowBorder = root.findViewById(IdRes.switchpagemargin);
        swOddEvenSetting = root.findViewById(IdRes.sw_odd_even);

        // Each switch label names what a tap would do ("close" while on, "enable" while off).
        // divline2 is shown only while the border is visible.
        if( booksInfo.getRenderOptions().isBorderVisible()) {
            swShowBorder.setText("关闭边框");
            root.findViewById(IdRes.divline2).setVisibility(View.VISIBLE);
        }else{
            swShowBorder.setText("启用边框");
            root.findViewById(IdRes.divline2).setVisibility(View.GONE);
        }

        if( booksInfo.getRenderOptions().isOddEvenMode()) {
            swOddEvenSetting.setText("关闭奇偶设置");
        }else{
            swOddEvenSetting.setText("启用奇偶设置");
        }

        // The checked state is restored before the listeners are attached, so it does not fire
        // onBorderToggled or onOddEvenToggled.
        swOddEvenSetting.setChecked( booksInfo.getRenderOptions().isOddEvenMode());
        swShowBorder.setChecked( booksInfo.getRenderOptions().isBorderVisible());

        swShowBorder.setOnCheckedChangeListener(this::onBorderToggled);
        swOddEvenSetting.setOnCheckedChangeListener(this::onOddEvenToggled);

        root.findViewById(IdRes.btn_margin_setting).setOnClickListener(this::openSettingOne);
        root.findViewById(IdRes.btn_margin_setting2).setOnClickListener(this::openSettingTwo);
        root.findViewById(IdRes.ppopmenuImage).setOnClickListener(this::openSettingThree);

        // Reports a screen action through ApiClient each time the view is created.
        ApiClient.reportSimpleAction("边框页");
        return root;
    }

    /**
     * 上一页
     * @param view
     */
    private void prevPage(View view) {
        // The current page's margins are written before pageInt changes, because its parity
        // decides whether they go to the odd or the even set.
        if (pageInt > 0) {
            // 记录
            int pageW = bitmap.getWidth();
            int pageH = bitmap.getHeight();
            // Converts the corners back to bitmap pixels. Left and top are corner 0 times scale;
            // right is the page width minus corner 1's x times scale; bottom is the height minus
            // corner 2's y times scale. With width 1200, scale 1.5 and corner 1 at x 760, right is
            // 1200 − 1140 = 60. Each value is raised to at least 1, because computeCropPoints
            // treats a stored 0 as unset and replaces it with 30.
            int left = Math.max(1, (int) (crop.get(0).x * scale));
            int top = Math.max(1, (int) (crop.get(0).y * scale));
            int right = Math.max(1, (int) (pageW - crop.get(1).x * scale));
            int bottom = Math.max(1, (int) (pageH - crop.get(2).y * scale));
            // With odd/even mode on, an even zero-based index (the first, third, … page) writes
            // the Odd fields. Every other case, including mode off, writes the Even fields.
            if(booksInfo.getRenderOptions().isOddEvenMode() &&  pageInt % 2 == 0){
                booksInfo.getRenderOptions().setOddLeft(left);
                booksInfo.getRenderOptions().setOddRight(right);
                booksInfo.getRenderOptions().setOddTop(top);
                booksInfo.getRenderOptions().setOddBottom(bottom);
            }else {
                booksInfo.getRenderOptions().setEvenLeft(left);
                booksInfo.getRenderOptions().setEvenRight(right);
                booksInfo.getRenderOptions().setEvenTop(top);
                booksInfo.getRenderOptions().setEvenBottom(bottom);
            }

            // loadPage must run before computeCropPoints because it replaces bitmap and recomputes
            // scale for the new page. crop is cleared in between because computeCropPoints appends
            // four points.
            setPageIndex(--pageInt);
            loadPage(pageInt);
            crop.clear();
            computeCropPoints();
        }else{
            showToast("已经是第一页了");
        }
    }


    /**
     * 下一页
     * @param view
     */
    private void nextPage(View view) {
        // Mirrors prevPage: the same margin conversion and parity choice, then the index moves
        // forward. The last valid index is the page count minus 1.
        if (pageInt < booksInfo.getPageCount()-1) {
            // 记录
            int pageW = bitmap.getWidth();
            int pageH = bitmap.getHeight();
            int left = Math.max(1, (int) (crop.get(0).x * scale));
            int top = Math.max(1, (int) (crop.get(0).y * scale));
            int right = Math.max(1, (int) (pageW - crop.get(1).x * scale));
            int bottom = Math.max(1, (int) (pageH - crop.get(2).y * scale));
            if(booksInfo.getRenderOptions().isOddEvenMode() &&  pageInt % 2 == 0){
                booksInfo.getRenderOptions().setOddLeft(left);
                booksInfo.getRenderOptions().setOddRight(right);
                booksInfo.getRenderOptions().setOddTop(top);
                booksInfo.getRenderOptions().setOddBottom(bottom);
            }else {
                booksInfo.getRenderOptions().setEvenLeft(left);
                booksInfo.getRenderOptions().setEvenRight(right);
                booksInfo.getRenderOptions().setEvenTop(top);
                booksInfo.getRenderOptions().setEvenBottom(bottom);
            }

            setPageIndex(++pageInt);
            loadPage(pageInt);
            crop.clear();
            computeCropPoints();
        }else{
            showToast("已经是最后一页了");
        }
    }

    /**
     * 边框按钮事件
     * @param buttonView
     * @param isChecked
     */
    private void onBorderToggled(CompoundButton buttonView, boolean isChecked) {
        // drawCropBox returns early while the border is hidden, so the invalidate below is what
        // makes the box appear or disappear.
        booksInfo.getRenderOptions().setBorderVisible( isChecked );
        if( booksInfo.getRenderOptions().isBorderVisible() ) {
            swShowBorder.setText("关闭边框");
            root.findViewById(IdRes.divline2).setVisibility(View.VISIBLE);
        }else{
            swShowBorder.setText("启用边框");
            root.findViewById(IdRes.divline2).setVisibility(View.GONE);
        }
        photoView.invalidate();
    }

    /**
     * 奇偶按钮事件
     * @param buttonView
     * @param isChecked
     */
    private void onOddEvenToggled(CompoundButton buttonView, boolean isChecked) {

        booksInfo.getRenderOptions().setOddEvenMode( isChecked );
        if( booksInfo.getRenderOptions().isOddEvenMode() ) {
            swOddEvenSetting.setText("关闭奇偶设置");
        }else{
            swOddEvenSetting.setText("启用奇偶设置");
        }
        // The box is rebuilt from the margin set that the new mode selects for this page.
        crop.clear();
        computeCropPoints();

        photoView.invalidate();
    }

    /**
     * Each setting screen opens only after the first crop has been computed; until then a tap does
     * nothing.
     */
    private void openSettingOne(View view) {

        if (flagComputeCrop){
            openFragment(new WatermarkFragment());
        }

    }

    private void openSettingTwo(View view) {

        if (flagComputeCrop) {
            openFragment(new PageLayoutFragment());
        }
    }

    private void openSettingThree(View view) {

        if (flagComputeCrop) {
            openFragment(new PageSettingsFragment());
        }
    }

    @Override
    public void showPopupMenu(View view) {

        if( flagComputeCrop == false){
            return;
        }

        // Stores the document parameters before the preview screen is offered.
        this.booksInfo.saveParams();

        PopupMenu popup = new PopupMenu(getActivity(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(MenuIds.menu_preview, popup.getMenu());

        // The intent carries the document id and the current zero-based page; the chosen menu item
        // then adds the preview mode.
        Intent intent = new Intent(view.getContext(), PreviewActivity.class);
        intent.putExtra("PDF", booksInfo.getDocId());
        intent.putExtra("PDF_PAGE", pageInt);

        popup.setOnMenuItemClickListener((item -> onPreviewMenuItem(intent, item)));
        popup.show();
    }

    private boolean onPreviewMenuItem(Intent intent, MenuItem item) {
        // Any item other than the two preview modes starts the activity without a PREVIEW_MODE
        // extra. Returning true marks the click as handled.
        if(item.getItemId() == IdRes.preview_mode_off){
            intent.putExtra("PREVIEW_MODE", false);
        }
        else if(item.getItemId() == IdRes.preview_mode_on){
            intent.putExtra("PREVIEW_MODE", true);
        }
        startActivity(intent);
        return true;
    }

    /**
     * 初始化裁切区域
     */
    private void initCropArea(){
        // 加载页面
        loadPage(pageInt);
        // 计算坐标
        computeCropPoints();

        // Set last, so the guards see it only after bitmap and crop exist.
        flagComputeCrop = true;
    }


    @Override
    public void onPause() {
        // Before initCropArea has run, bitmap and crop are not set up, so there is nothing to
        // save.
        if(flagComputeCrop == false){
            return;
        }

        // 记录
        int pageW = bitmap.getWidth();
        int pageH = bitmap.getHeight();
        int left = (int) (crop.get(0).x * scale);
        int top = (int) (crop.get(0).y * scale);
        int right = (int) (pageW - crop.get(1).x * scale);
        int bottom = (int) (pageH - crop.get(2).y * scale);

        // The same floor of 1 as on page changes, so a margin dragged to the edge is not later
        // read as unset and reset to 30.
        if (left <= 0) {
            left = 1;
        }
        if (right <= 0) {
            right = 1;
        }
        if (top <= 0) {
            top = 1;
        }
        if (bottom <= 0) {
            bottom = 1;
        }

        if(booksInfo.getRenderOptions().isOddEvenMode() &&  pageInt % 2 == 0){
            booksInfo.getRenderOptions().setOddLeft(left);
            booksInfo.getRenderOptions().setOddRight(right);
            booksInfo.getRenderOptions().setOddTop(top);
            booksInfo.getRenderOptions().setOddBottom(bottom);
        }else {
            booksInfo.getRenderOptions().setEvenLeft(left);
            booksInfo.getRenderOptions().setEvenRight(right);
            booksInfo.getRenderOptions().setEvenTop(top);
            booksInfo.getRenderOptions().setEvenBottom(bottom);
        }

        // Persists the book info and the document parameters once the margins are in the render
        // options.
        BookUtils.saveBookInfo(booksInfo);
        booksInfo.saveParams();

        super.onPause();

    }


    /**
     * 绘制裁切区域
     * @param canvas
     */
    public final void drawCropBox(Canvas canvas) {

        // At least three corners are needed to form an outline.
        if (crop.size() < 3) {
            return;
        }

        if( !booksInfo.getRenderOptions().isBorderVisible() ) {
            return;
        }

        int colorPrimary = Color.argb(255, 220, 20, 60);

        // 背景的大小
        RectF bg = photoView.getDisplayRect();
        // This local scale is PhotoView's zoom, not the field of the same name that holds bitmap
        // pixels per view pixel.
        float scale = photoView.getScale();

        Path path = new Path();
        PointF start = mapToView(crop.get(0),bg,scale);
        path.moveTo(start.x, start.y);
        // The outline visits the corners in list order and closes back at corner 0. The clockwise
        // order keeps it a rectangle rather than a crossed shape.
        for (int i = 1; i < crop.size(); i++) {
            PointF p = crop.get(i);
            PointF p2 = mapToView(p,bg,scale);
            path.lineTo(p2.x, p2.y);
        }
        PointF end = mapToView(crop.get(0),bg,scale);
        path.lineTo(end.x, end.y);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(colorPrimary);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(AppEnvironment.scaleByDensity(1));

        canvas.drawPath(path, paint);

        // 绘制角点
        paint.setStyle(Paint.Style.FILL);

        for (PointF p : crop) {
            PointF p2 = mapToView(p,bg,scale);
            // Each corner gets a filled 6 dp dot in the same crimson as the 1 dp outline.
            canvas.drawCircle(p2.x, p2.y, AppEnvironment.scaleByDensity(6), paint);
        }

    }

    /**
     * 计算出点的中心点
     * @param points
     * @return
     */
    public final PointF getCenter(List<PointF> points) {
        // Tracks the smallest and largest x and y seen (named left/right and bottom/top) and
        // returns their midpoints. For corners (10,20), (110,20), (110,80), (10,80) the result is
        // (60,50).
        float left = Float.MAX_VALUE;
        float top = Float.MIN_VALUE;
        float right = Float.MIN_VALUE;
        float bottom = Float.MAX_VALUE;

        for(PointF p: points){
            if (left > p.x) {
                left = p.x;
            }
            if (right < p.x) {
                right = p.x;
            }

            if (bottom > p.y) {
                bottom = p.y;
            }

            if (top < p.y) {
                top = p.y;
            }
        }

        PointF center = new PointF((left + right) / 2, (bottom + top) / 2);
        return center;
    }

    public PointF findNearestPoint(float x, float y){
        // 背景的大小
        RectF bg = photoView.getDisplayRect();
        float scale = photoView.getScale();

        // Touch coordinates are made relative to the image's top-left corner so they can be
        // compared with corners scaled by the zoom.
        x -= bg.left;
        y -= bg.top;

        PointF pf = new PointF(x,y);

        // 查找最临近的点
        for (PointF p : crop) {
            // Returns the first corner in list order that lies within 30 dp, which is not
            // necessarily the closest one. The distance is truncated to int before the test.
            PointF p2 = new PointF(p.x * scale, p.y * scale);
            // 计算距离
            int distance = (int) GeometryUtils.pointFDistance(pf, p2);
            if (distance < AppEnvironment.scaleByDensity(30) ) {

                return p;
            }
        }
        // 检测中心点
        {
            // If no corner is hit, the box center is tested the same way; it is a new point, not
            // an element of crop.
            PointF center = getCenter(crop);
            PointF p2 = new PointF(center.x * scale, center.y * scale);
            // 计算距离
            int distance = (int) GeometryUtils.pointFDistance(pf, p2);
            if (distance < AppEnvironment.scaleByDensity(30) ) {

                return center;
            }
        }

        return null;
    }

    public final PointF mapToView(PointF p, RectF bg, float scale){
        PointF pf = new PointF();
        // The reverse of the hit test: box units times the zoom, plus the display rectangle's
        // offset, give canvas coordinates.
        pf.x = p.x * scale + bg.left;
        pf.y = p.y * scale + bg.top;
        return pf;
    }

    /**
     * 同时移动一点的相邻点
     *
     * @param x
     * @param y
     */
    public final void moveAdjacentPoints(int x, int y) {

        if (crop.size() < 4) {
            return;
        }

        // Corners run clockwise from top-left, so each neighbor shares one coordinate with the
        // dragged corner. Dragging corner 0 by (5, −3) moves corner 1, on the same top edge, by
        // (0, −3), and corner 3, on the same left edge, by (5, 0), so the box stays axis-aligned.
        // A position of −1, such as the center point, moves no neighbors.
        int pos = crop.indexOf(selectedPoint);

        if (pos == 0) {
            movePoint(crop.get(1), 0, y);
            movePoint(crop.get(3), x, 0);
        } else if (pos == 1) {
            movePoint(crop.get(0), 0, y);
            movePoint(crop.get(2), x, 0);
        } else if (pos == 2) {
            movePoint(crop.get(1), x, 0);
            movePoint(crop.get(3), 0, y);
        } else if (pos == 3) {
            movePoint(crop.get(2), 0, y);
            movePoint(crop.get(0), x, 0);
        }
    }

    public final void movePoint(PointF point, int x, int y) {

        // Each coordinate is clamped to the range from 0 to the view's width or height, measured
        // in box units.
        point.x += x;
        if (point.x < 0) {
            point.x = 0;
        }
        if (point.x > photoView.getWidth()) {
            point.x = photoView.getWidth();
        }

        point.y += y;
        if (point.y < 0) {
            point.y = 0;
        }
        if (point.y > photoView.getHeight()) {
            point.y = photoView.getHeight();
        }

    }

    public final void computeCropPoints() {

        int left = 0;
        int right= 0;
        int top = 0;
        int bottom = 0;

        // For each side, the odd set is read when odd/even mode is on and the index is even;
        // otherwise the even set is read. A stored 0 means unset and becomes 30 pixels.
        if(booksInfo.getRenderOptions().isOddEvenMode() &&  pageInt % 2 == 0){
            left =  booksInfo.getRenderOptions().getOddLeft();
        }else{
            left =  booksInfo.getRenderOptions().getEvenLeft();
        }

        if(left == 0 ) {
            left = 30;
        }
        if(booksInfo.getRenderOptions().isOddEvenMode() &&  pageInt % 2 == 0){
            right =  booksInfo.getRenderOptions().getOddRight();
        }else{
            right =  booksInfo.getRenderOptions().getEvenRight();
        }

        if(right == 0 ) {
            right = 30;
        }

        if(booksInfo.getRenderOptions().isOddEvenMode() &&  pageInt % 2 == 0){
            top = booksInfo.getRenderOptions().getOddTop();
        }else{
            top = booksInfo.getRenderOptions().getEvenTop();
        }
        if(top == 0 ) {
            top = 30;
        }

        if(booksInfo.getRenderOptions().isOddEvenMode() &&  pageInt % 2 == 0){
            bottom = booksInfo.getRenderOptions().getOddBottom();
        }else{
            bottom = booksInfo.getRenderOptions().getEvenBottom();
        }

        if(bottom == 0 ) {
            bottom = 30;
        }

        int pageW = bitmap.getWidth();
        int pageH = bitmap.getHeight();

        // Margins are in bitmap pixels, so dividing by scale gives box units. With a 1200×1800
        // bitmap, scale 1.2 and all margins 30, the corners are (25,25), (975,25), (975,1475) and
        // (25,1475).
        crop.add(new PointF(left/ scale, top/ scale));
        crop.add(new PointF((pageW - right)/ scale, top/ scale));
        crop.add(new PointF((pageW - right)/ scale, (pageH - bottom)/ scale));
        crop.add(new PointF(left/ scale, (pageH - bottom)/ scale));

        this.photoView.invalidate();
    }

    /**
     * 加载页面
     */
    public final void loadPage(int page){

        // The page bitmap comes from ParamFragment's cache. On a miss it is rendered with
        // BookUtils and stored back for later visits.
        this.bitmap  = getPageBitmap(page);
        if(this.bitmap == null){
            this.bitmap = BookUtils.getPageBitmap(booksInfo,page);
            setPageBitmap(page,this.bitmap);
        }

        BitmapDrawable drawabl = new BitmapDrawable(this.bitmap);
        photoView.setImageDrawable(drawabl);

        // 判断按哪个比例裁切
        int bitmapHeight = bitmap.getHeight();
        int bitmapWidth = bitmap.getWidth();

        // The dimension that limits the fit sets scale, the number of bitmap pixels per view pixel
        // at zoom 1. A 1000×2000 view has ratio 2 and a 1200×1800 bitmap has ratio 1.5, so width
        // limits the fit and scale is 1200 / 1000 = 1.2. A bitmap that is proportionally taller
        // than the view uses the heights instead.
        float view_div = (float) photoView.getHeight() / photoView.getWidth();
        float bitmap_div = (float) bitmapHeight / bitmapWidth;

        if (bitmap_div > view_div) {
            scale = (float) bitmap.getHeight() / photoView.getHeight();
        } else {
            scale = (float) bitmap.getWidth() / photoView.getWidth();
        }
    }

}
