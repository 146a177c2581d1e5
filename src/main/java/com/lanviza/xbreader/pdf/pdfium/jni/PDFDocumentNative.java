/*
 * Declares static JNI entry points into a native PDF library, where documents, pages and bookmarks
 * are passed as long handles. The handle from loadDocument feeds the page-count, catalog, status,
 * loadPage and bookmark calls, and bookmarks go through getFirstBookMark under a parent handle,
 * then getNextBookMark from a sibling.
 */
package com.lanviza.xbreader.pdf.pdfium.jni;

public abstract class PDFDocumentNative {
    public static native long loadDocument(final String filename);

    public static native boolean closeDocument(final long mPDFiumDocument);

    public static native int getPageCount(final long mPDFiumDocument);

    public static native String getCatalogList(final long mPDFiumDocument);

    public static native int getStatus(final long mPDFiumDocument);

    public static native long loadPage(final long mPDFiumDocument, final int pageIndex);

    public static native long getFirstBookMark(final long mPDFiumDocument, final long parent);

    public static native long getNextBookMark(final long mPDFiumDocument, final long bookmark);

    public static native String getBookMarkTitle(final long bookmark);

    public static native int getBookMarkPageIndex(final long mPDFiumDocument, final long bookmark);
}
