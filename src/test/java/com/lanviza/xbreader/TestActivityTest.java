package com.lanviza.xbreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanviza.xbreader.pdf.export.ExportActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.pdf.core.BookData;
import app.storage.ConfigPreferences;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TestActivityTest {

    /** The soak test walks every page of the shelf's book, shows each one and stores its progress. */
    @Test
    public void walksEveryPageOfTheShelfBook() throws Exception {
        BookData book = ExportActivityTest.importBook("soak");
        TestActivity screen = Robolectric.buildActivity(TestActivity.class).setup().get();
        String done = "soak:::::____" + book.getColumnCount();
        for (int i = 0; i < 600 && !done.equals(ConfigPreferences.getPreferenceOrDefault("pdf_test", "")); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(done, ConfigPreferences.getPreferenceOrDefault("pdf_test", ""));
        assertNotNull(screen.pageImage.getBackground());
        assertTrue(screen.statusText.getText().toString().contains("正在测试OCR排版:\nsoak"));
    }
}
