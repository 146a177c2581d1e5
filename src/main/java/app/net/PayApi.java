/*
 * Calls a payment backend over HTTP for four operations: confirming a prepay id, listing orders,
 * listing SKUs, and creating an order that fills a PayReq. Each blocking method sends a
 * millisecond timestamp "t", splits the reply through AccountApi.parseHttpResponse into a status
 * pair and a body, and turns both into a Result. Each async variant returns a new CallbackHolder
 * at once, runs the blocking call through ThreadUtils.execute, and posts the Result to a notify
 * method. That method reads the holder's callbacks only at delivery time.
 */
package app.net;

import com.tencent.mm.opensdk.modelpay.PayReq;

import app.note.Pair;
import app.note.JsonUtils;
import app.note.StringUtils;
import analytics.CallbackHolder;
import analytics.HttpUtil;
import analytics.Result;
import app.thread.ThreadUtils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PayApi {
    private static final String PREPAY_URL = "https://api.example/app/wxPay/clientPaySuccess";
    private static final String SKU_LIST_URL = "https://api.example/app/pay/getSku";
    private static final String ORDER_URL = "https://api.example/app/pay/getOrderList";
    private static final String WECHAT_ORDER_URL = "https://api.example/app/wxPay/getPrepayOrder";

    /**
     * Returns before any request is made; the worker goes through requestPrepayWithRetry rather
     * than calling requestPrepay once.
     */
    public static CallbackHolder requestPrepayAsync(String string) {
        CallbackHolder callbackHolder = new CallbackHolder();
        ThreadUtils.execute(() -> PayApi.requestPrepayWithRetry(string, callbackHolder));
        return callbackHolder;
    }

    public static Result requestPrepay(String string) {
        Map map = ParamMap4.of("prepayId", string, "t", "" + System.currentTimeMillis());
        // parseHttpResponse gives a pair whose first element is a (code, message) pair and whose
        // second is the body string; here only the code and message reach the Result, which
        // carries no data.
        Pair pair = AccountApi.parseHttpResponse(HttpUtil.getWithParams(PREPAY_URL, map));
        return new Result((Integer)((Pair)pair.getFirst()).getFirst(), (String)((Pair)pair.getFirst()).getSecond(), null);
    }

    public static CallbackHolder fetchOrderListAsync() {
        CallbackHolder callbackHolder = new CallbackHolder();
        ThreadUtils.execute(() -> PayApi.deliverOrderList(callbackHolder));
        return callbackHolder;
    }

    public static Result fetchOrderList() {
        // Only the timestamp is sent, appended straight to the URL rather than through a parameter
        // map.
        Pair pair = AccountApi.parseHttpResponse(HttpUtil.get(ORDER_URL + "?t=" + System.currentTimeMillis()));
        Result result = new Result((Integer)((Pair)pair.getFirst()).getFirst(), (String)((Pair)pair.getFirst()).getSecond(), null);
        // A failed status is returned unchanged, so the body is never parsed.
        if (result.isError()) {
            return result;
        }
        try {
            JSONObject jSONObject;
            ArrayList arrayList = new ArrayList();
            // An empty body counts as success with an empty list, not as a parse error.
            if (StringUtils.isEmpty((CharSequence)pair.getSecond())) {
                return Result.createSuccessWithData(arrayList);
            }
            JSONArray jSONArray = new JSONArray((String)pair.getSecond());
            for (int i = 0; i < jSONArray.length(); ++i) {
                // Each array element becomes one PagedInfo: skuName goes to title, amount to total
                // (0 if missing), payTime to subtitle and status to limit.
                PagedInfo pagedInfo = new PagedInfo();
                jSONObject = jSONArray.getJSONObject(i);
                pagedInfo.setTitle(JsonUtils.getString(jSONObject, "skuName"));
                pagedInfo.setTotal(JsonUtils.getIntOrDefault(jSONObject, "amount", 0));
                pagedInfo.setSubtitle(JsonUtils.getString(jSONObject, "payTime"));
                pagedInfo.setLimit(JsonUtils.getInt(jSONObject, "status"));
                arrayList.add(pagedInfo);
            }
            return Result.createSuccessWithData(arrayList);
        }
        catch (JSONException jSONException) {
            jSONException.printStackTrace();
            return Result.createErrorWithMessage("\u89e3\u6790\u6570\u636e\u9519\u8bef");
        }
    }

    public static CallbackHolder fetchSkuListAsync() {
        CallbackHolder callbackHolder = new CallbackHolder();
        ThreadUtils.execute(() -> PayApi.deliverSkuList(callbackHolder));
        return callbackHolder;
    }

    public static Result fetchSkuList() {
        // The platform value is fixed at 0 and passed as an Integer, while t is a string.
        Map map = ParamMap4.of("platform", 0, "t", "" + System.currentTimeMillis());
        Pair pair = AccountApi.parseHttpResponse(HttpUtil.getWithParams(SKU_LIST_URL, map));
        Result result = new Result((Integer)((Pair)pair.getFirst()).getFirst(), (String)((Pair)pair.getFirst()).getSecond(), null);
        if (result.isError()) {
            return result;
        }
        try {
            JSONObject jSONObject;
            ArrayList arrayList = new ArrayList();
            if (StringUtils.isEmpty((CharSequence)pair.getSecond())) {
                return Result.createSuccessWithData(arrayList);
            }
            JSONArray jSONArray = new JSONArray((String)pair.getSecond());
            for (int i = 0; i < jSONArray.length(); ++i) {
                jSONObject = jSONArray.getJSONObject(i);
                // The field mapping is id to pdfId (0 if missing), name to name, payPrice to
                // catalogStart and price to catalogEnd, with both prices defaulting to 0.
                PdfCatalogInfo pdfCatalogInfo = new PdfCatalogInfo();
                pdfCatalogInfo.setPdfId(JsonUtils.getLongOrDefault(jSONObject, "id", 0L));
                pdfCatalogInfo.setName(JsonUtils.getString(jSONObject, "name"));
                pdfCatalogInfo.setCatalogStart(JsonUtils.getIntOrDefault(jSONObject, "payPrice", 0));
                pdfCatalogInfo.setCatalogEnd(JsonUtils.getIntOrDefault(jSONObject, "price", 0));
                arrayList.add(pdfCatalogInfo);
            }
            return Result.createSuccessWithData(arrayList);
        }
        catch (JSONException jSONException) {
            jSONException.printStackTrace();
            return Result.createErrorWithMessage("\u89e3\u6790\u6570\u636e\u9519\u8bef");
        }
    }

    /**
     * The SKU id is captured by the lambda; on success the Result's data is the filled PayReq.
     */
    public static CallbackHolder requestWechatOrderAsync(long l) {
        CallbackHolder callbackHolder = new CallbackHolder();
        ThreadUtils.execute(() -> PayApi.deliverWechatOrder(l, callbackHolder));
        return callbackHolder;
    }

    public static Result requestWechatOrder(long l) {
        Map<Object, Object> map = ParamMap4.of("skuId", l, "t", "" + System.currentTimeMillis());
        Pair pair = AccountApi.parseHttpResponse(HttpUtil.getWithParams(WECHAT_ORDER_URL, map));
        Result result = new Result((Integer)((Pair)pair.getFirst()).getFirst(), (String)((Pair)pair.getFirst()).getSecond(), null);
        if (result.isError()) {
            return result;
        }
        // This method has no empty-body check, so an empty body makes the JSONObject constructor
        // throw and comes back as the parse error.
        try {
            PayReq payReq = new PayReq();
            JSONObject jSONObject = new JSONObject((String)pair.getSecond());
            // Server keys do not match the PayReq field names: appid fills appId, packageVal fills
            // packageValue and timestamp fills timeStamp.
            payReq.prepayId = JsonUtils.getString(jSONObject, "prepayId");
            payReq.appId = JsonUtils.getString(jSONObject, "appid");
            payReq.partnerId = JsonUtils.getString(jSONObject, "partnerId");
            payReq.packageValue = JsonUtils.getString(jSONObject, "packageVal");
            payReq.nonceStr = JsonUtils.getString(jSONObject, "nonceStr");
            payReq.timeStamp = JsonUtils.getString(jSONObject, "timestamp");
            payReq.sign = JsonUtils.getString(jSONObject, "sign");
            return Result.createSuccessWithData(payReq);
        }
        catch (JSONException jSONException) {
            jSONException.printStackTrace();
            return Result.createErrorWithMessage("\u89e3\u6790\u6570\u636e\u9519\u8bef");
        }
    }

    /**
     * All four notify methods share this shape. A success Result goes to the success callback and
     * any other Result goes to the failure callback. If the chosen callback is unset, the Result
     * is dropped without notice.
     */
    public static void notifyResult(Result result, CallbackHolder callbackHolder) {
        if (result.isSuccess()) {
            if (callbackHolder.getSuccessCallback() != null) {
                callbackHolder.getSuccessCallback().onResult(result);
            }
        } else if (callbackHolder.getFailureCallback() != null) {
            callbackHolder.getFailureCallback().onResult(result);
        }
    }

    public static void requestPrepayWithRetry(String string, CallbackHolder callbackHolder) {
        Result result = PayApi.requestPrepay(string);
        // On error, retry up to three more times, one second apart
        if (result.isError()) {
            // The sleep comes before each retry, so the worst case is four requests and about
            // three seconds of waiting. A success on the second retry stops after three requests.
            for (int i = 0; i < 3; ++i) {
                ThreadUtils.sleep(1000L);
                result = PayApi.requestPrepay(string);
                if (!result.isSuccess()) continue;
                break;
            }
        }
        // This final copy is needed because result is reassigned in the loop, and a lambda may
        // capture only effectively final locals.
        Result result2 = result;
        ThreadUtils.post(() -> PayApi.notifyResult(result2, callbackHolder));
    }

    public static void notifyOrderList(Result result, CallbackHolder callbackHolder) {
        if (result.isSuccess()) {
            if (callbackHolder.getSuccessCallback() != null) {
                callbackHolder.getSuccessCallback().onResult(result);
            }
        } else if (callbackHolder.getFailureCallback() != null) {
            callbackHolder.getFailureCallback().onResult(result);
        }
    }

    /**
     * Runs on the worker thread: the fetch blocks here, and only the notification is posted.
     */
    public static void deliverOrderList(CallbackHolder callbackHolder) {
        Result result = PayApi.fetchOrderList();
        ThreadUtils.post(() -> PayApi.notifyOrderList(result, callbackHolder));
    }

    public static void notifySkuList(Result result, CallbackHolder callbackHolder) {
        if (result.isSuccess()) {
            if (callbackHolder.getSuccessCallback() != null) {
                callbackHolder.getSuccessCallback().onResult(result);
            }
        } else if (callbackHolder.getFailureCallback() != null) {
            callbackHolder.getFailureCallback().onResult(result);
        }
    }

    /**
     * Same worker pattern as deliverOrderList, using the SKU fetch.
     */
    public static void deliverSkuList(CallbackHolder callbackHolder) {
        Result result = PayApi.fetchSkuList();
        ThreadUtils.post(() -> PayApi.notifySkuList(result, callbackHolder));
    }

    public static void notifyWechatOrder(Result result, CallbackHolder callbackHolder) {
        if (result.isSuccess()) {
            if (callbackHolder.getSuccessCallback() != null) {
                callbackHolder.getSuccessCallback().onResult(result);
            }
        } else if (callbackHolder.getFailureCallback() != null) {
            callbackHolder.getFailureCallback().onResult(result);
        }
    }

    /**
     * Same worker pattern, carrying the SKU id into requestWechatOrder with no retry.
     */
    public static void deliverWechatOrder(long l, CallbackHolder callbackHolder) {
        Result result = PayApi.requestWechatOrder(l);
        ThreadUtils.post(() -> PayApi.notifyWechatOrder(result, callbackHolder));
    }
}
