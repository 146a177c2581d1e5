/*
 * Holds a PDF's server id, book name and catalog page range; the fields are public and boxed, so
 * each stays null until its setter runs.
 */
package app.net;

public class PdfCatalogInfo {
    /**
     * Boxed Long, so code reading it must allow null.
     */
    public Long pdfId;
    public String name; //书名
    public Integer catalogStart; //目录始
    public Integer catalogEnd; //目录终

    public Long getPdfId() {
        return pdfId;
    }

    public Integer getCatalogStart() {
        return catalogStart;
    }

    public Integer getCatalogEnd() {
        return catalogEnd;
    }

    public void setPdfId(Long pdfId) {
        this.pdfId = pdfId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCatalogStart(Integer catalogStart) {
        this.catalogStart = catalogStart;
    }

    public void setCatalogEnd(Integer catalogEnd) {
        this.catalogEnd = catalogEnd;
    }
}
