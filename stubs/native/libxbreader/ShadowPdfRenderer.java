package libxbreader;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the device's PDF renderer (android.graphics.pdf.PdfRenderer and its Page), whose
 * native half is absent on the JVM: the document behind the file descriptor is opened with PDFBox
 * through the same handles as the libxbreader shadows, pages measure in points and render into the
 * bitmap. Like the device's, the renderer owns the descriptor and closes it.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject
    private PdfRenderer realRenderer;
    private ParcelFileDescriptor input;
    private long doc;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // The descriptor's own open file, reopened by path, so its offset is left alone.
        doc = ShadowPDFDocumentNative.loadDocument("/proc/self/fd/" + input.getFd());
        if (doc == -1) {
            throw new IOException("file not in PDF format or corrupted");
        }
        this.input = input;
    }

    @Implementation
    protected int getPageCount() {
        return ShadowPDFDocumentNative.getPageCount(doc);
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= getPageCount()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        ShadowPDFDocumentNative.closeDocument(doc);
        input.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private long page;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            page = ShadowPDFDocumentNative.loadPage(((ShadowPdfRenderer) Shadow.extract(renderer)).doc, index);
        }

        @Implementation
        protected int getWidth() {
            return (int) ShadowPDFPageNative.getWidthF(page);
        }

        @Implementation
        protected int getHeight() {
            return (int) ShadowPDFPageNative.getHeightF(page);
        }

        /** The page stretched over the whole bitmap: the callers' null clip and transform. */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
            if (destClip != null || transform != null) {
                throw new UnsupportedOperationException("clip and transform are not rendered");
            }
            ShadowPDFPageNative.render(page, destination);
        }

        @Implementation
        protected void close() {
            ShadowPDFPageNative.closePage(page);
        }
    }
}
