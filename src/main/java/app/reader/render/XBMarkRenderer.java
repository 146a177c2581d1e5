/*
 * Draws saved text marks over a vertical stack of rendered page tasks and runs the selection used
 * to create or edit one mark. Every screen y comes from a layout y plus the task's getEndDelay(),
 * minus its getCropTop(), plus the heights of the tasks drawn above it. For that reason draw must
 * run first, to record the canvas height and the task list that findSegment, findHighlight and
 * buildBridge read. startEdit turns a touch into rows (Segment) and two handles; pickMarker,
 * dragMarker and finishDrag move and snap those handles; the colour callbacks fix the mark's type;
 * onClose or onDelete ends the session and saves the page's list through pageModel. The cached
 * per-page lists in linesByKey, the segments list, both markers and currentItem are shared by all
 * of these steps.
 */
package app.reader.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import app.util.CollectionUtil;
import app.note.GeometryUtils;
import app.note.Pair;
import app.note.StringUtils;
import app.pdf.core.BookData;
import app.pdf.core.CharBox;
import app.pdf.core.LayoutBounds;
import app.pdf.core.PageLayout;
import app.pdf.core.TextRegion;
import app.render.Annotation;
import app.render.AnnotationHit;
import app.storage.AppPaths;
import highlight.ListenerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Receives the colour, delete and close callbacks through ListenerAdapter; each colour callback
 * maps to one mark type, 1 to 4, which drawHighlight uses to pick a style.
 */
public class XBMarkRenderer extends ListenerAdapter
{
    /**
     * Translucent fill for the selected rows and opaque fill for the handles; both colours are set
     * in the constructor.
     */
    public Paint fillPaint = new Paint();
    public Paint handlePaint = new Paint();

    // 1: viewing, 2: selecting
    public int mode = 1;

    /**
     * Tasks passed to the last draw call, top to bottom; null until then and after reset. Every
     * offset loop in this class walks this list in order.
     */
    public LinkedList<RenderTask> lines = null;
    /**
     * Rows of the current selection in top-to-bottom order: the start row, any bridge rows, then
     * the end row; a single row when start and end share a centre. Each Segment's left and right
     * give the selected span on that row.
     */
    public LinkedList<Segment> segments = new LinkedList<Segment>();

    /**
     * Both handles are set by startEdit and cleared together by onDelete, onClose and reset; most
     * methods return early when either is null.
     */
    public StartMarker startMarker;
    public EndMarker endMarker;

    /**
     * Mark being created or edited. A colour callback creates it when null; onClose stores it and
     * sets it back to null.
     */
    public Annotation currentItem = null;
    /**
     * When true, findHighlight falls back to the nearest overlapping line rect if no line rect
     * covers the stored start or end rect.
     */
    public boolean editable = false;
    public BookData pageModel;
    /**
     * Note text given by confirm or setLabel; onClose stores a thought mark (type 3) only when
     * this is not empty.
     */
    public String label;

    /**
     * Pairs of (Point, note) recorded by drawHighlight for each thought mark's end badge, cleared
     * at the start of every drawLines; findCircleAt hit-tests them.
     */
    public List circles;

    /**
     * Page index to that page's mark list. drawLines refills it on every draw; startEdit removes
     * the edited item from its list, and onClose or onDelete write the list back.
     */
    public final Map linesByKey = new HashMap();
    /**
     * Set from the canvas in draw; -1 makes startEdit refuse to start. It caps how much of each
     * task counts toward the running offset.
     */
    public int canvasHeight = -1;

    public final int handleMargin = 8;
    public final int handleRadius = 15;
    /**
     * Highlight for currentItem, redrawn on top of the marks in draw while mode is 2; set by
     * startEdit, updateEndpoints and finishDrag.
     */
    public Highlight selected = null;

    /**
     * Set when dragMarker rebuilds the selection and cleared by finishDrag, so finishDrag only
     * snaps and writes back after a real move.
     */
    public boolean dirty = false;

    /**
     * Fill colour 0x400066e6 has alpha 0x40 so text stays visible under the selection; the handles
     * use the same colour fully opaque.
     */
    public XBMarkRenderer(BookData page, boolean editable)
    {
        this.circles = new ArrayList();
        this.pageModel = page;

        fillPaint.setColor(0x400066e6);
        handlePaint.setColor(0xff0066e6);
        handlePaint.setStyle(Paint.Style.FILL);
        this.editable = editable;
    }

    /**
     * Handle drawn as a stick 4 * getDimensionValueE() wide with a dot of radius 8 *
     * getDimensionValueE() at its free end. x is the handle's canvas x, segment is the row it sits
     * on, and rect is the column rect it was snapped to, null until snapMarker finds one.
     */
    public abstract class Marker
    {
        public int x = 0;
        public Segment segment = null;
        public Rect rect = null;

        final public void draw(Canvas canvas)
        {
            // Start handle: the stick lies just left of x, running from 15 density units above the
            // row top down to its bottom, with the dot at the top. With getDimensionValueE() at 3,
            // stickW is 12 and the dot of radius 24 sits 45 pixels above the row.
            if (this instanceof StartMarker)
            {
                int stickW = (int) (20.0f * 0.2 * AppPaths.getDimensionValueE());
                Rect rect = new Rect(x - stickW, (int) (segment.bounds.top - 15.0f * AppPaths
                        .getDimensionValueE()), x, segment.bounds.bottom);

                canvas.drawRect(rect, handlePaint);

                canvas.drawCircle(x - stickW / 2, (int) (segment.bounds.top - 15.0f * AppPaths
                        .getDimensionValueE()), 8.0f * AppPaths.getDimensionValueE(), handlePaint);

            }
            else
            {
                // End handle mirrors the start: the stick lies just right of x, from the row top
                // to 15 density units below its bottom, with the dot at the bottom.
                int stickW = (int) (20.0f * 0.2 * AppPaths.getDimensionValueE());

                Rect rect = new Rect(x, segment.bounds.top, x + stickW,
                        (int) (segment.bounds.bottom + 15.0f * AppPaths.getDimensionValueE()));

                canvas.drawRect(rect, handlePaint);

                canvas.drawCircle(x + stickW / 2,
                        (int) (segment.bounds.bottom + 15.0f * AppPaths.getDimensionValueE()),
                        8.0f * AppPaths.getDimensionValueE(), handlePaint);

            }
        }
    }

    public class StartMarker extends Marker
    {
        /**
         * Returns the centre of the drawn dot; pickMarker measures touch distance to it and
         * getMarkerY reports its y.
         */
        public Point getAnchor()
        {
            int stickW = (int) (20.0f * 0.2 * AppPaths.getDimensionValueE());

            return new Point((int) (x - stickW * 0.5), (int) (segment.bounds.top - 15.0f * AppPaths
                    .getDimensionValueE()));

        }
    }

    public class EndMarker extends Marker
    {
        /**
         * Centre of the end handle's dot below the row, matching where draw puts it.
         */
        public Point getAnchor()
        {
            int stickW = (int) (20.0f * 0.2 * AppPaths.getDimensionValueE());
            return new Point((x + stickW / 2),
                    (int) (segment.bounds.bottom + 15.0f * AppPaths.getDimensionValueE()));

        }
    }

    /**
     * One text row on screen. bounds is the row's layout rect moved to canvas y and padded;
     * cellRect is the unmoved layout rect; offset is the y shift that was added. prevCell and
     * nextCell are the nearest non-empty rows above and below, null at the edges of the task's
     * rows.
     */
    public class Segment
    {
        public LayoutBounds cell;
        public LayoutBounds prevCell;
        public LayoutBounds nextCell;
        public RenderTask line;
        public int offset;
        public Rect bounds;
        public Rect cellRect;

        /**
         * True when the row is more than twice the layout's line height; dragMarker then always
         * asks findSegment for a row instead of keeping this one.
         */
        public boolean wide = false;
        public int cachedCenterY = -1;
        /**
         * Selected span on this row in canvas x; it starts as the padded bounds and is narrowed by
         * the markers.
         */
        public int left = 0;
        public int right = 0;

        /**
         * Computed from bounds on the first call and kept; moving bounds afterwards does not
         * change the returned value. Throughout the class, two segments are treated as the same
         * row when these centres are equal.
         */
        public int getCenterY()
        {
            if (cachedCenterY == -1)
            {
                cachedCenterY = bounds.top + (bounds.height() / 2);
            }

            return cachedCenterY;
        }
    }

    /**
     * A stored mark resolved against the current layout: the rows it covers, the mark itself and
     * the task it is drawn in.
     */
    public class Highlight
    {
        public List segments;
        public Annotation item;
        public RenderTask line;
    }

    @Override
    public void onUnderlineColor(int color)
    {
        // Type 1 is drawn as an underline; drawHighlight handles all four types.
        updateEndpoints(color, 1);
    }

    @Override
    public void onWavyLineColor(int color)
    {
        updateEndpoints(color, 2);
    }

    /**
     * Drops the selection and, when a mark was being edited, saves the page's list, which no
     * longer contains it because startEdit removed it. onClose then finds currentItem null and
     * only resets the mode and selected.
     */
    @Override
    public void onDelete()
    {
        segments.clear();
        startMarker = null;
        endMarker = null;

        if (currentItem == null)
        {
            return;
        }

        // store the page's marks without the item being edited
        int pageIndex = currentItem.getIndex();
        // A page with no cached list is saved as an empty list.
        List items = (List) linesByKey.get(pageIndex);
        if (items == null)
        {
            items = new ArrayList();
        }

        linesByKey.put(pageIndex, items);
        pageModel.saveMarksAsync(pageIndex, items);

        currentItem = null;
        onClose();
    }

    @Override
    public void onThoughtColor(int color)
    {
        updateEndpoints(color, 3);
    }

    @Override
    public void onHighlightColor(int color)
    {
        updateEndpoints(color, 4);
    }

    /**
     * Snaps both handles to text, then writes the selection into currentItem with the given colour
     * and type. Left and top come from the start rect; right comes from the end rect, and bottom
     * stores the end rect's top, which is the value findHighlight matches against. Returns without
     * change when a handle cannot be snapped.
     */
    public final void updateEndpoints(int color, int type)
    {
        if (startMarker == null || endMarker == null)
        {
            return;
        }

        syncMarkers();

        // snapMarker leaves rect null when no column rect matches, so no mark is written for an
        // unsnapped selection.
        if (startMarker.rect == null || endMarker.rect == null)
        {
            return;
        }

        if (currentItem == null)
        {
            currentItem = new Annotation();
        }

        currentItem.setColor(color);
        currentItem.setType(type);
        currentItem.setLeft(startMarker.rect.left);
        currentItem.setTop(startMarker.rect.top);
        currentItem.setRight(endMarker.rect.right);
        currentItem.setBottom(endMarker.rect.top);
        // The page is taken from the start row's task, so a selection ending on another task still
        // gets a single index.
        currentItem.setIndex(startMarker.segment.line.getPageIndex());

        // Recomputed so draw shows the mark in its new colour and type while mode is 2.
        selected = findHighlight(currentItem);
    }

    /**
     * Moves the handle chosen by pickMarker by the touch travel and rebuilds the selection rows. A
     * move is ignored if it would push the handle past the screen margins, put the start row below
     * the end row, or bring both handles on one row closer than 30 density units. Sets dirty when
     * the rows are rebuilt.
     */
    public void dragMarker(int x, int y)
    {
        if (activeMarker == null)
        {
            return;
        }

        // Half the render margin, scaled; the handle's x must stay within [margin, screen width -
        // margin].
        int margin = (int) (AppPaths.scaleDimension(pageModel.getRenderParams().getMargin() / 2));
        // touchY only moves when the handle changes row, so delta is the vertical travel since
        // that row was entered. With rows 60 high, a drag of 40 down toward an existing next row
        // keeps the current row, while a drag of 70 looks up a new one.
        int delta = y - touchY;
        Segment startSegment = null;
        Segment endSegment = null;

        if (activeMarker instanceof StartMarker)
        {
            // Dragging up more than 90% of the row height from the first row would leave the text,
            // so the move is ignored.
            if (startMarker.segment.prevCell == null && delta < 0
                    && Math.abs(delta) > startMarker.segment.bounds.height() * 0.9)
            {
                return;
            }

            // A move of less than 90% of the row height toward an existing neighbour row keeps the
            // handle on the current row; wide rows skip this.
            if (!startMarker.segment.wide && delta > 0 && startMarker.segment.nextCell != null && delta < startMarker.segment.bounds.height() * 0.9)
            {
                startSegment = startMarker.segment;
            }
            else if (!startMarker.segment.wide && delta < 0 && startMarker.segment.prevCell != null && Math
                    .abs(delta) < startMarker.segment.bounds.height() * 0.9)
            {
                startSegment = startMarker.segment;
            }
            else
            {
                // 2: lower half of a line, 1: upper half
                int mode = delta > 0 ? 2 : 1;
                // The local mode shadows the field and only selects which half of a row
                // findSegment matches; if no half matches, findSegment returns the nearest row.
                startSegment = findSegment(y, mode);
            }

            if (startSegment == null)
            {
                return;
            }

            // Horizontal travel is added to the handle's current x; touchX is updated below so the
            // next event adds only the new travel.
            int _x = x - touchX;
            int c = startMarker.x + _x;

            if (c < margin || c > AppPaths.getScreenWidth() - margin)
            {
                return;
            }

            // The start handle may not move to a row below the end handle's row.
            if (startSegment.getCenterY() > endMarker.segment.getCenterY())
            {
                return;
            }

            // On the same row the handles must stay at least 30 * getDimensionValueE() apart,
            // which is 90 pixels at density 3.
            if (startSegment.getCenterY() == endMarker.segment.getCenterY() && Math.abs(endMarker.x - c) < 30.0f * AppPaths.getDimensionValueE())
            {
                return;
            }

            touchX = x;
            if (startMarker.segment.getCenterY() != startSegment.getCenterY())
            {
                touchY = y;
            }

            // startSegment may be a new Segment from findSegment, so both the handle and the row's
            // left are set to the new x.
            startMarker.segment = startSegment;
            startMarker.x = c;

            startSegment.left = c;
            endSegment = endMarker.segment;
        }
        else
        {
            // Mirrors the start handle: dragging down more than 90% of the row height from the
            // last row is ignored.
            if (endMarker.segment.nextCell == null
                    && delta > endMarker.segment.bounds.height() * 0.9)
            {
                return;
            }

            if (!endMarker.segment.wide && delta > 0 && endMarker.segment.nextCell != null && delta < endMarker.segment.bounds.height() * 0.9)
            {
                endSegment = endMarker.segment;
            }
            else if (!endMarker.segment.wide && delta < 0 && endMarker.segment.prevCell != null
                    && Math.abs(delta) < endMarker.segment.bounds.height() * 0.9)
            {
                endSegment = endMarker.segment;
            }
            else
            {
                int mode = delta > 0 ? 2 : 1;
                endSegment = findSegment(y, mode);
            }

            if (endSegment == null)
            {
                return;
            }

            int _x = x - touchX;
            int c = endMarker.x + _x;

            if (c < margin || c > AppPaths.getScreenWidth() - margin)
            {
                return;
            }

            // The end handle may not move above the start row, and on the same row it must stay 30
            // density units away.
            if (startMarker.segment.getCenterY() > endSegment.getCenterY())
            {
                return;
            }

            if (startMarker.segment.getCenterY() == endSegment.getCenterY() && Math.abs(startMarker.x - c) < 30.0f * AppPaths.getDimensionValueE())
            {
                return;
            }

            touchX = x;
            Log.d("XBMarkRenderer", "change:" + endSegment.getCenterY() + " " + endMarker.segment.getCenterY());
            if (endSegment.getCenterY() != endMarker.segment.getCenterY())
            {
                touchY = y;
            }

            // The end row's right edge follows the handle; the start row is reused as it is.
            endMarker.segment = endSegment;
            endSegment.right = c;
            endMarker.x = c;
            startSegment = startMarker.segment;
        }

        if (startSegment == null || endSegment == null)
        {
            return;
        }

        dirty = true;
        segments.clear();
        // Equal centres mean one row: only startSegment is kept, spanning from the start x to the
        // end x, even when endSegment is a different object for that row.
        if (startSegment.getCenterY() == endSegment.getCenterY())
        {
            startSegment.right = endSegment.right;
            endSegment.left = startSegment.left;

            segments.add(startSegment);
        }
        else
        {
            // Across rows, the start row runs to its padded right edge, the end row starts at its
            // padded left edge, and buildBridge supplies every full row between them.
            startSegment.right = startSegment.bounds.right;
            endSegment.left = endSegment.bounds.left;

            segments.add(startSegment);

            List bridgeSegments = buildBridge(startSegment, endSegment);
            if (CollectionUtil.isNotEmpty(bridgeSegments))
            {
                segments.addAll(bridgeSegments);
            }
            segments.add(endSegment);
        }
    }

    /**
     * Starts a selection at the touch. If a stored mark covers the touched row, that mark becomes
     * currentItem, its rows become the selection and it is removed from its page's cached list;
     * otherwise the whole touched row is selected. Returns false when draw has not run, there are
     * no tasks or no row is found; on success mode becomes 2.
     */
    public boolean startEdit(int x, int y)
    {
        // canvasHeight and lines are only known after draw.
        if (canvasHeight == -1 || CollectionUtil.isEmpty(lines))
        {
            return false;
        }

        // 3: the whole line
        Segment selectedSeg = findSegment(y, 3);

        if (selectedSeg == null)
        {
            return false;
        }

        // Fills the cache from the tasks of the last draw if it holds nothing.
        if (linesByKey.isEmpty())
        {
            for (RenderTask task : lines)
            {
                linesByKey.put(task.getPageIndex(), pageModel.getMarks(task.getPageIndex()));
            }
        }

        List highlightSegs = null;

        for (Iterator iterator = linesByKey.entrySet().iterator(); iterator.hasNext(); )
        {
            Map.Entry entry = (Map.Entry) iterator.next();
            List items = (List) entry.getValue();

            if (CollectionUtil.isNotEmpty(items))
            {
                Iterator iterator1 = items.iterator();

                while (iterator1.hasNext())
                {
                    Annotation annotation = (Annotation) iterator1.next();

                    // Each stored mark is resolved against the current layout; marks that resolve
                    // to no rows are skipped.
                    Highlight highlight = findHighlight(annotation);
                    if (highlight == null || !CollectionUtil.isNotEmpty(highlight.segments))
                    {
                        continue;
                    }

                    Iterator iterator2 = highlight.segments.iterator();

                    while (iterator2.hasNext())
                    {
                        Segment segment = (Segment) iterator2.next();
                        // Rows are compared by the centre of their unshifted layout rect, so a
                        // mark matches when any of its rows is the touched row.
                        if (segment.cellRect.centerY() != selectedSeg.cellRect.centerY())
                        {
                            continue;
                        }

                        // Difference between the shift used for the mark's rows and the shift used
                        // for the touched row. The mark's rows are moved by it so they line up
                        // with the touched row on screen. The iterator is then restarted to walk
                        // all rows of the mark.
                        int offset = segment.offset - selectedSeg.offset;
                        highlightSegs = highlight.segments;

                        iterator2 = highlight.segments.iterator();
                        while (iterator2.hasNext())
                        {
                            segment = (Segment) iterator2.next();
                            segment.bounds.top = segment.bounds.top - offset;
                            segment.bounds.bottom = segment.bounds.bottom - offset;
                        }
                        // The inner break ends the row scan; the checks below then stop the
                        // annotation and page loops once a mark is found.
                        currentItem = annotation;

                        break;
                    }

                    if (CollectionUtil.isNotEmpty(highlightSegs))
                    {
                        break;
                    }
                }

                if (CollectionUtil.isNotEmpty(highlightSegs))
                {
                    // Removing the mark from the cached list keeps onClose, which appends
                    // currentItem, from storing it twice, and lets onDelete save the list without
                    // it.
                    items.remove(currentItem);
                    break;
                }
            }
        }

        segments.clear();

        // New handles replace any earlier ones; their rect stays null until snapMarker runs.
        startMarker = new StartMarker();
        endMarker = new EndMarker();

        // An existing mark puts the start handle at its first row's left and the end handle at its
        // last row's right.
        if (CollectionUtil.isNotEmpty(highlightSegs))
        {
            segments.addAll(highlightSegs);

            Segment startSeg = (Segment) highlightSegs.get(0);

            startMarker.segment = startSeg;
            startMarker.x = startSeg.left;


            Segment endSeg = (Segment) highlightSegs.get(highlightSegs.size() - 1);

            endMarker.segment = endSeg;
            endMarker.x = endSeg.right;

            selected = findHighlight(currentItem);

        }
        else
        {
            // No mark here: the touched row is selected edge to edge, and currentItem is left as
            // it was.
            segments.add(selectedSeg);

            startMarker.segment = selectedSeg;
            startMarker.x = selectedSeg.bounds.left;


            endMarker.segment = selectedSeg;
            endMarker.x = selectedSeg.bounds.right;
        }

        mode = 2;


        return true;
    }

    /**
     * Snaps both handles to text, then copies the start handle's left to every selection row on
     * its row and the end handle's right to every row on its row. The copy is needed because the
     * list may hold a different Segment object for a row than the one the handle points to.
     */
    public final void syncMarkers()
    {
        snapMarker(startMarker);
        snapMarker(endMarker);

        for (Segment seg : segments)
        {
            if (seg.getCenterY() == startMarker.segment.getCenterY())
            {
                seg.left = startMarker.segment.left;
            }
            if (seg.getCenterY() == endMarker.segment.getCenterY())
            {
                seg.right = endMarker.segment.right;
            }
        }
    }

    /**
     * Moves a handle onto a text boundary and records in marker.rect the column rect it landed on.
     * Each CharBox pairs a char rect, which shares canvas x with the handles, with a line rect in
     * the space of the column rects; scale is their height ratio. The handle's x is carried into
     * line rect space, matched to a column rect on that row, and carried back at that rect's left
     * edge (start) or right edge (end).
     */
    public final void snapMarker(Marker marker)
    {
        PageLayout result = marker.segment.line.getResult();

        int _x = marker.x;
        // A handle at or past the row's padded edge snaps to the edge of the row's text instead of
        // to a character.
        if (_x <= marker.segment.bounds.left || _x >= marker.segment.bounds.right)
        {
            if (CollectionUtil.isEmpty(marker.segment.cell.getLines()))
            {
                return;
            }

            // The first and last boxes of the row give the line rects that the column rects are
            // compared with.
            Rect startLines = ((CharBox) marker.segment.cell.getLines().get(0)).getLineRect();
            Rect endLines = ((CharBox) marker.segment.cell.getLines().get(
                    marker.segment.cell.getLines().size() - 1)).getLineRect();

            Rect rect = null;
            for (TextRegion region : (List<TextRegion>) result.getColumns())
            {
                for (Iterator iterator = region.getRects().iterator(); iterator.hasNext();)
                {
                    rect = (Rect) iterator.next();

                    // A start handle takes a column rect whose left and top match the first line
                    // rect. The second test runs for both kinds of handle, so the first rect in
                    // column order that passes either test decides which edge of the row the
                    // handle moves to.
                    if (marker instanceof StartMarker && rect.left == startLines.left && rect.top == startLines.top)
                    {
                        marker.rect = rect;

                        marker.x = marker.segment.bounds.left;
                        marker.segment.left = marker.x;
                        return;
                    }

                    if (rect.right == endLines.right && rect.top == endLines.top)
                    {
                        marker.rect = rect;

                        marker.x = marker.segment.bounds.right;
                        marker.segment.right = marker.x;
                        return;
                    }
                }
            }

            // No column rect matched: x and rect are left unchanged.
            return;
        }
        // Walks the boxes left to right to find the one whose hit range holds the handle x. For a
        // start handle a box owns the gap before it, from the previous box's right (or its own
        // left for the first box) to its right. For an end handle a box owns the gap after it,
        // from its left to the next box's left, or to right + 1 for the last box.
        int lastX = -1;
        for (int i = 0; i < marker.segment.cell.getLines().size(); i++)
        {
            CharBox box = (CharBox) marker.segment.cell.getLines().get(i);
            Rect rect = box.getCharRect();
            Rect cell = box.getLineRect();

            float scale = (float) rect.height() / cell.height();

            int t = (marker.x - rect.left);
            // Handle x in line rect space. With char rect left 100 and height 30, and line rect
            // left 50 and height 15, scale is 2, so x 130 gives _ix = 50 + 30 / 2 = 65.
            int _ix = Math.round(cell.left + t / scale);

            int startX, endX = 0;

            if (marker instanceof StartMarker)
            {
                if (lastX == -1)
                {
                    lastX = rect.left;
                }

                startX = lastX;
                endX = rect.right;
            }
            else
            {
                startX = rect.left;
                lastX = startX;

                if (i < marker.segment.cell.getLines().size() - 1)
                {
                    endX = ((CharBox) marker.segment.cell.getLines().get(i + 1)).getCharRect().left;
                }
                else
                {
                    endX = rect.right + 1;
                }
            }

            if (marker.x >= startX && marker.x < endX)
            {
                boolean done = false;
                for (TextRegion r : (List<TextRegion>) result.getColumns())
                {
                    for (int j = 0; j < r.getRects().size(); j++)
                    {
                        Rect nowRect = (Rect) r.getRects().get(j);

                        startX = nowRect.left;
                        // Each column rect owns x from its left up to the next rect's left; the
                        // last one reaches one rounded-up density unit past its right.
                        endX = j < r.getRects().size() - 1 ? ((Rect) r.getRects().get(j + 1))
                                .left : (int) (nowRect.right + Math.ceil(AppPaths
                                .getDimensionValueE()));

                        // Only column rects on the same row as this line rect can be matched.
                        if (nowRect.top != cell.top)
                        {
                            continue;
                        }

                        if (_ix >= startX && _ix < endX)
                        {
                            // Distance in line rect space from _ix to the rect's left (start
                            // handle) or right (end handle), scaled back to canvas x. Continuing
                            // the example with a column rect whose left is 60, x becomes 130 + (60
                            // - 65) * 2 = 120.
                            int d = marker instanceof StartMarker ? nowRect.left
                                    : nowRect.right;
                            int x = d - _ix;

                            marker.rect = nowRect;

                            _x = marker.x;
                            _x = (int) (_x + x * scale);

                            marker.x = _x;

                            if (marker instanceof StartMarker)
                            {
                                marker.segment.left = _x;
                            }
                            else
                            {
                                marker.segment.right = _x;
                            }

                            done = true;
                            break;
                        }
                    }

                    if (done)
                    {
                        break;
                    }
                }

                if (done)
                {
                    break;
                }
            }


            // The next box's start range begins where this box ends.
            if (marker instanceof StartMarker)
            {
                lastX = rect.right;
            }


        }
    }

    /**
     * Touch position the drag is measured from; pickMarker sets it and dragMarker advances it as
     * the handle moves.
     */
    public int touchX = 0;
    public int touchY = 0;
    /**
     * Handle grabbed by the last pickMarker, or null when the touch missed both; dragMarker does
     * nothing while it is null.
     */
    public Marker activeMarker = null;

    /**
     * Chooses the handle whose dot is nearer the touch, with ties going to the end handle. It
     * grabs the handle only if the touch lies within 25 density units, widened to 40 within 15% of
     * a screen side and to 60 within 10%. A miss clears the grab and the touch origin.
     */
    public void pickMarker(int x, int y)
    {
        if (startMarker == null || endMarker == null)
        {
            return;
        }

        Point p1 = new Point(x, y);
        Point p2 = startMarker.getAnchor();

        int startDistance = GeometryUtils.distance(p1, p2);

        Point p3 = new Point(x, y);
        Point p4 = endMarker.getAnchor();

        int endDistance = GeometryUtils.distance(p3, p4);

        Marker m = null;

        int width = AppPaths.getScreenWidth();
        int size = 25;

        if (startDistance < endDistance)
        {
            m = startMarker;

            // With a screen width of 1000, a handle at x 120 gets radius 40 and one at x 50 gets
            // radius 60.
            if (m.x < 0.1 * width || m.x > 0.9 * width)
            {
                size = 60;
            }
            else if (m.x < 0.15 * width || m.x > 0.85 * width)
            {
                size = 40;
            }

            if (startDistance < (size * AppPaths.getDimensionValueE()))
            {
                activeMarker = m;
                touchX = x;
                touchY = y;
            }
            else
            {
                touchX = 0;
                touchY = 0;
                activeMarker = null;
            }
        }
        else
        {
            m = endMarker;

            if (m.x < 0.1 * width || m.x > 0.9 * width)
            {
                size = 60;
            }
            else if (m.x < 0.15 * width || m.x > 0.85 * width)
            {
                size = 40;
            }

            if (endDistance < (size * AppPaths.getDimensionValueE()))
            {
                activeMarker = m;
                touchX = x;
                touchY = y;
            }
            else
            {
                touchX = 0;
                touchY = 0;
                activeMarker = null;
            }
        }
    }

    /**
     * Ends a drag: if the selection changed, snaps the handles and writes their column rects into
     * currentItem the same way updateEndpoints does. A fresh selection has no currentItem until a
     * colour callback creates one, so nothing is written then.
     */
    public void finishDrag(int x, int y)
    {
        if (!dirty)
        {
            return;
        }
        // Cleared before the early returns, so a second call without a new drag does nothing.
        dirty = false;

        syncMarkers();

        if (currentItem == null || startMarker == null || startMarker.rect == null
                || endMarker == null || endMarker.rect == null)
        {
            return;
        }

        currentItem.setLeft(startMarker.rect.left);
        currentItem.setTop(startMarker.rect.top);
        currentItem.setRight(endMarker.rect.right);
        currentItem.setBottom(endMarker.rect.top);
        currentItem.setIndex(startMarker.segment.line.getPageIndex());

        selected = findHighlight(currentItem);
    }

    /**
     * Records the canvas height and the task list that this class's coordinate math reads, then
     * draws every stored mark. In selection mode it also draws the edited mark, the selection fill
     * and the handles. Nothing is drawn when the list is empty.
     */
    public void draw(Canvas canvas, LinkedList<RenderTask> lines)
    {
        this.canvasHeight = canvas.getHeight();
        this.lines = lines;

        if (CollectionUtil.isEmpty(lines))
        {
            return;
        }

        // Also refreshes linesByKey and the list of thought badges used for hit-testing.
        drawLines(canvas);


        if (mode == 2)
        {
            if (selected != null)
            {
                int offset = 0;
                for (Iterator iterator = lines.iterator(); iterator.hasNext(); )
                {
                    RenderTask line = (RenderTask) iterator.next();
                    // Each task above adds min(getHeight() - getCropTop(), canvas height left).
                    // Example: with a canvas of 2000, a task of height 1500 and cropTop 300 adds
                    // 1200, and the next of height 1600 and cropTop 0 adds only 800.
                    int drawHeight = canvasHeight - offset;
                    int temp = line.getHeight();
                    if (temp - line.getCropTop() > drawHeight)
                    {
                        temp = line.getCropTop() + drawHeight;
                    }

                    if (line.equals(selected.line))
                    {
                        break;
                    }

                    offset += temp - line.getCropTop();
                }

                // The edited mark is drawn at the offset of its own task, found with the same
                // clipped per-task heights as the loop in drawLines.
                drawHighlight(canvas, selected, offset);
            }

            // Drawn after the marks so the fill and handles stay on top.
            drawSelection(canvas);
        }
    }

    /**
     * Resolves a stored mark to screen rows on the current layout, or returns null when its page
     * is not among the tasks or its rects cannot be placed. The stored left/top and right/bottom
     * are matched to column rects. Those rects are matched to the char boxes whose line rect
     * covers them. The char rect centres are then converted to canvas y to find the start and end
     * rows with findSegment, and the rows between come from buildBridge.
     */
    public final Highlight findHighlight(Annotation item)
    {
        if (CollectionUtil.isEmpty(lines))
        {
            return null;
        }

        RenderTask line = null;
        int offset = 0;
        // Finds the mark's task and sums the drawn heights of the tasks above it, clipped to the
        // canvas as in drawLines.
        for (RenderTask task : lines)
        {
            if (task.getPageIndex() == item.getIndex())
            {
                line = task;
                break;
            }

            int drawHeight = canvasHeight - offset;
            int temp = task.getHeight();
            if (temp - task.getCropTop() > drawHeight)
            {
                temp = task.getCropTop() + drawHeight;
            }

            offset += temp - task.getCropTop();
        }

        if (line == null)
        {
            return null;
        }

        PageLayout result = line.getResult();
        List columns = result.getColumns();

        if (CollectionUtil.isEmpty(columns))
        {
            return null;
        }

        Rect startRect = null;
        Rect endRect = null;

        // Exact match first: the start rect by left and top, the end rect by right and top, since
        // the stored bottom holds the end rect's top.
        matchRects:
        for (Iterator iterator = columns.iterator(); iterator.hasNext(); )
        {
            TextRegion region = (TextRegion) iterator.next();

            for (Iterator iterator1 = region.getRects().iterator(); iterator1.hasNext(); )
            {
                Rect rect = (Rect) iterator1.next();

                if (rect.left == item.getLeft() && rect.top == item.getTop())
                {
                    startRect = rect;
                }

                if (rect.top == item.getBottom() && rect.right == item.getRight())
                {
                    endRect = rect;
                }

                if (startRect != null && endRect != null)
                {
                    break matchRects;
                }
            }

        }

        if (startRect == null)
        {
            // no exact match: take the rect containing the start point
            startFuzzy:
            for (Iterator iterator = columns.iterator(); iterator.hasNext(); )
            {
                TextRegion region = (TextRegion) iterator.next();

                for (Iterator iterator1 = region.getRects().iterator(); iterator1.hasNext(); )
                {
                    Rect rect = (Rect) iterator1.next();

                    if (rect.left <= item.getLeft() && rect.right >= item.getLeft()
                            && rect.top <= item.getTop() && rect.bottom >= item.getTop())
                    {
                        startRect = rect;
                        break startFuzzy;
                    }
                }

            }
        }

        // Still no start: the column rect whose top-left corner is nearest the stored start point
        // is used.
        if (startRect == null)
        {
            Rect nowRect = null;
            int _rx = Integer.MAX_VALUE;

            for (Iterator iterator = columns.iterator(); iterator.hasNext(); )
            {
                TextRegion r = (TextRegion) iterator.next();

                for (Iterator iterator1 = r.getRects().iterator(); iterator1.hasNext(); )
                {
                    Rect rect = (Rect) iterator1.next();

                    Point p = new Point(rect.left, rect.top);
                    Point p2 = new Point(item.getLeft(), item.getTop());

                    int x = GeometryUtils.distance(p, p2);
                    if (x < _rx)
                    {
                        _rx = x;
                        nowRect = rect;
                    }
                }
            }

            if (nowRect != null)
            {
                startRect = nowRect;
            }
        }

        // The end rect is found the same way: exact match, then a rect containing the stored end
        // point, then the nearest top-right corner.
        if (endRect == null)
        {
            endFuzzy:
            for (Iterator iterator = columns.iterator(); iterator.hasNext(); )
            {
                TextRegion region = (TextRegion) iterator.next();

                for (Iterator iterator1 = region.getRects().iterator(); iterator1.hasNext(); )
                {
                    Rect rect = (Rect) iterator1.next();

                    if (rect.left <= item.getRight() && rect.right >= item.getRight()
                            && rect.top <= item.getBottom() && rect.bottom >= item.getBottom())
                    {
                        endRect = rect;
                        break endFuzzy;
                    }
                }

            }
        }

        if (endRect == null)
        {
            Rect nowRect = null;
            int _rx = Integer.MAX_VALUE;

            for (Iterator iterator = columns.iterator(); iterator.hasNext(); )
            {
                TextRegion r = (TextRegion) iterator.next();

                for (Iterator iterator1 = r.getRects().iterator(); iterator1.hasNext(); )
                {
                    Rect rect = (Rect) iterator1.next();

                    Point p = new Point(rect.right, rect.top);
                    Point p2 = new Point(item.getRight(), item.getBottom());

                    int x = GeometryUtils.distance(p, p2);

                    if (x < _rx)
                    {
                        nowRect = rect;
                        _rx = x;
                    }
                }
            }

            if (nowRect != null)
            {
                endRect = nowRect;
            }
        }

        if (startRect == null || endRect == null)
        {
            return null;
        }

        // Rows of the task; each holds the char boxes searched below.
        List cells = result.getLines();
        if (CollectionUtil.isEmpty(cells))
        {
            return null;
        }

        Rect startCell = null;
        Rect endCell = null;

        int startX = 0;
        int endX = 0;

        findCells:
        for (Iterator iterator = cells.iterator(); iterator.hasNext(); )
        {
            LayoutBounds cell = (LayoutBounds) iterator.next();

            for (Iterator iterator1 = cell.getLines().iterator(); iterator1.hasNext(); )
            {
                CharBox box = (CharBox) iterator1.next();

                Rect rect = box.getLineRect();
                // The line rect must span the start rect horizontally and share its top and
                // bottom. The start x is the char rect's left plus the horizontal offset, scaled
                // by char height over line height. With line rect left 200 and height 20, start
                // rect left 240, and char rect left 500 and height 40, startX is 500 + 40 * 2 =
                // 580.
                if (rect.left <= startRect.left && rect.right >= startRect.right
                        && rect.top == startRect.top && rect.bottom == startRect.bottom)
                {
                    startCell = box.getCharRect();

                    int x = startRect.left - rect.left;
                    if (x == 0)
                    {
                        startX = startCell.left;
                    }
                    else
                    {
                        float scale = (float) startCell.height() / rect.height();

                        startX = startCell.left + (int) (x * scale);
                    }

                }

                if (rect.left <= endRect.left && rect.right >= endRect.right
                        && rect.top == endRect.top && rect.bottom == endRect.bottom)
                {
                    endCell = box.getCharRect();

                    // The end x is measured back from the char rect's right by the gap between the
                    // line rect's right and the end rect's right, scaled the same way.
                    int x = rect.right - endRect.right;

                    if (x == 0)
                    {
                        endX = endCell.right;
                    }
                    else
                    {
                        float scale = (float) endCell.height() / rect.height();

                        endX = endCell.right - (int) (x * scale);
                    }
                }

                if (startCell != null && endCell != null)
                {
                    break findCells;
                }
            }
        }

        // With editable set, a missing start or end box is replaced by the box whose line rect and
        // target rect each contain the other's centre y; among those, the one with the nearest
        // centre wins.
        if (editable)
        {

            if (startCell == null)
            {
                Rect nowLine = null;
                Rect nowChar = null;
                int delta = Integer.MAX_VALUE;

                for (Iterator iterator = cells.iterator(); iterator.hasNext(); )
                {
                    LayoutBounds cell = (LayoutBounds) iterator.next();

                    for (Iterator iterator1 = cell.getLines().iterator(); iterator1.hasNext(); )
                    {
                        CharBox box = (CharBox) iterator1.next();

                        Rect chars = box.getLineRect();
                        int y = chars.centerY();
                        int y1 = startRect.centerY();

                        if (y >= startRect.top && y <= startRect.bottom && y1 >= chars.top
                                && y1 <= chars.bottom)
                        {
                            Point p1 = new Point(chars.centerX(), chars.centerY());
                            Point p2 = new Point(startRect.centerX(), startRect.centerY());
                            int d = GeometryUtils.distance(p1, p2);

                            if (d < delta)
                            {
                                nowChar = box.getCharRect();
                                nowLine = chars;

                                delta = d;
                            }
                        }
                    }
                }

                if (nowLine != null && nowChar != null)
                {
                    startCell = nowChar;

                    int x = startRect.left - nowLine.left;

                    if (x == 0)
                    {
                        startX = startCell.left;
                    }
                    else
                    {
                        float scale = (float) startCell.height() / nowLine.height();

                        startX = startCell.left + (int) (x * scale);
                    }
                }

            }

            if (endCell == null)
            {
                Rect nowLine = null;
                Rect nowChar = null;
                int delta = Integer.MAX_VALUE;

                for (Iterator iterator = cells.iterator(); iterator.hasNext(); )
                {
                    LayoutBounds cell = (LayoutBounds) iterator.next();

                    for (Iterator iterator1 = cell.getLines().iterator(); iterator1.hasNext(); )
                    {
                        CharBox box = (CharBox) iterator1.next();

                        Rect chars = box.getLineRect();
                        int y = chars.centerY();
                        int y1 = endRect.centerY();

                        if (y >= endRect.top && y <= endRect.bottom && y1 >= chars.top
                                && y1 <= chars.bottom)
                        {
                            Point p1 = new Point(chars.centerX(), chars.centerY());
                            Point p2 = new Point(endRect.centerX(), endRect.centerY());

                            int d = GeometryUtils.distance(p1, p2);

                            if (d < delta)
                            {
                                nowChar = box.getCharRect();
                                nowLine = chars;

                                delta = d;
                            }
                        }
                    }
                }

                if (nowLine != null && nowChar != null)
                {
                    endCell = nowChar;

                    int x = nowLine.right - endRect.right;

                    if (x == 0)
                    {
                        endX = endCell.right;
                    }
                    else
                    {
                        float scale = (float) endCell.height() / nowLine.height();
                        endX = endCell.right - (int) (x * scale);
                    }
                }

            }
        }

        // Without both boxes the mark cannot be placed and is not drawn.
        if (startCell == null || endCell == null)
        {
            return null;
        }

        int c = startCell.centerY();
        // Layout y becomes screen y by adding getEndDelay(), subtracting getCropTop() and adding the
        // height of the tasks stacked above. drawHighlight and findSegment use the same
        // conversion, so the centre lands on the row that is drawn.
        c += line.getEndDelay();
        c -= line.getCropTop();
        c += offset;

        // Mode 3 takes the row that contains the centre, or the nearest row when none does.
        Segment startSeg = findSegment(c, 3);

        c = endCell.centerY();
        c += line.getEndDelay();
        c -= line.getCropTop();
        c += offset;

        Segment endSeg = findSegment(c, 3);

        if (startSeg == null || endSeg == null)
        {
            return null;
        }

        // The start row begins at startX and the end row stops at endX; on a single row both ends
        // apply to one segment.
        startSeg.left = startX;
        endSeg.right = endX;

        List segs = new ArrayList();
        if (startSeg.getCenterY() == endSeg.getCenterY())
        {
            startSeg.right = endX;
            endSeg.left = startX;

            segs.add(startSeg);
        }
        else
        {
            // The start row runs to its right edge, the end row starts at its left edge, and
            // buildBridge adds the full rows between them.
            startSeg.right = startSeg.bounds.right;
            endSeg.left = endSeg.bounds.left;

            List f = buildBridge(startSeg, endSeg);
            segs.add(startSeg);
            if (CollectionUtil.isNotEmpty(f))
            {
                segs.addAll(f);
            }

            segs.add(endSeg);
        }


        Highlight highlight = new Highlight();
        highlight.segments = segs;
        highlight.item = item;
        highlight.line = line;

        return highlight;
    }

    /**
     * Draws every stored mark of every task, adding each task's clipped drawn height to the offset
     * so that marks land on their own task. Refills linesByKey from pageModel and clears circles,
     * which drawHighlight fills again with the visible thought badges.
     */
    public final void drawLines(Canvas canvas)
    {
        linesByKey.clear();

        for (RenderTask line : lines)
        {
            linesByKey.put(line.getPageIndex(), pageModel.getMarks(line.getPageIndex()));
        }

        circles.clear();
        int offset = 0;
        for (Iterator iterator = lines.iterator(); iterator.hasNext(); )
        {
            RenderTask line = (RenderTask) iterator.next();
            // Only the part of a task that still fits on the canvas counts toward the offset.
            int drawHeight = canvasHeight - offset;
            int temp = line.getHeight();
            if ((temp - line.getCropTop()) > drawHeight)
            {
                temp = line.getCropTop() + drawHeight;
            }

            List items = pageModel.getMarks(line.getPageIndex());

            if (CollectionUtil.isNotEmpty(items))
            {
                Iterator iterator1 = items.iterator();

                while (iterator1.hasNext())
                {
                    Annotation annotation = (Annotation) iterator1.next();
                    // Marks that cannot be resolved on the current layout are skipped.
                    Highlight highlight = findHighlight(annotation);

                    if (highlight != null)
                    {
                        drawHighlight(canvas, highlight, offset);
                    }
                }
            }

            offset += temp - line.getCropTop();
        }
    }

    /**
     * Paints one mark's rows at the given task offset in the mark's colour; the mark type picks
     * the style. Each row's line sits one density unit below its layout rect, shifted to canvas y.
     */
    public final void drawHighlight(Canvas canvas, Highlight highlight, int offset)
    {
        int c = highlight.item.getColor();

        // A new Paint is made per call because the thought badge switches this paint to white.
        Paint paint = new Paint();
        paint.setColor(c);

        List segments = highlight.segments;

        for (Iterator iterator = segments.iterator(); iterator.hasNext(); )
        {
            Segment segment = (Segment) iterator.next();

            int bottom = segment.cellRect.bottom;
            bottom += Math.round(AppPaths.getDimensionValueE());

            bottom += highlight.line.getEndDelay();
            bottom -= highlight.line.getCropTop();
            bottom += offset;

            paint.setStrokeWidth(Math.round(2.0f * AppPaths.getDimensionValueE()));

            // 1: underline, 2: wavy line, 3: thought, 4: highlight
            if (highlight.item.getType() == 1 || highlight.item.getType() == 3)
            {
                canvas.drawLine(segment.left, bottom, segment.right, bottom, paint);

                // Only the mark's last row, compared by identity, gets the badge: an oval 20 by 14
                // density units centred on the row's right end, with three white dots. Its point
                // and note are recorded for findCircleAt.
                if (highlight.item.getType() == 3 && segment.equals(segments.get(segments.size() - 1)))
                {
                    canvas.drawOval(new RectF(segment.right - Math.round(10.0f * AppPaths.getDimensionValueE()), bottom - Math.round(7.0f * AppPaths.getDimensionValueE()), segment.right + Math.round(10.0f * AppPaths.getDimensionValueE()), bottom + Math.round(7.0f * AppPaths.getDimensionValueE())), paint);

                    paint.setColor(0xffffffff);

                    paint.setStrokeWidth(1 * AppPaths.getDimensionValueE());
                    canvas.drawCircle(segment.right - Math.round(5.0f * AppPaths.getDimensionValueE()), bottom, 1.3f * AppPaths.getDimensionValueE(), paint);
                    canvas.drawCircle(segment.right, bottom, 1.3f * AppPaths.getDimensionValueE(), paint);
                    canvas.drawCircle(segment.right + Math.round(5.0f * AppPaths.getDimensionValueE()), bottom, 1.3f * AppPaths.getDimensionValueE(), paint);

                    circles.add(new Pair(new Point(segment.right, bottom), highlight.item.getNote()));
                }
            }
            else if (highlight.item.getType() == 2)
            {
                // Wavy line: a zigzag from the row's left that steps 2w to the right per point,
                // alternating between the line and w above it, where w is two scaled units. With
                // left 100, right 120 and w 4, the points are (100, y), (108, y - 4), (116, y).
                // The moveTo sits one density unit above y, so the first stroke slopes.
                paint.setStyle(Paint.Style.STROKE);

                Path wavepath = new Path();
                wavepath.moveTo(segment.left, bottom);

                bottom += Math.round(AppPaths.getDimensionValueE());
                int w = Math.round(AppPaths.scaleDimension(2.0f));
                int idx = 0;

                for (int x = segment.left; x < segment.right; x += w * 2)
                {
                    if ((idx++ % 2) == 0)
                    {
                        wavepath.lineTo(x, bottom);
                    }
                    else
                    {
                        wavepath.lineTo(x, bottom - w);
                    }
                }

                canvas.drawPath(wavepath, paint);
            }
            else if (highlight.item.getType() == 4)
            {
                // Highlight: the row's layout top and bottom in canvas y, padded by 2 density
                // units on every side and filled at alpha 100 so the text shows through.
                int top = segment.cellRect.top;
                top += highlight.line.getEndDelay();
                top -= highlight.line.getCropTop();
                top += offset;

                int b = 2;

                paint.setColor(c);
                paint.setAlpha(100);

                canvas.drawRect(new RectF(
                        segment.left - b * AppPaths.getDimensionValueE(),
                        top - b * AppPaths.getDimensionValueE(),
                        segment.right + b * AppPaths.getDimensionValueE(),
                        bottom + b * AppPaths.getDimensionValueE()), paint);
            }
        }

    }

    /**
     * Fills each selection row between its left and right, fills the gap between consecutive rows
     * using the upper row's span, then draws both handles. Does nothing while mode is 1.
     */
    public final void drawSelection(Canvas canvas)
    {
        if (mode == 1)
        {
            return;
        }

        if (CollectionUtil.isNotEmpty(segments))
        {
            Segment last = null;

            for (Segment segment : segments)
            {
                canvas.drawRect(new Rect(segment.left, segment.bounds.top, segment.right,
                        segment.bounds.bottom), fillPaint);

                if (last != null)
                {
                    // Rect.isEmpty is true when the rows touch or overlap, so only a real gap is
                    // filled.
                    Rect delta = new Rect(last.left, last.bounds.bottom, last.right,
                            segment.bounds.top);

                    if (!delta.isEmpty())
                    {
                        canvas.drawRect(delta, fillPaint);
                    }
                }

                last = segment;
            }
        }

        if (startMarker != null && endMarker != null)
        {
            startMarker.draw(canvas);
            endMarker.draw(canvas);
        }
    }


    /**
     * Returns a new Segment for the row of text at canvas y, or null when y falls in no task or
     * the task has no layout rows. Mode 3 wants a row containing y, mode 1 its upper half and mode
     * 2 its lower half; when no row matches, the row whose top or bottom is nearest to y is used.
     * The bounds are padded sideways by 15% of the row height, up to 6 density units, and up and
     * down by 25%, up to 12 units.
     */
    public final Segment findSegment(int y, int mode)
    {
        RenderTask line = null;
        int offset = 0;
        for (RenderTask task : lines)
        {
            // The task range tested uses the task's full height minus its crop, while the offset
            // added below is clipped to the canvas.
            int _y = (task.getHeight() - task.getCropTop());

            // Picks the first task whose range holds y. A negative y is accepted while its
            // magnitude is below the task's getCropTop().
            if ((y >= offset && y <= offset + _y) || (y < 0 && Math.abs(y) < task.getCropTop()))
            {
                line = task;
                break;
            }

            int drawHeight = canvasHeight - offset;
            int temp = task.getHeight();
            if (temp - task.getCropTop() > drawHeight)
            {
                temp = task.getCropTop() + drawHeight;
            }

            offset += temp - task.getCropTop();
        }

        if (line == null)
        {
            return null;
        }

        PageLayout result = line.getResult();
        if (result == null)
        {
            return null;
        }

        // From here on, lines is the task's row list, shadowing the field.
        List lines = result.getLines();
        if (CollectionUtil.isEmpty(lines))
        {
            return null;
        }

        // the line hit by y, or else the nearest one
        LayoutBounds layoutBounds = null;
        int nearY = Integer.MAX_VALUE;

        for (Iterator iterator = lines.iterator(); iterator.hasNext(); )
        {
            LayoutBounds _line = (LayoutBounds) iterator.next();
            Rect rect = _line.getBounds();
            int top = rect.top;
            int bottom = rect.bottom;
            top += line.getEndDelay();
            top -= line.getCropTop();
            top += offset;

            bottom += line.getEndDelay();
            bottom -= line.getCropTop();
            bottom += offset;
            int a = y - top;
            int b = y - bottom;

            // A row replaces the current nearest one when either of its edges is closer to y than
            // the best distance so far.
            if (nearY > Math.abs(a) || nearY > Math.abs(b))
            {
                nearY = Math.abs(a) < Math.abs(b) ? Math.abs(a) : Math.abs(b);
                layoutBounds = _line;
            }

            int middle = (top + bottom) / 2;
            if ((mode == 3 && (y >= top && y <= bottom))
                    || (mode == 1 && (y >= top && y < middle))
                    || (mode == 2 && (y >= middle && y <= bottom)))
            {
                layoutBounds = _line;

                break;
            }
        }

        // Layout rects become canvas y by adding this shift, which is stored in the segment as
        // offset.
        Rect cell = layoutBounds.getBounds();
        int shift = line.getEndDelay() - line.getCropTop() + offset;


        int t = cell.top + shift;
        int b = cell.bottom + shift;
        int h = b - t;

        // With a row 40 high at density 3, space is 6 and space2 is 10.
        int space = (int) (h * 0.15);
        if (space > 6 * AppPaths.getDimensionValueE())
        {
            space = (int) (6 * AppPaths.getDimensionValueE());
        }

        int t1 = cell.left - space;
        int right = cell.right + space;

        int space2 = (int) (h * 0.25);

        if (space2 > 12 * AppPaths.getDimensionValueE())
        {
            space2 = (int) (12 * AppPaths.getDimensionValueE());
        }

        // find the proximal line
        LayoutBounds preLine = null;
        LayoutBounds nextLine = null;
        int h1 = Integer.MAX_VALUE;
        int h2 = Integer.MAX_VALUE;

        // Nearest non-empty rows above and below, compared by the gap from their bottom to this
        // row's top and from their top to this row's bottom; rows without char boxes are skipped.
        for (int i = 0; i < lines.size(); i++)
        {
            if (layoutBounds == lines.get(i))
            {
                continue;
            }

            if (CollectionUtil.isEmpty(((LayoutBounds) lines.get(i)).getLines()))
            {
                continue;
            }

            int _t = ((LayoutBounds) lines.get(i)).getBounds().bottom + shift;
            if (_t < t)
            {
                if ((t - _t) < h1)
                {
                    preLine = (LayoutBounds) lines.get(i);
                    h1 = t - _t;
                }
            }

            _t = ((LayoutBounds) lines.get(i)).getBounds().top + shift;
            if (_t > b)
            {
                if ((_t - b) < h2)
                {
                    nextLine = (LayoutBounds) lines.get(i);
                    h2 = _t - b;
                }
            }
        }

        // Vertical padding stops at the middle of the gap to the neighbour row. With t at 100,
        // space2 at 10 and the row above ending at 86, the middle is 93, so the top becomes 94
        // instead of 90.
        int _t = t - space2;
        if (preLine != null && CollectionUtil.isNotEmpty(preLine.getLines()))
        {
            int prevBottom = preLine.getBounds().bottom + shift;
            int middle = prevBottom + (t - prevBottom) / 2;

            if (_t < middle)
            {
                _t = middle + 1;
            }
        }

        int _b = b + space2;
        if (nextLine != null && CollectionUtil.isNotEmpty(nextLine.getLines()))
        {
            int middle = b + (nextLine.getBounds().top + shift - b) / 2;

            if (_b > middle)
            {
                _b = middle - 1;
            }
        }

        Segment segment = new Segment();
        segment.bounds = new Rect(t1, _t, right, _b);
        segment.left = t1;
        segment.right = right;
        segment.cell = layoutBounds;
        // Rows more than twice the line height are flagged wide for dragMarker.
        segment.wide = h <= result.getLineHeight() * 2 ? false : true;
        segment.offset = shift;
        segment.prevCell = preLine;
        segment.nextCell = nextLine;
        segment.line = line;
        segment.cellRect = cell;

        return segment;
    }

    /**
     * Builds full-width segments for the rows strictly between two rows. It takes every row of the
     * task holding the start row's centre whose shifted top is below that centre and whose shifted
     * bottom is above the end row's centre. Padding and neighbour limits are computed as in
     * findSegment. Returns null when no task holds the start centre, and an empty list when no row
     * lies between.
     */
    public final List buildBridge(Segment startSegment, Segment endSegment)
    {
        int startSegY = startSegment.getCenterY();

        RenderTask line = null;
        int offset = 0;
        // Same task lookup as findSegment; only rows of the task found here are considered.
        for (RenderTask task : lines)
        {
            int y = task.getHeight() - task.getCropTop();

            if ((startSegY >= offset && startSegY <= offset + y) || (startSegY < 0 && Math
                    .abs(startSegY) < task.getCropTop()))
            {
                line = task;
                break;
            }

            int drawHeight = canvasHeight - offset;
            int temp = task.getHeight();

            if (temp - task.getCropTop() > drawHeight)
            {
                temp = task.getCropTop() + drawHeight;
            }

            offset += temp - task.getCropTop();
        }

        if (line == null)
        {
            return null;
        }

        // Local list, shadowing the field segments.
        List segments = new ArrayList();

        PageLayout result = line.getResult();
        List lines = result.getLines();
        int shift = line.getEndDelay() - line.getCropTop() + offset;

        for (Iterator iterator = lines.iterator(); iterator.hasNext(); )
        {
            LayoutBounds lineRect = (LayoutBounds) iterator.next();

            Rect cell = lineRect.getBounds();
            int t = cell.top + shift;
            int b = cell.bottom + shift;

            if (t > startSegment.getCenterY() && b < endSegment.getCenterY())
            {
                int h = b - t;
                int space = (int) (h * 0.15);
                if (space > 6 * AppPaths.getDimensionValueE())
                {
                    space = (int) (6 * AppPaths.getDimensionValueE());
                }

                int t1 = cell.left - space;
                int right = cell.right + space;

                int space2 = (int) (h * 0.25);

                if (space2 > 12 * AppPaths.getDimensionValueE())
                {
                    space2 = (int) (12 * AppPaths.getDimensionValueE());
                }

                // find the proximal line
                LayoutBounds preLine = null;
                LayoutBounds nextLine = null;
                int h1 = Integer.MAX_VALUE;
                int h2 = Integer.MAX_VALUE;

                for (int i = 0; i < lines.size(); i++)
                {
                    if (lineRect == lines.get(i))
                    {
                        continue;
                    }

                    if (lines.get(i) == null)
                    {
                        continue;
                    }

                    if (CollectionUtil.isEmpty(((LayoutBounds) lines.get(i)).getLines()))
                    {
                        continue;
                    }

                    int _t = ((LayoutBounds) lines.get(i)).getBounds().bottom + shift;
                    if (_t < t)
                    {
                        if ((t - _t) < h1)
                        {
                            preLine = (LayoutBounds) lines.get(i);
                            h1 = t - _t;
                        }
                    }

                    _t = ((LayoutBounds) lines.get(i)).getBounds().top + shift;
                    if (_t > b)
                    {
                        if ((_t - b) < h2)
                        {
                            nextLine = (LayoutBounds) lines.get(i);
                            h2 = _t - b;
                        }
                    }
                }

                int _t = t - space2;
                if (preLine != null && CollectionUtil.isNotEmpty(preLine.getLines()))
                {
                    int prevBottom = preLine.getBounds().bottom + shift;
                    int middle = prevBottom + (t - prevBottom) / 2;

                    if (_t < middle)
                    {
                        _t = middle + 1;
                    }
                }

                int _b = b + space2;
                if (nextLine != null && CollectionUtil.isNotEmpty(nextLine.getLines()))
                {
                    int middle = b + (nextLine.getBounds().top + shift - b) / 2;

                    if (_b > middle)
                    {
                        _b = middle - 1;
                    }
                }

                Segment segment = new Segment();
                segment.bounds = new Rect(t1, _t, right, _b);
                segment.cell = lineRect;
                segment.prevCell = preLine;
                segment.nextCell = nextLine;
                segment.offset = shift;
                // Same wide rule as in findSegment, written the other way round.
                segment.wide = h > result.getLineHeight() * 2 ? true : false;

                segment.left = t1;
                segment.right = right;
                segment.line = line;
                segment.cellRect = cell;

                segments.add(segment);

            }

        }

        return segments;
    }

    /**
     * Stores the note and ends the session, which saves the mark.
     */
    public void confirm(String label)
    {
        this.label = label;
        onClose();
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public Annotation getCurrentItem()
    {
        return currentItem;
    }

    /** Drops the selection and the cached marks without saving, before the pages are typeset again. */
    public void reset()
    {
        mode = 1;
        segments.clear();
        startMarker = null;
        endMarker = null;
        touchY = 0;
        touchX = 0;
        dirty = false;
        activeMarker = null;
        currentItem = null;
        selected = null;
        lines = null;
        linesByKey.clear();
    }

    /**
     * Ends the selection: turns the current rows into line rects, clears the handles and drag
     * state, and returns to viewing. For a mark being created or edited, its points are replaced
     * by the new rects and its sync time is set to 0. It is then appended to its page's cached
     * list and saved, except that a thought mark with no label is neither added nor saved. Either
     * way, currentItem and selected end up null.
     */
    @Override
    public void onClose()
    {
        mode = 1;

        // Must run before segments is cleared, because it reads the rows.
        List rects = computeRects();
        segments.clear();
        startMarker = null;
        endMarker = null;

        touchY = 0;
        touchX = 0;
        dirty = false;
        activeMarker = null;

        if (currentItem == null)
        {
            selected = null;
            return;
        }

        // Stored text is cleared when the mark had no points, when the new rects differ in count
        // from the old ones, or when any old rect has no equal among the new ones; with no new
        // rects the old text is kept. For example, three old rects against three new ones with
        // only two equal ones clear the text.
        List all = currentItem.getPoints();
        if (CollectionUtil.isEmpty(all))
        {
            currentItem.setText(null);
        }
        else
        {

            if (CollectionUtil.isNotEmpty(rects))
            {
                if (rects.size() == all.size())
                {
                    int _d = 0;

                    for (int t = 0; t < all.size(); t++)
                    {
                        for (int k = 0; k < rects.size(); k++)
                        {
                            if (((Rect) all.get(t)).equals((Rect) rects.get(k)))
                            {
                                _d++;
                                break;
                            }
                        }
                    }

                    if (_d != all.size())
                    {
                        currentItem.setText(null);
                    }
                }
                else
                {
                    currentItem.setText(null);
                }
            }

        }

        currentItem.setPoints(rects);

        int m = currentItem.getIndex();
        List items = (List) linesByKey.get(m);
        if (items == null)
        {
            items = new ArrayList();
        }

        // Marks the item as changed since the last sync.
        currentItem.setSyncTime(0L);
        if (currentItem.getType() == 3)
        {
            if (!StringUtils.isEmpty(label))
            {
                currentItem.setNote(label);
                items.add(currentItem);
                linesByKey.put(m, items);

                pageModel.saveMarksAsync(m, items);
            }
        }
        else
        {
            items.add(currentItem);
            linesByKey.put(m, items);

            pageModel.saveMarksAsync(m, items);
        }


        selected = null;
        currentItem = null;
    }

    /**
     * Turns the selection rows into line rects in column space, or returns null when nothing is
     * selected. A single row keeps every box that overlaps [left, right) and trims the boxes cut
     * by either edge. Across rows, the start row keeps boxes from its left on, bridge rows keep
     * every box, and the end row keeps boxes before its right.
     */
    public List computeRects()
    {
        if (CollectionUtil.isEmpty(segments))
        {
            return null;
        }

        List rects = new ArrayList();

        // Works on a copy so that popping the first and last rows leaves the selection intact;
        // what remains are the bridge rows.
        LinkedList segs = new LinkedList(segments);

        Segment start = (Segment) segs.pop();

        Segment end = null;

        if (!segs.isEmpty())
        {
            end = (Segment) segs.removeLast();
        }

        if (end == null)
        {
            for (Iterator iterator = start.cell.getLines().iterator(); iterator.hasNext(); )
            {
                CharBox box = (CharBox) iterator.next();

                Rect char1 = box.getCharRect();
                // Boxes wholly left of the span, or starting at or after its right end, are
                // dropped.
                if (char1.right < start.left || char1.left >= start.right)
                {
                    continue;
                }

                Rect _line = new Rect(box.getLineRect());

                // A box cut by the left edge loses the cut part, converted from canvas x to line
                // rect x by dividing by the height ratio. With char rect left 500 and height 40,
                // line rect height 20 and a left edge at 540, the line rect's left moves in by 20.
                if (char1.left < start.left && char1.right > start.left)
                {
                    Rect _char = char1;
                    int _delta = start.left - _char.left;
                    float scale = (float) char1.height() / box.getLineRect().height();

                    _line.left += (int) (_delta / scale);
                }

                // A box cut by the right edge is trimmed from its right the same way.
                if (char1.left < start.right && char1.right > start.right)
                {
                    Rect _char = char1;
                    int _delta = _char.right - start.right;
                    float scale = (float) char1.height() / box.getLineRect().height();

                    _line.right -= (int) (_delta / scale);

                }

                // Trimming can leave a zero-width rect; those are dropped.
                if (!_line.isEmpty())
                {
                    rects.add(_line);
                }
            }
        }
        else
        {
            for (Iterator iterator = start.cell.getLines().iterator(); iterator.hasNext(); )
            {
                CharBox box = (CharBox) iterator.next();

                Rect char1 = box.getCharRect();
                if (char1.right < start.left)
                {
                    continue;
                }

                Rect _line = new Rect(box.getLineRect());

                if (char1.left < start.left && char1.right > start.left)
                {
                    Rect _char = char1;
                    int _delta = start.left - _char.left;
                    float scale = (float) char1.height() / box.getLineRect().height();

                    _line.left += (int) (_delta / scale);
                }

                if (!_line.isEmpty())
                {
                    rects.add(_line);
                }

            }

            // Bridge rows are taken whole.
            Iterator iterator = segs.iterator();
            while (iterator.hasNext())
            {
                Segment seg = (Segment) iterator.next();
                Iterator iterator1 = seg.cell.getLines().iterator();
                while (iterator1.hasNext())
                {
                    CharBox box = (CharBox) iterator1.next();

                    rects.add(box.getLineRect());
                }
            }

            // End row: boxes starting at or after the right edge are dropped, and a box crossing
            // it is trimmed.
            iterator = end.cell.getLines().iterator();
            while (iterator.hasNext())
            {
                CharBox box = (CharBox) iterator.next();

                Rect char1 = box.getCharRect();
                if (char1.left >= end.right)
                {
                    continue;
                }

                Rect _line = new Rect(box.getLineRect());

                if (char1.left < end.right && char1.right > end.right)
                {
                    Rect _char = char1;
                    int _delta = _char.right - end.right;
                    float scale = (float) char1.height() / box.getLineRect().height();

                    _line.right -= (int) (_delta / scale);
                }

                if (!_line.isEmpty())
                {
                    rects.add(_line);
                }
            }
        }

        return rects;
    }

    /**
     * The last selection row's layout rect moved to canvas y by its offset, with x unchanged; null
     * when nothing is selected.
     */
    public Rect getLastRect()
    {
        if (CollectionUtil.isEmpty(segments))
        {
            return null;
        }

        Segment segment = segments.getLast();
        Rect rect = new Rect(segment.cellRect);

        rect.top += segment.offset;
        rect.bottom += segment.offset;

        return rect;
    }

    /**
     * Last char box on the last selection row, or null when nothing is selected.
     */
    public CharBox getLastCell()
    {
        if (CollectionUtil.isEmpty(segments))
        {
            return null;
        }

        return (CharBox) segments.getLast().cell.getLines().get(
                segments.getLast().cell.getLines().size() - 1);
    }

    /**
     * Page index of the first selection row's task, or -1 when nothing is selected.
     */
    public int getFirstLineKey()
    {
        if (CollectionUtil.isEmpty(segments))
        {
            return -1;
        }

        return segments.getFirst().line.getPageIndex();
    }

    /**
     * Canvas y of the start and end handle dots, or null outside a selection.
     */
    public int[] getMarkerY()
    {
        if (startMarker == null || endMarker == null)
        {
            return null;
        }

        int ySt = startMarker.getAnchor().y;
        int yEn = endMarker.getAnchor().y;

        return new int[]{ySt, yEn};
    }

    /**
     * Returns the first recorded thought badge, as a (Point, note) pair, whose point lies within
     * 10 density units of the touch in both x and y; returns null if there is none.
     */
    public Pair findCircleAt(int x, int y)
    {
        if (CollectionUtil.isEmpty(circles))
        {
            return null;
        }

        int radius = (int) (10 * AppPaths.getDimensionValueE());
        for (int i = 0; i < circles.size(); i++)
        {
            Point p = (Point) ((Pair) circles.get(i)).getFirst();
            if (x >= (p.x - radius) && x <= (p.x + radius))
            {
                if (y >= (p.y - radius) && y <= (p.y + radius))
                {
                    return (Pair) circles.get(i);
                }
            }
        }

        return null;
    }

    /**
     * Offers a new attachment at a tapped row. The tap must hit a row and lie in the middle half
     * of the screen width; for rows taller than 60% of the width, it must also lie within 30% of
     * the width from the row centre. The row must hold exactly one char box, whose line rect's
     * top-left matches a rect in a column of type 1. The result carries a copy of the book data,
     * the page index, and the line rect as left, top, width and height.
     */
    public AnnotationHit createItem(int x, int y)
    {
        Segment selectedSeg = findSegment(y, 3);

        if (selectedSeg == null)
        {
            return null;
        }

        int width = AppPaths.getScreenWidth();
        // With a screen width of 1000, only taps with x from 250 to 750 are accepted.
        int threshold = (int) (width * 0.25);

        if (x < threshold || x > width - threshold)
        {
            return null;
        }

        int thre2 = (int) (width * 0.6);
        if (selectedSeg.bounds.height() > thre2)
        {
            int c = selectedSeg.bounds.centerY();

            if (y > c + thre2 / 2 || y < c - thre2 / 2)
            {
                return null;
            }

        }

        // Rows with more than one box are rejected here; rows with none are rejected below.
        if (selectedSeg.cell != null && selectedSeg.cell.getLines().size() > 1)
        {
            return null;
        }

        PageLayout result = selectedSeg.line.getResult();
        if (result == null)
        {
            return null;
        }

        if (selectedSeg.cell == null || CollectionUtil.isEmpty(selectedSeg.cell.getLines()))
        {
            return null;
        }

        List lines = selectedSeg.cell.getLines();
        Rect lineRect = ((CharBox) lines.get(0)).getLineRect();

        List regions = result.getColumns();
        if (CollectionUtil.isEmpty(regions))
        {
            return null;
        }

        int index = -1;
        // Index of the first column holding a rect with the line rect's top and left; the type
        // test below is made on that column.
        for (int i = 0; i < regions.size(); i++)
        {
            List rects = ((TextRegion) regions.get(i)).getRects();
            for (Iterator iterator = rects.iterator(); iterator.hasNext(); )
            {
                Rect rect = (Rect) iterator.next();
                if (lineRect.top == rect.top && lineRect.left == rect.left)
                {
                    index = i;
                    break;
                }
            }

            if (index != -1)
            {
                break;
            }
        }

        if (index == -1)
        {
            return null;
        }

        List columns = result.getColumns();
        if (CollectionUtil.isNotEmpty(columns))
        {
            if (index < columns.size())
            {
                TextRegion region = (TextRegion) columns.get(index);
                if (region.getType() == 1)
                {
                    AnnotationHit annotationHit = new AnnotationHit();
                    annotationHit.setBookData(pageModel.copy());
                    annotationHit.setPageIndex(selectedSeg.line.getPageIndex());

                    annotationHit.setBounds(lineRect.left, lineRect.top, lineRect.width(),
                            lineRect.height());

                    return annotationHit;
                }
            }
        }

        return null;
    }

    /**
     * True between a drag that changed the selection and the next finishDrag.
     */
    public boolean isDirty()
    {
        return dirty;
    }


}
