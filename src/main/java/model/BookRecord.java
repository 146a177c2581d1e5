package model;

import android.graphics.drawable.Drawable;

import app.pdf.core.BookData;

/**
 * A PDF book as the shelf lists it: the book's settings plus its cover and cloud-typeset progress.
 */
public class BookRecord extends BookData {
    public Drawable cover;
    public int typesetProgress;

    /**
     * Takes the stored settings of book; key and directory are set by the caller.
     */
    public static BookRecord fromBook(BookData book) {
        BookRecord record = new BookRecord();
        record.setBookName(book.getBookName());
        record.setLastModified(book.getLastModified());
        record.setColumnCount(book.getColumnCount());
        record.setPageStyle(book.getPageStyle());
        record.setLeftBorder(book.getLeftBorder());
        record.setRightBorder(book.getRightBorder());
        record.setOverlayEnabled(book.isOverlayEnabled());
        record.setAutoBorder(book.isAutoBorder());
        record.setFullScreen(book.isFullScreen());
        record.setManualBorder(book.isManualBorder());
        record.setOddLeftBorder(book.getOddLeftBorder());
        record.setOddRightBorder(book.getOddRightBorder());
        record.setEvenLeftBorder(book.getEvenLeftBorder());
        record.setEvenRightBorder(book.getEvenRightBorder());
        record.setLastPage(book.getLastPage());
        record.setLastReadTime(book.getLastReadTime());
        record.setAutoCrop(book.isAutoCrop());
        record.setReflow(book.isReflow());
        record.setWordWrap(book.isWordWrap());
        return record;
    }

    /**
     * Loads the params once the directory is known.
     */
    public void init() {
        loadParams();
    }

    public Drawable getCover() {
        return cover;
    }

    public void setCover(Drawable cover) {
        this.cover = cover;
    }

    public int getTypesetProgress() {
        return typesetProgress;
    }

    public void setTypesetProgress(int typesetProgress) {
        this.typesetProgress = typesetProgress;
    }

    public boolean isTypesetDone() {
        return isReflow();
    }

    public void setTypesetDone(boolean done) {
        setReflow(done);
    }

    /** The server's id of the book, from PdfCreatedEvent; see getCloudId. */
    public void setUploadInfo(long cloudId) {
        setLastReadTime(cloudId);
    }
}
