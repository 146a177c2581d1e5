/*
 * Lays out and draws note icons beside their anchor characters on a composed page bitmap. draw
 * walks the headers of every segment's PageLayout and resolves each NoteInfo to a CharBox with
 * findItemAt. It converts that box's bottom into bitmap coordinates and hands the note's layers to
 * drawItems, which places them left to right and wraps rows through advanceLine. configure must
 * run first, because draw does nothing while settings is null. draw also stores the PageBitmap in
 * currentPage, which advanceLine reads.
 */
package app.render2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import app.util.CollectionUtil;
import app.note.Pair;

import app.storage.AppPaths;

import app.pdf.core.BookData;
import app.pdf.core.CharBox;
import app.pdf.core.LayoutBounds;
import app.pdf.core.PageLayout;

import zaltevio.NoteInfo;
import zaltevio.NoteLayer;
import zaltevio.UnderlineNote;
import zaltevio.StrikeNote;

import java.util.List;
import java.util.Optional;

public class ContentRenderer {
    public int startX;
    public int rightLimit = 0;
    /**
     * gap, markWidth and indent are fixed at construction from AppPaths.getDimensionValueE(): the
     * spacing after each icon, the width a StrikeNote reserves, and the vertical step used when a
     * row cannot snap to a text line.
     */
    public int gap = (int)(1 * 5 * AppPaths.getDimensionValueE());
    public int markWidth = (int)(1 * 20 * AppPaths.getDimensionValueE());
    public int indent = (int)(1 * 40 * AppPaths.getDimensionValueE());
    public BookData settings;
    public int offset = 0;

    public PageBitmap currentPage;

    /**
     * Derives the horizontal band for icons from the book's indent. Icons start at startX and wrap
     * before rightLimit, which leaves half the scaled indent free at the right screen edge; offset
     * raises drawn rows 8 scaled units above a character's bottom.
     */
    public void configure(BookData settings) {
        this.settings = settings;
        rightLimit = (int) ((AppPaths.getScreenWidth() - AppPaths.scaleDimension(settings.getRenderParams().getIndent() * 0.5f)));
        startX = (int) (settings.getRenderParams().getIndent() * AppPaths.getDimensionValueE());
        offset = (int)AppPaths.scaleDimension(8);
    }

    /**
     * Argument order matters: equals is called on b, so b must not be null while a may be.
     */
    public static boolean sameItem(CharBox a, CharBox b) {
        return b.equals(a);
    }

    /**
     * Returns the anchor character and y for the next row of icons. It finds the text line holding
     * c in currentPage, then looks at the first character of the line after it. Lines are scanned
     * only up to the second-to-last, so a match always has a following line. If c is not found, or
     * the following line is null or empty, y advances by indent times scaleRatio and the anchor
     * stays c.
     */
    public final Pair advanceLine(CharBox c, int y, float scaleRatio) {

        List<PageSegment> pages = currentPage.getSegments();
        if (CollectionUtil.isEmpty(pages)) {
            return new Pair(c, (int) (y + indent * scaleRatio));
        }

        for (int i = 0; i < pages.size(); i++) {
            PageSegment ps = pages.get(i);
            PageLayout pageLayout = ps.getPageInfo();
            if (pageLayout != null) {
                for (int j = 0; j < pageLayout.getLines().size() - 1; j++) {
                    LayoutBounds layoutBounds = (LayoutBounds) pageLayout.getLines().get(j);
                    if (layoutBounds == null) {
                        continue;
                    }
                    Optional<CharBox> first = ((List<CharBox>) layoutBounds.getLines()).stream().filter(e -> sameItem(c, e)).findAny();
                    if (first.isPresent()) {
                        LayoutBounds nextLayout = (LayoutBounds) pageLayout.getLines().get(j + 1);
                        if (nextLayout != null && !CollectionUtil.isEmpty(nextLayout.getLines())) {
                            CharBox next = (CharBox) nextLayout.getLines().get(0);
                            int height = next.getLineRect().height();
                            int avgHeight = pageLayout.getLineHeight();
                            // The plain step: y 300, indent 40 and scaleRatio 1.5 give 360.
                            int y2 = (y + Math.round(indent * scaleRatio));

                            // Moves the next line's character bottom from page-image coordinates
                            // into bitmap coordinates, the same way draw computes actualBottom.
                            int bottom = currentPage.getContentTop() - ps.getTop() + next.getCharRect().bottom + ps.getOffset();
                            // 对不同页面来说，需要这样判断
                            if (height > avgHeight * 2.2 && y2 < bottom) {
                                return new Pair(c, y2);
                            } else {
                                // Otherwise the row snaps to the next text line, raised by offset
                                // as in draw, and that line's first character becomes the new
                                // anchor.
                                bottom = currentPage.getContentTop() - ps.getTop() + next.getCharRect().bottom  + ps.getOffset()
                                        - offset;
                                y2 = bottom;
                                return new Pair(next, y2);
                            }
                        }
                    }
                }
            }
        }
        int y2 = (int) (y + Math.round(indent * scaleRatio));
        return new Pair(c, y2);
    }

    /**
     * y is forwarded to drawItems as originX, so it shifts every icon left by that amount rather
     * than moving it down. Each NoteInfo whose anchor resolves to no character is skipped.
     */
    public void draw(Canvas canvas, int y, PageBitmap pageInfo) {
        if (settings == null) {
            return;
        }
        this.currentPage = pageInfo;

        List<PageSegment> pages = pageInfo.getSegments();
        if (CollectionUtil.isEmpty(pages)) {
            return;
        }

        for (PageSegment ps : pages) {
            PageLayout pageLayout = ps.getPageInfo();
            if (pageLayout != null) {
                List<NoteInfo> headers = pageLayout.getHeaders();
                if (CollectionUtil.isEmpty(headers)) {
                    continue;
                }
                for (NoteInfo notes : headers) {
                    CharBox charItem = findItemAt(notes, pageLayout);
                    if (charItem == null) {
                        continue;
                    }
                    // Subtracting the segment's top in the image, then adding its offset and the
                    // content top, places the character's bottom in the bitmap; offset then raises
                    // it.
                    int actualBottom = charItem.getCharRect().bottom - offset + ps.getOffset() + pageInfo.getContentTop() - ps.getTop();
                    drawItems(canvas, notes.getItems(), actualBottom, y, charItem);
                }
            }
        }
    }

    /**
     * Resolves a note's anchor point to a character box in three passes, each used only when the
     * earlier ones found nothing. The first looks for a box whose right-bottom corner equals the
     * anchor, the second for a box containing it with inclusive edges, and the last for the
     * nearest box. The first two passes keep the earliest match in list order. Returns null only
     * when the layout has no lines or no boxes.
     */
    public final CharBox findItemAt(NoteInfo ch, PageLayout pageLayout) {
        List<LayoutBounds> all = pageLayout.getLines();
        if (CollectionUtil.isEmpty(all)) {
            return null;
        }
        CharBox resultTmp = null;
        for (LayoutBounds la : all) {
            for (CharBox lb : (List<CharBox>) la.getLines()) {
                Rect rect = lb.getLineRect();
                if (rect.right == ch.getAnchorX() &&  rect.bottom == ch.getAnchorY()) {
                    resultTmp =  lb;
                    break;
                }
            }
            if (resultTmp != null) {
                break;
            }
        }

        if (resultTmp == null) {
            for (LayoutBounds la : all) {
                for (CharBox lb : (List<CharBox>) la.getLines()) {
                    Rect rect = lb.getLineRect();
                    if (ch.getAnchorX() >= rect.left && ch.getAnchorX() <= rect.right
                            && ch.getAnchorY() >= rect.top &&  ch.getAnchorY() <= rect.bottom) {
                        resultTmp =  lb;
                        break;
                    }
                }
                if (resultTmp != null) {
                    break;
                }
            }
        }

        // Nearest means the smallest of three distances: from the anchor's x to the box's left or
        // right, and from its y to the bottom. The top is never compared. Anchor (100, 50) and a
        // box with left 80, right 120 and bottom 60 score 10. A box replaces the pick only when
        // strictly closer, so ties keep the earlier one.
        if (resultTmp == null) {
            int minDist = Integer.MAX_VALUE;
            for (LayoutBounds la : all) {
                for (CharBox lb : (List<CharBox>) la.getLines()) {
                    Rect rect = lb.getLineRect();
                    int rectLeftDist = Math.abs(ch.getAnchorX() - rect.left);
                    int rectRightDist = Math.abs(ch.getAnchorX() - rect.right);
                    int rectBottomDist = Math.abs(ch.getAnchorY() - rect.bottom);
                    if (minDist <= rectLeftDist && minDist <= rectRightDist && minDist <= rectBottomDist) {
                        continue;
                    }
                    minDist = Math.min(Math.min(rectLeftDist, rectRightDist), rectBottomDist);
                    resultTmp = lb;
                }
            }
        }
        return resultTmp;
    }

    /**
     * Places layers left to right from startX minus originX, keeping y as the row position and
     * currentCharBox as the anchor that advanceLine continues from. currentPage must already be
     * set by draw, since every wrap goes through advanceLine.
     */
    public final void drawItems(Canvas canvas, List<NoteLayer> items, int y, int originX, CharBox currentItemCharBox) {
        int startXTmp = startX - originX;
        if (CollectionUtil.isNotEmpty(items)) {

            CharBox currentCharBox = currentItemCharBox;
            // calculate scale
            float scaleRatio = 100;
            // Every layer in the list shares the scale of the first icon layer's zoom percent;
            // with no icon layer, 100 gives a ratio of 1.0. A zoom of 150 makes a markWidth of 20
            // reserve 30.
            Optional<NoteLayer> maxNote = items.stream().filter(e -> !(e instanceof StrikeNote || e instanceof UnderlineNote)).findFirst();
            if (maxNote.isPresent()) {
                scaleRatio = maxNote.get().getZoomPercent();
            }
            scaleRatio = (scaleRatio) / 100.0f;

            for (NoteLayer i : items) {
                if (i instanceof StrikeNote) {
                    // A StrikeNote only takes up markWidth of space and draws nothing. On overflow
                    // it starts a new row and adds no width there.
                    if (startXTmp + markWidth * scaleRatio > rightLimit) {
                        Pair result = advanceLine(currentCharBox, y, scaleRatio);
                        currentCharBox = (CharBox) result.getFirst();
                        y = (int)result.getSecond();
                        startXTmp = startX - originX;
                    } else {
                        startXTmp += (int) (markWidth * scaleRatio);
                    }
                } else if (i instanceof UnderlineNote) {
                    // A UnderlineNote always forces a new row.
                    Pair result = advanceLine(currentCharBox, y, scaleRatio);
                    currentCharBox = (CharBox) result.getFirst();
                    y = (int)result.getSecond();
                    startXTmp = startX - originX;
                } else {
                    // The icon bitmap uses the layer's own zoom percent, while wrapping uses the
                    // shared ratio. Width is checked once, so an icon wider than the whole band is
                    // still drawn past rightLimit after the wrap.
                    Bitmap icon = i.renderBitmap(i.getZoomPercent());
                    if (startXTmp + icon.getWidth() > rightLimit) {
                        Pair result = advanceLine(currentCharBox, y, scaleRatio);
                        currentCharBox = (CharBox) result.getFirst();
                        y = (int)result.getSecond();
                        startXTmp = startX - originX;
                    }
                    // getLineWidth is added to y as the icon's downward shift from the row
                    // position.
                    canvas.drawBitmap(icon, startXTmp, y + (int) i.getLineWidth(), null);
                    startXTmp += icon.getWidth();
                    startXTmp += gap;
                }
            }
        }
    }
}
