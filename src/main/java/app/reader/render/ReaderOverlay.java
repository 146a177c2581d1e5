/*
 * Draws and edits note items laid over the reader's scrolled page strips. drawFrame runs each
 * frame and stores the canvas height and strip list in fields. layoutLines, findColumnBreak,
 * removeSelected and startEditing walk those fields to turn strip coordinates into view
 * coordinates, and layoutLines paints saved notes and rebuilds hit rectangles. Bus events fill
 * visibleItems and pendingItems. In mode 3, which onResume sets, the pending row, a blinking
 * cursor and a highlight are drawn. onPause packs pending items into a NoteInfo anchored on
 * selectedBlock and saves it with that page's headers. Rows of item bitmaps run from startX and
 * wrap at rightLimit through findColumnBreak.
 */
package app.reader.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.pdf.reader.ReaderView;

import zaltevio.NoteInfo;
import zaltevio.NoteLayer;
import zaltevio.UnderlineNote;
import zaltevio.StrikeNote;

import app.event.BusEvent;
import app.event.EventListener;
import app.event.LifecycleListener;

import app.util.CollectionUtil;
import app.note.NoteHelper;
import app.note.Pair;

import app.pdf.core.BookData;
import app.pdf.core.CharBox;
import app.pdf.core.LayoutBounds;
import app.pdf.core.PageLayout;

import app.reader.ListenerRegistry;

import app.storage.AppPaths;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

public class ReaderOverlay implements EventListener, LifecycleListener {
    /**
     * Block the pending note attaches to. onPause stores its line rect's right and bottom as the
     * anchor that findBlockFor matches first.
     */
    public CharBox selectedBlock;
    public int pageIndex;
    public int cursorY = -1; // 光标Y位置
    public int startX = -1; // 开始X位置
    public BookData reader;
    public ReaderView readerView;

    public int gap = 0;
    public int mode = 1; // 1 为浏览，3 为编辑
    /**
     * The cursor shows on odd counts. blinkTask adds one every 500 ms and reposts itself until
     * onPause removes it.
     */
    public int blinkCount = 1;
    public Runnable blinkTask = new Runnable() {
        @Override
        public void run() {
            readerView.invalidate();
            blinkCount++;
            handler.postDelayed(blinkTask, 500);
        }
    };

    public int viewHeight = -1;
    public int scalePercent = 100;
    /**
     * Set by event 1, cleared by events 2 and 3, and drawn after the pending items in drawContent.
     */
    public List<NoteLayer> visibleItems;
    /**
     * Pairs of Rect and CharBox, rebuilt by layoutLines each frame and searched by hitTestRect.
     */
    public List<Pair> hitRects = new ArrayList<>();
    public Rect selectionRect = null;
    public Handler handler = new Handler();
    /**
     * One scaled line below the edit row, set in drawFrame and used as the reference in
     * scrollCursor.
     */
    public int lastTouchY = -1;
    /**
     * Strip list of RenderTask elements, cast at each use; it stays null until drawFrame assigns
     * it.
     */
    public LinkedList lines = null;
    public int rightLimit = 0;

    public int columnGap = (int) (AppPaths.getDimensionValueE() * 5); // 元素间隔
    public int indent = (int) (AppPaths.getDimensionValueE() * 20); // 缩进空格
    public int lineHeight = (int) (AppPaths.getDimensionValueE() * 40);

    public List<NoteLayer> pendingItems = new ArrayList<>();

    public ReaderOverlay(BookData reader, ReaderView readerView) {
        this.reader = reader;
        this.readerView = readerView;
        int screenWidth = AppPaths.getScreenWidth();
        // Right wrap limit is the screen width minus half the render indent, scaled.
        this.rightLimit = (int) (screenWidth - AppPaths.scaleDimension(reader.getRenderParams().getIndent() * 0.5f));

        ListenerRegistry.getInstance().addPageListener(this);
        ListenerRegistry.getInstance().addLifecycleListener(this);

        gap = (int) AppPaths.scaleDimension(8);

        startX = (int)(reader.getRenderParams().getIndent() * AppPaths.getDimensionValueE());;
    }

    @Override
    public void onPause() {
        // Saves only when there are pending items and a selected block. The scale comes from the
        // first non-marker item, or from the first item if all are markers.
        if (CollectionUtil.isNotEmpty(pendingItems) && selectedBlock != null) {
            NoteInfo annotation = new NoteInfo();
            annotation.setItems(new ArrayList<>(pendingItems));
            int zoomPercent = pendingItems.get(0).getZoomPercent();
            for (NoteLayer item : pendingItems) {
                if (item instanceof StrikeNote || item instanceof UnderlineNote) {
                    continue;
                }
                zoomPercent = item.getZoomPercent();
                break;
            }
            annotation.setZoomPercent(zoomPercent);

            Rect rect = selectedBlock.getLineRect();
            int r = (int) rect.right;
            int b = (int) rect.bottom;
            annotation.setAnchorX(r);
            annotation.setAnchorY(b);
            annotation.setPageIndex(pageIndex);

            // The note joins the first strip with this page index and a layout. pendingItems is
            // cleared only there, so with no such strip the items carry over.
            if (CollectionUtil.isNotEmpty(lines)) {
                for (Object line : lines) {
                    RenderTask task = (RenderTask) line;
                    if (pageIndex != task.getPageIndex() || task.getResult() == null) continue;
                    List<NoteInfo> headers = task.getResult().getHeaders();
                    if (headers != null) {
                        headers.add(annotation);
                        NoteHelper.saveNotes(reader, headers, pageIndex);
                    }
                    pendingItems.clear();
                    break;
                }
            }
        }
        // 退出编辑模式
        mode = 1;
        handler.removeCallbacks(blinkTask);
        readerView.invalidate();// 请求重绘
    }

    @Override
    public void onResume() {
        mode = 3;
        // 启动光标闪烁动画
        handler.postDelayed(blinkTask, 500);
        readerView.invalidate();
    }

    @Override
    public void onEvent(BusEvent event) {
        // Types 1 and 3 take the scale from the first item that is not a StrikeNote or
        // UnderlineNote marker.
        if (event.getType() == 1) {
            visibleItems = (List<NoteLayer>) event.getData();
            if (CollectionUtil.isNotEmpty(visibleItems)) {
                for (NoteLayer item : visibleItems) {
                    if (item instanceof UnderlineNote || item instanceof StrikeNote) {
                        continue;
                    }
                    this.scalePercent = item.getZoomPercent();
                    break;
                }
            }
        } else if (event.getType() == 2) {
            // Type 2 drops the visible items; type 3 also appends the event's items to the pending
            // row.
            visibleItems = null;
        } else if (event.getType() == 3) {
            visibleItems = null;
            List<NoteLayer> covers = (List<NoteLayer>) event.getData();
            this.pendingItems.addAll(covers);
            if (CollectionUtil.isNotEmpty(this.pendingItems)) {
                for (NoteLayer item : pendingItems) {
                    if (item instanceof UnderlineNote || item instanceof StrikeNote) {
                        continue;
                    }
                    this.scalePercent = item.getZoomPercent();
                    break;
                }
            }
        } else if (event.getType() == 4) {
            // Type 4 appends an indent marker and type 5 a line-break marker; layoutItems reads
            // them.
            this.pendingItems.add(new StrikeNote());
        } else if (event.getType() == 5) {
            this.pendingItems.add(new UnderlineNote());
        } else if (event.getType() == 6) {
            // Type 6 removes the last pending item, and does nothing on an empty list.
            if (CollectionUtil.isNotEmpty(this.pendingItems)) {
                this.pendingItems.remove(this.pendingItems.size() - 1);
            }
        } else if (event.getType() == 7) {
            // Type 7 writes the new scale into every visible and pending item, so their next
            // renderBitmap calls use it.
            this.scalePercent = (Integer) event.getData();
            if (CollectionUtil.isNotEmpty(visibleItems)) {
                for (NoteLayer item : visibleItems) {
                    item.setZoomPercent(this.scalePercent);
                }
            }
            if (CollectionUtil.isNotEmpty(this.pendingItems)) {
                for (NoteLayer item : this.pendingItems) {
                    item.setZoomPercent(this.scalePercent);
                }
            }
        }
        // 通知View重绘自身
        readerView.invalidate();
    }

    /**
     * Lays out the pending row at cursorY, then continues the visible items from the returned x.
     * It returns where the cursor goes.
     */
    public final Pair drawContent(Canvas canvas) {
        int x;
        int y = cursorY;
        CharBox block = selectedBlock;

        // 布局当前正在选择的内容
        Pair result = layoutItems(canvas, pendingItems, y, block);
        x = (int) result.getFirst();
        y = (int) result.getSecond();

        float factor = scalePercent / 100.0f;
        if (CollectionUtil.isNotEmpty(visibleItems)) {
            int totalWidth = x;
            int startX = x;
            for (NoteLayer item : visibleItems) {
                Bitmap bitmap = item.renderBitmap(item.getZoomPercent());
                // Wraps when 90% of the bitmap would cross rightLimit, so an item may overhang by
                // up to a tenth. For example, 900 + 150 × 0.9 = 1035 > 1000 wraps. The current row
                // is underlined before moving on.
                if (totalWidth + bitmap.getWidth() * 0.9 > rightLimit) {
                    drawDashedUnderline(canvas, startX, totalWidth, (int) (y + lineHeight * factor - AppPaths.scaleDimension(8) * factor));
                    // 换一列
                    Pair area = findColumnBreak(block, y, factor);
                    block = (CharBox) area.getFirst();
                    y = (int) area.getSecond();
                    // After a wrap the row restarts at the field startX, the left margin, not at
                    // the local start.
                    totalWidth = this.startX;
                    startX = totalWidth;
                }
                canvas.drawBitmap(bitmap, totalWidth, y + (int) item.getLineWidth(), null);
                totalWidth = totalWidth + bitmap.getWidth() + columnGap;
            }
            drawDashedUnderline(canvas, startX, totalWidth, (int) (y + (lineHeight * factor) - AppPaths.scaleDimension(2) * factor));
            x = totalWidth;
        }

        return new Pair(x, y);
    }

    public final void drawCursor(Canvas canvas, int x, int y, float factor) {
        // Draws nothing until a start and a cursor are set, or while in browse mode.
        if (startX == -1 || cursorY == -1) {
            return;
        }
        if (mode == 1) {
            return;
        }
        if (blinkCount % 2 != 0) {
            // 绘制闪加线光标的逻辑
            int fix_y = (int) (y + gap * 0.7);
            // Bar 2 scaled units wide, 35 × factor scaled units tall, set 0.7 of gap below y.
            RectF rect = new RectF(x, fix_y, x + AppPaths.scaleDimension(2),
                    fix_y + AppPaths.scaleDimension(35) * factor);
            Paint paint = new Paint();
            paint.setColor(0xFF0066E6); // 设置画笔颜色为蓝色
            canvas.drawRect(rect, paint);
        }
    }

    public final void drawHighlight(Canvas canvas) {
        if (startX == -1 || cursorY == -1) {
            return;
        }
        if (mode == 1) {
            return;
        }
        Paint paint = new Paint();
        paint.setColor(readerView.getContext().getColor(R.color.f));
        // Fills the full width from 18 scaled units above cursorY to the canvas bottom; it is
        // drawn before the items so they paint over it.
        RectF rect = new RectF(0, cursorY - AppPaths.scaleDimension(18), AppPaths.getScreenWidth(), canvas.getHeight());
        canvas.drawRect(rect, paint);
    }

    public final void drawDashedUnderline(Canvas canvas, int startX, int endX, int baseLine) {
        // An empty row draws nothing. Otherwise the line extends 10 scaled units past each end,
        // 0.7 of gap below the baseline, with equal dash and space lengths.
        if (startX >= endX) return;
        int fixedY = (int) (baseLine + gap * 0.7);
        float intervals[] = new float[]{AppPaths.getDimensionValueE() * 4, AppPaths.getDimensionValueE() * 4};
        DashPathEffect dashPathEffect = new DashPathEffect(intervals, 1);
        Paint mPaint = new Paint();
        // 设置效果
        mPaint.setPathEffect(dashPathEffect);
        mPaint.setColor(0xFF0066E6);
        mPaint.setStrokeWidth(AppPaths.scaleDimension(2));
        Path path = new Path();
        path.moveTo(startX - AppPaths.scaleDimension(10), fixedY);
        path.lineTo(endX + AppPaths.scaleDimension(10), fixedY);
        canvas.drawPath(path, mPaint);
        canvas.drawLine(startX - AppPaths.scaleDimension(10), fixedY, endX + AppPaths.scaleDimension(10), fixedY, mPaint);
    }

    /**
     * Walks the strips top-down. Each strip adds its visible height (height minus getCropTop) to
     * offset, clamped to what is left of the view. For example, viewHeight 2000, offset 1500,
     * height 1200 and cropTop 200 give 700 - 200 = 500. A strip without a layout still takes its
     * space.
     */
    public final void layoutLines(Canvas canvas) {
        // Cleared first so hit tests see only notes laid out in this frame.
        hitRects.clear();

        int offset = 0;
        for (int index = 0; index < lines.size(); index++) {
            RenderTask bitmap = (RenderTask) lines.get(index);
            int delta = viewHeight - offset;
            int pageBottom = bitmap.getHeight();
            if (pageBottom - bitmap.getCropTop() > delta) {
                pageBottom = bitmap.getCropTop() + delta;
            }

            PageLayout layout = bitmap.getResult();
            if (layout == null) {
                offset += pageBottom - bitmap.getCropTop();
                continue;
            }

            // 绘测所有的note
            List<NoteInfo> annotations = layout.getHeaders();
            for (NoteInfo note : annotations) {
                CharBox block = findBlockFor(note, layout);
                if (block == null) {
                    continue;
                }

                // Note row top is the block's char rect bottom minus gap, moved by getEndDelay and
                // cropTop into strip coordinates; adding offset converts it to view coordinates.
                int y = block.getCharRect().bottom - gap + bitmap.getEndDelay() - bitmap.getCropTop();


                Pair area = layoutItems(canvas, note.getItems(), offset + y, block);
                // Hit area spans the screen width, from 5 scaled units below the note's first row
                // to 5 below its last row's line.
                Rect rect = new Rect(0,
                        (int) (offset + y +  AppPaths.scaleDimension(5)),
                        AppPaths.getScreenWidth(),
                        (int) ((int)area.getSecond() + lineHeight + AppPaths.scaleDimension(5)));
                hitRects.add(new Pair(rect, block));
            }

            offset += pageBottom - bitmap.getCropTop();
        }
    }

    public final void drawSelection(Canvas canvas) {
        if (selectionRect == null) {
            return;
        }
        if (selectionRect.isEmpty()) {
            return;
        }
        Paint paint = new Paint();
        paint.setColor(readerView.getContext().getColor(R.color.g));
        // Works on a copy, so the stored selectionRect is not shifted; both edges move up by the
        // same 8 scaled units.
        Rect selection = new Rect(selectionRect);
        selection.top -= AppPaths.scaleDimension(8);
        selection.bottom -= AppPaths.scaleDimension(8);
        canvas.drawRect(selection, paint);
    }

    /**
     * The scale comes from the first non-marker item, or 100 if there is none. A StrikeNote adds an
     * indent of indent * factor, or wraps if that crosses rightLimit. A UnderlineNote always
     * breaks the row. For example, indent 60 at factor 1.5 gives 90. An empty list returns the row
     * margin and y unchanged.
     */
    public final Pair layoutItems(Canvas canvas, List<NoteLayer> items, int y, CharBox block) {
        // 布局当前正在选择的内容
        int x = startX;
        if (CollectionUtil.isNotEmpty(items)) {
            // The local startX shadows the field, which stays as the left margin each wrap returns
            // to.
            int startX = x;

            // 取第一个非标记元素的缩放比例
            int percent = 100;
            for (NoteLayer item : items) {
                if (item instanceof StrikeNote || item instanceof UnderlineNote) {
                    continue;
                }
                percent = item.getZoomPercent();
                break;
            }
            float factor = percent / 100.0f;
            for (NoteLayer item : items) {
                if (item instanceof StrikeNote) {
                    // 说明一个缩进字符
                    if (startX + (indent * factor) > rightLimit) {
                        Pair area = findColumnBreak(block, y, factor);

                        block = (CharBox) area.getFirst();
                        y = (int) area.getSecond();
                        startX = this.startX;
                    } else {
                        startX += (int) (indent * factor);
                    }
                    continue;
                } else if (item instanceof UnderlineNote) {
                    // 换行
                    Pair area = findColumnBreak(block, y, factor);

                    block = (CharBox) area.getFirst();
                    y = (int) area.getSecond();
                    startX = this.startX;
                    continue;
                }
                Bitmap bitmap = item.renderBitmap(item.getZoomPercent());
                // Wraps when the full bitmap width crosses rightLimit, which is stricter than the
                // 90% test in drawContent.
                if (bitmap.getWidth() + startX > rightLimit) {
                    Pair area = findColumnBreak(block, y, factor);
                    block = (CharBox) area.getFirst();
                    y = (int) area.getSecond();

                    startX = this.startX;
                }
                canvas.drawBitmap(bitmap, startX, y + (int) item.getLineWidth(), null); // 在光标位置绘制图片
                // The gap after each item scales with factor; for example, 5 × 1.5 becomes 7.
                startX = (int) (startX + bitmap.getWidth() + (columnGap * factor)); // 更新光标位置
            }

            x = startX;
        }

        return new Pair(x, y);
    }

    /**
     * Resolves a saved anchor in three passes: an exact match on a line rect's bottom-right
     * corner, then a rect that contains the anchor, then the nearest block. It returns null when
     * there are no lines or no blocks.
     */
    public final CharBox findBlockFor(NoteInfo note, PageLayout layout) {
        List<LayoutBounds> allLines = layout.getLines();
        if (CollectionUtil.isEmpty(allLines)) {
            return null;
        }

        CharBox block = null;
        for (LayoutBounds bounds : allLines) {
            List<CharBox> blocks = bounds.getLines();
            for (CharBox charBox : blocks) {
                Rect charRect = charBox.getLineRect();
                int right = charRect.right;
                int bottom = charRect.bottom;
                if (right == note.getAnchorX() && bottom == note.getAnchorY()) {
                    block = charBox;
                    break;
                }
            }
            if (block != null) {
                break;
            }
        }

        if (block == null) {
            for (LayoutBounds bounds : allLines) {
                List<CharBox> blocks = bounds.getLines();
                for (CharBox charBox : blocks) {
                    Rect charRect = charBox.getLineRect();
                    if (note.getAnchorX() >= charRect.left && note.getAnchorX() <= charRect.right
                            && note.getAnchorY() >= charRect.top && note.getAnchorY() <= charRect.bottom) {
                        block = charBox;
                        break;
                    }
                }
                if (block != null) {
                    break;
                }
            }
        }

        if (block == null) {
            int minDistance = Integer.MAX_VALUE;
            for (LayoutBounds bounds : allLines) {
                List<CharBox> blocks = bounds.getLines();
                for (CharBox charBox : blocks) {
                    Rect charRect = charBox.getLineRect();
                    int d1 = Math.abs(note.getAnchorX() - charRect.left);
                    int d2 = Math.abs(note.getAnchorX() - charRect.right);
                    int d3 = Math.abs(note.getAnchorY() - charRect.bottom);
                    // A block replaces the pick when its nearer horizontal distance plus its
                    // vertical distance beats the minimum; for example, distances 50, 5 and 300
                    // give 305.
                    int distance = Math.min(d1, d2) + d3;
                    // Equal distances keep the earlier block.
                    if (distance >= minDistance) {
                        continue;
                    }

                    minDistance = distance;
                    block = charBox;
                }
            }
        }

        return block;
    }

    /**
     * Compares by identity, so it finds only the very CharBox object taken from this layout.
     */
    public final LayoutBounds findLineOf(PageLayout layout, CharBox block) {
        List<LayoutBounds> lines = layout.getLines();
        if (CollectionUtil.isEmpty(lines)) {
            return null;
        }

        for (LayoutBounds bounds : lines) {
            List<CharBox> blocks = bounds.getLines();
            for (CharBox charBox : blocks) {
                if (charBox == block) {
                    return bounds;
                }
            }
        }

        return null;
    }

    /**
     * Uses equals, unlike the identity checks in findLineOf, removeSelected and startEditing.
     */
    public static boolean sameBlock(CharBox block, CharBox charBox) {
        return charBox.equals(block);
    }

    /**
     * Finds the strip line holding block, then moves to the first block of the next line. The loop
     * stops before the last line, so a block on a strip's last line drops to the fallback below.
     */
    public final Pair findColumnBreak(CharBox block, int y, float factor) {
        int offset = 0;
        for (int index = 0; index < lines.size(); index++) {
            RenderTask bitmap = (RenderTask) lines.get(index);
            int delta = viewHeight - offset;
            int pageBottom = bitmap.getHeight();
            if (pageBottom - bitmap.getCropTop() > delta) {
                pageBottom = bitmap.getCropTop() + delta;
            }

            PageLayout scanLayout = bitmap.getResult();
            // Strips without a layout still advance offset, so later strips keep correct view
            // coordinates.
            if (scanLayout == null || CollectionUtil.isEmpty(scanLayout.getLines())) {
                offset += pageBottom - bitmap.getCropTop();
                continue;
            }

            // 查找正在选中的那一行
            for (int i = 0; i < scanLayout.getLines().size() - 1; i++) {
                LayoutBounds bounds = scanLayout.getLines().get(i);
                if (bounds == null || CollectionUtil.isEmpty(bounds.getLines())) {
                    continue;
                }

                Optional<CharBox> opt = bounds.getLines().stream().filter(charBox -> sameBlock(block, charBox)).findAny();
                if (!opt.isPresent()) {
                    continue; // 未找到
                }
                // 找到目标光标，去获取下一个可插入的光标
                // 这种是找到了要与正在编辑的同一个滚动页面
                LayoutBounds nextLine = scanLayout.getLines().get(i + 1);
                if (nextLine == null || CollectionUtil.isEmpty(nextLine.getLines())) {
                    continue;
                }
                CharBox nextBlock = nextLine.getLines().get(0);
                int nextLineHeight = nextBlock.getLineRect().height();
                int layoutSameHeight = scanLayout.getLineHeight();
                int sameY = y + Math.round(lineHeight * factor);

                int sameEndY = nextBlock.getCharRect().bottom + bitmap.getEndDelay() - bitmap.getCropTop() + offset;
                // If the next line is over 2.2 layout lines tall and one line down still lies
                // above its bottom, the row stays on the same block. For example, y 500 plus 40 ×
                // 1.5 gives 560, which is under 700, so it stays.
                if (nextLineHeight > layoutSameHeight * 2.2 && sameY < sameEndY) {
                    return new Pair(block, sameY);
                }
                int endY = nextBlock.getCharRect().bottom - gap + bitmap.getEndDelay() - bitmap.getCropTop() + offset;
                return new Pair(nextBlock, endY);
            }

            offset += pageBottom - bitmap.getCropTop();
        }

        // 说明是目标不在同一个滚动页面，那就直接在下一行插入
        int endY = y + Math.round(lineHeight * factor);
        return new Pair(block, endY);
    }

    public void removeSelected(CharBox block) {
        int offset = 0;
        for (int index = 0; index < lines.size(); index++) {
            RenderTask bitmap = (RenderTask) lines.get(index);
            PageLayout layout = bitmap.getResult();
            // A strip with no layout iterates an empty list, so it is skipped.
            List<NoteInfo> headers = layout == null ? new ArrayList<NoteInfo>() : layout.getHeaders();
            Iterator<NoteInfo> it = headers.iterator();
            while (it.hasNext()) {
                NoteInfo note = it.next();

                CharBox b = findBlockFor(note, layout);
                if (b == null) {
                    continue;
                }

                // Removes only the first note whose resolved block is this exact object, saves
                // that strip's headers under its page index and stops.
                if (block == b) {
                    it.remove();
                    // save notes
                    NoteHelper.saveNotes(reader, headers, bitmap.getPageIndex());
                    return;
                }
            }

            int delta = viewHeight - offset;
            int pageBottom = bitmap.getHeight();
            if (pageBottom - bitmap.getCropTop() > delta) {
                pageBottom = bitmap.getCropTop() + delta;
            }

            offset += pageBottom - bitmap.getCropTop();
        }
    }

    public boolean startEditing(CharBox block) {
        int offset = 0;
        for (int index = 0; index < lines.size(); index++) {
            RenderTask bitmap = (RenderTask) lines.get(index);
            PageLayout layout = bitmap.getResult();
            List<NoteInfo> headers = layout == null ? new ArrayList<NoteInfo>() : layout.getHeaders();
            Iterator<NoteInfo> it = headers.iterator();
            while (it.hasNext()) {
                NoteInfo header = it.next();

                CharBox b = findBlockFor(header, layout);
                if (b == null) {
                    continue;
                }

                // On a match, the cursor goes to the line's bounds bottom minus gap in view
                // coordinates, and the note's items become the pending row. The note is removed
                // from the in-memory headers; onPause adds it back and saves.
                if (block == b) {
                    LayoutBounds bounds = findLineOf(layout, b);
                    if (bounds == null) {
                        continue;
                    }
                    int y = bounds.getBounds().bottom - gap + bitmap.getEndDelay() - bitmap.getCropTop() + offset;
                    this.cursorY = y;
                    this.pageIndex = bitmap.getPageIndex();
                    this.selectedBlock = b;
                    this.startX = (int)(reader.getRenderParams().getIndent() * AppPaths.getDimensionValueE());
                    this.pendingItems.clear();
                    this.pendingItems.addAll(header.getItems());
                    it.remove();
                    this.scalePercent = header.getZoomPercent();

                    // 发送事件，通知当前缩放比例
                    ListenerRegistry.dispatchPageEvent(new BusEvent(8, Integer.valueOf(this.scalePercent)));
                    return true;
                }
            }

            int delta = viewHeight - offset;
            int pageBottom = bitmap.getHeight();
            if (pageBottom - bitmap.getCropTop() > delta) {
                pageBottom = bitmap.getCropTop() + delta;
            }

            offset += pageBottom - bitmap.getCropTop();
        }

        return false;
    }

    /**
     * Checks only y; the first rect whose vertical span contains y wins and x is ignored.
     */
    public Pair hitTestRect(int x, int y) {
        for (Pair pair : hitRects) {
            Rect rect = (Rect) pair.getFirst();
            if (y >= rect.top && y <= rect.bottom) {
                return pair;
            }
        }

        return null;
    }

    public boolean scrollCursor(int delta) {
        // Accepts the move only if the row stays between one line from the top and 250 scaled
        // units above the view bottom. For example, lastTouchY 900 and delta 100 give 800.
        int distance = lastTouchY - delta;
        int max = (int)(readerView.getHeight() - 250 * AppPaths.getDimensionValueE());
        if (distance > lineHeight && distance <= max) {
            cursorY -= delta;
            readerView.invalidate();
            return true;
        } else {
            return false;
        }
    }

    public void setSelection(int pageIndex, CharBox block, int y) {
        this.pageIndex = pageIndex;
        this.selectedBlock = block;
        this.startX = (int)(reader.getRenderParams().getIndent() * AppPaths.getDimensionValueE());
        // The cursor row starts gap above the given y.
        this.cursorY = y - gap;
    }

    /**
     * The canvas height and the strip list are stored first because every layout walk reads them
     * from fields.
     */
    public void drawFrame(Canvas canvas, LinkedList lines) {
        viewHeight = canvas.getHeight();
        this.lines = lines;

        if (CollectionUtil.isEmpty(lines)) {
            return;
        }

        // 绘测当前选中的部分
        drawSelection(canvas);
        // 计算图片在屏幕上的具体位置
        layoutLines(canvas);

        // 编辑的时候在最后补一行
        if (mode == 3) {
            drawHighlight(canvas);

            Pair result = drawContent(canvas);

            float factor = scalePercent / 100.0f;
            if (result != null) {
                // When the row passes the limit, the view scrolls by the excess. For example, max
                // 1250 and lastTouchY 1400 scroll 150.
                lastTouchY = (int)result.getSecond() + Math.round(lineHeight * factor);

                drawCursor(canvas, (int) result.getFirst(), (int) result.getSecond(), factor);

                int max = (int)(readerView.getHeight() - 250 * AppPaths.getDimensionValueE());
                if (lastTouchY > max) {
                    readerView.handleScroll(null, null, 0, lastTouchY - max);
                }
            }
        }
    }

    public void setSelectionRect(Rect rect) {
        // Stores the reference; drawSelection shifts a copy, not this rect.
        selectionRect = rect;
    }
}
