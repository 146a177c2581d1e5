/*
 * Drives PayActivity with a payment result event for a fresh order: an unpaid order leaves the
 * screen open with a toast, and an order marked paid on the server closes it and makes the account
 * a paid member. Setup gives each test its own account and order, and waits for the prices to load
 * before any event is posted.
 */
package com.lanviza.xbreader.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import account.PayResultEvent;
import account.UserManager;
import android.widget.TextView;
import app.net.AccountApi;
import app.net.PayApi;
import com.lanviza.xbreader.R;
import com.lanviza.xbreader.base.XBReaderApplication;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import xbserver.AppServer;
import xbserver.ServerTestCase;

public class PayActivityTest extends ServerTestCase {
    /** Each test signs in its own account: the server is shared, and a paid order makes a member. */
    private static int accounts;
    /**
     * Screen under test, started after the order is placed.
     */
    private PayActivity activity;
    /**
     * Prepay id of this test's order; result events and markPaid refer to the order by it.
     */
    private String prepayId;

    @Before
    public void setUp() throws Exception {
        // The application's static WeChat API is set before the activity starts.
        XBReaderApplication.wxApi = WXAPIFactory.createWXAPI(RuntimeEnvironment.getApplication(), "stand-in", false);
        // The first test uses 13500000110, the next 13500000111, and so on.
        AccountApi.requestRegisterLogin("135000001" + (10 + accounts++), "123456");
        prepayId = ((PayReq) PayApi.requestWechatOrder(365).getData()).prepayId;
        activity = Robolectric.setupActivity(PayActivity.class);
        TextView yearPrice = activity.findViewById(R.id.A3);
        // The year price 202.8 appearing shows that the activity has finished loading before any
        // event is posted.
        idleUntil(() -> "202.8".contentEquals(yearPrice.getText()));
        assertEquals("202.8", yearPrice.getText().toString());
    }

    @Test
    public void unpaidOrderIsNotConfirmed() throws Exception {
        EventBus.getDefault().post(new PayResultEvent(prepayId));
        idleUntil(() -> "订单未支付".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("订单未支付", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertFalse(UserManager.getInstance().isPaidMember());
    }

    @Test
    public void paidOrderIsConfirmed() throws Exception {
        // Marking the order paid on the server makes the same event confirm the payment.
        AppServer.get().markPaid(prepayId);

        EventBus.getDefault().post(new PayResultEvent(prepayId));
        idleUntil(activity::isFinishing);

        assertTrue(activity.isFinishing());
        assertEquals("支付成功!", ShadowToast.getTextOfLatestToast());
        // Refreshes the user info so that membership reflects the server's state before it is
        // checked.
        AccountApi.fetchUserInfo();
        assertTrue(UserManager.getInstance().isPaidMember());
    }
}
