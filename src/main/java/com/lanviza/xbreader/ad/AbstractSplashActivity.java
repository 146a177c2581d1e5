/*
 * Shows a full-screen splash ad before the main screen opens. A subclass sets a layout containing
 * a splash_container view and then calls setupSplash. setupSplash creates the ad loader, lets
 * intent extras replace the slot id and express flag, and loads the ad. Load failure, render
 * failure, a missing view and the close of a shown ad all lead to goToMain, which starts
 * MainActivity and finishes this activity. mSplashContainer is filled before loading, and the
 * render callback shows the ad inside it.
 */
package com.lanviza.xbreader.ad;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.lanviza.xbreader.MainActivity;
import com.lanviza.xbreader.R;

import app.share.AppSettings;

import display.AdSizeUtils;

public class AbstractSplashActivity extends AppCompatActivity {

    /**
     * Ad slot id. AppSettings.enabled chooses between two ids, and readIntentExtras replaces it
     * when the intent carries a non-empty "splash_rit" extra.
     */
    public String codeId = AppSettings.enabled ? "YOUR_TEST_SPLASH_CODE_ID" : "YOUR_SPLASH_CODE_ID";
    public CSJSplashAd mSplashAd;
    public TTAdNative mTTAdNative;
    public ViewGroup mSplashContainer;
    /**
     * When true, onResume heads for the main screen before the activity resumes. Nothing in this
     * class sets it.
     */
    public boolean shouldSkip;
    /**
     * Selects the express form of the ad slot, which adds an accepted view size to the request.
     */
    public boolean isExpress = false;


    /**
     * A missing or empty "splash_rit" keeps the current codeId. When an intent exists, isExpress
     * is always overwritten and falls back to false. A null intent leaves both fields unchanged.
     */
    public final void readIntentExtras() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        String codeId = intent.getStringExtra("splash_rit");
        if (!TextUtils.isEmpty(codeId)) {
            this.codeId = codeId;
        }
        this.isExpress = intent.getBooleanExtra("is_express", false);
    }

    /**
     * Finishing removes the splash from the back stack, so pressing back in MainActivity does not
     * return here.
     */
    public void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        if (shouldSkip)
            goToMain();
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Order matters here. The container must exist before loading because the render callback
     * shows the ad in it, and the extras must be read before loadSplashAd so the request uses the
     * overridden id and flag. The caller must have set a layout containing splash_container, or
     * the next line dereferences null.
     */
    public void setupSplash() {
        mSplashContainer = findViewById(R.id.splash_container);
        mSplashContainer.setVisibility(View.VISIBLE);
        // Lets the ad draw edge to edge behind the system bars while keeping a stable layout.
        mSplashContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        mTTAdNative = TTAdSdk.getAdManager().createAdNative(this);
        readIntentExtras();
        loadSplashAd();
    }

    public final void loadSplashAd() {
        int height;
        int width;
        // getRealMetrics reports the full physical screen, bars included, so on a 1080x2400
        // display both slot forms request images of 1080x2400.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        width = dm.widthPixels;
        height = dm.heightPixels;
        AdSlot adSlot;
        if (isExpress) {
            float expressViewWidth = AdSizeUtils.getExpressWidth(this);
            float expressViewHeight = AdSizeUtils.getExpressHeight(this);
            adSlot = new AdSlot.Builder()
                    .setCodeId(codeId)
                    .setSupportDeepLink(true)
                    .setImageAcceptedSize(width, height)
                    .setAdLoadType(TTAdLoadType.PRELOAD)
                    .setExpressViewAcceptedSize(expressViewWidth, expressViewHeight)
                    .build();

        } else {
            adSlot = new AdSlot.Builder()
                    .setCodeId(codeId)
                    .setSupportDeepLink(true)
                    .setImageAcceptedSize(width, height)
                    .setAdLoadType(TTAdLoadType.PRELOAD)
                    .build();
        }

        // The last argument, 3500, is the load timeout given to the SDK.
        mTTAdNative.loadSplashAd(adSlot, new TTAdNative.CSJSplashAdListener() {
            @Override
            public void onSplashLoadSuccess(CSJSplashAd csjSplashAd) {
                Log.d("AbstractSplashActivity", "onSplashLoadSuccess");
            }

            @Override
            public void onSplashLoadFail(CSJAdError csjAdError) {
                Log.d("SplashActivity", "onSplashLoadFail" + csjAdError.getMsg());
                goToMain();
            }

            @Override
            public void onSplashRenderSuccess(CSJSplashAd csjSplashAd) {
                Log.d("AbstractSplashActivity", "onSplashRenderSuccess");
                mSplashAd = csjSplashAd;
                // The ad is shown only when the SDK supplies a view, the container exists and the
                // activity is not finishing. Otherwise the user goes straight to the main screen
                // and is never left on a blank splash.
                if (csjSplashAd.getSplashView() != null && getSplashContainer(AbstractSplashActivity.this) != null && !AbstractSplashActivity.this.isFinishing()) {
                    getSplashContainer(AbstractSplashActivity.this).removeAllViews();
                    csjSplashAd.showSplashView(getSplashContainer(AbstractSplashActivity.this));
                    // The listener is attached after showing, and closing the ad is the only route
                    // from a shown ad to the main screen.
                    mSplashAd.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
                        @Override
                        public void onSplashAdShow(CSJSplashAd csjSplashAd) {
                            Log.d("AbstractSplashActivity", "onSplashAdShow");
                        }

                        @Override
                        public void onSplashAdClick(CSJSplashAd csjSplashAd) {
                            Log.d("AbstractSplashActivity", "onSplashAdClick");
                        }

                        @Override
                        public void onSplashAdClose(CSJSplashAd csjSplashAd, int closeType) {
                            Log.d("AbstractSplashActivity", "onSplashAdClose");
                            goToMain();
                        }
                    });
                } else {
                    goToMain();
                }
            }

            @Override
            public void onSplashRenderFail(CSJSplashAd csjSplashAd, CSJAdError csjAdError) {
                Log.d("SplashActivity", "onSplashRenderFail" + csjAdError.getMsg());
                goToMain();
            }
        }, 3500);
    }


    public static ViewGroup getSplashContainer(AbstractSplashActivity activity) {
        return activity.mSplashContainer;
    }
}
