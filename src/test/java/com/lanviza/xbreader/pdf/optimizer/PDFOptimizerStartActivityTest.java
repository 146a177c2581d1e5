/*
 * Checks how the optimizer start screen handles the result of a document pick. A confirmed pick of
 * a content uri must start the optimizer screen with a path to a local copy of the picked bytes,
 * and a cancelled pick must start nothing. Robolectric's resolver shadow supplies the bytes, and
 * the activity shadow records which intents were started.
 */
package com.lanviza.xbreader.pdf.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PDFOptimizerStartActivityTest {
    private PDFOptimizerStartActivity activity;

    @Before
    public void setUp() {
        // setupActivity drives the screen through create, start and resume, so each test begins
        // from a visible screen.
        activity = Robolectric.setupActivity(PDFOptimizerStartActivity.class);
    }

    @Test
    public void pickedContentPdfOpensTheOptimizerOnALocalCopy() throws Exception {
        Uri uri = Uri.parse("content://com.android.providers.downloads.documents/document/book.pdf");
        // Without this registration the shadow resolver has no stream for the uri, and the copy
        // would have nothing to read.
        shadowOf(activity.getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream("%PDF-1.4".getBytes(StandardCharsets.US_ASCII)));

        // The pick's result is fed straight into the screen with request code 100, as if the
        // picker had returned.
        activity.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(uri));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PDFOptimizerActivity.class.getName(), started.getComponent().getClassName());
        File copy = new File(started.getStringExtra("pdfPath"));
        // The copy is named after the uri's last path segment, and it must hold exactly the eight
        // bytes registered above.
        assertEquals("book.pdf", copy.getName());
        assertEquals("%PDF-1.4", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.US_ASCII));
    }

    @Test
    public void cancelledPickOpensNothing() {
        // Passing null as the data intent also checks that the cancel path needs no data.
        activity.onActivityResult(100, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
