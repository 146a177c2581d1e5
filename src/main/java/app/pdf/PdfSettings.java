/*
 * Stores five on/off PDF options as one JSON string in preferences under "pdf_setting". load and
 * save read and write that string under a lock on the class, and fromJson and toJson convert it.
 * Each flag is encoded inverted: true is written as 0 and false as 1.
 */
package app.pdf;

import app.note.JsonUtils;
import app.note.StringUtils;
import app.storage.ConfigPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class PdfSettings {
    public boolean optionOne = true;
    public boolean optionTwo = false;
    public boolean optionThree = true;
    public boolean optionFour = true;
    public boolean optionFive = true;

    /**
     * A key that is absent reads as 1 and so yields false, whatever the field's declared default.
     * If the string is not valid JSON, all five fields keep their declared defaults.
     */
    public static PdfSettings fromJson(String json) {
        PdfSettings setting = new PdfSettings();
        try {
            JSONObject object = new JSONObject(json);
            // Example: {"1":0} gives optionOne true and, with the other keys absent, false for the
            // other four.
            setting.optionOne = (JsonUtils.getIntOrDefault(object, "1", 1) == 0);
            setting.optionTwo = (JsonUtils.getIntOrDefault(object, "2", 1) == 0);
            setting.optionThree = (JsonUtils.getIntOrDefault(object, "3", 1) == 0);
            setting.optionFour = (JsonUtils.getIntOrDefault(object, "4", 1) == 0);
            setting.optionFive = (JsonUtils.getIntOrDefault(object, "5", 1) == 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return setting;
    }

    public static PdfSettings load() {
        synchronized (PdfSettings.class) {
            String json = ConfigPreferences.getPreferenceOrDefault("pdf_setting", "");
            // An empty or missing preference falls back to a fresh object with the declared
            // defaults. This includes the "" that toJson returns on failure.
            if (!StringUtils.isEmpty(json)) {
                return PdfSettings.fromJson(json);
            } else {
                return new PdfSettings();
            }
        }
    }

    /**
     * Serializes its argument, not this; save passes this. Example: optionTwo false and the rest
     * true gives {"1":0,"2":1,"3":0,"4":0,"5":0}.
     */
    public final String toJson(PdfSettings setting) {
        JSONObject object = new JSONObject();
        try {
            object.put("1", (setting.optionOne ? 0 : 1));
            object.put("2", (setting.optionTwo ? 0 : 1));
            object.put("3", (setting.optionThree ? 0 : 1));
            object.put("4", (setting.optionFour ? 0 : 1));
            object.put("5", (setting.optionFive ? 0 : 1));
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public boolean getOptionFour() {
        return optionFour;
    }

    public boolean getOptionFive() {
        return optionFive;
    }

    public boolean getOptionTwo() {
        return optionTwo;
    }

    public boolean getOptionThree() {
        return optionThree;
    }

    public boolean getOptionOne() {
        return optionOne;
    }

    public void save() {
        synchronized (PdfSettings.class) {
            ConfigPreferences.putPreference("pdf_setting", toJson(this));
        }
    }

    public void setOptionFour(boolean optionFour) {
        this.optionFour = optionFour;
    }

    public void setOptionFive(boolean optionFive) {
        this.optionFive = optionFive;
    }

    public void setOptionTwo(boolean optionTwo) {
        this.optionTwo = optionTwo;
    }

    public void setOptionThree(boolean optionThree) {
        this.optionThree = optionThree;
    }

    public void setOptionOne(boolean optionOne) {
        this.optionOne = optionOne;
    }
}
