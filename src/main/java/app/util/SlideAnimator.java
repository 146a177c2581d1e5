package app.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class SlideAnimator {
    public boolean animating = false;
    public static SlideAnimator instance;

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
        if (view.getVisibility() != 0) {
            view.setVisibility(0);
            TranslateAnimation animation = new TranslateAnimation(1, 0.0F, 1, 0.0F, 1, 1.0F, 1, 0.0F);
            animation.setDuration(duration);
            view.clearAnimation();
            view.setAnimation(animation);
        }
    }

    public void hideToBottom(final View view, long duration) {
        if (view.getVisibility() == 0) {
            if (this.animating) return;

            TranslateAnimation animation = new TranslateAnimation(1, 0.0F, 1, 0.0F, 1, 0.0F, 1, 1.0F);
            animation.setDuration(duration);
            view.clearAnimation();
            view.setAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation anim) {
                    view.setVisibility(8);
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
        if (view.getVisibility() == 0) {
            if (this.animating) return;

            TranslateAnimation animation = new TranslateAnimation(1, 0.0F, 1, 0.0F, 1, 0.0F, 1, -1.0F);
            animation.setDuration(duration);
            view.clearAnimation();
            view.setAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation anim) {
                    view.setVisibility(8);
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
        if (view.getVisibility() != 0) {
            view.setVisibility(0);
            TranslateAnimation animation = new TranslateAnimation(1, 0.0F, 1, 0.0F, 1, -1.0F, 1, 0.0F);
            animation.setDuration(duration);
            view.clearAnimation();
            view.setAnimation(animation);
        }
    }
}
