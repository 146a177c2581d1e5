/*
 * Hosts the native reader renderer on a TextureView. When the texture becomes available, the view
 * creates the renderer using the display density and notifies the ready listener. Each texture
 * update triggers a native draw, and destroying the texture releases the renderer. Bookmark data
 * crosses the native boundary as flat int arrays, with every 64-bit time split into a low and a
 * high 32-bit half, low half first. Touch events go to the page controller once one is assigned,
 * and otherwise to the default view handling.
 */
package com.lanviza.xbreader.x;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import app.reader.selection.TextSelector;

import app.render.Annotation;

/**
 * TextureView counterpart of GLReaderView using the same native calls. Like it, this view frees
 * the native renderer when its texture is destroyed.
 */
public class ReaderView extends TextureView implements TextureView.SurfaceTextureListener {

    // Zero means no native renderer is currently associated with this view.
    public long nativeHandle = 0L;

    // Zero means no auxiliary native resource is currently attached.
    public long auxHandle = 0L;

    /**
     * Assigned from outside; destroyNative and onTouchEvent are the only places here that read it.
     */
    public TextSelector pageController;
    public GLReaderView.OnReaderViewListener readerListener;

    public ReaderView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        registerTextureListener();
    }

    /**
     * Releases the renderer only when both handles are non-zero. Zeroing them afterwards makes a
     * repeated call do nothing and makes drawFrame skip.
     */
    public void destroyNative() {
        if (nativeHandle != 0 && auxHandle != 0) {
            ReaderViewNative.destroy(nativeHandle, auxHandle);
            nativeHandle = 0;
            auxHandle = 0;
            if(pageController!=null){
                pageController.removeLayoutListener();
            }
        }
    }

    public void drawFrame() {
        if (nativeHandle == 0) {
            return;
        }
        ReaderViewNative.draw(nativeHandle);
    }

    public final void registerTextureListener() {
        setSurfaceTextureListener(this);
    }

    public Annotation getCurrentMark() {
        // Layout: [0..1] created time, [2..3] modified time, [4] type, [5] color, [6] text length
        // n, then n ints, each holding one char.
        int[] mark_data = ReaderViewNative.getCurrentMark(nativeHandle);
        if (mark_data[0] == -1) {
            return null;
        }
        // Masking the low half stops sign extension; for example, low -2 (0xFFFFFFFE) with high 0
        // gives 4294967294 instead of -2.
        long oriPos = ((long) mark_data[1] << 32) | ((long) mark_data[0] & 0xFFFFFFFFL);
        long modifiedTime = ((long) mark_data[3] << 32) | ((long) mark_data[2] & 0xFFFFFFFFL);
        int type = mark_data[4];
        int color = mark_data[5];
        Annotation mark = new Annotation();
        mark.setOpacity(1);
        mark.setCreatedTime(oriPos);
        mark.setModifiedTime(modifiedTime);
        mark.setType(type);
        mark.setColor(color);
        int marksize = mark_data[6];
        char[] chars = new char[marksize];
        int index = 0;
        // With n = 3, indices 7, 8 and 9 become the three characters of the text.
        for (int i = 7; i < 7 + marksize; i++) {
            chars[index] = (char) mark_data[i];
            index++;
        }
        String mark_text = new String(chars);
        mark.setText(mark_text);
        return mark;
    }

    public long getCurrentPosition() {
        return ReaderViewNative.getCurrentPosition(nativeHandle);
    }

    public Rect getSelectRect(){
        int[] v=ReaderViewNative.getSelectRect(nativeHandle);
        // Anything but exactly four ints, read as left, top, right and bottom, yields no
        // rectangle.
        if(v==null || v.length !=4){
            return null;
        }
        return new Rect(v[0],v[1],v[2],v[3]);
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
        // handles[0] is the renderer and handles[1] the auxiliary resource. Both are stored before
        // the ready listener runs, so the listener can already draw.
        long[] handles = ReaderViewNative.init(new Surface(surface), getResources().getDisplayMetrics().density);
        nativeHandle = handles[0];
        auxHandle = handles[1];
        if (readyListener != null) {
            readyListener.onReady();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
        destroyNative();
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
        // Every new texture frame requests another native draw.
        drawFrame();
    }

    /**
     * Dispatches gesture input either to the page controller or to the normal view logic.
     *
     * @param e original touch event
     * @return whether the touch event was consumed
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (pageController != null) {
            return pageController.onTouchEvent(e);
        }
        return super.onTouchEvent(e);
    }

    /**
     * Packs the long values into int pairs before forwarding.
     *
     * @param mark bookmark annotation to send
     */
    public void setCurrentMark(Annotation mark) {
        // Uses the same six-int layout as the start of getCurrentMark, without text. For example,
        // created time 0x100000002 gives low 2 and high 1.
        int xl_oriPos = (int) (mark.getCreatedTime() & 0xFFFFFFFFL);
        int xh_oriPos = (int) (mark.getCreatedTime() >> 32);
        int xl_modifiedTime = (int) (mark.getModifiedTime() & 0xFFFFFFFFL);
        int xh_modifiedTime = (int) (mark.getModifiedTime() >> 32);
        int type = mark.getType();
        int color = mark.getColor();
        int[] mark_data = new int[]{xl_oriPos, xh_oriPos, xl_modifiedTime, xh_modifiedTime, type, color};
        ReaderViewNative.setCurrentMark(nativeHandle, mark_data);
    }

    public void setMarkList(List<Annotation> list) {
        if (list == null) {
            return;
        }
        List<Integer> mark_data = new ArrayList<>();
        // The array starts with the annotation count, followed by six ints per annotation. An
        // empty list sends [0], and three annotations send 19 ints.
        mark_data.add(list.size());
        for (Annotation annotation : list) {
            int xl_oriPos = (int) (annotation.getCreatedTime() & 0xFFFFFFFFL);
            int xh_oriPos = (int) (annotation.getCreatedTime() >> 32);
            int xl_modifiedTime = (int) (annotation.getModifiedTime() & 0xFFFFFFFFL);
            int xh_modifiedTime = (int) (annotation.getModifiedTime() >> 32);
            int type = annotation.getType();
            int color = annotation.getColor();
            mark_data.add(xl_oriPos);
            mark_data.add(xh_oriPos);
            mark_data.add(xl_modifiedTime);
            mark_data.add(xh_modifiedTime);
            mark_data.add(type);
            mark_data.add(color);
        }
        int[] arr = new int[mark_data.size()];
        for (int i = 0; i < mark_data.size(); i++) {
            arr[i] = mark_data.get(i);
        }

        ReaderViewNative.setMarkList(nativeHandle, arr);
    }

    /**
     * Registers a listener for basic reader-view interaction.
     */
    public void setOnReaderViewListener(GLReaderView.OnReaderViewListener listener) {
        readerListener = listener;
    }

    public GLReaderView.OnReadyListener readyListener = null;

    public void setOnReadyListener(GLReaderView.OnReadyListener onReadyListener) {
        readyListener = onReadyListener;
    }
}
