package export;

/**
 * One queued PDF export: the book, its name, the layout mode (0 = retypeset PDF), the OCR mode
 * (0 = overlay the recognised text) and the folder the PDF is copied into.
 */
public class ExportTask {
    private String bookKey;
    private String bookName;
    private int layoutMode;
    private int ocrMode;
    private String outputDir;

    public String getBookKey() {
        return bookKey;
    }

    public void setBookKey(String bookKey) {
        this.bookKey = bookKey;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public int getLayoutMode() {
        return layoutMode;
    }

    public void setLayoutMode(int layoutMode) {
        this.layoutMode = layoutMode;
    }

    public int getOcrMode() {
        return ocrMode;
    }

    public void setOcrMode(int ocrMode) {
        this.ocrMode = ocrMode;
    }

    public String getOutputDir() {
        return outputDir;
    }

    public void setOutputDir(String outputDir) {
        this.outputDir = outputDir;
    }
}
