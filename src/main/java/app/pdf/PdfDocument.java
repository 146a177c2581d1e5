/*
 * Wraps a native PDF document handle that the native layer returns when loading a file path, and
 * turns a -1 result into an IOException. The outline is read recursively into a tree of TextItem
 * entries. Pages are opened as PdfPage objects that carry the same document handle. Every query
 * goes through that handle, so bookmarks and pages must be read before close(), which releases it
 * and stores -1.
 */
package app.pdf;

import com.lanviza.xbreader.pdf.pdfium.jni.PDFDocumentNative;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.pdf.core.TextItem;
import app.util.CollectionUtil;

public class PdfDocument implements AutoCloseable {
    /**
     * Holds -1 once the document is closed; the native layer also returns -1 when loading fails.
     */
    public long handle;

    public PdfDocument(File file) throws IOException {
        this(file.getAbsolutePath());
    }

    public PdfDocument(String filepath) throws IOException {
        handle = PDFDocumentNative.loadDocument(filepath);
        if (handle == -1L)
            throw new IOException("open pdf fail");
    }

    public List<TextItem> getBookmarks() {
        return readBookmarks(-1L);
    }

    /**
     * Walks one level of the outline and recurses into each entry's children. An entry's target is
     * its page index. A parent of -1 asks for the top level, and both -1 and 0 end a sibling
     * chain.
     */
    public final List<TextItem> readBookmarks(long parent) {
        List<TextItem> ls = new ArrayList<>();
        long hmark = PDFDocumentNative.getFirstBookMark(handle, parent);
        // A zero or -1 handle means there is no entry, so an empty outline gives an empty list
        // rather than null.
        boolean valid = hmark != -1L && hmark != 0L;
        while (valid) {
            TextItem b = new TextItem();
            // The item is added before its fields are filled, so the list keeps the outline order.
            ls.add(b);
            int pageindex = PDFDocumentNative.getBookMarkPageIndex(handle, hmark);
            b.setTarget(pageindex);
            String t = PDFDocumentNative.getBookMarkTitle(hmark);
            b.setText(t);
            List<TextItem> children = readBookmarks(hmark);
            // Leaf entries get no item list at all, not an empty one.
            if (CollectionUtil.isNotEmpty(children))
                b.setItems(children);
            hmark = PDFDocumentNative.getNextBookMark(handle, hmark);
            valid = hmark != -1L && hmark != 0L;
        }
        return ls;
    }

    public int getPageCount() {
        // Also covers a closed document, whose handle is -1, by returning 0 without a native call.
        if (handle <= 0)
            return 0;
        return PDFDocumentNative.getPageCount(handle);
    }

    public PdfPage openPage(int pageno) throws IOException {
        long p = PDFDocumentNative.loadPage(handle, pageno);
        if (p == -1L)
            throw new IOException("get pdf page fail");
        // The page gets the document handle but closing the page does not close the document.
        return new PdfPage(handle, p,pageno);
    }

    @Override
    public void close() {
        // Resetting to -1 makes a second close a no-op.
        if (handle != -1) {
            PDFDocumentNative.closeDocument(handle);
            handle = -1;
        }
    }
}
