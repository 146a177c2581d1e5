package app.animation;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import x0.a_2;
import x0.b_2;
import x0.c_2;

public abstract class AnimationUtils {
    public static final TimeInterpolator linear = new LinearInterpolator();
    public static final TimeInterpolator fastOutSlowIn = new b_2();
    public static final TimeInterpolator fastOutLinearIn = new a_2();
    public static final TimeInterpolator linearOutSlowIn = new c_2();
    public static final TimeInterpolator decelerate = new DecelerateInterpolator();

    /**
     * Linear interpolation: f = 0 gives value, f = 1 gives value2, and f outside 0..1
     * extrapolates. For example, lerp(10, 20, 0.5) = 15.
     */
    public static float lerp(float value, float value2, float f) {
        return value + ((value2 - value) * f);
    }

    /**
     * Maps check_value from the range onto the result range, clamped at both ends. For example,
     * (0, 100, 10, 20, 15) gives 50, and 25 gives 100.
     */
    public static float lerpInRange(float result_low, float result_hign, float range_low, float range_high, float check_value) {
        if (check_value < range_low) {
            return result_low;
        }
        return check_value > range_high ? result_hign : lerp(result_low, result_hign, (check_value - range_low) / (range_high - range_low));
    }
}
