/*
 * Prefixes an error message with the book name and page recorded before a native call, in the form
 * name_page:msg. It logs the result and passes it to ApiClient.reportCrash through
 * ThreadUtils.runAsync.
 */
package com.lanviza.xbreader.pdf.core;

import android.util.Log;

import app.thread.ThreadUtils;

import analytics.ApiClient;

public class JniException {

    public static volatile String currentPdfName = "";
    public static volatile int currentPageNo;

    public static void exception(String msg) {
        String pdfName = currentPdfName + "_" + currentPageNo;
        msg = pdfName + ":" + msg;
        Log.e("JniException", msg);
        String capturedMsg = msg;
        ThreadUtils.runAsync(() -> ApiClient.reportCrash(capturedMsg));
    }
}
