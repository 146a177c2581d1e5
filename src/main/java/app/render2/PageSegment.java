/*
 * Holds one vertical slice of a page. top and height are the rows of the page image that render
 * decodes, and offset places the slice below the content top in the output bitmap. index selects
 * the page image, and pageInfo carries its text layout.
 */
package app.render2;

import app.pdf.core.PageLayout;

public class PageSegment {
    public int top;
    public int height;
    public int width;
    public int offset;
    public int index;
    public PageLayout pageInfo;


    public int getHeight() {
        return height;
    }
    public PageLayout getPageInfo() {
        return pageInfo;
    }

    public int getIndex() {
        return index;
    }

    /**
     * This is the bottom row used for the decode region: top 100 and height 50 give 150.
     */
    public int getBottom() {
        return top + height;
    }

    public int getWidth() {
        return width;
    }

    public int getTop() {
        return top;
    }

    public int getOffset() {
        return offset;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setPageInfo(PageLayout pageInfo) {
        this.pageInfo = pageInfo;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}
