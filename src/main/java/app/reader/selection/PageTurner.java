/*
 * Drives horizontal page turns on top of the selection handling it inherits. A drag moves the page
 * by the finger's offset from the down point. On release, settlePageTurn decides the outcome with
 * a 20% screen-width threshold, and a Scroller animates the rest through posted stepScroll calls
 * until finishPageTurn resets the shared drag state. A tap in the bottom quarter starts the same
 * animation, and while settling is true no new drag or tap turn starts.
 */
package app.reader.selection;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.lanviza.xbreader.x.GLReaderView;

import app.storage.AppPaths;
import app.thread.ThreadUtils;

public class PageTurner extends TextSelector {
    public Scroller scroller;
    public GestureDetector gestureDetector;
    public int pageGap;
    public int scrollDirection;//上一页和下一页
    /**
     * Holds 1 or 2, set when the turn is settled; finishPageTurn compares it with scrollDirection.
     */
    public int direction;
    /**
     * Offset from the drag's down point, negative when the page moves left; animations start from
     * it.
     */
    public int scrollX;
    public boolean scrolling;
    public boolean settling;
    public int downX;
    public int lastX;
    public PageTurner(GLReaderView readerView, String bookPath) {
        super(readerView, bookPath);
        this.pageGap = (int) AppPaths.scaleDimension(15f);
        this.scrollDirection = 1;
        this.scrollX = 0;
        this.scrolling = false;
        this.settling = false;
        this.downX = 0;
        this.lastX = 0;
        scroller = new Scroller(readerView.getContext(), new DecelerateInterpolator());
        gestureDetector = new GestureDetector(readerView.getContext(), gestureListener);
    }

    /**
     * Chains stepScroll through ThreadUtils.postDelayed with a delay of 1, so the animation
     * advances one posted step at a time.
     */
    public final void postScrollStep() {
        PageTurner me = this;
        ThreadUtils.postDelayed(() -> me.stepScroll(), 1);
    }
    /**
     * Sends each new Scroller position to scrollBy as an absolute offset, as onScroll does. An
     * unchanged position only re-posts, and reaching the final x or a finished scroller ends the
     * turn.
     */
    public final void stepScroll() {
        if (scroller.computeScrollOffset()) {
            int x = scroller.getCurrX();
            if (x == scroller.getFinalX()) {
                finishPageTurn();
            } else if (this.scrollX == x) {
                postScrollStep();
            } else {
                this.scrollX = x;
                readerView.scrollBy(x, 0, this.scrollDirection);
                postScrollStep();
            }
        } else {
            finishPageTurn();
        }
    }
    /**
     * Starts from rest, so scrollX is 0 and the duration is always 500. Example: width 1000 and
     * pageGap 40 give xTarget -1040 and duration 500 * 1040 / 1040.
     */
    public final void startPageTurn() {
        if (this.settling) {
            return;
        }
        this.settling = true;
        this.direction = 2;
        this.scrollDirection = 2;
        this.scrollX = 0;
        int xTarget = -(AppPaths.getScreenWidth() + this.scrollX + this.pageGap);
        float speedX = 500f;
        int duration = (int)(speedX * Math.abs(xTarget) / (AppPaths.getScreenWidth() + this.pageGap));
        scroller.startScroll(this.scrollX, 0, xTarget, 0, duration);
        postScrollStep();
    }

    /**
     * Uses action 1 when direction pairs with scrollDirection (2 with 2, or 1 with 3), and action
     * 4 otherwise; only action 4 passes true to cacheNextPage. The drag fields are then cleared
     * for the next gesture.
     */
    public final void finishPageTurn() {
        this.settling = false;
        int action = 1;
        if ((this.direction == 1 && this.scrollDirection != 3) ||
                (this.direction == 2 && this.scrollDirection != 2)) {
            action = 4;
        }
        readerView.scrollBy(0, 0, action);
        this.scrolling = false;
        this.scrollX = 0;
        readerView.cacheNextPage(action == 4);
        this.downX = 0;
        this.lastX = 0;
        refreshView();
    }

    /**
     * x is the release position. A left drag (scrollDirection 2) longer than 20% of the width
     * gives direction 2 and a shorter one gives 1; a right drag gives 1 or 2 the same way.
     */
    public final void settlePageTurn(int x) {
        this.settling = true;
        if (this.scrollDirection == 2) {
            if (this.downX - x > AppPaths.getScreenWidth() * 0.2) {
                this.direction = 2;
            } else {
                this.direction = 1;
            }
        } else if (this.scrollDirection == 3) {
            if (x - this.downX > AppPaths.getScreenWidth() * 0.2) {
                this.direction = 1;
            } else {
                this.direction = 2;
            }
        }

        int xTarget;
        float speedX = 800f;
        int duration;
        // Targets are end points minus scrollX. Direction 1 ends at 0 after a left drag or at the
        // width after a right one; direction 2 ends at -(width + pageGap) or at -pageGap. Example:
        // width 1000, pageGap 40 and a left drag at -300 give xTarget -740 and duration 800 * 740
        // / 1040 = 569.
        if (this.direction == 1) {
            if (this.scrollDirection == 2) {
                xTarget = 0 - this.scrollX;
            } else {
                xTarget = AppPaths.getScreenWidth() - this.scrollX;
            }
            duration = (int)(speedX * Math.abs(xTarget) / AppPaths.getScreenWidth());
        } else {
            if (this.scrollDirection == 3) {
                xTarget = 0 - this.scrollX - this.pageGap;
            } else {
                xTarget = -(AppPaths.getScreenWidth() + this.scrollX + this.pageGap);
            }
            duration = (int)(speedX * Math.abs(xTarget) / (AppPaths.getScreenWidth() + this.pageGap));
        }
        scroller.startScroll(this.scrollX, 0, xTarget, 0, duration);
        postScrollStep();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Selection handling sees each event first; an event it consumes never reaches the gesture
        // detector.
        if (super.onTouchEvent(event)) {
            return true;
        }

        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_CANCEL) {
            if (this.scrolling) {
                // A tap while the page settles must not restart the settle.
                if (!this.settling) {
                    settlePageTurn((int)event.getX());
                }
            } else {
                refreshView();
            }
        }
        return gestureDetector.onTouchEvent(event);
    }


    public GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            int x = (int)e.getX();
            int y = (int)e.getY();
            beginSelection(x, y);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Any drag closes an open note tip; in state 1 the drag is consumed without moving the
            // page.
            PageTurner.this.cancelAnimation();
            if (PageTurner.this.state == 1) {
                return true;
            }
            if (PageTurner.this.settling) {
                return false;
            }
            if (Math.abs(distanceY) > Math.abs(distanceX) * 3) {
                // 上下滑
                return false;
            } else {
                // 左右滑
                PageTurner.this.downX = (int)e1.getX();
                int x = (int)e2.getX();
                PageTurner.this.lastX = x;
                if (PageTurner.this.downX == x) {
                    return false;
                }
                // The first horizontal move decides the direction: left of the down point gives 2
                // and right gives 3, and crossing back later keeps it.
                if (!PageTurner.this.scrolling) {
                    if (PageTurner.this.settling) {
                        return false;
                    } else {
                        PageTurner.this.scrolling = true;
                        if (x < PageTurner.this.downX) {
                            PageTurner.this.scrollDirection = 2;
                        } else {
                            PageTurner.this.scrollDirection = 3;
                        }
                    }
                }
                // The offset is measured from the down point, not from the last move; for example,
                // down at 800 and now at 500 gives -300.
                readerView.scrollBy(x - PageTurner.this.downX, 0, PageTurner.this.scrollDirection);
                PageTurner.this.scrollX = x - PageTurner.this.downX;
                return true;
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (PageTurner.this.state == 0) {
                int height = readerView.getHeight();
                // Taps below 75% of the view height turn the page; in state 1 a tap commits the
                // selection instead.
                if (e.getY() > height * 0.75) {
                    // 翻页
                    PageTurner.this.startPageTurn();
                } else {
                    readerView.handleTap(e);
                }
            } else if (PageTurner.this.state == 1) {
                commitMark();
            }
            return true;
        }
    };
}
