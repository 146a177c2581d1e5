package com.lanviza.xbreader.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.lanviza.xbreader.MainActivity;

import app.pdf.TestPdf;
import app.share.ShareItem;
import app.storage.AppPaths;
import app.storage.ConfigPreferences;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import util.BookLoader;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /** The device has shared storage, as a phone does. */
    @Before
    public void addSharedStorage() {
        ShadowEnvironment.addExternalDir("sdcard");
    }

    private HomeFragment openShelf() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main.homeFragment;
    }

    @Test
    public void importedPdfJoinsTheShelf() throws Exception {
        File pdf = TestPdf.write(new File(AppPaths.getTempSubDir("src") + "notes.pdf"), "One", "Two");
        HomeFragment home = openShelf();

        home.importPdfFile(pdf.getPath());
        List<ShareItem> shelf = BookLoader.loadAll();
        for (int i = 0; i < 100 && shelf.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            shelf = BookLoader.loadAll();
        }

        assertEquals(1, shelf.size());
        assertEquals("notes", shelf.get(0).getRecord().getBookName());
        assertEquals(2, shelf.get(0).getRecord().getColumnCount());
    }

    @Test
    public void fourthImportWhileLoggedOutAsksToRegister() throws Exception {
        ConfigPreferences.putNumberPreference("PDF_COUNT", 3);
        File pdf = TestPdf.write(new File(AppPaths.getTempSubDir("src") + "more.pdf"), "One");
        HomeFragment home = openShelf();

        home.importPdfFile(pdf.getPath());
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("注册", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertTrue(BookLoader.loadAll().isEmpty());
    }
}
