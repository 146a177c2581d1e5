/*
 * Checks how ConfigPreferences stores numbers as text and treats empty or missing values. It also
 * checks that AppConfig.save writes the ink screen settings under the keys read through PrefsUtils
 * and ConfigPreferences.
 */
package app.storage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.base.PrefsUtils;
import config.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class ConfigPreferencesTest {

    @Test
    public void intValuesAreStoredAsTextAndMissingOrEmptyGiveTheDefault() {
        assertEquals(5, ConfigPreferences.getIntPreferenceOrDefault("READER_PAGE_NO1", 5));
        // An empty string counts as missing and gives the default.
        ConfigPreferences.putPreference("READER_PAGE_NO1", "");
        assertEquals(5, ConfigPreferences.getIntPreferenceOrDefault("READER_PAGE_NO1", 5));

        // Numbers are stored as their decimal text, "12" here.
        ConfigPreferences.putNumberPreference("READER_PAGE_NO1", 12);
        assertEquals("12", ConfigPreferences.getPreference("READER_PAGE_NO1"));
        assertEquals(12, ConfigPreferences.getIntPreference("READER_PAGE_NO1"));

        ConfigPreferences.delete("READER_PAGE_NO1");
        // After delete, getIntPreference without a default returns 0.
        assertEquals(0, ConfigPreferences.getIntPreference("READER_PAGE_NO1"));
    }

    @Test
    public void inkScreenSettingsAreSavedUnderTheKeysTheReaderReads() {
        AppConfig config = AppConfig.getInstance();
        config.setInkScreenEnabled(true);
        config.setRefreshMode(2);
        config.setOption(3);
        AppConfig.save();

        // The enabled flag is saved as the int 1, the refresh mode as an int, and the option as
        // text.
        assertEquals(1, PrefsUtils.getIntOrDefault("INK_SCREEN_OPEN_KEY", 0));
        assertEquals(2, PrefsUtils.getIntOrDefault("INK_SCREEN_SLIDE_KEY", 0));
        assertEquals("3", ConfigPreferences.getPreference("SCREEN_TIMEOUT_OPTION"));
        // AppConfig is a process-wide singleton: leave it as other tests expect it.
        config.setInkScreenEnabled(false);
        config.setRefreshMode(0);
        config.setOption(1);
    }
}
