/*
 * Lets the user mark up one prepared page image of a book with two sets of axis-aligned boxes,
 * horizontal and vertical guide lines, and a page type, then stores the result as PageData.
 * Loading runs PageTypesetter on a background thread, then setupPage on the UI thread decodes the
 * bitmap, derives displayScale and reloads the stored marks; the add-guide, load and save steps
 * read pageBitmap and displayScale set by that sequence. Shapes are kept in zoom-1 image units
 * shared by the touch handler, the drawing callbacks and buildPageData, which multiplies by
 * displayScale to get bitmap pixels. Changes are written on pause, before preview and on finish,
 * each compared against the JSON read at creation.
 */
package com.lanviza.xbreader.pdf.pageadjust;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lanviza.xbreader.pdf.PreviewActivity;
import com.lanviza.xbreader.pdf.core.PageTypesetter;
import com.lanviza.xbreader.widget.photoview.PhotoView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import app.base.AppEnvironment;
import com.lanviza.xbreader.base.BaseActivity;
import app.page.AnnotatedPoint;
import app.page.PageData;
import app.pdf.core.BookData;
import listener.OnDrawListener;
import analytics.ApiClient;
import app.idle.ColorRes;
import app.idle.IdRes;
import app.idle.LayoutIds;
import app.thread.ThreadUtils;
import app.note.BookFileHelper;
import app.util.CollectionUtil;
import app.util.GeometryUtils;
import app.util.PageInfoCodec;

public class PageAdjustActivity extends BaseActivity {

    public PhotoView photoView;
    public BookData pdfFile;

    /**
     * Boxes edited in the first mode, each four corners in the order top-left, top-right,
     * bottom-right, bottom-left; moveSelectedCorner, the shape check and buildPageData read
     * corners by these indexes. Coordinates are zoom-1 image units measured from the image's
     * top-left.
     */
    public List<List<PointF>> primaryQuads = new ArrayList<>();

    /**
     * Boxes edited in the exclusion mode, with the same corner order and units, saved as selection
     * rects. Corner lookup also searches this list whenever mode is not modeQuads, guide mode
     * included.
     */
    public List<List<PointF>> secondaryQuads = new ArrayList<>();

    /**
     * Last touch position in view pixels. (0,0) serves as "no previous position" and is set on up
     * or cancel, so the next move yields a zero step and only records where it is.
     */
    public float lastTouchX;
    public float lastTouchY;
    /**
     * Decoded page image; null until setupPage runs, which buildPageData checks before converting
     * anything.
     */
    public Bitmap pageBitmap;

    /**
     * Bitmap pixels per zoom-1 image unit, set by loadPageBitmap. Multiplying converts shapes to
     * bitmap pixels for saving, and dividing converts stored data back. Stays 1.0 until the bitmap
     * loads.
     */
    public float displayScale = 1.0f;

    /**
     * The exact corner object being dragged. Identity matters because moveSelectedCorner finds its
     * box by reference comparison. Null when the last down touched no corner or center.
     */
    public PointF selectedPoint;

    public RadioGroup modeGroup;
    public RadioButton firstModeButton;
    public RadioButton secondModeButton;
    public RadioButton defaultModeButton;

    public Button addQuadButton;

    /**
     * Guide lines in zoom-1 image units. Type 0 is horizontal, starting at its point and running
     * right for its length; type 1 is vertical, starting at its point and running down.
     */
    public List<AnnotatedPoint> guideLines = new ArrayList<>();

    public int pageIndex;

    /**
     * JSON stored for this page when the screen opened; saveIfChanged and finish compare each new
     * encoding against it. It is not reassigned after a save.
     */
    public String savedState = null;

    /**
     * Values of mode, which picks the shown panel and the list the touch and draw code work on.
     */
    public final int modeQuads = 0;
    public final int modeGuides = 1;
    public final int modeExclusions = 2;

    public int mode = 0;
    /**
     * Page type written into PageData; changed only through onModeChecked.
     */
    public int pageType = PageData.TYPE_AUTO;

    /**
     * Removes the most recently added guide line and does nothing when there are none.
     */
    private void undoGuideLine(View view) {
        if (!CollectionUtil.isNotEmpty(guideLines))
            return;
        guideLines.remove(guideLines.size() - 1);
        photoView.invalidate();
    }

    /**
     * Runs on a background thread. PageTypesetter.prepare for this page must complete before
     * setupPage reads the page image, so the UI work is posted only after it returns.
     */
    private void typesetPage() {
        PageTypesetter.prepare(pdfFile, pageIndex);
        ThreadUtils.runOnUi(() -> setupPage());

    }

    /**
     * Shows a progress message that setupPage later dismisses, then moves the page preparation off
     * the UI thread.
     */
    private void startLoading() {
        showProgress("正在解析页面,请稍后...");
        ThreadUtils.runInBackground(() -> typesetPage());
    }

    /**
     * Removes the last added primary box; the repaint runs even when the list was empty.
     */
    private void undoPrimaryQuad(View view) {
        if (!primaryQuads.isEmpty())
            primaryQuads.remove(primaryQuads.size() - 1);
        photoView.invalidate();
    }

    /**
     * Adds an exclusion box built and deduplicated exactly like the primary box in addPrimaryQuad.
     */
    private void addSecondaryQuad(View view) {
        int viewW = photoView.getWidth();
        int viewH = photoView.getHeight();
        List<PointF> points = new LinkedList();
        points.add(new PointF(viewW / 2.0f - viewW / 8.0f, viewH / 2.0f - viewH / 8.0f));
        points.add(new PointF(viewW / 2.0f + viewW / 8.0f, viewH / 2.0f - viewH / 8.0f));
        points.add(new PointF(viewW / 2.0f + viewW / 8.0f, viewH / 2.0f + viewH / 8.0f));
        points.add(new PointF(viewW / 2.0f - viewW / 8.0f, viewH / 2.0f + viewH / 8.0f));

        // 防止在相同位置添加多个选择框
        PointF center = centerOf(points);
        // A new box always starts at the same place, so a second add before the first is moved is
        // refused; centers closer than 2 dp count as the same spot.
        for (List<PointF> quad : secondaryQuads) {
            if (GeometryUtils.pointFDistance(centerOf(quad), center) < AppEnvironment.scaleByDensity(2)) {
                showToast("存在相同位置的选择框");
                return;
            }
        }
        secondaryQuads.add(points);
        photoView.invalidate();

    }

    private void undoSecondaryQuad(View view) {

        if (!secondaryQuads.isEmpty())
            secondaryQuads.remove(secondaryQuads.size() - 1);
        photoView.invalidate();
    }

    /**
     * Saves first so the preview reads the current edits from storage, then opens it for the same
     * book key and page.
     */
    private void openPreview(View view) {
        saveIfChanged();
        Intent intent = new Intent(PageAdjustActivity.this,
                PreviewActivity.class);
        intent.putExtra("PDF", pdfFile.getBookKey());
        intent.putExtra("PDF_PAGE", this.pageIndex);
        startActivity(intent);
    }

    /**
     * The early return skips restyling when this mode is already active. The repaint is needed
     * because onDraw picks what to draw from mode.
     */
    private void selectQuadMode(View view) {
        if (mode == modeQuads)
            return;

        mode = modeQuads;

        this.findViewById(IdRes.quadsTab).setBackgroundColor(getColor(ColorRes.tabSelected));
        this.findViewById(IdRes.guidesTab).setBackgroundColor(getColor(ColorRes.tabNormal));
        this.findViewById(IdRes.excludeTab).setBackgroundColor(getColor(ColorRes.tabNormal));

        findViewById(IdRes.panelQuads).setVisibility(View.VISIBLE);
        findViewById(IdRes.panelGuides).setVisibility(View.GONE);
        findViewById(IdRes.panelExclusions).setVisibility(View.GONE);
        photoView.invalidate();
    }

    /**
     * In guide mode onDraw switches to drawLines, and touch moves go to dragGuideLineAt.
     */
    private void selectLineMode(View view) {

        if (mode == modeGuides)
            return;
        mode = modeGuides;

        this.findViewById(IdRes.quadsTab).setBackgroundColor(getColor(ColorRes.tabNormal));
        this.findViewById(IdRes.excludeTab).setBackgroundColor(getColor(ColorRes.tabNormal));
        this.findViewById(IdRes.guidesTab).setBackgroundColor(getColor(ColorRes.tabSelected));

        findViewById(IdRes.panelQuads).setVisibility(View.GONE);
        findViewById(IdRes.panelExclusions).setVisibility(View.GONE);

        findViewById(IdRes.panelGuides).setVisibility(View.VISIBLE);
        photoView.invalidate();
    }

    /**
     * Maps the checked radio button to pageType; ids not listed leave it unchanged. Also fires
     * when loadSavedState checks a button, since setupPage attaches this listener first.
     */
    private void onModeChecked(RadioGroup group, int checkedId) {
        if (checkedId == IdRes.defaultModeRadio) {
            pageType = PageData.TYPE_AUTO;
        } else if (checkedId == IdRes.firstModeRadio) {
            pageType = PageData.TYPE_CATALOG;
        } else if (checkedId == IdRes.secondModeRadio) {
            pageType = PageData.TYPE_TEXT;
        }
    }

    /**
     * UI-thread half of loading. loadPageBitmap must run before loadSavedState because stored
     * coordinates are divided by the displayScale it sets. The radio listener is attached before
     * the stored type is applied so pageType follows it.
     */
    private void setupPage() {
        loadPageBitmap(pageIndex);
        dismissProgress();
        modeGroup.setOnCheckedChangeListener((grp, id) -> onModeChecked(grp, id));
        loadSavedState();
    }

    /**
     * In exclusion mode, drawing, corner lookup and dragging switch to secondaryQuads.
     */
    private void selectExcludeMode(View view) {

        if (mode == modeExclusions)
            return;
        mode = modeExclusions;

        this.findViewById(IdRes.quadsTab).setBackgroundColor(getColor(ColorRes.tabNormal));
        this.findViewById(IdRes.guidesTab).setBackgroundColor(getColor(ColorRes.tabNormal));
        this.findViewById(IdRes.excludeTab).setBackgroundColor(getColor(ColorRes.tabSelected));

        findViewById(IdRes.panelQuads).setVisibility(View.GONE);
        findViewById(IdRes.panelGuides).setVisibility(View.GONE);

        findViewById(IdRes.panelExclusions).setVisibility(View.VISIBLE);

        photoView.invalidate();
    }

    /**
     * Adds a horizontal line across the full image width at half its height. Example: a 2000x3000
     * bitmap with displayScale 3 gives point (0, 500) and length 666; the height is halved with
     * integer division before scaling.
     */
    private void addHorizontalGuide(View view) {
        AnnotatedPoint line = new AnnotatedPoint();
        line.setType(0);
        line.setPoint(new Point(0, (int) (pageBitmap.getHeight() / 2 / displayScale)));
        line.setLength((int) (pageBitmap.getWidth() / displayScale));
        guideLines.add(line);
        photoView.invalidate();
    }

    /**
     * Adds a vertical line at half the image width, starting a fifth of the way down; its length
     * is a fifth of the width, not the height. With a 2000x3000 bitmap and displayScale 3 this
     * gives point (333, 200) and length 133.
     */
    private void addVerticalGuide(View view) {
        AnnotatedPoint line = new AnnotatedPoint();
        line.setType(1);
        line.setPoint(new Point((int) (pageBitmap.getWidth() / 2 / displayScale), (int) (pageBitmap.getHeight() / 5 / displayScale)));
        line.setLength((int) (pageBitmap.getWidth() / 5 / displayScale));
        guideLines.add(line);
        photoView.invalidate();
    }


    /**
     * Keeps a box axis-aligned after its selected corner has already been moved by (dx, dy). The
     * corner sharing its horizontal edge takes dy, and the corner sharing its vertical edge takes
     * dx. Returns without change when the current list is empty or the selected point is in no box
     * of it.
     */
    public final void moveSelectedCorner(int dx, int dy) {
        if (mode == modeQuads && primaryQuads.isEmpty())
            return;
        if (mode == modeExclusions && secondaryQuads.isEmpty())
            return;

        List<PointF> selectedQuad = null;

        // Searches by reference, not by equal coordinates, so two boxes with a corner at the same
        // spot are told apart; in guide mode this searches secondaryQuads.
        List<List<PointF>> pool = mode == modeQuads ? primaryQuads : secondaryQuads;
        for (List<PointF> quad : pool) {
            for (PointF point : quad) {
                if (point == selectedPoint) {
                    selectedQuad = quad;
                    break;
                }
            }
        }
        if (selectedPoint == null)
            return;
        if (selectedQuad == null)
            return;

        int index = selectedQuad.indexOf(selectedPoint);

        // Example for corner 0 (top-left): corner 1 (top-right) gets dy to keep the top edge
        // level, and corner 3 (bottom-left) gets dx to keep the left edge upright. Each index
        // follows the same rule with its own neighbours.
        if (index == 0) {
            PointF p1 = selectedQuad.get(1);
            shiftPointClamped(p1, 0, dy);

            PointF p2 = selectedQuad.get(3);
            shiftPointClamped(p2, dx, 0);
        } else if (index == 1) {
            PointF p1 = selectedQuad.get(0);
            shiftPointClamped(p1, 0, dy);

            PointF p2 = selectedQuad.get(2);
            shiftPointClamped(p2, dx, 0);
        } else if (index == 2) {
            PointF p1 = selectedQuad.get(1);
            shiftPointClamped(p1, dx, 0);

            PointF p2 = selectedQuad.get(3);
            shiftPointClamped(p2, 0, dy);
        } else if (index == 3) {
            PointF p1 = selectedQuad.get(2);
            shiftPointClamped(p1, 0, dy);

            PointF p2 = selectedQuad.get(0);
            shiftPointClamped(p2, dx, 0);
        }
    }

    /**
     * Moves a point and clamps each axis to the range 0 to the view's width or height, so the step
     * actually applied can be shorter than (dx, dy).
     */
    public final void shiftPointClamped(PointF point, int dx, int dy) {
        point.x += dx;
        if (point.x < 0)
            point.x = 0;
        if (point.x > photoView.getWidth())
            point.x = photoView.getWidth();

        point.y += dy;
        if (point.y < 0)
            point.y = 0;
        if (point.y > photoView.getHeight())
            point.y = photoView.getHeight();
    }


    /**
     * Moves or resizes the first guide line, newest first, that the touch at view position (x, y)
     * grabs, and returns whether one was changed. Touches are compared in on-screen pixels
     * relative to the image's top-left, with line coordinates multiplied by the PhotoView scale.
     * Returns true when there are no lines, so the event counts as handled.
     */
    public final boolean dragGuideLineAt(int x, int y, int dx, int dy) {
        RectF pdfRect = photoView.getDisplayRect();
        float scale = photoView.getScale();

        x = (int) (x - pdfRect.left);
        y = (int) (y - pdfRect.top);

        if (CollectionUtil.isEmpty(guideLines)) {
            return true;
        }

        // Newest first, so a line added on top of another is the one grabbed.
        for (int i = guideLines.size() - 1; i >= 0; i--) {
            AnnotatedPoint line = guideLines.get(i);

            // 水平线用于调整y
            if (line.getType() == 0) {

                // A horizontal line is grabbed within 20 dp above or below it and only over the
                // middle 30 to 70 percent of its length; the drag then moves it by dy. Example at
                // scale 1: a line from x 0 with length 600 is grabbed for x between 180 and 420.
                if (Math.abs(line.getPoint().y * scale - y) < AppEnvironment.scaleByDensity(20)
                        && x > (line.getPoint().x + line.getLength() * 0.3) * scale && x < (line.getPoint().x + line.getLength() * 0.7) * scale) {
                    line.getPoint().y += dy;
                    return true;
                }

            } else if (line.getType() == 1) { // 垂直线用于调整
                // A mostly vertical drag on a vertical line moves the end nearer the touch if it
                // is within 20 dp. The top end shifts point y by dy and shortens the length by dy
                // so the bottom stays put; the bottom end only changes the length.
                if (Math.abs(dy) > Math.abs(dx)) {
                    int dist1 = GeometryUtils.pointDistance(new Point((int) (line.getPoint().x * scale), (int) (line.getPoint().y * scale)), new Point(x, y));
                    int dist2 = GeometryUtils.pointDistance(new Point((int) (line.getPoint().x * scale), (int) ((line.getPoint().y + line.getLength()) * scale)), new Point(x, y));

                    if (dist1 < dist2) {
                        if (dist1 < AppEnvironment.scaleByDensity(20)) {
                            line.getPoint().y += dy;
                            line.setLength(line.getLength() - dy);
                            return true;
                        } else if (dist2 < AppEnvironment.scaleByDensity(20)) {
                            line.setLength(line.getLength() + dy);
                            return true;
                        }
                    } else {
                        if (dist2 < AppEnvironment.scaleByDensity(20)) {
                            line.setLength(line.getLength() + dy);
                            return true;
                        } else if (dist1 < AppEnvironment.scaleByDensity(20)) {
                            line.getPoint().y -= dy;
                            line.setLength(line.getLength() + dy);
                            return true;
                        }
                    }
                } else {
                    // A mostly horizontal drag within 20 dp of the line and between its ends
                    // slides the whole line sideways by dx.
                    if (Math.abs(line.getPoint().x * scale - x) < AppEnvironment.scaleByDensity(20)
                            && y > line.getPoint().y * scale && y < (line.getPoint().y + line.getLength()) * scale) {
                        line.getPoint().x += dx;
                        return true;
                    }
                }
            }
        }

        // No line was near the touch, so the listener reports the move as not handled.
        return false;
    }

    /**
     * Adds a primary box a quarter of the view's size, centered on the view's middle, with corners
     * in top-left, top-right, bottom-right, bottom-left order. Example: an 800x1200 view gives
     * (300,450), (500,450), (500,750), (300,750).
     */
    public final void addPrimaryQuad(View view) {
        int viewW = photoView.getWidth();
        int viewH = photoView.getHeight();
        List<PointF> points = new LinkedList();
        points.add(new PointF(viewW / 2.0f - viewW / 8.0f, viewH / 2.0f - viewH / 8.0f));
        points.add(new PointF(viewW / 2.0f + viewW / 8.0f, viewH / 2.0f - viewH / 8.0f));
        points.add(new PointF(viewW / 2.0f + viewW / 8.0f, viewH / 2.0f + viewH / 8.0f));
        points.add(new PointF(viewW / 2.0f - viewW / 8.0f, viewH / 2.0f + viewH / 8.0f));
        // 防止在相同位置添加多个选择框
        PointF center = centerOf(points);
        // Refuses a box whose center lies within 2 dp of an existing one, so repeated taps without
        // moving the last box do not stack identical boxes.
        for (List<PointF> quad : primaryQuads) {
            if (GeometryUtils.pointFDistance(centerOf(quad), center) < AppEnvironment.scaleByDensity(2)) {
                showToast("存在相同位置的选择框");
                return;
            }
        }
        primaryQuads.add(points);
        photoView.invalidate();

    }

    /**
     * Writes the page's data only when its encoding differs from the JSON read in onCreate.
     * Nothing happens before the bitmap loads, because buildPageData then returns null, or when
     * nothing was stored before and the encoding is "{}".
     */
    public final void saveIfChanged() {
        PageData pageData = buildPageData();
        if (pageData == null)
            return;
        String currentSavedState = PageInfoCodec.encodePageInfo(pageData);
        if (savedState == null && currentSavedState.equals("{}")) {
            return;
        } else if (currentSavedState == null && savedState != null || currentSavedState != null && !currentSavedState.equals(savedState)) {
            PageInfoCodec.savePageInfo(pdfFile, pageIndex, pageData);
        }
    }

    /**
     * Rebuilds editing state from the page's stored PageData, converting bitmap pixels back to
     * image units by dividing by displayScale, so loadPageBitmap must have run first. Shapes are
     * appended to the current lists rather than replacing them.
     */
    public final void loadSavedState() {
        PageData pageData = PageInfoCodec.decodePageInfo(pdfFile, pageIndex);

        // Shows the page hint when the book has a column count and this page's index is below it;
        // this runs even when no data is stored.
        if (pdfFile.getColumnCount() > 0 && pageIndex < pdfFile.getColumnCount()) {
            findViewById(IdRes.pageHint).setVisibility(View.VISIBLE);
        }

        if (pageData == null)
            return;
        // Checking a button fires onModeChecked, which sets pageType from the stored type.
        if (pageData.getType() == PageData.TYPE_AUTO) {
            defaultModeButton.setChecked(true);
        } else if (pageData.getType() == PageData.TYPE_CATALOG) {
            firstModeButton.setChecked(true);
        } else if (pageData.getType() == PageData.TYPE_TEXT) {
            secondModeButton.setChecked(true);
        }


        List<Rect> primaryRects = pageData.getRects();
        List<AnnotatedPoint> guidePoints = pageData.getAnnotatedPoints();
        List<Rect> secondaryRects = pageData.getSelectionRects();

        // Nothing more to restore when all three lists are empty or missing.
        if (CollectionUtil.isEmpty(secondaryRects) && CollectionUtil.isEmpty(guidePoints)
                && CollectionUtil.isEmpty(primaryRects)) {
            return;
        }

        // Each rect becomes a four-corner box in the order the editing code expects. Example: with
        // displayScale 2.5, rect (100, 200, 600, 700) gives corners (40, 80), (240, 80), (240,
        // 280), (40, 280).
        if (CollectionUtil.isNotEmpty(primaryRects)) {
            for (Rect r : primaryRects) {
                List<PointF> quad = new ArrayList<>();
                quad.add(new PointF(r.left / displayScale, r.top / displayScale));
                quad.add(new PointF(r.right / displayScale, r.top / displayScale));
                quad.add(new PointF(r.right / displayScale, r.bottom / displayScale));
                quad.add(new PointF(r.left / displayScale, r.bottom / displayScale));
                primaryQuads.add(quad);
            }
        }
        if (CollectionUtil.isNotEmpty(secondaryRects)) {
            for (Rect r : secondaryRects) {
                List<PointF> quad = new ArrayList<>();
                quad.add(new PointF(r.left / displayScale, r.top / displayScale));
                quad.add(new PointF(r.right / displayScale, r.top / displayScale));
                quad.add(new PointF(r.right / displayScale, r.bottom / displayScale));
                quad.add(new PointF(r.left / displayScale, r.bottom / displayScale));
                secondaryQuads.add(quad);
            }
        }

        if (CollectionUtil.isNotEmpty(guidePoints)) {
            for (AnnotatedPoint pt : guidePoints) {
                AnnotatedPoint p2 = new AnnotatedPoint();
                // Rounded back to whole image units, since AnnotatedPoint takes an integer Point
                // and a rounded length.
                p2.setLength(Math.round(pt.getLength() / displayScale));
                p2.setPoint(new Point(Math.round(pt.getPoint().x / displayScale), Math.round(pt.getPoint().y / displayScale)));
                p2.setType(pt.getType());
                guideLines.add(p2);
            }
        }
        photoView.invalidate();

    }

    /**
     * Decodes the prepared page image into the view and sets displayScale from whichever side
     * limits the fit. Example: a 1000x2000 bitmap (ratio 2) in a 500x800 view (ratio 1.6) is
     * height-limited, so displayScale is 2000 / 800 = 2.5 and the image shows at 400x800 at zoom
     * 1.
     */
    public final void loadPageBitmap(int pageIndex) {
        pageBitmap = BitmapFactory.decodeFile(BookFileHelper.getPagePath(pdfFile, pageIndex));
        BitmapDrawable drawable = new BitmapDrawable(pageBitmap);
        photoView.setImageDrawable(drawable);

        if ((float) pageBitmap.getHeight() / (float) pageBitmap.getWidth() > (float) photoView.getHeight() / (float) photoView.getWidth()) {
            displayScale = (float) pageBitmap.getHeight() / photoView.getHeight();
        } else {
            displayScale = (float) pageBitmap.getWidth() / photoView.getWidth();
        }
    }


    /**
     * Reports through DATA_STATUS whether this close wrote page data: 1 after a save, and 2 when
     * nothing was saved, including when the bitmap never loaded. The save rule matches
     * saveIfChanged.
     */
    @Override
    public void finish() {
        Intent data = new Intent();

        PageData pageData = buildPageData();
        if (pageData == null) {
            data.putExtra("DATA_STATUS", 2);
            setResult(RESULT_OK, data);
            super.finish();
            return;
        }
        String currentSavedState = PageInfoCodec.encodePageInfo(pageData);

        if (savedState == null && currentSavedState.equals("{}")) {
            data.putExtra("DATA_STATUS", 2);
        } else if (currentSavedState == null && savedState != null || currentSavedState != null && !currentSavedState.equals(savedState)) {
            PageInfoCodec.savePageInfo(pdfFile, pageIndex, pageData);
            data.putExtra("DATA_STATUS", 1);
        } else {
            data.putExtra("DATA_STATUS", 2);
        }

        setResult(RESULT_OK, data);
        super.finish();
    }

    /**
     * Reads the book key and page from the intent, using page 2 when the extra is missing. Then it
     * wires the view callbacks and buttons and reads the stored JSON used later for change
     * detection.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyStatusBarStyle();
        setContentView(LayoutIds.activity_page_adjust);

        String fileId = getIntent().getStringExtra("PDF");
        pdfFile = BookFileHelper.loadBookInfo(fileId);
        pageIndex = getIntent().getIntExtra("PDF_PAGE", 2);

        photoView = findViewById(IdRes.photoView);
        // Overlay drawn on top of the page image. It is skipped while the view has no display
        // rect, since every shape is placed relative to it.
        photoView.setOnDrawListener(new OnDrawListener() {

            @Override
            public void onDraw(Canvas canvas) {
                if (photoView.getDisplayRect() == null)
                    return;
                if (mode == modeQuads || mode == modeExclusions) {
                    drawQuads(canvas);
                } else {
                    drawLines(canvas);
                }
            }
        });
        // Turns finger motion into shape edits. A down on a box corner or center selects it, moves
        // are applied as integer deltas from the last position, and up or cancel resets the
        // reference to the (0,0) sentinel.
        photoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean isHandled = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.getParent();
                        // Selection happens in every mode; in guide mode it searches
                        // secondaryQuads, and the result is used only by the box branch below.
                        selectedPoint = findCornerAt(event.getX(), event.getY());
                        if (selectedPoint != null) {
                            lastTouchX = event.getX();
                            lastTouchY = event.getY();
                            // Claiming the down only when a point is hit leaves other touches to
                            // the view's own handling.
                            isHandled = true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        lastTouchX = 0;
                        lastTouchY = 0;
                        isHandled = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Deltas are truncated to whole pixels. A move below one pixel on both
                        // axes is dropped and the reference position advances, so fractions are
                        // not accumulated.
                        int dx = (int) (event.getX() - lastTouchX);
                        int dy = (int) (event.getY() - lastTouchY);
                        // No previous position is recorded (after an up, or after a down that hit
                        // nothing), so this event only sets the reference.
                        if (lastTouchX == 0 && lastTouchY == 0) {
                            dx = dy = 0;
                        }

                        if (dx == 0 && dy == 0) {
                            lastTouchX = event.getX();
                            lastTouchY = event.getY();
                            isHandled = false;
                            break;
                        }

                        if (mode == modeQuads || mode == modeExclusions) {

                            if (selectedPoint != null) {
                                // The step is applied first and undone with the opposite deltas if
                                // any box of the current mode ends up less than 10 units wide or
                                // tall, or flipped.
                                shiftPointClamped(selectedPoint, dx, dy);
                                moveSelectedCorner(dx, dy);
                                // 选择框过窄或翻转时撤销本次移动
                                boolean notGoodShape = false;
                                // Checks every box in the list, not only the moved one, using
                                // corner 1 for the width and corner 2 for the height.
                                for (List<PointF> quad : mode == modeQuads ? primaryQuads : secondaryQuads) {
                                    if (quad.get(0).x + 10.0f >= quad.get(1).x) {
                                        notGoodShape = true;
                                        break;
                                    }
                                    if (quad.get(0).y + 10.0f >= quad.get(2).y) {
                                        notGoodShape = true;
                                        break;
                                    }
                                }
                                if (notGoodShape) {
                                    shiftPointClamped(selectedPoint, -dx, -dy);
                                    moveSelectedCorner(-dx, -dy);
                                }
                                isHandled = true;
                            }
                        } else if (mode == modeGuides) {
                            // Guide drags report handled only when a line moved or no lines exist,
                            // which decides the repaint below.
                            isHandled = dragGuideLineAt((int) event.getX(), (int) event.getY(), dx, dy);

                        }
                        lastTouchX = event.getX();
                        lastTouchY = event.getY();
                        break;
                }
                // Repaints only when something may have changed; returning the same flag tells the
                // framework whether the event was consumed.
                if (isHandled) {
                    v.invalidate();
                }
                return isHandled;
            }
        });

        // The radio listener is attached later in setupPage, not here.
        modeGroup = findViewById(IdRes.modeGroup);
        firstModeButton = findViewById(IdRes.firstModeRadio);
        secondModeButton = findViewById(IdRes.secondModeRadio);
        defaultModeButton = findViewById(IdRes.defaultModeRadio);

        // Queued to run after onCreate returns, when the view normally has its size.
        // loadPageBitmap divides by that size, and the add methods place new boxes from it.
        photoView.post(() -> startLoading());

        addQuadButton = findViewById(IdRes.addQuadButton);
        addQuadButton.setOnClickListener(v -> addPrimaryQuad(v));

        findViewById(IdRes.undoPrimaryButton).setOnClickListener(v -> undoPrimaryQuad(v));

        findViewById(IdRes.addSecondaryButton).setOnClickListener(v -> addSecondaryQuad(v));

        findViewById(IdRes.undoSecondaryButton).setOnClickListener(v -> undoSecondaryQuad(v));

        findViewById(IdRes.previewButton).setOnClickListener(v -> openPreview(v));

        // Read here, before the page loads, so it reflects storage as it was when the screen
        // opened.
        savedState = PageInfoCodec.loadPageInfoJson(pdfFile, pageIndex);

        findViewById(IdRes.quadsModeButton).setOnClickListener(v -> selectQuadMode(v));

        findViewById(IdRes.guidesModeButton).setOnClickListener(v -> selectLineMode(v));

        findViewById(IdRes.excludeModeButton).setOnClickListener(v -> selectExcludeMode(v));

        findViewById(IdRes.addHorizontalGuideButton).setOnClickListener(v -> addHorizontalGuide(v));

        findViewById(IdRes.addVerticalGuideButton).setOnClickListener(v -> addVerticalGuide(v));

        findViewById(IdRes.undoGuideButton).setOnClickListener(v -> undoGuideLine(v));

        ApiClient.reportSimpleAction("页面调整页");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists edits whenever the activity pauses, under the saveIfChanged rule.
        saveIfChanged();
    }

    /**
     * Converts the edited shapes into PageData in bitmap pixels, or returns null before the bitmap
     * is loaded or after it is recycled. Boxes become Rects from corner 0 (left, top), corner 1
     * (right) and corner 2 (bottom), truncated and clamped to the bitmap.
     */
    public final PageData buildPageData() {
        if (pageBitmap == null || pageBitmap.isRecycled())
            return null;
        int bitmapWidth = pageBitmap.getWidth();
        int bitmapHeight = pageBitmap.getHeight();
        PageData pageData = new PageData();
        List<Rect> quadsPrimary = new ArrayList<>();
        for (List<PointF> quad : primaryQuads) {
            Rect rect = new Rect();
            // Example: displayScale 2.5 with corners (40.5, 80), (240, 80) and (240, 280) gives
            // left 101, top 200, right 600, bottom 700.
            rect.left = (int) (quad.get(0).x * displayScale);
            rect.top = (int) (quad.get(0).y * displayScale);
            rect.right = (int) (quad.get(1).x * displayScale);
            rect.bottom = (int) (quad.get(2).y * displayScale);
            if (rect.left < 0) {
                rect.left = 0;
            }
            if (rect.top < 0) {
                rect.top = 0;
            }
            if (rect.right > bitmapWidth) {
                rect.right = bitmapWidth;
            }
            if (rect.bottom > bitmapHeight) {
                rect.bottom = bitmapHeight;
            }
            quadsPrimary.add(rect);
        }

        pageData.setRects(quadsPrimary);

        List<Rect> quadsSecondary = new ArrayList<>();
        for (List<PointF> quad : secondaryQuads) {
            Rect rect = new Rect();
            rect.left = (int) (quad.get(0).x * displayScale);
            rect.top = (int) (quad.get(0).y * displayScale);
            rect.right = (int) (quad.get(1).x * displayScale);
            rect.bottom = (int) (quad.get(2).y * displayScale);
            if (rect.left < 0) {
                rect.left = 0;
            }
            if (rect.top < 0) {
                rect.top = 0;
            }
            if (rect.right > bitmapWidth) {
                rect.right = bitmapWidth;
            }
            if (rect.bottom > bitmapHeight) {
                rect.bottom = bitmapHeight;
            }
            quadsSecondary.add(rect);
        }

        pageData.setSelectionRects(quadsSecondary);

        // Guides are rounded to pixels and kept only if their start lies on the bitmap. Annotated
        // points are set only once at least one line is kept; with none kept, the field keeps
        // PageData's default.
        if (CollectionUtil.isNotEmpty(guideLines)) {
            List<AnnotatedPoint> lines = new ArrayList<>();
            for (AnnotatedPoint line : guideLines) {
                AnnotatedPoint linePage = new AnnotatedPoint();
                linePage.setLength(Math.round(line.getLength() * displayScale));
                linePage.setPoint(new Point(Math.round(line.getPoint().x * displayScale), Math.round(line.getPoint().y * displayScale)));
                linePage.setType(line.getType());

                // A horizontal line is kept if 0 < y <= height; its x and length are not checked.
                if (linePage.getType() == 0) {
                    if (linePage.getPoint().y > 0 && linePage.getPoint().y <= bitmapHeight) {
                        lines.add(linePage);
                        pageData.setAnnotatedPoints(lines);
                    }
                } else {
                    // A vertical line needs its start inside the bitmap and is cut to end at the
                    // bottom edge. Example: with height 3000, start y 2800 and length 400, the
                    // length becomes 200.
                    if (linePage.getPoint().x > 0 && linePage.getPoint().x <= bitmapWidth && linePage.getPoint().y > 0 && linePage.getPoint().y <= bitmapHeight) {
                        if (linePage.getPoint().y + linePage.getLength() > bitmapHeight) {
                            linePage.setLength(bitmapHeight - linePage.getPoint().y);
                        }
                        lines.add(linePage);
                        pageData.setAnnotatedPoints(lines);
                    }
                }
            }
        }

        // Type from the radio group, which stays TYPE_AUTO unless changed.
        pageData.setType(pageType);
        return pageData;
    }

    /**
     * Draws the boxes of the current mode as closed outlines with a filled 6 dp dot at each
     * corner, mapping image units to view pixels through toViewPoint. Colors cycle through five
     * entries, so the sixth box reuses the first color.
     */
    public final void drawQuads(Canvas canvas) {
        if (mode == modeQuads && primaryQuads.isEmpty())
            return;
        if (mode == modeExclusions && secondaryQuads.isEmpty())
            return;

        Integer[] colors = new Integer[]{
                Color.argb(255, 220, 20, 60),
                Color.argb(255, 153, 50, 204),
                Color.argb(255, 30, 144, 255),
                Color.argb(255, 34, 139, 34),
                Color.argb(255, 255, 215, 0),
        };
        int index = 0;
        List<List<PointF>> pool = mode == modeQuads ? primaryQuads : secondaryQuads;
        for (List<PointF> quad : pool) {
            int color = colors[index];
            RectF pdfRect = photoView.getDisplayRect();
            float scale = photoView.getScale();

            Path quadPath = new Path();
            PointF pt = toViewPoint(quad.get(0), pdfRect, scale);
            quadPath.moveTo(pt.x, pt.y);

            for (int i = 1; i < quad.size(); i++) {
                pt = toViewPoint(quad.get(i), pdfRect, scale);
                quadPath.lineTo(pt.x, pt.y);
            }
            // Returning to corner 0 closes the outline.
            pt = toViewPoint(quad.get(0), pdfRect, scale);
            quadPath.lineTo(pt.x, pt.y);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(AppEnvironment.scaleByDensity(1));
            canvas.drawPath(quadPath, paint);

            paint.setStyle(Paint.Style.FILL);
            for (PointF corner : quad) {
                pt = toViewPoint(corner, pdfRect, scale);
                canvas.drawCircle(pt.x, pt.y, AppEnvironment.scaleByDensity(6), paint);
            }

            index++;
            if (index >= colors.length)
                index = 0;
        }
    }


    /**
     * Draws each guide as a 1 dp line with 3 dp dots at both ends. Horizontal lines run right from
     * their point and vertical ones run down, both scaled by the PhotoView scale and offset by the
     * display rect. Uses the same five-color cycle as drawQuads.
     */
    public final void drawLines(Canvas canvas) {
        if (CollectionUtil.isEmpty(guideLines))
            return;

        Integer[] colors = new Integer[]{
                Color.argb(255, 220, 20, 60),
                Color.argb(255, 153, 50, 204),
                Color.argb(255, 30, 144, 255),
                Color.argb(255, 34, 139, 34),
                Color.argb(255, 255, 215, 0),
        };
        int index = 0;

        List<AnnotatedPoint> lines = guideLines;
        RectF pdfRect = photoView.getDisplayRect();

        for (AnnotatedPoint line : lines) {
            int color = colors[index];
            float scale = photoView.getScale();
            int x1 = (int) (line.getPoint().x * scale + pdfRect.left);
            int y1 = (int) (line.getPoint().y * scale + pdfRect.top);

            int x2;
            int y2;

            if (line.getType() == 0) {
                x2 = (int) (x1 + line.getLength() * scale);
                y2 = y1;
            } else {
                x2 = x1;
                y2 = (int) (y1 + line.getLength() * scale);
            }

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(AppEnvironment.scaleByDensity(1));
            canvas.drawLine(x1, y1, x2, y2, paint);

            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(x1, y1, AppEnvironment.scaleByDensity(3), paint);
            canvas.drawCircle(x2, y2, AppEnvironment.scaleByDensity(3), paint);

            index++;
            if (index >= colors.length)
                index = 0;
        }
    }

    /**
     * Returns the middle of the box's bounding box. Example: corners (300,450), (500,450),
     * (500,750), (300,750) give (400,600).
     */
    public final PointF centerOf(List<PointF> quad) {
        float left = Float.MAX_VALUE;
        float right = Float.MIN_VALUE;
        float top = Float.MAX_VALUE;
        float bottom = Float.MIN_VALUE;

        for (PointF pt : quad) {
            if (left > pt.x) {
                left = pt.x;
            }
            if (right < pt.x) {
                right = pt.x;
            }
            if (top > pt.y) {
                top = pt.y;
            }
            if (bottom < pt.y) {
                bottom = pt.y;
            }
        }

        return new PointF((left + right) / 2.0f, (top + bottom) / 2.0f);
    }

    /**
     * Returns the first corner, in list order, within 30 dp of the touch, checking each box's
     * corners before its center. The touch is first made relative to the image's top-left and
     * compared with points multiplied by the PhotoView scale. A corner comes back as the stored
     * object so it can be moved in place; a center is a new point from centerOf.
     */
    public PointF findCornerAt(float screenX, float screenY) {
        RectF pdfRect = photoView.getDisplayRect();
        float scale = photoView.getScale();
        screenX = screenX - pdfRect.left;
        screenY = screenY - pdfRect.top;

        List<List<PointF>> pool = mode == modeQuads ? primaryQuads : secondaryQuads;
        for (List<PointF> quad : pool) {
            for (PointF corner : quad) {
                int dis = (int) GeometryUtils.pointFDistance(new PointF(screenX, screenY), new PointF(corner.x * scale, corner.y * scale));
                if (dis < AppEnvironment.scaleByDensity(30)) {
                    return corner;
                }
            }
            PointF center = centerOf(quad);
            int dis = (int) GeometryUtils.pointFDistance(new PointF(screenX, screenY), new PointF(center.x * scale, center.y * scale));
            if (dis < AppEnvironment.scaleByDensity(30)) {
                return center;
            }
        }
        return null;
    }

    /**
     * Maps a point in zoom-1 image units to view pixels: scale it by the zoom, then offset it by
     * the image's on-screen top-left. Example: (100, 50) at scale 2 with the image at (20, 40)
     * gives (220, 140).
     */
    public final PointF toViewPoint(PointF pdfPoint, RectF pdfRect, float scale) {
        PointF screenPoint = new PointF();

        screenPoint.x = pdfPoint.x * scale + pdfRect.left;
        screenPoint.y = pdfPoint.y * scale + pdfRect.top;
        return screenPoint;
    }
}
