/*
 * Models a shape made of two circles, around centerStart and centerEnd, joined by the
 * quadrilateral A, B, D, C, and turns it into drawable paths. computeBounds must run first: it
 * orders C and D, works out the angle at which each half-circle is drawn from the slopes of AB and
 * CD and the direction from one center to the other, and fills in the four arc boxes. toPaths then
 * scales and shifts every point and box into five paths; the boxes it reads are null until
 * computeBounds has set them.
 */
package zaltevio;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import geometry.LineEquation;
import app.util.GeometryUtils;

public class NoteShape {
    /**
     * 上弧圆心点
     */
    public PointF centerStart;
    /**
     * 下弧圆心点
     */
    public PointF centerEnd;
    /**
     * 底边左端顶点
     */
    public PointF pointA;
    /**
     * 底边右端顶点
     */
    public PointF pointB;
    /**
     * 顶边左端顶点
     */
    public PointF pointC;
    /**
     * 顶边右端顶点
     */
    public PointF pointD;
    /**
     * 两个圆弧的半径
     */
    public float startRadius;
    /**
     * Radius of the circle around centerEnd; the smaller of the two radii also sizes both inner
     * boxes.
     */
    public float endRadius;

    /**
     * 绘制上下圆弧时的角度值
     */
    public float startAngle = -1;//开始角度
    /**
     * -1 marks an angle not yet chosen; computeBounds resets both angles to it before picking.
     */
    public float endAngle = -1;//结束角度
    /**
     * 上下圆弧最大的正方形外框与内框
     */
    public RectF startArcBounds;
    public RectF endArcBounds;
    public RectF startInnerBounds;
    public RectF endInnerBounds;

    /**
     * 将该形状转为路径
     * @param offsetX X方向对画面的移动
     * @param offsetY Y方向对画面的移动
     * @param zoom 缩放系数, 除以100得到系数
     * @return 形状对应的路径数组: 依次是 顶点ABDC连成的闭合矩形路径0,下弧内侧路径1,外侧路径2,上弧内侧路径3,外侧路径4
     */
    public List<Path> toPaths(float offsetX, float offsetY, int zoom) {
        List<Path> paths = new ArrayList<>();

        //ABDC矩形路径
        Path mainRectPath = new Path();
        // Zoom becomes a factor that never shrinks: 50 gives 0.5, raised to 1, while 150 gives
        // 1.5. Each point is scaled first and the offset subtracted after, so offsets are in
        // zoomed units.
        float zoomValue =(float)zoom/100;
        zoomValue = zoomValue < 1 ? 1 : zoomValue;

        mainRectPath.moveTo(pointA.x * zoomValue - offsetX, pointA.y * zoomValue - offsetY);
        mainRectPath.lineTo(pointB.x * zoomValue - offsetX, pointB.y * zoomValue - offsetY);
        mainRectPath.lineTo(pointD.x * zoomValue - offsetX, pointD.y * zoomValue - offsetY);
        mainRectPath.lineTo(pointC.x * zoomValue - offsetX, pointC.y * zoomValue - offsetY);
        // The order A, B, D, C follows the outline because computeBounds keeps AD and BC as
        // crossing diagonals.
        mainRectPath.close();
        paths.add(mainRectPath);

        //下弧内侧路径
        Path pathStartInnerArc = new Path();
        RectF startInnerBounds = new RectF(
                this.startInnerBounds.left * zoomValue - offsetX,
                this.startInnerBounds.top * zoomValue - offsetY,
                this.startInnerBounds.right * zoomValue - offsetX,
                this.startInnerBounds.bottom * zoomValue - offsetY
        );
        // The inner arc starts at startAngle - 180 and sweeps back to startAngle, covering
        // startAngle to startAngle + 180, while the outer arc covers the opposite half; e.g.
        // startAngle 0 gives an inner half from 0 to 180 and an outer half from -180 to 0.
        pathStartInnerArc.addArc(startInnerBounds, startAngle - 180, -180);
        // close() joins the arc's ends with a chord, so the path outlines a half disc.
        pathStartInnerArc.close();
        paths.add(pathStartInnerArc);

        //下弧外侧路径
        Path pathStartOuterArc = new Path();
        RectF startOuterBounds = new RectF(
                this.startArcBounds.left * zoomValue - offsetX,
                this.startArcBounds.top * zoomValue - offsetY,
                this.startArcBounds.right * zoomValue - offsetX, 
                this.startArcBounds.bottom * zoomValue - offsetY
        );
        pathStartOuterArc.addArc(startOuterBounds, startAngle, -180);
        pathStartOuterArc.close();
        paths.add(pathStartOuterArc);

        //上弧内侧路径
        Path pathEndInnerArc = new Path();
        RectF endInnerBounds = new RectF(
                this.endInnerBounds.left * zoomValue - offsetX, 
                this.endInnerBounds.top * zoomValue - offsetY, 
                this.endInnerBounds.right * zoomValue - offsetX,
                this.endInnerBounds.bottom * zoomValue - offsetY
        );
        // Here the sweep runs forward: the inner half spans endAngle - 180 to endAngle and the
        // outer half endAngle to endAngle + 180.
        pathEndInnerArc.addArc(endInnerBounds, endAngle - 180, 180);
        pathEndInnerArc.close();
        paths.add(pathEndInnerArc);

        //上弧外侧路径
        Path pathEndOuterArc = new Path();
        RectF endOuterBounds = new RectF( 
                this.endArcBounds.left * zoomValue - offsetX, 
                this.endArcBounds.top * zoomValue - offsetY,
                this.endArcBounds.right * zoomValue - offsetX,
                this.endArcBounds.bottom * zoomValue - offsetY
        );
        pathEndOuterArc.addArc(endOuterBounds, endAngle, 180);
        // Unlike the other three arcs, this one is added without close(), so it stays an open
        // curve.
        paths.add(pathEndOuterArc);

        return paths;
    }

    /**
     * 计算所有形状的边界值
     * @return 所有形状的边界值
     */
    public RectF computeBounds(){
        //确保AD与BC两条线段相交, 否则调换C、D两点
        if (!GeometryUtils.segmentsIntersectPoints(this.pointA, this.pointD, this.pointB, this.pointC)) {
            PointF swap = this.pointC;
            this.pointC = this.pointD;
            this.pointD = swap;
        }

        // dx and dy run from the start center to the end center and pick which side each arc
        // faces.
        float dx = this.centerEnd.x - this.centerStart.x;//x方向圆心偏移量
        float dy = this.centerEnd.y - this.centerStart.y;//y方向圆心偏移量
        LineEquation line = new LineEquation(pointA, pointB);//底边直线方程
        //计算开始圆弧绘制角度
        startAngle=-1;
        // Lines parallel to an axis, within LineEquation.EPSILON, are handled first, since a
        // vertical line has no finite slope.
        if (Math.abs(pointA.y-pointB.y) < LineEquation.EPSILON) { //水平线
            startAngle = 0;
            if (dy < 0) { //结束点在开始点上方
                startAngle = -180;
            }
        }else if (Math.abs(pointA.x - pointB.x) < LineEquation.EPSILON) { //垂直线
            startAngle = 90;
            if (dx > 0) {//结束点在开始点右方
                startAngle = -90;
            }
        }

        if (startAngle == -1) { //常规计算
            // General case: the slope's arctangent in degrees, within (-90, 90); e.g. slope 1
            // gives 45.
            startAngle = (float)(180 * Math.atan(line.getSlope()) / Math.PI);
            // Steep lines (|slope| > 1) flip by 180 when the angle's sign matches dx's, e.g. slope
            // 2 gives 63.43, which becomes -116.57 when dx > 0; angles up to 45 degrees flip when
            // dy < 0, e.g. 45 becomes -135.
            if ((dx < 0 && Math.abs(line.getSlope()) > 1 && startAngle < 0) || (dx > 0 && Math.abs(line.getSlope()) > 1 && startAngle > 0)) {
                startAngle -= 180;

            }
            else if (Math.abs(startAngle) <= 45 && dy < 0) {
                startAngle -= 180;
            }
        }

        this.startArcBounds = new RectF(this.centerStart.x - this.startRadius, this.centerStart.y - this.startRadius, this.centerStart.x + this.startRadius, this.centerStart.y + this.startRadius);
        // Both inner boxes use the smaller radius, e.g. radii 8 and 5 give inner boxes of radius 5
        // around each center.
        float innerRadius = this.startRadius < this.endRadius ? this.startRadius : this.endRadius;
        this.startInnerBounds = new RectF(this.centerStart.x - innerRadius, this.centerStart.y - innerRadius, this.centerStart.x + innerRadius, this.centerStart.y + innerRadius);
        // The end angle is found the same way from line CD, with the same dx, dy and flip rules.
        line = new LineEquation(pointC, pointD);
        //计算结束圆弧绘制角度
        endAngle = -1;

        if (Math.abs(pointC.y-pointD.y) < LineEquation.EPSILON) { //水平线
            endAngle = 0;
            if (dy < 0) { //结束点在开始点上方
                endAngle = -180;
            }
        }else if (Math.abs(pointC.x - pointD.x) < LineEquation.EPSILON) { //垂直线
            endAngle = 90;
            if (dx > 0) {//结束点在开始点右方
                endAngle = -90;
            }
        }

        if (endAngle == -1) { //常规计算
            endAngle = (float) (180 * Math.atan(line.getSlope()) / Math.PI);
            if ((dx > 0 && Math.abs(line.getSlope()) > 1 && endAngle > 0) || (dx < 0 && Math.abs(line.getSlope()) > 1 && endAngle < 0)) {
                endAngle -= 180;
            }
            else if (Math.abs(endAngle) <= 45 && dy < 0) {
                endAngle -= 180;
            }
        }

        this.endArcBounds = new RectF(this.centerEnd.x - this.endRadius, this.centerEnd.y - this.endRadius, this.centerEnd.x + this.endRadius, this.centerEnd.y + this.endRadius);
        innerRadius = this.endRadius < this.startRadius ? this.endRadius : this.startRadius;
        this.endInnerBounds = new RectF(this.centerEnd.x - innerRadius, this.centerEnd.y - innerRadius, this.centerEnd.x + innerRadius, this.centerEnd.y + innerRadius);
        // The result is the union of the two outer circle boxes; it is built fresh on each call
        // and not stored.
        float left = this.startArcBounds.left < this.endArcBounds.left ? this.startArcBounds.left : this.endArcBounds.left;
        float top = this.startArcBounds.top < this.endArcBounds.top ? this.startArcBounds.top : this.endArcBounds.top;
        float right = this.startArcBounds.right > this.endArcBounds.right ? this.startArcBounds.right : this.endArcBounds.right;
        float bottom = this.startArcBounds.bottom > this.endArcBounds.bottom ? this.startArcBounds.bottom : this.endArcBounds.bottom;
        return new RectF(left, top, right, bottom);
    }

    /**
     * 设置上弧圆心点
     * @param centerStart 上弧圆心点
     */
    public void setCenterStart(PointF centerStart) {
        this.centerStart = centerStart;
    }

    /**
     * 设置下弧圆心点
     * @param centerEnd 下弧的圆心点
     */
    public void setCenterEnd(PointF centerEnd) {
        this.centerEnd = centerEnd;
    }

    /**
     * 设置底边左端顶点A
     * @param pointA 底边左端顶点A
     */
    public void setPointA(PointF pointA) {
        this.pointA = pointA;
    }

    /**
     * 设置底边右端顶点B
     * @param pointB 底边右端顶点B
     */
    public void setPointB(PointF pointB) {
        this.pointB = pointB;
    }

    /**
     * 设置顶边左端顶点C
     * @param pointC 顶边左端顶点C
     */
    public void setPointC(PointF pointC) {
        this.pointC = pointC;
    }

    /**
     * 设置顶边右端顶点D
     * @param pointD 顶边右端顶点D
     */
    public void setPointD(PointF pointD) {
        this.pointD = pointD;
    }

    /**
     * 设置上弧半径
     * @param startRadius 上弧半径
     */
    public void setStartRadius(float startRadius) {
        this.startRadius = startRadius;
    }

    /**
     * 设置下弧半径
     * @param endRadius 下弧半径
     */
    public void setEndRadius(float endRadius) {
        this.endRadius = endRadius;
    }
}
