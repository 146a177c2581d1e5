/*
 * Draws reflowed book pages through an RLRenderer and turns touches into page turns, text
 * selection, note popups and image viewing. The renderer is created in a post() after
 * construction, so setPDF, rebuildRenderer, jumpToPage, refresh, stopRendering and clearSelection
 * need it to exist before they are called; onSizeChanged and createRenderer both pass the view
 * height to it, whichever runs first. onTouchEvent reports selection and drag steps to the
 * renderer before handing each event to a GestureDetector, whose listener shares the mode,
 * dragging and popup fields with the view. The typeset mode is loaded per book in setPDF and saved
 * by setTypesetMode.
 */
package com.lanviza.xbreader.pdf.rlreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import config.AppConfig;

import com.lanviza.xbreader.ImageActivity;
import com.lanviza.xbreader.R;
import com.lanviza.xbreader.base.BaseActivity;
import com.lanviza.xbreader.pdf.TypesetService;

import app.storage.ConfigPreferences;
import app.storage.AppPaths;

import app.note.Pair;
import app.note.StringUtils;

import app.pdf.core.BookData;

import app.render.AnnotationHit;
import popup.TipPopup;
import app.render2.RLRenderer;

import java.util.ArrayList;
import java.util.Collections;

public class RLReaderView extends View {

    /**
     * Copied once from the ink-screen setting in initView; when true, single taps use the
     * configurable tap areas instead of the plain split between next page and menu.
     */
    private boolean nightMode = false;

    /**
     * Book given to setPDF; rebuildRenderer reopens it, so it must be set before that call.
     */
    private BookData pdf;
    private RLRenderer renderer;
    // 判断手势类型
    private GestureDetector gestureDetector;
    // 重排模式

    private int typesetMode;

    private OnReaderViewListener listener;
    /**
     * Last height seen by onSizeChanged, kept so a renderer created later in createRenderer still
     * gets it; 0 means the view has not been measured yet.
     */
    private int pageHeight = 0;

    public RLReaderView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * The framework calls this while drawing, which lets the renderer advance its scroll animation
     * frame by frame.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();
        if (renderer != null) {
            renderer.updateScroll();
        }
    }
    /**
     * Stops typesetting on the old renderer, then opens a new one at the same page index with the
     * current typeset mode. The gesture detector is recreated as well. This needs both pdf and an
     * existing renderer.
     */
    public void rebuildRenderer(){
        int no = renderer.getCurrentPageIndex();
        gestureDetector = new GestureDetector(getContext(), gestureListener);
        renderer.stopTypeset();
        renderer = new RLRenderer(this);
        renderer.open(pdf,no,typesetMode);
        postInvalidate();
    }
    /**
     * Throws a NullPointerException if called before the posted createRenderer has run.
     */
    public int getLastRenderPageNo(){
        return renderer.getLastVisiblePage();
    }

    /**
     * Callbacks to the host screen: a menu toggle from taps, and a notice after setReaderMode.
     */
    public interface OnReaderViewListener {
        void onToggleMenu();

        void onModeChanged(int mode);
    }
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public void onLongPress(MotionEvent e) {
            // 长按
            if(typesetMode == 1){
                ((BaseActivity) getContext()).showToast("OCR重排版暂不支持复制、下划线等操作，后续版本会支持！");
                return;
            }

            int x = (int) e.getX();
            int y = (int) e.getY();
            renderer.onLongPress(x,y);
        }
        @Override
        public boolean onScroll(@Nullable MotionEvent e1, @Nullable MotionEvent e2, float distanceX, float distanceY) {
            // While selecting (mode 2), scrolls are ignored, so the finger's movement reaches only
            // onSelectionDrag in onTouchEvent.
            if (mode == 2)
                return false;
                    // Mostly vertical scrolls go to the default handling and only horizontal ones
                    // turn pages; distanceX 5 with distanceY 12, for example, is not handled here.
                    if (Math.abs(distanceX) < Math.abs(distanceY)) {
                        return super.onScroll(e1, e2, distanceX, distanceY);
            }

            // A horizontal scroll while a note popup is open only closes the popup and consumes
            // the event.
            if (popup != null && popup.isShowing()) {
                popup.dismiss();
                popup = null;
                return true;
            }
            // 滑动
            int startX = (int) e1.getX();
            int endX = (int) e2.getX();
            // A drag is not started while a page animation runs. Once dragging is set, later
            // events pass straight through, and UP or CANCEL in onTouchEvent clears it and starts
            // the snap.
            if (!dragging) {
                if (renderer.isAnimating()) return false; // 动画中忽略
                dragging = true;
            }
            long now = System.currentTimeMillis();

            // Passes the X of the down event and the current X, so the renderer gets the total
            // offset from the touch start rather than the delta for this event.
            renderer.onFling(startX, endX);

            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(@NonNull MotionEvent e) {
            // 单击事件

            if (mode == 2) {
                renderer.hideSelection();
                mode = 1;
                return true;
            }

            // Until a listener is set, taps outside selection do nothing here.
            if (listener != null) {
                if (popup != null && popup.isShowing()) {
                    popup.dismiss();
                    popup = null;
                    return true;
                }
                int y = (int) e.getY();
                int x = (int) e.getX();
                Pair<Point, String> note = renderer.annotations.findDotAt(x, y);
                if (note != null && StringUtils.isNotEmpty(note.getSecond())) {
                    TipPopup.Builder p = new TipPopup.Builder(RLReaderView.this);
                    p.setCornerRadius(AppPaths.getDimensionValueE() * 8);
                    p.setText(note.getSecond());
                    p.setBackgroundColor(0xFFF5E2B7);
                    p.setArrowSize(AppPaths.getDimensionValueE() * 20);

                    int w = AppPaths.getScreenWidth() / 2;
                    // The popup goes above the dot when the dot is more than 70 scaled units below
                    // the top, and below it otherwise. X is shifted left by half the screen width,
                    // and the lower case passes the distance from the view's bottom edge.
                    if (note.getFirst().y > AppPaths.getDimensionValueE() * 70) {
                        p.setGravity(Gravity.TOP);
                        popup = p.build();
                        popup.showAt(note.getFirst().x - w,
                                (int) (note.getFirst().y - AppPaths.getDimensionValueE() * 30),
                                Gravity.TOP);
                    } else {
                        p.setGravity(Gravity.BOTTOM);
                        popup = p.build();
                        popup.showAt(note.getFirst().x - w,
                                getHeight() - note.getFirst().y, Gravity.BOTTOM);
                    }
                    return true;
                }

                AnnotationHit imageRect = renderer.getAnnotationAt(x, y);
                int h = getHeight();
                // Images open only for taps between 20% and 80% of the view height. With h 1000, a
                // tap at y 150 on an image falls through to page or menu handling, while y 500
                // opens it.
                if (imageRect != null && y > h * 0.2 && y < h * 0.8) {
                    Intent i = new Intent(getContext(), ImageActivity.class);
                    i.putExtra("PDF_IMAGE", imageRect);
                    getContext().startActivity(i);
                    ((Activity) getContext()).overridePendingTransition(R.anim.c, R.anim.b);
                    return true;
                }
                if (nightMode) {

                    // There is no return after the menu toggle, so with tap area 2 a tap in this
                    // band also turns a page.
                    if (y > 0.2 * h && y < 0.66 * h) {
                        listener.onToggleMenu();
                    }
                    AppConfig config = AppConfig.getInstance();
                    int sh = AppPaths.getScreenHeight();
                    // Tap area 2 splits by screen height: the lower half goes to the next page and
                    // the upper half to the previous one. Other values act only below 66% of
                    // screen height and split by view width; with area 0 the left half means next,
                    // otherwise the left half means previous.
                    if (config.getTapArea() == 2) {
                        if (y > 0.5 * sh)
                            nextPage();
                        else
                            previousPage();

                    } else {
                        if (y > 0.66 * sh) {
                            int w = getWidth();
                            if (config.getTapArea() == 0) {
                                if (e.getX() < w * 0.5)
                                    nextPage();
                                else
                                    previousPage();
                            } else {
                                if (e.getX() < w * 0.5)
                                    previousPage();
                                else
                                    nextPage();
                            }
                        }
                    }
                } else {
                    // Without ink-screen mode, the bottom 35% of the view animates to the next
                    // page and anything higher toggles the menu.
                    if (y > h * 0.65) {
                        renderer.animateNextPage();
                    } else {
                        listener.onToggleMenu();
                    }
                }
                return true;
            }
            return super.onSingleTapConfirmed(e);
        }

        // Returning true on down lets the detector go on to deliver scroll, tap and long-press for
        // this gesture.
        @Override
        public boolean onDown(@NonNull MotionEvent e) {
            // 手指触摸屏幕
            return true;
        }
    };

    /**
     * True from the first accepted horizontal scroll until the next UP or CANCEL.
     */
    private boolean dragging = false;
    /**
     * 1 is normal reading and 2 is text selection; set by setReaderMode and reset to 1 by a tap.
     */
    private int mode = 1;
    /**
     * Note tooltip currently shown, if any; each dismissal sets it back to null.
     */
    private TipPopup popup;

    public void clearSelection() {
        renderer.clearCaches();
    }


    /**
     * nightMode is read only here, while nextPage and previousPage read the ink-screen setting
     * again on each call.
     */
    private void initView() {
        AppConfig config = AppConfig.getInstance();
        nightMode = config.isInkScreenEnabled();
        gestureDetector = new GestureDetector(getContext(), gestureListener);

        // 执行在绘制当前布局后
        this.post(() -> createRenderer());
    }

    private void createRenderer() {

        // pageHeight covers the case where onSizeChanged ran before this posted call and found no
        // renderer.
        renderer = new RLRenderer(this);
        if (pageHeight > 0) {
            renderer.setViewHeight(pageHeight);
        }
    }

    /**
     * Ink-screen mode jumps without animation, since the setting is read fresh on each call.
     */
    public void nextPage() {
        AppConfig config = AppConfig.getInstance();
        if (config.isInkScreenEnabled()) {
            renderer.jumpToNextPage();
        } else {
            renderer.animateNextPage();
        }
    }


    /**
     * Returns true when back was consumed: an open popup is closed first, otherwise an active
     * selection is hidden. Mode is not changed here.
     */
    public boolean handleBack() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
            popup = null;
            return true;
        }
        if (mode == 2) {
            renderer.hideSelection();
            return true;
        }
        return false;
    }

    public void previousPage() {
        AppConfig config = AppConfig.getInstance();
        if (config.isInkScreenEnabled()) {
            renderer.jumpToPrevPage();
        } else {
            renderer.animatePrevPage();
        }
    }

    /**
     * Hands the target page and the current typeset mode to the renderer's typesetAround.
     */
    public void jumpToPage(int targetPage) {
        renderer.typesetAround(targetPage,typesetMode);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (renderer != null)
            renderer.drawPage(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        pageHeight = h;
        // Zero heights are not forwarded, but they are still stored in pageHeight.
        if (renderer != null && h > 0) {
            renderer.setViewHeight(h);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Events are inspected before the gesture detector sees them. In selection mode, UP or
        // CANCEL ends the selection, and MOVE drags it; the detector still sees MOVE, so a quick
        // drag is not taken for a tap.
        if (event.getAction() == MotionEvent.ACTION_CANCEL
                || event.getAction() == MotionEvent.ACTION_UP) {
            if (mode == 2) {
                renderer.onSelectionEnd((int) event.getX(), (int) event.getY());
            } else if (dragging) {
                dragging = false;
                renderer.startSnapAnimation((int) event.getX());
            }

        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (mode == 2) {
                renderer.onSelectionDrag((int) event.getX(), (int) event.getY());
            }
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // DOWN is reported as a selection start in every mode, not only mode 2.
            renderer.onSelectionStart((int) event.getX(), (int) event.getY());
        }

        // The detector sees every event, and its result decides whether the touch counts as
        // handled.
        return gestureDetector.onTouchEvent(event);
    }

    public void stopRendering() {
        renderer.release();
    }

    /** Stops the renderer's timed redraws at once; release follows off the UI thread. */
    public void pauseRendering() {
        if (renderer != null) {
            renderer.released = true;
        }
    }


    /**
     * Only stops typesetting; no redraw is requested.
     */
    public void refresh() {
        renderer.stopTypeset();
    }


    /**
     * Ignored before the renderer exists.
     */
    public void renderPage(int p){
        if(renderer!=null){
            renderer.startTypeset(p,typesetMode);
        }
    }

    public int getPageNo() {
        if (renderer != null)
            return renderer.getCurrentPageIndex();
        return 0;
    }


    public void setOnReaderViewListener(OnReaderViewListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike the tap that leaves selection, this path notifies the listener.
     */
    public void setReaderMode(int mode) {
        this.mode = mode;
        if (listener != null) {
            listener.onModeChanged(mode);
        }
    }

    public void setPDF(BookData pdf) {
        this.pdf = pdf;

        // 从偏好中获取排版模式
        int readerModeKey = ConfigPreferences.getIntPreference("READER_PAGE_NO"+this.pdf.getBookKey());
        String modeKey = "TYPESET_MODE_KEY_"+pdf.getBookKey();
        typesetMode  = ConfigPreferences.getIntPreferenceOrDefault(modeKey,0);

        int page = readerModeKey;
        // With no saved page, a positive getPageStyle value is taken as the start page.
        if(page ==0 && pdf.getPageStyle() > 0){
            page = pdf.getPageStyle();
        }

        if (page == 0) {
            // Books with more than 20 columns and page style 0 start a little in: for example, 120
            // columns gives page 10 and 40 gives page 2, while 25 stays at 0.
            if (pdf.getColumnCount() > 20 && pdf.getPageStyle() == 0) {
                if (pdf.getColumnCount() > 200)
                    page = 15;
                else if (pdf.getColumnCount() > 100)
                    page = 10;
                else if (pdf.getColumnCount() > 50)
                    page = 5;
                else if (pdf.getColumnCount() > 30)
                    page = 2;
            }
        }

        // Only one step back: saved page 50 with 50 columns becomes 49, and page 0 with 0 columns
        // becomes -1, which the next check raises to 0.
        if (page >= pdf.getColumnCount())
            page--;
        if (page < 0) {
            page = 0;
        }

        // In mode 0 a typesetting run is started for this one book before it is opened.
        if (typesetMode == 0) {
            TypesetService.startTypesetting(getContext(), new ArrayList<>(Collections.singletonList(pdf.getBookKey())));
        }
        // The renderer must already exist, so this call has to come after the posted
        // createRenderer.
        renderer.open(pdf, page, typesetMode);
    }

    public OnReaderViewListener getOnReaderViewListener() {
        return listener;
    }

    public int getTypesetMode() {
        return this.typesetMode;
    }

    /**
     * Stores and persists the mode without reopening the book; rebuildRenderer or renderPage picks
     * it up. pdf must be set first.
     */
    public void setTypesetMode(int typesetMode) {
        this.typesetMode = typesetMode;

        // 保存当前的typeset
        String modeKey = "TYPESET_MODE_KEY_"+this.pdf.getBookKey();
        ConfigPreferences.putNumberPreference(modeKey,typesetMode);
    }
}
