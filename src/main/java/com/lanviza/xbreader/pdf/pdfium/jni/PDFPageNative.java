package com.lanviza.xbreader.pdf.pdfium.jni;

import android.graphics.Bitmap;

/**
 * Every call takes a loadDocument handle plus a page index.
 */
public abstract class PDFPageNative {
    public static native String getPDFPageSize(final long mPDFiumDocument, final int pageIndex);

    public static native String getPDFPageInfo(final long mPDFiumDocument, final int pageIndex, final int layerNo);

    public static native void render(final long mPDFiumDocument, final int pageIndex, final Bitmap bitmap);
}
