/*
 * Robolectric test of PDF export from the export screen. A three-page PDF with a nested outline is
 * built with PDFBox and imported through the shelf. The screen is started with the book's key, a
 * save folder is picked through a simulated tree-URI result, and the service intent the screen
 * starts is run directly. The written file is then loaded with PDFBox to compare its page count
 * and outline with the book. importBook is public and static.
 */
package com.lanviza.xbreader.pdf.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.Button;

import com.lanviza.xbreader.MainActivity;
import com.lanviza.xbreader.R;
import com.lanviza.xbreader.ui.home.HomeFragmentTest;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.note.BookFileHelper;
import app.pdf.core.BookData;
import app.storage.AppPaths;
import export.ExportTaskQueue;

@RunWith(RobolectricTestRunner.class)
public class ExportActivityTest {

    /** The export screen, started with a shelf book, writes the retypeset PDF with its bookmarks. */
    @Test
    public void exportWritesEveryPageAndTheOutline() throws Exception {
        BookData book = importBook("export");
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the screen starts, since the export runs through a service.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ExportActivity screen = Robolectric.buildActivity(ExportActivity.class,
                new Intent(app, ExportActivity.class).putExtra("PDF", book.getBookKey())).setup().get();
        // i1 is clicked before the first export attempt.
        screen.findViewById(R.id.i1).performClick();

        // Without a folder nothing is queued.
        screen.findViewById(R.id.V0).performClick();
        assertEquals("请选择保存路径", ShadowToast.getTextOfLatestToast());
        assertNull(ExportTaskQueue.getCurrent());

        // The folder sits at the root of external storage and is named Exports, matching the tree
        // document id "primary:Exports". The test reads export.pdf from there.
        File folder = new File(Environment.getExternalStorageDirectory(), "Exports");
        folder.mkdirs();
        screen.findViewById(R.id.g5).performClick();
        Intent picked = new Intent().setData(DocumentsContract.buildTreeDocumentUri(
                "com.android.externalstorage.documents", "primary:Exports"));
        // Answers the activity started by the g5 click with RESULT_OK and the tree URI, as a
        // folder picker would.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, picked);
        screen.findViewById(R.id.V0).performClick();

        Intent service = shadowOf(app).getNextStartedService();
        // onHandleIntent is called directly on the test thread, so the export is finished before
        // the file is loaded.
        Robolectric.buildService(ExportService.class, service).create().get().onHandleIntent(service);
        try (PDDocument out = Loader.loadPDF(new File(folder, "export.pdf"))) {
            assertEquals(book.getColumnCount(), out.getNumberOfPages());
            // Each entry is title:pageIndex, with children in brackets. Chapter 1 on page 0 holds
            // Section 1.1 on page 1, followed by Chapter 2 on page 2.
            assertEquals("Chapter 1:0[Section 1.1:1]Chapter 2:2", titles(out, out.getDocumentCatalog().getDocumentOutline()));
        }
    }

    /**
     * Recursive and depth-first. Sibling entries are joined with no separator, and a destination
     * page not found in the document shows as index -1.
     */
    private static String titles(PDDocument doc, PDOutlineNode node) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (PDOutlineItem item : node.children()) {
            sb.append(item.getTitle()).append(':').append(doc.getPages().indexOf(item.findDestinationPage(doc)));
            sb.append(item.hasChildren() ? "[" + titles(doc, item) + "]" : "");
        }
        return sb.toString();
    }

    /**
     * Imports a three-page PDF with a two-level outline through the shelf, as a user does, into
     * a shared storage of its own, and returns the shelf's book.
     */
    public static BookData importBook(String name) throws Exception {
        // Fresh storage, so the first local book returned at the end is expected to be this
        // import.
        HomeFragmentTest.newPhoneStorage();
        File pdf = new File(AppPaths.getTempSubDir("src") + name + ".pdf");
        try (PDDocument doc = new PDDocument()) {
            for (int i = 1; i <= 3; i++) {
                PDPage page = new PDPage(new PDRectangle(300, 400));
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                    cs.newLineAtOffset(30, 350);
                    cs.showText("Page " + i + " of the book, with a line of text.");
                    cs.endText();
                }
            }
            PDDocumentOutline outline = new PDDocumentOutline();
            doc.getDocumentCatalog().setDocumentOutline(outline);
            // Chapter 1 points to page index 0 and holds Section 1.1 at index 1; Chapter 2 points
            // to index 2.
            PDOutlineItem chapter = item(doc, "Chapter 1", 0);
            outline.addLast(chapter);
            chapter.addLast(item(doc, "Section 1.1", 1));
            outline.addLast(item(doc, "Chapter 2", 2));
            doc.save(pdf);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs MainActivity's posted startup work before the import begins.
        shadowOf(Looper.getMainLooper()).idle();
        main.homeFragment.importPdfFile(pdf.getPath());
        // The import ends by offering the typesetting choice.
        for (int i = 0; i < 100 && !typesetChoiceShown(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return BookFileHelper.listLocalBooks().get(0);
    }

    private static PDOutlineItem item(PDDocument doc, String title, int page) {
        PDOutlineItem item = new PDOutlineItem();
        item.setTitle(title);
        // The destination is the page object itself, so findDestinationPage in titles resolves to
        // that same page.
        item.setDestination(doc.getPage(page));
        return item;
    }

    /**
     * True only for a showing AlertDialog whose positive button text equals the label the shelf's
     * typesetting choice uses.
     */
    private static boolean typesetChoiceShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button cloud = dialog instanceof AlertDialog && dialog.isShowing()
                ? ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE) : null;
        return cloud != null && "云端重排".contentEquals(cloud.getText());
    }
}
