/*
 * Slides a view vertically by its own height with TranslateAnimation and toggles its visibility to
 * match. Slide-ins make the view visible at once and do nothing if it is already visible.
 * Slide-outs do nothing unless the view is visible, and set it GONE when the animation ends. The
 * animating flag lives on the shared instance from getInstance, so one running slide-out blocks
 * slide-outs on every view. Slide-ins never check it.
 */
package app.note;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class SlideAnimator {
    /**
     * Created once, inside the double-checked block of getInstance.
     */
    public static SlideAnimator instance;
    /**
     * True from the start to the end of a slide-out; only the slide-out listeners write it.
     */
    public boolean animating = false;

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

    /**
     * Y moves from 1 (one own height below) to 0 (its resting place). clearAnimation cancels
     * whatever animation was attached before.
     */
    public void slideInFromBottom(View obj, long duration) {
        if (obj.getVisibility() == View.VISIBLE) {
            return;
        }
        obj.setVisibility(View.VISIBLE);

        Animation ap;
        //方向从下往上
        ap = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
        ap.setDuration(duration);

        obj.clearAnimation();
        obj.setAnimation(ap);

    }

    /**
     * Y moves from 0 to +1 own height, downward. The listener is attached before the animation
     * starts, so its start and end callbacks both fire.
     */
    public void slideOutDown(final View obj, long duration) {
        if (obj.getVisibility() != View.VISIBLE) {
            return;
        }

        if (animating)
            return;

        final Animation ap;
        ap = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
        ap.setDuration(duration);

        obj.clearAnimation();
        obj.setAnimation(ap);

        ap.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE rather than INVISIBLE, so the view stops taking layout space; clearing the
                // flag afterwards lets the next slide-out through.
                obj.setVisibility(View.GONE);
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }

    /**
     * Mirrors slideOutDown, but Y moves toward -1, so the view leaves upward.
     */
    public void slideOutUp(final View obj, long duration) {
        if (obj.getVisibility() != View.VISIBLE) {
            return;
        }

        if (animating)
            return;

        final Animation ap;
        ap = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f);
        ap.setDuration(duration);

        obj.clearAnimation();
        obj.setAnimation(ap);

        ap.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                obj.setVisibility(View.GONE);
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }

    /**
     * Y moves from -1 (one own height above) to 0.
     */
    public void slideInFromTop(View obj, long duration) {
        if (obj.getVisibility() == View.VISIBLE) {
            return;
        }
        obj.setVisibility(View.VISIBLE);

        Animation ap;
        //方向从上往下
        ap = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f);
        ap.setDuration(duration);

        obj.clearAnimation();
        obj.setAnimation(ap);

    }
}
