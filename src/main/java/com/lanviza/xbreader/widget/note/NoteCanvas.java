/*
 * Turns touch input into handwritten strokes on a ruled writing line and keeps them in two tiers:
 * the strokes of the group being written, and earlier groups that slide further left each time a
 * new one is archived. A gesture builds currentPoints, and on release commitPoints turns it into a
 * stroke, re-splits every group at wide horizontal bands (findGaps, splitBlock), shrinks each
 * piece (scaleTextBlock) and broadcasts the whole list. Ending a stroke past 70% of the view width
 * raises a side strip showing the tail of the current writing, and the next press inside that
 * strip archives the current strokes. Undo and redo move strokes between strokeList and
 * backStrokeList, and loadSettings registers the view for the one bus event it handles.
 */
package com.lanviza.xbreader.widget.note;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.lanviza.xbreader.R;

import app.storage.AppPaths;

import app.storage.ConfigPreferences;

import app.note.GeometryUtils;
import app.util.CollectionUtil;

import zaltevio.NoteLayer;
import zaltevio.TimedPoint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.reader.ListenerRegistry;

import app.event.BusEvent;
import app.event.EventListener;

/**
 * Drawing surface for handwritten notes. Finished strokes collect in strokeList and are archived
 * into textList blocks; every change posts scaled copies of all blocks on ListenerRegistry.
 */
public class NoteCanvas extends View implements EventListener {

    /**
     * Must be set through setNoteKeyboardView before the first touch, since onTouchEvent calls it
     * without a null check.
     */
    public NoteKeyboardView keyboardView;
    // 存储已绘制的笔画
    public List<NoteLayer> textList = new ArrayList<>();
    /**
     * Strokes removed by undo, newest last; redo pops from the end, and every ACTION_DOWN empties
     * it, so starting a new stroke ends the redo history.
     */
    public List<NoteStroke> backStrokeList = new ArrayList<>();
    /**
     * Black, 4 dimension units wide, set in loadSettings; used only for the raw in-progress
     * polyline, while committed strokes draw from their own bitmaps.
     */
    public Paint strokePaint = new Paint();
    /**
     * Raw points of the gesture in progress; filled on ACTION_MOVE and emptied on ACTION_UP or
     * ACTION_CANCEL after being committed.
     */
    public List<TimedPoint> currentPoints = new ArrayList<>();
    /**
     * Strokes of the current group, drawn at their touch coordinates until archiveStrokes moves
     * them into textList.
     */
    public List<NoteStroke> strokeList = new ArrayList<>();
    /**
     * Set when a finished gesture went past 70% of the view width, or by redo; while true onDraw
     * paints the sideWidth strip, and a press inside it archives the strokes.
     */
    public boolean maskVisible = false;
    /**
     * True only while a move is past 70% of the view width; cleared on ACTION_UP, and while set
     * onDraw paints the narrow 15% strip.
     */
    public boolean showRightPanel = false;
    /**
     * 40% of the screen width, fixed at construction; width of the strip drawn by drawRightPanel
     * and of the press zone that dismisses it.
     */
    public float sideWidth = (float) (AppPaths.getScreenWidth() * 0.4);
    public View maskCloseBtn;
    /**
     * Overwritten by loadSettings during construction, so commitPoints never sees this initial
     * value.
     */
    public int penColor = 0xffff0000;
    /**
     * Base width and width range given to each new stroke: 1.2 and 2.4 dimension units.
     */
    public float textSpacing;
    public float lineSpacing;
    /**
     * Panel backgrounds and their translucent overlays, built on first draw at the size the view
     * had then and reused afterwards.
     */
    public Bitmap textBitmap, textMaskBitmap, rightBitmap, rightMaskBitmap;
    public float horizontalOffset = 0;
    /**
     * Stored as each new stroke's layer in commitPoints; defaults to 100 from preferences.
     */
    public int textTransparent;
    /**
     * Zoom percent stamped on every broadcast block; changed by setHandTextScale or a type 8
     * event.
     */
    public int handTextScale;

    public NoteCanvas(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        textSpacing = AppPaths.getDimensionValueE() * 1.2f;
        lineSpacing = AppPaths.getDimensionValueE() * 2.4f;
        loadSettings();
    }

    /**
     * The point list is copied because onTouchEvent clears currentPoints right after this returns.
     * Every block is then re-split and scaled at factor 0.23 with widths of 0.35 and 0.7 scaled
     * units, and the full list goes out as a type 1 event, so listeners get a complete replacement
     * rather than just the new stroke.
     */
    public final void commitPoints(List<TimedPoint> currentPoints) {
        final NoteStroke.Builder builder = new NoteStroke.Builder();
        final NoteStroke stroke = builder.setColor(penColor)
                .setPoints(new ArrayList<>(currentPoints))
                .setBaseWidth(textSpacing)
                .setWidthRange(lineSpacing)
                .setOffset(horizontalOffset)
                .setLayer(textTransparent)
                .build();
        strokeList.add(stroke);
        List<NoteLayer> contentItems = scaleStrokes(AppPaths.scaleDimension(0.35f), AppPaths.scaleDimension(0.7f), 0.23f);
        if (CollectionUtil.isNotEmpty(contentItems)) {
            for (NoteLayer contentItem : contentItems) {
                contentItem.setZoomPercent(handTextScale);
            }
        }
        ListenerRegistry.dispatchPageEvent(new BusEvent(1, contentItems));
    }

    @Override
    public void onEvent(BusEvent event) {
        // Only type 8 is handled; its payload replaces the zoom percent used for later broadcasts,
        // with no rebroadcast now.
        if (event.getType() == 8) {
            this.handTextScale = (int) event.getData();
        }
    }

    /**
     * The parameters shadow the fields of the same names and become the scaled strokes' widths.
     * Archived pieces come first in textList order, then the current group's pieces, each block's
     * pieces left to right as splitBlock returns them.
     */
    public final List<NoteLayer> scaleStrokes(float textSpacing, float lineSpacing, float scaleFactor) {
        List<NoteLayer> allTextItems = new ArrayList<>();
        // 添加已存储的文本
        for (NoteLayer textItem : textList) {
            final List<NoteLayer> splitItems = splitBlock(textItem);
            if (CollectionUtil.isNotEmpty(splitItems)) {
                allTextItems.addAll(splitItems);
            }
        }
        // 添加当前积累的笔画
        if (CollectionUtil.isNotEmpty(strokeList)) {
            // The current strokes are wrapped in a temporary block so they go through the same
            // splitting; this block is never added to textList.
            final NoteLayer current = new NoteLayer();
            current.setNotes(strokeList);
            final List<NoteLayer> splitCurrentItems = splitBlock(current);
            if (CollectionUtil.isNotEmpty(splitCurrentItems)) {
                allTextItems.addAll(splitCurrentItems);
            }
        }
        List<NoteLayer> result = new ArrayList<>();
        final int size = allTextItems.size();
        for (int textItemIndex = 0; textItemIndex < size; textItemIndex++) {
            final NoteLayer textItem = allTextItems.get(textItemIndex);
            final NoteLayer contentItem = scaleTextBlock(textItem, textSpacing, lineSpacing, scaleFactor);
            result.add(contentItem);
        }
        return result;
    }

    /**
     * maskCloseBtn must already be set. Both stroke tiers and both strips are reset, then a type 2
     * event is posted; backStrokeList is left as it is.
     */
    public void clearAll() {
        strokeList.clear();
        textList.clear();
        this.maskVisible = false;
        this.showRightPanel = false;
        this.maskCloseBtn.setVisibility(GONE);
        invalidate();
        ListenerRegistry.dispatchPageEvent(new BusEvent(2));
    }

    /**
     * Each point is multiplied by scaleFactor and its timestamp made relative to the stroke's
     * first point: at 0.23, points (400, 200) at time 1000 and (404, 210) at 1016 become (92, 46)
     * at 0 and (92.92, 48.3) at 16. Color, pen type and layer carry over; offset does not. A
     * stroke without points would throw on get(0), which committed strokes avoid by needing two.
     */
    public final NoteLayer scaleTextBlock(NoteLayer textItem, final float textSpacing, final float lineSpacing, final float scaleFactor) {
        final NoteLayer contentItem = new NoteLayer();
        // The block's top edge, scaled below and stored as the copy's line width.
        final float offsetX = textItem.getFullBounds().top;
        final List<NoteStroke> scaledStrokes = new ArrayList<>();
        for (NoteStroke stroke : textItem.getNotes()) {
            final List<TimedPoint> scaledPoints = new ArrayList<>();
            final List<TimedPoint> points = stroke.getPoints();
            final long min = points.get(0).getTimestamp();
            for (TimedPoint point : points) {
                final long date = point.getTimestamp() - min;
                final TimedPoint scalePoint = new TimedPoint(point.x * scaleFactor, point.y * scaleFactor);
                scalePoint.setTimestamp(date);
                scaledPoints.add(scalePoint);
            }

            final NoteStroke.Builder builder = new NoteStroke.Builder();
            builder.setColor(stroke.getColor())
                    .setPoints(scaledPoints)
                    .setBaseWidth(textSpacing)
                    .setWidthRange(lineSpacing)
                    .setPenType(stroke.getPenType())
                    .setLayer(stroke.getLayer());
            scaledStrokes.add(builder.build());
        }
        contentItem.setLineWidth(offsetX * scaleFactor);
        contentItem.setNotes(scaledStrokes);
        return contentItem;
    }

    /**
     * The current group's rightmost edge is added to every earlier block's line width, and
     * drawStrokes subtracts that width, so older groups slide further left on each archive.
     * Example: a group ending at 600 is built with 600; archiving a next group ending at 500
     * raises the first to 1100. With no current strokes the edge is 0 and an empty block is still
     * added.
     */
    public final void archiveStrokes() {
        float textBlockRight = 0;
        for (NoteStroke stroke : strokeList) {
            final RectF bounds = stroke.getBounds();
            if (bounds.right > textBlockRight) {
                textBlockRight = bounds.right;
            }
        }
        for (NoteLayer textItem : textList) {
            textItem.setLineWidth(textItem.getLineWidth() + textBlockRight);
        }
        // A separate list, so clearing strokeList next leaves the archived block intact.
        final NoteLayer item = new NoteLayer(new ArrayList<>(strokeList), textBlockRight);
        textList.add(item);
        strokeList.clear();
    }

    public List<NoteStroke> getBackStrokeList() {
        return backStrokeList;
    }

    public View getMaskCloseBtn() {
        return maskCloseBtn;
    }

    public List<NoteStroke> getStrokeList() {
        return strokeList;
    }

    public List<NoteLayer> getTextList() {
        return textList;
    }

    /**
     * Solid lines at 30 and 164 dimension units and a dashed midline at 97 with 6-unit dashes and
     * gaps; both panel backgrounds repeat these heights so the strips line up with the main
     * ruling.
     */
    public final void drawGrid(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xff999999);
        paint.setStrokeWidth((float) (AppPaths.getDimensionValueE() * 2.5f));
        canvas.drawLine(0, (float) (AppPaths.getDimensionValueE() * 30), canvas.getWidth(), (float) (AppPaths.getDimensionValueE() * 30), paint);
        canvas.drawLine(0, (float) (AppPaths.getDimensionValueE() * 164), canvas.getWidth(), (float) (AppPaths.getDimensionValueE() * 164), paint);
        float[] intervals = {(float) (AppPaths.getDimensionValueE() * 6), (float) (AppPaths.getDimensionValueE() * 6)}; // 实线和空白的长度
        DashPathEffect dashEffect = new DashPathEffect(intervals, 1);
        paint.setPathEffect(dashEffect);
        Path dashLine = new Path();
        dashLine.moveTo(0, 97f * AppPaths.getDimensionValueE());
        // Set after the solid lines are drawn, so the thinner width applies only to the dashed
        // path.
        paint.setStrokeWidth(1.8f * AppPaths.getDimensionValueE());
        dashLine.lineTo(getWidth(), 97f * AppPaths.getDimensionValueE());
        canvas.drawPath(dashLine, paint);
    }

    /**
     * Strokes draw from cached bitmaps. Archived ones shift left by their block's line width and
     * right by 6% of the view width: with width 1000 and line width 500, a stroke spanning 300 to
     * 400 would end at -40, so 400 − 500 + 60 fails the test and it is skipped. Current strokes
     * draw unshifted; strokes without a bitmap are skipped.
     */
    public final void drawStrokes(Canvas canvas) {
        // 1. 绘制历史文本块
        for (NoteLayer textBlock : textList) {
            // 文本块偏移量（右移累积值）
            final float offset = textBlock.getLineWidth();
            // 2. 绘制当前文本块的所有笔画
            for (NoteStroke stroke : textBlock.getNotes()) {
                // 动态应用偏移量
                final RectF bounds = stroke.getBounds();
                if (bounds.right - offset + getWidth() * 0.06 > 0) {
                    final Bitmap bitmap = stroke.getBitmap();
                    if (bitmap != null) {
                        canvas.drawBitmap(bitmap, (int) (bounds.left - offset + getWidth() * 0.06), (int) bounds.top, null);
                    }
                }
            }
        }
        // 2. 绘制当前积累的笔画（未闭合的文本块）
        for (NoteStroke stroke : strokeList) {
            final Bitmap bitmap = stroke.getBitmap();
            if (bitmap != null) {
                final RectF bounds = stroke.getBounds();
                canvas.drawBitmap(bitmap, (int) bounds.left, (int) bounds.top, null);
            }
        }
    }

    /**
     * The rightmost x among current strokes and in-progress points is moved to 6% of the view
     * width, and only strokes ending within that 6% of it are drawn. Example: width 1000 and
     * rightmost 900 give offset 840; a stroke ending at 880 draws ending at 40, one ending at 800
     * is left out. The overlay goes on last and dims everything beneath it.
     */
    public final void drawRightPanel(Canvas canvas) {
        if (textBitmap == null) {
            textBitmap = Bitmap.createBitmap((int) sideWidth, getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas bitmapCanvas = new Canvas(textBitmap);
            bitmapCanvas.drawColor(getContext().getColor(R.color.b));
            textMaskBitmap = Bitmap.createBitmap((int) sideWidth, getHeight(), Bitmap.Config.ARGB_8888);
            Canvas maskCanvas = new Canvas(textMaskBitmap);
            maskCanvas.drawColor(0x55000000);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xff666666);
            paint.setStrokeWidth((float) (AppPaths.getDimensionValueE() * 2.5f));
            bitmapCanvas.drawLine(0, (float) (AppPaths.getDimensionValueE() * 30), (int) (sideWidth), (float) (AppPaths.getDimensionValueE() * 30), paint);
            bitmapCanvas.drawLine(0, (float) (AppPaths.getDimensionValueE() * 164), (int) (sideWidth), (float) (AppPaths.getDimensionValueE() * 164), paint);
            float[] intervals = {(float) (AppPaths.getDimensionValueE() * 6), (float) (AppPaths.getDimensionValueE() * 6)}; // 实线和空白的长度
            DashPathEffect dashEffect = new DashPathEffect(intervals, 1);
            paint.setPathEffect(dashEffect);
            Path dashLine = new Path();
            dashLine.moveTo(0, 97f * AppPaths.getDimensionValueE());
            paint.setStrokeWidth(1.8f * AppPaths.getDimensionValueE());
            dashLine.lineTo((int) (sideWidth), 97f * AppPaths.getDimensionValueE());
            bitmapCanvas.drawPath(dashLine, paint);
        }
        canvas.drawBitmap(textBitmap, 0, 0, null);
        // 1. 绘制右侧边栏的笔画
        float maxStorkRight = 0;
        for (NoteStroke stroke : strokeList) {
            final RectF bounds = stroke.getBounds();
            if (bounds.right > maxStorkRight) {
                maxStorkRight = bounds.right;
            }
        }
        for (TimedPoint point : currentPoints) {
            if (point.x > maxStorkRight) {
                maxStorkRight = point.x;
            }
        }
        final float rightOffset = maxStorkRight - getWidth() * 0.06f;
        for (NoteStroke stroke : strokeList) {
            final RectF bounds = stroke.getBounds();
            if ((maxStorkRight - bounds.right) < getWidth() * 0.06) {
                canvas.drawBitmap(stroke.getBitmap(), (int) (bounds.left) - rightOffset, (int) (bounds.top), null);
            }
        }
        // 绘制当前未完成的线
        if (currentPoints.size() >= 2) {
            Path path = new Path();
            path.moveTo(currentPoints.get(0).x - rightOffset, currentPoints.get(0).y);
            for (int i = 1; i < currentPoints.size(); i++) {
                path.lineTo(currentPoints.get(i).x - rightOffset, currentPoints.get(i).y);
            }
            canvas.drawPath(path, strokePaint);
        }
        // 绘制遮罩层
        canvas.drawBitmap(textMaskBitmap, 0, 0, null);
    }

    /**
     * Same tail view as drawRightPanel but in a strip 15% of the view width with its own cached
     * bitmaps; onDraw shows it only while a move is still past 70%.
     */
    public final void drawLeftPanel(Canvas canvas) {
        if (rightBitmap == null) {
            rightBitmap = Bitmap.createBitmap((int) (getWidth() * 0.15f), getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas bitmapCanvas = new Canvas(rightBitmap);
            bitmapCanvas.drawColor(getContext().getColor(R.color.b));
            rightMaskBitmap = Bitmap.createBitmap((int) (getWidth() * 0.15f), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas maskCanvas = new Canvas(rightMaskBitmap);
            maskCanvas.drawColor(0x55000000);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xff666666);
            paint.setStrokeWidth((float) (AppPaths.getDimensionValueE() * 2.5f));
            bitmapCanvas.drawLine(0, (float) (AppPaths.getDimensionValueE() * 30), (int) (getWidth() * 0.15f), (float) (AppPaths.getDimensionValueE() * 30), paint);
            bitmapCanvas.drawLine(0, (float) (AppPaths.getDimensionValueE() * 164), (int) (getWidth() * 0.15f), (float) (AppPaths.getDimensionValueE() * 164), paint);
            float[] intervals = {(float) (AppPaths.getDimensionValueE() * 6), (float) (AppPaths.getDimensionValueE() * 6)}; // 实线和空白的长度
            DashPathEffect dashEffect = new DashPathEffect(intervals, 1);
            paint.setPathEffect(dashEffect);
            Path dashLine = new Path();
            dashLine.moveTo(0, 97f * AppPaths.getDimensionValueE());
            paint.setStrokeWidth(1.8f * AppPaths.getDimensionValueE());
            dashLine.lineTo((int) (getWidth() * 0.15f), 97f * AppPaths.getDimensionValueE());
            bitmapCanvas.drawPath(dashLine, paint);
        }
        canvas.drawBitmap(rightBitmap, 0, 0, null);
        // 1. 绘制右侧边栏的笔画
        float maxStorkRight = 0;
        for (NoteStroke stroke : strokeList) {
            final RectF bounds = stroke.getBounds();
            if (bounds.right > maxStorkRight) {
                maxStorkRight = bounds.right;
            }
        }
        for (TimedPoint point : currentPoints) {
            if (point.x > maxStorkRight) {
                maxStorkRight = point.x;
            }
        }
        final float rightOffset = maxStorkRight - getWidth() * 0.06f;
        for (NoteStroke stroke : strokeList) {
            final RectF bounds = stroke.getBounds();
            if ((maxStorkRight - bounds.right) < getWidth() * 0.06) {
                canvas.drawBitmap(stroke.getBitmap(), (int) (bounds.left) - rightOffset, (int) (bounds.top), null);
            }
        }
        // 绘制当前未完成的线
        if (currentPoints.size() >= 2) {
            Path path = new Path();
            path.moveTo(currentPoints.get(0).x - rightOffset, currentPoints.get(0).y);
            for (int i = 1; i < currentPoints.size(); i++) {
                path.lineTo(currentPoints.get(i).x - rightOffset, currentPoints.get(i).y);
            }
            canvas.drawPath(path, strokePaint);
        }
        // 绘制遮罩层
        canvas.drawBitmap(rightMaskBitmap, 0, 0, null);
    }

    /**
     * Straight segments between raw points; with a single point nothing is drawn until a second
     * arrives.
     */
    public final void drawCurrentPath(Canvas canvas) {
        if (currentPoints.size() >= 2) {
            Path path = new Path();
            path.moveTo(currentPoints.get(0).x, currentPoints.get(0).y);
            for (int i = 1; i < currentPoints.size(); i++) {
                path.lineTo(currentPoints.get(i).x, currentPoints.get(i).y);
            }
            canvas.drawPath(path, strokePaint);
        }
    }

    /**
     * Sends everything as a type 3 event at the smaller factor 0.21, then clears. Scaling must
     * come before clearAll, which empties both lists and then posts its own type 2 event.
     */
    public void submitCurrent() {
        List<NoteLayer> contentItems = scaleStrokes(AppPaths.scaleDimension(0.35f), AppPaths.scaleDimension(0.7f), 0.21f);
        if (CollectionUtil.isNotEmpty(contentItems)) {
            for (NoteLayer contentItem : contentItems) {
                contentItem.setZoomPercent(handTextScale);
            }
        }
        ListenerRegistry.dispatchPageEvent(new BusEvent(3, contentItems));
        clearAll();
    }

    /**
     * Tests each whole x column between the block's edges. A column counts as covered only when
     * strictly inside some stroke's horizontal bounds, so stroke edges read as empty. A run of
     * empty columns opens at its first x and closes one before the next covered column; runs wider
     * than 30 dimension units are kept. With unit 1, strokes over 10–50 and 120–160 give a band
     * from 50 to 120, width 70, kept.
     */
    public final List<RectF> findGaps(NoteLayer textBlock) {
        List<RectF> loopholes = new ArrayList<>();
        final RectF bounds = textBlock.getFullBounds();
        final List<NoteStroke> strokes = textBlock.getNotes();
        RectF currentHoleRect = null;

        for (int x = (int) bounds.left + 1; x < bounds.right; x++) {
            boolean hasStroke = false;

            int index = 0;
            for (NoteStroke stroke : strokes) {
                final RectF strokeBounds = stroke.getBounds();
                if (x > strokeBounds.left && x < strokeBounds.right) {
                    break;
                }
                index++;
            }
            // index equals strokes.size() only when no stroke covers x.
            if (index != strokes.size()) {
                hasStroke = true;
            }

            if (!hasStroke && currentHoleRect == null) {
                currentHoleRect = new RectF();
                currentHoleRect.left = x;
            } else if (currentHoleRect != null && hasStroke) {
                currentHoleRect.right = x - 1;
                currentHoleRect.top = bounds.top;
                currentHoleRect.bottom = bounds.bottom;
                if (currentHoleRect.width() > AppPaths.getDimensionValueE() * 30) {
                    loopholes.add(currentHoleRect);
                }
                currentHoleRect = null;
            }
        }

        // An open band still has right 0, since closing it resets it to null; a band running to
        // the block's end is closed at bounds.right.
        if (currentHoleRect != null && currentHoleRect.right == 0) {
            currentHoleRect.right = bounds.right;
            currentHoleRect.top = bounds.top;
            currentHoleRect.bottom = bounds.bottom;
            if (currentHoleRect.width() > AppPaths.getDimensionValueE() * 30) {
                loopholes.add(currentHoleRect);
            }
        }

        return loopholes;
    }

    /**
     * Reads pen color, layer value and zoom percent from preferences with defaults, then registers
     * with ListenerRegistry so type 8 events reach onEvent.
     */
    public final void loadSettings() {
        strokePaint.setColor(Color.BLACK);
        strokePaint.setStrokeWidth(AppPaths.getDimensionValueE() * 4);
        strokePaint.setStyle(Paint.Style.STROKE);
        this.penColor = ConfigPreferences.getIntPreferenceOrDefault("NOTE_TEXT_COLOR", 0xffff4500);
        this.textTransparent = ConfigPreferences.getIntPreferenceOrDefault("NOTE_TEXT_TRANSPARENT", 100);
        this.handTextScale = ConfigPreferences.getIntPreferenceOrDefault("NOTE_HAND_TEXT_SCALE", 100);
        ListenerRegistry.getInstance().register(this);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Order sets stacking: ruling first, then the raw in-progress line, then committed
        // strokes, and the strips last so their backgrounds and overlays cover what lies beneath.
        drawGrid(canvas);
        drawCurrentPath(canvas);
        drawStrokes(canvas);
        if (this.showRightPanel) {
            drawLeftPanel(canvas);
        }
        if (this.maskVisible) {
            drawRightPanel(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //如果有遮罩 隐藏遮罩
                if (maskVisible) {
                    // Only a press inside the strip dismisses it, and that is when the current
                    // strokes are archived into a new block.
                    if (event.getX() < sideWidth) {
                        maskVisible = false;
                        maskCloseBtn.setVisibility(View.GONE);
                        archiveStrokes();
                    }
                }
                // Every press drops the redo history.
                keyboardView.showToolPanel();
                backStrokeList.clear();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Points within 0.1 of the last kept point are dropped as duplicates.
                final TimedPoint pointF = new TimedPoint(event.getX(), event.getY());
                if (currentPoints.isEmpty()) {
                    currentPoints.add(pointF);
                } else {
                    if (GeometryUtils.distance(pointF, currentPoints.get(currentPoints.size() - 1)) > 0.1) {
                        currentPoints.add(pointF);
                    }
                }
                // Once a move reaches 70% of the view width the narrow strip stays up until
                // release.
                if (pointF.x > getWidth() * 0.7) {
                    showRightPanel = true;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The narrow strip ends with the gesture; the wide strip is raised if any point of
                // this gesture went past 70%.
                showRightPanel = false;
                find:
                for (PointF point : currentPoints) {
                    if (point.x > getWidth() * 0.7) {
                        maskVisible = true;
                        if (maskCloseBtn != null) {
                            maskCloseBtn.setVisibility(VISIBLE);
                        }
                        break find;
                    }
                }
                if (currentPoints.size() >= 2) { //2个点以上才能成线
                    commitPoints(currentPoints);
                }
                // Safe to clear after commitPoints, which built the stroke from its own copy of
                // the points.
                currentPoints.clear();
                keyboardView.refreshButtons();
                invalidate();
                return true;
        }
        return true;
    }

    /**
     * Hides the strip and its button without archiving, unlike a press inside the strip, so the
     * current strokes stay in strokeList.
     */
    public final void hideMask(View mask, View view) {
        maskVisible = false;
        mask.setVisibility(View.GONE);
        invalidate();
    }

    /**
     * Applies only to strokes committed afterwards.
     */
    public void setPenColor(int color) {
        this.penColor = color;
    }

    /**
     * Broadcasts the new zoom as a type 7 event; blocks already sent keep their old zoom until the
     * next rebroadcast.
     */
    public void setHandTextScale(int handTextScale) {
        this.handTextScale = handTextScale;
        ListenerRegistry.dispatchPageEvent(new BusEvent(7, handTextScale));
    }

    public void setTextTransparent(int textTransparent) {
        this.textTransparent = textTransparent;
    }

    /**
     * The button's layout params must be RelativeLayout params. The left margin places it 8% of
     * the screen width short of the strip's right edge: on a 1000-wide screen, 400 − 80 gives 320.
     */
    public void setMaskCloseBtn(View mask) {
        this.maskCloseBtn = mask;
        ((RelativeLayout.LayoutParams) mask.getLayoutParams()).leftMargin = (int) (sideWidth - AppPaths.getScreenWidth() * 0.08);
        mask.setOnClickListener(v -> hideMask(mask, v));
    }

    public void setNoteKeyboardView(NoteKeyboardView noteKeyboardView) {
        this.keyboardView = noteKeyboardView;
    }

    /**
     * Restores the most recently undone stroke to the current group, raises the wide strip if any
     * current stroke ends past 60% of the screen width while its button is hidden, then
     * rebroadcasts as a type 1 event; maskCloseBtn must be set.
     */
    public void redo() {
        if (CollectionUtil.isNotEmpty(backStrokeList)) {
            strokeList.add(backStrokeList.remove(backStrokeList.size() - 1));
            List<NoteLayer> contentItems = scaleStrokes(AppPaths.scaleDimension(0.35f), AppPaths.scaleDimension(0.7f), 0.23f);
            find:
            for (NoteStroke stroke : strokeList) {
                if (stroke.getBounds().right > AppPaths.getScreenWidth() * 0.6) {
                    if (maskCloseBtn.getVisibility() == View.GONE) {
                        maskVisible = true;
                        showRightPanel = false;
                        maskCloseBtn.setVisibility(View.VISIBLE);
                    }
                    break find;
                }
            }
            if (CollectionUtil.isNotEmpty(contentItems)) {
                for (NoteLayer contentItem : contentItems) {
                    contentItem.setZoomPercent(handTextScale);
                }
            }
            ListenerRegistry.dispatchPageEvent(new BusEvent(1, contentItems));
            invalidate();
        }
    }

    /**
     * For each band in order, remaining strokes lying wholly between the previous band's right
     * edge and this band's left edge move into a new group, and empty groups are dropped. What
     * remains, including strokes after the last band and any straddling a band, forms a final
     * group. With no bands the block itself is returned.
     */
    public final List<NoteLayer> splitBlock(NoteLayer textItem) {
        final List<NoteLayer> result = new ArrayList<>();
        List<RectF> gaps = findGaps(textItem);
        if (CollectionUtil.isEmpty(gaps)) {
            result.add(textItem);
        } else {
            // A working copy, so removing grouped strokes leaves the block's own list unchanged.
            final List<NoteStroke> originList = new ArrayList<>(textItem.getNotes());
            // Starting at -1 lets the first group take strokes whose left edge is at x -1 or
            // beyond.
            float lastRight = -1f;
            for (RectF gap : gaps) {
                final Iterator<NoteStroke> allStrokes = originList.iterator();
                final NoteLayer item = new NoteLayer();
                final List<NoteStroke> strokes = new ArrayList<>();
                while (allStrokes.hasNext()) {
                    final NoteStroke next = allStrokes.next();
                    final RectF bounds = next.getBounds();
                    if (bounds.left >= lastRight && bounds.right <= gap.left) {
                        strokes.add(next);
                        allStrokes.remove();
                    }
                }
                lastRight = gap.right;
                if (CollectionUtil.isNotEmpty(strokes)) {
                    item.setNotes(strokes);
                    result.add(item);
                }
            }
            if (!originList.isEmpty()) {
                final NoteLayer lastItem = new NoteLayer();
                lastItem.setNotes(originList);
                result.add(lastItem);
            }
        }
        return result;
    }

    /**
     * Moves the last current stroke to the redo list; archived blocks are untouched. If no
     * remaining current stroke ends past 60% of the screen width while the button shows, both
     * strips are hidden, then everything is rebroadcast as type 1. These checks use 60% of the
     * screen width, while touch uses 70% of the view width.
     */
    public void undo() {
        if (CollectionUtil.isNotEmpty(strokeList)) {
            NoteStroke last = strokeList.remove(strokeList.size() - 1);
            backStrokeList.add(last);
            boolean reachesRight = false;
            for (NoteStroke stroke : strokeList) {
                if (stroke.getBounds().right > AppPaths.getScreenWidth() * 0.6) {
                    reachesRight = true;
                    break;
                }
            }
            // 没有笔画超出右侧时关闭遮罩
            if (!reachesRight && maskCloseBtn.getVisibility() == View.VISIBLE) {
                maskVisible = false;
                showRightPanel = false;
                maskCloseBtn.setVisibility(View.GONE);
            }
            List<NoteLayer> contentItems = scaleStrokes(AppPaths.scaleDimension(0.35f), AppPaths.scaleDimension(0.7f), 0.23f);
            if (CollectionUtil.isNotEmpty(contentItems)) {
                for (NoteLayer contentItem : contentItems) {
                    contentItem.setZoomPercent(handTextScale);
                }
            }
            ListenerRegistry.dispatchPageEvent(new BusEvent(1, contentItems));
            invalidate();
        }
    }
}
