/*
 * Serializable record of one page mark: an integer rectangle (left, top, right, bottom), an ARGB
 * color, an opacity, an optional list of points, text and note strings, and three long timestamps.
 * Every getter returns its public field and every setter assigns it without checks, so callers may
 * just as well read and write the fields directly.
 */
package app.render;

import java.io.Serializable;
import java.util.List;

public class Annotation implements Serializable {

    /**
     * Defaults to -1, so an annotation reports index -1 until setIndex or a direct assignment
     * gives it one.
     */
    public int index = -1;
    public int type = 1;
    public int left;
    public int top;
    public int right;
    public int bottom;
    /**
     * 0xFFFF0000 packs alpha FF and red FF in Android's ARGB int layout, so new annotations are
     * opaque red.
     */
    public int color = 0xFFFF0000;
    public int opacity = 0;
    /**
     * Raw List with no element type; setPoints keeps the caller's list reference rather than
     * copying it, so later changes to that list show here.
     */
    public List points;
    public String text;
    public String note;
    public long createdTime; // 创建时间
    public long modifiedTime; //内容修改时间
    public long syncTime; //最后同步时间

    public void setSyncTime(long syncTime) {
        this.syncTime = syncTime;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getColor() {
        return color;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }

    public int getOpacity() {
        return opacity;
    }

    public int getIndex() {
        return index;
    }

    public List getPoints() {
        return points;
    }

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public String getNote() {
        return note;
    }

    public long getSyncTime() {
        return syncTime;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }

    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setPoints(List points) {
        this.points = points;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
