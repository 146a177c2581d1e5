/*
 * Receives payment callbacks from the WeChat open SDK. onCreate and onNewIntent hand the launching
 * intent to the shared application-wide API object, and that object calls back onResp. A
 * successful pay response is posted on the default EventBus as a PayResultEvent carrying the
 * response's prepay id, while a failure or a cancellation shows a short toast.
 */
package com.lanviza.xbreader.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lanviza.xbreader.base.XBReaderApplication;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import account.PayResultEvent;

import org.greenrobot.eventbus.EventBus;

public class WXPayEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {

    public final void postPayResult(String result) {
        EventBus.getDefault().post(new PayResultEvent(result));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XBReaderApplication.wxApi.handleIntent(getIntent(), this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this newer callback
        // rather than the one the activity was first started with.
        setIntent(intent);
        XBReaderApplication.wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp resp) {
        // Responses of any other type are ignored and leave the activity open.
        if (resp.getType()== ConstantsAPI.COMMAND_PAY_BY_WX){
            PayResp response=(PayResp) resp;
            // Error codes other than these three show nothing, but the activity still finishes
            // below.
            switch (resp.errCode){
                case BaseResp.ErrCode.ERR_OK:
                    postPayResult(response.prepayId);
                    break;
                case BaseResp.ErrCode.ERR_COMM:
                    Toast.makeText(this, "支付错误", Toast.LENGTH_SHORT).show();
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    Toast.makeText(this, "用户取消了订单", Toast.LENGTH_SHORT).show();
                    break;
            }
            finish();
        }
    }
}
