package app.render;

import java.io.Serializable;

/**
 * A page bookmark of a PDF book, one entry of the book's book_mark.json.
 */
public class Bookmark implements Serializable {
    public String abstractText;
    public int pageNo;
    public long time;

    public String getAbstractText() {
        return abstractText;
    }

    public void setAbstractText(String abstractText) {
        this.abstractText = abstractText;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
