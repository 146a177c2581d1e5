/*
 * Client calls for the account and points endpoints. Each request* method sends one blocking HTTP
 * GET and runs the reply through parseHttpResponse to get a (code, message) status plus a data
 * string. It turns that into a Result, and updates and saves the UserManager session when the
 * reply carries account data. Each *Async method returns a CallbackHolder at once and runs the
 * matching load* method in the background; that method posts the matching notify* method to the
 * main thread, which calls the success or failure callback. Points transactions that fail to send
 * are queued as a JSON array in ConfigPreferences and resent before each new transaction.
 */
package app.net;

import android.os.Build;

import app.note.DateFormatter;
import app.note.DeviceUtils;
import app.note.JsonUtils;
import app.note.Pair;
import app.note.StringUtils;

import analytics.ApiClient;
import analytics.CallbackHolder;
import analytics.HttpResponse;
import analytics.HttpUtil;
import analytics.Result;

import app.storage.ConfigPreferences;
import app.thread.ThreadUtils;
import account.UserManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AccountApi {

    /**
     * Preference key holding the queued transactions as a JSON array string; an empty value means
     * nothing is queued.
     */
    private static final String TRANSACTION_LIST_KEY = "POINTS_TRANSACTION_LIST";

    /**
     * Returns the holder before the request runs, and its callbacks are read only when the
     * main-thread notify step runs, so they must be attached before then; the other *Async methods
     * follow the same path.
     */
    public static CallbackHolder fetchUserInfoAsync() {
        CallbackHolder h = new CallbackHolder();
        ThreadUtils.runInBackground(() -> loadUserInfo(h));
        return h;
    }

    public static Result fetchUserInfo() {
        UserManager manager = UserManager.getInstance();
        // Without a stored token no request is made and a fixed error message is returned.
        if (StringUtils.isEmpty(manager.getToken())) return Result.createErrorWithMessage("请先登录");
        // The t parameter carries the current epoch milliseconds as a string, and platform is sent
        // as the number 1.
        Pair<Pair<Integer,String>, String> envelope = parseHttpResponse(HttpUtil.getWithParams("https://api.example/service/clientUser/getClientUserInfo", ParamMap16.of(
                "token", manager.getToken(),
                "appVersion", DeviceUtils.getVersionCode(),
                "deviceId", ApiClient.getDeviceId(),
                "brand", DeviceUtils.getBrand(),
                "model", DeviceUtils.getModel(),
                "osVersion", Build.VERSION.RELEASE,
                "platform", 1,
                "t", System.currentTimeMillis() + ""
        )));
        // Only the status half of the envelope goes into the Result; the data string is parsed
        // below once the status is a success.
        Result result = new Result(envelope.getFirst().getFirst(), envelope.getFirst().getSecond(), null);
        if (result.isError()) {
            // 1000: the login is no longer valid, so the stored session is cleared
            if (result.getCode().intValue() == 1000) {
                manager.setToken("");
                manager.setTimeExpire("");
                UserManager.save();
            }
            return result;
        }
        try {
            // An empty data string makes this constructor throw, which ends in the parse-error
            // Result rather than a success.
            JSONObject data = new JSONObject(envelope.getSecond());
            manager.setMobilePhoneNumber(JsonUtils.getString(data, "mobilePhoneNumber"));
            manager.setPoints(JsonUtils.getInt(data, "points"));
            manager.setTimeExpire(JsonUtils.getString(data, "timeExpire"));
            manager.setPayCount(JsonUtils.getInt(data, "payCount"));
            // Saved only after all four fields are set; a JSONException thrown by one of the
            // getters leaves the earlier setters applied in memory without this save.
            UserManager.save();
            return Result.createSuccess();
        } catch (JSONException e) {
            e.printStackTrace();
            return Result.createErrorWithMessage("解析数据错误");
        }
    }

    /**
     * Reduces an HTTP reply to ((code, message), data). Example: status 200 with body
     * {"code":X,"msg":"m"}, where X is not Result.SUCCESS, gives ((X, "m"), ""). A non-200 status
     * gives ((Result.ERROR, fixed network message), "") without reading the body. Data is filled
     * only on success.
     */
    public static Pair<Pair<Integer,String>, String> parseHttpResponse(HttpResponse response) {
        // The pair is changed in place below, and its message keeps this initial text when the
        // code matches Result.SUCCESS.
        Pair<Integer, String> status = Pair.of(Result.SUCCESS, "操作成功");
        if (response.getStatusCode() != 200) {
            status.setFirst(Result.ERROR);
            status.setSecond("网络错误!");
            return Pair.of(status, "");
        }
        try {
            JSONObject body = response.toJson();
            if (body.has("code") && body.getInt("code") == Result.SUCCESS) {
                status.setFirst(Result.SUCCESS);
                return Pair.of(status, JsonUtils.getString(body, "data"));
            }
            // A body without code falls back to Result.ERROR, so a reply missing the field is
            // never taken as success.
            status.setFirst(JsonUtils.getIntOrDefault(body, "code", Result.ERROR));
            if (body.has("msg")) status.setSecond(body.getString("msg")); else status.setSecond("出错了");
            return Pair.of(status, "");
        } catch (JSONException e) {
            status.setFirst(Result.ERROR);
            // A JSONException from reading the body or its code lands here, with the exception
            // text as the message.
            status.setSecond(e.getMessage());
            return Pair.of(status, "");
        }
    }

    /**
     * Applies the same code, msg and data rules as parseHttpResponse to a JSON string already in
     * hand, with no HTTP status check.
     */
    public static Pair<Pair<Integer,String>, String> parseEnvelope(String rawJson) {
        Pair<Integer, String> status = Pair.of(Result.SUCCESS, "操作成功");
        try {
            JSONObject body = new JSONObject(rawJson);
            if (body.has("code") && body.getInt("code") == Result.SUCCESS) {
                status.setFirst(Result.SUCCESS);
                return Pair.of(status, JsonUtils.getString(body, "data"));
            }
            status.setFirst(JsonUtils.getIntOrDefault(body, "code", Result.ERROR));
            if (body.has("msg")) status.setSecond(body.getString("msg")); else status.setSecond("出错了");
            return Pair.of(status, "");
        } catch (JSONException e) {
            status.setFirst(Result.ERROR);
            status.setSecond(e.getMessage());
            return Pair.of(status, "");
        }
    }

    /**
     * Sends the phone number to the captcha endpoint; the Result carries only the server's code
     * and message, no data.
     */
    public static Result requestCaptcha(String phone) {
        Pair<Pair<Integer,String>, String> resp = parseHttpResponse(HttpUtil.getWithParams("https://api.example/service/clientUser/getCaptcha", ParamMap4.of(
                "mobilePhoneNumber", phone,
                "t", "" + System.currentTimeMillis()
        )));
        return new Result(resp.getFirst().getFirst(), resp.getFirst().getSecond(), null);
    }

    public static CallbackHolder sendCaptchaAsync(String phone) {
        CallbackHolder h = new CallbackHolder();
        ThreadUtils.runInBackground(() -> loadCaptcha(phone, h));
        return h;
    }

    /**
     * Exchanges phone and captcha for a session. On success the token, phone number, expiry and
     * pay count from data replace the stored ones and are saved; the token is set here only on
     * success.
     */
    public static Result requestRegisterLogin(String phone, String captcha) {
        Pair<Pair<Integer,String>, String> envelope = parseHttpResponse(HttpUtil.getWithParams("https://api.example/service/clientUser/registerLogin", ParamMap16.of(
                "mobilePhoneNumber", phone,
                "captcha", captcha,
                "appVersion", DeviceUtils.getVersionCode(),
                "deviceId", ApiClient.getDeviceId(),
                "brand", DeviceUtils.getBrand(),
                "model", DeviceUtils.getModel(),
                "osVersion", Build.VERSION.RELEASE,
                "t", System.currentTimeMillis() + ""
        )));
        UserManager manager = UserManager.getInstance();
        Result result = new Result(envelope.getFirst().getFirst(), envelope.getFirst().getSecond(), null);
        if (result.isError()) {
            // 1000: the login is no longer valid, so the stored session is cleared
            if (result.getCode().intValue() == 1000) {
                manager.setToken("");
                manager.setTimeExpire("");
                UserManager.save();
            }
            return result;
        }
        try {
            JSONObject data = new JSONObject(envelope.getSecond());
            manager.setMobilePhoneNumber(JsonUtils.getString(data, "mobilePhoneNumber"));
            manager.setToken(JsonUtils.getString(data, "token"));
            manager.setTimeExpire(JsonUtils.getString(data, "timeExpire"));
            manager.setPayCount(JsonUtils.getInt(data, "payCount"));
            UserManager.save();
            return Result.createSuccess();
        } catch (JSONException e) {
            e.printStackTrace();
            return Result.createErrorWithMessage("解析数据错误");
        }
    }

    public static CallbackHolder registerLoginAsync(String phone, String captcha) {
        CallbackHolder h = new CallbackHolder();
        ThreadUtils.runInBackground(() -> loadRegisterLogin(phone, captcha, h));
        return h;
    }

    /**
     * Sends only the captcha and a timestamp; the stored session in UserManager is not touched
     * here whatever the outcome.
     */
    public static Result requestCancelAccount(String captcha) {
        Pair<Pair<Integer,String>, String> resp = parseHttpResponse(HttpUtil.getWithParams("https://api.example/service/clientUser/cancel", ParamMap4.of(
                "captcha", captcha,
                "t", System.currentTimeMillis() + ""
        )));
        return new Result(resp.getFirst().getFirst(), resp.getFirst().getSecond(), null);
    }

    public static CallbackHolder cancelAccountAsync(String captcha) {
        CallbackHolder h = new CallbackHolder();
        ThreadUtils.runInBackground(() -> loadCancelAccount(captcha, h));
        return h;
    }

    // Queues a transaction that could not be sent, to be retried later
    public static void cachePointsTransaction(int type, String time, String remark) {
        // A missing, empty or unparseable stored value starts a fresh array, so unreadable queued
        // content is dropped on the next write.
        String existing = ConfigPreferences.getPreferenceOrDefault(TRANSACTION_LIST_KEY, null);
        JSONArray arr;
        if (StringUtils.isEmpty(existing)) {
            arr = new JSONArray();
        } else {
            try {
                arr = new JSONArray(existing);
            } catch (JSONException e) {
                e.printStackTrace();
                arr = new JSONArray();
            }
        }
        JSONObject entry = new JSONObject();
        try {
            entry.put("transactionType", type);
            entry.put("time", time);
            // remark is stored only when non-empty; restorePendingPointsTransactions reads it back
            // through JsonUtils.getString.
            if (StringUtils.isNotEmpty(remark)) entry.put("remark", remark);
            arr.put(entry);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The whole list is rewritten on each call; example: with one entry already stored, this
        // writes a two-entry array.
        ConfigPreferences.putPreference(TRANSACTION_LIST_KEY, arr.toString());
    }

    // Resends the queued transactions and keeps only those that fail in the queue
    public static void restorePendingPointsTransactions() {
        String stored = ConfigPreferences.getPreferenceOrDefault(TRANSACTION_LIST_KEY, null);
        // Nothing queued means no requests are made.
        if (StringUtils.isEmpty(stored)) return;
        JSONArray arr;
        try {
            arr = new JSONArray(stored);
            JSONArray remaining = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.getJSONObject(i);
                int type = item.getInt("transactionType");
                String t = item.getString("time");
                String remark = JsonUtils.getString(item, "remark");
                // Each entry is resent synchronously, one request per entry in stored order; only
                // entries whose send returns an error are kept.
                if (requestAddPointsTransaction(type, t, remark).isError()) remaining.put(item);
            }
            // Writes an empty string rather than "[]" when every resend succeeded, matching the
            // emptiness check at the top. Example: three queued, one fails, one entry stays
            // stored.
            ConfigPreferences.putPreference(TRANSACTION_LIST_KEY, remaining.length() == 0 ? "" : remaining.toString());
        } catch (JSONException e) {
            // A JSONException from the stored text, or from an entry lacking transactionType or
            // time, skips the write above and leaves the stored list as it was.
            e.printStackTrace();
        }
    }

    /**
     * Sends a new transaction stamped with the current time on the calling thread, after first
     * resending the queue.
     */
    public static Result addPointsTransaction(int type, String remark) {
        // Flushing first sends older entries before this one, and keeps this entry out of the
        // queue during the flush so a failure below is not resent at once.
        restorePendingPointsTransactions();
        String timeNow = DateFormatter.getCurrentTime();
        Result res = requestAddPointsTransaction(type, timeNow, remark);
        if (res.isError()) {
            // The failed entry is queued with the same timeNow, so a later resend carries the
            // original time, not the retry time.
            cachePointsTransaction(type, timeNow, remark);
        }
        return res;
    }

    public static Result requestAddPointsTransaction(int type, String time, String remark) {
        // transactionType and time are appended as given, and only remark is URL-encoded. Example:
        // remark "a b&c" becomes "a+b%26c".
        StringBuilder url = new StringBuilder("https://api.example/service/points/addTransaction").append("?transactionType=").append(type).append("&time=").append(time);
        if (StringUtils.isNotEmpty(remark)) {
            String encoded = null;
            try {
                encoded = URLEncoder.encode(remark, StandardCharsets.UTF_8.name());
            } catch (UnsupportedEncodingException ignored) { }
            // If encoding threw, encoded is still null, so the remark is left off while the
            // request still goes out.
            if (StringUtils.isNotEmpty(encoded)) url.append("&remark=").append(encoded);
        }
        Pair<Pair<Integer,String>, String> resp = parseHttpResponse(HttpUtil.get(url.toString()));
        return new Result(resp.getFirst().getFirst(), resp.getFirst().getSecond(), null);
    }

    /**
     * Maps each data entry onto a ServerReply: amount to code, typeName to message, remark to
     * path, createTime to title.
     */
    public static Result requestPointsList() {
        Pair<Pair<Integer,String>, String> envelope = parseHttpResponse(HttpUtil.get("https://api.example/service/points/getPointsTransactionList?t=" + System.currentTimeMillis()));
        Result result = new Result(envelope.getFirst().getFirst(), envelope.getFirst().getSecond(), null);
        if (result.isError()) return result;
        try {
            List<ServerReply> items = new ArrayList<>();
            JSONArray array;
            // An empty data string on success gives a success Result with an empty list instead of
            // a parse error.
            if (StringUtils.isEmpty(envelope.getSecond())) return Result.createSuccessWithData(items);
            array = new JSONArray(envelope.getSecond());
            for (int i = 0; i < array.length(); i++) {
                ServerReply s = new ServerReply();
                JSONObject entry = array.getJSONObject(i);
                s.setCode(JsonUtils.getInt(entry, "amount"));
                s.setMessage(JsonUtils.getString(entry, "typeName"));
                s.setPath(JsonUtils.getString(entry, "remark"));
                s.setTitle(JsonUtils.getString(entry, "createTime"));
                items.add(s);
            }
            return Result.createSuccessWithData(items);
        } catch (JSONException e) {
            e.printStackTrace();
            return Result.createErrorWithMessage("解析数据错误");
        }
    }

    public static CallbackHolder fetchPointsListAsync() {
        CallbackHolder h = new CallbackHolder();
        ThreadUtils.runInBackground(() -> loadPointsList(h));
        return h;
    }

    /**
     * The load* methods run on the background thread: each makes its blocking request and then
     * posts its notify step to the main thread with the Result.
     */
    public static void loadUserInfo(CallbackHolder h) {
        Result r = fetchUserInfo();
        ThreadUtils.runOnMainThread(() -> notifyUserInfoCallback(r, h));
    }

    public static void loadCaptcha(String phone, CallbackHolder h) {
        Result r = requestCaptcha(phone);
        ThreadUtils.runOnMainThread(() -> notifyCaptchaCallback(r, h));
    }

    public static void loadRegisterLogin(String phone, String captcha, CallbackHolder h) {
        Result r = requestRegisterLogin(phone, captcha);
        ThreadUtils.runOnMainThread(() -> notifyRegisterCallback(r, h));
    }

    public static void loadCancelAccount(String captcha, CallbackHolder h) {
        Result r = requestCancelAccount(captcha);
        ThreadUtils.runOnMainThread(() -> notifyCancelCallback(r, h));
    }

    public static void loadPointsList(CallbackHolder h) {
        Result r = requestPointsList();
        ThreadUtils.runOnMainThread(() -> notifyPointsListCallback(r, h));
    }

    /**
     * The notify* methods pick the success callback when result.isSuccess() and the failure
     * callback otherwise; if that callback is unset, the Result is dropped.
     */
    public static void notifyUserInfoCallback(Result result, CallbackHolder h) {
        if (result.isSuccess()) {
            if (h.getSuccessCallback() != null) h.getSuccessCallback().onResult(result);
        } else {
            if (h.getFailureCallback() != null) h.getFailureCallback().onResult(result);
        }
    }

    public static void notifyCaptchaCallback(Result result, CallbackHolder h) {
        if (result.isSuccess()) {
            if (h.getSuccessCallback() != null) h.getSuccessCallback().onResult(result);
        } else {
            if (h.getFailureCallback() != null) h.getFailureCallback().onResult(result);
        }
    }

    public static void notifyRegisterCallback(Result result, CallbackHolder h) {
        if (result.isSuccess()) {
            if (h.getSuccessCallback() != null) h.getSuccessCallback().onResult(result);
        } else {
            if (h.getFailureCallback() != null) h.getFailureCallback().onResult(result);
        }
    }

    public static void notifyCancelCallback(Result result, CallbackHolder h) {
        if (result.isSuccess()) {
            if (h.getSuccessCallback() != null) h.getSuccessCallback().onResult(result);
        } else {
            if (h.getFailureCallback() != null) h.getFailureCallback().onResult(result);
        }
    }

    public static void notifyPointsListCallback(Result result, CallbackHolder h) {
        if (result.isSuccess()) {
            if (h.getSuccessCallback() != null) h.getSuccessCallback().onResult(result);
        } else {
            if (h.getFailureCallback() != null) h.getFailureCallback().onResult(result);
        }
    }
}
