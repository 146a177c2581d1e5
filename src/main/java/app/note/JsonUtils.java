/*
 * Reads typed values from an org.json JSONObject and substitutes a default when the key is absent.
 * has() is checked first, so only a missing key falls back. A present key whose value cannot be
 * converted still makes the getter throw JSONException.
 */
package app.note;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonUtils {
    public static float getFloat(JSONObject jsonObject, String key) throws JSONException {
        if (jsonObject.has(key)) {
            // Narrowing the double to float drops any precision a float cannot hold.
            return (float) jsonObject.getDouble(key);
        }
        return 0.0f;
    }

    public static float getFloatOrDefault(JSONObject jsonObject, String key, float defaultValue) throws JSONException {
        if (jsonObject.has(key)) {
            return (float) jsonObject.getDouble(key);
        }
        return defaultValue;
    }

    public static int getInt(JSONObject jsonObject, String key) throws JSONException {
        if (jsonObject.has(key)) {
            return jsonObject.getInt(key);
        }
        return 0;
    }

    public static int getIntOrDefault(JSONObject jsonObject, String key, int defaultValue) throws JSONException {
        int value = jsonObject.has(key) ? jsonObject.getInt(key) : defaultValue;
        return value;
    }

    public static long getLongOrNow(JSONObject jsonObject, String key) throws JSONException {
        // The fallback is the time of this call, so a missing key yields a different value on each
        // read.
        return jsonObject.has(key) ? jsonObject.getLong(key) : System.currentTimeMillis();
    }

    public static long getLongOrDefault(JSONObject jsonObject, String key, long defaultValue) throws JSONException {
        return jsonObject.has(key) ? jsonObject.getLong(key) : defaultValue;
    }

    public static String getString(JSONObject jsonObject, String key) throws JSONException {
        if (jsonObject.has(key)) {
            return jsonObject.getString(key);
        }
        // An absent key gives null, not an empty string.
        return null;
    }
}
