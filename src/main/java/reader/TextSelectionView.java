/*
 * Keeps a text selection over laid-out document pages and draws the stored marks for the visible
 * pages. A touch picks a padded line segment through findSegment. startSelection either reopens a
 * stored mark covering that line or starts a one-line selection with a start and end handle.
 * pickHandle, moveHandle and endDrag drag a handle, rebuilding the segments list between the
 * handles, and snapHandle pins each handle to a text rect. updateSelection and endDrag write the
 * handle anchors into activeMatch; finishSelection turns the segments into content rects with
 * computeRects and saves the mark on its page. The shared state (segments, the handles,
 * activeMatch, activeHighlight, layoutCache) is read by drawSelection, and view must be set by a
 * drawSelection call before any page or segment lookup runs.
 */
package reader;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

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
 * Inherits its drag and commit callbacks from BaseSelector. All coordinates on segments and
 * handles are view coordinates, already shifted by the scroll position at the time they were
 * built.
 */
public class TextSelectionView extends BaseSelector {

    /**
     * Fills the selected segments and the gaps between them in drawHandles; its colour is set in
     * the constructor.
     */
    public Paint highlightPaint = new Paint();

    /**
     * Solid fill used for both handle bars and knobs.
     */
    public Paint handlePaint = new Paint();

    /**
     * Assigned on every drawSelection call. findPage, findSegment, buildBetween and buildHighlight
     * read pages and scroll offset from it, so a draw must happen before any of them is called.
     */
    public DocumentView view;

    /**
     * Supplies each page's stored marks through getMarks and receives saves through
     * saveMarksAsync; drawSelection does nothing while it is null.
     */
    public DocumentState document;

    /**
     * Page index mapped to the mark list fetched for that page in the last drawSelection. Pages
     * that were not visible in that draw are absent, and finishSelection falls back to a new empty
     * list for them.
     */
    public Map<Integer, List<AnnotationStyle>> matchesByPage = new HashMap<Integer, List<AnnotationStyle>>();

    /**
     * Cache from a mark to its built Highlight, filled by buildHighlight. It is cleared whenever
     * the active mark's bounds change or the selection is reset, so the next lookup rebuilds the
     * segments from the current bounds.
     */
    public BoundedLinkedHashMap layoutCache = new BoundedLinkedHashMap(20, 0.9f, 16);

    // 1: no selection, 2: selection with handles shown
    public int state = 1;

    /**
     * Selected line segments in top-to-bottom order: the first is on the start handle's line and
     * the last on the end handle's line. drawHandles paints them and computeRects converts them.
     */
    public LinkedList<Segment> segments = new LinkedList<Segment>();

    /**
     * Null while there is no selection; created in startSelection and cleared by every reset path.
     */
    public StartHandle startHandle;

    public EndHandle endHandle;

    /**
     * Mark being created or edited. It is either a stored mark reopened by startSelection or one
     * created by updateSelection, and its style field holds its page index.
     */
    public AnnotationStyle activeMatch = null;

    /**
     * Handle chosen by pickHandle; moveHandle ignores moves while this is null.
     */
    public Handle dragHandle;

    /**
     * Set once moveHandle rebuilds the segments. endDrag only snaps and rewrites the mark when it
     * is true.
     */
    public boolean dragging = false;

    /**
     * Last accepted touch point. dragX advances on every accepted move, but dragY only when the
     * handle changes line, so deltaY in moveHandle is the vertical travel since the handle last
     * switched lines.
     */
    public int dragY, dragX;

    /**
     * Becomes the label of a line-type 3 mark in finishSelection; such a mark is saved only when
     * this text is non-empty.
     */
    public String query;

    // 0 draws the stored marks; 1 turns off region hits
    public int mode;

    /**
     * Built highlight for activeMatch, drawn over the stored marks with zero x offset while state
     * is 2.
     */
    public Highlight activeHighlight = null;

    public final int handleRadius = 8;

    public final int markerSize = 15;

    /**
     * ObjectPair entries of marker point and mark label, one for each note marker drawn in the
     * last pass. The list is cleared at the start of drawSelection and searched by hitMarker.
     */
    public List noteMarkers = new ArrayList();

    /**
     * Colours are packed ARGB ints, as Paint.setColor expects.
     */
    public TextSelectionView() {
        highlightPaint.setColor(1073768166);
        handlePaint.setColor(-16750874);
        handlePaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Applies a colour and line type to the selection. Both handles are snapped first; if either
     * has no anchor rect the call changes nothing, otherwise activeMatch gets the anchors and its
     * highlight is rebuilt.
     */
    public final void updateSelection(int color, int lineType) {
        syncHandles();
        // No selection or an unsnapped handle leaves activeMatch untouched.
        if (startHandle == null || endHandle == null) {
            return;
        }

        if (startHandle.anchorRect == null || endHandle.anchorRect == null) {
            return;
        }

        // A reopened stored mark is edited in place; a new mark is created only when none is
        // active.
        if (activeMatch == null) {
            activeMatch = new AnnotationStyle();
        }
        activeMatch.setColor(color);
        activeMatch.setLineWidth(lineType);

        activeMatch.setLeft(startHandle.anchorRect.left);
        activeMatch.setTop(startHandle.anchorRect.top);
        activeMatch.setRight(endHandle.anchorRect.right);
        // The bottom takes the end anchor's top, not its bottom, because buildHighlight finds the
        // end rect by matching rect.top against getBottom and rect.right against getRight.
        activeMatch.setBottom(endHandle.anchorRect.top);

        // The page index is stored in the style field; finishSelection reads it back to choose the
        // page list to save into.
        activeMatch.setStyle(startHandle.segment.pageIndex);

        // Without clearing, buildHighlight would return the cached highlight built from the old
        // bounds.
        layoutCache.clear();
        Highlight highlight = buildHighlight(findPage(startHandle.segment.pageIndex), activeMatch);
        activeHighlight = highlight;
    }

    /**
     * Turns a drag into handle movement. A single-line handle stays on its line until the vertical
     * travel reaches 90% of its segment height; beyond that findSegment picks a line by the touch
     * y. Example: segment height 40, so the threshold is 36; dragging down 30 keeps the line,
     * while dragging down 40 looks up the line whose lower half holds y.
     */
    public void moveHandle(int x, int y) {
        if (dragHandle == null) {
            return;
        }

        // Half the page margin, density-scaled; the handle x must stay between this padding and
        // the screen width minus it.
        int padding = (int) AppEnvironment.scaleByDensity(document.getConfig().getPageMargin() / 2);

        int deltaY = y - dragY;
        Segment startSegment;
        Segment endSegment;
        if (dragHandle instanceof StartHandle) {
            // Move start handle
            if ((startHandle.segment.prevLine == null) && (deltaY < 0)
                    && (Math.abs(deltaY) > startHandle.segment.bounds.height() * 0.9)) {
                // On the first line there is nothing above, so an upward drag past 90% of the
                // height is ignored entirely.
                return;
            }
            if ((!startHandle.segment.multiLine) && (deltaY > 0) && (startHandle.segment.nextLine != null)
                    && (deltaY < startHandle.segment.bounds.height() * 0.9)) {
                // Multi-line segments, taller than twice the layout line height, skip this
                // stay-on-line rule and are always re-resolved through findSegment.
                startSegment = startHandle.segment;
            } else if ((!startHandle.segment.multiLine) && (deltaY < 0) && (startHandle.segment.prevLine != null)
                    && (Math.abs(deltaY) < startHandle.segment.bounds.height() * 0.9)) {
                startSegment = startHandle.segment;
            } else {
                // Part 2 takes a line whose lower half holds y when moving down, part 1 a line
                // whose upper half holds it when moving up; when neither matches, findSegment
                // falls back to the nearest line.
                startSegment = findSegment(y, deltaY > 0 ? 2 : 1);
            }
            if (startSegment == null) {
                return;
            }
            int deltaX = x - dragX;
            // The handle moves by the change since the last accepted touch, not to the absolute
            // touch x, so it keeps its offset from the finger.
            int newHandleX = startHandle.x + deltaX;
            // Keep start handle inside the left and right sides of the screen
            if (newHandleX < padding || newHandleX > AppEnvironment.getScreenWidth() - padding) {
                return;
            }
            // Check: the new start handle Y position must not be below the end handle.
            if (startSegment.getCenterY() > endHandle.segment.getCenterY()) {
                return;
            }
            // When start and end handles are on the same line, the start handle must keep a minimum
            // distance from the end handle
            if (startSegment.getCenterY() == endHandle.segment.getCenterY()) {
                // The minimum gap is getDimenSmall() * 30 pixels; a move that brings the start
                // handle closer than that to the end handle is dropped.
                if (Math.abs(endHandle.x - newHandleX) < AppEnvironment.getDimenSmall() * 30) {
                    return;
                }
            }
            // dragX is updated only after every check passes, so a rejected move keeps its delta
            // counted from the last accepted point.
            dragX = x;
            // dragY resets only on a line change, so small vertical jitter inside a line
            // accumulates toward the 90% threshold.
            if (startHandle.segment.getCenterY() != startSegment.getCenterY()) {
                dragY = y;
            }
            startHandle.segment = startSegment;
            startHandle.x = newHandleX;
            // drawHandles and computeRects both start the first line at segment.left, so this
            // makes the selection begin at the handle.
            startSegment.left = newHandleX;
            endSegment = endHandle.segment;
        } else {
            // Move end handle
            if ((endHandle.segment.nextLine == null) && (deltaY > endHandle.segment.bounds.height() * 0.9)) {
                // On the last line a downward drag past 90% of the height has no line to go to and
                // is ignored.
                return;
            }
            // Same stay-on-line rule as for the start handle, mirrored for the end.
            if ((!endHandle.segment.multiLine) && (deltaY > 0) && (endHandle.segment.nextLine != null)
                    && (deltaY < endHandle.segment.bounds.height() * 0.9)) {
                endSegment = endHandle.segment;
            } else if ((!endHandle.segment.multiLine) && (deltaY < 0) && (endHandle.segment.prevLine != null)
                    && (Math.abs(deltaY) < endHandle.segment.bounds.height() * 0.9)) {
                endSegment = endHandle.segment;
            } else {
                endSegment = findSegment(y, deltaY > 0 ? 2 : 1);
            }
            if (endSegment == null) {
                return;
            }
            int deltaX = x - dragX;
            int newHandleX = endHandle.x + deltaX;
            if (newHandleX < padding || newHandleX > AppEnvironment.getScreenWidth() - padding) {
                return;
            }
            // The end handle may not move onto a line above the start handle.
            if (startHandle.segment.getCenterY() > endSegment.getCenterY()) {
                return;
            }
            if (startHandle.segment.getCenterY() == endSegment.getCenterY()) {
                // Same minimum gap of getDimenSmall() * 30 pixels when both handles share a line.
                if (Math.abs(startHandle.x - newHandleX) < AppEnvironment.getDimenSmall() * 30) {
                    return;
                }
            }
            dragX = x;
            if (endSegment.getCenterY() != endHandle.segment.getCenterY()) {
                dragY = y;
            }
            endHandle.segment = endSegment;
            endSegment.right = newHandleX;
            endHandle.x = newHandleX;
            startSegment = startHandle.segment;
        }
        // Rebuild the selected segments between the two handles
        if ((startSegment != null) && (endSegment != null)) {
            dragging = true;
            segments.clear();
            // On a single line, both handle segments get the same span from the start x to the end
            // x, and one segment is listed.
            if (startSegment.getCenterY() == endSegment.getCenterY()) {
                startSegment.right = endSegment.right;
                endSegment.left = startSegment.left;
                segments.add(startSegment);
            } else {
                // Across lines, the first segment runs to its padded right edge and the last
                // starts at its padded left edge. buildBetween supplies every whole line lying
                // strictly between their centres.
                startSegment.right = startSegment.bounds.right;
                endSegment.left = endSegment.bounds.left;
                segments.add(startSegment);
                List<Segment> addedSegments = (List<Segment>) buildBetween(startSegment, endSegment);
                if (CollectionUtil.isNotEmpty(addedSegments)) {
                    segments.addAll(addedSegments);
                }
                segments.add(endSegment);
            }
        }
    }

    /**
     * Starts a selection at the line under y, where the line must contain y (part 3). Returns
     * false when y hits no line. If any stored mark on a visible page has a segment on the same
     * page with the same line-box centre, that mark is reopened as activeMatch; otherwise a
     * one-line selection spanning the padded segment is made.
     */
    public boolean startSelection(int x, int y) {
        Segment segment = findSegment(y, 3);
        if (segment == null) {
            return false;
        }
        List<Segment> addedSegments = null;

        for (PageInfo page : view.getPages()) {
            List<AnnotationStyle> matches = document.getMarks(page.getPageIndex());
            if (CollectionUtil.isNotEmpty(matches)) {
                for (AnnotationStyle match : matches) {
                    Highlight highlight = buildHighlight(page, match);
                    if (highlight != null && CollectionUtil.isNotEmpty(highlight.segments)) {
                        for (Segment s : highlight.segments) {
                            // Matching is by page and line-box centre only, so a touch anywhere on
                            // any line of a mark reopens the whole mark.
                            if (s.pageIndex == segment.pageIndex && s.lineBox.centerY() == segment.lineBox.centerY()) {
                                addedSegments = highlight.segments;
                                activeMatch = match;
                                break;
                            }
                        }
                        if (CollectionUtil.isNotEmpty(addedSegments)) {
                            break;
                        }
                    }
                }
                if (CollectionUtil.isNotEmpty(addedSegments)) {
                    // Taking the mark out of the list getMarks returned avoids drawing it twice:
                    // it is drawn as activeHighlight until finishSelection adds it back.
                    matches.remove(activeMatch);
                    break;
                }
            }
        }

        segments.clear();
        // New handles every time, so anchors from an earlier selection are dropped.
        startHandle = new StartHandle();
        endHandle = new EndHandle();

        if (CollectionUtil.isNotEmpty(addedSegments)) {
            segments.addAll(addedSegments);
            Segment start = (Segment) addedSegments.get(0);
            startHandle.segment = start;
            // Handles of a reopened mark sit at the left of its first segment and the right of its
            // last.
            startHandle.x = start.left;

            Segment end = (Segment) addedSegments.get(addedSegments.size() - 1);
            endHandle.segment = end;
            endHandle.x = end.right;
            // Built on the page of the touched line, with the reopened mark as its key.
            Highlight highlight = buildHighlight(findPage(segment.pageIndex), activeMatch);

            activeHighlight = highlight;

        } else {
            segments.add(segment);
            startHandle.segment = segment;
            // A fresh selection covers the whole padded width of the line.
            startHandle.x = segment.bounds.left;
            endHandle.segment = segment;
            endHandle.x = segment.bounds.right;
        }
        // State 2 makes drawSelection paint the segments and handles.
        state = 2;
        return true;
    }

    /**
     * Finishes a drag. It snaps both handles and, when a mark is active and both anchors exist,
     * writes the anchors into it and rebuilds its highlight. Colour and line type are left as they
     * were.
     */
    public void endDrag(int x, int y) {
        if (!dragging) {
            return;
        }
        // Cleared before snapping, so a later call without a new move returns at once.
        dragging = false;
        syncHandles();

        // Update the active mark from the snapped handles
        if ((activeMatch == null) || (startHandle == null) || (startHandle.anchorRect == null)
                || (endHandle == null) || (endHandle.anchorRect == null)) {
            return;
        }
        activeMatch.setLeft(startHandle.anchorRect.left);
        activeMatch.setTop(startHandle.anchorRect.top);
        activeMatch.setRight(endHandle.anchorRect.right);
        activeMatch.setBottom(endHandle.anchorRect.top);
        activeMatch.setStyle(startHandle.segment.pageIndex);

        layoutCache.clear();
        Highlight highlight = buildHighlight(findPage(startHandle.segment.pageIndex), activeMatch);

        activeHighlight = highlight;
    }

    /**
     * Draws one frame. It refreshes matchesByPage from the document, draws every buildable stored
     * mark shifted left by xOffset when mode is 0, then, with a selection open, draws
     * activeHighlight and the selection fill with its handles.
     */
    public void drawSelection(Canvas canvas, int xOffset, DocumentView view) {
        if (document == null) {
            return;
        }
        // Stored for the lookups that other methods perform outside drawing.
        this.view = view;
        noteMarkers.clear();
        List<PageInfo> pages = view.getPages();
        if (CollectionUtil.isEmpty(pages)) {
            return;
        }
        // Rebuilt every frame, so it only holds the pages visible in this draw.
        matchesByPage.clear();
        for (PageInfo page : view.getPages()) {
            List<AnnotationStyle> matches = document.getMarks(page.getPageIndex());
            matchesByPage.put(Integer.valueOf(page.getPageIndex()), matches);
        }
        // The following code processes highlight annotations
        if (mode == 0) {
            for (PageInfo page : pages) {
                List<Highlight> pageHighlights = buildHighlights(page);
                if (CollectionUtil.isNotEmpty(pageHighlights)) {
                    for (Highlight highlight : pageHighlights) {
                        drawHighlight(canvas, xOffset, highlight);
                    }
                }
            }
        }
        // The following code processes the current selection
        if (state != 2) {
            return;
        }
        // Mode 1 hides both stored and active highlights but still paints the selection fill and
        // handles.
        if (mode == 0) {
            Highlight highlight = activeHighlight;
            if (highlight != null) {
                drawHighlight(canvas, 0, highlight);
            }
        }
        drawHandles(canvas);
    }

    /**
     * Stores the text and then commits the selection, so a line-type 3 mark gets this text as its
     * label.
     */
    public void setQuery(String query) {
        this.query = query;
        finishSelection();
    }

    /**
     * Unlike setMode, this does not clear the selection state.
     */
    public void setDocument(DocumentState doc, int mode) {
        this.document = doc;
        this.mode = mode;
    }

    /**
     * Discards the selection without saving, but only when the mode actually changes; state is not
     * touched here.
     */
    public void setMode(int mode) {
        if (this.mode == mode) {
            return;
        }
        this.mode = mode;
        segments.clear();
        startHandle = null;
        endHandle = null;
        dragY = 0;
        dragX = 0;
        dragging = false;
        dragHandle = null;
        activeHighlight = null;
        activeMatch = null;
        layoutCache.clear();
    }

    @Override
    public void finishSelection() {
        state = 1;
        // Must run before segments is cleared, since computeRects reads it; the result is null
        // when nothing was selected.
        List rects = computeRects();
        segments.clear();
        startHandle = null;
        endHandle = null;
        dragY = 0;
        dragX = 0;
        dragging = false;
        dragHandle = null;
        if (activeMatch != null) {
            List items = activeMatch.getItems();
            // The name is kept only when the old items are non-empty and either no rects were
            // produced or the rects hold exactly the same rects. Example: items [A,B] with rects
            // [B,A] keeps it; rects [A,C] counts only 1 of 2 and clears it. Empty old items always
            // clear it.
            boolean removed = true;
            if (CollectionUtil.isNotEmpty(items)) {
                if (CollectionUtil.isNotEmpty(rects)) {
                    if (rects.size() == items.size()) {
                        int contains = 0;
                        for (int i = 0; i < items.size(); i++) {
                            Rect irect = (Rect) items.get(i);
                            for (int j = 0; j < rects.size(); j++) {
                                Rect jrect = (Rect) rects.get(j);
                                if (irect.equals(jrect)) {
                                    contains++;
                                    break;
                                }
                            }
                        }
                        if (contains == items.size()) {
                            removed = false;
                        }
                    }
                } else {
                    removed = false;
                }
            }
            if (removed) {
                activeMatch.setName(null);
            }
            // Replaced even when rects is null.
            activeMatch.setItems(rects);

            int page = activeMatch.getStyle();
            // Looks up the list cached by the last draw for the page held in style.
            List matchesOnPage = matchesByPage.get(page);
            if (matchesOnPage == null) {
                matchesOnPage = new ArrayList();
            }
            activeMatch.setOffset(0);
            // Line type 3 is saved only with a non-empty query, labelled with it; every other line
            // type is saved unconditionally.
            if (activeMatch.getLineWidth() == 3) {
                if (!StringUtils.isEmpty(query)) {
                    activeMatch.setLabel(query);
                    matchesOnPage.add(activeMatch);
                    matchesByPage.put(page, matchesOnPage);
                    document.saveMarksAsync(page, matchesOnPage);
                }
            } else {
                matchesOnPage.add(activeMatch);
                matchesByPage.put(page, matchesOnPage);
                document.saveMarksAsync(page, matchesOnPage);
            }
        }
        // Clearing the cache makes the next draw rebuild every highlight from the saved lists.
        activeHighlight = null;
        activeMatch = null;
        layoutCache.clear();
    }

    @Override
    public void endSelection() {
        segments.clear();
        startHandle = null;
        endHandle = null;
        if (activeMatch == null) {
            return;
        }
        int page = activeMatch.getStyle();
        List matchesOnPage = matchesByPage.get(page);
        if (matchesOnPage == null) {
            matchesOnPage = new ArrayList();
        }
        matchesByPage.put(page, matchesOnPage);
        document.saveMarksAsync(page, matchesOnPage);
        activeMatch = null;
        finishSelection();
    }

    /**
     * Snaps both handles, then copies the start handle's left to every listed segment on the start
     * line and the end handle's right to every listed segment on the end line. A segment on a line
     * shared by both handles receives both values.
     */
    public final void syncHandles() {
        snapHandle(startHandle);
        snapHandle(endHandle);
        for (Segment temp : segments) {
            if (temp.getCenterY() == startHandle.segment.getCenterY()) {
                temp.left = startHandle.segment.left;
            }
            if (temp.getCenterY() == endHandle.segment.getCenterY()) {
                temp.right = endHandle.segment.right;
            }
        }
    }

    /**
     * Pins a handle to a text rect. When the handle x lies strictly inside the segment bounds, it
     * finds the block under x and maps x into content space by the ratio of bounds height to
     * content height. It then finds the rect on the same row whose span holds that x and moves the
     * handle to that rect's left (start) or right (end), mapped back. Example: bounds left 100 and
     * height 60, content left 50 and height 20, giving a ratio of 3. x 130 maps to 50 + 30/3 = 60;
     * a rect spanning [58,64) holds it, so a start handle moves by (58-60)*3 to 124.
     */
    public final void snapHandle(Handle handle) {
        PageInfo page = findPage(handle.segment.pageIndex);
        PageLayout layout = page.getLayout();

        int x = handle.x;
        // The handle is horizontally inside the bounds of the segment
        if ((x > handle.segment.bounds.left) && (x < handle.segment.bounds.right)) {
            for (LayoutBlock block : handle.segment.line.getBlocks()) {
                Rect blockBounds = block.getBounds();
                Rect blockTextBounds = block.getContentRect();
                float lineRatio = (float) blockBounds.height() / (float) blockTextBounds.height();
                int x1 = blockBounds.left;
                // Computed before the range check below, but used only once the block contains x.
                int strX = (int) (blockTextBounds.left + (x - x1) / lineRatio);
                if ((x < x1) || (x > blockBounds.right)) {
                    continue;
                }
                boolean found = false;
                foundFlag:
                {
                    for (TextRegion region : layout.getBlocks()) {
                        for (int i = 0; i < region.getRects().size(); i++) {
                            Rect rect = (Rect) region.getRects().get(i);
                            int left = rect.left;
                            int right;
                            // A rect's hit span reaches the next rect's left, so a gap between
                            // glyphs belongs to the rect before it; the last rect reaches one
                            // pixel past its right.
                            if (i < region.getRects().size() - 1) {
                                right = ((Rect) region.getRects().get(i + 1)).left;
                            } else {
                                right = rect.right + 1;
                            }
                            // Only rects on the same row as the block's content, compared by top,
                            // are candidates.
                            if ((rect.top != blockTextBounds.top) || (strX < left) || (strX >= right)) {
                                continue;
                            }
                            found = true;
                            boolean isStartHandle = handle instanceof StartHandle;
                            int dx = (isStartHandle ? rect.left : rect.right) - strX;
                            handle.anchorRect = rect;
                            int adjustedX = (int) (handle.x + dx * lineRatio);
                            handle.x = adjustedX;
                            if (isStartHandle) {
                                handle.segment.left = adjustedX;
                            } else {
                                handle.segment.right = adjustedX;
                            }
                            break foundFlag;
                        }
                    }
                }
                if (found) {
                    return;
                }
            }
            // When no rect matched, the handle keeps its previous x and anchorRect.
            return;
        }
        // At or outside the segment edge, the handle anchors to the rect that matches the line's
        // first block (left and top) or last block (right and top), and x goes to the padded
        // segment edge.
        Rect firstBlockRect = ((LayoutBlock) handle.segment.line.getBlocks().get(0)).getContentRect();
        Rect lastBlockRect = ((LayoutBlock) handle.segment.line.getBlocks().get(handle.segment.line.getBlocks().size() - 1)).getContentRect();
        for (TextRegion region : layout.getBlocks()) {
            boolean matched = false;
            inner:
            {
                for (Rect rect : region.getRects()) {
                    if ((handle instanceof StartHandle) && (rect.left == firstBlockRect.left)
                            && (rect.top == firstBlockRect.top)) {
                        matched = true;
                        handle.anchorRect = rect;
                        handle.segment.left = handle.segment.bounds.left;
                        handle.x = handle.segment.bounds.left;
                        break inner;
                    } else if ((rect.right == lastBlockRect.right) && (rect.top == lastBlockRect.top)) {
                        matched = true;
                        handle.anchorRect = rect;
                        handle.segment.right = handle.segment.bounds.right;
                        handle.x = handle.segment.bounds.right;
                        break inner;
                    }
                }
            }
            if (matched) {
                return;
            }
        }
    }

    /**
     * Discards the selection without saving, whatever the mode; state is left as it is.
     */
    public void reset() {
        segments.clear();
        startHandle = null;
        endHandle = null;
        dragY = 0;
        dragX = 0;
        dragging = false;
        dragHandle = null;
        activeHighlight = null;
        activeMatch = null;
        layoutCache.clear();
    }

    /**
     * Draws one highlight below each of its segments' line boxes. Line types 1 and 3 get a
     * straight underline and other types a zigzag. Type 3 also gets an oval with three white dots
     * at the end of its last segment, which is recorded as a note marker.
     */
    public final void drawHighlight(Canvas canvas, int offset, Highlight h) {
        if (CollectionUtil.isEmpty(h.segments)) {
            return;
        }
        AnnotationStyle match = h.match;
        int color = match.getColor();

        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(Math.round(AppEnvironment.getDimenSmall() * 2));

        int style = ((Segment) h.segments.get(0)).pageIndex;
        PageInfo page = findPage(style);
        // Converts page-space line boxes to view space; every segment uses the page of the first
        // segment.
        int yOffset = view.getScrollY() - page.getOffset() + page.getTop();

        for (Segment segment : h.segments) {
            Rect lineBox = segment.lineBox;
            Rect bounds = new Rect(segment.left - offset, lineBox.top + yOffset, segment.right - offset, lineBox.bottom + yOffset);
            // The underline sits one small unit below the line box.
            int cursor = bounds.bottom + Math.round(AppEnvironment.getDimenSmall());

            if (match.getLineWidth() != 1 && h.match.getLineWidth() != 3) {
                // Wavy underline
                paint.setStyle(Paint.Style.STROKE);
                Path path = new Path();
                path.moveTo(bounds.left, cursor);

                // Despite its name, this is a y coordinate. The path visits points every 2*cycle
                // pixels, alternating between this y and one cycle higher. Example: with a cycle
                // of 2 px, the points fall at left, left+4, left+8, and so on.
                int amplitude = cursor + Math.round(AppEnvironment.getDimenSmall());
                int cycle = Math.round(AppEnvironment.scaleByDensity(1));
                for (int x = bounds.left, crest = 0; x < bounds.right; x += 2 * cycle) {
                    if (crest % 2 == 0) {
                        path.lineTo(x, amplitude);
                    } else {
                        path.lineTo(x, amplitude - cycle);
                    }
                    crest++;
                }
                canvas.drawPath(path, paint);
            } else {
                canvas.drawLine(bounds.left, cursor, bounds.right, cursor, paint);

                // Only the last segment carries the marker, so the white paint set below is not
                // reused for another underline.
                if ((h.match.getLineWidth() == 3) && segment.equals(h.segments.get(h.segments.size() - 1))) {
                    int width = Math.round(AppEnvironment.getDimenSmall() * 10);
                    int height = Math.round(AppEnvironment.getDimenSmall() * 7);
                    RectF oval = new RectF(segment.right - width - offset, cursor - height, segment.right + width - offset, cursor + height);
                    canvas.drawOval(oval, paint);
                    paint.setColor(Color.WHITE);
                    paint.setStrokeWidth(AppEnvironment.getDimenSmall());
                    int dotRadius = Math.round(AppEnvironment.getDimenSmall() * 5);
                    canvas.drawCircle(segment.right - dotRadius - offset, cursor, AppEnvironment.getDimenSmall() * 1.3f, paint);
                    canvas.drawCircle(segment.right - offset, cursor, AppEnvironment.getDimenSmall() * 1.3f, paint);
                    canvas.drawCircle(segment.right + dotRadius - offset, cursor, AppEnvironment.getDimenSmall() * 1.3f, paint);
                    // The point is stored without subtracting offset, unlike the drawn oval.
                    noteMarkers.add(new ObjectPair(new Point(segment.right, cursor), h.match.getLabel()));
                }
            }
        }
    }

    /**
     * Fills each segment from its left to its right over its padded height, then fills the gap
     * between consecutive segments using the earlier segment's span. Overlapping segments give an
     * empty gap rect, which is skipped. Handles are drawn only when both exist.
     */
    public final void drawHandles(Canvas canvas) {
        if (CollectionUtil.isNotEmpty(segments)) {
            Segment lastSegment = null;
            for (Segment segment : segments) {
                Rect bounds = new Rect(segment.left, segment.bounds.top, segment.right, segment.bounds.bottom);
                canvas.drawRect(bounds, highlightPaint);
                if (lastSegment != null) {
                    Rect between = new Rect(lastSegment.left, lastSegment.bounds.bottom, lastSegment.right, segment.bounds.top);
                    if (!between.isEmpty()) {
                        canvas.drawRect(between, highlightPaint);
                    }
                }
                lastSegment = segment;
            }
        }
        if ((startHandle != null) && (endHandle != null)) {
            startHandle.drawStartHandle(canvas);
            endHandle.drawEndHandle(canvas);
        }
    }

    /**
     * Converts the view-space selection into content-space rects. A single segment clips each
     * block at both ends; with several segments, the first is clipped at its left, the middle ones
     * are taken whole, and the last is clipped at its right. Example: block bounds 100..220 with
     * height 60, content height 20 (ratio 3), and selection left 130 give diff (130-100)/3 = 10,
     * so the content rect's left grows by 10. Returns null with no segments.
     */
    public List computeRects() {
        if (CollectionUtil.isEmpty(segments)) {
            return null;
        }
        List rects = new ArrayList();
        LinkedList<Segment> tempSegments = new LinkedList<Segment>();
        tempSegments.addAll(segments);
        Segment s1 = (Segment) tempSegments.pop();
        Segment s2;
        if (tempSegments.isEmpty()) {
            s2 = null;
        } else {
            s2 = (Segment) tempSegments.removeLast();
        }
        if (s2 == null) {
            int start = s1.left;
            int end = s1.right;
            for (LayoutBlock block : s1.line.getBlocks()) {
                Rect blockBounds = block.getBounds();
                // Blocks wholly outside the selected span are skipped.
                if (blockBounds.right < start || blockBounds.left >= end) {
                    continue;
                }
                Rect rect = new Rect(block.getContentRect());
                if ((blockBounds.left < start) && (blockBounds.right > start)) {
                    float blockRatio = (float) blockBounds.height() / (float) block.getContentRect().height();
                    int diff = (int) ((start - blockBounds.left) / blockRatio);
                    rect.left += diff;
                }
                if ((blockBounds.left < end) && (blockBounds.right > end)) {
                    float blockRatio = (float) blockBounds.height() / (float) block.getContentRect().height();
                    int diff = (int) ((blockBounds.right - end) / blockRatio);
                    rect.right -= diff;
                }
                if (rect.isEmpty()) {
                    continue;
                }
                rects.add(rect);
            }
            return rects;
        }
        // First of several lines: blocks ending before the selection start are skipped and one
        // straddling block is clipped.
        for (LayoutBlock block : s1.line.getBlocks()) {
            Rect blockBounds = block.getBounds();
            if (blockBounds.right < s1.left) {
                continue;
            }
            Rect rect = new Rect(block.getContentRect());
            if ((blockBounds.left < s1.left) && (blockBounds.right > s1.left)) {
                float ratio = (float) blockBounds.height() / (float) block.getContentRect().height();
                int diff = (int) ((s1.left - blockBounds.left) / ratio);
                rect.left += diff;
            }
            if (!rect.isEmpty()) {
                rects.add(rect);
            }
        }
        // The segments left in tempSegments after removing the first and last are the whole middle
        // lines.
        for (Segment segment : tempSegments) {
            for (LayoutBlock block : segment.line.getBlocks()) {
                rects.add(block.getContentRect());
            }
        }
        // Last line: blocks starting at or after the selection end are skipped and one straddling
        // block is clipped.
        for (LayoutBlock block : s2.line.getBlocks()) {
            Rect blockBounds = block.getBounds();
            if (blockBounds.left >= s2.right) {
                continue;
            }
            Rect rect = new Rect(block.getContentRect());
            if ((blockBounds.left < s2.right) && (blockBounds.right > s2.right)) {
                float ratio = (float) blockBounds.height() / (float) block.getContentRect().height();
                int diff = (int) ((blockBounds.right - s2.right) / ratio);
                rect.right -= diff;
            }
            if (!rect.isEmpty()) {
                rects.add(rect);
            }
        }
        return rects;
    }

    /**
     * Places a stored mark on the page. Start and end text rects are found by exact corner match,
     * then by containing the mark's corner, then by nearest corner. The blocks holding those rects
     * give view x positions through the height ratio, and findSegment at the blocks' centre y
     * gives the segments. Returns null when any step finds nothing; a built highlight is cached
     * under the mark.
     */
    public final Highlight buildHighlight(PageInfo page, AnnotationStyle match) {
        Highlight highlight = (Highlight) layoutCache.get(match);
        if (highlight != null) {
            return highlight;
        }
        PageLayout layout = page.getLayout();
        List<TextRegion> regions = layout.getBlocks();
        if (CollectionUtil.isEmpty(regions)) {
            return null;
        }
        Rect startRect = null;
        Rect endRect = null;

        outer:
        {
            for (TextRegion region : regions) {
                for (Rect rect : region.getRects()) {
                    if ((rect.left == match.getLeft()) && (rect.top == match.getTop())) {
                        startRect = rect;
                    }
                    if ((rect.top == match.getBottom()) && (rect.right == match.getRight())) {
                        endRect = rect;
                    }
                    // The exact pass stops as soon as both ends are found.
                    if ((startRect != null) && (endRect != null)) {
                        break outer;
                    }
                }
            }
        }

        // Fallback: the first rect containing the mark's top-left point.
        if (startRect == null) {
            outer:
            for (TextRegion region : regions) {
                for (Rect rect : region.getRects()) {
                    if (rect.left <= match.getLeft() && rect.right >= match.getLeft()) {
                        if (rect.top <= match.getTop() && rect.bottom >= match.getTop()) {
                            startRect = rect;
                            break outer;
                        }
                    }
                }
            }
        }
        // Last fallback: the rect whose top-left is nearest to the mark's top-left, so any page
        // with at least one rect yields a start.
        if (startRect == null) {
            Rect possible = null;
            int minDistance = Integer.MAX_VALUE;
            for (TextRegion region : regions) {
                for (Rect rect : region.getRects()) {
                    int distance = GeometryUtils.pointDistance(new Point(rect.left, rect.top), new Point(match.getLeft(), match.getTop()));
                    if (distance < minDistance) {
                        minDistance = distance;
                        possible = rect;
                    }
                }
            }
            if (startRect == null && possible != null) {
                startRect = possible;
            }
        }
        if (endRect == null) {
            outer:
            for (TextRegion region : regions) {
                for (Rect rect : region.getRects()) {
                    if (rect.left <= match.getRight() && rect.right >= match.getRight()) {
                        if (rect.top <= match.getBottom() && rect.bottom >= match.getBottom()) {
                            endRect = rect;
                            break outer;
                        }
                    }
                }
            }
        }
        // Nearest top-right corner to the mark's right and bottom, matching how updateSelection
        // stores the end anchor's top as the bottom.
        if (endRect == null) {
            Rect possible = null;
            int minDistance = Integer.MAX_VALUE;
            for (TextRegion region : regions) {
                for (Rect rect : region.getRects()) {
                    int distance = GeometryUtils.pointDistance(new Point(rect.right, rect.top), new Point(match.getRight(), match.getBottom()));
                    if (distance < minDistance) {
                        minDistance = distance;
                        possible = rect;
                    }
                }
            }
            if (endRect == null && possible != null) {
                endRect = possible;
            }
        }
        if (startRect == null || endRect == null) {
            return null;
        }
        List<BlockGroup> rects = layout.getRects();
        if (CollectionUtil.isEmpty(rects)) {
            return null;
        }
        Rect start = null;
        Rect end = null;
        int startX = 0;
        int endX = 0;
        outer:
        for (BlockGroup group : rects) {
            for (LayoutBlock block : group.getBlocks()) {
                Rect rect = block.getContentRect();
                // A block qualifies when its content rect spans the text rect horizontally and
                // shares its top and bottom.
                if ((rect.left <= startRect.left) && (rect.right >= startRect.right)
                        && (rect.top == startRect.top) && (rect.bottom == startRect.bottom)) {
                    start = block.getBounds();
                    // The content-space offset is scaled by bounds height over content height.
                    // Example: content left 50, rect left 62 and ratio 3 give startX = start.left
                    // + 36.
                    int dx = startRect.left - rect.left;
                    if (dx == 0) {
                        startX = start.left;
                    } else {
                        float ratio = (float) start.height() / rect.height();
                        startX = start.left + (int) (dx * ratio);
                    }
                }
                if ((rect.left <= endRect.left) && (rect.right >= endRect.right)
                        && (rect.top == endRect.top) && (rect.bottom == endRect.bottom)) {
                    end = block.getBounds();
                    int dx2 = rect.right - endRect.right;
                    if (dx2 == 0) {
                        endX = end.right;
                    } else {
                        float ratio = (float) end.height() / rect.height();
                        endX = end.right - (int) (dx2 * ratio);
                    }
                }
                if (start != null && end != null) {
                    break outer;
                }
            }
        }
        if (start == null || end == null) {
            return null;
        }
        int yOffset = view.getScrollY() - page.getOffset() + page.getTop();
        // Block centres shifted into view space are passed to findSegment with part 3, which needs
        // a line containing the point.
        int startY = start.centerY() + yOffset;
        int endY = end.centerY() + yOffset;
        Segment startSegment = findSegment(startY, 3);
        Segment endSegment = findSegment(endY, 3);
        if (startSegment == null || endSegment == null) {
            return null;
        }
        // findSegment returns a new Segment on each call, so editing its span does not affect
        // other highlights.
        startSegment.left = startX;
        endSegment.right = endX;
        List<Segment> segments = new ArrayList<Segment>();
        if (startSegment.getCenterY() == endSegment.getCenterY()) {
            startSegment.right = endX;
            endSegment.left = startX;
            segments.add(startSegment);
        } else {
            startSegment.right = startSegment.bounds.right;
            endSegment.left = endSegment.bounds.left;
            segments.add(startSegment);
            @SuppressWarnings("unchecked")
            List<Segment> addedSegments = (List<Segment>) buildBetween(startSegment, endSegment);
            if (CollectionUtil.isNotEmpty(addedSegments)) {
                segments.addAll(addedSegments);
            }
            segments.add(endSegment);
        }
        if (CollectionUtil.isNotEmpty(segments)) {
            Highlight newHighlight = new Highlight();
            newHighlight.match = match;
            newHighlight.segments = segments;
            layoutCache.put(match, newHighlight);
            return newHighlight;
        }
        return null;
    }

    /**
     * Returns null when the page has no marks; marks that cannot be placed are left out.
     */
    public final List buildHighlights(PageInfo page) {
        List matches = document.getMarks(page.getPageIndex());
        if (CollectionUtil.isEmpty(matches)) {
            return null;
        }
        List highlights = new ArrayList();
        for (Iterator iterator = matches.iterator(); iterator.hasNext(); ) {
            Highlight highlight = buildHighlight(page, (AnnotationStyle) iterator.next());
            if (highlight != null) {
                highlights.add(highlight);
            }
        }
        return highlights;
    }

    /**
     * Returns null when no page in view has this index.
     */
    public final PageInfo findPage(int style) {
        for (PageInfo type : view.getPages()) {
            if (type.getPageIndex() == style) {
                return type;
            }
        }
        return null;
    }

    /**
     * Builds a padded segment for the line at view y. The page is the one whose on-screen band
     * holds y. Part 3 takes a line containing y, part 1 its upper half and part 2 its lower half;
     * with no such line it falls back to the line with the nearest top or bottom edge. Returns
     * null when y is on no page or the page has no lines.
     */
    public final Segment findSegment(int y, int part) {
        List<PageInfo> pages = view.getPages();
        if (CollectionUtil.isEmpty(pages)) {
            return null;
        }
        PageInfo target = null;
        for (PageInfo page : pages) {
            int top = view.getScrollY() + page.getTop();
            int bottom = top + page.getHeight();
            if (y >= top && y < bottom) {
                target = page;
                break;
            }
        }
        if (target == null) {
            return null;
        }
        PageLayout layout = target.getLayout();
        if (layout == null) {
            return null;
        }
        List<BlockGroup> rects = layout.getRects();
        if (CollectionUtil.isEmpty(rects)) {
            return null;
        }
        // Adds this to page-space line bounds to get view coordinates.
        int yOffset = view.getScrollY() - target.getOffset() + target.getTop();
        BlockGroup foundLine = null;
        int minDistance = Integer.MAX_VALUE;
        // part 3 takes a line containing y, 1 its upper half, 2 its lower half; otherwise the nearest line
        for (BlockGroup line : rects) {
            Rect bounds = line.getBounds();
            int top = bounds.top + yOffset;
            int bottom = bounds.bottom + yOffset;
            int distanceTop = Math.abs(y - top);
            int distanceBottom = Math.abs(y - bottom);
            // Tracks the nearest line as a fallback; the distance kept is the smaller of the two
            // edge distances.
            if (minDistance > distanceTop || minDistance > distanceBottom) {
                minDistance = distanceTop < distanceBottom ? distanceTop : distanceBottom;
                foundLine = line;
            }
            int center = (top + bottom) / 2;
            if ((part == 3 && y >= top && y <= bottom)
                    || (part == 1 && y >= top && y < center)
                    || (part == 2 && y >= center && y <= bottom)) {
                foundLine = line;
                break;
            }
        }
        if (foundLine != null) {
            Rect lineBounds = foundLine.getBounds();
            int top = lineBounds.top + yOffset;
            int bottom = lineBounds.bottom + yOffset;
            int lineHeight = bottom - top;
            // Horizontal padding is 15% of the line height, capped at 6 small units; vertical
            // spread is 25%, capped at 12.
            int extraSize = (int) (lineHeight * 0.15);
            if (extraSize > AppEnvironment.getDimenSmall() * 6) {
                extraSize = (int) (AppEnvironment.getDimenSmall() * 6);
            }
            int left = lineBounds.left - extraSize;
            int right = lineBounds.right + extraSize;
            int verticalSpread = (int) (lineHeight * 0.25);
            if (verticalSpread > AppEnvironment.getDimenSmall() * 12) {
                verticalSpread = (int) (AppEnvironment.getDimenSmall() * 12);
            }
            // The nearest lines above and below limit how far the segment may grow vertically
            BlockGroup prevLine = null;
            int prevTop = Integer.MAX_VALUE;
            BlockGroup nextLine = null;
            int nextBottom = Integer.MAX_VALUE;
            // Neighbours are chosen by the first block's bounds, while the clamping below uses the
            // whole line's bounds.
            for (int i = 0; i < rects.size(); i++) {
                if (foundLine == rects.get(i) || rects.get(i) == null || CollectionUtil.isEmpty(rects.get(i).getBlocks())) {
                    continue;
                }
                int topFoo = ((LayoutBlock) rects.get(i).getBlocks().get(0)).getBounds().bottom + yOffset;
                if ((topFoo < top) && ((top - topFoo) < prevTop)) {
                    prevLine = (BlockGroup) rects.get(i);
                    prevTop = top - topFoo;
                }
                int bottomFoo = ((LayoutBlock) rects.get(i).getBlocks().get(0)).getBounds().top + yOffset;
                if ((bottomFoo > bottom) && ((bottomFoo - bottom) < nextBottom)) {
                    nextLine = (BlockGroup) rects.get(i);
                    nextBottom = bottomFoo - bottom;
                }
            }
            // Example: a line at 200..240 has a spread of 10, so topCan is 190. With the previous
            // line's bottom at 190, halfway is 195, so topCan becomes 196 and the two segments do
            // not overlap.
            int topCan = top - verticalSpread;
            if ((prevLine != null) && (prevLine.getBounds() != null)) {
                // Stop halfway to the previous line
                int bottomFoo = prevLine.getBounds().bottom + yOffset;
                int newTop = bottomFoo + (top - bottomFoo) / 2;
                if (topCan < newTop) {
                    topCan = newTop + 1;
                }
            }
            int bottomCan = bottom + verticalSpread;
            if ((nextLine != null) && (nextLine.getBounds() != null)) {
                // Stop halfway to the next line
                int topFoo = nextLine.getBounds().top + yOffset;
                int newBottom = bottom + (topFoo - bottom) / 2;
                if (bottomCan > newBottom) {
                    bottomCan = newBottom - 1;
                }
            }
            Segment segment = new Segment();
            segment.bounds = new Rect(left, topCan, right, bottomCan);
            segment.left = left;
            segment.right = right;
            segment.line = foundLine;
            // Taller than twice the layout's line height; moveHandle then always re-resolves the
            // line instead of keeping it.
            segment.multiLine = lineHeight > 2 * layout.computeLineHeight();
            segment.baseOffset = yOffset;
            segment.prevLine = prevLine;
            segment.nextLine = nextLine;
            // lineBox stays in page space, unlike bounds; drawHighlight adds the offset and
            // startSelection compares the centres of these boxes.
            segment.lineBox = lineBounds;
            segment.page = target;
            segment.pageIndex = target.getPageIndex();
            return segment;
        } else {
            return null;
        }
    }

    /**
     * Builds padded segments for every line whose view-space top is below the start segment's
     * centre and whose bottom is above the end segment's centre, in layout order, with the same
     * padding rules as findSegment. Only the page holding the start centre is searched, so lines
     * on later pages are not included. Returns null when no page holds that centre.
     */
    public final List buildBetween(Segment startSegment, Segment endSegment) {
        int y = startSegment.getCenterY();
        List<PageInfo> pages = view.getPages();
        if (CollectionUtil.isEmpty(pages)) {
            return null;
        }
        PageInfo target = null;
        for (PageInfo page : pages) {
            int start = view.getScrollY() + page.getTop();
            int end = start + page.getHeight();
            if (y >= start && y < end) {
                target = page;
                break;
            }
        }
        if (target != null) {
            List segments = new ArrayList();
            PageLayout layout = target.getLayout();
            List<BlockGroup> rects = layout.getRects();
            int yOffset = view.getScrollY() - target.getOffset() + target.getTop();
            for (BlockGroup line : rects) {
                Rect foo = line.getBounds();
                int top = foo.top + yOffset;
                int bottom = foo.bottom + yOffset;
                if ((top > startSegment.getCenterY()) && (bottom < endSegment.getCenterY())) {
                    int lineHeight = bottom - top;
                    int extraSize = (int) (lineHeight * 0.15);
                    if (extraSize > AppEnvironment.getDimenSmall() * 6) {
                        extraSize = (int) (AppEnvironment.getDimenSmall() * 6);
                    }
                    int left = foo.left - extraSize;
                    int right = foo.right + extraSize;
                    int verticalSpread = (int) (lineHeight * 0.25);
                    if (verticalSpread > AppEnvironment.getDimenSmall() * 12) {
                        verticalSpread = (int) (AppEnvironment.getDimenSmall() * 12);
                    }
                    BlockGroup prevLine = null;
                    int prevDistance = Integer.MAX_VALUE;
                    BlockGroup nextLine = null;
                    int nextDistance = Integer.MAX_VALUE;
                    for (int i = 0; i < rects.size(); i++) {
                        if (line == rects.get(i) || CollectionUtil.isEmpty(rects.get(i).getBlocks())) {
                            continue;
                        }
                        int topFoo = ((LayoutBlock) rects.get(i).getBlocks().get(0)).getBounds().bottom + yOffset;
                        if ((topFoo < top) && ((top - topFoo) < prevDistance)) {
                            prevLine = (BlockGroup) rects.get(i);
                            prevDistance = top - topFoo;
                        }
                        // The next line is measured here from the line's own bounds, whereas
                        // findSegment uses its first block.
                        int bottomFoo = ((BlockGroup) rects.get(i)).getBounds().top + yOffset;
                        if ((bottomFoo > bottom) && ((bottomFoo - bottom) < nextDistance)) {
                            nextLine = (BlockGroup) rects.get(i);
                            nextDistance = bottomFoo - bottom;
                        }
                    }
                    int topCan = top - verticalSpread;
                    if ((prevLine != null) && (CollectionUtil.isNotEmpty(prevLine.getBlocks()))) {
                        int bottomFoo = prevLine.getBounds().bottom + yOffset;
                        int newTop = bottomFoo + (top - bottomFoo) / 2;
                        if (topCan < newTop) {
                            topCan = newTop + 1;
                        }
                    }
                    int bottomCan = bottom + verticalSpread;
                    if ((nextLine != null) && (CollectionUtil.isNotEmpty(nextLine.getBlocks()))) {
                        int topFoo = nextLine.getBounds().top + yOffset;
                        int newBottom = bottom + (topFoo - bottom) / 2;
                        if (bottomCan > newBottom) {
                            bottomCan = newBottom - 1;
                        }
                    }
                    Segment toAdd = new Segment();
                    toAdd.bounds = new Rect(left, topCan, right, bottomCan);
                    toAdd.line = line;
                    toAdd.prevLine = prevLine;
                    toAdd.nextLine = nextLine;
                    toAdd.baseOffset = yOffset;
                    toAdd.multiLine = lineHeight > 2 * layout.computeLineHeight();
                    toAdd.left = left;
                    toAdd.right = right;
                    toAdd.pageIndex = target.getPageIndex();
                    toAdd.page = target;
                    toAdd.lineBox = foo;
                    segments.add(toAdd);
                }
            }
            return segments;
        }
        return null;
    }

    /**
     * Returns -1 with no selection.
     */
    public int firstPageIndex() {
        if (CollectionUtil.isEmpty(segments)) {
            return -1;
        }
        Segment segment = (Segment) segments.getFirst();
        return segment.pageIndex;
    }

    /**
     * y of the start knob centre and the end knob centre, or null without a selection.
     */
    public int[] getHandleY() {
        if ((startHandle == null) || (endHandle == null)) {
            return null;
        }
        return (new int[]{startHandle.getAnchorPoint().y, endHandle.getAnchorPoint().y});
    }

    /**
     * Returns the first marker, in draw order, whose square of half-side 10 small units holds the
     * point, or null if none does.
     */
    public ObjectPair hitMarker(int x, int y) {
        if (CollectionUtil.isEmpty(noteMarkers)) {
            return null;
        }
        int detection = (int) (AppEnvironment.getDimenSmall() * 10);
        for (int i = 0; i < noteMarkers.size(); i++) {
            ObjectPair pair = (ObjectPair) noteMarkers.get(i);
            Point pt = (Point) pair.getFirst();
            if ((x < (pt.x - detection)) || (x > pt.x + detection) || (y < (pt.y - detection))
                    || (y > (pt.y + detection))) {
                continue;
            }
            return pair;
        }
        return null;
    }

    /**
     * Returns a region hit only when mode is not 1 and y is on a single-block line. x must lie in
     * the middle half of the screen, and on a segment taller than 60% of the screen width, y must
     * be within that height around its centre. The line's first block must start a text region
     * rect, and that region's index must be 1. Example: a 1000 px wide screen accepts x from 250
     * to 750.
     */
    public AnnotationHit getAnnotation(int x, int y) {

        if (mode == 1) {
            return null;
        }
        Segment segment = findSegment(y, 3);
        if (segment == null) {
            return null;
        }
        if (segment.line.getBlocks().size() > 1) {
            return null;
        }
        // Only the middle half of the screen width can hit a region
        int screenWidth = AppEnvironment.getScreenWidth();
        int left = (int) (0.25 * screenWidth);
        int right = screenWidth - left;
        if ((x < left) || (x > right)) {
            return null;
        }
        int maxHeight = (int) (screenWidth * 0.6);
        if (segment.bounds.height() > maxHeight) {
            int centerY = segment.bounds.centerY();
            if ((y > centerY + maxHeight / 2) || (y < centerY - maxHeight / 2)) {
                return null;
            }
        }
        PageLayout layout = segment.page.getLayout();
        if (layout == null) {
            return null;
        }
        // Find the text region whose rects contain the first block of the line
        Rect hit = segment.line.getBlocks().get(0).getContentRect();
        if (hit == null) {
            return null;
        }
        List<TextRegion> regions = layout.getBlocks();
        if (CollectionUtil.isEmpty(regions)) {
            return null;
        }
        int foundRegion = -1;
        for (int i = 0; i < regions.size(); i++) {
            TextRegion region = regions.get(i);
            for (Rect rect : region.getRects()) {
                if ((hit.top == rect.top) && (hit.left == rect.left)) {
                    foundRegion = i;
                    break;
                }
            }
            if (foundRegion != -1) {
                break;
            }
        }
        if (foundRegion == -1) {
            return null;
        }
        // The same region list as above, read again.
        List<TextRegion> hitRegions = layout.getBlocks();
        if (CollectionUtil.isNotEmpty(hitRegions)) {

            if (foundRegion < hitRegions.size()) {
                TextRegion region = (TextRegion) hitRegions.get(foundRegion);

                if (region.getIndex() == 1) {
                    AnnotationHit hitRegionInfo = new AnnotationHit();
                    // The hit carries a copy of the document, the page index, and the block rect
                    // as left, top, width and height.
                    hitRegionInfo.setBookData(document.copy());
                    hitRegionInfo.setPageIndex(segment.page.getPageIndex());
                    hitRegionInfo.setBounds(hit.left, hit.top, hit.width(), hit.height());
                    return hitRegionInfo;
                }
            }
        }
        return null;
    }

    /**
     * Chooses the handle whose knob is nearer to the touch and starts dragging it when within
     * reach. The reach is 25 small units, 40 when the handle x is in the outer 15% of the width,
     * and 60 in the outer 10%; a handle at x 80 on a 1000 px screen gets 60. A miss clears the
     * drag state.
     */
    public void pickHandle(int x, int y) {
        if ((startHandle == null) || (endHandle == null)) {
            return;
        }
        Point pt = new Point(x, y);
        int sd = GeometryUtils.pointDistance(pt, startHandle.getAnchorPoint());
        int ed = GeometryUtils.pointDistance(pt, endHandle.getAnchorPoint());
        int width = AppEnvironment.getScreenWidth();
        if (sd < ed) {
            int delta = (startHandle.x < 0.1 * width || startHandle.x > 0.9 * width) ? 60
                    : ((startHandle.x < 0.15 * width || startHandle.x > width * 0.85) ? 40 : 25);
            if (sd < AppEnvironment.getDimenSmall() * delta) {
                dragHandle = startHandle;
                dragX = x;
                dragY = y;
                return;
            }
        } else {
            int delta = (endHandle.x < 0.1 * width || endHandle.x > 0.9 * width) ? 60
                    : ((endHandle.x < 0.15 * width || endHandle.x > width * 0.85) ? 40 : 25);
            if (ed < AppEnvironment.getDimenSmall() * delta) {
                dragHandle = endHandle;
                dragX = x;
                dragY = y;
                return;
            }
        }
        dragX = 0;
        dragY = 0;
        dragHandle = null;

    }

    /**
     * Unlike setQuery, this does not commit the selection.
     */
    public void setSearchText(String text) {
        this.query = text;
    }

    @Override
    public void onEndDrag(int color) {
        // Line type 2 draws a zigzag underline.
        updateSelection(color, 2);
    }

    @Override
    public void onStartDrag(int color) {
        // Line type 1 draws a straight underline.
        updateSelection(color, 1);
    }

    @Override
    public void onWordDrag(int color) {
        // Line type 3 draws a straight underline with a note marker and is saved only with a
        // non-empty query.
        updateSelection(color, 3);
    }

    public AnnotationStyle getActiveMatch() {
        return activeMatch;
    }

    public boolean isDragging() {
        return dragging;
    }

    /**
     * A mark paired with its segments, in view coordinates as of the build.
     */
    public class Highlight {

        public AnnotationStyle match;
        public List<Segment> segments;
    }

    /**
     * One text line padded for touch and drawing, in view coordinates; left and right bound the
     * selected part.
     */
    public class Segment {

        public BlockGroup line;
        public BlockGroup prevLine;
        public BlockGroup nextLine;
        public int baseOffset;
        public int pageIndex;
        public PageInfo page;
        public Rect bounds;
        public Rect lineBox;
        public boolean multiLine = false;
        /**
         * -1 means not yet computed. The value is cached on first use, so bounds must not change
         * after getCenterY is first called.
         */
        public int centerCache = -1;
        public int left = 0;
        public int right = 0;

        public int getCenterY() {
            if (centerCache == -1) {
                centerCache = bounds.top + bounds.height() / 2;
            }
            return centerCache;
        }
    }

    public class StartHandle extends Handle {

        /**
         * Bar 4 small units wide, ending at x and reaching from 15 units above the segment top to
         * its bottom, with a knob of radius 8 at the bar's top.
         */
        public void drawStartHandle(Canvas canvas) {
            int size = (int) (AppEnvironment.getDimenSmall() * 4);
            Rect rect = new Rect(x - size, (int) (segment.bounds.top - AppEnvironment.getDimenSmall() * 15), x, segment.bounds.bottom);
            canvas.drawRect(rect, handlePaint);
            Point pt = new Point(x - size / 2, (int) (segment.bounds.top - AppEnvironment.getDimenSmall() * 15));
            canvas.drawCircle(pt.x, pt.y, AppEnvironment.getDimenSmall() * 8, handlePaint);
        }

        /**
         * Centre of the knob; pickHandle and getHandleY measure from it.
         */
        public Point getAnchorPoint() {
            int size = (int) (AppEnvironment.getDimenSmall() * 4);
            return new Point((int) (x - size * 0.5), (int) (segment.bounds.top - AppEnvironment.getDimenSmall() * 15));
        }
    }

    public class EndHandle extends Handle {

        /**
         * Mirror of the start handle: the bar starts at x and reaches 15 units below the segment
         * bottom, with the knob at its lower end.
         */
        public void drawEndHandle(Canvas canvas) {
            int size = (int) (AppEnvironment.getDimenSmall() * 4);
            Rect rect = new Rect(x, segment.bounds.top, x + size, (int) (segment.bounds.bottom + AppEnvironment.getDimenSmall() * 15));
            canvas.drawRect(rect, handlePaint);
            Point pt = new Point(x + size / 2, (int) (segment.bounds.bottom + AppEnvironment.getDimenSmall() * 15));
            canvas.drawCircle(pt.x, pt.y, AppEnvironment.getDimenSmall() * 8, handlePaint);
        }

        public Point getAnchorPoint() {
            int size = (int) (AppEnvironment.getDimenSmall() * 4);
            return new Point(x + size / 2, (int) (segment.bounds.bottom + AppEnvironment.getDimenSmall() * 15));
        }
    }

    /**
     * x is the handle's view-space position; anchorRect is the text rect it snapped to, and it
     * stays null until snapHandle finds one.
     */
    public abstract class Handle {

        public int x = 0;
        public Segment segment = null;
        public Rect anchorRect = null;
    }
}
