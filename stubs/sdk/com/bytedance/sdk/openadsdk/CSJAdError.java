package com.bytedance.sdk.openadsdk;

/** Stand-in for Pangle's CSJAdError: the one member the app calls (the stand-in ads never fail). */
public class CSJAdError {
    private String msg;

    public String getMsg() {
        return msg;
    }
}
