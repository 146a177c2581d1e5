package com.bytedance.sdk.openadsdk;

import android.content.Context;

/**
 * Stand-in for the Pangle ad SDK entry point (com.bytedance.sdk.openadsdk.TTAdSdk), with only the
 * members the app calls. No ad network is reached: start succeeds once init has run, and the ad
 * manager hands out StandInAds, whose ads load, show a plain placeholder and close.
 */
public final class TTAdSdk {
    public interface Callback {
        void success();

        void fail(int code, String msg);
    }

    private static TTAdConfig config;

    public static boolean isSdkReady() {
        return config != null;
    }

    public static void init(Context context, TTAdConfig adConfig) {
        config = adConfig;
    }

    public static void start(Callback callback) {
        if (config == null) {
            callback.fail(4000, "SDK not initialised");
        } else {
            callback.success();
        }
    }

    public static TTAdManager getAdManager() {
        return StandInAds::new;
    }
}
