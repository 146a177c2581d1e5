/*
 * Declares one native static method that turns a file path into a string computed in native code.
 */
package com.lanviza.xbreader.utils;

public class MD5Utils {
    public native static String getFileMD5(String pdfPath);
}
