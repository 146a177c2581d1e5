package app.event;

/**
 * Pages (or bytes) of a book uploaded so far, with the book key and the server's pdf id.
 */
public class UploadProgressEvent {
    public final int uploaded;
    public final int total;
    public final String pdfId;
    public final long timestamp;

    public UploadProgressEvent(int uploaded, int total, String pdfId, long timestamp) {
        this.uploaded = uploaded;
        this.total = total;
        this.pdfId = pdfId;
        this.timestamp = timestamp;
    }

    public int getUploaded() {
        return uploaded;
    }

    public int getTotal() {
        return total;
    }

    public String getPdfId() {
        return pdfId;
    }

    /** The server's pdf id, which the book keeps in its lastReadTime field. */
    public long getTimestamp() {
        return timestamp;
    }
}
