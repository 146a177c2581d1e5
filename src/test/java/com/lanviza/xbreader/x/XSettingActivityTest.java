/*
 * Checks that XSettingActivity stores its switches and that ReaderSettings, rebuilt from storage
 * with its process-wide cache cleared, reads them back. Two switches are flipped from their
 * defaults, the screen finishes, and a fresh settings object is compared against them along with
 * the result code the screen set.
 */
package com.lanviza.xbreader.x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Switch;

import com.lanviza.xbreader.R;

import app.reader.selection.ReaderSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XSettingActivityTest {

    @Test
    public void switchesAreStoredAndReadBackAfterRestart() {
        // Clears the cache left by earlier tests so the screen starts from the stored defaults.
        ReaderSettings.instance = null;
        XSettingActivity activity = Robolectric.setupActivity(XSettingActivity.class);
        Switch hideStatusBar = activity.findViewById(R.id.x5);
        Switch clock = activity.findViewById(R.id.y5);
        // By default the status bar is not hidden and the clock is shown.
        assertFalse(hideStatusBar.isChecked());
        assertTrue(clock.isChecked());

        hideStatusBar.setChecked(true);
        clock.setChecked(false);
        activity.finish();

        // A new process starts with no cached settings and reads the stored JSON.
        ReaderSettings.instance = null;
        ReaderSettings read = ReaderSettings.getInstance();
        // The cached settings are process-wide: later tests read their own stored defaults.
        ReaderSettings.instance = null;
        // The object read earlier keeps its values though the cache was cleared again above.
        assertTrue(read.getHideStatusBar());
        assertFalse(read.getShowClock());
        // The battery setting, left alone, keeps its default.
        assertTrue(read.getShowBattery());
        // The screen sets result code 1 when it finishes.
        assertEquals(1, shadowOf(activity).getResultCode());
    }
}
