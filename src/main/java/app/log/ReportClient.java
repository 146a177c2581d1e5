package app.log;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.base.PrefsUtils;
import app.model.UpdateInfo;
import app.thread.ThreadUtils;
import app.util.DesCipher;
import app.util.DeviceInfo;
import app.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用来做一些网络上报的工具类
 */
public abstract class ReportClient {


    /**
     * 上报阅读数据
     */
    public static void reportReadingStats(String bookKey, int startPage, int endPage, int readTime, int swipeCount, int vertical) {
        String deviceId = PrefsUtils.getStringOrNull("device_id");
        if (StringUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
            PrefsUtils.putString("device_id", deviceId);
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("deviceId", deviceId);
            obj.put("brand", DeviceInfo.getBrand());
            obj.put("model", DeviceInfo.getModel());
            obj.put("osVersion", Build.VERSION.RELEASE);
            obj.put("appVersion", DeviceInfo.getAppVersion() + "");
            obj.put("bookName", bookKey);
            obj.put("pageStart", startPage);
            obj.put("pageEnd", endPage);
            obj.put("pageCount", swipeCount);
            obj.put("readTime", readTime);
            obj.put("readMode", vertical);
            submitReportAsync("1", obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void submitReportAsync(final String reportType, final JSONObject obj) {
        ThreadUtils.execute(() -> postReportV2(obj, reportType));
    }

    public static Result reportCrash(String msg) {
        Map map = new HashMap();
        map.put("phoneInfo", DeviceInfo.getBrand() + ":::" + DeviceInfo.getModel() + ":::" + DeviceInfo.getSerial());
        map.put("osVersion", Build.VERSION.RELEASE);
        map.put("appVersion", DeviceInfo.getAppVersion() + "");
        map.put("msg", "小白PDF阅读器崩溃了:" + msg);
        map.put("logLevel", "0");
        HttpUtils.post("http://service.example/log/report", map);
        return Result.success(null);
    }

    /**
     * 使用HTTPClient上报，不能在UI线程中执行
     */
    public static void postReportV2(JSONObject obj, String reportType) {
        try {
            String data = DesCipher.encryptDefault(obj.toString());
            Map<String, String> map = new HashMap<>();
            map.put("action", reportType);
            map.put("data", data);
            map.put("version", DeviceInfo.getAppVersion() + "");
            HttpUtils.post("http://service.example/reportV2/reportData", map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void reportSimpleAction(String action) {
        reportAction(action, null);
    }


    public static void reportAction(String action, String content) {
        try {
            String deviceId = PrefsUtils.getStringOrNull("device_id");
            if (StringUtils.isEmpty(deviceId)) {
                deviceId = UUID.randomUUID().toString().replace("-", "");
                PrefsUtils.putString("device_id", deviceId);
            }
            JSONObject obj = new JSONObject();
            obj.put("deviceId", deviceId);
            obj.put("deviceName", DeviceInfo.getBrand() + "::" + DeviceInfo.getModel());
            obj.put("osVersion", Build.VERSION.RELEASE);
            obj.put("appVersion", DeviceInfo.getAppVersion() + "");
            obj.put("action", action);
            if (StringUtils.isNotEmpty(content)) {
                obj.put("content", content);
            }
            submitReportAsync("2", obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Result fetchUpdateInfo() {
        Response response = HttpUtils.get("http://service.example/apk/version");
        if (response.getStatusCode() == 200) {
            try {
                JSONObject jsonObject = response.getJson();
                UpdateInfo updateInfo = new UpdateInfo();
                updateInfo.setUrl(jsonObject.getString("url"));
                updateInfo.setVersionCode(jsonObject.getInt("version"));
                updateInfo.setVersionName(jsonObject.getString("versionName"));
                updateInfo.setDescription(jsonObject.getString("description"));
                if (jsonObject.has("type")) {
                    updateInfo.setType(jsonObject.getInt("type"));
                }
                return Result.success(updateInfo);
            } catch (Exception e) {
                e.printStackTrace();
                return Result.error(e.getMessage());
            }
        }
        return Result.error();
    }
}
