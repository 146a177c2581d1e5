package zaltevio;

import java.util.List;

/**
 * Plain data holder for one note: page index, zoom percent, an untyped item list, creation time
 * and the anchor x/y, the right and bottom of the block the note is attached to.
 */
public class NoteInfo {
    public int pageIndex;//页码
    /**
     * The zoom percent is 100 unless it is set.
     */
    public int zoomPercent=100;//缩放百分比
    public List items;//数据节点
    public long timestamp;//创建时间
    public int anchorX;
    public int anchorY;

    public int getPageIndex() {
        return pageIndex;
    }

    public int getZoomPercent() {
        return zoomPercent;
    }

    public List getItems() {
        return items;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getAnchorX() {
        return anchorX;
    }

    public int getAnchorY() {
        return anchorY;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setZoomPercent(int zoomPercent) {
        this.zoomPercent = zoomPercent;
    }

    public void setItems(List items) {
        this.items = items;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setAnchorX(int anchorX) {
        this.anchorX = anchorX;
    }

    public void setAnchorY(int anchorY) {
        this.anchorY = anchorY;
    }



}
