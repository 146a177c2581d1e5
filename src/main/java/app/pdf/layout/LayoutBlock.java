/*
 * Describes one rectangular block of a page layout: an outer bounds rect, an inner content rect, a
 * label, and integer ordering and sizing attributes with defaults.
 */
package app.pdf.layout;

import android.graphics.Rect;

public class LayoutBlock {

    public Rect bounds; //块边界
    public Rect contentRect; //内容矩形区域
    public String label; //块标签
    public int order = 0; //布局顺序
    public int priority = 0; //优先级
    public int weight = 1;
    public int minWidth = 10; //最小宽度
    public int spacing = 10; //间隔

    /**
     * Leaves both rects null. BlockGroup reads getBounds from every block, so a block built this
     * way needs setBounds before it is grouped.
     */
    public LayoutBlock() {
    }

    public LayoutBlock(Rect bounds, Rect contentRect) {
        this.bounds = bounds;
        this.contentRect = contentRect;
    }

    public Rect getContentRect() {
        return this.contentRect;
    }

    public Rect getBounds() {
        return this.bounds;
    }

    public int getSpacing() {
        return this.spacing;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setContentRect(Rect contentRect) {
        this.contentRect = contentRect;
    }

    public void setBounds(Rect bounds) {
        this.bounds = bounds;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }
}
