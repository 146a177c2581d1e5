package com.lanviza.xbreader.pdf.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanviza.xbreader.base.XBReaderApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.pdf.PdfDocument;
import app.pdf.TestPdf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AITest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A table of contents page is told from a page of body text by its text. */
    @Test
    public void catalogPageIsFoundFromPageText() throws Exception {
        XBReaderApplication.initialized = true;
        AI.clearCatalogPageCache();
        try (PdfDocument doc = new PdfDocument(TestPdf.write(tmp.newFile("b.pdf"), "Contents", "Chapter One"))) {
            assertTrue(AI.isCatalogPage(doc.handle, 0));
            assertFalse(AI.isCatalogPage(doc.handle, 1));
        }
    }
}
