/*
 * Runs the first start the way a device would. It checks the Application class from the manifest,
 * accepts the splash activity's consent dialog, and builds MainActivity from the intent that the
 * splash started. Each click and setup is followed by idling the main looper, so posted work runs
 * before the checks.
 */
package com.lanviza.xbreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanviza.xbreader.ad.SplashActivity;
import com.lanviza.xbreader.base.XBReaderApplication;

import app.storage.ConfigPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The program's start: the Application from the manifest, the launcher splash with its consent
 * dialog, and the main screen on its home tab.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void consentOnFirstStartOpensHomeTab() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof XBReaderApplication);
        // The Application's startup must have set the static wxApi field.
        assertNotNull(XBReaderApplication.wxApi);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The consent dialog is shown during setup, so it is the latest dialog right after it.
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Accepting stores "1" under "agreement"; "0" is only the fallback when nothing is stored.
        assertEquals("1", ConfigPreferences.getPreferenceOrDefault("agreement", "0"));
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The splash finishes itself and starts MainActivity.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        BottomNavigationView nav = main.findViewById(R.id.nav_view);
        // The bottom navigation has the home tab selected, and the activity's homeFragment and
        // currentTab agree with it.
        assertEquals(R.id.navigation_home, nav.getSelectedItemId());
        assertNotNull(main.homeFragment);
        assertEquals(R.id.navigation_home, main.currentTab);
    }
}
