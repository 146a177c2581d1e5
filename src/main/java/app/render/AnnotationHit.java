package app.render;

import app.pdf.core.BookData;

import java.io.Serializable;

/**
 * An image region found under a tap on a typeset page: the book, the page and the region in that
 * page's image, handed to ImageActivity as "PDF_IMAGE".
 */
public class AnnotationHit implements Serializable {
    public BookData bookData;
    public int pageIndex;
    public int left;
    public int top;
    public int width;
    public int height;

    public BookData getBookDir() {
        return bookData;
    }

    public void setBookData(BookData bookData) {
        this.bookData = bookData;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setBounds(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
