/*
 * Draws the note items attached to each page's header annotations onto a canvas, just below the
 * word each one is anchored to. Pages are stacked top to bottom, and each page takes its bitmap
 * height minus getCropTop(). drawPages stores the page list and canvas height in fields. It then
 * finds each anchor word with findWord, converts that word's bottom edge to canvas y, and passes
 * it to drawWords. drawWords lays items out from margin to limit. When a row is full, or an
 * UnderlineNote appears, it calls locateAnchor, which walks the same stored pages to find the next
 * line, so drawPages must set those fields first.
 */
package pdf.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import app.util.CollectionUtil;
import app.note.Pair;

import app.pdf.core.BookData;
import app.pdf.core.CharBox;
import app.pdf.core.LayoutBounds;
import app.pdf.core.PageLayout;

import app.storage.AppPaths;

import zaltevio.NoteInfo;
import zaltevio.NoteLayer;
import zaltevio.UnderlineNote;
import zaltevio.StrikeNote;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

public class ContentRenderer {

    public BookData document;

    /**
     * Raw list of PageBitmap objects, assigned only by drawPages and read by locateAnchor.
     */
    public LinkedList pages;

    /**
     * Right edge, in pixels, past which drawWords starts a new row; computed in the constructor.
     */
    public int limit = 0;

    public int gap = (int) (AppPaths.getDimensionValueE() * 5);

    public int iconSize = (int) (AppPaths.getDimensionValueE() * 20);

    /**
     * Left x where every row of items starts; the indent from getRenderParams() scaled by the
     * dimension factor.
     */
    public int margin;

    public int topPadding = 0;

    /**
     * Vertical step, before scaling, added to y when no following line can be found to move items
     * onto.
     */
    public int markOffset = (int) (AppPaths.getDimensionValueE() * 40);

    /**
     * Canvas height from the last drawPages call; -1 until then.
     */
    public int viewHeight = -1;

    public ContentRenderer(BookData document) {
        this.document = document;
        // Screen width minus half the render indent, after scaleDimension.
        limit = (int) (AppPaths.getScreenWidth() - AppPaths.scaleDimension(document.getRenderParams().getIndent() * 0.5F));
        margin = (int) (document.getRenderParams().getIndent() * AppPaths.getDimensionValueE());
        topPadding = (int) AppPaths.scaleDimension(8);
    }

    /**
     * Returns a Pair of the new anchor and the new canvas y for the next row of items. It looks
     * for the line after the one holding word, page by page, and returns either that line's first
     * box with a y taken from its bottom, or word itself with y moved down by markOffset * scale.
     */
    public final Pair locateAnchor(CharBox word, int offset, float scale) {
        int pageTopOffset = 0;

        for (int i = 0; i < pages.size(); i++) {
            PageBitmap page = (PageBitmap) pages.get(i);
            // Same clipping as drawPages, so pageTopOffset stays equal to the y that drawPages
            // used for this page.
            int leaveHeight = viewHeight - pageTopOffset;
            int pageBottom = page.getBitmapHeight();

            if (pageBottom - page.getCropTop() > leaveHeight) {
                pageBottom = leaveHeight + page.getCropTop();
            }

            PageLayout text = page.getPageText();

            // Pages with no layout or no lines still add their visible height, so later pages keep
            // the right offset.
            if (text == null || CollectionUtil.isEmpty(text.getLines())) {
                pageTopOffset += pageBottom - page.getCropTop();
                continue;
            }

            // Stops one short of the last line because a match needs line j + 1; a word on the
            // last line of a page is not matched there.
            for (int j = 0; j < text.getLines().size() - 1; j++) {
                LayoutBounds lineText = (LayoutBounds) text.getLines().get(j);

                if (CollectionUtil.isEmpty(lineText.getLines())) {
                    continue;
                }

                Optional<CharBox> boxOptional = lineText.getLines().stream()
                        .filter(c -> isSameWord(word, (CharBox) c)).findAny();
                if (boxOptional.isPresent()) {
                    // If the next line is empty, the loop goes on and searches line j + 1 and
                    // later lines for the word again.
                    LayoutBounds line = (LayoutBounds) text.getLines().get(j + 1);

                    if (CollectionUtil.isEmpty(line.getLines())) {
                        continue;
                    }

                    CharBox box = (CharBox) line.getLines().get(0);
                    int height = box.getLineRect().height();
                    int lineHeight = text.getLineHeight();
                    int d = offset + Math.round(markOffset * scale);

                    // A box taller than 2.2 line heights, whose bottom lies below d, keeps the
                    // same word and moves down by the plain step only. Example: lineHeight 20, box
                    // height 50, which is over 44; d 300 against a bottom at 400 returns (word,
                    // 300).
                    if (height > lineHeight * 2.2 &&
                            d < box.getLineRect().bottom - page.getCropTop() + pageTopOffset) {
                        return new Pair(word, d);
                    } else {
                        // Example: bottom 900, scale 2, topPadding 16 gives 450 - 16 = 434; with
                        // getCropTop() 100 and pageTopOffset 300 that is 634.
                        int h = Math.round(box.getLineRect().bottom / page.getScale() - topPadding) - page.getCropTop() + pageTopOffset;
                        return new Pair(box, h);
                    }
                }
            }

            pageTopOffset += pageBottom - page.getCropTop();
        }

        // Fallback when the word is never followed by a usable line. Example: markOffset 80, scale
        // 0.5 and offset 300 give 340.
        offset = offset + Math.round(markOffset * scale);
        return new Pair(word, offset);
    }

    /**
     * Matches only by CharBox.equals; the result is that call's result.
     */
    public static boolean isSameWord(CharBox word, CharBox c) {
        boolean exactMatch = c.equals(word);

        if (exactMatch)
            return true;

        return false;
    }

    /**
     * StrikeNote reserves icon width but draws nothing here. UnderlineNote always starts a new
     * line. Other items draw at half their size.
     */
    public final void drawWords(Canvas c, List items, int y, CharBox word) {
        // x is the pen position on the current row; y and word move together whenever a row is
        // started.
        int x = margin;

        if (CollectionUtil.isEmpty(items)) {
            return;
        }

        // Stays 100 when every item is a StrikeNote or UnderlineNote, giving screenScale 0.5.
        // Example: a zoom of 150 gives 0.75.
        int maxSize = 100;

        for (Object obj : items) {
            NoteLayer item = (NoteLayer) obj;

            if (item instanceof StrikeNote || item instanceof UnderlineNote) {
                continue;
            }

            maxSize = item.getZoomPercent();
            break;
        }

        // Scale from the size of the first item that is neither note type.
        float screenScale = maxSize / 100.0F * 0.5f;

        for (Object object : items) {
            NoteLayer item = (NoteLayer) object;

            if (item instanceof StrikeNote) {
                // When the icon slot does not fit, the row moves down and this item reserves no
                // width on the new row.
                if (x + iconSize * screenScale > limit) {
                    Pair r = locateAnchor(word, y, screenScale);
                    word = (CharBox) r.getFirst();
                    y = (int) r.getSecond();
                    x = margin;
                    continue;
                }

                x += (int) (iconSize * screenScale);
            } else if (item instanceof UnderlineNote) {
                // locateAnchor is given the current word and y, so each new row chains from the
                // previous anchor.
                Pair r = locateAnchor(word, y, screenScale);
                word = (CharBox) r.getFirst();
                y = (int) r.getSecond();
                x = margin;
            } else {
                // Rendered at half the item's own zoom. screenScale comes from the first
                // qualifying item and only sets the row step.
                Bitmap bitmap = item.renderBitmap((int) Math.round(item.getZoomPercent() * 0.5));

                if (x + bitmap.getWidth() > limit) {
                    Pair r = locateAnchor(word, y, screenScale);
                    word = (CharBox) r.getFirst();
                    y = (int) r.getSecond();
                    x = margin;
                }

                // getLineWidth() of the item shifts the bitmap down from the row's y.
                c.drawBitmap(bitmap, x, y + (int) item.getLineWidth(), null);
                x += bitmap.getWidth();
                x += gap;
            }
        }
    }

    /**
     * Finds the word an annotation is anchored to, trying three passes in turn. The first matches
     * a box whose right and bottom edges equal the anchor point. The second takes the first box
     * containing the point. The third takes the nearest box. It returns null only when there are
     * no lines, or no line has any box.
     */
    public final CharBox findWord(NoteInfo annotation, PageLayout text) {
        List lines = text.getLines();

        if (CollectionUtil.isEmpty(lines)) {
            return null;
        }

        CharBox word = null;

        for (Object lineTemp : lines) {
            LayoutBounds line = (LayoutBounds) lineTemp;

            for (Object wordTemp : line.getLines()) {
                CharBox w = (CharBox) wordTemp;
                Rect r = w.getLineRect();
                if (r.right == annotation.getAnchorX() && r.bottom == annotation.getAnchorY()) {
                    word = w;
                    break;
                }
            }

            if (word != null) {
                break;
            }
        }

        if (word == null) {
            for (Object l : lines) {
                LayoutBounds line = (LayoutBounds) l;

                for (Object wordTemp : line.getLines()) {
                    CharBox w = (CharBox) wordTemp;
                    Rect r = w.getLineRect();
                    if (annotation.getAnchorX() >= r.left && annotation.getAnchorX() <= r.right) {
                        if (annotation.getAnchorY() >= r.top && annotation.getAnchorY() <= r.bottom) {
                            word = w;
                            break;
                        }
                    }
                }

                if (word != null) {
                    break;
                }
            }
        }

        // Nearest pass: the current pick is replaced whenever any one of its three edge distances
        // is below threshold, and threshold becomes the smallest of the three. Example: d1 50, d2
        // 10, d3 30 sets threshold to 10.
        if (word == null) {
            int threshold = Integer.MAX_VALUE;

            for (Object l : lines) {
                LayoutBounds line = (LayoutBounds) l;

                for (Object wordObj : line.getLines()) {
                    CharBox w = (CharBox) wordObj;
                    Rect r = w.getLineRect();
                    int d1 = Math.abs(annotation.getAnchorX() - r.left);
                    int d2 = Math.abs(annotation.getAnchorX() - r.right);
                    int d3 = Math.abs(annotation.getAnchorY() - r.bottom);

                    if (threshold > d1 || threshold > d2 || threshold > d3) {
                        threshold = Math.min(Math.min(d1, d2), d3);
                        word = w;
                    }
                }
            }
        }


        return word;
    }

    public void drawPages(Canvas c, LinkedList pages) {
        // Stored so that locateAnchor, called through drawWords, can walk the same pages and clip
        // to the same height.
        this.pages = pages;
        viewHeight = c.getHeight();

        if (CollectionUtil.isEmpty(pages)) {
            return;
        }

        int y = 0;

        // y is the canvas top of the current page; every page advances it by its clipped visible
        // height, including pages with no layout or no headers.
        for (int j = 0; j < pages.size(); j++) {
            PageBitmap page = (PageBitmap) pages.get(j);
            int leaveHeight = viewHeight - y;
            int pageBottom = page.getBitmapHeight();

            if (pageBottom - page.getCropTop() > leaveHeight) {
                pageBottom = leaveHeight + page.getCropTop();
            }

            PageLayout text = page.getPageText();

            if (text == null) {
                y += pageBottom - page.getCropTop();
                continue;
            }

            List headers = text.getHeaders();

            if (CollectionUtil.isEmpty(headers)) {
                y += pageBottom - page.getCropTop();
                continue;
            }

            for (Object obj : headers) {
                NoteInfo annotation = (NoteInfo) obj;
                CharBox word = findWord(annotation, text);

                if (word == null) {
                    continue;
                }

                // Example: bottom 900, topPadding 16, scale 2 gives 442. With getCropTop() 100
                // and y 300 that is 642.
                int h = Math.round((word.getLineRect().bottom - topPadding) / page.getScale()) - page.getCropTop() + y;
                drawWords(c, annotation.getItems(), h, word);
            }

            y += pageBottom - page.getCropTop();
        }
    }
}
