/*
 * Plays a rewarded video ad and credits the user when the SDK reports a valid reward. onCreate
 * sets up the screen and calls initAdSdk, which initializes the ad SDK when it is not ready and
 * then starts it. After a successful start, createAdAndLoad builds a loader and loadRewardAd
 * requests the ad with a fresh RewardVideoAdLoadListener. That listener binds the first ad it
 * receives, attaches a RewardAdInteractionCallback and shows the ad. The callback finishes the
 * activity when the ad closes, and for a valid reward it records a points transaction, refreshes
 * the user and posts UserChangedEvent on a background thread.
 */
package com.lanviza.xbreader.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdInteractionListener;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.lanviza.xbreader.R;
import com.lanviza.xbreader.base.BaseActivity;

import app.share.AppSettings;

import app.net.CreditType;
import app.net.AccountApi;

import app.note.DeviceUtils;

import java.lang.ref.WeakReference;
import java.util.Map;

import account.UserManager;
import account.UserChangedEvent;

import app.thread.ThreadUtils;

import org.greenrobot.eventbus.EventBus;

public class RewardVideoActivity extends BaseActivity {


    /**
     * Holds the reward details the SDK delivers in the extras Bundle under fixed keys. A missing
     * key reads as 0, 0f or null, following the Bundle getters.
     */
    public static class RewardResult {
        public int errorCode;
        public String errorMsg;
        public String rewardName;
        public int rewardAmount;
        public float rewardPropose;

        public RewardResult(Bundle bundle) {
            errorCode = bundle.getInt("reward_extra_key_error_code");
            errorMsg = bundle.getString("reward_extra_key_error_msg");
            rewardName = bundle.getString("reward_extra_key_reward_name");
            rewardAmount = bundle.getInt("reward_extra_key_reward_amount");
            rewardPropose = bundle.getFloat("reward_extra_key_reward_propose");
        }

        public int getRewardAmount() {
            return rewardAmount;
        }

        public String getRewardName() {
            return rewardName;
        }

        public float getRewardPropose() {
            return rewardPropose;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public String getErrorMsg() {
            return errorMsg;
        }
    }

    /**
     * Receives playback and reward events for a shown ad. It is an inner class, so its finish and
     * Toast calls act on the enclosing activity.
     */
    public class RewardAdInteractionCallback implements TTRewardVideoAd.RewardAdInteractionListener {
        public final WeakReference contextRef;

        public RewardAdInteractionCallback(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void onAdShow() {
            Log.d("RewardVideoActivity", "Callback --> rewardVideoAd show");
        }

        @Override
        public void onAdVideoBarClick() {
            Log.d("RewardVideoActivity", "Callback --> rewardVideoAd bar click");
        }

        @Override
        public void onAdClose() {
            Log.d("RewardVideoActivity", "Callback --> rewardVideoAd close");
            // Closing the ad ends this activity, returning the user to the screen that started it,
            // whether or not a reward arrived.
            finish();
        }

        @Override
        public void onVideoComplete() {
            Log.d("RewardVideoActivity", "Callback --> rewardVideoAd complete");
        }

        @Override
        public void onVideoError() {
            Log.e("RewardVideoActivity", "Callback --> rewardVideoAd error");
        }

        @Override
        public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {
            RewardResult rewardResult = new RewardResult(extraInfo);
            String logString = "Callback --> rewardVideoAd has onRewardArrived "
                    + "\n奖励是否有效：" + isRewardValid
                    + "\n奖励类型：" + rewardType
                    + "\n奖励名称：" + rewardResult.getRewardName()
                    + "\n奖励数量：" + rewardResult.getRewardAmount()
                    + "\n建议奖励百分比：" + rewardResult.getRewardPropose();
            Log.e("RewardVideoActivity", logString);

            // An invalid reward shows the SDK's error message and credits nothing.
            if (!isRewardValid) {
                Log.d("RewardVideoActivity", "发送奖励失败 code：" + rewardResult.getErrorCode() + "\n msg：" + rewardResult.getErrorMsg());
                Toast.makeText(RewardVideoActivity.this, rewardResult.getErrorMsg(), Toast.LENGTH_SHORT).show();
                return;
            }
            // For a valid reward, record the AD_REWARD points transaction in the background, then
            // refresh the user and tell subscribers through UserChangedEvent.
            Toast.makeText(RewardVideoActivity.this, "恭喜您，获得" + rewardResult.getRewardAmount() + rewardResult.getRewardName(), Toast.LENGTH_SHORT).show();
            // The points transaction runs before the refresh so the refreshed user includes it.
            // The event is posted last, so subscribers read the updated account.
            ThreadUtils.runInBackground(() -> {
                reportRewardShown();
                UserManager.getInstance().refresh();
                EventBus.getDefault().post(new UserChangedEvent());
            });
        }


        /**
         * Left empty; crediting happens only in onRewardArrived.
         */
        @Override
        public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
        }

        @Override
        public void onSkippedVideo() {
            String logString = "Callback --> rewardVideoAd has onSkippedVideo";
            Log.e("RewardVideoActivity", logString);
        }

        /**
         * Records an AD_REWARD transaction with null as the second argument. It runs on the
         * background thread started in onRewardArrived.
         */
        public static void reportRewardShown() {
            AccountApi.addPointsTransaction(CreditType.AD_REWARD.getType(), null);
        }
    }

    /**
     * Receives load results for one request. The activity passed in is where the ad is shown and
     * where error toasts appear.
     */
    public class RewardVideoAdLoadListener implements TTAdNative.RewardVideoAdListener {

        public TTRewardVideoAd rewardVideoAd;
        public final Activity activity;
        /**
         * Logs SDK interaction events of types 1 and 4 from the data map. Other types and null
         * data are ignored.
         */
        public TTAdInteractionListener interactionListener = new TTAdInteractionListener() {
            @Override
            public void onAdEvent(int type, Map data) {
                if (data == null) {
                    return;
                }
                switch (type) {
                    case 1:
                        String uid = (String) data.get("open_uid");
                        Log.i("RewardVideoActivity", "授权成功 --> uid：" + uid);
                        break;
                    case 4:
                        Log.i("RewardVideoActivity", "兑换结果：" + data.get("isSuccess"));
                        break;
                }
            }
        };

        public RewardVideoAdLoadListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onError(int i, String s) {
            Log.e("RewardVideoActivity", "Callback --> onError: " + i + ", " + s);
            Toast.makeText(activity, s, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onRewardVideoAdLoad(TTRewardVideoAd rewardVideoAd) {
            Log.e("RewardVideoActivity", "Callback --> onRewardVideoAdLoad");
            bindAd(rewardVideoAd);
        }

        @Override
        public void onRewardVideoCached() {

        }

        @Override
        public void onRewardVideoCached(TTRewardVideoAd rewardVideoAd) {
            Log.e("RewardVideoActivity", "Callback --> onRewardVideoCached");
            bindAd(rewardVideoAd);
        }

        /**
         * A new listener is created for each load request, so this guard only stops one request
         * from showing its ad twice.
         */
        public void bindAd(TTRewardVideoAd rewardVideoAd) {
            // The ad is held once bound, so the cached callback after the load callback does not
            // show the same ad again.
            if (this.rewardVideoAd != null) {
                return;
            }
            this.rewardVideoAd = rewardVideoAd;
            rewardVideoAd.setRewardAdInteractionListener(new RewardAdInteractionCallback(activity));
            showAd();
        }

        /**
         * The ad is shown in the listener's activity, and the interaction listener is attached
         * right after showing.
         */
        public void showAd() {
            if (rewardVideoAd == null) {
                return;
            }
            rewardVideoAd.showRewardVideoAd(activity);
            rewardVideoAd.setAdInteractionListener(interactionListener);
        }
    }

    public TTAdNative adNative;
    public RewardVideoAdLoadListener loadListener;
    public String codeId = "YOUR_REWARD_CODE_ID";

    /**
     * Static bridge used by the SDK start callback to begin loading on this activity.
     */
    public static void startLoadingAd(RewardVideoActivity activity) {
        activity.createAdAndLoad();
    }

    /**
     * Initialization is skipped when the SDK is already ready, but start is always called. Loading
     * begins only in the success callback; on failure a toast shows the message and no ad loads.
     */
    private void initAdSdk() {
        if (!TTAdSdk.isSdkReady()) {
            String appId = AppSettings.enabled ? "YOUR_TEST_APP_ID" : "YOUR_APP_ID";
            // Every override in the custom controller returns false, so the SDK gets a negative
            // answer to each listed device-data query.
            TTAdConfig sdkConfig = new TTAdConfig.Builder().appId(appId)
                    .appName(getString(R.string.app_name))
                    .titleBarTheme(-1)
                    .allowShowNotify(true)
                    .debug(false)
                    .directDownloadNetworkType(4)
                    .supportMultiProcess(false)
                    .customController(new TTCustomController() {
                        @Override
                        public boolean alist() {
                            return false;
                        }

                        @Override
                        public boolean isCanUseWifiState() {
                            return false;
                        }

                        @Override
                        public boolean isCanUseWriteExternal() {
                            return false;
                        }

                        @Override
                        public boolean isCanUseMessage() {
                            return false;
                        }

                        @Override
                        public boolean isCanUseAndroidId() {
                            return false;
                        }

                        @Override
                        public boolean isCanUsePhoneState() {
                            return false;
                        }

                        @Override
                        public boolean isCanUsePermissionRecordAudio() {
                            return false;
                        }

                        @Override
                        public boolean isCanUseLocation() {
                            return false;
                        }
                    })
                    .build();
            TTAdSdk.init(getApplicationContext(), sdkConfig);
        }
        TTAdSdk.start(new TTAdSdk.Callback() {
            @Override
            public void success() {
                startLoadingAd(RewardVideoActivity.this);
            }

            @Override
            public void fail(int i, String s) {
                Toast.makeText(RewardVideoActivity.this, s, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void createAdAndLoad() {
        // The loader is built from the application context, while the ad itself is later shown in
        // this activity through the load listener.
        adNative = TTAdSdk.getAdManager().createAdNative(getApplicationContext());
        loadRewardAd(codeId);
    }

    /**
     * Requests an ad with load type LOAD and a reward of 20 units under the reward name. With no
     * loader yet, it returns without creating a listener, and nothing loads.
     */
    public final void loadRewardAd(String codeId) {
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setAdLoadType(TTAdLoadType.LOAD)
                .setRewardAmount(20)
                .setRewardName("积分")
                .build();
        if (adNative == null) {
            return;
        }
        this.loadListener = new RewardVideoAdLoadListener(this);
        adNative.loadRewardVideoAd(adSlot, loadListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_video);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        DeviceUtils.setSystemBarColors(this, getColor(R.color.reward_status_bar), 0);
        DeviceUtils.setDarkStatusBarMode(this);
        initAdSdk();
    }
}
