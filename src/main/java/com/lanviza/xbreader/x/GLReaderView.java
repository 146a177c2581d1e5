package com.lanviza.xbreader.x;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.lanviza.xbreader.R;

import app.storage.AppPaths;
import app.storage.ConfigPreferences;

import app.note.FileUtils;
import app.note.SlideAnimator;
import app.note.StringUtils;

import account.FontLocator;

import app.book.BookConfig;

import app.thread.ThreadUtils;

import app.reader.selection.PageTurner;
import app.reader.selection.ReaderTouchHandler;
import app.reader.selection.TextSelector;
import app.reader.selection.TouchPoint;

import app.render.Annotation;

import java.util.ArrayList;
import java.util.List;

/**
 * SurfaceView whose content is drawn by a native renderer. nativeHandle stays zero until
 * surfaceCreated and again after surfaceDestroyed, so several calls check it before using the
 * renderer.
 */
public class GLReaderView
        extends SurfaceView
        implements SurfaceHolder.Callback {

    // Zero means no native renderer is currently associated with this view.
    public long nativeHandle = 0L;

    // Zero means no auxiliary native resource is currently attached.
    public long auxHandle = 0L;

    public TextSelector pageController;
    public OnReaderViewListener readerListener;
    public View controlsView;

    /**
     * Creates the native-backed renderer view.
     *
     * @param context current component context
     * @param attrs XML attributes applied to the view
     */
    public GLReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        registerSurfaceCallback();
    }

    /**
     * Reports whether a controller session is active.
     */
    public boolean isControllerActive() {
        if (pageController == null) {
            return false;
        }
        return pageController.handleBack();
    }

    /**
     * Enables or disables next-page caching on the native side.
     *
     * @param will_cache whether the next page should be cached
     */
    public synchronized void cacheNextPage(boolean will_cache) {
        if (nativeHandle == 0) {
            return;
        }
        ReaderViewNative.cacheNextPage(nativeHandle, will_cache);
    }

    /**
     * Requests one frame draw when the native renderer exists.
     */
    public void drawFrame() {
        if (nativeHandle == 0) {
            return;
        }
        ReaderViewNative.draw(nativeHandle);
    }

    public final void registerSurfaceCallback() {
        getHolder().addCallback(this);
    }

    /**
     * Looks up the interactive element at the given view coordinates.
     *
     * @param x x coordinate in view space
     * @param y y coordinate in view space
     * @return the element found, or {@code null} when there is none
     */
    public TouchPoint getInterestPoint(int x, int y) {
        int[] data = ReaderViewNative.interestPoint(nativeHandle, x, y);
        if (data == null || data[0] == -1) {
            return null;
        }
        TouchPoint p = new TouchPoint();
        p.setType(data[0]);

        // The 64-bit position arrives as two ints: low word in data[1], high word in data[2]. Both
        // are masked so a negative low word cannot sign-extend over the high bits. Example:
        // data[1] = -1 and data[2] = 1 give 4294967296 + 4294967295 = 8589934591.
        long pos = (((long) data[2] & 0xFFFFFFFFL) << 32) | ((long) data[1] & 0xFFFFFFFFL);
        p.setPosition(pos);
        // data[3..6] are left, top, right, bottom, in the Rect constructor's order.
        Rect bound = new Rect(data[3], data[4], data[5], data[6]);
        p.setBounds(bound);
        return p;
    }

    /**
     * info[2] picks the touch controller: 0 gives PageTurner and 1 gives ReaderTouchHandler. Any
     * other value leaves pageController unchanged.
     */
    public final void createController(int[] info, String path) {
        // The replaced controller's layout listener goes with it.
        if (pageController != null) {
            pageController.removeLayoutListener();
        }
        // 触摸管理器
        if (info[2] == 0) {
            pageController = new PageTurner(this, path);
        } else if (info[2] == 1) {
            pageController = new ReaderTouchHandler(this, path);
        }
    }

    /**
     * Returns the current native bookmark when one exists.
     */
    public Annotation getCurrentMark() {
        int[] mark_data = ReaderViewNative.getCurrentMark(nativeHandle);
        // A first element of -1 means there is no current mark.
        if (mark_data[0] == -1) {
            return null;
        }
        // The low word is masked. The high word needs no mask because shifting it left by 32
        // pushes its sign-extension bits out of the long. Example: [0] = -1 and [1] = 0 give
        // 4294967295.
        long oriPos = ((long) mark_data[1] << 32) | ((long) mark_data[0] & 0xFFFFFFFFL);
        long modifiedTime = ((long) mark_data[3] << 32) | ((long) mark_data[2] & 0xFFFFFFFFL);
        int type = mark_data[4];
        int color = mark_data[5];
        Annotation mark = new Annotation();
        mark.setOpacity(1);
        // The position is stored as createdTime. setCurrentMark and setMarkList read it back from
        // there, so both directions must keep the same mapping.
        mark.setCreatedTime(oriPos);
        mark.setModifiedTime(modifiedTime);
        mark.setType(type);
        mark.setColor(color);
        // [6] holds the text length. It is followed by that many UTF-16 code units, one per int,
        // starting at index 7, so the array must hold at least 7 + marksize ints.
        int marksize = mark_data[6];
        char[] chars = new char[marksize];
        int index = 0;
        for (int i = 7; i < 7 + marksize; i++) {
            chars[index] = (char) mark_data[i];
            index++;
        }
        String mark_text = new String(chars);
        mark.setText(mark_text);
        return mark;
    }

    /**
     * Returns the current global reader position.
     */
    public long getCurrentPosition() {
        return ReaderViewNative.getCurrentPosition(nativeHandle);
    }

    public Rect getSelectRect(){
        int[] data=ReaderViewNative.getSelectRect(nativeHandle);
        // Any result other than exactly four ints is treated as no selection.
        if(data==null || data.length!=4){
            return null;
        }
        return new Rect(data[0],data[1],data[2],data[3]);
    }

    public long handleLongPress(int ix, int iy) {
        if (nativeHandle == 0) {
            // Returns -1 when no native renderer exists yet.
            return -1L;
        }
        return ReaderViewNative.onLongPress(nativeHandle, ix, iy);
    }

    /**
     * Handles a single tap: stops a running page movement, activates the element
     * under the finger, hides the visible controls or notifies the listener.
     *
     * @param e tap event
     */
    public void handleTap(MotionEvent e) {
        // The checks below run in order and each one returns. A tap therefore does at most one
        // thing: stop page movement, activate an element, hide the controls, or notify the
        // listener.
        boolean pageStopMove = pageController.isAnimating();
        if (pageStopMove) {
            pageController.cancelAnimation();
            return;
        }
        TouchPoint tp = getInterestPoint((int) e.getX(), (int) e.getY());
        if (tp != null) {

            pageController.showDrawerAt(tp);
            return;
        }

        if (controlsView == null) {
            // The controls view is looked up once in the hosting activity and then cached. This
            // requires the context to be an Activity.
            controlsView = ((Activity) getContext()).findViewById(R.id.R6);
        }
        if (controlsView.getVisibility() == VISIBLE) {
            SlideAnimator animator = SlideAnimator.getInstance();
            // Hiding the controls consumes the tap, so the listener is not notified.
            animator.slideOutDown(controlsView, 300L);
            return;
        }

        // 通知监视器，切换菜单显示或者隐藏
        if (readerListener != null) {
            // Frames are drawn before and after the listener runs. The 16 ms pause is about one
            // frame at 60 Hz.
            drawFrame();
            ThreadUtils.sleep(16L);
            drawFrame();
            readerListener.onReaderTap();
            drawFrame();
        }
    }

    /**
     * Forwards a raw touch event into the native renderer.
     *
     * @param x x coordinate in view space
     * @param y y coordinate in view space
     * @param phase event phase code consumed on the native side
     * @return {@code true} when the native renderer handled the event
     */
    public boolean dispatchTouch(float x, float y, int phase) {
        return ReaderViewNative.onTouch(nativeHandle, x, y, phase);
    }

    /**
     * Exits mark mode on the native side.
     */
    public void quitMarkMode() {
        ReaderViewNative.quitMarkMode(nativeHandle);
    }

    /**
     * Issues a relative scroll operation and redraws.
     *
     * @param delta_x horizontal delta in pixels
     * @param delta_y vertical delta in pixels
     * @param mode native scroll mode
     */
    public void scrollBy(int delta_x, int delta_y, int mode) {
        if (nativeHandle == 0) {
            return;
        }
        ReaderViewNative.scroll(nativeHandle, Math.round(delta_x), Math.round(delta_y), mode);
        drawFrame();
    }

    /**
     * Opens the document at the requested start position.
     *
     * @param reader book descriptor used to resolve the file path
     * @param start_pos initial reader position
     * @param progress initial page or chapter index
     * @param info controller mode and page geometry
     */
    public void startReading(BookConfig reader, long start_pos, int progress, int[] info) {
        if (nativeHandle == 0) {
            return;
        }

        String book_path = reader.getPath();
        String font = ConfigPreferences.getPreference("DEFAULT_FONT_PATH");
        // A stored font path whose file no longer exists is discarded. A new one is then located
        // and saved, so the lookup repeats only after the file disappears.
        if (StringUtils.isNotEmpty(font) && !FileUtils.fileExists(font)) {
            font = null;
        }
        if (font == null) {
            font = FontLocator.findFontPath();
            ConfigPreferences.putPreference("DEFAULT_FONT_PATH", font);
        }
        ReaderViewNative.startRead(nativeHandle, book_path, font, start_pos, progress, info);
        drawFrame();
        String temp_dir = AppPaths.getTxtDir(reader.getName());
        // No separator is added, so the directory from getTxtDir must already end with one.
        String path = temp_dir + "mark";
        ThreadUtils.post(() -> createController(info, path));
    }

    /**
     * Forwards a device-level option update to the native renderer.
     *
     * @param info_type info identifier understood by the native side
     * @param info_data encoded info payload
     */
    public void updateDeviceInfo(int info_type, String info_data) {
        if (nativeHandle == 0) {
            return;
        }
        ReaderViewNative.updateDeviceInfo(nativeHandle, info_type, info_data);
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
        // Once a controller exists, it receives every touch event and decides whether each is
        // consumed.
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
        // Each long is split into a masked low int and an arithmetically shifted high int, in the
        // same low/high order getCurrentMark reads. Example: 8589934591 becomes low -1 and high 1.
        int xl_oriPos = (int) (mark.getCreatedTime() & 0xFFFFFFFFL);
        int xh_oriPos = (int) (mark.getCreatedTime() >> 32);
        int xl_modifiedTime = (int) (mark.getModifiedTime() & 0xFFFFFFFFL);
        int xh_modifiedTime = (int) (mark.getModifiedTime() >> 32);
        int type = mark.getType();
        int color = mark.getColor();
        int[] mark_data = new int[]{xl_oriPos, xh_oriPos, xl_modifiedTime, xh_modifiedTime, type, color};
        ReaderViewNative.setCurrentMark(nativeHandle, mark_data);
    }

    public synchronized void setMarkList(List<Annotation> list) {
        if (list == null) {
            return;
        }
        List<Integer> mark_data = new ArrayList<>();
        // The layout is a count followed by six ints per annotation: position low/high, modified
        // time low/high, type, color. Two annotations give 13 ints, and an empty list sends [0].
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
    public void setOnReaderViewListener(OnReaderViewListener listener) {
        readerListener = listener;
    }

    /**
     * Only notified from surfaceCreated, so it must be set before the surface exists to be called.
     */
    public OnReadyListener readyListener = null;

    public void setOnReadyListener(OnReadyListener onReadyListener) {
        readyListener = onReadyListener;
    }

    public interface OnReaderViewListener {
        /**
         * Called when a tap should be interpreted as a toggle between reading and toolbar modes.
         */
        void onReaderTap();
    }

    public interface OnReadyListener {

        void onReady();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        System.out.println("surfaceCreated");
        // init returns the renderer handle at [0] and the auxiliary handle at [1]. Both are
        // assigned before onReady, so the listener can start reading right away.
        long[] handles = ReaderViewNative.init(holder.getSurface(), getResources().getDisplayMetrics().density);
        nativeHandle = handles[0];
        auxHandle = handles[1];
        if (readyListener != null) {
            readyListener.onReady();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (nativeHandle != 0) {
            ReaderViewNative.destroy(nativeHandle, auxHandle);
            nativeHandle = 0;
            auxHandle = 0;
        }
    }
}
