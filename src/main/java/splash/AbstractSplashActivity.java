/*
 * Shows a full-screen splash ad and then opens MainActivity. onCreate only calls super, so the
 * flow begins when setupSplash is called. It finds the container, reads the intent extras into
 * codeId and isExpress, then builds an ad slot and starts the load. A load or render failure, a
 * render with no usable view, or the ad closing each lead to goToMain, which starts MainActivity
 * and finishes this activity.
 */
package splash;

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

import app.idle.BuildConfig;
import app.idle.IdRes;

public abstract class AbstractSplashActivity extends AppCompatActivity {
    private final static String TAG = "AbstractSplashActivity";
    public ViewGroup splashContainer;
    /**
     * Slot id chosen by build type; readIntentExtras replaces it when the intent carries a
     * non-empty splash_rit extra.
     */
    public String codeId = BuildConfig. DEBUG ? "YOUR_DEBUG_SPLASH_CODE_ID" : "YOUR_SPLASH_CODE_ID";
    public boolean isExpress = false;
    public TTAdNative adNative;
    public CSJSplashAd splashAd;
    /**
     * When true, onResume leaves for MainActivity on every resume instead of staying on the
     * splash.
     */
    public boolean skipOnResume;
    public void setupSplash(){
        splashContainer = findViewById(IdRes.splash_container);
        splashContainer.setVisibility(View.VISIBLE);
        // 布局延伸到状态栏下方
        splashContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        adNative = TTAdSdk.getAdManager().createAdNative(this);
        // Must run before loadSplashAd, which reads codeId and isExpress when it builds the slot.
        readIntentExtras();
        loadSplashAd();
    }

    /**
     * 加载开屏广告
     */
    public final void loadSplashAd(){
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics gives the full display size, system bars included, so the requested image
        // size matches the whole screen.
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        AdSlot adSlot;

        // Express slots also pass an accepted express view size taken from DisplayUtils; otherwise
        // only the pixel image size is sent.
        if (isExpress) {
            float expressWidth = DisplayUtils.getWidthDp(this);
            float expressHeight = DisplayUtils.getHeightDp(this);

            adSlot = new AdSlot.Builder()
                    .setCodeId(codeId)
                    .setSupportDeepLink(true)
                    .setImageAcceptedSize(width, height)
                    .setAdLoadType(TTAdLoadType.PRELOAD)
                    .setExpressViewAcceptedSize(expressWidth, expressHeight)
                    .build();
        }
        else {
            adSlot = new AdSlot.Builder()
                    .setCodeId(codeId)
                    .setSupportDeepLink(true)
                    .setImageAcceptedSize(width, height)
                    .setAdLoadType(TTAdLoadType.PRELOAD)
                    .build();
        }

        // The trailing 3500 is the SDK's load timeout argument. A successful load only logs; the
        // ad is shown from onSplashRenderSuccess.
        adNative.loadSplashAd(adSlot, new TTAdNative.CSJSplashAdListener() {
            @Override
            public void onSplashLoadSuccess(CSJSplashAd csjSplashAd) {
                Log.d(TAG, "onSplashLoadSuccess");
            }


            @Override
            public void onSplashLoadFail(CSJAdError csjAdError) {
                Log.d("SplashActivity", "onSplashLoadFail" + csjAdError.getMsg());
                goToMain();
            }

            @Override
            public void onSplashRenderSuccess(CSJSplashAd csjSplashAd) {
                Log.d(TAG, "onSplashRenderSuccess");
                splashAd = csjSplashAd;
                View splashView = csjSplashAd.getSplashView();
                // Showing is skipped when the SDK gave no view, the container is missing or the
                // activity is already finishing, and each of these goes straight to goToMain.
                // Otherwise the container is emptied first so the ad is its only child.
                if (splashView != null && splashContainer != null && !AbstractSplashActivity.this.isFinishing()) {
                    splashContainer.removeAllViews();
                    csjSplashAd.showSplashView(splashContainer);

                    // The listener is attached after showing; only closing the ad moves on, while
                    // show and click just log.
                    csjSplashAd.setSplashAdListener(new CSJSplashAd.SplashAdListener() {

                        @Override
                        public void onSplashAdShow(CSJSplashAd bean) {
                            Log.d(TAG,"onSplashAdShow");
                        }


                        @Override
                        public void onSplashAdClick(CSJSplashAd csjSplashAd) {
                            Log.d(TAG,"onSplashAdClick");
                        }

                        @Override
                        public void onSplashAdClose(CSJSplashAd bean, int closeType) {
                            Log.d(TAG,"onSplashAdClose");
                            goToMain();
                        }
                    });
                }
                else{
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Checked before super.onResume, so returning to this activity with the flag set exits
        // straight to MainActivity.
        if (skipOnResume) {
            goToMain();
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * 读取intent中的参数
     */
    public final void readIntentExtras() {
        Intent intent = getIntent();
        if (intent == null) return;
        String rit = intent.getStringExtra("splash_rit");
        if (!TextUtils.isEmpty(rit)) {
            codeId = rit;
        }

        // Read on every call, so a missing is_express extra resets isExpress to false.
        isExpress = intent.getBooleanExtra("is_express", false);
    }
    /**
     * 跳转到主页面
     */
    public void goToMain() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes the splash from the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }
}
