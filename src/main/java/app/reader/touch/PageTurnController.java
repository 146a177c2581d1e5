/*
 * Drives horizontal page turning for the reader view. Drags reported by the gesture detector move
 * the page live. When the finger lifts, or on a tap in the lower quarter, a Scroller animates the
 * page back into place or off screen. finishPage then settles the view and caches the next page.
 * Each event goes first to the text-selection base class, and only events it declines reach the
 * drag and release logic here. The animation is a chain of delayed steps that reads the Scroller
 * until it reaches its final X. The releasing flag blocks new drags and turns while a chain runs.
 */
package app.reader.touch;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.lanviza.xbreader.x.GLReaderView;

import app.base.AppEnvironment;

import app.thread.ThreadUtils;

public class PageTurnController extends TextSelectionController {
    /*实现快速滑动时实时更新*/

    public int pageState = 1;
    /**
     * Extra pixels added to the travel when a page leaves the screen, so the outgoing page moves a
     * full screen width plus this gap.
     */
    public int pageGap = (int)AppEnvironment.scaleByDensity(15);

    public Scroller scroller;
    // 翻页动画
    public int scrollX = 0, pageDirection;
    public boolean scrollStarted = false;
    public boolean releasing = false;
    public int downX = 0, lastX = 0;

    /**
     * One animation frame. When the current X equals the final X, the turn is settled at once
     * instead of waiting for computeScrollOffset to report completion. Otherwise the view moves
     * only if X changed, and the next step is queued.
     */
    private void stepScroll() {
        if (scroller.computeScrollOffset()) {
            int currX = scroller.getCurrX();
            if (currX == scroller.getFinalX()) {
                finishPage();
                return;
            }
            if (scrollX != currX ) {
                scrollX = currX;
                readerView.scrollPage(scrollX, 0,pageState);
            }
            scheduleStep();
        } else {
            finishPage();
        }

    }


    public PageTurnController(GLReaderView view, String bookPath){
        super(view,bookPath);
        scroller = new Scroller(view.getContext(), new DecelerateInterpolator());
        detector = new GestureDetector(view.getContext(), gestureListener);
    }

    /**
     * Starts a forward turn without a drag, from scrollX 0. Because dx is always the full travel,
     * the duration is always 500 ms; for example, width 1080 and gap 45 give dx -1125 and duration
     * 1125*500/1125 = 500.
     */
    public final void animateToNextPage() {
        if (releasing) {
            return;
        }
        releasing = true;
        pageDirection = 2;
        pageState = 2;
        scrollX = 0;
        int dx = -(AppEnvironment.getScreenWidth() + scrollX+pageGap);
        int duration = (int)((Math.abs(dx) * 500f) / (AppEnvironment.getScreenWidth()+pageGap));
        scroller.startScroll(scrollX, 0, dx, 0, duration);
        scheduleStep();
    }

    /**
     * newState is 1 when pageDirection 1 pairs with pageState 3, or pageDirection 2 pairs with
     * pageState 2. Every other pairing gives 4, and only 4 makes cacheNextPage receive true.
     */
    public final void finishPage() {
        releasing = false;
        int newState ;
        if ((pageDirection == 1 && pageState!=3) || (pageDirection == 2&&pageState!=2)) {
            newState = 4;
        } else {
            newState = 1;
        }
        readerView.scrollPage(0, 0, newState);
        scrollStarted = false;
        scrollX = 0;
        readerView.cacheNextPage(newState== 4); // 刷新屏幕并缓存
        downX = 0;
        lastX = 0;
        refreshView();
    }

    /**
     * A drag longer than 20% of the screen width in its starting direction picks direction 2 under
     * state 2, or 1 under state 3; a shorter drag picks the other one. For example, with width
     * 1080 the threshold is 216, so downX 800 and a release at 500 under state 2 gives 300 > 216
     * and direction 2.
     */
    public final void releasePage(int currentX) {
        releasing = true;
        if(pageState==2) {
            if(downX-currentX>AppEnvironment.getScreenWidth()*0.2) {
                pageDirection = 2;
            }else{
                pageDirection = 1;
            }
        }else if(pageState==3){
            if(currentX-downX>AppEnvironment.getScreenWidth()*0.2) {
                pageDirection = 1;
            }else{
                pageDirection = 2;
            }
        }
        int dx;
        int duration;
        // Durations scale at 800 ms per screen width, or per width plus gap when leaving leftward.
        // For example, state 2, direction 2 and scrollX -300 give dx -(1080-300)-45 = -825 and
        // 825*800/1125 = 586 ms.
        if (pageDirection==1) {
            if(pageState==2) {
                dx = (0 - scrollX);
            }else{
                dx = AppEnvironment.getScreenWidth() - scrollX;
            }
            duration = (int) ((Math.abs(dx) * 800f) / AppEnvironment.getScreenWidth());
        } else {
            if(pageState==3) {
                dx = (0 - scrollX)-pageGap;
            }else{
                dx = -(AppEnvironment.getScreenWidth() + scrollX)-pageGap;
            }
            duration = (int) ((Math.abs(dx) * 800f) / (AppEnvironment.getScreenWidth()+pageGap));
        }

        scroller.startScroll( scrollX, 0, dx, 0, duration);
        scheduleStep();
    }

    @Override
    public boolean handleTouch(MotionEvent ev) {
        // When the selection logic consumes an event, page dragging never sees it.
        if(super.handleTouch(ev)){
            return true;
        }

        switch (ev.getAction()){
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:{
                if (scrollStarted) {
                    // A release animation already owns the page, so a further up or cancel is
                    // ignored.
                    if (releasing) {
                        break;
                    }
                    // 释放，翻页
                    int endX = (int)ev.getX();
                    releasePage(endX);
                }else{
                    // 结束选择模式
                    refreshView();
                }

                break;
            }
            default:{

            }
        }
        // Every event, including the up handled above, still reaches the detector so taps, long
        // presses and scrolls are recognized.
        return detector.onTouchEvent(ev);
    }
    public GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            int startX = (int)e.getX();
            int startY = (int)e.getY();
            onLongPressAt(startX,startY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // With no selection, a tap below three quarters of the view height turns the page, and
            // any other tap goes to the view's own tap handling. In selection mode a tap commits
            // the selection.
            if(mode==0) {
                int h = readerView.getHeight();

                if(e.getY()>h*0.75d) {
                    animateToNextPage();
                }else{
                    readerView.handleTap(e);
                }

            }else if(mode==1){
                commitSelection();
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            dismissTip();
            if(mode==1){
                return true;
            }
            if (releasing) {
                return false;
            }

            // Movement more than three times as vertical as horizontal is not treated as a page
            // drag.
            if (Math.abs(distanceY) > Math.abs(distanceX) * 3) {
                return false;
            }
            // Positions come from the gesture's first down event, so scrollX is the total offset
            // since the finger landed, not an increment.
            downX = (int)e1.getX();
            lastX = (int)e2.getX();
            if (lastX == downX) {
                return false;
            }
            // The direction is fixed on the first move of a gesture and kept until finishPage
            // clears scrollStarted.
            if (!scrollStarted) {
                if (releasing) {
                    return false;
                }
                scrollStarted = true;
                if (lastX < downX) {
                    pageState = 2;
                } else {
                    pageState = 3;
                }
            }
            readerView.scrollPage(lastX - downX,0, pageState);
            scrollX = lastX - downX;
            return true;
        }


    };
    public GestureDetector detector;

    // 1ms 后执行下一步翻页动画
    public final void scheduleStep() {
        // The chain ends only when stepScroll calls finishPage instead of rescheduling.
        ThreadUtils.runDelayed(()->stepScroll(),1);
    }
}
