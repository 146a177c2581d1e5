package app.event;

/**
 * Status of a book's cloud upload: 1 done, 2 failed, 3 book info sent.
 */
public class UploadStatusEvent {
    public final int status;
    public final String message;
    public final String pdfId;

    public UploadStatusEvent(int status, String message, String pdfId) {
        this.status = status;
        this.message = message;
        this.pdfId = pdfId;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    /** The book key. */
    public String getPdfId() {
        return pdfId;
    }
}
