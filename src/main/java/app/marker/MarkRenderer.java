/*
 * Draws stored text marks (straight underline, wavy underline, or underline ending in a note
 * marker) over the visible document pages, and runs a two-handle selection for creating or editing
 * one. draw must run first: it records the canvas height and the visible pages, and findSegment,
 * layoutMark and buildSegments all map page coordinates to canvas y through them by stacking each
 * page's clipped visible height. A touch goes through startSelection, then selectHandleAt and
 * dragHandle. commitMark or endSelection snap the handles to character boxes and write the mark's
 * corners. finishSelection turns the segments into content-space rects and saves the page's mark
 * list through the document. The selection segments, both handles, currentMark, marksByPage,
 * layoutCache and hitRegions are state shared by all these steps.
 */
package app.marker;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import app.base.AppEnvironment;
import app.format.BaseSelector;
import app.pdf.layout.BlockGroup;
import app.pdf.layout.DocumentState;
import app.pdf.layout.LayoutBlock;
import app.pdf.layout.PageLayout;
import app.pdf.layout.TextRegion;
import app.reader.AnnotationStyle;
import app.reader.BoundedLinkedHashMap;
import app.render.AnnotationHit;
import app.util.CollectionUtil;
import app.util.GeometryUtils;
import app.util.ObjectPair;
import app.note.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Overrides finishSelection, deleteSelection and the three mark* style entry points of
 * BaseSelector; every other public method takes touch coordinates in canvas pixels.
 */
public class MarkRenderer extends BaseSelector {

    /**
     * Supplies each page's stored marks, the async save target, the view spacing used by
     * dragHandle and the copy handed to AnnotationHit.
     */
    public DocumentState document;

    /**
     * Touch point a handle drag is measured from; dragHandle advances downX on every accepted move
     * but downY only when the handle changes line, so vertical travel counts from where the
     * current line was entered.
     */
    public int downX, downY;

    public Paint selectionPaint = new Paint();

    public Paint handlePaint = new Paint();

    /**
     * Both handles are null whenever no selection is active; finishSelection and deleteSelection
     * clear them.
     */
    public StartHandle startHandle;

    public EndHandle endHandle;

    /**
     * Handle picked by selectHandleAt for dragHandle to move; while null, dragHandle ignores touch
     * moves.
     */
    public Handle activeHandle;

    /**
     * 1 when idle, 2 while a selection is shown; draw and drawSelection paint the selection only
     * in state 2.
     */
    public int state = 1;

    /**
     * Page index to that page's mark list; drawMarks rebuilds it from the document on every draw,
     * and finishSelection and deleteSelection save edited lists through it.
     */
    public Map marksByPage = new HashMap();

    /**
     * Canvas height from the last draw; -1 means draw has not run, and startSelection refuses to
     * begin until it has.
     */
    public int canvasHeight = -1;

    /**
     * Visible pages in top-to-bottom order as passed to draw; every page-to-canvas mapping walks
     * this list.
     */
    public LinkedList pages = null;

    /**
     * Segments of the current selection from the top line to the bottom line; drawSelection paints
     * them and getSelectionRects converts them for storage.
     */
    public LinkedList segments = new LinkedList();

    /**
     * Mark being created or edited; commitMark creates it, startSelection can pick an existing
     * one, and finishSelection saves it and sets it back to null.
     */
    public AnnotationStyle currentMark = null;

    /**
     * Label for style-3 note marks; finishSelection saves a note only when this is non-empty.
     */
    public String text;

    public final int margin = 8;

    public final int defaultGap = 15;

    /**
     * Layout of currentMark, painted by draw while a selection is active.
     */
    public MarkLayout currentLayout = null;

    /**
     * Computed layouts keyed by mark; finishSelection and clearLayoutCache empty it, so marks are
     * laid out again after a save or on request.
     */
    public BoundedLinkedHashMap layoutCache = new BoundedLinkedHashMap(20, 0.9f, 16);

    /**
     * Set once dragHandle accepts a move; endSelection only re-snaps and rewrites the mark while
     * it is set.
     */
    public boolean dragging = false;

    /**
     * Pairs of note-marker centre and mark label collected while drawing; findMarkAt hit-tests
     * only the markers painted by the last draw.
     */
    public List hitRegions = new ArrayList();

    public MarkRenderer(DocumentState document) {
        this.document = document;
        // The selection fill uses the handle colour with a lower alpha so text under it stays
        // visible; the handles are painted opaque and filled.
        selectionPaint.setColor(0x400066E6);
        handlePaint.setColor(0xFF0066E6);
        handlePaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Chooses the handle whose knob centre from getAnchor is nearer to the touch, then accepts it
     * only within a radius of 25, 40 or 60 small-dimension units; the larger radii apply when that
     * handle lies within 15% or 10% of either screen edge. On a 1000 px wide screen, a handle at x
     * 80 gets 60, one at x 120 gets 40 and one at x 500 gets 25. A miss clears activeHandle and
     * the down point; without both handles nothing changes.
     */
    public void selectHandleAt(int x, int y) {
        int counts;
        if (startHandle != null && endHandle != null) {
            int offset1 = GeometryUtils.pointDistance(new Point(x, y), startHandle.getAnchor());
            int offset2 = GeometryUtils.pointDistance(new Point(x, y), endHandle.getAnchor());
            int screenWidth = AppEnvironment.getScreenWidth();
            if (offset1 < offset2) {
                if (startHandle.x < screenWidth * 0.10 || startHandle.x > screenWidth * 0.90) {
                    counts = 60;
                } else if (startHandle.x < screenWidth * 0.15 || startHandle.x > screenWidth * 0.85) {
                    counts = 40;
                } else {
                    counts = 25;
                }
                // With a 3 px small dimension the central radius is 25 * 3 = 75 px.
                if (offset1 < (counts * AppEnvironment.getDimenSmall())) {
                    activeHandle = startHandle;
                    // The stored point is the origin of the first delta dragHandle computes.
                    this.downX = x;
                    this.downY = y;
                    return;
                }
            } else {
                if (endHandle.x < screenWidth * 0.10 || endHandle.x > screenWidth * 0.90) {
                    counts = 60;
                } else if (endHandle.x < screenWidth * 0.15 || endHandle.x > screenWidth * 0.85) {
                    counts = 40;
                } else {
                    counts = 25;
                }
                if (offset2 < (counts * AppEnvironment.getDimenSmall())) {
                    activeHandle = endHandle;
                    this.downX = x;
                    this.downY = y;
                    return;
                }
            }
            this.downX = 0;
            this.downY = 0;
            activeHandle = null;
        }
    }

    /**
     * Snaps both handles onto character boxes first, because the mark is stored by those boxes'
     * edges; if either handle has no box afterwards, nothing is written.
     */
    public final void commitMark(int color, int style) {
        snapHandles();
        if (startHandle != null && endHandle != null && startHandle.box != null && endHandle.box != null) {
            if (currentMark == null) {
                currentMark = new AnnotationStyle();
            }
            currentMark.setColor(color);
            currentMark.setLineWidth(style);
            currentMark.setLeft(startHandle.box.left);
            currentMark.setTop(startHandle.box.top);
            // The mark keeps the start box's left and top and the end box's right, but its bottom
            // holds the end box's top, which layoutMark matches with rect.top == getBottom().
            currentMark.setRight(endHandle.box.right);
            currentMark.setBottom(endHandle.box.top);
            // setStyle carries the page index and setLineWidth the line style; getStyle and
            // getLineWidth read them back everywhere else in this class.
            currentMark.setStyle(startHandle.segment.page.getPageIndex());
            currentLayout = layoutMark(currentMark);
        }
    }

    /**
     * Moves the active handle by the touch delta and rebuilds the selection segments. Vertically,
     * a handle on a normal line stays there until the finger travels 90% of the line's height
     * toward an existing neighbouring line. Tall lines, and moves with no neighbour in that
     * direction, re-resolve through findSegment on every move.
     */
    public void dragHandle(int x, int y) {
        if (activeHandle == null) {
            return;
        }
        int spacing = document.getViewOptions().getSpacing();
        // Half the configured spacing, scaled by density, keeps handles out of a strip at each
        // screen edge; this local hides the field of the same name.
        int margin = (int) AppEnvironment.scaleByDensity(spacing / 2);
        int offsetY = y - downY;
        Log.d("XBMarkRenderer", "offsetY:" + offsetY + " y:" + y + " touchDownY:" + downY);
        Segment startSegment, endSegment;
        if (activeHandle instanceof StartHandle) {
            // The page's first line has nothing above it, so an upward drag of more than 90% of
            // its height is dropped instead of resolving to some other line.
            if (startHandle.segment.lineAbove == null && offsetY < 0 && Math.abs(offsetY) > startHandle.segment.bounds.height() * 0.9) {
                return;
            }
            if (!startHandle.segment.tall && offsetY > 0 && startHandle.segment.lineBelow != null && offsetY < startHandle.segment.bounds.height() * 0.9) {
                startSegment = startHandle.segment;
            } else if (!startHandle.segment.tall && offsetY < 0 && startHandle.segment.lineAbove != null && Math.abs(offsetY) < startHandle.segment.bounds.height() * 0.9) {
                startSegment = startHandle.segment;
            } else {
                // Mode 1 matches the upper half of a line and is used when moving up or not
                // vertically; mode 2 matches the lower half and is used when moving down.
                startSegment = findSegment(y, offsetY <= 0 ? 1 : 2);
            }
            if (startSegment == null) {
                return;
            }
            int offsetX = x - downX;
            int newX = startHandle.x + offsetX;
            // For example, a 1080 px screen with a 12 px margin accepts x from 12 to 1068; outside
            // that the move is dropped and downX does not advance.
            if (newX < margin || newX > (AppEnvironment.getScreenWidth() - margin)) {
                return;
            }
            // The start handle may not move onto a line below the end handle's line, and on a
            // shared line it must stay at least 30 small units away from the end handle.
            if (startSegment.getCenterY() > endHandle.segment.getCenterY()) {
                return;
            }
            if (startSegment.getCenterY() == endHandle.segment.getCenterY()) {
                if (Math.abs(endHandle.x - newX) < AppEnvironment.getDimenSmall() * 30) {
                    return;
                }
            }
            // downX follows the finger so the next delta is incremental; downY resets only when
            // the line changes, so vertical drift accumulates until it crosses the 90% threshold.
            downX = x;
            if (startHandle.segment.getCenterY() != startSegment.getCenterY()) {
                downY = y;
            }
            startHandle.segment = startSegment;
            startHandle.x = newX;
            // The segment's startX, not the handle x, is what drawing and getSelectionRects read
            // as the selected range.
            startSegment.startX = newX;
            endSegment = endHandle.segment;
        } else {
            // The page's last line has nothing below it, so a downward drag past 90% of its height
            // is dropped.
            if (endHandle.segment.lineBelow == null && offsetY > endHandle.segment.bounds.height() * 0.9) {
                return;
            }
            if (!endHandle.segment.tall && offsetY > 0 && endHandle.segment.lineBelow != null && offsetY < endHandle.segment.bounds.height() * 0.9) {
                endSegment = endHandle.segment;
            } else if (!endHandle.segment.tall && offsetY < 0 && endHandle.segment.lineAbove != null && Math.abs(offsetY) < endHandle.segment.bounds.height() * 0.9) {
                endSegment = endHandle.segment;
            } else {
                endSegment = findSegment(y, offsetY <= 0 ? 1 : 2);
            }
            if (endSegment == null) {
                return;
            }
            int offsetX = x - downX;
            int newX = endHandle.x + offsetX;
            if (newX < margin || newX > (AppEnvironment.getScreenWidth() - margin)) {
                return;
            }
            // Mirror of the start-handle checks: the end may not rise above the start line, and on
            // a shared line it must keep 30 small units from the start.
            if (startHandle.segment.getCenterY() > endSegment.getCenterY()) {
                return;
            }
            if (startHandle.segment.getCenterY() == endSegment.getCenterY()) {
                if (Math.abs(startHandle.x - newX) < AppEnvironment.getDimenSmall() * 30) {
                    return;
                }
            }
            downX = x;
            Log.d("XBMarkRenderer", "change:" + endSegment.getCenterY() + " " + endHandle.segment.getCenterY());
            if (endSegment.getCenterY() != endHandle.segment.getCenterY()) {
                downY = y;
            }
            endHandle.segment = endSegment;
            endSegment.endX = newX;
            endHandle.x = newX;
            startSegment = startHandle.segment;
        }
        if (startSegment == null || endSegment == null) {
            return;
        }
        // Segments are rebuilt from scratch on every accepted move.
        dragging = true;
        segments.clear();
        // A single-line selection merges both handles' x values into one segment. Across lines,
        // the first segment runs to its right edge and the last from its left edge, and
        // buildSegments adds the full-width lines strictly between their centres.
        if (startSegment.getCenterY() == endSegment.getCenterY()) {
            startSegment.endX = endSegment.endX;
            endSegment.startX = startSegment.startX;
            segments.add(startSegment);
        } else {
            startSegment.endX = startSegment.bounds.right;
            endSegment.startX = endSegment.bounds.left;
            segments.add(startSegment);
            List rects = buildSegments(startSegment, endSegment);
            if (CollectionUtil.isNotEmpty(rects)) {
                segments.addAll(rects);
            }
            segments.add(endSegment);
        }
    }

    // Selects the line at y, or a stored mark lying on that line so it can be edited.
    public boolean startSelection(int x, int y) {
        // Requires a completed draw, because findSegment and layoutMark depend on canvasHeight and
        // the visible pages.
        if (canvasHeight != -1 && !CollectionUtil.isEmpty(pages)) {
            // Mode 3 takes the line containing y, or else the nearest line.
            Segment lineSegment = findSegment(y, 3);
            if (lineSegment == null) {
                return false;
            }
            // drawMarks normally fills marksByPage; this loads it from the document when it is
            // still empty.
            if (marksByPage.isEmpty()) {
                for (Iterator iterator = pages.iterator(); iterator.hasNext(); ) {
                    PageTile page = (PageTile) iterator.next();
                    marksByPage.put(page.getPageIndex(), document.getMarks(page.getPageIndex()));
                }
            }
            List markSegments = null;
            for (Iterator iterator = marksByPage.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry entry = (Map.Entry) iterator.next();
                List marks = (List) entry.getValue();
                if (CollectionUtil.isNotEmpty(marks)) {
                    for (Iterator iterator1 = marks.iterator(); iterator1.hasNext(); ) {
                        AnnotationStyle mark = (AnnotationStyle) iterator1.next();
                        MarkLayout layout = layoutMark(mark);
                        if (layout != null && CollectionUtil.isNotEmpty(layout.segments)) {
                            for (Iterator iterator2 = layout.segments.iterator(); iterator2.hasNext(); ) {
                                Segment segment = (Segment) iterator2.next();
                                // A mark is picked when any of its segments sits on the touched
                                // line, compared by the line boxes' centres in page coordinates so
                                // that scroll position does not matter.
                                if (segment.originalBox.centerY() != lineSegment.originalBox.centerY()) {
                                    continue;
                                }
                                // Cached segments may come from another scroll position; shifting
                                // their bounds by the difference in page offset moves them to the
                                // touched line's current place. For example, a cached offsetY of
                                // 300 against a current 250 moves each rect up by 50. The cached
                                // layout's rects are changed in place.
                                int shift = segment.offsetY - lineSegment.offsetY;
                                markSegments = layout.segments;
                                for (Iterator iterator3 = markSegments.iterator(); iterator3.hasNext(); ) {
                                    Rect bounds = ((Segment) iterator3.next()).bounds;
                                    bounds.top -= shift;
                                    bounds.bottom -= shift;
                                }
                                currentMark = mark;
                                break;
                            }
                            if (CollectionUtil.isNotEmpty(markSegments)) {
                                break;
                            }
                        }
                    }
                    if (CollectionUtil.isNotEmpty(markSegments)) {
                        // The mark leaves its page list while it is being edited; finishSelection
                        // adds it back, and deleteSelection saves the list without it.
                        marks.remove(currentMark);
                        break;
                    }
                }
            }
            segments.clear();
            startHandle = new StartHandle();
            endHandle = new EndHandle();
            // Editing an existing mark places the handles at its first segment's startX and its
            // last segment's endX; otherwise the whole touched line is selected, with the handles
            // at its padded edges.
            if (CollectionUtil.isNotEmpty(markSegments)) {
                segments.addAll(markSegments);
                Segment firstSegment = (Segment) markSegments.get(0);
                startHandle.segment = firstSegment;
                startHandle.x = firstSegment.startX;
                Segment lastSegment = (Segment) markSegments.get(markSegments.size() - 1);
                endHandle.segment = lastSegment;
                endHandle.x = lastSegment.endX;
                currentLayout = layoutMark(currentMark);
            } else {
                segments.add(lineSegment);
                startHandle.segment = lineSegment;
                startHandle.x = lineSegment.bounds.left;
                endHandle.segment = lineSegment;
                endHandle.x = lineSegment.bounds.right;
            }
            state = 2;
            return true;
        }
        return false;
    }

    /**
     * Works only after a drag; a touch that never moved a handle leaves the mark unchanged.
     */
    public void endSelection(int x, int y) {
        if (dragging) {
            dragging = false;
            snapHandles();
            // Only an existing mark is rewritten; a new selection has no mark until commitMark
            // creates one.
            if (currentMark != null && startHandle != null && startHandle.box != null && endHandle != null && endHandle.box != null) {
                currentMark.setLeft(startHandle.box.left);
                currentMark.setTop(startHandle.box.top);
                currentMark.setRight(endHandle.box.right);
                currentMark.setBottom(endHandle.box.top);
                currentMark.setStyle(startHandle.segment.page.getPageIndex());
                currentLayout = layoutMark(currentMark);
            }
        }
    }

    /**
     * After each handle snaps, its new x is copied into every segment of the selection whose
     * centre lies on that handle's line, so painting and getSelectionRects see the snapped range.
     */
    public final void snapHandles() {
        snapHandle(startHandle);
        snapHandle(endHandle);
        Segment segment;
        for (Iterator iterator = segments.iterator(); iterator.hasNext(); ) {
            segment = (Segment) iterator.next();
            if (segment.getCenterY() == startHandle.segment.getCenterY()) {
                segment.startX = startHandle.segment.startX;
            }
            if (segment.getCenterY() == endHandle.segment.getCenterY()) {
                segment.endX = endHandle.segment.endX;
            }
        }
    }

    /**
     * Moves a handle onto a character boundary. When x lies strictly inside the line, it converts
     * x into content units of the block under it and finds the page text rect on the same row that
     * holds that position. It then shifts x to that rect's left edge for a start handle or its
     * right edge for an end handle. At or beyond the padded line edges, the handle takes the
     * line's first or last character box and x moves to the segment edge. The chosen rect is kept
     * in box for commitMark and endSelection.
     */
    public final void snapHandle(Handle handle) {
        PageLayout pageLayout = handle.segment.page.getLayout();
        int offset = handle.x;
        if (offset > handle.segment.bounds.left && offset < handle.segment.bounds.right) {
            Rect contentRect;
            float ratio;
            LayoutBlock block;
            Rect rect;
            List blocks = handle.segment.line.getBlocks();
            int left;
            for (Iterator iterator = blocks.iterator(); iterator.hasNext(); ) {
                block = (LayoutBlock) iterator.next();
                rect = block.getBounds();
                contentRect = block.getContentRect();
                // ratio is canvas pixels per content unit: a block 40 px tall whose content rect
                // is 20 units tall gives 2.
                ratio = (float) rect.height() / contentRect.height();
                // For example, bounds left 100, content left 50, ratio 2 and x 130 give textOffset
                // 65.
                int textOffset = (int) ((offset - rect.left) / ratio + contentRect.left);
                if (offset >= rect.left && offset <= rect.right) {
                    int size;
                    boolean done = false;
                    Rect rect2;
                    for (Iterator iterator1 = pageLayout.getBlocks().iterator(); iterator1.hasNext(); ) {
                        TextRegion region = (TextRegion) iterator1.next();
                        for (int i = 0; i < region.getRects().size(); i++) {
                            rect2 = (Rect) region.getRects().get(i);
                            left = rect2.left;
                            // Each rect's hit range runs up to the next rect's left, so a gap
                            // between characters belongs to the character before it; the region's
                            // last rect includes its own right edge.
                            int right = i < (region.getRects().size() - 1) ? ((Rect) region.getRects().get(i + 1)).left : rect2.right + 1;
                            if (rect2.top == contentRect.top) {
                                if (textOffset < left || textOffset >= right) {
                                    continue;
                                }
                                if (handle instanceof StartHandle) {
                                    size = rect2.left;
                                } else {
                                    size = rect2.right;
                                }
                                // Continuing the example with a character rect from 60 to 70, a
                                // start handle moves by (60 - 65) * 2 = -10 to x 120, and an end
                                // handle moves by (70 - 65) * 2 = +10 to x 140.
                                left = size - textOffset;
                                handle.box = rect2;
                                left = (int) (handle.x + left * ratio);
                                handle.x = left;
                                if (handle instanceof StartHandle) {
                                    handle.segment.startX = left;
                                } else {
                                    handle.segment.endX = left;
                                }
                                done = true;
                                break;
                            }
                        }
                        if (done) {
                            break;
                        }
                    }
                    if (done) {
                        return;
                    }
                }
            }
        } else {
            // Outside the line, the first block's content rect is matched by left and top, and the
            // last block's by right and top.
            Rect startRect = ((LayoutBlock) handle.segment.line.getBlocks().get(0)).getContentRect();
            Rect endRect = ((LayoutBlock) handle.segment.line.getBlocks().get(handle.segment.line.getBlocks().size() - 1)).getContentRect();
            for (Iterator iterator = pageLayout.getBlocks().iterator(); iterator.hasNext(); ) {
                TextRegion region = (TextRegion) iterator.next();
                boolean done = false;
                for (Iterator iterator1 = region.getRects().iterator(); iterator1.hasNext(); ) {
                    Rect rect2 = (Rect) iterator1.next();
                    if (handle instanceof StartHandle && rect2.left == startRect.left && rect2.top == startRect.top) {
                        handle.box = rect2;
                        Segment segment = handle.segment;
                        int left = segment.bounds.left;
                        segment.startX = left;
                        handle.x = left;
                        done = true;
                    } else if (rect2.right == endRect.right && rect2.top == endRect.top) {
                        handle.box = rect2;
                        Segment segment = handle.segment;
                        int right = segment.bounds.right;
                        segment.endX = right;
                        handle.x = right;
                        done = true;
                    }
                    if (done) {
                        break;
                    }
                }
                if (done) {
                    return;
                }
            }
        }
    }

    /**
     * Records the canvas height and the visible pages that the interactive methods depend on.
     * Stored marks are painted first; during a selection, the current mark's layout and then the
     * selection are painted over them.
     */
    public void draw(Canvas canvas, LinkedList pages) {
        int offset = 0;
        canvasHeight = canvas.getHeight();
        this.pages = pages;
        if (CollectionUtil.isEmpty(pages)) {
            return;
        }
        drawMarks(canvas);
        if (state == 2) {
            if (currentLayout != null) {
                int limit;
                int base;
                // Adds up the clipped visible heights of the pages above currentLayout's page to
                // get that page's canvas offset; if the page is not in the list, the sum over all
                // pages is used.
                for (Iterator iterator = pages.iterator(); iterator.hasNext(); ) {
                    PageTile page = (PageTile) iterator.next();
                    base = canvasHeight - offset;
                    limit = page.getEndY();
                    if (limit - page.getStartY() > base) {
                        limit = page.getStartY() + base;
                    }
                    if (page.equals(currentLayout.page)) {
                        break;
                    }
                    offset += limit - page.getStartY();
                }
                drawLayout(canvas, currentLayout, offset);
            }
            drawSelection(canvas);
        }
    }

    /**
     * Stores the note label before finishing, so a style-3 mark is saved with it.
     */
    public void setTextAndReset(String text) {
        this.text = text;
        finishSelection();
    }

    @Override
    public void finishSelection() {
        state = 1;
        // The new rects must be read before segments is cleared, because getSelectionRects works
        // from segments.
        List newRects = getSelectionRects();
        segments.clear();
        startHandle = null;
        endHandle = null;
        downY = 0;
        downX = 0;
        dragging = false;
        activeHandle = null;
        if (currentMark != null) {
            // The mark's name survives only when the stored and new rect lists have the same size
            // and each stored rect equals some new rect. With no stored rects the name is cleared;
            // with stored rects but no new ones it is kept.
            boolean storedRectsDifferent = true;
            List storedRects = currentMark.getItems();
            if (!CollectionUtil.isEmpty(storedRects)) {
                if (CollectionUtil.isNotEmpty(newRects)) {
                    if (newRects.size() == storedRects.size()) {
                        int count = 0;
                        for (int j = 0; j < storedRects.size(); j++) {
                            for (int k = 0; k < newRects.size(); k++) {
                                if (((Rect) storedRects.get(j)).equals((Rect) newRects.get(k))) {
                                    count++;
                                    break;
                                }
                            }
                        }
                        if (count == storedRects.size()) {
                            storedRectsDifferent = false;
                        }
                    }
                } else {
                    storedRectsDifferent = false;
                }
            }
            if (storedRectsDifferent) {
                currentMark.setName(null);
            }
            currentMark.setItems(newRects);
            List currentPageMarks;
            // getStyle holds the page index, as written by commitMark and endSelection.
            int page = currentMark.getStyle();
            currentPageMarks = (List) marksByPage.get(page);
            if (currentPageMarks == null) {
                currentPageMarks = new ArrayList();
            }
            currentMark.setOffset(0L);
            // A note mark (style 3) goes back into its page list and is saved only with a
            // non-empty label; without one it is left out of the list.
            if (currentMark.getLineWidth() == 3) {
                if (!StringUtils.isEmpty(text)) {
                    currentMark.setLabel(text);
                    currentPageMarks.add(currentMark);
                    marksByPage.put(page, currentPageMarks);
                    document.saveMarksAsync(page, currentPageMarks);
                }
            } else {
                currentPageMarks.add(currentMark);
                marksByPage.put(page, currentPageMarks);
                document.saveMarksAsync(page, currentPageMarks);
            }
        }
        // Emptying the cache after a save makes every mark be laid out again on the next draw.
        currentLayout = null;
        currentMark = null;
        layoutCache.clear();
    }

    /**
     * Saves the page list without currentMark; startSelection already took an edited mark out of
     * it, and a newly committed mark was never in it.
     */
    @Override
    public void deleteSelection() {
        segments.clear();
        startHandle = null;
        endHandle = null;
        if (currentMark == null) {
            return;
        }
        int page = currentMark.getStyle();
        List currentPageMarks = (List) marksByPage.get(page);
        if (currentPageMarks == null) {
            currentPageMarks = new ArrayList();
        }
        marksByPage.put(page, currentPageMarks);
        document.saveMarksAsync(page, currentPageMarks);
        // currentMark must be null before finishSelection runs, or that call would add the mark
        // back and save it again.
        currentMark = null;
        finishSelection();
    }

    /**
     * Returns the point and label pair of the first note marker whose square of ±10 small units
     * contains the touch, using markers from the last draw; returns null when none matches.
     */
    public ObjectPair findMarkAt(int x, int y) {
        if (CollectionUtil.isEmpty(hitRegions)) {
            return null;
        }
        int margin = (int) (AppEnvironment.getDimenSmall() * 10);
        for (int i = 0; i < hitRegions.size(); i++) {
            Point point = (Point) ((ObjectPair) hitRegions.get(i)).getFirst();
            if (x >= point.x - margin && x <= point.x + margin && y >= point.y - margin && y <= point.y + margin) {
                return (ObjectPair) hitRegions.get(i);
            }
        }
        return null;
    }

    /**
     * Builds an AnnotationHit only for a touch on a line made of a single block, outside the outer
     * 25% of the screen width on each side. The text region holding that block must also report
     * index 1. The hit's bounds are the block's content rect as left, top, width and height on the
     * segment's page.
     */
    public AnnotationHit buildHighlight(int x, int y) {
        Segment segment = findSegment(y, 3);
        if (segment == null) {
            return null;
        }
        int screenWidth = AppEnvironment.getScreenWidth();
        int margin = (int) (screenWidth * 0.25);
        if (x < margin || x > (screenWidth - margin)) {
            return null;
        }
        int maxHeight = (int) (screenWidth * 0.6);
        // For a line taller than 60% of the screen width, the touch must also lie within half that
        // height of the line's centre; a 1000 px wide screen allows 300 px above or below the
        // centre of a 900 px line.
        if (segment.bounds.height() > maxHeight) {
            if (y > segment.bounds.centerY() + maxHeight / 2 || y < segment.bounds.centerY() - maxHeight / 2) {
                return null;
            }
        }
        if (segment.line != null && segment.line.getBlocks().size() > 1) {
            return null;
        }
        PageLayout layout = segment.page.getLayout();
        if (layout == null || segment.line == null || CollectionUtil.isEmpty(segment.line.getBlocks())) {
            return null;
        }
        Rect selectedStartRect = ((LayoutBlock) segment.line.getBlocks().get(0)).getContentRect();
        int regionIndex = -1;
        List regions = layout.getBlocks();
        if (CollectionUtil.isEmpty(regions)) {
            return null;
        }
        boolean found = false;
        int i;
        for (i = 0; i < regions.size(); i++) {
            Iterator iterator = ((TextRegion) regions.get(i)).getRects().iterator();
            while (iterator.hasNext()) {
                Rect rect = (Rect) iterator.next();
                // The region is identified by a rect sharing the block content rect's top-left
                // corner.
                if (selectedStartRect.top == rect.top && selectedStartRect.left == rect.left) {
                    regionIndex = i;
                    found = true;
                    break;
                }
            }
            if (found) {
                break;
            }
        }
        if (regionIndex == -1) {
            return null;
        }
        regions = layout.getBlocks();
        if (CollectionUtil.isNotEmpty(regions) && regionIndex < regions.size()) {
            if (((TextRegion) regions.get(regionIndex)).getIndex() == 1) {
                AnnotationHit highlightInfo = new AnnotationHit();
                // The hit carries a copy of the document state rather than the live instance.
                highlightInfo.setBookData(document.copy());
                highlightInfo.setPageIndex(segment.page.getPageIndex());
                highlightInfo.setBounds(
                    selectedStartRect.left,
                    selectedStartRect.top,
                    selectedStartRect.width(),
                    selectedStartRect.height()
                );
                return highlightInfo;
            }
        }
        return null;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * The three entry points pass style codes to commitMark: wavy is 2, straight is 1 and note is
     * 3, and drawLayout and finishSelection read them back through getLineWidth.
     */
    @Override
    public void markWavyLine(int color) {
        commitMark(color, 2);
    }

    @Override
    public void markUnderline(int color) {
        commitMark(color, 1);
    }

    @Override
    public void markNote(int color) {
        commitMark(color, 3);
    }

    /**
     * One selectable line on the canvas. bounds is the line box shifted to canvas y and padded,
     * with top and bottom pulled back to the midpoints of the gaps toward the neighbouring lines;
     * startX and endX are the selected part of it.
     */
    public class Segment {
        public BlockGroup line;

        /**
         * Nearest non-empty lines above and below on the same page, or null at the page's first or
         * last line; dragHandle uses them to decide whether a drag may move on to another line.
         */
        public BlockGroup lineAbove;

        public BlockGroup lineBelow;

        public PageTile page;

        /**
         * Value added to a page y to reach canvas y: page offset minus startY plus the clipped
         * heights of the pages above.
         */
        public int offsetY;

        public Rect bounds;

        /**
         * The line's box in page coordinates without padding or shift; drawLayout and
         * startSelection use it to stay independent of scroll position.
         */
        public Rect originalBox;

        /**
         * Set when the line is more than twice the layout spacing high; dragHandle never holds a
         * handle on a tall line and always re-resolves it.
         */
        public boolean tall = false;

        /**
         * The centre is computed from bounds on first use and then kept, so later edits to bounds
         * do not change it.
         */
        public int cachedCenterY = -1;

        public int startX = 0;

        public int endX = 0;

        public int getCenterY() {
            if (cachedCenterY == -1) {
                cachedCenterY = bounds.top + bounds.height() / 2;
            }
            return cachedCenterY;
        }
    }

    /**
     * x is the handle's canvas x; box is the page text rect it last snapped to, in content
     * coordinates.
     */
    public abstract class Handle {

        public int x = 0;

        public Segment segment = null;

        public Rect box = null;
    }

    /**
     * A bar 4 small units wide to the right of x, running from the line top to 15 units below the
     * line bottom and ending in a knob of radius 8; getAnchor returns that knob's centre, which
     * selectHandleAt measures against.
     */
    public class EndHandle extends Handle {

        public void draw(Canvas canvas) {
            int margin = (int) (4 * AppEnvironment.getDimenSmall());
            Rect rect = new Rect(x, segment.bounds.top, x + margin, (int) (segment.bounds.bottom + 15 * AppEnvironment.getDimenSmall()));
            canvas.drawRect(rect, handlePaint);
            canvas.drawCircle(x + (margin / 2), (int) (segment.bounds.bottom + 15 * AppEnvironment.getDimenSmall()), 8 * AppEnvironment.getDimenSmall(), handlePaint);
        }

        public Point getAnchor() {
            int margin = (int) (4 * AppEnvironment.getDimenSmall());
            return new Point(x + (margin / 2), (int) (segment.bounds.bottom + 15 * AppEnvironment.getDimenSmall()));
        }
    }

    /**
     * Mirror of the end handle: the bar lies left of x and rises 15 units above the line top to
     * its knob.
     */
    public class StartHandle extends Handle {

        public void draw(Canvas canvas) {
            int margin = (int) (4 * AppEnvironment.getDimenSmall());
            Rect rect = new Rect(x - margin, (int) (segment.bounds.top - 15 * AppEnvironment.getDimenSmall()), x, segment.bounds.bottom);
            canvas.drawRect(rect, handlePaint);
            canvas.drawCircle(x - (margin / 2), (int) (segment.bounds.top - AppEnvironment.getDimenSmall() * 15), 8 * AppEnvironment.getDimenSmall(), handlePaint);
        }

        public Point getAnchor() {
            int margin = (int) (4 * AppEnvironment.getDimenSmall());
            return new Point((int) (x - (margin * 0.5)), (int) (segment.bounds.top - 15 * AppEnvironment.getDimenSmall()));
        }
    }

    /**
     * Reloads each visible page's marks from the document into marksByPage and clears hitRegions,
     * so both reflect only this draw. A page's canvas offset is the sum of the heights of the
     * pages above it, each clipped to the canvas height still left. On a 2000 px canvas, a page
     * showing 300 to 1500 adds 1200, and a following page showing 0 to 1800 is clipped to 800.
     */
    public final void drawMarks(Canvas canvas) {
        marksByPage.clear();
        for (Iterator iterator = pages.iterator(); iterator.hasNext(); ) {
            PageTile page = (PageTile) iterator.next();
            marksByPage.put(page.getPageIndex(), document.getMarks(page.getPageIndex()));
        }
        hitRegions.clear();
        int offset = 0;
        for (Iterator iterator = pages.iterator(); iterator.hasNext(); ) {
            PageTile page = (PageTile) iterator.next();
            int base = canvasHeight - offset;
            int limit = page.getEndY();
            if (limit - page.getStartY() > base) {
                limit = page.getStartY() + base;
            }
            List marks = document.getMarks(page.getPageIndex());
            if (CollectionUtil.isNotEmpty(marks)) {
                AnnotationStyle mark;
                MarkLayout layout;
                for (Iterator iterator1 = marks.iterator(); iterator1.hasNext(); ) {
                    mark = (AnnotationStyle) iterator1.next();
                    // Layouts come from layoutCache when present, so only marks without a cached
                    // layout are laid out here.
                    layout = layoutMark(mark);
                    if (layout != null) {
                        drawLayout(canvas, layout, offset);
                    }
                }
            }
            offset += limit - page.getStartY();
        }
    }

    // Line styles: 1 straight underline, 2 wavy underline, 3 underline ending in a note marker.
    public final void drawLayout(Canvas canvas, MarkLayout markLayout, int offset) {
        int i;
        int paintY;
        int color = markLayout.mark.getColor();
        Paint paint = new Paint();
        paint.setColor(color);
        List segments = markLayout.segments;
        Segment segment;
        for (Iterator iterator = segments.iterator(); iterator.hasNext(); ) {
            segment = (Segment) iterator.next();
            // The y comes from the line's page-coordinate box rather than the segment's canvas
            // bounds, so a cached layout still lands correctly for the offset passed in; the line
            // sits one small unit below the text.
            paintY = segment.originalBox.bottom + Math.round(AppEnvironment.getDimenSmall());
            int spaceGap = markLayout.page.getOffset();
            spaceGap = spaceGap - markLayout.page.getStartY();
            paintY += spaceGap + offset;
            paint.setStrokeWidth(Math.round(AppEnvironment.getDimenSmall() * 2));
            // Style values other than 1, 2 and 3 draw nothing.
            if (!(markLayout.mark.getLineWidth() == 1 || markLayout.mark.getLineWidth() == 3)) {
                if (markLayout.mark.getLineWidth() == 2) {
                    paint.setStyle(Paint.Style.STROKE);
                    Path path = new Path();
                    path.moveTo(segment.startX, paintY);
                    int zigzagY = Math.round(AppEnvironment.getDimenSmall());
                    zigzagY += paintY;
                    int zigzagHalfLength = Math.round(AppEnvironment.scaleByDensity(2));
                    int counts = 0;
                    // The wave steps 2h along x, alternating between one small unit below the line
                    // y and h above that point, where h is the half length. With startX 100, endX
                    // 130 and h 6, the points fall at 100, 112 and 124, so the wave can stop up to
                    // 2h short of endX.
                    for (i = segment.startX; i < segment.endX; i += zigzagHalfLength * 2) {
                        if (counts % 2 == 0) {
                            path.lineTo(i, zigzagY);
                        } else {
                            path.lineTo(i, zigzagY - zigzagHalfLength);
                        }
                        counts++;
                    }
                    canvas.drawPath(path, paint);
                }
            } else {
                canvas.drawLine(segment.startX, paintY, segment.endX, paintY, paint);
                if (markLayout.mark.getLineWidth() == 3) {
                    // The note marker appears only at the end of the last segment: a filled oval
                    // 20 by 14 small units, three white dots inside it, and a hit region for
                    // findMarkAt.
                    if (segment.equals(segments.get(segments.size() - 1))) {
                        int horizontalMargin = Math.round(AppEnvironment.getDimenSmall() * 10);
                        int verticalMargin = Math.round(AppEnvironment.getDimenSmall() * 7);
                        canvas.drawOval(
                            new RectF(
                                segment.endX - horizontalMargin,
                                paintY - verticalMargin,
                                segment.endX + horizontalMargin,
                                paintY + verticalMargin
                            ),
                            paint
                        );
                        // The paint turns white here; since this is the last segment of the loop,
                        // no later line is drawn with it.
                        paint.setColor(Color.WHITE);
                        paint.setStrokeWidth(AppEnvironment.getDimenSmall());
                        canvas.drawCircle(
                            segment.endX - Math.round(AppEnvironment.getDimenSmall() * 5),
                            paintY,
                            AppEnvironment.getDimenSmall() * 1.3f,
                            paint
                        );
                        canvas.drawCircle(
                            segment.endX,
                            paintY,
                            AppEnvironment.getDimenSmall() * 1.3f,
                            paint
                        );
                        canvas.drawCircle(
                            segment.endX + Math.round(AppEnvironment.getDimenSmall() * 5),
                            paintY,
                            AppEnvironment.getDimenSmall() * 1.3f,
                            paint
                        );
                        hitRegions.add(
                            new ObjectPair(
                                new Point(segment.endX, paintY),
                                markLayout.mark.getLabel()
                            )
                        );
                    }
                }
            }
        }
    }

    /**
     * Fills each segment from startX to endX, and also the vertical gap between consecutive
     * segments across the previous segment's x range; when segments touch or overlap, the gap rect
     * is empty and skipped.
     */
    public final void drawSelection(Canvas canvas) {
        if (state == 1) {
            return;
        }
        if (CollectionUtil.isNotEmpty(segments)) {
            Rect rect;
            Segment segment;
            Segment previousSegment = null;
            for (Iterator iterator = segments.iterator(); iterator.hasNext(); ) {
                segment = (Segment) iterator.next();
                rect = new Rect(segment.startX, segment.bounds.top, segment.endX, segment.bounds.bottom);
                canvas.drawRect(rect, selectionPaint);
                if (previousSegment != null) {
                    Rect gapRect = new Rect(previousSegment.startX, previousSegment.bounds.bottom, previousSegment.endX, segment.bounds.top);
                    if (!gapRect.isEmpty()) {
                        canvas.drawRect(gapRect, selectionPaint);
                    }
                }
                previousSegment = segment;
            }
        }
        if (startHandle != null && endHandle != null) {
            startHandle.draw(canvas);
            endHandle.draw(canvas);
        }
    }

    /**
     * Converts the on-screen selection into content-coordinate rects for storage. On the first
     * line, blocks left of startX are dropped and a block straddling it is cut on the left. On the
     * last line, blocks at or right of endX are dropped and a block straddling it is cut on the
     * right. Lines in between contribute every block whole, and a single-line selection applies
     * both cuts. Returns null when nothing is selected.
     */
    public List getSelectionRects() {
        if (CollectionUtil.isEmpty(segments)) {
            return null;
        }
        List rects = new ArrayList();
        LinkedList<Segment> tempSegments = new LinkedList<Segment>(segments);
        Segment startSegment = tempSegments.pop();
        Segment endSegment = null;
        if (!tempSegments.isEmpty()) {
            endSegment = tempSegments.removeLast();
        }
        if (endSegment == null) {
            List blocks = startSegment.line.getBlocks();
            for (Iterator iterator = blocks.iterator(); iterator.hasNext(); ) {
                LayoutBlock block = (LayoutBlock) iterator.next();
                Rect rect = block.getBounds();
                if (rect.right < startSegment.startX) {
                    continue;
                }
                if (rect.left >= startSegment.endX) {
                    continue;
                }
                Rect contentRect = new Rect(block.getContentRect());
                if (rect.left < startSegment.startX && rect.right > startSegment.startX) {
                    float ratio = (float) rect.height() / block.getContentRect().height();
                    // The canvas overlap is divided by ratio to get content units: bounds from 100
                    // to 300 at ratio 2 with startX 150 trims 25 units from the content left.
                    int diff = (int) ((startSegment.startX - rect.left) / ratio);
                    contentRect.left += diff;
                }
                if (rect.right > startSegment.endX) {
                    float ratio = (float) rect.height() / block.getContentRect().height();
                    int diff = (int) ((rect.right - startSegment.endX) / ratio);
                    contentRect.right -= diff;
                }
                if (contentRect.isEmpty()) {
                    continue;
                }
                rects.add(contentRect);
            }
            return rects;
        }
        List blocks = startSegment.line.getBlocks();
        for (Iterator iterator = blocks.iterator(); iterator.hasNext(); ) {
            LayoutBlock block = (LayoutBlock) iterator.next();
            Rect rect = block.getBounds();
            if (rect.right < startSegment.startX) {
                continue;
            }
            Rect contentRect = new Rect(block.getContentRect());
            if (rect.left < startSegment.startX && rect.right > startSegment.startX) {
                float ratio = (float) rect.height() / block.getContentRect().height();
                int diff = (int) ((startSegment.startX - rect.left) / ratio);
                contentRect.left += diff;
            }
            if (contentRect.isEmpty()) {
                continue;
            }
            rects.add(contentRect);
        }
        for (Iterator iterator = tempSegments.iterator(); iterator.hasNext(); ) {
            Segment segment = (Segment) iterator.next();
            List segmentBlocks = segment.line.getBlocks();
            for (Iterator iterator2 = segmentBlocks.iterator(); iterator2.hasNext(); ) {
                LayoutBlock block = (LayoutBlock) iterator2.next();
                rects.add(block.getContentRect());
            }
        }
        blocks = endSegment.line.getBlocks();
        for (Iterator iterator = blocks.iterator(); iterator.hasNext(); ) {
            LayoutBlock block = (LayoutBlock) iterator.next();
            Rect rect = block.getBounds();
            if (rect.left >= endSegment.endX) {
                continue;
            }
            Rect contentRect = new Rect(block.getContentRect());
            if (rect.left < endSegment.endX && rect.right > endSegment.endX) {
                float ratio = (float) rect.height() / block.getContentRect().height();
                int diff = (int) ((rect.right - endSegment.endX) / ratio);
                contentRect.right -= diff;
            }
            if (contentRect.isEmpty()) {
                continue;
            }
            rects.add(contentRect);
        }
        return rects;
    }

    /**
     * Turns a stored mark back into canvas segments, or returns null if its page is not visible or
     * nothing matches. It locates the start and end character rects in the page's text regions and
     * maps them to x through the line blocks' bounds-to-content scale. It then resolves the lines
     * with findSegment and fills the lines between with buildSegments. Each result is cached by
     * mark.
     */
    public final MarkLayout layoutMark(AnnotationStyle mark) {
        MarkLayout markLayout = (MarkLayout) layoutCache.get(mark);
        if (markLayout != null) {
            return markLayout;
        }
        if (CollectionUtil.isEmpty(pages)) {
            return null;
        }
        int offset = 0;
        PageTile selectedPage = null;
        for (Iterator iterator = pages.iterator(); iterator.hasNext(); ) {
            PageTile page = (PageTile) iterator.next();
            if (page.getPageIndex() == mark.getStyle()) {
                selectedPage = page;
                break;
            }
            // The offset adds up the clipped heights of the pages above the mark's page, as in
            // drawMarks.
            int base = canvasHeight - offset;
            int limit = page.getEndY();
            if (limit - page.getStartY() > base) {
                limit = page.getStartY() + base;
            }
            offset += limit - page.getStartY();
        }
        if (selectedPage == null) {
            return null;
        }
        Rect startRect = null, endRect = null;
        PageLayout pageLayout = selectedPage.getLayout();
        List groups = pageLayout.getBlocks();
        if (!CollectionUtil.isEmpty(groups)) {
            {
                TextRegion group;
                Rect rect;
                boolean done = false;
                for (Iterator iterator = groups.iterator(); iterator.hasNext(); ) {
                    group = (TextRegion) iterator.next();
                    for (Iterator iterator1 = group.getRects().iterator(); iterator1.hasNext(); ) {
                        rect = (Rect) iterator1.next();
                        // Exact match: the start rect by its left and top, the end rect by its top
                        // against the stored bottom and by its right.
                        if (rect.left == mark.getLeft() && rect.top == mark.getTop()) {
                            startRect = rect;
                        }
                        if (rect.top == mark.getBottom() && rect.right == mark.getRight()) {
                            endRect = rect;
                        }
                        if (startRect != null && endRect != null) {
                            done = true;
                            break;
                        }
                    }
                    if (done) {
                        break;
                    }
                }
                // Fallbacks when no exact rect exists: first a rect containing the stored corner,
                // then the rect whose corner is nearest to it.
                if (startRect == null) {
                    done = false;
                    for (Iterator iterator = groups.iterator(); iterator.hasNext(); ) {
                        group = (TextRegion) iterator.next();
                        for (Iterator iterator1 = group.getRects().iterator(); iterator1.hasNext(); ) {
                            rect = (Rect) iterator1.next();
                            if (rect.left <= mark.getLeft() && rect.right >= mark.getLeft() && rect.top <= mark.getTop() && rect.bottom >= mark.getTop()) {
                                startRect = rect;
                                done = true;
                                break;
                            }
                        }
                        if (done) {
                            break;
                        }
                    }
                }
                if (startRect == null) {
                    Rect closestRect = null;
                    int closestDistance = Integer.MAX_VALUE;
                    for (Iterator iterator = groups.iterator(); iterator.hasNext(); ) {
                        group = (TextRegion) iterator.next();
                        for (Iterator iterator1 = group.getRects().iterator(); iterator1.hasNext(); ) {
                            rect = (Rect) iterator1.next();
                            int distance = GeometryUtils.pointDistance(new Point(rect.left, rect.top), new Point(mark.getLeft(), mark.getTop()));
                            if (distance < closestDistance) {
                                closestDistance = distance;
                                closestRect = rect;
                            }
                        }
                    }
                    if (closestRect != null) {
                        startRect = closestRect;
                    }
                }
                if (endRect == null) {
                    done = false;
                    for (Iterator iterator = groups.iterator(); iterator.hasNext(); ) {
                        group = (TextRegion) iterator.next();
                        for (Iterator iterator1 = group.getRects().iterator(); iterator1.hasNext(); ) {
                            rect = (Rect) iterator1.next();
                            if (rect.left <= mark.getRight() && rect.right >= mark.getRight() && rect.top <= mark.getBottom() && rect.bottom >= mark.getBottom()) {
                                endRect = rect;
                                done = true;
                                break;
                            }
                        }
                        if (done) {
                            break;
                        }
                    }
                }
                if (endRect == null) {
                    Rect closestRect = null;
                    int closestDistance = Integer.MAX_VALUE;
                    for (Iterator iterator = groups.iterator(); iterator.hasNext(); ) {
                        group = (TextRegion) iterator.next();
                        for (Iterator iterator1 = group.getRects().iterator(); iterator1.hasNext(); ) {
                            rect = (Rect) iterator1.next();
                            // End rects are compared by their top-right corner against the stored
                            // right and bottom.
                            int distance = GeometryUtils.pointDistance(new Point(rect.right, rect.top), new Point(mark.getRight(), mark.getBottom()));
                            if (distance < closestDistance) {
                                closestRect = rect;
                                closestDistance = distance;
                            }
                        }
                    }
                    if (closestRect != null) {
                        endRect = closestRect;
                    }
                }
            }
            if (startRect != null && endRect != null) {
                groups = pageLayout.getRects();
                if (CollectionUtil.isEmpty(groups)) {
                    return null;
                }
                BlockGroup group;
                LayoutBlock block;
                Rect rect;
                int startX = 0, endX = 0, diff;
                Rect startBox = null, endBox = null;
                boolean done = false;
                for (Iterator iterator = groups.iterator(); iterator.hasNext(); ) {
                    group = (BlockGroup) iterator.next();
                    for (Iterator iterator1 = group.getBlocks().iterator(); iterator1.hasNext(); ) {
                        block = (LayoutBlock) iterator1.next();
                        rect = block.getContentRect();
                        // A block matches when its content rect spans the character horizontally
                        // and has the same top and bottom.
                        if (rect.left <= startRect.left && rect.right >= startRect.right && rect.top == startRect.top && rect.bottom == startRect.bottom) {
                            startBox = block.getBounds();
                            diff = startRect.left - rect.left;
                            if (diff == 0) {
                                startX = startBox.left;
                            } else {
                                // x is the block's canvas left plus the content distance times
                                // bounds height over content height: content left 50, character
                                // left 65, ratio 2 and bounds left 100 give 130.
                                float ratio = (float) startBox.height() / rect.height();
                                startX = startBox.left + (int) (diff * ratio);
                            }
                        }
                        if (rect.left <= endRect.left && rect.right >= endRect.right && rect.top == endRect.top && rect.bottom == endRect.bottom) {
                            endBox = block.getBounds();
                            diff = rect.right - endRect.right;
                            if (diff == 0) {
                                endX = endBox.right;
                            } else {
                                float ratio = (float) endBox.height() / rect.height();
                                // The end x is measured back from the block's right edge in the
                                // same way.
                                endX = endBox.right - (int) (diff * ratio);
                            }
                        }
                        if (startBox != null && endBox != null) {
                            done = true;
                            break;
                        }
                    }
                    if (done) {
                        break;
                    }
                }
                if (startBox != null && endBox != null) {
                    Segment startSegment, endSegment;
                    // The box centre, converted to canvas y, picks the line through findSegment
                    // mode 3.
                    int centerY = startBox.centerY() + selectedPage.getOffset() - selectedPage.getStartY() + offset;
                    startSegment = findSegment(centerY, 3);
                    centerY = endBox.centerY() + selectedPage.getOffset() - selectedPage.getStartY() + offset;
                    endSegment = findSegment(centerY, 3);
                    if (startSegment != null && endSegment != null) {
                        startSegment.startX = startX;
                        endSegment.endX = endX;
                        List segments = new ArrayList();
                        // Same split as in dragHandle: one segment for a single line, otherwise
                        // the start line, the middle lines and the end line.
                        if (startSegment.getCenterY() == endSegment.getCenterY()) {
                            startSegment.endX = endX;
                            endSegment.startX = startX;
                            segments.add(startSegment);
                        } else {
                            startSegment.endX = startSegment.bounds.right;
                            endSegment.startX = endSegment.bounds.left;
                            List rects = buildSegments(startSegment, endSegment);
                            segments.add(startSegment);
                            if (CollectionUtil.isNotEmpty(rects)) {
                                segments.addAll(rects);
                            }
                            segments.add(endSegment);
                        }
                        markLayout = new MarkLayout();
                        markLayout.segments = segments;
                        markLayout.mark = mark;
                        markLayout.page = selectedPage;
                        // The cached segments keep this call's x values and canvas bounds until
                        // the cache is cleared.
                        layoutCache.put(mark, markLayout);
                        return markLayout;
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    // mode 1 matches the upper half of a line, 2 the lower half, 3 the whole line;
    // without a match the line closest to y is used.
    public final Segment findSegment(int y, int mode) {
        // Pages are walked with the same clipped-height offsets as drawMarks. A page matches when
        // y lies within its unclipped height from its offset, and a negative y matches while its
        // magnitude is below the page's startY.
        int offset = 0;
        PageTile selectedPage = null;
        for (Iterator iterator = pages.iterator(); iterator.hasNext(); ) {
            PageTile page = (PageTile) iterator.next();
            int pageBottom = offset + page.getEndY() - page.getStartY();
            if ((y >= offset && y <= pageBottom) || (y < 0 && Math.abs(y) < page.getStartY())) {
                selectedPage = page;
                break;
            }
            int base = canvasHeight - offset;
            int limit = page.getEndY();
            if (limit - page.getStartY() > base) {
                limit = page.getStartY() + base;
            }
            offset += limit - page.getStartY();
        }
        if (selectedPage == null) {
            return null;
        }
        PageLayout pageLayout = selectedPage.getLayout();
        if (pageLayout == null) {
            return null;
        }
        List groups = pageLayout.getRects();
        if (CollectionUtil.isEmpty(groups)) {
            return null;
        }
        BlockGroup selectedGroup = null;
        int closestDistance = Integer.MAX_VALUE;
        for (Iterator iterator = groups.iterator(); iterator.hasNext(); ) {
            BlockGroup group = (BlockGroup) iterator.next();
            Rect groupBox = group.getBounds();
            int groupTop = groupBox.top + selectedPage.getOffset() - selectedPage.getStartY() + offset;
            int groupBottom = groupBox.bottom + selectedPage.getOffset() - selectedPage.getStartY() + offset;
            // Each line updates the nearest-line fallback when either of its edges is closer than
            // the best so far; a mode match then overrides the fallback and stops the scan.
            if (closestDistance > Math.abs(y - groupTop) || closestDistance > Math.abs(y - groupBottom)) {
                closestDistance = Math.abs(y - groupTop) < Math.abs(y - groupBottom) ? Math.abs(y - groupTop) : Math.abs(y - groupBottom);
                selectedGroup = group;
            }
            int centerY = (groupTop + groupBottom) / 2;
            if (mode == 3) {
                if (y >= groupTop && y <= groupBottom) {
                    selectedGroup = group;
                    break;
                }
            } else if (mode == 1) {
                if (y >= groupTop && y < centerY) {
                    selectedGroup = group;
                    break;
                }
            } else if (mode == 2) {
                if (y >= centerY && y <= groupBottom) {
                    selectedGroup = group;
                    break;
                }
            }
        }
        Rect box = selectedGroup.getBounds();
        // pageOffset maps page y to canvas y for the chosen page.
        int pageOffset = selectedPage.getOffset() - selectedPage.getStartY() + offset;
        int lineTop = box.top + pageOffset;
        int lineBottom = box.bottom + pageOffset;
        int lineHeight = lineBottom - lineTop;
        // Horizontal padding is 15% of the line height, up to 6 small units, and vertical padding
        // is 25%, up to 12; a 40 px line with a 3 px small unit gets 6 and 10.
        int horizontalPadding = (int) (lineHeight * 0.15);
        if (horizontalPadding > (AppEnvironment.getDimenSmall() * 6)) {
            horizontalPadding = (int) (AppEnvironment.getDimenSmall() * 6);
        }
        int segmentLeft = box.left - horizontalPadding;
        int segmentRight = box.right + horizontalPadding;
        int verticalPadding = (int) (lineHeight * 0.25);
        if (verticalPadding > (AppEnvironment.getDimenSmall() * 12)) {
            verticalPadding = (int) (AppEnvironment.getDimenSmall() * 12);
        }
        int distanceBelow = Integer.MAX_VALUE;
        BlockGroup groupBottom = null;
        int distanceAbove = Integer.MAX_VALUE;
        BlockGroup groupTop = null;
        // Finds the nearest non-empty lines above and below by edge gap, leaving out the line
        // itself.
        for (int i = 0; i < groups.size(); i++) {
            BlockGroup other = (BlockGroup) groups.get(i);
            if (selectedGroup != other && !CollectionUtil.isEmpty(other.getBlocks())) {
                int otherBottom = other.getBounds().bottom + pageOffset;
                if (otherBottom < lineTop) {
                    if (lineTop - otherBottom < distanceAbove) {
                        groupTop = other;
                        distanceAbove = lineTop - otherBottom;
                    }
                }
                int otherTop = other.getBounds().top + pageOffset;
                if (otherTop > lineBottom) {
                    if (otherTop - lineBottom < distanceBelow) {
                        groupBottom = other;
                        distanceBelow = otherTop - lineBottom;
                    }
                }
            }
        }
        int startY = lineTop - verticalPadding;
        // The top may not reach past the midpoint of the gap to the line above, and the bottom may
        // not reach past the midpoint toward the line below. Example: a top of 500, a line above
        // ending at 480 and padding 16 give 484, which lies above the midpoint 490, so the top
        // becomes 491.
        if (groupTop != null && CollectionUtil.isNotEmpty(groupTop.getBlocks())) {
            int aboveBottom = groupTop.getBounds().bottom + pageOffset;
            int middle = aboveBottom + (lineTop - aboveBottom) / 2;
            if (startY < middle) {
                startY = middle + 1;
            }
        }
        int endY = verticalPadding + lineBottom;
        if (groupBottom != null && CollectionUtil.isNotEmpty(groupBottom.getBlocks())) {
            int middle = lineBottom + (groupBottom.getBounds().top + pageOffset - lineBottom) / 2;
            if (endY > middle) {
                endY = middle - 1;
            }
        }
        Segment segment = new Segment();
        segment.bounds = new Rect(segmentLeft, startY, segmentRight, endY);
        segment.startX = segmentLeft;
        segment.endX = segmentRight;
        segment.line = selectedGroup;
        // tall compares the line height with twice the layout spacing.
        segment.tall = lineHeight > (2 * pageLayout.getSpacing());
        segment.offsetY = pageOffset;
        segment.lineAbove = groupTop;
        segment.lineBelow = groupBottom;
        segment.page = selectedPage;
        segment.originalBox = box;
        return segment;
    }

    /**
     * Builds full-width segments for every line whose top is below startSegment's centre and whose
     * bottom is above endSegment's centre, padded and clamped as in findSegment. Only the page
     * picked for the start centre is scanned, and lines come in the page layout's order.
     */
    public final List buildSegments(Segment startSegment, Segment endSegment) {
        PageTile selectedPage = null;
        int offset = 0;
        int centerY = startSegment.getCenterY();
        BlockGroup group;
        for (Iterator iterator = pages.iterator(); iterator.hasNext(); ) {
            PageTile page = (PageTile) iterator.next();
            int tempInt = page.getEndY() - page.getStartY();
            // The page test compares the start centre with the running offset and with that page's
            // visible height (endY minus startY).
            if ((centerY >= offset && centerY <= tempInt) || (centerY < 0 && Math.abs(centerY) < page.getStartY())) {
                selectedPage = page;
                break;
            }
            int base = canvasHeight - offset;
            int limit = page.getEndY();
            if (limit - page.getStartY() > base) {
                limit = page.getStartY() + base;
            }
            offset += limit - page.getStartY();
        }
        if (selectedPage == null) {
            return null;
        }
        List segments = new ArrayList();
        PageLayout pageLayout = selectedPage.getLayout();
        List localgroups = pageLayout.getRects();
        int spaceGap = selectedPage.getOffset() - selectedPage.getStartY() + offset;
        int startY, endY;
        Rect bounds;
        int yTop, yBottom;
        for (Iterator iterator = localgroups.iterator(); iterator.hasNext(); ) {
            group = (BlockGroup) iterator.next();
            bounds = group.getBounds();
            yTop = bounds.top + spaceGap;
            yBottom = bounds.bottom + spaceGap;
            if (yTop > startSegment.getCenterY() && yBottom < endSegment.getCenterY()) {
                int itemHeight = yBottom - yTop;
                int horizontalPadding = (int) (itemHeight * 0.15);
                if (horizontalPadding > (AppEnvironment.getDimenSmall() * 6)) {
                    horizontalPadding = (int) (AppEnvironment.getDimenSmall() * 6);
                }
                int segmentLeft = bounds.left - horizontalPadding;
                int segmentRight = bounds.right + horizontalPadding;
                int spaceBetweenLines = (int) (itemHeight * 0.25);
                if (spaceBetweenLines > (AppEnvironment.getDimenSmall() * 12)) {
                    spaceBetweenLines = (int) (AppEnvironment.getDimenSmall() * 12);
                }
                int distanceAbove = Integer.MAX_VALUE;
                int distanceBelow = Integer.MAX_VALUE;
                BlockGroup groupBottom = null;
                BlockGroup groupTop = null;
                for (int i = 0; i < localgroups.size(); i++) {
                    if (group != localgroups.get(i) && localgroups.get(i) != null && !CollectionUtil.isEmpty(((BlockGroup) localgroups.get(i)).getBlocks())) {
                        int otherBottom = ((BlockGroup) localgroups.get(i)).getBounds().bottom + spaceGap;
                        if (otherBottom < yTop) {
                            if (yTop - otherBottom < distanceAbove) {
                                groupTop = (BlockGroup) localgroups.get(i);
                                distanceAbove = yTop - otherBottom;
                            }
                        }
                        int otherTop = ((BlockGroup) localgroups.get(i)).getBounds().top + spaceGap;
                        if (otherTop > yBottom) {
                            if (otherTop - yBottom < distanceBelow) {
                                groupBottom = (BlockGroup) localgroups.get(i);
                                distanceBelow = otherTop - yBottom;
                            }
                        }
                    }
                }
                startY = yTop - spaceBetweenLines;
                if (groupTop != null && CollectionUtil.isNotEmpty(groupTop.getBlocks())) {
                    int aboveBottom = groupTop.getBounds().bottom + spaceGap;
                    int startY2 = aboveBottom + (yTop - aboveBottom) / 2;
                    if (startY < startY2) {
                        startY = startY2 + 1;
                    }
                }
                endY = spaceBetweenLines + yBottom;
                if (groupBottom != null && CollectionUtil.isNotEmpty(groupBottom.getBlocks())) {
                    int endY2 = yBottom + (groupBottom.getBounds().top + spaceGap - yBottom) / 2;
                    if (endY > endY2) {
                        endY = endY2 - 1;
                    }
                }
                Segment segment = new Segment();
                Rect segmentBounds = new Rect(segmentLeft, startY, segmentRight, endY);
                segment.bounds = segmentBounds;
                segment.line = group;
                segment.lineAbove = groupTop;
                segment.lineBelow = groupBottom;
                segment.offsetY = spaceGap;
                segment.tall = itemHeight > (2 * pageLayout.getSpacing());
                segment.startX = segmentLeft;
                segment.endX = segmentRight;
                segment.page = selectedPage;
                segment.originalBox = bounds;
                segments.add(segment);
            }
        }
        return segments;
    }

    /**
     * A mark together with its page and the canvas segments layoutMark built for it; stored in
     * layoutCache.
     */
    public class MarkLayout {
        public List segments;
        public AnnotationStyle mark;
        public PageTile page;
    }

    /**
     * The last selected line's unpadded box, moved to canvas y.
     */
    public Rect getSelectionBounds() {
        if (CollectionUtil.isEmpty(segments)) {
            return null;
        }
        Segment selection = (Segment) segments.getLast();
        Rect rect = new Rect(selection.originalBox);
        rect.top += selection.offsetY;
        rect.bottom += selection.offsetY;
        return rect;
    }

    /**
     * The last block of the last selected line, taken whole regardless of endX.
     */
    public LayoutBlock getEndRun() {
        if (CollectionUtil.isEmpty(segments)) {
            return null;
        }
        return (LayoutBlock) ((Segment) segments.getLast()).line.getBlocks().get(
            ((Segment) segments.getLast()).line.getBlocks().size() - 1
        );
    }

    /**
     * Returns -1 when nothing is selected.
     */
    public int getFirstPageIndex() {
        if (CollectionUtil.isEmpty(segments)) {
            return -1;
        }
        return ((Segment) segments.getFirst()).page.getPageIndex();
    }

    public AnnotationStyle getCurrentMark() {
        return currentMark;
    }

    /**
     * Canvas y of both knob centres, start first; null without handles.
     */
    public int[] getHandleYs() {
        if (startHandle == null || endHandle == null) {
            return null;
        }
        return new int[]{
            startHandle.getAnchor().y,
            endHandle.getAnchor().y
        };
    }

    /**
     * Drops every cached layout, so the next draw lays each mark out again.
     */
    public void clearLayoutCache() {
        layoutCache.clear();
    }

    public boolean isDragging() {
        return dragging;
    }
}
