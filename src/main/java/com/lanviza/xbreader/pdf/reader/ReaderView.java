/*
 * Hosts a page renderer (a ReaderMode) inside a custom view and routes touch, drag, paging and
 * lifecycle calls to it. setPDF restores the book's saved modes and page, picks the renderer and
 * initialises it, and applyModes swaps it later; most other methods dereference pageRenderer
 * without a null check, so they need one of those two to have run first. Each touch goes to the
 * renderer's raw handlers and then to a GestureDetector whose listener is the ScrollController,
 * which computeScroll keeps advancing. Taps are resolved here into a tip popup, an image viewer
 * launch or a center-tap callback, and flip mode replaces scrolling with whole-page flips.
 */
package com.lanviza.xbreader.pdf.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;

import androidx.annotation.Nullable;

import app.pdf.core.BookData;

import app.note.CatalogBuilder;
import app.note.Pair;
import app.note.StringUtils;

import config.AppConfig;

import com.lanviza.xbreader.ImageActivity;
import com.lanviza.xbreader.R;
import com.lanviza.xbreader.pdf.TypesetService;

import popup.TipPopup;

import pdf.render.PdfReadingMode;

import app.render.AnnotationHit;
import render.BaseReaderView;
import app.render.ReaderMode;
import render.ScrollController;

import app.storage.AppPaths;
import app.storage.ConfigPreferences;

import app.thread.ThreadUtils;

import app.marker.ReaderPageController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReaderView extends BaseReaderView {

    /**
     * Callbacks to the host: onCenterTap comes from handleTap, onPageChanged from
     * notifyPageChanged, and onLayoutChanged from resize before the renderer is resized.
     */
    public interface OnReaderViewListener {
        void onCenterTap();
        void onPageChanged(int pageNo);
        void onLayoutChanged(int width, int height);
    }

    /**
     * Created in initGestures and also passed as the GestureDetector's listener, so scroll and
     * fling gestures reach it; its idle flag is read by handleTouchUp.
     */
    public ScrollController scroller;
    public GestureDetector gestureDetector;
    /**
     * Null until setPDF or applyModes runs; a PdfReadingMode when typesetMode is 2, otherwise a
     * ReaderPageController.
     */
    public ReaderMode pageRenderer;
    public BookData pdf;
    public int readMode;
    public int typesetMode;
    /**
     * Overwritten in initGestures from the ink-screen setting; when true, handleScroll ignores
     * drags and scrollBackward and zoomOut flip whole pages.
     */
    public boolean flipMode = false;
    /**
     * Y of the last ACTION_DOWN, compared with the up position in handleTouchUp and reset to 0
     * there.
     */
    public float lastTouchY = 0F;
    /**
     * Raw list built by CatalogBuilder in setPDF and handed to the renderer's init by both setPDF
     * and applyModes.
     */
    public List pageList;
    /**
     * Set only by handleTap; the next tap, drag or back press that finds it showing dismisses it,
     * nulls it and consumes that input.
     */
    public TipPopup tipPopup;
    public OnReaderViewListener onReaderViewListener;

    public ReaderView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initGestures();
    }

    public void notifyPageChanged(int page) {
        if (onReaderViewListener != null) {
            onReaderViewListener.onPageChanged(page);
        }
    }

    public void clearPageCache() {
        pageRenderer.clearPageCache();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // scroller is assigned only after the super constructor returns, so the framework may call
        // this while it is still null.
        if (scroller != null) {
            scroller.continueScroll();
        }
    }

    public final void initGestures() {
        scroller = new ScrollController(this);
        gestureDetector = new GestureDetector(this.getContext(), scroller);
        this.flipMode = AppConfig.getInstance().isInkScreenEnabled();
    }

    /**
     * Runs 16 ms after ACTION_UP or ACTION_CANCEL. It only acts while the scroller is still
     * moving. forward is true when the finger ended higher than it started, e.g. down at y=800 and
     * up at y=300.
     */
    public final void handleTouchUp(final MotionEvent event) {
        if (!scroller.idle) {
            boolean forward = lastTouchY > event.getY();
            pageRenderer.preloadAround(forward);
            // Reset so a later up without a new down compares against 0, which gives forward ==
            // false for any on-screen y.
            lastTouchY = 0.0F;
        }
    }

    /**
     * In flip mode the renderer turns a page back directly; otherwise the scroller starts an
     * animation and invalidate leads to computeScroll driving it.
     */
    public void scrollBackward() {
        if (flipMode) {
            pageRenderer.flipBackward();
        } else {
            scroller.scrollBackward();
            invalidate();
        }
    }

    /**
     * Returns true when the back press is consumed. In mode 2 the press is consumed even when the
     * renderer is not a ReaderPageController and no selection is exited. Otherwise it is consumed
     * while the renderer is not ready and passed on once it is.
     */
    public boolean handleBack() {
        if (tipPopup != null && tipPopup.isShowing()) {
            tipPopup.dismiss();
            tipPopup = null;
            return true;
        }
        if (pageRenderer.getMode() == 2) {
            if (pageRenderer instanceof ReaderPageController) {
                ((ReaderPageController) pageRenderer).exitSelection();
            }
            return true;
        }
        return !pageRenderer.isReady();
    }

    public OnReaderViewListener getOnReaderViewListener() {
        return onReaderViewListener;
    }

    public int getPageNo() {
        return pageRenderer.getCurrentPage();
    }

    public int getReadMode() {
        return readMode;
    }

    public int getRenderLastPageNo() {
        return pageRenderer.getLastRenderPage();
    }

    public int getTypesetMode() {
        return typesetMode;
    }

    public void resize(int w, int h) {
        if (onReaderViewListener != null) {
            onReaderViewListener.onLayoutChanged(w, h);
        }
        pageRenderer.resize(w, h);
    }

    /**
     * Handles a single tap in priority order. In mode 1 a showing tip is only dismissed, a
     * renderer that is not ready ignores the tap, a tip under the point is shown, and an image in
     * the middle band opens the viewer. Mode 3 ignores taps. Any other tap may report a center tap
     * and is always forwarded to the renderer.
     */
    public void handleTap(MotionEvent event) {
        int y = (int) event.getY();
        int screenX = (int) event.getX();
        if (pageRenderer.getMode() == 1) {
            if (tipPopup != null && tipPopup.isShowing()) {
                tipPopup.dismiss();
                tipPopup = null;
                return;
            }
            if (!pageRenderer.isReady()) {
                return;
            }
            Pair tipInfo = pageRenderer.findTipAt(screenX, y);
            // A tip needs non-empty text in second; first holds the Point it is anchored to.
            if (tipInfo != null && StringUtils.isNotEmpty((CharSequence) tipInfo.getSecond())) {
                TipPopup.Builder builder = new TipPopup.Builder(this);
                builder.setTextSize(AppPaths.getDimensionValueE() * 8.0F);
                builder.setText((CharSequence) tipInfo.getSecond());
                builder.setBackgroundColor(-662857);
                builder.setMaxWidth(AppPaths.getDimensionValueE() * 20.0F);
                int halfScreenWidth = AppPaths.getScreenWidth() / 2;
                // Anchors lower than 70 dimension units show the tip with top gravity 7 units
                // below the anchor; higher ones use bottom gravity measured up from the view's
                // bottom, getHeight() minus anchor y. x is shifted left by half the screen width,
                // e.g. anchor x 600 on a 1080-wide screen gives 60.
                if (((Point) tipInfo.getFirst()).y > AppPaths.getDimensionValueE() * 70.0F) {
                    builder.setGravity(Gravity.TOP);
                    tipPopup = builder.build();
                    tipPopup.showAt(((Point) tipInfo.getFirst()).x - halfScreenWidth, (int) (((Point) tipInfo.getFirst()).y + AppPaths.getDimensionValueE() * 7.0F), Gravity.TOP);
                } else {
                    builder.setGravity(Gravity.BOTTOM);
                    tipPopup = builder.build();
                    tipPopup.showAt(((Point) tipInfo.getFirst()).x - halfScreenWidth, getHeight() - ((Point) tipInfo.getFirst()).y, Gravity.BOTTOM);
                }
                return;
            }
            AnnotationHit imageInfo = null;
            // Images are never looked up when typesetMode is 1.
            if (typesetMode != 1) {
                imageInfo = pageRenderer.findImageAt(screenX, y);
            }
            int viewHeight = getHeight();
            // Only taps strictly between 20% and 80% of the view height open an image; with height
            // 2000, y must lie in (400, 1600). Other taps fall through to the center-tap checks.
            if (imageInfo != null && y > viewHeight * 0.2d && y < viewHeight * 0.8d) {
                Intent intent = new Intent(getContext(), ImageActivity.class);
                intent.putExtra("PDF_IMAGE", imageInfo);
                getContext().startActivity(intent);
                ((Activity) getContext()).overridePendingTransition(R.anim.c, R.anim.b);
                return;
            }
        } else if (pageRenderer.getMode() == 3) {
            return;
        }
        if (flipMode) {
            int viewHeight = getHeight();
            // Flip-mode center band runs from 15% of the height, or 33% when the tap area setting
            // is 2, up to 60%; height 2000 gives y in (300, 1200) or (660, 1200).
            int triggerY = (int) (viewHeight * 0.15d);
            if (AppConfig.getInstance().getTapArea() == 2) {
                triggerY = (int) (viewHeight * 0.33d);
            }
            if (y > triggerY && y < viewHeight * 0.6d && getOnReaderViewListener() != null) {
                getOnReaderViewListener().onCenterTap();
            }
        } else if (getOnReaderViewListener() != null && y < getHeight() * 0.7d) {
            getOnReaderViewListener().onCenterTap();
        }
        // The renderer receives the tap even after onCenterTap was reported.
        pageRenderer.onTap(event);
    }

    /**
     * Flip mode ignores drags entirely. postInvalidate is used so the redraw request is valid from
     * any thread.
     */
    public void handleScroll(MotionEvent downEvent, MotionEvent moveEvent, int dx, int dy) {
        if (flipMode) {
            return;
        }
        if (tipPopup != null && tipPopup.isShowing()) {
            tipPopup.dismiss();
            tipPopup = null;
            return;
        }
        pageRenderer.onScroll(downEvent, moveEvent, dx, dy);
        postInvalidate();
    }

    public void preloadAround(boolean forwardFirst) {
        pageRenderer.preloadAround(forwardFirst);
    }

    /**
     * Forward counterpart of scrollBackward: flip forward in flip mode, otherwise animate the
     * scroller forward and invalidate.
     */
    public void zoomOut() {
        if (flipMode) {
            pageRenderer.flipForward();
        } else {
            scroller.scrollForward();
            invalidate();
        }
    }

    public void jumpToPage(int pageNo) {
        pageRenderer.jumpTo(pageNo);
    }

    public void pageUp() {
        pageRenderer.stopRendering();
    }

    public void cancelRender() {
        pageRenderer.cancelRender();
    }

    public void refreshLayout() {
        pageRenderer.relayout();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawing can happen before setPDF has built a renderer, hence the null check.
        if (pageRenderer != null) {
            pageRenderer.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event reaches the renderer's raw handler first; the GestureDetector's result is
        // what the view returns.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pageRenderer.onDown((int) event.getX(), (int) event.getY());
                lastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                pageRenderer.onMove((int) event.getX(), (int) event.getY());
                return gestureDetector.onTouchEvent(event);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pageRenderer.onUp((int) event.getX(), (int) event.getY());
                // The event is copied because the framework recycles the original after dispatch;
                // the delayed task recycles the copy after handleTouchUp, one 16 ms frame later,
                // by which time the scroller's idle flag reflects any fling started by this
                // gesture.
                final MotionEvent upEvent = MotionEvent.obtain(event);
                ThreadUtils.postDelayed(() -> {
                    handleTouchUp(upEvent);
                    upEvent.recycle();
                }, 16L);
                break;
        }
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Stops the old renderer before replacing it, stores both modes under this book's key, and
     * starts the new renderer at the saved page. Needs pdf to be set. typesetMode 2 selects
     * PdfReadingMode; every other value selects ReaderPageController.
     */
    public void applyModes(int readMode, int typesetMode) {
        if (pageRenderer != null) {
            pageRenderer.stopRendering();
        }
        this.readMode = readMode;
        this.typesetMode = typesetMode;
        // Stored before the renderer is built, so the next setPDF for this book restores these
        // modes.
        ConfigPreferences.putNumberPreference("READ_MODE_KEY_" + pdf.getBookKey(), readMode);
        ConfigPreferences.putNumberPreference("TYPESET_MODE_KEY_" + pdf.getBookKey(), typesetMode);
        if (typesetMode == 2) {
            pageRenderer = new PdfReadingMode(this, pdf);
        } else {
            pageRenderer = new ReaderPageController(this, pdf, typesetMode);
        }
        // Unlike setPDF, the saved page is used as stored, with no default skip or clamping.
        int startPage = ConfigPreferences.getIntPreference("READER_PAGE_NO" + pdf.getBookKey());
        pageRenderer.init(pdf, startPage, pageList, typesetMode);
    }

    public void updatePage(int pageNo) {
        pageRenderer.updatePage(pageNo, typesetMode);
    }

    public void setOnReaderViewListener(OnReaderViewListener listener) {
        this.onReaderViewListener = listener;
    }

    /**
     * Needs a book whose key identifies its preferences. Start page is the saved page, else a
     * positive page style, else a skip for long books. Then the page is clamped and the renderer
     * initialised.
     */
    public void setPDF(final BookData book) {
        this.pdf = book;
        int pageNo = ConfigPreferences.getIntPreference("READER_PAGE_NO" + book.getBookKey());
        if (pageNo == 0 && book.getPageStyle() > 0) {
            pageNo = book.getPageStyle();
        }
        this.readMode = ConfigPreferences.getIntPreferenceOrDefault("READ_MODE_KEY_" + book.getBookKey(), 0);
        this.typesetMode = ConfigPreferences.getIntPreferenceOrDefault("TYPESET_MODE_KEY_" + book.getBookKey(), 0);
        if (typesetMode == 2) {
            pageRenderer = new PdfReadingMode(this, book);
        } else {
            // Only without a saved page or page style and with more than 20 columns: over 200
            // gives page 15, over 100 gives 10, over 50 gives 5, over 30 gives 2, and 21 to 30
            // stays 0. E.g. 120 columns yields 10. Not applied in typeset mode 2.
            if (pageNo == 0 && book.getColumnCount() > 20 && book.getPageStyle() == 0) {
                if (book.getColumnCount() > 200) {
                    pageNo = 15;
                } else if (book.getColumnCount() > 100) {
                    pageNo = 10;
                } else if (book.getColumnCount() > 50) {
                    pageNo = 5;
                } else if (book.getColumnCount() > 30) {
                    pageNo = 2;
                }
            }
            pageRenderer = new ReaderPageController(this, book, typesetMode);
        }
        pageList = CatalogBuilder.build(book);
        // A page at or past the column count moves back one step, applied once; e.g. 50 with 50
        // columns becomes 49.
        if (pageNo >= book.getColumnCount()) {
            pageNo--;
        }
        if (pageNo < 0) {
            pageNo = 0;
        }
        // Typeset mode 0 starts the typesetting service with a list holding only this book's key.
        if (typesetMode == 0) {
            TypesetService.startTypesetting(getContext(), new ArrayList<>(Collections.singletonList(book.getBookKey())));
        }
        pageRenderer.init(book, pageNo, pageList, typesetMode);
    }
}
