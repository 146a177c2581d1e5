package com.lanviza.xbreader.widget.photoview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import listener.OnDrawListener;

/**
 * Zoomable image view (PhotoView library) that lets a screen draw over the image and see touches
 * before the zoom/pan handling, which gets every touch the screen's listener does not consume.
 */
public class PhotoView extends uk.co.senab.photoview.PhotoView {
    private OnDrawListener onDrawListener;

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDrawListener(OnDrawListener listener) {
        onDrawListener = listener;
        invalidate();
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        if (listener == null || listener == getIPhotoViewImplementation()
                || !(getIPhotoViewImplementation() instanceof OnTouchListener)) {
            // The library's attacher registers itself while the view is built.
            super.setOnTouchListener(listener);
            return;
        }
        OnTouchListener zoom = (OnTouchListener) getIPhotoViewImplementation();
        super.setOnTouchListener((View v, android.view.MotionEvent e) -> listener.onTouch(v, e) || zoom.onTouch(v, e));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (onDrawListener != null) {
            onDrawListener.onDraw(canvas);
        }
    }
}
