package com.lanviza.xbreader.pdf.pdfium.jni;

import android.graphics.Bitmap;

/**
 * getPDFPageSize, getPDFPageInfo and render(long, int, Bitmap) take a loadDocument handle plus a
 * page index; the others take a PDFDocumentNative.loadPage handle.
 */
public abstract class PDFPageNative {
    public static native String getPDFPageSize(final long mPDFiumDocument, final int pageIndex);

    public static native String getPDFPageInfo(final long mPDFiumDocument, final int pageIndex, final int layerNo);

    public static native void render(final long mPDFiumDocument, final int pageIndex, final Bitmap bitmap);

    public static native float getWidthF(final long mPDFiumPage);

    public static native float getHeightF(final long mPDFiumPage);

    public static native float[] getCropBox(final long mPDFiumPage);

    public static native int[] getPageObjectInfo(final long mPDFiumPage);

    public static native void render(final long mPDFiumPage, final Bitmap bitmap);

    public static native void closePage(final long mPDFiumPage);
}
