package com.umeng.commonsdk;

import android.content.Context;

/**
 * Stand-in for Umeng analytics' UMConfigure (com.umeng.commonsdk.UMConfigure): the members the
 * app calls. It records nothing and sends nothing.
 */
public final class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static void preInit(Context context, String appKey, String channel) {
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
    }
}
