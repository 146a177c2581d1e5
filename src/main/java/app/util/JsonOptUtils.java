/*
 * Lookups on an org.json JSONObject that return a default when a key is absent.
 */
package app.util;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonOptUtils {
	
	public static float optFloat(JSONObject jobj, String name) throws JSONException {
    	// Only absence is defaulted: a present key whose value cannot be converted still throws
    	// JSONException from the get call, unlike JSONObject's own opt methods.
    	if (jobj.has(name)) {
    		return (float) jobj.getDouble(name);
    	}
    	return 0F;
    }
    
    public static float optFloatOr(JSONObject jobj, String name, float defaultValue) throws JSONException {
    	if (jobj.has(name)) {
    		return (float) jobj.getDouble(name);
    	}
    	return defaultValue;
    }
    
    public static int optInt(JSONObject jobj, String name) throws JSONException {
    	if (jobj.has(name)) {
    		return jobj.getInt(name);
    	}
    	return 0;
    }
    
    public static int optIntOr(JSONObject jobj, String name, int defaultValue) throws JSONException {
    	if (jobj.has(name)) {
    		return jobj.getInt(name);
    	}
    	return defaultValue;
    }

    /**
     * An absent key yields the current time in milliseconds, so two reads of the same object can
     * differ.
     */
    public static long optTimestamp(JSONObject jobj, String name) throws JSONException {
        if (jobj.has(name)) {
            return jobj.getLong(name);
        }
        return System.currentTimeMillis();
    }

    public static long optLongOr(JSONObject jobj, String name, long defaultValue) throws JSONException {
    	if (jobj.has(name)) {
    		return jobj.getLong(name);
    	}
    	return defaultValue;
    }
    
    public static String optString(JSONObject jobj, String name) throws JSONException {
    	if (jobj.has(name)) {
    		return jobj.getString(name);
    	}
    	// An absent key gives null, not an empty string.
    	return null;
    }
}
