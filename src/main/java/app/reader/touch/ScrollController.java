/*
 * Handles continuous vertical scrolling. Drags move the content directly by the detector's
 * distance deltas. Flings run a Scroller whose steps execute on a single background thread and
 * feed frame-by-frame offsets to the view. The base class sees every event first. Fling steps and
 * drag events coordinate through a lock on the gesture listener and through the flinging, running
 * and scrollingDown flags, so a new fling or drag stops the previous animator. When a fling ends,
 * or 14 ms after a lift with no fling active, the view caches the next page in the last scroll
 * direction.
 */
package app.reader.touch;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.lanviza.xbreader.x.GLReaderView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import app.base.AppEnvironment;

import app.thread.ThreadUtils;

// 滚动模式，上下滑动
public class ScrollController extends TextSelectionController {


    public class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
        public boolean flinging = false;
        public boolean scrollingDown = true;
        /**
         * Holds the active FlingAnimator. Clearing the old animator's running flag before
         * replacing it makes its already queued steps return without drawing.
         */
        public AtomicReference currentAnimator = new AtomicReference();
        /**
         * All fling steps run one at a time on this single thread.
         */
        public ExecutorService executor = Executors.newSingleThreadExecutor();

        public int mode = 3;
        public Scroller scroller = new Scroller(
                readerView.getContext(),
                new DecelerateInterpolator()
        );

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
            if(ScrollController.this.mode==0) {
                readerView.handleTap(e);
            } else if (ScrollController.this.mode == 1) {
                commitSelection();
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            dismissTip();
            if(ScrollController.this.mode==1){
                return true;
            }
            // Holding the listener lock keeps a step of the old animator from running while it is
            // stopped and the new one is installed.
            synchronized (this) {
            scrollingDown = true;
            flinging = true;
            if (currentAnimator.get() != null) {
                ((FlingAnimator) currentAnimator.get()).running = false;
            }
            currentAnimator.set(new FlingAnimator());
            // The fling starts at 0,0 with minX and maxX both 0, so X stays 0 and Y is clamped
            // between -800 and +1000 density-scaled pixels.
            scroller.fling(0, 0, (int) velocityX, (int) velocityY, 0, 0, -(int) (AppEnvironment.scaleByDensity(800)), (int) (AppEnvironment.scaleByDensity(1000)));
            ((FlingAnimator) currentAnimator.get()).postStep();
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            dismissTip();
            if(ScrollController.this.mode==1){
                return true;
            }
            synchronized (this) {
            // A drag during a fling stops it and clears flinging, so settleScroll after the next
            // lift caches the page instead.
            if ( currentAnimator.get() != null) {
                ((FlingAnimator) currentAnimator.get()).running = false;
                flinging = false;
            }
            }
            // Sub-pixel vertical moves are consumed without scrolling and leave scrollingDown
            // unchanged.
            if (Math.abs(distanceY) < 1) {
                return true;
            }
            // The detector's distanceY is the previous Y minus the current Y, so it is positive
            // when the finger moves up; that is recorded as scrolling down.
            scrollingDown = distanceY > 0;
            readerView.scrollPage(Math.round(distanceX), Math.round(distanceY), 0);
            return true;
        }

        public boolean isFlinging() {
            return flinging;
        }

        public boolean isScrollingDown() {
            return scrollingDown;
        }

        public class FlingAnimator {

            public int lastY = 0;
            public int lastX = 0;
            public boolean running = true;

            /**
             * The fling starts at 0, so dy = lastY - currY is the change since the last step, with
             * its sign flipped to match onScroll's distance convention. For example, lastY 0 and
             * currY -120 give dy 120 and scrollingDown true. When the scroller finishes, the page
             * is cached in the last direction and all flags reset.
             */
            private void stepAnimation() {
                synchronized (ScrollGestureListener.this) {
                if(!running){
                    return;
                }
                if(!flinging){
                    return;
                }
                if (!scroller.computeScrollOffset()) {
                    readerView.cacheNextPage(scrollingDown);
                    scrollingDown = true;
                    lastY = 0;
                    lastX = 0;
                    flinging = false;
                    return;
                }
                int dy = lastY - scroller.getCurrY();
                int dx = lastX - scroller.getCurrX();
                if (dy != 0||dx!=0) {
                    if (Math.abs(dy) < 1) {
                        // 丢弃
                    } else {
                        readerView.scrollPage(dx,dy, 0);
                    }
                    scrollingDown = dy > 0;
                    lastY = scroller.getCurrY();
                    lastX = scroller.getCurrX();
                    postStep();

                }
                }
                // The sleep runs outside the lock, so onScroll or onFling can stop the animator in
                // the meantime; the flags are checked again before the next step is posted.
                ThreadUtils.sleep(1);
                if(!running){
                    return;
                }
                if(!flinging){
                    return;
                }
                postStep();
            }

            /**
             * Queues a step only while this animator is current and a fling is active; otherwise
             * the chain ends.
             */
            public void postStep() {
                if(!running){
                    return;
                }
                if(!flinging){
                    return;
                }
                executor.execute(() -> stepAnimation());
            }
        }

    }
    public GestureDetector detector;
    public ScrollGestureListener listener = new ScrollGestureListener();

    public ScrollController(GLReaderView view, String bookPath){
        super(view,bookPath);
        detector = new GestureDetector(view.getContext(), listener);

    }

    /**
     * If a fling is still running, its animator caches the page when it finishes, so nothing is
     * done here.
     */
    private void settleScroll() {
        if (listener.isFlinging()) {

        }else{
            readerView.cacheNextPage(listener.isScrollingDown()); // 刷新屏幕并缓存
        }
    }

    @Override
    public boolean handleTouch(MotionEvent ev) {
        // 优先处理，选中范围滑动，主要用于按下选择，抬起左右两个标签的黄色区域
        if(super.handleTouch(ev)){
            return true;
        }

        switch (ev.getAction()){
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:{
                // The delay lets the detector, which receives this same event below, start a fling
                // before settleScroll reads the flag.
                ThreadUtils.runDelayed(()->settleScroll(),14);
                break;
            }
            default:{

            }
        }
        return detector.onTouchEvent(ev);
    }

}
