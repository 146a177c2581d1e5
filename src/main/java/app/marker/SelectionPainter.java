/*
 * Draws annotations over the reader canvas and manages one note being edited below a text block.
 * drawPages is the per-frame entry point: it records the canvas height and page list, paints the
 * highlight, redraws every saved note and rebuilds hitAreas. In the PENDING state it then paints
 * the edit background, the edited items, any preview items with a dashed underline, and the
 * blinking cursor. Page events add or remove items and change the zoom, and selectBlock pulls a
 * saved note back into items for editing. onPause writes items back as a new NoteInfo on its page
 * and saves that page's notes.
 */
package app.marker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;

import app.event.LifecycleListener;
import app.event.PageEvent;
import app.event.PageEventListener;
import app.idle.ColorRes;
import app.pdf.layout.BlockGroup;
import app.pdf.layout.DocumentState;
import app.pdf.layout.LayoutBlock;
import app.pdf.layout.PageLayout;
import app.base.AppEnvironment;
import app.reader.ListenerRegistry;
import app.util.CollectionUtil;
import app.util.NoteStore;
import app.util.ObjectPair;

import com.lanviza.xbreader.pdf.reader.ReaderView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import zaltevio.NoteInfo;
import zaltevio.NoteLayer;
import zaltevio.StrikeNote;
import zaltevio.UnderlineNote;

/**
 * 绘制选中文本的工具类
 *
 */
public class SelectionPainter implements PageEventListener, LifecycleListener {

    /**
     * state is only ever set to CLEARED or PENDING here; PENDING enables the background, edited
     * items and cursor drawing.
     */
    private static final int CLEARED = 1;       // 已经清除高亮
    private static final int PENDING = 3;       // 拖动选中未完成

    public DocumentState document;
    public ReaderView view;
    public int state = CLEARED;
    /**
     * Set to 8dp in the constructor; subtracted from block bottoms to get baselines, and 0.7 times
     * it lowers the cursor and dashed lines.
     */
    public int gap = 0;

    // 定时重绘以闪烁编辑光标
    public Runnable blinkTask = new Runnable() {
        @Override
        public void run() {
            // Each run redraws, bumps blinkCounter and reschedules itself 500 ms later until
            // onPause removes it; drawCursor skips even counts, so the cursor shows on alternate
            // runs.
            view.invalidate();
            blinkCounter++;
            handler.postDelayed(blinkTask, 500);
        }
    };

    // 画布高度
    public int viewHeight = -1;

    // 当前绘制的页面列表
    public LinkedList<PageTile> pageList = null;

    // 当前编辑注释的缩放比例
    public int zoomPercent = 100;

    // 已绘制注释占据的区域及其绑定的文本块
    public List<ObjectPair> hitAreas = new ArrayList<ObjectPair>();

    // 预览中的注释
    public List<NoteLayer> pendingItems;

    // 光标闪烁计数
    public int blinkCounter = 1;

    // 需要高亮的矩形区域
    public Rect highlightRect = null;

    /**
     * Created on the constructing thread's looper; blinkTask is posted to it.
     */
    public Handler handler = new Handler();
    // 光标下方的y坐标
    public int cursorY = -1;
    /**
     * Right limit for note layout; anything that would cross it wraps to the next line.
     */
    public int maxWidth = 0;
    // 多个注释之间的间距
    public int itemSpacing = (int) (AppEnvironment.getDimenSmall() * 5);
    // 空格的宽度
    public int spaceWidth = (int) (AppEnvironment.getDimenSmall() * 20);
    // 正在编辑的注释
    public List<NoteLayer> items = new ArrayList<>();
    /**
     * Block the edited note is attached to; onPause stores its content rect's right and bottom as
     * the note's anchor.
     */
    public LayoutBlock selectedBlock;
    // 注释的行高
    public int lineHeight = (int) (AppEnvironment.getDimenSmall() * 40);
    // 注释行的起始x坐标
    public int originX = -1;
    // 编辑位置的y坐标
    public int anchorY = -1;
    /**
     * Page of the edited note; onPause adds the note to the tile whose index equals this.
     */
    public int pageIndex;

    public SelectionPainter(DocumentState document, ReaderView view) {
        this.document = document;
        this.view = view;
        maxWidth = (int) (AppEnvironment.getScreenWidth() - AppEnvironment.scaleByDensity(document.getViewOptions().getFontSize() * 0.5f));
        // Registers with the registry instance for page and lifecycle events, which drive
        // onPageEvent, onPause and onResume.
        ListenerRegistry.getInstance().addPageListener(this);
        ListenerRegistry.getInstance().addLifecycleListener(this);
        gap = (int) AppEnvironment.scaleByDensity(8);
        // originX is font size times the small dimension, e.g. font 20 and dimension 3 give 60.
        originX = (int) (document.getViewOptions().getFontSize() * AppEnvironment.getDimenSmall());
    }

    @Override
    public void onPause() {
        // Commits only when there are items and a selected block; the note is appended to the
        // matching tile's text list and the whole list for that page is saved.
        if (CollectionUtil.isNotEmpty(items) && selectedBlock != null) {
            NoteInfo noteInfo = new NoteInfo();
            // The list is copied so that clearing items below does not empty the saved note.
            noteInfo.setItems(new ArrayList<>(items));
            // The zoomPercent field carries the zoom of the first item, even when that item is a
            // strike or underline note. selectBlock reads it back as the zoom.
            noteInfo.setZoomPercent(items.get(0).getZoomPercent());
            Rect contentRect = selectedBlock.getContentRect();
            int left = contentRect.right;
            int top = contentRect.bottom;
            // The block's content right and bottom are stored as the anchor x and y. This
            // pair is what findBlock matches exactly on its first pass.
            noteInfo.setAnchorX(left);
            noteInfo.setAnchorY(top);
            noteInfo.setPageIndex(pageIndex);
            // If no tile in pageList has pageIndex, nothing is saved and items keeps its contents.
            if (CollectionUtil.isNotEmpty(pageList)) {
                for (PageTile pageTile : pageList) {
                    if (pageIndex == pageTile.getIndex()) {
                        List<NoteInfo> noteInfoList = pageTile.getLayout().getTexts();
                        if (noteInfoList != null) {
                            noteInfoList.add(noteInfo);
                            NoteStore.saveNotes(document, noteInfoList, pageIndex);
                        }
                        // Items are cleared even when the tile's text list is null and nothing was
                        // saved.
                        items.clear();
                        break;
                    }
                }
            }
        }
        // Editing ends in every case: the state is cleared and the blink stops.
        state = CLEARED;
        handler.removeCallbacks(blinkTask);
        view.invalidate();
    }

    @Override
    public void onResume() {
        // Enters editing mode; the first blink comes 500 ms after resume.
        state = PENDING;
        handler.postDelayed(blinkTask, 500);
        view.invalidate();
    }

    // 响应注释修改事件，需要修改用户刚刚点击的注释或者添加注释
    @Override
    public void onPageEvent(PageEvent e) {
        // Type 1 sets the preview list and its zoom; 2 drops the preview; 3 moves notes into
        // items; 4 appends a StrikeNote, laid out as a space; 5 appends an UnderlineNote, laid out
        // as a line break; 6 removes the last item; 7 applies a new zoom to all preview and edited
        // items.
        if (e.getType() == 1) {
            pendingItems = (List<NoteLayer>) e.getData();
            if (CollectionUtil.isNotEmpty(pendingItems)) {
                for (NoteLayer notes : pendingItems) {
                    // Strike and underline entries are skipped, so zoomPercent comes from the
                    // first entry of another type and is unchanged if there is none.
                    if (notes instanceof UnderlineNote || notes instanceof StrikeNote) {
                        continue;
                    }
                    zoomPercent = notes.getZoomPercent();
                    break;
                }
            }
        } else if (e.getType() == 2) {
            pendingItems = null;
        } else if (e.getType() == 3) {
            pendingItems = null;
            List<NoteLayer> result = (List<NoteLayer>) e.getData();
            items.addAll(result);
            if (CollectionUtil.isNotEmpty(items)) {
                for (NoteLayer notes : items) {
                    if (notes instanceof UnderlineNote || notes instanceof StrikeNote) {
                        continue;
                    }
                    zoomPercent = notes.getZoomPercent();
                    break;
                }
            }
        } else if (e.getType() == 4) {
            items.add(new StrikeNote());
        } else if (e.getType() == 5) {
            items.add(new UnderlineNote());
        } else if (e.getType() == 6) {
            if (CollectionUtil.isNotEmpty(items)) {
                items.remove(items.size() - 1);
            }
        } else if (e.getType() == 7) {
            // The event data is unboxed as an Integer, so a null value throws here.
            zoomPercent = (Integer) e.getData();
            if (CollectionUtil.isNotEmpty(pendingItems)) {
                for (NoteLayer notes : pendingItems) {
                    notes.setZoomPercent(zoomPercent);
                }
            }
            if (CollectionUtil.isNotEmpty(items)) {
                for (NoteLayer notes : items) {
                    notes.setZoomPercent(zoomPercent);
                }
            }
        }
        // Every event type, recognised or not, triggers a redraw.
        view.invalidate();
    }

    // 绘制正在编辑的注释和预览中的注释，返回光标位置
    public final ObjectPair drawPendingItems(Canvas canvas) {
        // Lays out the edited items from anchorY under selectedBlock, then continues the preview
        // items on the same line. It returns the next free x and the line y, which drawPages uses
        // as the cursor position.
        int baseline = anchorY;
        ObjectPair result = drawItems(canvas, items, baseline, selectedBlock);
        int tempX = (Integer) result.getFirst();
        int tempY = (Integer) result.getSecond();
        // tempX is where the current dashed run starts and availableRight where the next preview
        // bitmap goes; they differ once previews are placed on a line.
        int availableRight = tempX;
        float factor = zoomPercent / 100f;
        // 绘制预览中的注释，并在下方画虚线
        if (CollectionUtil.isNotEmpty(pendingItems)) {
            LayoutBlock block = selectedBlock;
            for (NoteLayer item : pendingItems) {
                Bitmap bitmap = item.renderBitmap(item.getZoomPercent());
                // Only 90% of the width is tested, so an item may overhang maxWidth by up to a
                // tenth of its width; e.g. x 900 and maxWidth 1050: width 200 gives 1080 and
                // wraps, width 160 gives 1044 and stays.
                if (availableRight + bitmap.getWidth() * 0.9 > maxWidth) {
                    // 换行前为本行画虚线
                    drawDashedUnderline(canvas, tempX, availableRight, (int) (tempY + lineHeight * factor - AppEnvironment.scaleByDensity(8) * factor));
                    ObjectPair nextLine = nextLinePosition(block, tempY, factor);
                    block = (LayoutBlock) nextLine.getFirst();
                    tempY = (Integer) nextLine.getSecond();
                    tempX = originX;
                    availableRight = originX;
                }
                // Preview spacing below is the unscaled itemSpacing, while drawItems scales
                // spacing by the zoom factor.
                canvas.drawBitmap(bitmap, availableRight, tempY + item.getLineWidth(), null);
                availableRight += bitmap.getWidth() + itemSpacing;
            }
            // The last line's underline is raised by 2dp scaled, where wrapped lines use 8dp.
            drawDashedUnderline(canvas, tempX, availableRight, (int) (tempY + lineHeight * factor - AppEnvironment.scaleByDensity(2) * factor));
            tempX = availableRight;
        }
        return new ObjectPair(tempX, tempY);
    }

    // 绘制可编辑光标
    public final void drawCursor(Canvas canvas, int left, int y, float factor) {
        // No cursor before an anchor exists, after editing ends, or on even blink counts.
        if (originX == -1 || anchorY == -1 || state == CLEARED) {
            return;
        }
        if (blinkCounter % 2 == 0) {
            return;
        }
        // The bar is lowered by 0.7 * gap like the dashed line, and is 2dp wide and 35dp times the
        // zoom factor tall.
        y = (int) (y + gap * 0.7);
        RectF lineRect = new RectF(left, y,
                left + AppEnvironment.scaleByDensity(2),
                y + AppEnvironment.scaleByDensity(35) * factor);
        Paint paint = new Paint();
        paint.setColor(-0xff991a);
        canvas.drawRect(lineRect, paint);
    }

    // 绘制显示可编辑光标后的背景色
    public final void drawSelectionBackground(Canvas canvas) {
        if (originX == -1 || anchorY == -1 || state == CLEARED) {
            return;
        }
        Paint paint = new Paint();
        paint.setColor(view.getContext().getColor(ColorRes.editBackground));
        // Covers the full width from 18dp above anchorY to the canvas bottom; drawPages paints it
        // after the saved notes, so it lies over any saved note below that point.
        RectF rectF = new RectF(0, anchorY - AppEnvironment.scaleByDensity(18),
                AppEnvironment.getScreenWidth(), canvas.getHeight());
        canvas.drawRect(rectF, paint);
    }

    // 在start和end之间画一条虚线
    public final void drawDashedUnderline(Canvas canvas, int start, int end, int top) {
        // An empty or reversed range draws nothing; otherwise the line extends 10dp past each end.
        if (start >= end) {
            return;
        }
        top = (int) (top + gap * 0.7);
        // Dashes and gaps are each four small dimensions long, with a phase of 1.
        DashPathEffect pathEffect = new DashPathEffect(new float[]{AppEnvironment.getDimenSmall() * 4, AppEnvironment.getDimenSmall() * 4}, 1);
        Paint paint = new Paint();
        paint.setPathEffect(pathEffect);
        paint.setColor(-0xff991a);
        paint.setStrokeWidth(AppEnvironment.scaleByDensity(2));

        Path path = new Path();
        //画出虚线的样式
        path.moveTo(start - AppEnvironment.scaleByDensity(10), top);
        path.lineTo(end + AppEnvironment.scaleByDensity(10), top);
        canvas.drawPath(path, paint);
        canvas.drawLine(start - AppEnvironment.scaleByDensity(10), top, end + AppEnvironment.scaleByDensity(10), top, paint);
    }

    // 绘制各页已保存的注释并记录它们占据的区域
    public final void layoutHitAreas(Canvas canvas) {
        // Rebuilt from scratch each frame, so hitTestArea only sees notes drawn in the latest
        // drawPages.
        hitAreas.clear();
        int currentY = 0;
        for (int i = 0; i < pageList.size(); i++) {
            PageTile pageTile = pageList.get(i);
            // screenTop is the canvas height left below the pages already stacked. A taller page
            // is cut to fit: e.g. viewHeight 2000, currentY 1500, page 900 with collapsed 100
            // gives 800 > 500, so pageHeight becomes 600 and the page adds 500.
            int screenTop = viewHeight - currentY;
            int pageHeight = pageTile.getHeight();
            if (pageHeight - pageTile.getCollapsedHeight() > screenTop) {
                pageHeight = pageTile.getCollapsedHeight() + screenTop;
            }
            PageLayout layout = pageTile.getLayout();
            if (layout == null) {
                // Pages without a layout still advance currentY, so later pages keep their
                // offsets.
                currentY += pageHeight - pageTile.getCollapsedHeight();
                continue;
            }
            List<NoteInfo> noteList = layout.getTexts();
            for (NoteInfo info : noteList) {
                LayoutBlock block = findBlock(info, layout);
                if (block == null) {
                    continue;
                }
                // Baseline in canvas coordinates: block bottom minus gap, shifted by the tile
                // offset, less its collapsed height, plus the height of earlier pages.
                int lineUnderbase = block.getBounds().bottom - gap + pageTile.getOffset() - pageTile.getCollapsedHeight() + currentY;
                ObjectPair result = drawItems(canvas, info.getItems(), lineUnderbase, block);
                // The hit area spans the screen width from 5dp below the baseline to one
                // lineHeight plus 5dp below the last line the note reached.
                Rect rect = new Rect(0, (int) (lineUnderbase + AppEnvironment.scaleByDensity(5)),
                        AppEnvironment.getScreenWidth(),
                        (int) (((Integer) result.getSecond()) + lineHeight + AppEnvironment.scaleByDensity(5)));
                hitAreas.add(new ObjectPair(rect, block));
            }
            currentY += pageHeight - pageTile.getCollapsedHeight();
        }
    }

    // 绘制高亮矩形
    public final void drawHighlightRect(Canvas canvas) {
        if (this.highlightRect == null || this.highlightRect.isEmpty()) {
            return;
        }
        Paint rectPaint = new Paint();
        rectPaint.setColor(view.getContext().getColor(ColorRes.highlightBackground));
        // A copy is moved 8dp up for drawing, leaving highlightRect itself unchanged between
        // frames.
        Rect rect = new Rect(this.highlightRect);
        rect.top -= AppEnvironment.scaleByDensity(8);
        rect.bottom -= AppEnvironment.scaleByDensity(8);
        canvas.drawRect(rect, rectPaint);
    }

    // 绘制一行注释，一个注释块
    public final ObjectPair drawItems(Canvas canvas, List<NoteLayer> info, int baseline, LayoutBlock startBlock) {
        // Works left to right from originX: strike entries advance x by a scaled space, underline
        // entries force a new line, and other notes draw their bitmap and advance by its width
        // plus scaled spacing. Wraps go to the position from nextLinePosition, and the next free x
        // and the last line y are returned.
        int x = originX;
        int y = baseline;
        if (CollectionUtil.isNotEmpty(info)) {
            float factor;
            // Without any ordinary note the factor stays 1; e.g. zoom 150 gives 1.5, so a
            // spaceWidth of 60 advances 90.
            int tempZoomPercent = 100;
            LayoutBlock block = startBlock;
            // 以第一个普通注释的缩放比例为准
            for (NoteLayer notes : info) {
                if (notes instanceof StrikeNote || notes instanceof UnderlineNote) {
                    continue;
                }
                tempZoomPercent = notes.getZoomPercent();
                break;
            }
            factor = tempZoomPercent / 100f;
            for (NoteLayer notes : info) {
                if (notes instanceof StrikeNote) {
                    // A space that would cross maxWidth becomes a line break and adds no width on
                    // the new line.
                    if (x + spaceWidth * factor > maxWidth) {
                        ObjectPair nextLine = nextLinePosition(block, y, factor);
                        block = (LayoutBlock) nextLine.getFirst();
                        y = (Integer) nextLine.getSecond();
                        x = originX;
                        continue;
                    }
                    x += (int) (spaceWidth * factor);
                } else if (notes instanceof UnderlineNote) {
                    ObjectPair nextLine = nextLinePosition(block, y, factor);
                    block = (LayoutBlock) nextLine.getFirst();
                    y = (Integer) nextLine.getSecond();
                    x = originX;
                } else {
                    // Bitmaps render at each note's own zoom, while spacing and wrapping use the
                    // common factor.
                    Bitmap bitmap = notes.renderBitmap(notes.getZoomPercent());
                    if (x + bitmap.getWidth() > maxWidth) {
                        ObjectPair nextLine = nextLinePosition(block, y, factor);
                        block = (LayoutBlock) nextLine.getFirst();
                        y = (Integer) nextLine.getSecond();
                        x = originX;
                    }
                    int lineWidth = notes.getLineWidth();
                    // Each bitmap is lowered by its note's line width below the line top.
                    canvas.drawBitmap(bitmap, x, y + lineWidth, null);
                    x += bitmap.getWidth();
                    x += itemSpacing * factor;
                }
            }
        }
        return new ObjectPair(x, y);
    }

    // 查找注释绑定的文本块
    public final LayoutBlock findBlock(NoteInfo info, PageLayout layout) {
        // Tries three passes, each taking the first hit in layout order. First it looks for an
        // exact match on content right and bottom (the pair onPause stores), then a content rect
        // containing the anchor, then the nearest block. Null is returned only when no line holds
        // a block.
        List<BlockGroup> lines = layout.getRects();
        if (CollectionUtil.isEmpty(lines)) {
            return null;
        }
        LayoutBlock block = null;
        for (BlockGroup line : lines) {
            List<LayoutBlock> blocks = line.getBlocks();
            for (LayoutBlock item : blocks) {
                Rect rect = item.getContentRect();
                if (rect.right == info.getAnchorX() && rect.bottom == info.getAnchorY()) {
                    block = item;
                    break;
                }
            }
            if (block != null) {
                break;
            }
        }
        if (block == null) {
            // 查找包含该位置的文本块
            for (BlockGroup line : lines) {
                List<LayoutBlock> blocks = line.getBlocks();
                for (LayoutBlock item : blocks) {
                    Rect rect = item.getContentRect();
                    if (info.getAnchorX() >= rect.left && info.getAnchorX() <= rect.right
                            && info.getAnchorY() >= rect.top && info.getAnchorY() <= rect.bottom) {
                        block = item;
                        break;
                    }
                }
                if (block != null) {
                    break;
                }
            }
        }
        // 取距离最近的文本块
        if (block == null) {
            int minDistance = Integer.MAX_VALUE;
            for (BlockGroup line : lines) {
                List<LayoutBlock> blocks = line.getBlocks();
                for (LayoutBlock item : blocks) {
                    Rect rect = item.getContentRect();
                    int leftDistance = Math.abs(info.getAnchorX() - rect.left);
                    int rightDistance = Math.abs(info.getAnchorX() - rect.right);
                    int bottomDistance = Math.abs(info.getAnchorY() - rect.bottom);
                    // A block takes over when any one of its three distances beats the best so
                    // far, and the best becomes its smallest distance; e.g. anchor (500,300)
                    // against left 100, right 480, bottom 320 gives 400, 20, 20, so the best is
                    // 20.
                    if (minDistance > leftDistance || minDistance > rightDistance || minDistance > bottomDistance) {
                        minDistance = Math.min(Math.min(leftDistance, rightDistance), bottomDistance);
                        block = item;
                    }
                }
            }
        }
        return block;
    }

    // 查找文本块所在的排版行
    public final BlockGroup findLine(PageLayout layout, LayoutBlock block) {
        // Blocks are matched by reference, so the block must come from this same layout.
        List<BlockGroup> lines = layout.getRects();
        if (CollectionUtil.isEmpty(lines)) {
            return null;
        }
        for (BlockGroup line : lines) {
            List<LayoutBlock> blocks = line.getBlocks();
            for (LayoutBlock item : blocks) {
                if (item == block) {
                    return line;
                }
            }
        }
        return null;
    }

    // 计算换行后注释的绘制位置
    public final ObjectPair nextLinePosition(LayoutBlock block, int baseline, float factor) {
        // Searches every tile for the line holding block and moves to the first block of the
        // following line. Otherwise it stays on block one scaled lineHeight lower; e.g. baseline
        // 400, lineHeight 120 and factor 1.5 give 580.
        int y = baseline;
        int currentHeight = 0;
        for (int i = 0; i < pageList.size(); i++) {
            PageTile pageTile = pageList.get(i);
            int screenTop = viewHeight - currentHeight;
            int pageHeight = pageTile.getHeight();
            if (pageHeight - pageTile.getCollapsedHeight() > screenTop) {
                pageHeight = pageTile.getCollapsedHeight() + screenTop;
            }
            PageLayout layout = pageTile.getLayout();
            if (CollectionUtil.isEmpty(layout.getRects())) {
                currentHeight += pageHeight - pageTile.getCollapsedHeight();
                continue;
            }
            // The last line is not searched because it has no following line; a block there gets
            // the default step.
            for (int j = 0; j < layout.getRects().size() - 1; j++) {
                BlockGroup line = layout.getRects().get(j);
                if (line == null || CollectionUtil.isEmpty(line.getBlocks())) {
                    continue;
                }
                Optional<LayoutBlock> action = line.getBlocks().stream().filter(block1 -> sameBlock(block, block1)).findAny();
                if (action.isPresent()) {
                    BlockGroup nextLine = layout.getRects().get(j + 1);
                    // An empty following line does not end the search; later lines and pages are
                    // still checked.
                    if (nextLine == null || CollectionUtil.isEmpty(nextLine.getBlocks())) {
                        continue;
                    }
                    LayoutBlock item = nextLine.getBlocks().get(0);
                    int blockHeight = item.getContentRect().height();
                    int averageHeight = layout.computeLineHeight();
                    int lastY = y + Math.round(lineHeight * factor);
                    int nextY = item.getBounds().bottom + pageTile.getOffset() - pageTile.getCollapsedHeight() + currentHeight;
                    // If the next line's first block is over 2.2 times the computed line height
                    // and one step down still lies above its bottom, the note stays on block; e.g.
                    // average 40 and block 100 exceed 88.
                    if (blockHeight > averageHeight * 2.2 && lastY < nextY) {
                        // 下一行很高时仍使用当前文本块
                        return new ObjectPair(block, lastY);
                    }
                    // Otherwise the note moves onto the next line's first block, with its baseline
                    // gap above that block's bottom in canvas coordinates.
                    nextY = item.getBounds().bottom - gap + pageTile.getOffset() - pageTile.getCollapsedHeight() + currentHeight;
                    return new ObjectPair(item, nextY);
                }
            }
            currentHeight += pageHeight - pageTile.getCollapsedHeight();
        }
        y += Math.round(lineHeight * factor);
        return new ObjectPair(block, y);
    }

    private static boolean sameBlock(LayoutBlock block, LayoutBlock block1) {
        // Compares with equals, whereas findLine, removeFromPage and selectBlock compare by
        // reference.
        return block1.equals(block);
    }

    /**
     * Deletes the first saved note whose resolved block is item and saves that page's notes; pages
     * after the first match are untouched.
     */
    public void removeFromPage(LayoutBlock item) {
        int currentHeight = 0;
        for (int i = 0; i < pageList.size(); i++) {
            PageTile pageTile = pageList.get(i);
            PageLayout layout = pageTile.getLayout();
            List<NoteInfo> noteList = layout.getTexts();
            Iterator<NoteInfo> itr = noteList.iterator();
            boolean handled = false;
            while (itr.hasNext()) {
                NoteInfo noteInfo = itr.next();
                LayoutBlock block = findBlock(noteInfo, layout);
                if (block == null) {
                    continue;
                }
                if (item == block) {
                    itr.remove();
                    handled = true;
                    break;
                }
            }
            if (handled) {
                NoteStore.saveNotes(document, noteList, pageTile.getIndex());
                break;
            }
            int screenTop = viewHeight - currentHeight;
            int pageHeight = pageTile.getHeight();
            if (pageHeight - pageTile.getCollapsedHeight() > screenTop) {
                pageHeight = pageTile.getCollapsedHeight() + screenTop;
            }
            currentHeight += pageHeight - pageTile.getCollapsedHeight();
        }
    }

    /**
     * Moves a saved note into editing. It is removed from its page list without saving, its items
     * replace items, and anchorY is set from its line's bottom in canvas coordinates. The note's
     * zoom is broadcast as event type 8, and false is returned when no note resolves to item.
     */
    public boolean selectBlock(LayoutBlock item) {
        int currentHeight = 0;
        for (int i = 0; i < pageList.size(); i++) {
            PageTile pageTile = pageList.get(i);
            PageLayout layout = pageTile.getLayout();
            List<NoteInfo> noteList = layout.getTexts();
            Iterator<NoteInfo> itr = noteList.iterator();
            while (itr.hasNext()) {
                NoteInfo noteInfo = itr.next();
                LayoutBlock block = findBlock(noteInfo, layout);
                if (block == null) {
                    continue;
                }
                if (item == block) {
                    BlockGroup line = findLine(layout, block);
                    // A block outside every line leaves its note in place, and the search
                    // continues.
                    if (line == null) {
                        continue;
                    }
                    //最新注释的位置
                    this.anchorY = line.getBounds().bottom - gap + pageTile.getOffset() - pageTile.getCollapsedHeight() + currentHeight;
                    this.pageIndex = pageTile.getIndex();
                    this.selectedBlock = block;
                    originX = (int) (document.getViewOptions().getFontSize() * AppEnvironment.getDimenSmall());
                    items.clear();
                    items.addAll(noteInfo.getItems());
                    itr.remove();
                    zoomPercent = noteInfo.getZoomPercent();
                    ListenerRegistry.dispatchPageEvent(new PageEvent(8, zoomPercent));
                    return true;
                }
            }
            int screenTop = viewHeight - currentHeight;
            int pageHeight = pageTile.getHeight();
            if (pageHeight - pageTile.getCollapsedHeight() > screenTop) {
                pageHeight = pageTile.getCollapsedHeight() + screenTop;
            }
            currentHeight += pageHeight - pageTile.getCollapsedHeight();
        }
        return false;
    }

    // 按y坐标查找命中的注释区域
    public ObjectPair hitTestArea(int x, int y) {
        // Only y is compared, since every hit area spans the screen width; on overlap the first
        // area drawn wins.
        for (ObjectPair noteArea : hitAreas) {
            Rect rect = (Rect) noteArea.getFirst();
            if (y >= rect.top && y <= rect.bottom) {
                return noteArea;
            }
        }
        return null;
    }

    // 滑动时移动编辑位置，超出可用范围时返回false
    public boolean scrollBy(int distanceY) {
        // Moves anchorY only while the new cursor y stays above one lineHeight and at or below the
        // bottom line; e.g. cursorY 900 and distance 100 give 800.
        int newY = this.cursorY - distanceY;
        int bottomLine = (int) (view.getHeight() - AppEnvironment.getDimenSmall() * 250);
        if (newY > lineHeight && newY <= bottomLine) {
            this.anchorY -= distanceY;
            view.invalidate();
            return true;
        } else {
            return false;
        }
    }

    // 设置编辑位置绑定的页面和文本块
    public void setSelectionAnchor(int pageIndex, LayoutBlock item, int bottom) {
        // bottom is a canvas y; the baseline sits gap above it. items is not cleared here.
        this.pageIndex = pageIndex;
        this.selectedBlock = item;
        originX = (int) (document.getViewOptions().getFontSize() * AppEnvironment.getDimenSmall());
        //最新注释的位置
        this.anchorY = bottom - gap;
    }

    // 绘制高亮、已保存的注释，以及编辑中的注释和光标
    public void drawPages(Canvas canvas, LinkedList pageList) {
        // Must run before the other drawing in a frame, because it sets viewHeight and pageList,
        // which layoutHitAreas and nextLinePosition read.
        this.viewHeight = canvas.getHeight();
        this.pageList = pageList;
        if (CollectionUtil.isEmpty(pageList)) {
            return;
        }
        drawHighlightRect(canvas);
        layoutHitAreas(canvas);
        if (state == PENDING) {
            drawSelectionBackground(canvas);
            ObjectPair lineResult = drawPendingItems(canvas);
            float factor = zoomPercent / 100f;
            if (lineResult != null) {
                // cursorY is the cursor line's top plus one scaled lineHeight; scrollBy and the
                // check below compare against it.
                this.cursorY = ((Integer) lineResult.getSecond()) + Math.round(lineHeight * factor);
                drawCursor(canvas, (Integer) lineResult.getFirst(), (Integer) lineResult.getSecond(), factor);
                int actionBarTop = (int) (view.getHeight() - AppEnvironment.getDimenSmall() * 250);
                // 光标超出可用区域时滚动视图
                if (this.cursorY > actionBarTop) {
                    // The overflow past the reserved bottom area is passed to onFling; e.g.
                    // cursorY 2100 with actionBarTop 1900 passes 200.
                    view.onFling(null, null, 0, this.cursorY - actionBarTop);
                }
            }
        }
    }

    public void setHighlightRect(Rect rect) {
        // A null or empty rect turns the highlight off on the next draw.
        this.highlightRect = rect;
    }
}
