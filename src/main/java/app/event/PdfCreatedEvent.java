package app.event;

/**
 * Posted when the server has created its record of a book: the server's pdf id and the book key.
 */
public class PdfCreatedEvent {
    public final long uploadInfo;
    public final String bookId;

    public PdfCreatedEvent(long uploadInfo, String bookId) {
        this.uploadInfo = uploadInfo;
        this.bookId = bookId;
    }

    public long getUploadInfo() {
        return uploadInfo;
    }

    public String getBookId() {
        return bookId;
    }
}
