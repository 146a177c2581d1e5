/*
 * Lets the user adjust how one book page is divided, by editing three sets of shapes drawn over a
 * zoomable PhotoView: four-corner boxes, a second set of split boxes, and horizontal or vertical
 * cut lines. The mode field picks which set the TouchListener edits and the DrawListener paints,
 * and both convert between stored coordinates and view pixels using the view's display rect and
 * scale. The button listeners built in onCreate receive the activity and work on its public
 * fields. On pause and on finish, buildResult converts the shapes to bitmap pixels, and the result
 * is saved through PageAdjustStore only when its serialized form differs from the text loaded at
 * start; finish also reports to the caller whether anything changed.
 */
package com.lanviza.xbreader.pageadjust;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;

import app.common.android.util.AppUtils;
import app.reader.core.adjust.AdjustResult;
import app.reader.core.adjust.BoxAddListener;
import app.reader.core.adjust.BoxReduceListener;
import app.reader.core.adjust.CutLine;
import app.reader.core.adjust.MergeListener;
import app.reader.core.adjust.PostLayoutRunnable;
import app.reader.core.adjust.PreviewListener;
import app.reader.core.adjust.RemoveAddListener;
import app.reader.core.adjust.RemoveListener;
import app.reader.core.adjust.RemoveReduceListener;
import app.reader.core.adjust.SplitHorizontalAddListener;
import app.reader.core.adjust.SplitListener;
import app.reader.core.adjust.SplitReduceListener;
import app.reader.core.adjust.SplitVerticalAddListener;
import app.reader.core.base.BaseActivity;
import app.reader.core.model.Book;
import app.reader.core.store.PageAdjustStore;
import app.reader.core.widget.DrawCallback;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.photoview.PhotoView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Every editing field is public so that the separate listener classes, each built with this
 * activity, can read and change it.
 */
public class PageAdjustActivity extends BaseActivity {
    public Book pdfFile;
    public int pageNumber;


    /**
     * Page image whose width and height bound the rectangles and lines made by buildResult, so it
     * must be non-null before onPause or finish runs.
     */
    public Bitmap bitmap;/// 内部都是  绝对坐标  ， ---》需要显示的时候，才转成view坐标
    public PhotoView photoView;
    /**
     * Factor from stored coordinates to bitmap pixels, applied only in buildResult; the
     * view-facing code uses the PhotoView's own scale instead.
     */
    public float scale=1f;

    /**
     * Each box holds four corners in the order top-left, top-right, bottom-right, bottom-left:
     * moveRelatedPoints pairs corner 0 with 1 on y and 0 with 3 on x, and the move check requires
     * corner 0 to lie left of corner 1 and above corner 2.
     */
    public List<List<PointF>> boxes=new ArrayList<>();
    /**
     * Same corner layout as boxes, edited and drawn when mode is 2.
     */
    public List<List<PointF>> splitBoxes=new ArrayList<>();
    /**
     * Edited and drawn when mode is neither 0 nor 2.
     */
    public List<CutLine> cutLines=new ArrayList<>();
    public Button addButton;


    /**
     * Handle picked on touch down; moveRelatedPoints finds its box by reference, not by value.
     */
    public PointF selectedPoint;
    /**
     * Last touch position, used as the origin for incremental drag deltas; both fields are reset
     * to 0 on up or cancel, and a 0,0 pair makes the next move report no delta.
     */
    public float touchDownX;
    public float touchDownY;



    /**
     * Serialized adjustment loaded in onCreate, or null when none was saved or it failed
     * validation; saveIfChanged and finish compare against it and never update it.
     */
    public String savedStatus =null;
    /**
     * 0 edits boxes, 2 edits splitBoxes, and any other value edits cutLines, in both touch
     * handling and drawing.
     */
    public int mode=0;





    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();
        setContentView(R.layout.activity_page_adjust);

        pdfFile =(Book)getIntent().getSerializableExtra("PDF");
        // The page number defaults to 2 when the extra is absent; it also names the saved file
        // read below.
        pageNumber=getIntent().getIntExtra("PDF_PAGE",2);

        photoView=findViewById(R.id.photo_view);
        // Drawing and touch share the activity's fields, so an edit made in TouchListener shows up
        // once it invalidates the view.
        photoView.setOnDrawListener(new DrawListener());
        photoView.setOnTouchListener(new TouchListener());
        // Posted to the view so it runs later on the UI thread, after this setup has finished.
        photoView.post(new PostLayoutRunnable(this));


        addButton=findViewById(R.id.box_add_btn);
        addButton.setOnClickListener(new BoxAddListener(this));
        findViewById(R.id.box_reduce_btn).setOnClickListener(new BoxReduceListener(this));
        findViewById(R.id.remove_add_btn).setOnClickListener(new RemoveAddListener(this));
        findViewById(R.id.remove_reduce_btn).setOnClickListener(new RemoveReduceListener(this));
        findViewById(R.id.preview_btn).setOnClickListener(new PreviewListener(this));

///  读取已保存的调整数据，无效的当作没有
        String page=AppUtils.pageDir(pdfFile.path)+pageNumber+".p";
        if(AppUtils.exists(page)){
            savedStatus=AppUtils.readText(page);
            if (PageAdjustStore.isInvalid(savedStatus)){
                savedStatus =null;
            }
        }


        findViewById(R.id.merge).setOnClickListener(new MergeListener(this));
        findViewById(R.id.split).setOnClickListener(new SplitListener(this));
        findViewById(R.id.remove).setOnClickListener(new RemoveListener(this));
        findViewById(R.id.split_h_add_btn).setOnClickListener(new SplitHorizontalAddListener(this));
        findViewById(R.id.split_v_add_btn).setOnClickListener(new SplitVerticalAddListener(this));
        findViewById(R.id.split_reduce_btn).setOnClickListener(new SplitReduceListener(this));




        AppUtils.trackPage("页面调整页");



    }




    /**
     * Turns raw touches into edits: down picks a handle, move applies the delta since the previous
     * event to that handle or to a cut line, and up or cancel clears the drag origin. Returning
     * false lets PhotoView handle the event itself, which is what happens on a down that hits no
     * handle.
     */
    public class TouchListener implements View.OnTouchListener{
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean redraw=false;
            ViewParent viewParent= v.getParent();
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    //查找最近的点
                    PointF pointF=findPointBy(event);
                    // Assigned even when null, which clears any earlier selection so that later
                    // moves in box modes do nothing.
                    selectedPoint=pointF;
                    if(selectedPoint!=null){
                        touchDownX=event.getX();
                        touchDownY=event.getY();
                        redraw=true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Deltas are truncated to whole pixels: with the previous event at (100,200)
                    // and this one at (105.7,198.2), dx is 5 and dy is -1.
                    int dx=(int)(event.getX()-touchDownX);
                    int dy=(int)(event.getY()-touchDownY);
                    // A down that selects nothing leaves the origin at 0,0 from the last up, so
                    // without this the first move would report its whole position as the delta;
                    // zeroing it sends control to the else branch, which seeds the origin.
                    if(touchDownX==0&&touchDownY==0){
                        dx=0;
                        dy=0;
                    }
                    if(dx!=0 || dy!=0){
                        if (mode==0|| mode==2){
                            if(selectedPoint!=null){
                                // Moves the handle, then its two neighbours along the shared
                                // edges, so the box stays axis-aligned.
                                movePoint(selectedPoint,dx,dy);
                                moveRelatedPoints(PageAdjustActivity.this,dx,dy);
                                ///检查合法性
                                boolean invalid=false;
                                // Checks every box of the current set, not just the edited one,
                                // and requires at least 10 units of width and height; a box with
                                // corner 0 at x 100 and corner 1 at x 108 fails.
                                for (List<PointF> boxPoint : (mode==0?boxes:splitBoxes)){
                                    if (boxPoint.get(0).x + 10 >= boxPoint.get(1).x ||
                                            boxPoint.get(0).y + 10 >= boxPoint.get(2).y) {
                                        invalid=true;
                                        break;
                                    }
                                }
                                // Undoes the move by applying the opposite delta to the same
                                // points.
                                if(invalid){movePoint(selectedPoint,-dx,-dy);
                                    moveRelatedPoints(PageAdjustActivity.this,-dx,-dy);}


                                redraw=true;
                            }

                        }

                        else if (mode==1){
                            // Touch coordinates are taken relative to the image's top-left in view
                            // pixels, and each line is multiplied by the view scale before
                            // comparing, so both sides are in scaled units.
                            int touchX=(int)event.getX();
                            int touchY=(int)event.getY();
                            ///转到实际的Y值
                            RectF displayRect=photoView.getDisplayRect();
                            float s= photoView.getScale();
                            touchX=(int)(touchX-displayRect.left);
                            touchY=(int)(touchY-displayRect.top);
                            boolean selected=false;
                            if(!AppUtils.isEmpty(cutLines)){
                                // Searches from the last line, which is drawn on top, and stops at
                                // the first line that takes the drag.
                                for (int i=cutLines.size()-1;i>=0;i--){
                                    CutLine cutLine= cutLines.get(i);
                                    if(cutLine.orientation ==0){
                                            ///检查Y轴，是否相差的很近。 以这个为前提
                                        if(Math.abs(cutLine.start.y*s-(touchY))< AppUtils.dp2px(20)){
                                            ///检查X轴是否在起止范围内
                                            if(touchX>(cutLine.start.x+cutLine.length *0.3)*s&& touchX<(cutLine.start.x+cutLine.length *0.7)*s) {
                                                ///均满足，移动它
                                                cutLine.start.y+=dy;
                                                redraw=true;
                                                selected=true;
                                                break;
                                            }
                                        }




                                    }else if(cutLine.orientation ==1){
                                        ///上下拖动，只移动上端点或者下端点
                                        if(Math.abs(dy)>Math.abs(dx)){

                                            // When the start is the nearer endpoint and within
                                            // 20dp, dy is added to start.y and taken from length,
                                            // so the end stays put: start 100 and length 300
                                            // dragged by 20 give start 120 and length 280, with
                                            // the end still at 400.
                                            int distStart=AppUtils.pointDistance(new Point((int) (cutLine.start.x*s), (int) (cutLine.start.y*s)),new Point(touchX,touchY));
                                            int distEnd=AppUtils.pointDistance(new Point((int) (cutLine.start.x*s), (int) ((cutLine.start.y+ cutLine.length)*s)),new Point(touchX,touchY));
                                            if ( distStart < distEnd ) {
                                                ///离开始点近
                                                if (distStart < AppUtils.dp2px(20)) {
                                                    cutLine.start.y += dy;
                                                    cutLine.length -= dy;
                                                }else if (distEnd < AppUtils.dp2px(20)) {
                                                    cutLine.length += dy;
                                                }else continue;
                                            } else {
                                                ///离结束点近
                                                if (distEnd < AppUtils.dp2px(20)) {
                                                    cutLine.length += dy;
                                                }else if (distStart < AppUtils.dp2px(20)) {
                                                    cutLine.start.y -= dy;
                                                    cutLine.length += dy;
                                                }else continue;
                                            }
                                        }

                                        else{///左右拖动，整条线平移 dx 的距离
                                            // The whole line shifts by dx only when the touch is
                                            // within 20dp of its x and between its two ends;
                                            // otherwise the next line is tried.
                                            if(Math.abs(cutLine.start.x*s-touchX)<AppUtils.dp2px(20)){
                                                    ///检查X轴是否相差的很近
                                                if(touchY>cutLine.start.y*s&&touchY<(cutLine.start.y+cutLine.length )*s){
                                                    ///检查Y轴是否在起止范围内
                                                    cutLine.start.x+=dx;
                                                    redraw=true;
                                                    selected=true;
                                                    break;
                                                }
                                            }
                                            continue;
                                        }
                                        // Reached only after an endpoint resize, because every
                                        // other path in this branch breaks or continues.
                                        selected=true;
                                        redraw=true;
                                        break;
                                    }
                                }



                            }else {
                                // With no cut lines there is nothing to move, but the view is
                                // still redrawn.
                                redraw=true;
                            }

                        }
                        // The origin follows each processed move, so the next delta is measured
                        // from here rather than from the down position.
                        touchDownX=event.getX();
                        touchDownY=event.getY();
                    }else {
                        touchDownX=event.getX();
                        touchDownY=event.getY();
                    }

                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Resetting to 0,0 marks that no drag is in progress for the check at the
                    // start of ACTION_MOVE.
                    touchDownX=0;
                    touchDownY=0;
                    redraw=true;
                    break;
            }

            if(redraw){
                v.invalidate();
            }
            return redraw;
        }

    }

    /**
     * Returns the first corner, scanning boxes in order, that lies within 30dp of the touch in
     * view pixels; after a box's corners it tests that box's centre, returning a new PointF that
     * is not stored in any box. Returns null when nothing is close enough.
     */
    private PointF findPointBy(MotionEvent ev) {
        float touchX=ev.getX();
        float touchY=ev.getY();
        ///转到实际的Y值
        RectF displayRect=photoView.getDisplayRect();
        float s= photoView.getScale();
        touchX=touchX-displayRect.left;
        touchY=touchY-displayRect.top;


        // Any mode other than 0 searches splitBoxes.
        List<List<PointF>> targetBoxes = mode  == 0 ? boxes :  splitBoxes;
        for (List<PointF> boxPoints : targetBoxes) {
            for (PointF point : boxPoints) {
                ///是否距离很近
                PointF futurePoint=new PointF(point.x * s,point.y * s);
                if( (int)AppUtils.distance(new PointF(touchX,touchY), futurePoint )< AppUtils.dp2px(30)){
                    return point;
                }
            }
            // 点击实体或者中心点
            PointF center = centerOf(boxPoints);
            PointF futurePoint=new PointF(center.x * s,center.y * s);
            if( (int)AppUtils.distance(new PointF(touchX,touchY), futurePoint )< AppUtils.dp2px(30)){
                return center;
            }
        }
        return null;
    }

    /**
     * Shifts a stored point and clamps each axis to between 0 and the PhotoView's current width or
     * height, so x 5 moved by -12 becomes 0 rather than -7.
     */
    public final void movePoint(PointF point, int dx, int dy) {
        point.x+=dx;
        if(point.x<0){
            point.x=0;
        }
        if(point.x >photoView.getWidth()){
            point.x=photoView.getWidth();
        }
        point.y+=dy;
        if(point.y<0){
            point.y=0;
        }
        if(point.y >photoView.getHeight()){
            point.y=photoView.getHeight();
        }
    }

    /// 拖动一个角时，相邻的两个角跟着移动，保持矩形
    public static void moveRelatedPoints(PageAdjustActivity activity, int dx, int dy) {
        // Nothing to do when the active set has no boxes.
        if((activity.mode==0&& activity.boxes.isEmpty())|| (activity.mode==2&& activity.splitBoxes.isEmpty())){
            return;
        }
        // The inner break ends only the corner loop, so the scan still runs through the remaining
        // boxes; the matched box stays recorded.
        List<PointF> selectedBox=null;
        for(List<PointF> boxPoints : (activity.mode==0?activity.boxes:activity.splitBoxes)){
            for (PointF point : boxPoints) {
                if (point == activity.selectedPoint) {
                    selectedBox=boxPoints;
                    break;
                }
            }
        }

        if(activity.selectedPoint!=null &&selectedBox!=null) {
            int index = selectedBox.indexOf(activity.selectedPoint);
            // Each corner drags the neighbour sharing its y by dy only and the neighbour sharing
            // its x by dx only; dragging corner 0 by (5,-3) lifts corner 1 by 3 and shifts corner
            // 3 right by 5.
            if(index==0){
                activity.movePoint(selectedBox.get(1),0,dy);
                activity.movePoint(selectedBox.get(3),dx,0);
            }else if(index==1){
                activity.movePoint(selectedBox.get(0),0,dy);
                activity.movePoint(selectedBox.get(2),dx,0);
            }else if(index==2){
                activity.movePoint(selectedBox.get(1),dx,0);
                activity.movePoint(selectedBox.get(3),0,dy);
            }else if(index==3){
                activity.movePoint(selectedBox.get(2),0,dy);
                activity.movePoint(selectedBox.get(0),dx,0);
            }
        }
    }


    /**
     * Paints the active set over the page on every PhotoView draw, converting stored coordinates
     * to view pixels with the current display rect and scale so that the shapes follow zoom and
     * pan.
     */
    public class DrawListener implements DrawCallback {
        @Override
        public void onDraw(Canvas canvas) {
            // Without a display rect there is no mapping from stored to view coordinates, so
            // nothing is drawn.
            if(photoView.getDisplayRect()==null)return;
            if(   mode==0|| mode==2) {
                if( !              (  mode==0&&boxes.isEmpty()  || mode==2&&splitBoxes.isEmpty() )  ){
                    Integer[] colors = new Integer[]{
                            Color.argb(255, 220, 20, 60),
                            Color.argb(255, 153, 50, 204),
                            Color.argb(255, 30, 144, 255),
                            Color.argb(255, 34, 139, 34),
                            Color.argb(255, 255, 215, 0)
                    };
                    List<List<PointF>> targetBoxes = mode  == 0 ? boxes :  splitBoxes;
                    int i=0;
                    for(List<PointF> boxPoints: targetBoxes){
/// 转换后的点集
                        int color=colors[i++];
                        RectF displayRect=photoView.getDisplayRect();
                        float s= photoView.getScale();
                        Path path=new Path();
                        // The outline visits the corners in list order and returns to the first to
                        // close the shape.
                        PointF point=toViewPoint(boxPoints.get(0),displayRect,s);
                        path.moveTo(point.x,point.y);
                        for(int j=1;j<boxPoints.size();j++){
                            point=toViewPoint(boxPoints.get(j),displayRect,s);
                            path.lineTo(point.x,point.y);
                        }
                        point=toViewPoint(boxPoints.get(0),displayRect,s);
                        path.lineTo(point.x,point.y);
// 画线条
                        Paint paint = new Paint();
                        paint.setAntiAlias(true);
                        paint.setColor(color);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(AppUtils.dp2px(1));
                        canvas.drawPath(path, paint);


                        paint.setStyle(Paint.Style.FILL);
                        // Corner handles are filled 6dp dots in the same colour as the outline.
                        for(PointF point1 : boxPoints){
                            PointF point2=toViewPoint(point1,displayRect,s);
                            canvas.drawCircle(point2.x,point2.y,AppUtils.dp2px(6), paint);
                        }

                        if(i>=colors.length){
                            i=0;
                        }
                    }
                }


            }else{
                // Returns when there are no cut lines.
                if (! (!AppUtils.isEmpty(cutLines))){
                    return;
                }
                Integer[] colors = new Integer[]{
                        Color.argb(255, 220, 20, 60),
                        Color.argb(255, 153, 50, 204),
                        Color.argb(255, 30, 144, 255),
                        Color.argb(255, 34, 139, 34),
                        Color.argb(255, 255, 215, 0)
                };
                int i=0;
                RectF displayRect=photoView.getDisplayRect();
                for (CutLine cutLine : cutLines){
                    // The modulo wraps the colours, so line six takes the first colour, just as
                    // box six does above.
                    int color=colors[i++ % colors.length];
                    float s= photoView.getScale();
                    int startX=(int)(cutLine.start.x*s+displayRect.left);
                    int startY=(int)(cutLine.start.y*s+displayRect.top);
                    int endX;
                    int endY;
                    // Orientation 0 extends right from start by length; any other value extends
                    // downward.
                    if(cutLine.orientation ==0){
                        endX=(int)(cutLine.length *s+startX);
                        endY= startY;
                    }else {
                        endX=startX;
                        endY=(int)(cutLine.length*s+ startY);
                    }
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setColor(color);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(AppUtils.dp2px(1));
                    canvas.drawLine(startX, startY, endX, endY, paint);

                    paint.setStyle(Paint.Style.FILL);
                    // Both ends get 3dp dots.
                    canvas.drawCircle(startX,startY,AppUtils.dp2px(3),paint);
                    canvas.drawCircle(endX,endY,AppUtils.dp2px(3),paint);
                }




            }




        }


    }

    /**
     * Midpoint of the points' bounding box: corners at x 10 and 110 and y 20 and 80 give (60, 50).
     */
    public final PointF centerOf(List<PointF> points) {
        float MIN_X = Float.MAX_VALUE;
        float MAX_X = Float.MIN_VALUE;
        float MIN_Y = Float.MAX_VALUE;
        float MAX_Y = Float.MIN_VALUE;
        for (PointF p : points) {
            MIN_X = MIN_X > p.x  ? p.x : MIN_X;
            MAX_X = MAX_X < p.x  ? p.x : MAX_X;
            MIN_Y = MIN_Y > p.y  ? p.y : MIN_Y;
            MAX_Y = MAX_Y < p.y  ? p.y : MAX_Y;
        }
        return new PointF((MIN_X + MAX_X) / 2,
                (MIN_Y + MAX_Y) / 2);
    }

    /**
     * Maps a stored point to view pixels by scaling it, then offsetting by the image's top-left;
     * (50,100) with scale 2 and a rect at left 10, top 30 gives (110,230).
     */
    public final PointF toViewPoint(PointF point, RectF displayRect, float s) {
        PointF touchPointF1=new PointF();
        touchPointF1.x=point.x*s+displayRect.left;
        touchPointF1.y=point.y*s+displayRect.top;
        return touchPointF1;
    }



    /**
     * Converts every box, split box and cut line to bitmap pixels by multiplying by scale and
     * truncating, then bounds it by the bitmap size. Each rectangle takes left and top from corner
     * 0, right from corner 1 and bottom from corner 2. bitmap must be non-null.
     */
    public final AdjustResult buildResult() {
        AdjustResult adjustResult = new AdjustResult();
        int width=bitmap.getWidth();
        int height=bitmap.getHeight();
        {
            ArrayList<Rect> targetBoxes = new ArrayList<>();
            for (List<PointF> boxPoints : boxes) {
                Rect box = new Rect();
                box.left = (int) (boxPoints.get(0).x * scale);
                box.top  = (int) (boxPoints.get(0).y * scale);
                box.right  = (int) (boxPoints.get(1).x * scale);
                box.bottom = (int) (boxPoints.get(2).y * scale);

                ///确保这里不要越界
                if(box.left<0)box.left=0;
                if(box.top<0)box.top=0;
                // Right and bottom are clamped only from above, left and top only from below; a
                // right of 1050 on a 1000-wide bitmap becomes 1000.
                if(box.right> width)box.right=width;
                if(box.bottom>height)box.bottom=height;

                targetBoxes.add(box);
            }
            adjustResult.boxes = targetBoxes;

        }
       {
            ArrayList<Rect> targetBoxes = new ArrayList<>();
            for (List<PointF> boxPoints : splitBoxes) {
                Rect box = new Rect();
                box.left = (int) (boxPoints.get(0).x * scale);
                box.top  = (int) (boxPoints.get(0).y * scale);
                box.right  = (int) (boxPoints.get(1).x * scale);
                box.bottom = (int) (boxPoints.get(2).y * scale);

                ///确保这里不要越界
                if(box.left<0)box.left=0;
                if(box.top<0)box.top=0;
                if(box.right> width)box.right=width;
                if(box.bottom>height)box.bottom=height;

                targetBoxes.add(box);
            }
            adjustResult.splitBoxes = targetBoxes;

        }
        // Cut lines outside the page are dropped rather than clamped.
        if (AppUtils.isNotEmpty(cutLines)) {
            ArrayList<CutLine> targetLines=new ArrayList<>();
            for(CutLine line :cutLines){
                CutLine targetLine=new CutLine();
                targetLine.length = (int)(line.length *scale);
                targetLine.start = new Point((int) (line.start.x * scale), (int) (line.start.y * scale));
                targetLine.orientation =line.orientation;

                ///确保这里不要越界
                if(targetLine.orientation ==0){
                    // A horizontal line is kept only when its y is above 0 and at most the bitmap
                    // height; its length is not trimmed.
                    if(targetLine.start.y<=0||targetLine.start.y>height)continue;
                }else {
                    if(targetLine.start.x<=0 ||targetLine.start.x>width
                            || targetLine.start.y<=0||targetLine.start.y>height)continue;
                    else {
                        // A kept vertical line is shortened to end at the bitmap bottom: height
                        // 1000, start y 900 and length 200 give length 100.
                        if(targetLine.start.y + targetLine.length >height){
                            targetLine.length=height-targetLine.start.y;
                        }
                    }
                }

                targetLines.add(targetLine);
                // Assigned inside the loop, so the list reaches the result only once a line is
                // kept; if none is, cutLines keeps AdjustResult's own initial value.
                adjustResult.cutLines=targetLines;
            }
        }
        return adjustResult;
    }




    /**
     * Saves only when the serialized current state differs from savedStatus, counting a null
     * serialization against a non-null saved text as a change; two nulls count as unchanged.
     */
    public final void saveIfChanged() {
        AdjustResult adjustResult =buildResult();
        String currentStatus = PageAdjustStore.serialize(adjustResult);
        if(currentStatus==null&& savedStatus !=null || currentStatus!=null && !currentStatus.equals(savedStatus)){
            PageAdjustStore.save(pdfFile, pageNumber, adjustResult);
        }
    }
    @Override
    public void onPause() {
        super.onPause();
            // Runs on every pause, so the edits are kept however the screen is left; because
            // savedStatus is not refreshed, each later pause with edits writes again.
            saveIfChanged();
    }

    @Override
    public void finish() {
        // Repeats saveIfChanged's comparison because the same currentStatus also decides the
        // result sent back to the caller.
        final AdjustResult adjustResult=buildResult();
        String currentStatus = PageAdjustStore.serialize(adjustResult);
        if(currentStatus==null&& savedStatus !=null || currentStatus!=null && !currentStatus.equals(savedStatus)){
            PageAdjustStore.save(pdfFile, pageNumber, adjustResult);
        }
        final Intent data=new Intent();
        if(currentStatus==null&& savedStatus !=null ||
                currentStatus!=null && !currentStatus.equals(savedStatus)){
            // DATA_STATUS 1 tells the caller that this page's adjustment differs from what was
            // loaded, and 2 that it is unchanged; both are sent with RESULT_OK.
            data.putExtra("DATA_STATUS", 1);
        } else {
            data.putExtra("DATA_STATUS",2);
        }
        setResult(RESULT_OK,data);
        super.finish();
    }
}
