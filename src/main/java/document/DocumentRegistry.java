package document;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lanviza.xbreader.pdf.pdfium.jni.PDFDocumentNative;

import app.pdf.PdfDocument;
import app.pdf.PdfPage;
import app.pdf.core.BookData;
import app.pdf.core.TextItem;

/**
 * The open PDF document of a book, shared by everything that works on the book at the same time:
 * acquire (also open, register) opens `dir + bookName + ".pdf"` on first use and counts the
 * users, release (also close, unregister) closes the document when the last user lets it go.
 */
public class DocumentRegistry extends PdfDocument {
    private static final Map<String, DocumentRegistry> OPEN = new HashMap<>();
    private int users;

    public DocumentRegistry(File file) throws IOException {
        super(file);
    }

    public DocumentRegistry(String path) throws IOException {
        super(path);
    }

    public static synchronized DocumentRegistry acquire(BookData book) {
        DocumentRegistry doc = OPEN.get(book.getBookKey());
        if (doc == null) {
            try {
                doc = new DocumentRegistry(book.getDir() + book.getBookName() + ".pdf");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            OPEN.put(book.getBookKey(), doc);
        }
        doc.users++;
        return doc;
    }

    /** Does nothing for a book that nobody holds, so a release after a failed acquire is safe. */
    public static synchronized void release(BookData book) {
        DocumentRegistry doc = OPEN.get(book.getBookKey());
        if (doc != null && --doc.users <= 0) {
            OPEN.remove(book.getBookKey());
            doc.close();
        }
    }

    public static DocumentRegistry open(BookData book) {
        return acquire(book);
    }

    public static void close(BookData book) {
        release(book);
    }

    public static void register(BookData book) {
        acquire(book);
    }

    public static void unregister(BookData book) {
        release(book);
    }

    public long getHandle() {
        return handle;
    }

    /** The native status of the open document: 0 when it opened well. */
    public int getErrorCode() {
        return PDFDocumentNative.getStatus(handle);
    }

    public List<TextItem> getTocList() {
        return getBookmarks();
    }

    public PdfPage getPage(int pageIndex) throws IOException {
        return openPage(pageIndex);
    }
}
