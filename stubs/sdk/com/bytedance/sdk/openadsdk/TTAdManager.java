package com.bytedance.sdk.openadsdk;

import android.content.Context;

/** Stand-in for Pangle's TTAdManager: the one member the app calls. */
public interface TTAdManager {
    TTAdNative createAdNative(Context context);
}
