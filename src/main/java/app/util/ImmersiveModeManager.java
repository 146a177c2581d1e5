package app.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.HashMap;
import java.util.Map;

import display.CutoutHelper;
import app.thread.ThreadUtils;

public class ImmersiveModeManager{
    public Map fullscreenStates = new HashMap();
    public Map navigationStates = new HashMap();
    public Map lightStatusStates = new HashMap();
    public Map stickyStates = new HashMap();
    public Map immersiveStates = new HashMap();

    public ImmersiveModeManager() {
    }

    public final String keyFor(Object target) {
        StringBuilder builder = new StringBuilder();
        builder.append(target.getClass().getName());
        builder.append(target.hashCode());
        return builder.toString();
    }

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
        if (Build.VERSION.SDK_INT >= 28) {
            CutoutHelper.apply(activity.getWindow().getAttributes(), 1);
        }

        View decorView = activity.getWindow().getDecorView();
        // immersive sticky, layout fullscreen, layout hide navigation, fullscreen, hide navigation
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | 5638);
    }

    public final void setStickyImmersive(Activity activity) {
        Map states = this.stickyStates;
        StringBuilder builder = new StringBuilder();
        builder.append(activity.getClass().getName());
        builder.append(activity.hashCode());
        states.put(builder.toString(), true);
        View decorView = activity.getWindow().getDecorView();
        // immersive sticky, layout stable, hide navigation
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | 4354);
    }

    public void clearImmersive(Activity activity) {
        Map states = this.immersiveStates;
        StringBuilder builder = new StringBuilder();
        builder.append(activity.getClass().getName());
        builder.append(activity.hashCode());
        states.put(builder.toString(), false);
        View decorView = activity.getWindow().getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & 0);
    }

    public void clearStickyImmersive(Activity activity) {
        Map states = this.stickyStates;
        StringBuilder builder = new StringBuilder();
        builder.append(activity.getClass().getName());
        builder.append(activity.hashCode());
        states.put(builder.toString(), false);
        View decorView = activity.getWindow().getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & 0);
    }

    public void setTranslucentNavigation(Activity activity) {
        activity.getWindow().addFlags(134217728);
    }

    public static ImmersiveModeManager getInstance() {
        return Holder.get();
    }

    public abstract static class Holder {
        public static ImmersiveModeManager INSTANCE = new ImmersiveModeManager();

        public static ImmersiveModeManager get() {
            return INSTANCE;
        }
    }
}
