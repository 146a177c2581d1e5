/*
 * One entry of the server's PDF list as filled by PdfApi.fetchPdfList: name, content hash,
 * creation time as the server's string, and page count.
 */
package app.net;

public class PdfFileInfo {
    public String createTime;
    public String md5;
    public String name;
    /**
     * Primitive, so it reads 0, not null, when never set.
     */
    public int pageCount;

    public String getCreateTime() {
        return createTime;
    }

    public String getName() {
        return name;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }
}
