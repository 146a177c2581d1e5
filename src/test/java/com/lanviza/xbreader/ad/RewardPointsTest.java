/*
 * Follows an ad reward from the Mine tab into the points list: it logs in, queues a 20-point
 * reward, then opens the reward video activity from the tab's button. It waits for the points
 * label to read 20, then opens the transaction list and checks that the first row's amount is 20.
 * Each started activity is built from the intent that MainActivity last started.
 */
package com.lanviza.xbreader.ad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import app.net.AccountApi;
import com.bytedance.sdk.openadsdk.StandInAds;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanviza.xbreader.MainActivity;
import com.lanviza.xbreader.R;
import com.lanviza.xbreader.member.PointsTransactionListActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import xbserver.ServerTestCase;

public class RewardPointsTest extends ServerTestCase {
    @Test
    public void grantedRewardShowsInPointsList() throws Exception {
        AccountApi.requestRegisterLogin("13700000019", "135790");
        // The next ad shown grants 20 points.
        StandInAds.grantNextReward(20, "积分");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_mine);
        // Idling lets the tab switch finish before its views are clicked.
        shadowOf(Looper.getMainLooper()).idle();

        main.findViewById(R.id.Q3).performClick();
        // Robolectric does not launch started activities, so the reward activity is built from the
        // recorded intent.
        Robolectric.buildActivity(RewardVideoActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        TextView points = main.findViewById(R.id.R3);
        // The reward is posted asynchronously; the label updates only once the server has recorded
        // it.
        idleUntil(() -> "积分:20".equals(points.getText().toString()));
        assertEquals("积分:20", points.getText().toString());
        main.findViewById(R.id.V3).performClick();
        Activity list = Robolectric.buildActivity(PointsTransactionListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView rows = list.findViewById(R.id.M1);
        idleUntil(() -> rows.getAdapter().getCount() > 0);

        assertEquals("20", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.l)).getText().toString());
    }
}
