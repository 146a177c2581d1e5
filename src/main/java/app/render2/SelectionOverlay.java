/*
 * Draws a text-selection overlay over rendered book pages and turns the selection into stored
 * annotations. Touch input runs through selectAt, which opens a selection on the tapped line or
 * reopens an existing annotation there. pickHandle then chooses the start or end handle near the
 * finger, moveHandle moves it across line segments, and finishDrag snaps it to text. onClose
 * collects the covered line rectangles and saves the annotation into its page's list.
 * findSegmentAt and bridgeSegments map view Y values onto the page layout held in layout, and
 * buildHighlight rebuilds the same segments from an annotation's stored corners. drawLayout has to
 * run before the touch methods, because it sets layout, refills cacheByPage and clears dots.
 */
package app.render2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import app.note.GeometryUtils;
import app.util.CollectionUtil;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The overridden callbacks (underline, wavy line, highlight, thought, delete, close) all act on
 * the current selection held by this overlay.
 */
public class SelectionOverlay extends ListenerAdapter{
    public BookData document;
    /**
     * setMode discards the selection only when this value changes; setDocument assigns it without
     * any reset.
     */
    public int mode;
    public boolean singleMode = false;
    public final int inset  = 8;
    public final int spacing  = 15;
    // 选区绘制颜色
    public Paint highlightPaint = new Paint();
    // 选区连接处Handle绘制颜色
    public Paint handlePaint = new Paint();
    /**
     * Note markers drawn at the end of type 3 annotations, each paired with its note text. The
     * points are stored without subtracting the horizontal offset used for drawing. drawLayout
     * clears the list every frame, and findDotAt searches it.
     */
    public List<Pair<Point,String>> dots = new ArrayList<>();
    /**
     * Set only by drawLayout. findSegmentAt returns null while it is unset, but findPage and
     * bridgeSegments dereference it directly.
     */
    public PageBitmap layout;
    /**
     * One selectable line block in view coordinates. bounds is the line's box widened sideways and
     * stretched vertically, but kept from reaching past the halfway point to its neighbour lines.
     * left and right hold the part of bounds that is currently selected. lineRect keeps the raw
     * page-space box, and offset converts page Y into view Y.
     */
    public class Segment {
        public LayoutBounds line;
        public LayoutBounds above;
        public LayoutBounds below;
        public Rect bounds;
        public Rect lineRect;
        public boolean tall = false;
        /**
         * -1 means the middle has not been computed yet. getMidY caches it on first use, so a
         * later change to bounds does not move it.
         */
        public int cachedMidY = -1;
        public int offset;
        public PageSegment page;
        public int pageIndex;
        public int left = 0;
        public int right = 0;
        /**
         * Segments are rebuilt on every lookup, so callers treat equal middle Y values as "same
         * line". Example: top 100 and height 41 give 100 + 20 = 120.
         */
        public int getMidY() {
            if (cachedMidY == -1) {
                cachedMidY = bounds.top + bounds.height()/2;
            }
            return cachedMidY;
        }
    }
    /**
     * Pairs an annotation with the on-screen segments it covers, as built by buildHighlight.
     */
    public class Highlight {
        public List<Segment> segments;
        public Annotation selection;
    }
    /**
     * Annotation lists keyed by page index, refilled from document.getMarks on every drawLayout.
     * onClose appends currentSelection to its page's list and hands that list to saveMarksAsync.
     */
    public Map<Integer, List<Annotation>> cacheByPage = new HashMap<>();
    public int state =  1;// 1 未选中 2 已选中
    /**
     * The selection's segments from top to bottom. There is a single entry when both handles sit
     * on one line; otherwise it holds the first line, the bridged middle lines, then the last
     * line.
     */
    public LinkedList<Segment> segments = new LinkedList<>();
    public Annotation currentSelection = null;
    public String text;
    /**
     * Set by moveHandle after an accepted move and consumed by finishDrag, so a tap without
     * dragging does not re-snap the handles.
     */
    public boolean selectionReady = false;
    /**
     * position is the handle's X in view coordinates and segment is the line it sits on.
     * anchorRect is the column rectangle it snapped to; only snapHandle sets it, and it supplies
     * the annotation's corners.
     */
    public abstract class Handle {
        public int position = 0; // 手柄的X坐标
        public Segment segment = null;
        public Rect anchorRect = null;
    }
    public class StartHandle extends Handle {
        /**
         * Draws a stick whose width is 4 scaled units, ending at position, from 15 units above the
         * segment top down to its bottom, with an 8-unit knob at the top. With a scale of 2 the
         * stick spans position-8 to position and rises 30 pixels above the line.
         */
        public void drawHandle(Canvas canvas) {
            int stickW = (int)(AppPaths.getDimensionValueE() * 4);
            Rect stickRect = new Rect(position - stickW, (int)(segment.bounds.top-15*AppPaths.getDimensionValueE()),
                    position, segment.bounds.bottom);

            canvas.drawRect(stickRect, handlePaint);

            canvas.drawCircle(position-stickW/2, (int)(segment.bounds.top-15*AppPaths.getDimensionValueE()),
                    8 * AppPaths.getDimensionValueE(), handlePaint);
        }
        /**
         * Returns the knob centre. pickHandle measures touch distance to this point and
         * getHandleYs reports its Y.
         */
        public Point getAnchorPoint() {
            int stickW = (int)(AppPaths.getDimensionValueE() * 4);
            return new Point((int)(position-0.5*stickW), (int)(segment.bounds.top-15*AppPaths.getDimensionValueE()));
        }
    }
    public class EndHandle extends Handle {
        /**
         * Mirror image of the start handle: the stick lies to the right of position and extends 15
         * units below the segment bottom, where the knob sits.
         */
        public void drawHandle(Canvas canvas) {
            int stickW = (int)(AppPaths.getDimensionValueE() * 4);
            Rect stickRect = new Rect(position, segment.bounds.top,
                    position + stickW, (int)(segment.bounds.bottom+15*AppPaths.getDimensionValueE())
            );
            canvas.drawRect(stickRect, handlePaint);
            canvas.drawCircle(position+stickW/2, (int)(segment.bounds.bottom+15*AppPaths.getDimensionValueE()),
                    8 * AppPaths.getDimensionValueE(), handlePaint);
        }
        /**
         * Knob centre below the line, used for hit testing in the same way as the start handle's
         * anchor.
         */
        public Point getAnchorPoint() {
            int stickW = (int)(AppPaths.getDimensionValueE() * 4);
            return new Point(position+stickW/2, (int)(segment.bounds.bottom+15*AppPaths.getDimensionValueE()));
        }
    }
    public StartHandle startHandle;
    public EndHandle endHandle;
    // 选区拖动时，拖拽点
    public Handle dragTarget;
    /**
     * X of the last accepted touch; moveHandle adds each new X difference to the handle position
     * and then updates this.
     */
    public int dragX;
    /**
     * Y where the handle last changed line. dy in moveHandle is measured from here, so it builds
     * up while the handle stays on one line.
     */
    public int dragY;
    /**
     * Highlight rebuilt from currentSelection. drawLayout draws it without a horizontal shift
     * while state is 2.
     */
    public Highlight selectionGroup = null;
    /**
     * Linear search of the visible pages by page index; returns null when that page is not in the
     * current layout.
     */
    public final PageSegment findPage(int index) {
        List<PageSegment> segs = layout.getSegments();
        for (int i = 0; i < segs.size(); i++) {
            if (segs.get(i).getIndex() == index) {
                return segs.get(i);
            }
        }
        return null;
    }
    /**
     * Snaps a handle onto text. If its X lies outside the segment bounds, it jumps to the line's
     * start or end edge. Otherwise it finds the character under X and converts X into the
     * column-rectangle space through the height ratio. It then moves onto the left or right edge
     * of the column rectangle found there. Either way anchorRect and the segment's left or right
     * are updated.
     */
    public final void snapHandle(Handle handle) {
        // This local shadows the layout field and holds the handle's page layout, whose columns
        // supply the candidate rectangles.
        PageLayout layout = findPage(handle.segment.pageIndex).getPageInfo();
        int hx = handle.position;
        if (hx <= handle.segment.bounds.left || hx >= handle.segment.bounds.right) {
            // 超出段落范围时吸附到行首或行尾
            if (CollectionUtil.isEmpty(handle.segment.line.getLines())) {
                return;
            }
            Rect start = handle.segment.line.getLines().get(0).getLineRect();
            Rect end = handle.segment.line.getLines().get(handle.segment.line.getLines().size()-1).getLineRect();
            for (TextRegion r : layout.getColumns()) {
                for (Rect b:r.getRects()) {
                    // Rectangles are tested in column order, and the first one passing either test
                    // wins. The top-left test against the first line's rectangle applies only to a
                    // start handle. The top-right test against the last line's rectangle is tried
                    // for any handle.
                    if (handle instanceof StartHandle && b.left == start.left && b.top == start.top) {
                        handle.anchorRect = b;
                        handle.segment.left = handle.position = handle.segment.bounds.left;
                        return;
                    } else if (b.right == end.right && b.top == end.top) {
                        handle.anchorRect = b;
                        handle.segment.right = handle.position = handle.segment.bounds.right;
                        return;
                    }
                }
            }
        } else {
            // For a start handle the test interval runs from the previous character's right edge
            // to this one's right edge, so the gap before a character belongs to it. For an end
            // handle it runs from this character's left edge to the next one's left edge, and the
            // last character reaches right+1.
            int cxStart=-1;
            int cxEnd = -1;
            for (int i = 0;i < handle.segment.line.getLines().size();i++) {
                CharBox lineChar = (CharBox)handle.segment.line.getLines().get(i);
                Rect charr = lineChar.getCharRect();
                Rect lined = lineChar.getLineRect();
                // Converts from character space to line-rectangle space. Example: a character 30
                // high over a line rectangle 20 high gives ratio 1.5. A handle 10 pixels right of
                // the character's left edge then maps to lined.left + 6.67, rounded to 7.
                float ratio = charr.height() / (float)lined.height();
                int pos = hx - charr.left;
                int lx = Math.round(lined.left + pos/ratio);
                if (handle instanceof StartHandle) {
                    cxStart = cxStart == -1?charr.left:cxStart;
                    cxEnd = charr.right;
                } else {
                    cxStart = charr.left;
                    cxEnd = i < (handle.segment.line.getLines().size() - 1)?((CharBox)handle.segment.line.getLines().get(i+1)).getCharRect().left:charr.right+1;
                }

                if (hx >= cxStart && hx < cxEnd) {
                    boolean found = false;
                    for (TextRegion r : layout.getColumns()) {
                        for (int j = 0; j< r.getRects().size() ;j++) {
                            Rect b = r.getRects().get(j);
                            int bStart = b.left;
                            // The next rectangle's left edge ends this one, so gaps belong to the
                            // rectangle before them. The last rectangle is widened by one
                            // rounded-up scale unit.
                            int bEnd = j<r.getRects().size()-1?r.getRects().get(j+1).left:
                                    (int)(b.right+ Math.ceil(AppPaths.getDimensionValueE()));
                            if (b.top == lined.top && lx >= bStart && lx < bEnd) {
                                // Distance in line space to the chosen edge, scaled back into view
                                // pixels. Example: b.left 100, lx 107, ratio 1.5 gives offset -7,
                                // and the position moves by (int)-10.5 = -10.
                                int offset = (handle instanceof StartHandle?b.left:b.right) - lx;
                                handle.anchorRect = b;
                                handle.position = (int)(handle.position + offset * ratio);
                                if (handle instanceof StartHandle) {
                                    handle.segment.left = handle.position;
                                } else {
                                    handle.segment.right = handle.position;
                                }
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            break;
                        }
                    }
                    if (found) {
                        break;
                    }
                }
                // Moves the start handle's interval start to this character's right edge before
                // the next character is tested.
                if (handle instanceof StartHandle) {
                    cxStart = charr.right;
                }
            }
        }
    }
    public SelectionOverlay() {
        // The selection fill is a translucent version of the handle colour, so text under it stays
        // visible.
        highlightPaint.setColor(0x400066E6);
        handlePaint.setColor(0xFF0066E6);
        handlePaint.setStyle(Paint.Style.FILL);
    }
    // 按颜色和类型生成当前选区的标注
    private void rebuildSelection(int color, int type) {
        if (startHandle == null || endHandle == null) {
            return;
        }
        syncSegmentBounds();
        if (startHandle.anchorRect == null || endHandle.anchorRect == null) {
            return;
        }
        if (currentSelection == null) currentSelection = new Annotation();
        currentSelection.setColor(color);
        currentSelection.setType(type);
        currentSelection.setLeft(startHandle.anchorRect.left);
        currentSelection.setTop(startHandle.anchorRect.top);
        currentSelection.setRight(endHandle.anchorRect.right);
        // The bottom field receives the end rectangle's top; buildHighlight matches getBottom
        // against item.top, so the two must stay in step.
        currentSelection.setBottom(endHandle.anchorRect.top);
        currentSelection.setIndex(startHandle.segment.pageIndex);

        // selectionGroup is rebuilt so the new colour and type are drawn at once.
        selectionGroup = buildHighlight(findPage(startHandle.segment.pageIndex), currentSelection);
    }
    /**
     * Snaps both handles and then copies the snapped edges onto every listed segment whose middle
     * Y matches the handle's line. This keeps the fill in step even when the list holds a
     * different Segment object for that line.
     */
    private void syncSegmentBounds() {
        snapHandle(startHandle);
        snapHandle(endHandle);

        for (Segment seg:segments) {
            if (seg.getMidY() == startHandle.segment.getMidY()) {
                seg.left = startHandle.segment.left;
            }
            if (seg.getMidY() == endHandle.segment.getMidY()) {
                seg.right = endHandle.segment.right;
            }
        }
    }
    /**
     * 绘制选区段落
     * @param canvas canvas
     */
    private void drawSelection(Canvas canvas) {
        // Each segment is filled from left to right over its bounds height. The vertical gap to
        // the next segment is filled with the previous segment's span, so the lines look joined.
        // Touching or overlapping segments give an empty gap rectangle, which is skipped.
        if (CollectionUtil.isNotEmpty(segments)) {
            Segment last = null;
            for (Segment s:segments) {
                Rect b = new Rect(s.left, s.bounds.top, s.right, s.bounds.bottom);
                canvas.drawRect(b, highlightPaint);
                if (last != null) {
                    b = new Rect(last.left, last.bounds.bottom, last.right, s.bounds.top);
                    if (!b.isEmpty()) {
                        canvas.drawRect(b, highlightPaint);
                    }
                }
                last = s;
            }
        }
        // Handles are drawn after the fills so they sit on top.
        if (startHandle != null && endHandle != null) {
            startHandle.drawHandle(canvas);
            endHandle.drawHandle(canvas);
        }
    }
    /**
     * 设置选取模式
     * @param mode 模式
     */
    public void setMode(int mode) {
        // A real mode change drops the selection and handles without saving, unlike onClose.
        if (this.mode == mode) return;
        this.mode = mode;
        this.segments.clear();
        startHandle = null;
        endHandle = null;
        dragY = 0;
        dragX = 0;
        selectionReady =  false;
        dragTarget = null;
        selectionGroup = null;
        currentSelection = null;
    }
    /**
     * 设置文档和选取模式
     * @param document 文档
     * @param mode 模式
     */
    public void setDocument(BookData document, int mode) {
        this.document = document;
        this.mode = mode;
        // singleMode is true only for mode 1.
        singleMode = mode == 1;
    }
    public void setText(String text) {
        this.text = text;
    }
    /**
     * 设置想法文本并结束选区
     * @param text 文本
     */
    public void commitNote(String text) {
        // The note text is kept for onClose, which stores it only on type 3 annotations and skips
        // saving those when the text is empty.
        this.text = text;
        onClose();
    }
    /**
     * 确定是否拖动中
     * @param x x
     * @param y y
     */
    public void pickHandle(int x, int y) {
        // Takes the nearer handle, with ties going to the end handle, and grabs it only within d
        // scaled units of its knob. d is 25 in the middle of the screen, 40 in the 10–15% and
        // 85–90% bands, and 60 in the outer 10%. On a 1000-pixel screen, positions 50, 120 and 500
        // give 60, 40 and 25. A miss clears dragTarget so moveHandle ignores the drag.
        if (startHandle == null || endHandle == null) {
            return;
        }
        int sDis = GeometryUtils.distance(new Point(x,y), startHandle.getAnchorPoint());
        int eDis = GeometryUtils.distance(new Point(x,y), endHandle.getAnchorPoint());
        int w = AppPaths.getScreenWidth();
        if (sDis < eDis) {
            int d = 25;
            if (startHandle.position < w * 0.1 || startHandle.position > w * 0.90) {
                d = 60;
            } else if (startHandle.position < w * 0.15 || startHandle.position > w * 0.85) {
                d = 40;
            }
            if (sDis < AppPaths.getDimensionValueE()*d) {
                dragTarget = startHandle;
                dragX = x;
                dragY = y;
            } else {
                dragX = 0;
                dragY = 0;
                dragTarget = null;
            }
        } else {
            int d = 25;
            if (endHandle.position < w * 0.1 || endHandle.position >  w * 0.90) {
                d = 60;
            } else if (endHandle.position < w * 0.15 || endHandle.position > w * 0.85) {
                d = 40;
            }
            if (eDis < AppPaths.getDimensionValueE()*d) {
                dragTarget = endHandle;
                dragX = x;
                dragY = y;
            } else {
                dragX = 0;
                dragY = 0;
                dragTarget = null;
            }
        }
    }

    /**
     * 移动Handle
     * @param x x坐标
     * @param y y坐标
     */
    public void moveHandle(int x, int y) {
        // Picks the line for the dragged handle. It stays on its segment while the vertical travel
        // since the last line change is under 90% of the segment height, unless the segment is
        // tall. Otherwise findSegmentAt picks a line, using the lower half of a line when moving
        // down and the upper half when moving up. The new X, line order and minimum gap are then
        // checked before the selection segments are rebuilt.
        if (dragTarget == null) {
            return;
        }

        Segment startLine = null;
        Segment endLine = null;
        // Half of the document's render margin, scaled. A new X closer than this to either screen
        // edge is rejected.
        int delta = document.getRenderParams().getMargin()/2;
        int d = (int)AppPaths.scaleDimension(delta);
        int dy = y - dragY;

        if (dragTarget instanceof StartHandle) {
            // 向拖动反向拖动 Y小于最小行并且偏移明显
            if (startHandle.segment.above == null && dy < 0 && Math.abs(dy) > startHandle.segment.bounds.height() * 0.9) {
                return;
            } else if (!startHandle.segment.tall && dy > 0 && startHandle.segment.below != null &&
                    dy < startHandle.segment.bounds.height() * 0.9) {
                // 向下 范围内 保持当前段
                startLine = startHandle.segment;
            } else if (!startHandle.segment.tall && dy < 0 && startHandle.segment.above != null
                    && Math.abs(dy) < startHandle.segment.bounds.height() * 0.9) {
                // 向上 范围内 保持当前段
                startLine = startHandle.segment;
            } else {
                startLine = findSegmentAt(y, dy > 0?2:1);
            }
            if (startLine == null) return;
            int nx = startHandle.position + (x - dragX);

            // Rejecting the move leaves dragX unchanged, so the next event measures its X
            // difference from the last accepted point.
            if (nx <d || nx > AppPaths.getScreenWidth() - d) {
                return;
            }
            // The start may not move onto a line below the end handle's line.
            if (startLine.getMidY() > endHandle.segment.getMidY()) {
                // 不移动反向位置
                return;
            }
            // On a shared line the handles must stay at least 30 scaled units apart. With a scale
            // of 3 that is 90 pixels, which keeps the span from collapsing or crossing.
            if (startLine.getMidY() == endHandle.segment.getMidY() && Math.abs(endHandle.position - nx) < (AppPaths.getDimensionValueE()*30)) {
                return;
            }
            dragX = x;
            // dragY resets only on a line change, so dy keeps building against the same line's
            // height.
            if (startHandle.segment.getMidY() != startLine.getMidY()) {
                dragY = y;
            }
            startHandle.segment = startLine;
            startHandle.position = nx;
            startLine.left = nx;
            endLine = endHandle.segment;
        } else {
            // 向拖动反向拖动 Y大于最小行并且偏移明显
            if (endHandle.segment.below == null && dy > endHandle.segment.bounds.height() * 0.9) {
                return;
            } else if (!endHandle.segment.tall && dy > 0 && endHandle.segment.below != null &&
                    dy < endHandle.segment.bounds.height() * 0.9) {
                // 向下 范围内 保持当前段
                endLine = endHandle.segment;
            } else if (!endHandle.segment.tall && dy < 0 && endHandle.segment.above != null &&
                    Math.abs(dy) < endHandle.segment.bounds.height() * 0.9) {
                // 向上 范围内 保持当前段
                endLine = endHandle.segment;
            } else {
                endLine = findSegmentAt(y, dy > 0?2:1);
            }
            if (endLine == null) return;
            int nx = endHandle.position + (x - dragX);
            if (nx < d || nx > AppPaths.getScreenWidth() - d) {
                return;
            }
            // The end may not move onto a line above the start handle's line.
            if (startHandle.segment.getMidY() > endLine.getMidY()) {
                // 不移动反向位置
                return;
            }
            if (startHandle.segment.getMidY() == endLine.getMidY() && Math.abs(startHandle.position - nx) < (AppPaths.getDimensionValueE()*30)) {
                return;
            }
            dragX = x;
            if (endLine.getMidY() != endHandle.segment.getMidY()) {
                dragY = y;
            }
            endHandle.segment = endLine;
            endLine.right = nx;
            endHandle.position = nx;
            startLine = startHandle.segment;
        }
        // 更新选区
        if (startLine != null && endLine != null) {
            selectionReady = true;
            segments.clear();

            // Same line: the single segment takes the start's left and the end's right.
            if (startLine.getMidY() == endLine.getMidY()) {
                startLine.right = endLine.right;
                endLine.left = startLine.left;
                segments.add(startLine);
            } else {
                // Multiple lines: the first line runs to its bounds' right edge and the last
                // starts at its bounds' left edge. bridgeSegments supplies full-width middle
                // lines.
                startLine.right = startLine.bounds.right;
                endLine.left = endLine.bounds.left;
                // 首段、中间段、末段依次连接
                segments.add(startLine);

                List<Segment> inner = bridgeSegments(startLine, endLine);
                if (CollectionUtil.isNotEmpty(inner)) {
                    segments.addAll(inner);
                }
                segments.add(endLine);
            }
        }
    }
    /**
     * 选中坐标处的段落或已有高亮
     * @param x x坐标
     * @param y y坐标
     */
    public boolean selectAt(int x, int y) {
        // Finds the line containing y, falling back to the nearest line edge. It then looks on
        // every visible page for a stored annotation with a segment on the same page and the same
        // line-rectangle centre Y. The first match is reopened for editing; with no match, the
        // whole tapped line is selected.
        Segment segment = findSegmentAt(y, 3);
        if (segment == null) {
            return false;
        }

        List<Segment> selectSegments = null;

        for (PageSegment ps : layout.getSegments()) {
            List<Annotation> marks = document.getMarks(ps.getIndex());
            if (CollectionUtil.isNotEmpty(marks)) {
                for(Annotation annotation:marks) {
                    Highlight h = buildHighlight(ps, annotation);
                    if (h == null || !CollectionUtil.isNotEmpty(h.segments)) {
                        continue;
                    }
                    for (Segment s : h.segments) {
                        // An existing annotation is matched when any of its lines is on the tapped
                        // line's page with the same centre Y. Only the first match is taken.
                        if (s.pageIndex == segment.pageIndex && s.lineRect.centerY() == segment.lineRect.centerY()) {
                            selectSegments = h.segments;
                            currentSelection = annotation;
                            break;
                        }
                    }
                    if (CollectionUtil.isNotEmpty(selectSegments)) {
                        break;
                    }
                }
                if (CollectionUtil.isNotEmpty(selectSegments)) {
                    // The matched annotation is taken out of its page's mark list while it is
                    // being edited. onClose later appends currentSelection to the page list and
                    // saves it.
                    marks.remove(currentSelection);
                    break;
                }
            }
        }
        segments.clear();
        // Fresh handles have no anchorRect until snapHandle runs, through rebuildSelection or
        // finishDrag.
        startHandle = new StartHandle();
        endHandle = new EndHandle();
        if (CollectionUtil.isNotEmpty(selectSegments)) {
            // 已有
            segments.addAll(selectSegments);
            // Reopened annotation: the handles take the first segment's left edge and the last
            // segment's right edge.
            startHandle.segment = selectSegments.get(0);
            startHandle.position = selectSegments.get(0).left;
            endHandle.segment = selectSegments.get(selectSegments.size() - 1);
            endHandle.position= endHandle.segment.right;

            //生成选区
            selectionGroup = buildHighlight(findPage(segment.pageIndex), currentSelection);
        } else {
            // New selection: the whole line is covered, with handles at the bounds edges.
            segments.add(segment);
            startHandle.segment = segment;
            startHandle.position = segment.bounds.left;
            endHandle.segment = segment;
            endHandle.position = segment.bounds.right;
        }

        // State 2 makes drawLayout draw the selection and handles.
        state = 2;
        return true;
    }

    /**
     * 清楚选区
     */
    public void clearSelection() {
        // Drops the selection without saving and leaves state unchanged.
        this.segments.clear();
        startHandle = null;
        endHandle = null;
        dragY = 0;
        dragX = 0;
        selectionReady =  false;
        dragTarget = null;
        selectionGroup = null;
        currentSelection = null;
    }

    /**
     * 拖动结束处理
     * @param x x坐标
     * @param y y坐标
     */
    public void finishDrag(int x, int y) {
        // Runs only after moveHandle accepted a move. It snaps the handles and updates the stored
        // corners of an existing annotation; a selection without one gets its Annotation from
        // rebuildSelection.
        if (!selectionReady) {
            return;
        }
        selectionReady = false;
        syncSegmentBounds();
        if (currentSelection == null) {
            return;
        }
        if (startHandle.anchorRect == null || endHandle.anchorRect == null)
            return;
        currentSelection.setLeft(startHandle.anchorRect.left);
        currentSelection.setTop(startHandle.anchorRect.top);
        currentSelection.setRight(endHandle.anchorRect.right);
        currentSelection.setBottom(endHandle.anchorRect.top);
        currentSelection.setIndex(startHandle.segment.pageIndex);
        selectionGroup = buildHighlight(findPage(startHandle.segment.pageIndex), currentSelection);
    }
    // 波浪线
    @Override
    public void onWavyLineColor(int color) {
        // Type codes used across this class: 1 underline, 2 wavy line, 3 thought, 4 background
        // highlight. drawHighlight picks the drawing style from them.
        rebuildSelection(color, 2);
    }
    // 下划线
    @Override
    public void onUnderlineColor(int color) {
        rebuildSelection(color, 1);
    }
    /**
     * 删除当前标注
     */
    @Override
    public void onDelete() {
        // Clears the selection. If an annotation was open, it saves the cached list for that page
        // (creating an empty one when none exists). currentSelection is then cleared before
        // onClose, so onClose does not append it again.
        segments.clear();
        startHandle = null;
        endHandle = null;
        if (currentSelection == null) {
            return;
        }
        int pageIndex = currentSelection.getIndex();
        List<Annotation> lists = cacheByPage.get(pageIndex);
        if (lists == null) {
            lists = new ArrayList<>();
        }
        cacheByPage.put(pageIndex, lists);
        document.saveMarksAsync(pageIndex, lists);
        currentSelection = null;
        onClose();
    }
    // 背景高亮
    @Override
    public void onHighlightColor(int color) {
        rebuildSelection(color, 4);
    }
    // 想法
    @Override
    public void onThoughtColor(int color) {
        rebuildSelection(color, 3);
    }
    /**
     * Draws one highlight. left is subtracted from every X, and Y is shifted by the offset of the
     * page holding the first segment. A new Paint per call keeps the colour and alpha changes
     * below from leaking into other highlights.
     */
    public final void drawHighlight(Canvas canvas, int left, Highlight selection) {
        if (CollectionUtil.isEmpty(selection.segments)) {
            return;
        }
        Annotation annotation = selection.selection;
        int color = annotation.getColor();
        Paint paint = new Paint();
        paint.setColor(color);

        paint.setStrokeWidth(Math.round(2* AppPaths.getDimensionValueE()));

        PageSegment now = findPage(selection.segments.get(0).pageIndex);
        // 当前页内容相对视图的偏移
        int offsetTop = layout.getContentTop()
                - now.getTop() + now.getOffset();
        for (Segment s : selection.segments) {
            Rect lineRect = s.lineRect;
            Rect r = new Rect(s.left - left,
                    lineRect.top + offsetTop,
                    s.right - left,
                    lineRect.bottom + offsetTop);
            // 底部画线
            int ly = r.bottom + Math.round(AppPaths.getDimensionValueE());
            if (annotation.getType() == 1
                    || selection.selection.getType() == 3) {
                canvas.drawLine(r.left, ly, r.right, ly, paint);
                // For a thought, the last segment also gets an oval 20 by 14 scaled units at its
                // right end with three white dots. The point is recorded in dots with the note so
                // findDotAt can hit it.
                if (selection.selection.getType() == 3
                        && s.equals(selection.segments.get(selection.segments.size()-1))) {
                    canvas.drawOval(new RectF(s.right- Math.round(10* AppPaths.getDimensionValueE())-left,
                                    ly- Math.round(7* AppPaths.getDimensionValueE()),
                                    s.right+ Math.round(10*AppPaths.getDimensionValueE())-left,
                                    ly+ Math.round(7*AppPaths.getDimensionValueE())), paint);
                    paint.setColor(Color.WHITE);
                    paint.setStrokeWidth(AppPaths.getDimensionValueE());
                    canvas.drawCircle(s.right-
                            Math.round(5* AppPaths.getDimensionValueE())-left, ly,
                            1.3f* AppPaths.getDimensionValueE(), paint);
                    canvas.drawCircle(s.right-left, ly,
                            1.3f* AppPaths.getDimensionValueE(), paint);
                    canvas.drawCircle(s.right+
                            Math.round(5*AppPaths.getDimensionValueE())-left, ly,
                            1.3f* AppPaths.getDimensionValueE(), paint);
                    dots.add(new Pair<>(new Point(s.right, ly), selection.selection.getNote()));
                }
            } else if (selection.selection.getType() == 4) {
                // Type 4 fills the line with alpha 100, padded by 2 scaled units on each side.
                int y = lineRect.top + offsetTop;
                paint.setColor(color);
                paint.setAlpha(100);
                float b = AppPaths.getDimensionValueE()*2;
                canvas.drawRect(new RectF(s.left-b-left, y-b, s.right+b-left, r.bottom+b), paint);
            } else {
                // Wavy line: the path alternates between wy and wy-wl every 2*wl pixels. With wl 4
                // it goes down at r.left, up at +8, down at +16, and so on until xx reaches
                // r.right.
                paint.setStyle(Paint.Style.STROKE);
                Path path = new Path();
                path.moveTo(r.left, ly);

                int wy = ly + Math.round(AppPaths.getDimensionValueE());
                int wl = Math.round(AppPaths.scaleDimension(2.0f));
                int start = 0, xx = r.left;

                while (xx < r.right) {
                    if (start % 2 == 0) {
                        path.lineTo(xx, wy);
                    } else {
                        path.lineTo(xx, wy - wl);
                    }
                    xx += wl*2;
                    start++;
                }
                canvas.drawPath(path, paint);
            }
        }
    }
    public Annotation getCurrentSelection() {
        return currentSelection;
    }
    /**
     * 选区结束
     */
    @Override
    public void onClose() {
        // The rectangles are collected before the segments are cleared, because collectRects reads
        // them.
        state = 1;
        List<Rect> rects = collectRects();

        this.segments.clear();
        startHandle = null;
        endHandle = null;
        dragY = 0;
        dragX = 0;
        selectionReady =  false;
        dragTarget = null;

        if(currentSelection != null) {
            // If the covered rectangles changed, the stored text is cleared. It is kept only when
            // the counts match and every old rectangle is found among the new ones. Example: 3 old
            // and 3 new with two matches gives c = 2, so the text is cleared. With no new
            // rectangles it is left as is.
            List<Rect> old = currentSelection.getPoints();
            if (CollectionUtil.isEmpty(old)) {
                currentSelection.setText(null);
            } else if (CollectionUtil.isNotEmpty(rects)) {
                if (rects.size() == old.size()) {
                    // 判断是否修改 清空文本
                    int c = 0;
                    for (int i = 0; i < old.size(); i++) {
                        for (int j =0; j < rects.size(); j++) {
                            if (old.get(i).equals(rects.get(j))) {
                                c++;
                                break;
                            }
                        }
                    }
                    if (c != old.size()) {
                        currentSelection.setText(null);
                    }
                } else {
                    currentSelection.setText(null);
                }
            }

            // This is null when no segments were selected.
            currentSelection.setPoints(rects);
            int pageIndex = currentSelection.getIndex();
            //save
            List<Annotation> lists = cacheByPage.get(pageIndex);
            if (lists == null) {
                lists = new ArrayList<>();
            }
            // 修改数据
            currentSelection.setSyncTime(0);
            // Thought annotations are stored only with non-empty note text; other types are always
            // appended and saved.
            if (currentSelection.getType() == 3) {
                if (!StringUtils.isEmpty(text)) {
                    currentSelection.setNote(text);
                    lists.add(currentSelection);
                    cacheByPage.put(pageIndex, lists);
                    document.saveMarksAsync(pageIndex, lists);
                }
            } else {
                lists.add(currentSelection);
                cacheByPage.put(pageIndex, lists);
                document.saveMarksAsync(pageIndex, lists);
            }
        }

        selectionGroup = null;
        currentSelection = null;
    }
    /**
     * 收集图形框
     * @return rects
     */
    public List<Rect> collectRects() {
        if (CollectionUtil.isEmpty(segments)) {
            return null;
        }
        List<Rect> rects = new ArrayList<>();
        LinkedList<Segment> sl = new LinkedList<>(segments);
        Segment ef = sl.pop();
        // el is null when only one segment is selected; that path clips both ends of the same
        // line.
        Segment el = sl.isEmpty()?null:sl.removeLast();
        if (el == null) {
            for (CharBox cb:ef.line.getLines()) {
                Rect b = cb.getCharRect();
                if (b.right < ef.left || b.left >= ef.right) {
                    continue;
                }

                Rect spaceRect = new Rect(cb.getLineRect());
                // 修复左侧划选
                if (b.left < ef.left && b.right > ef.left) {
                    int offset = ef.left - b.left;
                    float ratio = ((float)b.height() / cb.getLineRect().height());
                    spaceRect.left = spaceRect.left + (int)(offset/ratio);
                }
                // 修复右侧划选
                if (b.left < ef.right && b.right > ef.right) {
                    int offset = b.right - ef.right;
                    float ratio = ((float)b.height() / cb.getLineRect().height());
                    spaceRect.right = spaceRect.right - (int)(offset/ratio);
                }
                if (!spaceRect.isEmpty()) {
                    rects.add(spaceRect);
                }
            }
        } else {
            for (CharBox cb:ef.line.getLines()) {

                Rect b = cb.getCharRect();

                // First of several lines: everything from the span's left edge onward is kept,
                // clipped only on the left.
                if (b.right < ef.left) {
                    continue;
                }

                Rect spaceRect = new Rect(cb.getLineRect());
                // 修复左侧划选
                if (b.left < ef.left && b.right > ef.left) {
                    int offset = ef.left - b.left;
                    float ratio = ((float)b.height() / cb.getLineRect().height());
                    spaceRect.left = spaceRect.left + (int)(offset/ratio);
                }
                if (!spaceRect.isEmpty()) {
                    rects.add(spaceRect);
                }
            }
            // 中间
            for (Segment s : sl) {
                for (CharBox cb:s.line.getLines()) {
                    rects.add(cb.getLineRect());
                }
            }
            // 最后
            for (CharBox cb:el.line.getLines()) {

                Rect b = cb.getCharRect();
                // Last line: characters starting at or past the span's right edge are dropped, and
                // the one crossing it is clipped.
                if (b.left >= el.right) {
                    continue;
                }

                Rect spaceRect = new Rect(cb.getLineRect());
                if (b.left < el.right && b.right > el.right) {
                    // 修复右侧划选
                    int offset = b.right - el.right;
                    float ratio = ((float)b.height() / cb.getLineRect().height());
                    spaceRect.right = spaceRect.right - (int)(offset/ratio);
                }
                if (!spaceRect.isEmpty()) {
                    rects.add(spaceRect);
                }
            }
        }
        return rects;
    }
    /**
     * Rebuilds on-screen segments from an annotation's corners. The start and end column
     * rectangles are found by exact corner match, then by containment, then by nearest corner. The
     * CharBoxes holding them give view X positions through the height ratio. Their centre Y
     * values, shifted into view space, select the lines through findSegmentAt. It returns null
     * when any step finds nothing or no line passes the visibility filter.
     */
    public final Highlight buildHighlight(PageSegment page, Annotation annotation) {
        PageLayout pageLayout = page.getPageInfo();
        List<TextRegion> subs = pageLayout.getColumns();
        if (CollectionUtil.isEmpty(subs)) {
            return null;
        }
        Rect startRect = null;
        Rect endRect = null;
        // Exact matches are searched first; startRect uses the top-left corner and endRect the
        // right edge and top.
        for (TextRegion region : subs) {
            boolean again = false;
            for (Rect item : region.getRects()) {
                if (item.left == annotation.getLeft()
                    && item.top == annotation.getTop()) {
                    startRect = item;
                }
                if (item.top == annotation.getBottom()
                    && item.right == annotation.getRight()) {
                    endRect = item;
                }
                if (startRect!=null && endRect!=null) {
                    // 找到就退出
                    again = true;
                    break;
                }
            }
            if (again) {
                break;
            }
        }
        if (startRect == null) {
            // 内部找
            for (TextRegion region : subs) {
                boolean go = false;
                for (Rect item:region.getRects()) {
                    // Fallback: the first rectangle containing the stored corner point.
                    if (item.left<=annotation.getLeft() &&
                            item.right>=annotation.getLeft() &&
                            item.top<=annotation.getTop() &&
                            item.bottom>=annotation.getTop()) {
                        startRect = item;
                        go = true;
                        break;
                    }
                }
                if (go) {
                    break;
                }
            }
        }
        if (startRect == null) {
            // 按照最近距离查找
            startRect = null;
            // Last fallback: the rectangle whose corner is nearest. It is null only when the
            // columns hold no rectangles.
            int min = Integer.MAX_VALUE;
            for (TextRegion region : subs) {
                for (Rect item:region.getRects()) {
                    int d = GeometryUtils.distance(new Point(item.left, item.top),
                            new Point(annotation.getLeft(), annotation.getTop()));
                    if (d < min) {
                        min = d;
                        startRect = item;
                    }
                }
            }
        }

        if (endRect == null) {
            // 内部找
            for (TextRegion region : subs) {
                boolean go = false;
                for (Rect item:region.getRects()) {
                    if (item.left<=annotation.getRight() &&
                            item.right>=annotation.getRight() &&
                            item.top<=annotation.getBottom() &&
                            item.bottom>=annotation.getBottom()) {
                        endRect = item;
                        go = true;
                        break;
                    }
                }
                if (go) {
                    break;
                }
            }
        }
        if (endRect == null) {
            // 按照最近距离查找
            endRect = null;
            int min = Integer.MAX_VALUE;
            for (TextRegion region : subs) {
                for (Rect item:region.getRects()) {
                    int d = GeometryUtils.distance(new Point(item.right, item.top),
                            new Point(annotation.getRight(), annotation.getBottom()));
                    if (d < min) {
                        min = d;
                        endRect = item;
                    }
                }
            }
        }
        if (startRect == null || endRect == null) {
            return null;
        }
        List<LayoutBounds> lines = pageLayout.getLines();
        if (CollectionUtil.isEmpty(lines)) {
            return null;
        }
        Rect startCharRect = null;
        Rect endCharRect = null;
        // 查找宽度
        int startW = 0;
        int endW = 0;
        // deltaX 0 means the rectangle starts the line, so the character's own edge is used.
        // Otherwise the line-space offset is scaled into character space. Example: startRect.left
        // 120, rect.left 100 and ratio 1.5 give startW = charLeft + 30.
        for (LayoutBounds layoutBounds:lines) {
            boolean go = false;
            for (CharBox ld:layoutBounds.getLines()) {
                Rect rect = ld.getLineRect();
                if (rect.left<=startRect.left && rect.right>=startRect.right &&
                        rect.top==startRect.top && rect.bottom==startRect.bottom) {
                    startCharRect = ld.getCharRect();
                    int deltaX = startRect.left - rect.left;
                    if (deltaX == 0) {
                        // 行头
                        startW = startCharRect.left;
                    } else {
                        float ratio = ((float)startCharRect.height() / rect.height());
                        startW = startCharRect.left + (int)(deltaX * ratio);
                    }
                }
                if (rect.left<=endRect.left && rect.right>=endRect.right &&
                        rect.top==endRect.top && rect.bottom==endRect.bottom) {
                    endCharRect = ld.getCharRect();
                    int deltaX = rect.right - endRect.right;
                    if (deltaX == 0) {
                        // 行尾
                        endW = endCharRect.right;
                    } else {
                        float ratio = ((float)endCharRect.height() / rect.height());
                        endW = endCharRect.right - (int)(deltaX * ratio);
                    }
                }
                if (startCharRect!=null && endCharRect!=null) {
                    go = true;
                    break;
                }
            }
            if (go)break;
        }
        // Fallback for a start rectangle not inside any line: among CharBoxes whose centre Y lies
        // within it, and the other way round, the one with the nearest centre is used.
        if (startCharRect == null) {
            int min = Integer.MAX_VALUE;
            for (LayoutBounds layoutBounds:lines) {
                for (CharBox ld:layoutBounds.getLines()) {
                    Rect rect = ld.getLineRect();
                    int y1 = rect.centerY();
                    int y2 = startRect.centerY();
                    // 矩形边界接触最近点
                    if (y1 >= startRect.top && y1 <= startRect.bottom &&
                            y2 >= rect.top && y2 <= rect.bottom) {
                        int d = GeometryUtils.distance(new Point(rect.centerX(), rect.centerY()),
                                new Point(startRect.centerX(), startRect.centerY()));
                        if (d < min) {
                            startCharRect = ld.getCharRect();
                            int deltaX = startRect.left - rect.left;
                            if (deltaX == 0) {
                                // 行头
                                startW = startCharRect.left;
                            } else {
                                float ratio = ((float)startCharRect.height() / rect.height());
                                startW = startCharRect.left + (int)(deltaX * ratio);
                            }
                            min = d;
                        }
                    }
                }
            }
        }
        if (endCharRect == null) {
            int min = Integer.MAX_VALUE;
            for (LayoutBounds layoutBounds:lines) {
                for (CharBox ld:layoutBounds.getLines()) {
                    Rect rect = ld.getLineRect();
                    int y1 = rect.centerY();
                    int y2 = endRect.centerY();
                    if (y1 >= endRect.top && y1 <= endRect.bottom &&
                            y2 >= rect.top && y2 <= rect.bottom) {
                        int d = GeometryUtils.distance(new Point(rect.centerX(), rect.centerY()),
                                new Point(endRect.centerX(), endRect.centerY()));
                        if (d < min) {
                            endCharRect = ld.getCharRect();
                            int deltaX = rect.right - endRect.right;
                            if (deltaX == 0) {
                                // 行尾
                                endW = endCharRect.right;
                            } else {
                                float ratio = ((float)endCharRect.height() / rect.height());
                                endW = endCharRect.right - (int)(deltaX * ratio);
                            }
                            min = d;
                        }
                    }
                }
            }
        }
        if (startCharRect == null || endCharRect == null) {
            return null;
        }
        // Adds the content top and page offset and subtracts the page top, turning page Y into
        // view Y as findSegmentAt expects.
        int offsetTop = layout.getContentTop() + page.getOffset();
        // 取整段
        int sy = startCharRect.centerY()+offsetTop-page.getTop(),
                ey = endCharRect.centerY()+offsetTop-page.getTop();
        Segment first = findSegmentAt(sy, 3);
        Segment last = findSegmentAt(ey, 3);
        if (first == null || last == null) {
            return null;
        }

        List<Segment> group = new ArrayList<>();
        // Single line: the span runs from the converted start X to the converted end X.
        if (first.getMidY() == last.getMidY()) {
            first.right = endW;
            first.left = startW;
            group.add(first);
        } else {
            first.right = first.bounds.right;
            last.left = last.bounds.left;

            List<Segment> inner = bridgeSegments(first, last);
            int headerTop = layout.getHeaderTop();
            int contentBottom = layout.getContentBottom();
            // Only lines whose bottom, in view space, falls strictly between the header top and
            // the content bottom are kept.
            if (first.lineRect.bottom+first.offset > headerTop &&
                    first.lineRect.bottom+first.offset < contentBottom) {
                group.add(first);
            }
            if (CollectionUtil.isNotEmpty(inner)) {
                for (Segment item:inner) {
                    if (item.lineRect.bottom+item.offset > headerTop &&
                            item.lineRect.bottom+item.offset < contentBottom) {
                        group.add(item);
                    }
                }
            }
            if (last.lineRect.bottom+last.offset > headerTop &&
                    last.lineRect.bottom+last.offset < contentBottom) {
                group.add(last);
            }
        }

        // null when the filter removed every line.
        if (!CollectionUtil.isNotEmpty(group)) {
            return null;
        }

        Highlight sel = new Highlight();
        sel.selection = annotation;
        sel.segments = group;
        return sel;
    }
    /**
     * Returns null when the page has no marks; annotations that cannot be placed are left out.
     */
    public final List<Highlight> highlightsForPage(PageSegment page) {
        List<Annotation> marks = document.getMarks(page.getIndex());
        if (CollectionUtil.isEmpty(marks)) {
            return null;
        }
        List<Highlight> selections = new ArrayList<>();
        for (Annotation annotation : marks) {
            Highlight h = buildHighlight(page, annotation);
            if (h != null) {
                selections.add(h);
            }
        }
        return selections;
    }
    /**
     * 绘制各页高亮和当前选区
     * @param segments 页面布局
     */
    public void drawLayout(Canvas canvas, int left, PageBitmap segments) {
        // Needs a document. It stores the layout, clears the note markers and refills cacheByPage
        // from the document for every visible page. It then draws the stored highlights shifted by
        // left, and in state 2 the selection group and live selection.
        if (document == null) {
            return;
        }

        this.layout = segments;
        dots.clear();

        List<PageSegment> ps = segments.getSegments();
        if (CollectionUtil.isEmpty(ps)) {
            return;
        }
        cacheByPage.clear();
        for (PageSegment in:segments.getSegments()) {
            List<Annotation> lines = document.getMarks(in.getIndex());
            cacheByPage.put(in.getIndex(), lines);
        }
        for (int i = 0; i < ps.size(); i++) {
            // 查找段落高亮和每页的高亮 绘制
            List<Highlight> selections = highlightsForPage(ps.get(i));
            if (!CollectionUtil.isNotEmpty(selections)) {
                continue;
            }
            for (Highlight selection : selections) {
                drawHighlight(canvas, left, selection);
            }
        }
        if (state == 2) {
            if (selectionGroup != null) {
                // The selection group is drawn with no horizontal shift, while stored highlights
                // use left.
                drawHighlight(canvas, 0, selectionGroup);
            }
            drawSelection(canvas);
        }
    }


    /**
     * Takes the page holding the first line's middle, or else the last line's, or else the point
     * halfway between them. It builds a segment for each line of that one page lying fully between
     * the two middles, with the same widening and clamping as findSegmentAt. It returns null when
     * no page holds any of the three Y values.
     */
    public final List<Segment> bridgeSegments(Segment first, Segment last) {
        List<PageSegment> sl = layout.getSegments();
        if(CollectionUtil.isEmpty(sl)) {
            return null;
        }
        PageSegment p = null;
        List<Integer> ys = Arrays.asList(first.getMidY(), last.getMidY(), (first.getMidY()+last.getMidY())/2);
        for (int y:ys) {
            for (PageSegment item:sl) {
                int start = layout.getContentTop()+item.getOffset();
                int end = start + item.getHeight();
                if (y >= start && y < end) {
                    p = item;
                    break;
                }
            }
            if (p != null) {
                break;
            }
        }

        if (p == null) return null;
        List<Segment> result = new ArrayList<>();
        PageLayout layout2 = p.getPageInfo();
        List<LayoutBounds> l = layout2.getLines();

        int offsetTop = layout.getContentTop() - p.getTop()
                + p.getOffset();

        for(LayoutBounds m:l) {
            Rect bounds = m.getBounds();
            int start = bounds.top + offsetTop;
            int end = bounds.bottom + offsetTop;
            // Strictly between: the first and last lines themselves are never included.
            if (start > first.getMidY() && end < last.getMidY()) {
                int h = end - start;
                // Widening is 15% of the line height sideways (at most 6 units) and 25% vertically
                // (at most 12 units). Example: height 40 with scale 3 gives hd 6 and vt 10, both
                // under their caps.
                int hd = (int)(h * 0.15);
                if (hd > 6 * AppPaths.getDimensionValueE()) {
                    hd = (int)(6 * AppPaths.getDimensionValueE());
                }

                int left = bounds.left - hd;
                int right = bounds.right + hd;

                int vt = (int)(h * 0.25);
                if (vt > 12*AppPaths.getDimensionValueE()) {
                    vt = (int)(12*AppPaths.getDimensionValueE());
                }
                int ddy = Integer.MAX_VALUE;
                int bdy = Integer.MAX_VALUE;
                LayoutBounds above = null;
                LayoutBounds below = null;
                for (int j = 0;j < l.size();j++) {
                    if (m==l.get(j)) {
                        continue;
                    }
                    if (CollectionUtil.isEmpty(l.get(j).getLines())) {
                        continue;
                    }
                    // Here a neighbour counts as above by its first character box's bottom and as
                    // below by its line bounds' top; the nearest one on each side is kept.
                    int _t1 = l.get(j).getLines().get(0).getCharRect().bottom + offsetTop;
                    int _t2 = layout2.getLines().get(j).getBounds().top + offsetTop;
                    if (_t1 < start) {
                        int _st = start - _t1;
                        if (_st < ddy) {
                            ddy = _st;
                            above = l.get(j);
                        }
                    }
                    if (_t2 > end) {
                        int _sd = _t2 - end;
                        if (_sd < bdy) {
                            bdy = _sd;
                            below = l.get(j);
                        }
                    }
                }
                // The top stops just below the halfway point to the line above. Example: above
                // bottom 100, start 120 and vt 15 give 105, which is above the halfway point 110,
                // so startY becomes 111.
                int startY = start - vt;
                if (above!=null && CollectionUtil.isNotEmpty(above.getLines())) {
                    int h1 = above.getBounds().bottom + offsetTop;
                    int h2 = startY;
                    int h3 = h1 + (start-h1)/2;
                    // 取中
                    startY = h2<h3?h3+1:h2;
                }
                int endY = end + vt;
                if (below!=null && CollectionUtil.isNotEmpty(below.getLines())) {
                    int h1 = end;
                    int h2 = below.getBounds().top + offsetTop;
                    int h3 = h1 + (h2-h1)/2;
                    // 取中
                    endY = endY>h3?h3-1:endY;
                }
                Segment segment = new Segment();
                segment.line = m;
                segment.above = above;
                segment.below = below;
                segment.offset = offsetTop;
                // A line more than two layout line heights tall counts as tall; moveHandle then
                // skips its stay-on-this-line rule.
                segment.tall = h > layout2.getLineHeight()*2;
                segment.bounds = new Rect(left, startY, right, endY);
                segment.left = left;
                segment.right = right;
                segment.pageIndex = p.getIndex();
                segment.page = p;
                segment.lineRect = bounds;
                result.add(segment);
            }
        }
        return result;
    }

    /**
     * Finds the page containing y. If none does, it takes the last page when y is at or past the
     * first page's end and the first page otherwise. Within that page type 3 takes the line
     * containing y, type 1 the line whose upper half contains it, and type 2 the line whose lower
     * half contains it. Without such a line it takes the one with the nearest top or bottom edge.
     */
    public final Segment findSegmentAt(int y, int type) {
        if (layout == null) {
            return null;
        }
        List<PageSegment> l = layout.getSegments();
        if (l == null ||l.isEmpty()) {
            return null;
        }
        int firstTop = -1, firstEnd = -1;
        PageSegment p = null;
        for(PageSegment s : l) {
            int offsetTop = layout.getContentTop() + s.getOffset();
            int end = offsetTop + s.getHeight();
            if (firstTop == -1) {
                firstTop = offsetTop;
            }
            if(firstEnd == -1) {
                firstEnd = end;
            }
            if (y >= offsetTop && y < end) {
                p = s;
                break;
            }
        }
        if (p == null) {
            if (y >= firstEnd) {
                p = l.get(l.size()-1);
            } else {
                p = l.get(0);
            }
        }
        PageLayout pageLayout = p.getPageInfo();
        if (pageLayout == null) {
            return null;
        }
        List<LayoutBounds> layoutBounds = pageLayout.getLines();
        if (layoutBounds == null || layoutBounds.isEmpty()) {
            return null;
        }

        int offsetTop2 = layout.getContentTop()
                - p.getTop() + p.getOffset();

        LayoutBounds target = null;
        int minDis = Integer.MAX_VALUE;
        for(LayoutBounds layoutBound : layoutBounds) {
            Rect bounds = layoutBound.getBounds();
            int start = bounds.top + offsetTop2;
            int end2 = bounds.bottom + offsetTop2;
            // Tracks the nearest edge as the fallback when no line matches the type.
            if ((minDis > Math.abs(y - start)
                    || minDis > Math.abs(y - end2))) {
                minDis = Math.abs(y - start) < Math.abs(y - end2)?Math.abs(y - start):Math.abs(y - end2);
                target = layoutBound;
            }

            boolean gs = type == 3 && (y >= start && y <= end2);
            boolean gd = (type == 1 && (y >= start && y < ((start+end2)/2)));
            boolean gu = (type == 2 && ((y >= (start+end2)/2  && y <= end2)));
            if (gs || gd || gu) {
                target = layoutBound;
                break;
            }
        }

        // Widening and clamping match bridgeSegments, except that neighbours are judged only by
        // their first character box here.
        Rect bounds = target.getBounds();
        int start = bounds.top + offsetTop2;
        int end2 = bounds.bottom + offsetTop2;
        int height = end2 - start;

        // 水平扩展
        int hd = (int)(height * 0.15);
        if (hd > 6 * AppPaths.getDimensionValueE()) {
            hd = (int)(6 * AppPaths.getDimensionValueE());
        }

        int left = bounds.left - hd;
        int right = bounds.right + hd;

        int vt = (int)(height * 0.25);
        if (vt > 12*AppPaths.getDimensionValueE()) {
            vt = (int)(12*AppPaths.getDimensionValueE());
        }

        int ddy = Integer.MAX_VALUE;
        int bdy = Integer.MAX_VALUE;
        LayoutBounds above = null;
        LayoutBounds below = null;
        for (int j = 0;j < layoutBounds.size();j++) {
            if (target==layoutBounds.get(j)) {
                continue;
            }
            if (layoutBounds.get(j) == null || CollectionUtil.isEmpty(layoutBounds.get(j).getLines())) {
                continue;
            }
            int _t1 = layoutBounds.get(j).getLines().get(0).getCharRect().bottom + offsetTop2;
            int _t2 = layoutBounds.get(j).getLines().get(0).getCharRect().top + offsetTop2;
            if (_t1 < start) {
                int _st = start - _t1;
                if (_st < ddy) {
                    ddy = _st;
                    above = layoutBounds.get(j);
                }
            }
            if (_t2 > end2) {
                int _sd = _t2 - end2;
                if (_sd < bdy) {
                    bdy = _sd;
                    below = layoutBounds.get(j);
                }
            }
        }
        int startY = start - vt;
        if (above!=null && above.getBounds()!=null) {
            int h1 = above.getBounds().bottom + offsetTop2;
            int h2 = startY;
            int h3 = h1 + (start-h1)/2;
            // 取中
            startY = h2<h3?h3+1:h2;
        }
        int endY = end2 + vt;
        if (below!=null && below.getBounds()!=null) {
            int h1 = end2;
            int h2 = below.getBounds().top + offsetTop2;
            int h3 = h1 + (h2-h1)/2;
            // 取中
            endY = endY>h3?h3-1:endY;
        }

        Segment segment = new Segment();
        segment.bounds = new Rect(left, startY, right, endY);
        segment.left = left;
        segment.right = right;
        segment.line = target;
        segment.tall = height > pageLayout.getLineHeight()*2;
        segment.offset = offsetTop2;
        segment.above = above;
        segment.below = below;
        segment.lineRect = bounds;
        segment.page = p;
        segment.pageIndex = p.getIndex();
        return segment;
    }
    /**
     * 获取选择的开始页码
     * @return page index
     */
    public int getFirstPage() {
        // -1 when nothing is selected.
        if (CollectionUtil.isEmpty(segments)) {
            return -1;
        }
        return segments.getFirst().pageIndex;
    }

    public int[] getHandleYs() {
        // null unless both handles exist; otherwise the start and end knob Y values, in that
        // order.
        if (startHandle == null || endHandle == null) return null;
        return new int[] {startHandle.getAnchorPoint().y, endHandle.getAnchorPoint().y};
    }
    public Pair<Point, String> findDotAt(int x, int y) {
        if (CollectionUtil.isEmpty(dots)) {
            return null;
        }
        // A marker is hit when the point lies in a square of ±10 scaled units around it; the first
        // hit in drawing order is returned.
        int d = (int)(10*AppPaths.getDimensionValueE());
        for (int i = 0; i < dots.size(); i++) {
            Point p = dots.get(i).getFirst();
            if (x >= p.x-d && x <= p.x+d &&
                    y >= p.y-d && y <= p.y+d) {
                return dots.get(i);
            }
        }
        return null;
    }

    /**
     * 确定是否能插入点
     * @param x x
     * @param y y
     * @return 插入点信息
     */
    public AnnotationHit createNoteAt(int x, int y) {
        // Offers a note point only for a line holding a single CharBox. The tap must lie in the
        // middle half of the screen width, for example 250–750 on a 1000-pixel screen. On a
        // segment taller than 60% of the screen width it must also be within 30% of that width of
        // its centre. The line's rectangle must start a column rectangle whose column type is 1.
        Segment segment = findSegmentAt(y, 3);
        if (segment == null) {
            return null;
        }
        // 多行 放弃
        if (segment.line.getLines().size() > 1) {
            return null;
        }

        int sw = AppPaths.getScreenWidth();
        int min = (int)(sw * 0.25);
        // 在水平两侧范围 放弃
        if (x < min || x > sw-min) {
            return null;
        }

        // 判断长度
        if (segment.bounds.height() > (int)(sw*0.6)) {
            int centerY = segment.bounds.centerY();
            int step = (int)(sw*0.6/2);
            if (y > centerY+step || y < centerY -step) {
                return null;
            }
        }
        PageLayout layout = segment.page.getPageInfo();
        if (layout == null) {
            return null;
        }
        List<CharBox> lines = segment.line.getLines();
        Rect sr = lines.get(0).getLineRect();
        if (sr == null) {
            return null;
        }
        List<TextRegion> regions = layout.getColumns();
        if (CollectionUtil.isEmpty(regions)) {
            return null;
        }
        int refColumn = -1;
        for (int i = 0; i < regions.size();i++) {
            for (Rect r:regions.get(i).getRects()) {
                if (sr.top == r.top && sr.left == r.left) {
                    refColumn = i;
                    break;
                }
            }
            if (refColumn != -1) {
                break;
            }
        }
        if (refColumn == -1) {
            return null;
        }

        if (!CollectionUtil.isNotEmpty(regions) ||
                refColumn >= regions.size()) {
            return null;
        } else {
            TextRegion column = regions.get(refColumn);
            if (column.getType() != 1) {
                return null;
            }
        }
        // The hit carries a copy of the document, the page index and the first line rectangle as
        // left, top, width and height.
        AnnotationHit hit = new AnnotationHit();
        hit.setBookData(document.copy());
        hit.setPageIndex(segment.page.getIndex());
        hit.setBounds(sr.left, sr.top, sr.width(), sr.height());
        return hit;
    }
    public boolean isSelectionReady() {
        return selectionReady;
    }
}
