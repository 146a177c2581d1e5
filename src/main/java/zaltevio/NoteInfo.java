package zaltevio;

import java.util.List;

/**
 * Plain data holder for one note: style, opacity, an untyped item list, creation time and a
 * start/end position pair.
 */
public class NoteInfo {
    public int style;//样式
    /**
     * Opacity is 100 unless it is set.
     */
    public int opacity=100;//透明度
    public List items;//数据节点
    public long timestamp;//创建时间
    public int startPos;
    public int endPos;

    public int getStyle() {
        return style;
    }

    public int getOpacity() {
        return opacity;
    }

    public List getItems() {
        return items;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getStartPos() {
        return startPos;
    }

    public int getEndPos() {
        return endPos;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    public void setItems(List items) {
        this.items = items;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setStartPos(int startPos) {
        this.startPos = startPos;
    }

    public void setEndPos(int endPos) {
        this.endPos = endPos;
    }



}
