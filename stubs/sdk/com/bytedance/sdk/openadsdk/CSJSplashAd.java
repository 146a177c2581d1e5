package com.bytedance.sdk.openadsdk;

import android.view.View;
import android.view.ViewGroup;

/** Stand-in for Pangle's CSJSplashAd: the members the app calls. */
public interface CSJSplashAd {
    interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);

        void onSplashAdClick(CSJSplashAd ad);

        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }

    View getSplashView();

    void showSplashView(ViewGroup container);

    void setSplashAdListener(SplashAdListener listener);
}
