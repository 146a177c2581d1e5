/*
 * Sends device and app details, together with per-event data, to the report server as form posts
 * through HttpUtil. Reading stats (action "1") and user actions (action "2") are built as JSON,
 * encrypted by DesCipher in postReportV2, and handed to ThreadUtils.execute. Crash reports and the
 * update check run on the calling thread. A random device id is created once and kept in the
 * "device_id" preference, which every reporter shares. Most of the short methods are aliases that
 * forward to these paths.
 */
package analytics;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.net.PayRecord;
import app.storage.ConfigPreferences;
import app.thread.ThreadUtils;
import app.util.DesCipher;
import app.note.DeviceUtils;
import app.note.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用来做一些网络上报的工具类
 */
public abstract class ApiClient {


    /**
     * 上报阅读数据
     */
    public static void reportReadingStats(String bookKey, int startPage, int endPage, int readTime, int swipeCount, int vertical) {
        // Reuses the stored device id. When none is stored, it makes a random UUID with its dashes
        // removed (32 hex characters) and persists it, so later reports carry the same id.
        String deviceId = ConfigPreferences.getPreference("device_id");
        if (StringUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
            ConfigPreferences.putPreference("device_id", deviceId);
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("deviceId", deviceId);
            obj.put("brand", DeviceUtils.getBrand());
            obj.put("model", DeviceUtils.getModel());
            obj.put("osVersion", Build.VERSION.RELEASE);
            obj.put("appVersion", DeviceUtils.getVersionCode() + "");
            obj.put("bookName", bookKey);
            obj.put("pageStart", startPage);
            obj.put("pageEnd", endPage);
            obj.put("pageCount", swipeCount);
            obj.put("readTime", readTime);
            obj.put("readMode", vertical);
            // Action code "1" marks reading statistics. The post itself is handed to
            // ThreadUtils.execute instead of being run here.
            submitReportAsync("1", obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void submitReportAsync(final String reportType, final JSONObject obj) {
        ThreadUtils.execute(() -> postReportV2(obj, reportType));
    }

    /**
     * Posts plain form fields without encryption on the caller's thread. It ignores the HTTP
     * response and returns success whatever the status is.
     */
    public static Result reportCrash(String msg) {
        Map map = new HashMap();
        // The three parts are joined with ":::", giving brand:::model:::serial.
        map.put("phoneInfo", DeviceUtils.getBrand() + ":::" + DeviceUtils.getModel() + ":::" + DeviceUtils.getSerial());
        map.put("osVersion", Build.VERSION.RELEASE);
        map.put("appVersion", DeviceUtils.getVersionCode() + "");
        map.put("msg", "小白PDF阅读器崩溃了:" + msg);
        map.put("logLevel", "0");
        HttpUtil.postWithParams("http://service.example/log/report", map);
        return Result.success(null);
    }

    /**
     * 使用HTTPClient上报，不能在UI线程中执行
     */
    public static void postReportV2(JSONObject obj, String reportType) {
        try {
            // The whole JSON payload becomes the single "data" field. Any failure, whether in
            // encryption or in the post, is only printed, so a lost report is not retried.
            String data = DesCipher.encryptDefault(obj.toString());
            Map<String, String> map = new HashMap<>();
            map.put("action", reportType);
            map.put("data", data);
            map.put("version", DeviceUtils.getVersionCode() + "");
            HttpUtil.postWithParams("http://service.example/reportV2/reportData", map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void reportSimpleAction(String action) {
        reportAction(action, null);
    }


    /**
     * Shares the device-id rule with reportReadingStats.
     */
    public static void reportAction(String action, String content) {
        try {
            String deviceId = ConfigPreferences.getPreference("device_id");
            if (StringUtils.isEmpty(deviceId)) {
                deviceId = UUID.randomUUID().toString().replace("-", "");
                ConfigPreferences.putPreference("device_id", deviceId);
            }
            JSONObject obj = new JSONObject();
            obj.put("deviceId", deviceId);
            obj.put("deviceName", DeviceUtils.getBrand() + "::" + DeviceUtils.getModel());
            obj.put("osVersion", Build.VERSION.RELEASE);
            obj.put("appVersion", DeviceUtils.getVersionCode() + "");
            obj.put("action", action);
            // A null or empty content leaves the "content" key out altogether.
            if (StringUtils.isNotEmpty(content)) {
                obj.put("content", content);
            }
            // Action code "2" marks user actions, as opposed to the reading stats sent with "1".
            submitReportAsync("2", obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Result fetchUpdateInfo() {
        HttpResponse response = HttpUtil.get("http://service.example/apk/version");
        // Only a 200 response is parsed; any other status gives an error Result with no message.
        if (response.getStatusCode() == 200) {
            try {
                // getBodyText() caches the text, so the second call below reuses it instead of
                // reading the already-consumed stream again. The text is stored only after parsing
                // succeeds.
                PayRecord updateInfo = parseUpdateInfo(response.getBodyText());
                // Kept for UpdateManager.isUpdateAvailableCached.
                ConfigPreferences.putPreference("APP_VERSION", response.getBodyText());
                return Result.success(updateInfo);
            } catch (Exception e) {
                e.printStackTrace();
                // A missing required key or bad JSON ends up here and returns an error carrying
                // the parser's message.
                return Result.error(e.getMessage());
            }
        }
        return Result.error();
    }

    /**
     * The version record: id is the version code, label the description, name the version name,
     * value the download URL.
     */
    public static PayRecord parseUpdateInfo(String versionText) throws JSONException {
                // getString and getInt throw when url, version, versionName or description is
                // missing, so one absent field fails the whole parse. "type" is optional and is
                // left unset when absent.
                JSONObject jsonObject = new JSONObject(versionText);
                PayRecord updateInfo = new PayRecord();
                updateInfo.setValue(jsonObject.getString("url"));
                updateInfo.setId(jsonObject.getInt("version"));
                updateInfo.setName(jsonObject.getString("versionName"));
                updateInfo.setLabel(jsonObject.getString("description"));
                if (jsonObject.has("type")) {
                    updateInfo.setType(jsonObject.getInt("type"));
                }
                return updateInfo;
    }

    public static Result checkUpdate() {
        return fetchUpdateInfo();
    }

    /**
     * Uses the same create-once rule as the reporters, so this returns the id that reports carry.
     */
    public static String getDeviceId() {
        String deviceId = ConfigPreferences.getPreference("device_id");
        if (StringUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
            ConfigPreferences.putPreference("device_id", deviceId);
        }
        return deviceId;
    }

    /**
     * The single-argument overload goes through reportSimpleAction, which ends in
     * reportAction(action, null).
     */
    public static void reportAction(String action) {
        reportSimpleAction(action);
    }

    public static void reportActionWithContent(String action, String content) {
        reportAction(action, content);
    }

    public static void reportReadProgress(String bookKey, int startPage, int endPage, int readTime, int swipeCount, int vertical) {
        reportReadingStats(bookKey, startPage, endPage, readTime, swipeCount, vertical);
    }

    public static void log(String action) {
        reportSimpleAction(action);
    }

    public static void logEvent(String action) {
        reportSimpleAction(action);
    }

    public static void trackEvent(String action) {
        reportSimpleAction(action);
    }

    public static void logError(String msg) {
        reportCrash(msg);
    }
}
