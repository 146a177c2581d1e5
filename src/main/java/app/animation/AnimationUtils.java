/*
 * Holds shared, stateless time interpolators and linear interpolation helpers; lerpInRange clamps
 * its input to a range and then hands the in-between case to lerp.
 */
package app.animation;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

public abstract class AnimationUtils {
    /**
     * Each interpolator is created once and shared through these static fields, so callers reuse
     * it instead of allocating one per animation.
     */
    public static final TimeInterpolator linear = new LinearInterpolator();
    public static final TimeInterpolator fastOutSlowIn = new FastOutSlowInInterpolator();
    public static final TimeInterpolator fastOutLinearIn = new FastOutLinearInInterpolator();
    public static final TimeInterpolator linearOutSlowIn = new LinearOutSlowInInterpolator();
    public static final TimeInterpolator decelerate = new DecelerateInterpolator();

    /**
     * Returns value at f = 0 and value2 at f = 1; f is not clamped, so lerp(10, 20, 1.5) gives 25.
     */
    public static float lerp(float value, float value2, float f) {
        return value + ((value2 - value) * f);
    }

    /**
     * Maps checkValue from the range onto the result range, clamped at both ends. For example,
     * (0, 100, 10, 20, 15) gives 50, and 25 gives 100.
     */
    public static float lerpInRange(float resultLow, float resultHigh, float rangeLow, float rangeHigh, float checkValue) {
        if (checkValue < rangeLow) {
            return resultLow;
        }
        return checkValue > rangeHigh ? resultHigh : lerp(resultLow, resultHigh, (checkValue - rangeLow) / (rangeHigh - rangeLow));
    }
}
