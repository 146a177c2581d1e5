/*
 * Switches an activity's window into or out of full-screen modes by setting system UI visibility
 * flags on its decor view, and records per activity whether each mode was last set or cleared. The
 * records live in maps keyed by the activity's class name followed by its hash code. The post
 * methods wait 30 ms through ThreadUtils, apply a mode, then apply it once more on the window's
 * next focus change. A single shared instance comes from getInstance.
 */
package app.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

import display.CutoutHelper;
import app.thread.ThreadUtils;

public class ImmersiveModeManager{
    public Map fullscreenStates = new HashMap();
    public Map navigationStates = new HashMap();
    public Map lightStatusStates = new HashMap();
    public Map stickyStates = new HashMap();
    /**
     * Maps an activity key to a Boolean: setImmersive stores true and clearImmersive stores false.
     */
    public Map immersiveStates = new HashMap();

    public ImmersiveModeManager() {
    }

    /**
     * Produces the same key that the set and clear methods build inline, with no separator: a
     * class named a.Main with hash code 1234 gives a.Main1234.
     */
    public final String keyFor(Object target) {
        StringBuilder builder = new StringBuilder();
        builder.append(target.getClass().getName());
        builder.append(target.hashCode());
        return builder.toString();
    }

    /**
     * Applies immersive mode now and again on the first window focus change, whether focus was
     * gained or lost. The listener removes itself, so it fires only once.
     */
    private void immersiveOnFocus(final Activity activity) {
        this.setImmersive(activity);
        final View decorView = activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
            public void onWindowFocusChanged(boolean hasFocus) {
                setImmersive(activity);
                decorView.getViewTreeObserver().removeOnWindowFocusChangeListener(this);
            }
        });
    }

    public void postImmersive(Activity activity) {
        // The 30 ms delay defers the work to a later message instead of running it inside the
        // caller.
        ThreadUtils.postDelayed(() -> immersiveOnFocus(activity), 30L);
    }

    private void stickyImmersiveOnFocus(final Activity activity) {
        this.setStickyImmersive(activity);
        final View decorView = activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
            public void onWindowFocusChanged(boolean hasFocus) {
                setStickyImmersive(activity);
                decorView.getViewTreeObserver().removeOnWindowFocusChangeListener(this);
            }
        });
    }

    public void postStickyImmersive(Activity activity) {
        ThreadUtils.postDelayed(() -> stickyImmersiveOnFocus(activity), 30L);
    }

    public void setImmersive(Activity activity) {
        Map states = this.immersiveStates;
        StringBuilder builder = new StringBuilder();
        builder.append(activity.getClass().getName());
        builder.append(activity.hashCode());
        states.put(builder.toString(), true);
        // Cutout handling needs API 28 (P); on older versions only the flags below are applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            CutoutHelper.apply(activity.getWindow().getAttributes(), WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        }

        // The flags are OR-ed onto the current value, so flags already set elsewhere stay in
        // place.
        View decorView = activity.getWindow().getDecorView();
        // immersive sticky, layout fullscreen, layout hide navigation, fullscreen, hide navigation
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    public final void setStickyImmersive(Activity activity) {
        Map states = this.stickyStates;
        StringBuilder builder = new StringBuilder();
        builder.append(activity.getClass().getName());
        builder.append(activity.hashCode());
        states.put(builder.toString(), true);
        View decorView = activity.getWindow().getDecorView();
        // immersive sticky, layout stable, hide navigation
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    public void clearImmersive(Activity activity) {
        Map states = this.immersiveStates;
        StringBuilder builder = new StringBuilder();
        builder.append(activity.getClass().getName());
        builder.append(activity.hashCode());
        states.put(builder.toString(), false);
        View decorView = activity.getWindow().getDecorView();
        // AND with 0 sets the visibility to 0, which clears every system UI flag, including those
        // set by setStickyImmersive or other code.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & 0);
    }

    public void clearStickyImmersive(Activity activity) {
        Map states = this.stickyStates;
        StringBuilder builder = new StringBuilder();
        builder.append(activity.getClass().getName());
        builder.append(activity.hashCode());
        states.put(builder.toString(), false);
        View decorView = activity.getWindow().getDecorView();
        // Same full reset as clearImmersive: sticky and non-sticky flags are both cleared, though
        // only stickyStates is updated.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & 0);
    }

    public void setTranslucentNavigation(Activity activity) {
        // Only adds the window flag; nothing in this class removes it.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }

    public static ImmersiveModeManager getInstance() {
        return Holder.get();
    }

    public abstract static class Holder {
        /**
         * Created when Holder is first initialized, which happens on the first getInstance call;
         * the field is public and not final.
         */
        public static ImmersiveModeManager INSTANCE = new ImmersiveModeManager();

        public static ImmersiveModeManager get() {
            return INSTANCE;
        }
    }
}
