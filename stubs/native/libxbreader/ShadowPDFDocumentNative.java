package libxbreader;

import com.lanviza.xbreader.pdf.pdfium.jni.PDFDocumentNative;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the document half of libxbreader's PDF engine (PDFDocumentNative): opens the
 * file with PDFBox and answers page count, outline and pages through handles (-1 = failure).
 */
@Implements(value = PDFDocumentNative.class, isInAndroidSdk = false)
public class ShadowPDFDocumentNative {

    @Implementation
    protected static long loadDocument(String filename) {
        return Engine.open(filename);
    }

    @Implementation
    protected static boolean closeDocument(long h) {
        PDDocument doc;
        synchronized (Engine.class) {
            doc = Engine.DOCS.remove(h);
            Engine.PAGES.values().removeIf(p -> p[0] == h);
        }
        try {
            if (doc != null) {
                doc.close();
            }
            return doc != null;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected static int getPageCount(long h) {
        PDDocument doc = Engine.doc(h);
        return doc == null ? 0 : doc.getNumberOfPages();
    }

    /** 0 for an open document, 1 for an unknown handle. */
    @Implementation
    protected static int getStatus(long h) {
        return Engine.doc(h) == null ? 1 : 0;
    }

    @Implementation
    protected static long loadPage(long h, int pageIndex) {
        PDDocument doc = Engine.doc(h);
        if (doc == null || pageIndex < 0 || pageIndex >= doc.getNumberOfPages()) {
            return -1;
        }
        return Engine.handle(Engine.PAGES, new long[]{h, pageIndex});
    }

    /** The first child of parent (-1 = the outline root), or -1 when there is none. */
    @Implementation
    protected static long getFirstBookMark(long h, long parent) {
        PDDocument doc = Engine.doc(h);
        PDOutlineNode node = parent == -1 ? (doc == null ? null : doc.getDocumentCatalog().getDocumentOutline())
                : (PDOutlineNode) Engine.MARKS.get(parent);
        return mark(node == null ? null : node.getFirstChild());
    }

    @Implementation
    protected static long getNextBookMark(long h, long bookmark) {
        PDOutlineItem item = (PDOutlineItem) Engine.MARKS.get(bookmark);
        return mark(item == null ? null : item.getNextSibling());
    }

    @Implementation
    protected static String getBookMarkTitle(long bookmark) {
        PDOutlineItem item = (PDOutlineItem) Engine.MARKS.get(bookmark);
        return item == null ? null : item.getTitle();
    }

    /** The page the entry points at, or -1 when it points nowhere in this document. */
    @Implementation
    protected static int getBookMarkPageIndex(long h, long bookmark) {
        PDDocument doc = Engine.doc(h);
        PDOutlineItem item = (PDOutlineItem) Engine.MARKS.get(bookmark);
        try {
            return doc == null || item == null || item.findDestinationPage(doc) == null ? -1
                    : doc.getPages().indexOf(item.findDestinationPage(doc));
        } catch (IOException e) {
            return -1;
        }
    }

    private static long mark(PDOutlineItem item) {
        return item == null ? -1 : Engine.handle(Engine.MARKS, item);
    }
}
