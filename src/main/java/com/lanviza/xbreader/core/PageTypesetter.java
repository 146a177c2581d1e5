/*
 * Lays out one page of a book by packing its settings, watermarks and saved per-page adjustments
 * into flat int arrays. Those arrays go, with the page's PDF and image paths, to a native
 * typesetter. typeset prepares the book, builds the arrays, parses the page and loads any
 * adjustment, and only then makes the native call. All three methods are static synchronized, so
 * they share the class lock and only one thread can be inside any of them at a time.
 */
package com.lanviza.xbreader.core;

import android.graphics.Point;
import android.graphics.Rect;

import lib.common.base.util.AppUtils;
import lib.reader.app.model.Book;
import lib.reader.app.model.PageSettings;
import lib.reader.app.model.Watermark;
import lib.reader.app.adjust.AdjustResult;
import lib.reader.app.adjust.CutLine;
import lib.reader.app.storage.PageAdjustStore;
import lib.reader.app.storage.PdfStorage;

import java.io.IOException;
import java.util.List;

public class PageTypesetter {

    /**
     * Shares the class lock with typeset; typeset does not call it.
     */
    public static synchronized native void nativePageParse(String image, String pdf,
                                               int[] device, int[] options, 
                                               int[] watermarks,
                                               int[] adjust);

    public static synchronized native void nativeTypeset(String image, String pdf,
                                             int[] device, int[] options,
                                             int[] watermarks,
                                             int[] adjust, int[] cutLines, int[] excludedLines);

    /**
     * Booleans are passed inverted, true as 0 and false as 1. Fractional spacings are multiplied
     * by 10 and truncated, so a line spacing of 1.5 becomes 15.
     */
    public static synchronized void typeset(Book book, int page) {
        book.prepare();

        int[] options = new int[16];
        options[0] = book.settings().enabled ? 0 : 1;
        options[1] = book.settings().reflow ? 0 : 1;
        options[2] = book.settings().left;
        options[3] = book.settings().right;
        options[4] = book.settings().top;
        options[5] = book.settings().bottom;
        options[6] = book.settings().gap;
        options[7] = book.settings().invert ? 0 : 1;
        options[8] = book.settings().minWidth;
        options[9] = book.settings().minHeight;
        options[10] = (int) (book.settings().lineSpacing * 10);
        options[11] = (int) (book.settings().paraSpacing * 10);
        options[12] = book.settings().columns;
        options[13] = book.settings().fontSize;
        options[14] = book.settings().hyphenate ? 0 : 1;
        options[15] = book.settings().theme;

        // Eight ints per watermark in a fixed order: visibility flag (0 means visible), x, y,
        // width, height, offsetX, offsetY, rotation. The array is empty when there are no
        // watermarks.
        int[] watermarks = new int[0];
        if (AppUtils.isNotEmpty(book.settings().watermarks())) {
            watermarks = new int[book.settings().watermarks().size() * 8];
            int offset = 0;
            for (Watermark watermark : book.settings().watermarks()) {
                watermarks[offset] = watermark.visible ? 0 : 1;
                offset++;

                watermarks[offset] = watermark.x;
                offset++;

                watermarks[offset] = watermark.y;
                offset++;

                watermarks[offset] = watermark.width;
                offset++;

                watermarks[offset] = watermark.height;
                offset++;

                watermarks[offset] = watermark.offsetX;
                offset++;

                watermarks[offset] = watermark.offsetY;
                offset++;

                watermarks[offset] = watermark.rotation;
                offset++;
            }
        }

        PageSettings pageSettings = book.pageSettings();

        // Layout values passed in the native device slot: screen size in pixels, page size and gap
        // converted from dp to pixels, a vertical flag inverted like the options, and spacings
        // multiplied by 100, so 1.25 becomes 125.
        int[] settings = new int[10];
        settings[0] = AppUtils.screenWidth;
        settings[1] = AppUtils.screenHeight;
        settings[2] = (int) AppUtils.dpToPx(pageSettings.width);
        settings[3] = (int) AppUtils.dpToPx(pageSettings.height);
        settings[4] = (int) (pageSettings.lineSpacing * 100);
        settings[5] = (int) AppUtils.dpToPx(pageSettings.gap);
        settings[6] = pageSettings.columns;
        settings[7] = pageSettings.fontSize;
        settings[8] = pageSettings.vertical ? 0 : 1;
        settings[9] = (int) (pageSettings.spacing * 100);

        String pdf = PdfStorage.pdfPath(book, page);


        String image = PdfStorage.imagePath(book, page);

        int[] adjust = new int[0];
        int[] cutLines = new int[0];
        int[] excludedLines = new int[0];

        // A parse failure is only printed, and typesetting still goes ahead with whatever
        // adjustment data exists.
        try {
            AppUtils.parsePage(book, page);
        } catch (IOException e) {
            e.printStackTrace();
        }

        AdjustResult adjustResult = PageAdjustStore.loadAdjust(book, page);

        // Without a saved adjustment, blocks, cut lines and excluded lines are all passed as empty
        // arrays.
        if (adjustResult != null) {
            List<Rect> adjustRect = adjustResult.blocks;
            if (AppUtils.isNotEmpty(adjustRect)) {
                // Each block becomes four ints (left, top, width, height), so the array length is
                // four times the block count; excluded lines use the same layout.
                adjust = new int[adjustRect.size() * 4];
                int offset = 0;
                for (Rect rect : adjustRect) {
                    adjust[offset] = rect.left;
                    offset++;

                    adjust[offset] = rect.top;
                    offset++;

                    adjust[offset] = rect.width();
                    offset++;

                    adjust[offset] = rect.height();
                    offset++;
                }
            }

            List<Rect> excluded = adjustResult.excluded;
            if (AppUtils.isNotEmpty(excluded)) {
                excludedLines = new int[excluded.size() * 4];
                int offset = 0;
                for (Rect rect : excluded) {
                    excludedLines[offset] = rect.left;
                    offset++;

                    excludedLines[offset] = rect.top;
                    offset++;

                    excludedLines[offset] = rect.width();
                    offset++;

                    excludedLines[offset] = rect.height();
                    offset++;
                }
            }

            List<CutLine> guides = adjustResult.cutLines;
            if (AppUtils.isNotEmpty(guides)) {
                // Each cut line becomes four ints: position x, position y, length and its
                // direction value.
                cutLines = new int[guides.size() * 4];
                int offset = 0;
                for (CutLine line : guides) {
                    Point position = line.position;
                    cutLines[offset] = position.x;
                    offset++;

                    cutLines[offset] = position.y;
                    offset++;

                    cutLines[offset] = line.length;
                    offset++;

                    cutLines[offset] = line.direction;
                    offset++;
                }
            }
        }
        // The layout array fills the device slot and options follows it; swapping the two would
        // feed screen sizes in as flags.
        nativeTypeset(image, pdf, settings, options, watermarks, adjust, cutLines, excludedLines);
    }
}
