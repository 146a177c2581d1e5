package app.page;

import android.graphics.Point;

/**
 * A guide line drawn on a page in the page-adjust screen: its start point, its direction (type 0
 * horizontal, 1 vertical) and its length, in page-image pixels.
 */
public class AnnotatedPoint {
    public Point point;
    public int type;
    public int length;

    public Point getPoint() {
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
