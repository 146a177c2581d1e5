/*
 * Holds the reader's display preferences (text size, spacing, margins, page-flip and indent modes,
 * status-bar items, and separate light and dark colour sets) as one process-wide instance,
 * persisted as a JSON string under the preference key "x_setting". getInstance loads it lazily on
 * first use, saveSettings writes the current instance back, and toJson and fromJson map each field
 * to a one-character key. Booleans are stored inverted, 0 for true and 1 for false, and both
 * methods must keep the same key-to-field mapping for a save and load to restore the same values.
 */
package app.reader.selection;

import app.storage.ConfigPreferences;

import app.note.StringUtils;

import app.note.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ReaderSettings
{
	/**
	 * Cached singleton; it stays null until getInstance runs, and saveSettings does nothing while
	 * it is null.
	 */
	public static ReaderSettings instance;
	/**
	 * Returns the cached instance without locking once it is set; otherwise reads the stored
	 * string under the class lock and uses plain defaults when nothing is stored, fromJson
	 * otherwise.
	 */
	public static ReaderSettings getInstance()
	{
		if (instance != null)
			return instance;
		synchronized (ReaderSettings.class) {
			String json = ConfigPreferences.getPreferenceOrDefault("x_setting", "");
			if (StringUtils.isEmpty(json))
				instance = new ReaderSettings();
			else
				instance = ReaderSettings.fromJson(json);
			return instance;
		}
	}
	
	public static void saveSettings()
	{
		if (instance == null)
			return;
		synchronized(ReaderSettings.class) {
			ConfigPreferences.putPreference("x_setting", ReaderSettings.toJson(instance));
		}
	}
	
	public ReaderSettings() { }
	
	/**
	 * Writes every persisted field. On JSONException it returns an empty string, which getInstance
	 * later treats as nothing stored, so saving that result brings back the defaults on the next
	 * load.
	 */
	public static String toJson(ReaderSettings setting)
	{
		JSONObject json = new JSONObject();
		try {
			json.put("1", setting.getTextSize());
			// Inverted flag: a hidden status bar is written as 0 and a shown one as 1; fromJson
			// compares against 0 to undo this, and the clock, battery and page-number flags follow
			// the same rule.
			json.put("2", setting.getHideStatusBar() ? 0 : 1);
			json.put("3", setting.getLineSpacing());
			json.put("4", setting.getFlipMode());
			json.put("5", setting.getMarginX());
			json.put("6", setting.lightBackgroundColor);
			json.put("7", setting.lightTextColor);
			json.put("8", setting.lightIconColor);
			json.put("9", setting.getIndentMode());
			json.put("a", setting.getShowClock() ? 0 : 1);
			json.put("b", setting.getShowBattery() ? 0 : 1);
			json.put("c", setting.getShowPageNumber() ? 0 : 1);
			json.put("d", setting.darkBackgroundColor);
			json.put("e", setting.darkTextColor);
			json.put("f", setting.darkIconColor);
			return json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Starts from the field initializers, then overwrites each field from its key, using the
	 * default given here when a key is missing; these defaults can differ from the initializers
	 * (text size 30 here versus 20 on the field). If the string does not parse, the exception is
	 * caught before any field is set, so the result keeps the initializer values.
	 */
	public static ReaderSettings fromJson(String s)
	{
		ReaderSettings setting = new ReaderSettings();
		try {
			JSONObject json = new JSONObject(s);
			// Assigned directly because there is no setter for text size.
			setting.textSize = JsonUtils.getIntOrDefault(json, "1", 30);
			setting.setHideStatusBar(JsonUtils.getIntOrDefault(json, "2", 1) == 0);
			setting.setLineSpacing(JsonUtils.getIntOrDefault(json, "3", 20));
			setting.setFlipMode(JsonUtils.getIntOrDefault(json, "4", 0));
			setting.setMarginX(JsonUtils.getIntOrDefault(json, "5", 20));
			setting.lightBackgroundColor = JsonUtils.getIntOrDefault(json, "6", 0xffffff);
			setting.lightTextColor = JsonUtils.getIntOrDefault(json, "7", 0);
			setting.lightIconColor = JsonUtils.getIntOrDefault(json, "8", 0x88898e);
			setting.setIndentMode(JsonUtils.getIntOrDefault(json, "9", 0));
			setting.setShowClock(JsonUtils.getIntOrDefault(json, "a", 0) == 0);
			setting.setShowBattery(JsonUtils.getIntOrDefault(json, "b", 0) == 0);
			setting.setShowPageNumber(JsonUtils.getIntOrDefault(json, "c", 0) == 0);
			setting.darkBackgroundColor = JsonUtils.getIntOrDefault(json, "d", 0xff000000);
			setting.darkTextColor = JsonUtils.getIntOrDefault(json, "e", 0x88898e);
			setting.darkIconColor = JsonUtils.getIntOrDefault(json, "f", 0xb2b2b2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return setting;
	}
	
	public int textSize = 20;

	public int getTextSize()
	{
		return this.textSize;
	}

	public int getMarginX()
	{
		return marginX;
	}

	public void setMarginX(int marginX)
	{
		this.marginX = marginX;
	}

	/**
	 * The colour getters pick the dark or light set from the caller's flag; the settings
	 * themselves do not record which mode is active.
	 */
	public int getTextColor(boolean dark)
	{
		return dark ? darkTextColor : lightTextColor;
	}

	public int getBackgroundColor(boolean dark)
	{
		return dark ? darkBackgroundColor : lightBackgroundColor;
	}
	
	public int getIconColor(boolean dark)
	{
		return dark ? darkIconColor : lightIconColor;
	}

	public int getIndentMode()
	{
		return indentMode;
	}

	public void setIndentMode(int indentMode)
	{
		this.indentMode = indentMode;
	}
	
	public int getLineSpacing()
	{
		return lineSpacing;
	}
	
	public void setLineSpacing(int lineSpacing)
	{
		this.lineSpacing = lineSpacing;
	}
	
	public int getFlipMode()
	{
		return flipMode;
	}
	
	public void setFlipMode(int flipMode)
	{
		this.flipMode = flipMode;
	}
	
	public boolean getShowClock()
	{
		return showClock;
	}
	
	public boolean getShowBattery()
	{
		return showBattery;
	}
	
	public boolean getShowPageNumber()
	{
		return showPageNumber;
	}
	
	public boolean getHideStatusBar()
	{
		return hideStatusBar;
	}
	
	public void setShowClock(boolean showClock)
	{
		this.showClock = showClock;
	}
	
	public void setShowBattery(boolean showBattery)
	{
		this.showBattery = showBattery;
	}
	
	public void setShowPageNumber(boolean showPageNumber)
	{
		this.showPageNumber = showPageNumber;
	}
	
	public void setHideStatusBar(boolean hideStatusBar)
	{
		this.hideStatusBar = hideStatusBar;
	}

	public void setDarkTextColor(int color) { this.darkTextColor = color; }

	public void setDarkBackgroundColor(int color) { this.darkBackgroundColor = color; }

	public void setLightTextColor(int color) { this.lightTextColor = color; }

	public void setLightBackgroundColor(int color) { this.lightBackgroundColor = color; }

	public void setDarkIconColor(int color) { this.darkIconColor = color; }

	public void setLightIconColor(int color) { this.lightIconColor = color; }

	public int lightBackgroundColor = 0xfff6f5f3;
	public int darkBackgroundColor = 0xff000000;
	public int lightTextColor = 0x000000;
	public int darkTextColor = 0xff959595;
	public int lightIconColor = 0x88898e;
	public int darkIconColor = 0xb2b2b2;

	
	public int marginX = 20;
	public int lineSpacing = 21;
	public int flipMode = 0;
	public int indentMode = 0;
	
	public boolean showClock = true;
	public boolean showBattery = true;
	public boolean showPageNumber = true;
	public boolean hideStatusBar = false;
}
