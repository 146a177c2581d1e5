package com.lanviza.xbreader.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.Button;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import util.BookLoader;
import app.note.PdfCounter;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {


    @Before
    public void addSharedStorage() {
        newPhoneStorage();
    }

    /**
     * A new phone for the test that imports: shared storage of its own (a late thread of the last
     * test may have pointed Robolectric's at that test's folder, so no book another left there is
     * found) and no import counted in this process yet.
     */
    public static void newPhoneStorage() {
        ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStoragePublicDirectory(RuntimeEnvironment.getTempDirectory().createIfNotExists("sdcard"));
        PdfCounter.cachedCount = 0;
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
        // The import ends by offering the typesetting choice: wait for it, so that no import work
        // is left running into the next test.
        for (int i = 0; i < 100 && !typesetChoiceShown(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<ShareItem> shelf = BookLoader.loadAll();

        assertEquals(1, shelf.size());
        assertEquals("notes", shelf.get(0).getRecord().getBookName());
        assertEquals(2, shelf.get(0).getRecord().getColumnCount());
    }

    private static boolean typesetChoiceShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button cloud = dialog instanceof AlertDialog && dialog.isShowing()
                ? ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE) : null;
        return cloud != null && "云端重排".contentEquals(cloud.getText());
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
