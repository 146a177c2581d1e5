/*
 * Imports a two-page PDF into its own folder before each test, then opens it in the scrolling
 * reader and the paged reader. It checks that each draws text, that a typeset mode switch leaves
 * listener counts unchanged, and that the paged reader's More menu reveals the sketch panel.
 * hasText paints onto a white bitmap and looks for dark pixels; drawsText feeds it the scrolling
 * reader's page renderer. The polling loops mix real sleeps with looper idles so background
 * typesetting can progress.
 */
package com.lanviza.xbreader.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.lanviza.xbreader.R;

import com.lanviza.xbreader.pdf.reader.ReaderView;
import com.lanviza.xbreader.pdf.rlreader.RLReaderActivity;
import com.lanviza.xbreader.pdf.rlreader.RLReaderView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

import app.note.BookFileHelper;
import app.note.FileUtils;
import app.pdf.PdfDocument;
import app.pdf.TestPdf;
import app.pdf.core.BookData;
import app.reader.ListenerRegistry;
import app.storage.AppPaths;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderActivityTest {
    /**
     * Book written by importBook and opened by key in every test.
     */
    private BookData book;

    /** Imports a two-page PDF the way the shelf does: the file and its config in the book's folder. */
    @Before
    public void importBook() throws Exception {
        book = new BookData();
        book.setBookKey("readerbook");
        book.setBookName("book");
        // The key readerbook links the folder here to the PDF extra the readers are given.
        book.setDir(AppPaths.getPdfSubDir("readerbook"));
        File pdf = TestPdf.write(new File(book.getDir() + "book.pdf"), "Chapter One", "Chapter Two");
        PdfDocument doc = new PdfDocument(pdf.getPath());
        // The page count comes from the written PDF, 2 here.
        book.setColumnCount(doc.getPageCount());
        doc.close();
        // The config file in the folder is what lets the readers find the book by key.
        FileUtils.writeText(book.getDir() + "config", BookFileHelper.serializeBookInfo(book));
    }

    /** The reader opens the book at its first page and draws the typeset page. */
    @Test
    public void opensBookAndDrawsFirstPage() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class).putExtra("PDF", "readerbook");
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        ReaderView view = controller.get().readerView;
        // Up to 100 rounds: each sleeps 100 ms of wall time, then idles the looper 200 ms of
        // virtual time.
        for (int i = 0; i < 100 && !view.pageRenderer.isReady(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertTrue(view.pageRenderer.isReady());
        assertTrue(drawsText(view));
    }

    /** Switching the typeset mode replaces the page controller's listeners in the shared registry. */
    @Test
    public void typesetModeSwitchLeavesNoListenerBehind() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class).putExtra("PDF", "readerbook");
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        ListenerRegistry registry = ListenerRegistry.getInstance();
        // Counts are taken before the switch, so equal counts afterward mean every listener added
        // was matched by one removed.
        int lifecycleListeners = registry.lifecycleListeners.size(), pageListeners = registry.pageListeners.size();
        // The bars are shown first, so the typeset button is clicked in the state a user would
        // see.
        reader.showBars();
        reader.bottomTool.typesetDoubleView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(lifecycleListeners, registry.lifecycleListeners.size());
        assertEquals(pageListeners, registry.pageListeners.size());
    }

    /** The paged reader opens the same book and draws its typeset page. */
    @Test
    public void pagedReaderDrawsFirstPage() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RLReaderActivity.class).putExtra("PDF", "readerbook");
        RLReaderView view = Robolectric.buildActivity(RLReaderActivity.class, intent).setup().get().readerView;
        boolean drawn = false;
        for (int i = 0; i < 100 && !drawn; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // Readiness is judged by drawing the whole view each round, not by a renderer flag.
            drawn = hasText(screen -> view.draw(screen));
        }
        assertTrue(drawn);
    }

    /** The paged reader's More button opens its menu, and the drawing board item shows the sketch panel. */
    @Test
    public void pagedReaderMoreMenuShowsTheSketchPanel() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RLReaderActivity.class).putExtra("PDF", "readerbook");
        RLReaderActivity reader = Robolectric.buildActivity(RLReaderActivity.class, intent).setup().get();
        // Clicking the sketch button must open the activity's own more menu as the latest popup.
        reader.sketchView.performClick();
        assertSame(reader.moreMenu, ShadowPopupMenu.getLatestPopupMenu());
        // The menu action is triggered directly, then the panel must be visible.
        reader.moreMenu.getMenu().performIdentifierAction(R.id.sketch_panel, 0);
        assertEquals(View.VISIBLE, reader.panel.getVisibility());
    }

    public static boolean drawsText(ReaderView view) {
        // Draws only the page renderer, not the whole view, into the test bitmap.
        return hasText(screen -> view.pageRenderer.draw(screen));
    }

    public static boolean hasText(java.util.function.Consumer<Canvas> painter) {
        // A fixed 720 by 1280 canvas on white; painting nothing leaves every pixel with red at
        // 255.
        Bitmap screen = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        screen.eraseColor(Color.WHITE);
        painter.accept(new Canvas(screen));
        // Every other pixel in each direction is sampled, 360 by 640 points, and the first with
        // red below 100 counts as text; this tests only the red channel, so a pure blue pixel
        // counts as well.
        for (int y = 0; y < screen.getHeight(); y += 2)
            for (int x = 0; x < screen.getWidth(); x += 2)
                if (Color.red(screen.getPixel(x, y)) < 100) return true;
        return false;
    }
}
