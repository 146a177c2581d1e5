/*
 * Checks that watching a rewarded ad records exactly one points transaction on the server, with
 * its expected type name.
 */
package com.lanviza.xbreader.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import app.net.AccountApi;
import com.bytedance.sdk.openadsdk.StandInAds;
import org.junit.Test;
import org.robolectric.Robolectric;
import xbserver.AppServer;
import xbserver.ServerTestCase;

public class RewardVideoActivityTest extends ServerTestCase {
    /**
     * Logs in with the phone, runs the reward activity until it finishes itself, and returns that
     * phone's server account.
     */
    private AppServer.Account watchAd(String phone) throws Exception {
        AccountApi.requestRegisterLogin(phone, "135790");
        RewardVideoActivity activity = Robolectric.setupActivity(RewardVideoActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        return AppServer.get().account(phone);
    }

    @Test
    public void grantedRewardIsRecordedAsPoints() throws Exception {
        StandInAds.grantNextReward(20, "积分");
        AppServer.Account account = watchAd("13700000004");

        // The transaction arrives asynchronously, so the test polls until the list is non-empty
        // before counting.
        idleUntil(() -> !account.transactions.isEmpty());
        assertEquals(1, account.transactions.size());
        assertEquals("广告奖励", account.transactions.get(0).getString("typeName"));
    }
}
