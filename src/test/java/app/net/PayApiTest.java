package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import account.UserManager;
import analytics.Result;
import com.tencent.mm.opensdk.modelpay.PayReq;
import java.util.List;
import org.junit.Test;
import xbserver.AppServer;
import xbserver.ServerTestCase;

public class PayApiTest extends ServerTestCase {
    @Test
    public void payRequestIsAnsweredUnpaid() {
        AccountApi.requestRegisterLogin("13800000001", "654321");
        Result<PayReq> order = PayApi.requestWechatOrder(365);
        assertTrue(order.getMessage(), order.isSuccess());

        Result confirm = PayApi.requestPrepay(order.getData().prepayId);

        assertTrue(confirm.isError());
        List<PagedInfo> orders = (List<PagedInfo>) PayApi.fetchOrderList().getData();
        assertEquals(0, orders.get(orders.size() - 1).getLimit().intValue());
        AccountApi.fetchUserInfo();
        assertEquals(0, UserManager.getInstance().payCount);
    }

    @Test
    public void orderMarkedPaidCreditsTheAccount() throws Exception {
        AccountApi.requestRegisterLogin("13800000002", "654321");
        Result<PayReq> order = PayApi.requestWechatOrder(30);
        AppServer.get().markPaid(order.getData().prepayId);

        assertTrue(PayApi.requestPrepay(order.getData().prepayId).isSuccess());
        AccountApi.fetchUserInfo();

        assertTrue(UserManager.getInstance().isPaidMember());
    }
}
