package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the Pangle ad loader and its ads (no ad network). A splash ad loads, shows a plain
 * grey placeholder and closes; a reward video loads, shows and closes. It grants a reward only
 * after a caller (a test) has called grantNextReward.
 */
public class StandInAds implements TTAdNative, CSJSplashAd, TTRewardVideoAd {
    private static Bundle nextReward;

    /** The next reward video shown grants this reward: valid, amount and name as given. */
    public static void grantNextReward(int amount, String name) {
        nextReward = new Bundle();
        nextReward.putInt("reward_extra_key_reward_amount", amount);
        nextReward.putString("reward_extra_key_reward_name", name);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View splashView;
    private SplashAdListener splashListener;
    private RewardAdInteractionListener rewardListener;

    public StandInAds(Context context) {
        this.context = context;
    }

    @Override
    public void loadSplashAd(AdSlot slot, CSJSplashAdListener listener, int timeout) {
        handler.post(() -> {
            listener.onSplashLoadSuccess(this);
            listener.onSplashRenderSuccess(this);
        });
    }

    @Override
    public View getSplashView() {
        if (splashView == null) {
            splashView = new View(context);
            splashView.setBackgroundColor(Color.LTGRAY);
        }
        return splashView;
    }

    @Override
    public void showSplashView(ViewGroup container) {
        container.addView(getSplashView());
        // The ad closes at once after it shows, without waiting for the user or a countdown as
        // Pangle does.
        handler.post(() -> {
            if (splashListener != null) {
                splashListener.onSplashAdShow(this);
                splashListener.onSplashAdClose(this, 1);
            }
        });
    }

    @Override
    public void setSplashAdListener(SplashAdListener listener) {
        splashListener = listener;
    }

    @Override
    public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener) {
        handler.post(() -> {
            listener.onRewardVideoAdLoad(this);
            listener.onRewardVideoCached(this);
        });
    }

    @Override
    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        rewardListener = listener;
    }

    @Override
    public void showRewardVideoAd(Activity activity) {
        handler.post(() -> {
            if (rewardListener == null) {
                return;
            }
            rewardListener.onAdShow();
            rewardListener.onVideoComplete();
            if (nextReward != null) {
                Bundle reward = nextReward;
                nextReward = null;
                rewardListener.onRewardArrived(true, 0, reward);
            }
            rewardListener.onAdClose();
        });
    }

    /**
     * Drops the listener, so no ad events ever reach it, while Pangle delivers them.
     */
    @Override
    public void setAdInteractionListener(TTAdInteractionListener listener) {
    }
}
