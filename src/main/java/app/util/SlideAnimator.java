/*
 * Slides views vertically by their own height using TranslateAnimation, through one shared
 * instance. Show methods make the view visible and animate it back into place from one height
 * below or above. Hide methods animate the view out by one height and set it GONE when done. The
 * animating flag is shared across all views: while a hide is running, further hide calls are
 * ignored, but show calls do not check the flag.
 */
package app.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class SlideAnimator {
    /**
     * Set to true when a hide animation starts and to false when it ends; the show methods never
     * touch it.
     */
    public boolean animating = false;
    public static SlideAnimator instance;

    /**
     * Lazily creates the instance, re-checking under the class lock so that concurrent first calls
     * create only one.
     */
    public static SlideAnimator getInstance() {
        if (instance == null) {
            synchronized (SlideAnimator.class) {
                if (instance == null) {
                    instance = new SlideAnimator();
                }
            }
        }
        return instance;
    }

    public void showFromBottom(final View view, long duration) {
        // Does nothing if the view is already VISIBLE, so repeated calls do not restart the slide.
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
            // Y runs from 1.0 to 0.0 of the view's own height: the view starts one height lower
            // and ends in place.
            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F, Animation.RELATIVE_TO_SELF, 0.0F);
            animation.setDuration(duration);
            // clearAnimation drops any running animation so that this one replaces it.
            view.clearAnimation();
            view.setAnimation(animation);
        }
    }

    public void hideToBottom(final View view, long duration) {
        // Only VISIBLE views are animated; INVISIBLE or GONE views are left as they are.
        if (view.getVisibility() == View.VISIBLE) {
            if (this.animating) return;

            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F);
            animation.setDuration(duration);
            view.clearAnimation();
            view.setAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation anim) {
                    // Visibility changes only after the slide ends, so the view stays drawn while
                    // it moves out.
                    view.setVisibility(View.GONE);
                    animating = false;
                }

                public void onAnimationRepeat(Animation anim) {
                }

                public void onAnimationStart(Animation anim) {
                    animating = true;
                }
            });
        }
    }

    public void hideToTop(final View view, long duration) {
        if (view.getVisibility() == View.VISIBLE) {
            if (this.animating) return;

            // Y runs from 0.0 to -1.0, which moves the view up by its own height.
            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, -1.0F);
            animation.setDuration(duration);
            view.clearAnimation();
            view.setAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation anim) {
                    view.setVisibility(View.GONE);
                    animating = false;
                }

                public void onAnimationRepeat(Animation anim) {
                }

                public void onAnimationStart(Animation anim) {
                    animating = true;
                }
            });
        }
    }

    public void showFromTop(View view, long duration) {
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
            // Starts one height above (-1.0) and slides down into place.
            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, -1.0F, Animation.RELATIVE_TO_SELF, 0.0F);
            animation.setDuration(duration);
            view.clearAnimation();
            view.setAnimation(animation);
        }
    }
}
