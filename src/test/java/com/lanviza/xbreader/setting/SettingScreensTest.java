/*
 * Checks several settings screens against the stores they write. PDF switches go to PdfSettings,
 * and the theme switches go to AppConfig and AppCompat's default night mode. Ink-screen choices go
 * to ConfigPreferences, and logout goes to UserManager with an EventBus event. A font picked
 * through a documents provider goes to the typeface directory and TypefaceRepository. After each
 * test the process-wide theme state is reset, and the font test removes the font it added.
 */
package com.lanviza.xbreader.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatDelegate;

import com.lanviza.xbreader.R;

import account.UserChangedEvent;
import account.UserManager;

import app.net.AccountApi;
import app.pdf.PdfSettings;
import app.storage.AppPaths;
import app.storage.ConfigPreferences;

import config.AppConfig;
import config.TypefaceItem;
import config.TypefaceRepository;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import xbserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {

    /** AppConfig and the night mode are process-wide: leave them as the other tests expect them. */
    @After
    public void restoreAppConfig() {
        AppConfig config = AppConfig.getInstance();
        config.setFollowSystem(true);
        config.setDarkTheme(false);
        config.setInkScreenEnabled(false);
        config.setRefreshMode(0);
        // The default night mode is static in AppCompatDelegate, so the dark-theme test's
        // MODE_NIGHT_YES would otherwise carry into later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void pdfSwitchesAreSavedToPdfSettings() {
        PdfSettingActivity activity = Robolectric.setupActivity(PdfSettingActivity.class);
        Switch first = activity.findViewById(R.id.pdf_option_switch_1);
        Switch second = activity.findViewById(R.id.pdf_option_switch_2);
        // The starting state is first on and second off, so both changes below are real changes.
        assertTrue(first.isChecked());
        assertFalse(second.isChecked());

        // There is no save step. The switches must write at once, because the settings are loaded
        // right after with the screen still open.
        first.setChecked(false);
        second.setChecked(true);

        PdfSettings saved = PdfSettings.load();
        assertFalse(saved.getOptionOne());
        assertTrue(saved.getOptionTwo());
        // The third option is not touched and must still read true.
        assertTrue(saved.getOptionThree());
    }

    @Test
    public void darkThemeSwitchTurnsNightModeOnAndDayThemeOff() {
        // Set before the screen opens, so the day switch starts checked and the dark switch starts
        // unchecked.
        AppConfig.getInstance().setFollowSystem(false);
        AppConfig.getInstance().setDarkTheme(false);
        ThemeSettingActivity activity = Robolectric.setupActivity(ThemeSettingActivity.class);
        Switch day = activity.findViewById(R.id.day_theme_switch);
        Switch dark = activity.findViewById(R.id.dark_theme_switch);
        assertTrue(day.isChecked());

        dark.setChecked(true);

        // Turning the dark theme on must clear the day switch too.
        assertFalse(day.isChecked());
        assertTrue(AppConfig.getInstance().isDarkTheme());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void inkScreenChoicesAreSavedUnderTheKeysTheReaderReads() {
        InkScreenSettingActivity activity = Robolectric.setupActivity(InkScreenSettingActivity.class);

        ((Switch) activity.findViewById(R.id.ink_screen_switch)).setChecked(true);
        ((RadioButton) activity.findViewById(R.id.refresh_mode_option_3)).setChecked(true);

        // Both values are read with 0 as the default, so a value saved under any other key fails
        // the check.
        assertEquals(1, ConfigPreferences.getIntPreferenceOrDefault("INK_SCREEN_OPEN_KEY", 0));
        assertEquals(2, ConfigPreferences.getIntPreferenceOrDefault("INK_SCREEN_SLIDE_KEY", 0));
    }

    @Test
    public void confirmedLogoutEndsSessionAndTellsListeners() throws Exception {
        // Signed in on the server, so the start's refresh of the session keeps it.
        AppServer.start();
        // Signs in against the local server before the screen starts.
        AccountApi.requestRegisterLogin("13900000009", "123456");
        UserChangedListener listener = new UserChangedListener();
        // Registered before the screen opens, so the listener counts the event the logout posts.
        EventBus.getDefault().register(listener);
        SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);

        activity.findViewById(R.id.logout_item).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the logout posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        // Unregistered before the assertions, so a failed assertion does not leave the listener on
        // the default bus.
        EventBus.getDefault().unregister(listener);
        assertFalse(UserManager.getInstance().isLoggedIn());
        // Exactly one event: a second post would also fail the test.
        assertEquals(1, listener.events);
        assertTrue(activity.isFinishing());
    }

    public static class UserChangedListener {
        int events;

        @Subscribe
        public void onUserChanged(UserChangedEvent event) {
            events++;
        }
    }
    /** A font picked from a documents provider, whose uri ends in an id, is imported under its own name. */
    @Test
    public void fontPickedFromADocumentsProviderIsImportedUnderItsName() throws Exception {
        // The provider serves the file named by the uri's last path segment, "42", and these four
        // bytes are its content.
        Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "42").toPath(), new byte[]{0, 1, 0, 0});
        // Registers PickedFonts under the "picked.fonts" authority, so the content uri fed below
        // resolves to it.
        Robolectric.setupContentProvider(PickedFonts.class, "picked.fonts");
        TypefaceSettingActivity activity = Robolectric.setupActivity(TypefaceSettingActivity.class);
        activity.findViewById(R.id.g).performClick();
        // The intent the g click started is answered through receiveResult, as if the user had
        // picked the uri.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The uri ends in an id rather than a file name, so the font's name must come from the
        // provider's display name.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked.fonts/document/42")));
        List<TypefaceItem> fonts = TypefaceRepository.getInstance().getTypefaces();
        // The size is taken before confirming, and the loop below relies on fonts being the
        // repository's own list, which grows when the font is added.
        int before = fonts.size();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The import thread writes the file first and adds the font to the repository after it.
        for (int i = 0; i < 250 && fonts.size() == before; i++) {
            // Polls for up to 250 rounds of 20 ms, about five seconds.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The file is stored under the display name Song.ttf, not under the id 42.
        assertTrue(new File(AppPaths.getTypefaceDir() + "Song.ttf").exists());
        TypefaceItem item = fonts.get(fonts.size() - 1);
        assertEquals("Song", item.getName());
        // Removes the imported font, so later tests find the repository as before.
        TypefaceRepository.getInstance().remove(item);
    }

    /** What a documents provider hands the picker: a font file behind an id, with its display name. */
    public static class PickedFonts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns a single row holding only the display name, whatever uri or
            // projection it is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"Song.ttf"});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The file is opened read-only from the app cache, under the uri's last path segment.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            // Returning true reports that the provider loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
