/*
 * Declares static native methods that take path strings; each is synchronized on the CV class
 * object, so no two calls run concurrently across threads.
 */
package com.lanviza.xbreader.pdf.core;

public abstract class CV {
    public native synchronized static void imgToGray(String input, String output);

    public native synchronized static void erodeAndBlur(String input, String output);

    public native synchronized static int[] autoBorder(String imgPath);

    public native synchronized static void previewRemoveWatermark(String inputPath, String outputPath, int[] region, int[] hRegion);

    /**
     * All arguments pass straight to native code without checks on the Java side.
     */
    public synchronized static native void reverseColor(String imgPath, String outPath, int color, boolean alpha, int cropW, int cropH);

    public synchronized static native boolean isWhite(String imgPath);
}
