package render;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Scroller;

import com.lanviza.xbreader.pdf.reader.ReaderView;

/**
 * Gestures of the PDF reader view: taps and drags go to the view's handleTap and handleScroll,
 * flings and page steps run a Scroller whose steps reach handleScroll from computeScroll. A
 * positive dy moves the content up, towards later pages.
 */
public class ScrollController extends GestureDetector.SimpleOnGestureListener {
    public final ReaderView view;
    public final Scroller scroller;
    /** True while no fling or page step is running. */
    public boolean idle = true;
    public int lastY;

    public ScrollController(ReaderView view) {
        this.view = view;
        this.scroller = new Scroller(view.getContext());
    }

    public void continueScroll() {
        if (scroller.computeScrollOffset()) {
            int dy = scroller.getCurrY() - lastY;
            lastY = scroller.getCurrY();
            if (dy != 0) {
                view.handleScroll(null, null, 0, dy);
            }
            view.postInvalidate();
        } else {
            idle = true;
        }
    }

    public void scrollForward() {
        startScroll((int) (view.getHeight() * 0.9f));
    }

    public void scrollBackward() {
        startScroll((int) (-view.getHeight() * 0.9f));
    }

    public void startScroll(int dy) {
        scroller.forceFinished(true);
        lastY = 0;
        idle = false;
        scroller.startScroll(0, 0, 0, dy, 400);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        scroller.forceFinished(true);
        idle = true;
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        view.handleTap(e);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        view.pageRenderer.onLongPress((int) e.getX(), (int) e.getY());
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        view.handleScroll(e1, e2, (int) distanceX, (int) distanceY);
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        scroller.forceFinished(true);
        lastY = 0;
        idle = false;
        scroller.fling(0, 0, 0, (int) -velocityY, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        view.postInvalidate();
        return true;
    }
}
