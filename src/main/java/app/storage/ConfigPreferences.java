/*
 * Reads and writes string values in the private SharedPreferences file "config", reached through
 * the context stored in AppPaths. Numbers are stored as their toString text and parsed back with
 * Integer.parseInt. Writes use apply, so the in-memory values change at once while the disk write
 * happens asynchronously.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

import app.note.StringUtils;

public abstract class ConfigPreferences {

    public static String getPreference(String key) {
        return getPreferenceOrDefault(key, null);
    }

    public static String getPreferenceOrDefault(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    /**
     * A missing key parses "0" and returns 0. Text that is not an integer, such as "1.5" stored
     * from a Double, throws NumberFormatException.
     */
    public static int getIntPreference(String key) {
        return Integer.parseInt(getPreferenceOrDefault(key, "0"));
    }

    public static int getIntPreferenceOrDefault(String key, int defaultValue) {
        // A value that StringUtils.isEmpty accepts returns the default instead of reaching
        // parseInt.
        String val = getPreference(key);
        if ( StringUtils.isEmpty(val)) {
            return defaultValue;
        }
       return Integer.parseInt(val);
    }

    public static void delete(String key) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.remove(key);
        editor.apply();
    }

    public static SharedPreferences getPreferences() {
        Context context = AppPaths.getContext();
        return context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public static void putNumberPreference(String key, Number value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(key, value.toString());
        editor.apply();
    }

    public static void putPreference(String key, String value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void clearOpenFirst(String namespace) {
        // Stored as the text "0" or "1" under "open_first_" + namespace, so getIntPreference reads
        // it back as 0 or 1.
        putPreference("open_first_" + namespace, "0");
    }

    public static void setOpenFirst(String namespace) {
        putPreference("open_first_" + namespace, "1");
    }
}
