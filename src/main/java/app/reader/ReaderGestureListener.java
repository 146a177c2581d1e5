/*
 * Turns touch gestures into calls on a ReaderView: scrolls are forwarded directly, taps go to
 * handleTap and long presses go to onScrolled. A fling, whether from a gesture or from flingUp or
 * flingDown, starts the Scroller and stores a new FlingRunnable in pendingFling. Each call to step
 * on it then feeds the change in scroller position since its previous step to ReaderView.onFling.
 * When the scroller finishes, step calls turnPage with the last direction and resets the shared
 * scrollDown and isFlinging state.
 */
package app.reader;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.lanviza.xbreader.pdf.reader.ReaderView;

import java.util.concurrent.atomic.AtomicReference;

import app.base.AppEnvironment;

public class ReaderGestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

	public ReaderView readerView;
	public Scroller scroller;
	public boolean isFlinging = false;

	/**
	 * Direction passed to turnPage when a fling ends.
	 */
	public boolean scrollDown = true;
	public AtomicReference pendingFling = new AtomicReference();

	public ReaderGestureListener(ReaderView readerView) {
		this.readerView = readerView;
		//Context context, Interpolator interpolator
		this.scroller = new Scroller(readerView.getContext(), new DecelerateInterpolator());
	}

	public void cancelFling() {
		FlingRunnable flingRunnable = (FlingRunnable) pendingFling.get();
		if (flingRunnable != null) {
			flingRunnable.step();
		}
	}

	public void flingUp() {
		scrollDown = true;
		isFlinging = true;
		pendingFling.set(new FlingRunnable());
		// Uses a fixed vertical velocity of -5000 with no horizontal movement, and clamps vertical
		// travel to plus or minus the density-scaled 1000.
		scroller.fling(0, 0, 0, -5000, 0, 0, -(int) AppEnvironment.scaleByDensity(1000), (int) AppEnvironment.scaleByDensity(1000));
	}

	public void flingDown() {
		scrollDown = true;
		isFlinging = true;
		pendingFling.set(new FlingRunnable());
		scroller.fling(0, 0, 0, 5000, 0, 0, -(int) AppEnvironment.scaleByDensity(1000), (int) AppEnvironment.scaleByDensity(1000));
	}

	public class FlingRunnable {

		public int lastY = 0;

		public void step() {
		  boolean flag = getScroller(ReaderGestureListener.this).computeScrollOffset();
			if (flag && getScroller(ReaderGestureListener.this).getCurrY() !=
				getScroller(ReaderGestureListener.this).getFinalY()) {
				// This is the delta since the previous step; for example, lastY 0 and currY -120
				// give 120, so scrollDown becomes true and ReaderView.onFling receives 120.
				int scrollY = lastY - getScroller(ReaderGestureListener.this).getCurrY();
				if (scrollY != 0) {
				  scrollDown = scrollY > 0;
				  getReaderView(ReaderGestureListener.this).onFling(null, null, 0,
						lastY -
							getScroller(ReaderGestureListener.this).getCurrY());

					lastY = getScroller(ReaderGestureListener.this).getCurrY();
				} else {
					// No movement since the last step clears isFlinging but leaves lastY
					// unchanged.
					isFlinging = false;
				}
			} else {
				getReaderView(ReaderGestureListener.this).turnPage(scrollDown);
				scrollDown = true;
				lastY = 0;
				isFlinging = false;
			}
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		scrollDown = true;
		isFlinging = true;
		pendingFling.set(new FlingRunnable());
		scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -(int) AppEnvironment.scaleByDensity(1000), (int) AppEnvironment.scaleByDensity(1000));
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		readerView.onScrolled((int) e.getX(),(int) e.getY());
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		// A drag clears the pending fling, so cancelFling afterwards does nothing until a new
		// fling starts.
		pendingFling.set(null);
		readerView.onFling(e1, e2, (int) distanceX, (int) distanceY);
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		if (readerView != null) {
			readerView.handleTap(e);
		}
		return true;
	}

	public static Scroller getScroller(ReaderGestureListener rul) {
		return rul.scroller;
	}

	public static ReaderView getReaderView(ReaderGestureListener rgl) {
		return rgl.readerView;
	}
}
