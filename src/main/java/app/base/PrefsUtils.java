/*
 * Stores every value, numbers included, as a string in the private shared preferences file named
 * config, reached through AppEnvironment's context; each write commits synchronously before
 * returning.
 */
package app.base;

import android.app.Activity;
import android.content.SharedPreferences;

import app.note.StringUtils;

public abstract class PrefsUtils {
    public static String getString(String key, String default_value) {
        return getPrefs().getString(key, default_value);
    }

    /**
     * Both first-open helpers prefix the key with open_first_, so key a is stored under
     * open_first_a as 0 or 1.
     */
    public static void clearFirstOpen(String key) {
        putString("open_first_" + key, "0");
    }

    public static void markFirstOpen(String key) {
        putString("open_first_" + key, "1");
    }


    public static void putString(String key, String value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String getStringOrNull(String key) {
        return getString(key, null);
    }

    /**
     * A missing key reads as 0; a stored value that is not a whole number, such as 1.5 written by
     * putNumber, makes parseInt throw.
     */
    public static int getInt(String key) {
        return Integer.parseInt(getString(key, "0"));
    }

    public static int getIntOrDefault(String key, final int defaultValue) {
        final String value = getStringOrNull(key);
        if (StringUtils.isEmpty(value)) {
            return defaultValue;
        }
        return Integer.parseInt(value);
    }


    public static void putNumber(String key, Number number) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, number.toString());
        editor.commit();
    }

    public static void remove(String key) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.remove(key);
        editor.commit();
    }

    public static SharedPreferences getPrefs() {
        return AppEnvironment.getContext().getSharedPreferences("config", Activity.MODE_PRIVATE);
    }
}
