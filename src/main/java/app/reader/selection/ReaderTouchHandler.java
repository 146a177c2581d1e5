/*
 * Turns touch input on the reader view into selection, scrolling, flinging and tap handling, after
 * the inherited text selector has had the first chance at each event. Drags scroll the view
 * directly, while a fling is run by a Scroller that is stepped on a single background thread, each
 * step moving the view by the change since the last step. When a gesture or fling ends, the view
 * is asked to cache the next page in the last scroll direction. The selector's state decides
 * whether scrolls are ignored and what a single tap does.
 */
package app.reader.selection;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.lanviza.xbreader.x.GLReaderView;

import app.storage.AppPaths;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import app.thread.ThreadUtils;

public class ReaderTouchHandler extends TextSelector
{
	public GestureDetector gestureDetector;
	public GestureListener listener = new GestureListener();

	public ReaderTouchHandler(GLReaderView view, String path)
	{
		super(view, path);
		gestureDetector = new GestureDetector(view.getContext(), listener);
	}

	/**
	 * Skipped while a fling runs, because the fling's final step does the same caching itself.
	 */
	public final void settle()
	{
		if (!listener.isFlinging())
			readerView.cacheNextPage(listener.isScrollDown());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (super.onTouchEvent(event))
			return true;
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
			ThreadUtils.postDelayed(this::settle, 14L);
		return gestureDetector.onTouchEvent(event);
	}

	public class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		public volatile boolean flinging = false;
		public volatile boolean scrollDown = true;

		public AtomicReference<FlingRunnable> flingAnimator = new AtomicReference<>();
		public ExecutorService executor = Executors.newSingleThreadExecutor();

		public int mode = 3;
		public Scroller scroller = new Scroller(readerView.getContext(), new DecelerateInterpolator());
		
		@Override
		public boolean onDown(MotionEvent e)
		{
			return true;
		}
		
		@Override
		public void onLongPress(MotionEvent e)
		{
			int x = (int) e.getX();
			int y = (int) e.getY();
			beginSelection(x, y);
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			// Any running fling is stopped by clearing its active flag under the scroller lock, so
			// a drag takes over at once. A positive distanceY means the finger moved up, which is
			// recorded as scrolling down.
			cancelAnimation();
			// state 1: a selection is in progress
			if (state == 1)
				return true;
			synchronized (scroller) {
				if (flingAnimator.get() != null) {
					flingAnimator.get().active = false;
					flinging = false;
				}
			}

			if (Math.abs(distanceY) < 1)
				return true;

			scrollDown = distanceY > 0;
			readerView.scrollBy(Math.round(distanceX), Math.round(distanceY), 0);
			return true;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			cancelAnimation();
			if (state == 1)
				return true;

			synchronized (scroller) {
				scrollDown = true;
				flinging = true;
				if (flingAnimator.get() != null)
					flingAnimator.get().active = false;
				flingAnimator.set(new FlingRunnable());
				// Starts from 0,0 so later positions are offsets from the fling's start; the
				// horizontal range is pinned to 0 and the vertical range is bounded by the two
				// scaled limits.
				scroller.fling(0, 0, (int)velocityX, (int)velocityY, 0, 0, -(int)AppPaths.scaleDimension(800.0F), (int)AppPaths.scaleDimension(1000.0F));
			}
			flingAnimator.get().scheduleNext();
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			if (state == 0)
				readerView.handleTap(e);
			else if (state == 1)
				commitMark();
			return true;
		}

		public boolean isFlinging()
		{
			return flinging;
		}

		public boolean isScrollDown()
		{
			return scrollDown;
		}

		/**
		 * One fling; a newer fling or a drag clears active on the old one, so its queued steps
		 * return early.
		 */
		public class FlingRunnable
		{
			public int currY = 0;
			public int currX = 0;

			public volatile boolean active = true;
			
			public void scheduleNext()
			{
				if (!active) return;
				if (!flinging) return;
				executor.execute(this::step);
			}

			public final void step()
			{
				synchronized (scroller) {
					if (!active) return;
					if (!flinging) return;
					// When the scroller has finished, the fling caches the next page and resets
					// its state, doing the work that settle skipped.
					if (!scroller.computeScrollOffset()) {
						readerView.cacheNextPage(scrollDown);
						scrollDown = true;
						currY = 0;
						currX = 0;
						flinging = false;
						return;
					}
					// Previous minus current, matching the sign of onScroll's distance: if currY
					// moves from 0 to 50 the view scrolls by -50 and scrollDown becomes false.
					int dy = currY - scroller.getCurrY();
					int dx = currX - scroller.getCurrX();
					if (dy != 0 || dx != 0) {
						if (Math.abs(dy) >= 1)
							readerView.scrollBy(dx, dy, 0);
						scrollDown = dy > 0;
						currY = scroller.getCurrY();
						currX = scroller.getCurrX();
						scheduleNext();
					}
				}
				// The pause runs outside the lock so a drag or new fling can take the lock between
				// steps; rescheduling continues even on steps without movement until the scroller
				// finishes.
				ThreadUtils.sleep(1L);
				if (!active) return;
				if (!flinging) return;
				scheduleNext();
			}
		}
	}
}
