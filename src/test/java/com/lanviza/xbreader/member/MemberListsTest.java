/*
 * Checks the first row of the order list and the points transaction list after creating one item
 * of each through the API for a fresh account.
 */
package com.lanviza.xbreader.member;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import app.net.AccountApi;
import app.net.PayApi;
import com.lanviza.xbreader.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import xbserver.ServerTestCase;

public class MemberListsTest extends ServerTestCase {
    /**
     * The list fills asynchronously; this waits for a row, then builds the first row's view from
     * the adapter.
     */
    private View firstRow(Activity activity) throws Exception {
        ListView list = activity.findViewById(R.id.M1);
        idleUntil(() -> list.getAdapter().getCount() > 0);
        return list.getAdapter().getView(0, null, list);
    }

    @Test
    public void ordersShowWithTheirStatus() throws Exception {
        AccountApi.requestRegisterLogin("13500000008", "123123");
        // An order for 90 shows as the quarterly plan at 50.7元 and stays unpaid, since nothing
        // marks it paid.
        PayApi.requestWechatOrder(90);

        View row = firstRow(Robolectric.setupActivity(OrderListActivity.class));

        assertEquals("季度会员", ((TextView) row.findViewById(R.id.h3)).getText().toString());
        assertEquals("50.7元", ((TextView) row.findViewById(R.id.x3)).getText().toString());
        assertEquals("未支付", ((TextView) row.findViewById(R.id.N5)).getText().toString());
    }

    @Test
    public void pointsTransactionsShow() throws Exception {
        AccountApi.requestRegisterLogin("13500000009", "123123");
        // Adds a 1-point transaction with a remark; its row shows the type name and the remark.
        AccountApi.addPointsTransaction(1, "看视频");

        View row = firstRow(Robolectric.setupActivity(PointsTransactionListActivity.class));

        assertEquals("广告奖励", ((TextView) row.findViewById(R.id.t6)).getText().toString());
        assertEquals("看视频", ((TextView) row.findViewById(R.id.G4)).getText().toString());
    }
}
