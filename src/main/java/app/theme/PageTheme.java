/*
 * Derives a color filter from Material theme attributes. The overlay color is used as textColor,
 * the accent as filterColor and the surface color as targetColor. A color that equals targetColor,
 * ignoring alpha, is blended toward textColor. The blend strength grows with the ratio of a given
 * density to the theme's display density. When the strength is above zero, the color is also
 * layered with filterColor at a faint alpha, and the original alpha is then restored. Nothing is
 * changed unless the theme's overlay flag is on.
 */
package app.theme;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

public class PageTheme {
    public final int textColor;
    public final int filterColor;
    public final int targetColor;
    public final float density;
    public final boolean enabled;

    public PageTheme(Context ctx) {
        this(MaterialAttributes.resolveBoolean(ctx, R.attr.elevationOverlayEnabled, false),
                MaterialColors.getColor(ctx, R.attr.elevationOverlayColor, 0),
                MaterialColors.getColor(ctx, R.attr.elevationOverlayAccentColor, 0),
                MaterialColors.getColor(ctx, R.attr.colorSurface, 0),
                ctx.getResources().getDisplayMetrics().density);
    }

    public PageTheme(boolean enabled, int textColor, int filterColor, int targetColor, float density) {
        this.enabled = enabled;
        this.textColor = textColor;
        this.filterColor = filterColor;
        this.targetColor = targetColor;
        this.density = density;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int filterTargetColor(float density) {
        // Produces the filtered surface color when enabled, provided targetColor itself is opaque.
        return maybeApplyFilter(targetColor, density);
    }

    public int maybeApplyFilter(int color, float density) {
        boolean apply = enabled && isTargetColor(color);
        return apply ? applyFilter(color, density) : color;
    }

    public int applyFilter(int srcClr, float density) {
        float blendFactor = calcStrength(density);

        int alpha = Color.alpha(srcClr);

        srcClr = ColorUtils.setAlphaComponent(srcClr, 255);

        srcClr = MaterialColors.layer(srcClr, textColor, blendFactor);

        if (blendFactor > 0 && filterColor != 0) {
            // The filter color is layered at alpha 5 of 255.
            int multiplier = ColorUtils.setAlphaComponent(filterColor, BLEND_STEPS);
            srcClr = MaterialColors.layer(srcClr, multiplier);
        }

        srcClr = ColorUtils.setAlphaComponent(srcClr, alpha);
        return srcClr;
    }

    public float calcStrength(float density) {
        if (this.density <= 0 || density <= 0) return 0f;
        // With equal densities: log1p(1) is about 0.693, times 4.5 plus 2 gives about 5.12, so the
        // blend factor is about 0.051; the factor reaches its cap of 1 only for very large ratios.
        float strength = (float) Math.log1p(density / this.density) * 4.5f + 2.0f;
        return Math.min(strength / 100f, 1f);
    }

    /**
     * Rounds to 5.
     */
    public static final int BLEND_STEPS = (int) Math.round(5.1000000000000005);

    public final boolean isTargetColor(int color) {
        // Only the argument's alpha is forced to opaque, so a targetColor that is not fully opaque
        // never matches.
        return ColorUtils.setAlphaComponent(color, 255) == targetColor;
    }
}
