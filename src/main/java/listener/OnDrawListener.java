package listener;

import android.graphics.Canvas;

/** Called by PhotoView after it has drawn its image, to draw on top of it. */
public interface OnDrawListener {
    void onDraw(Canvas canvas);
}
