package ui.material;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.g_2;

import ui.compat.ViewTintUtils;

import app.resources.AttrRes;
import app.resources.ResourceIds;
import app.resources.StyleRes;

import ui.theme.ThemeContextWrapper;
import ui.attrs.StyledAttrs;
import ui.res.ColorStateLists;
import ui.color.PrefUtils;

/**
 * This is a style-override class that plugs in Material Theme colors to a CheckBox.
 */
public class MaterialThemeCheckBox extends g_2
{
    // @StyleRes
    public static final int defStyleRes = StyleRes.checkBoxDefaultStyle;

    /**
     * Row order must match the colors filled in getMaterialThemeColorsTintList. A ColorStateList
     * uses the first row whose states all match, and a negative id means that state must be
     * absent.
     */
    public static final int[][] TINT_STATES =
    {
        new int[] {android.R.attr.state_enabled, android.R.attr.state_checked},
        new int[] {android.R.attr.state_enabled,-android.R.attr.state_checked},
        new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked},
        new int[] {-android.R.attr.state_enabled,-android.R.attr.state_checked}
    };

    public ColorStateList materialTint;

    public boolean useMaterialThemeColors;

    public MaterialThemeCheckBox(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        // @AttrRes
        this(context, attrs, AttrRes.checkBoxStyle);
    }

    public MaterialThemeCheckBox(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        // The theme wrapper is applied before super runs, so the superclass and getContext() both
        // see the themed context.
        super(ThemeContextWrapper.wrap(context, attrs, defStyleAttr, defStyleRes), attrs, defStyleAttr);

        // Reassigned so that attributes below resolve against the wrapped context, not the
        // caller's.
        context = getContext();

        TypedArray a = StyledAttrs.obtainStyledAttributes(context, attrs, ResourceIds.checkBoxAttrs, defStyleAttr, defStyleRes);

        if (a.hasValue(ResourceIds.checkBoxButtonTint))
        {
            ColorStateList buttonTintList = ColorStateLists.getColorStateList(context, a, ResourceIds.checkBoxButtonTint);

            ViewTintUtils.setButtonTintList(this, buttonTintList);
        }

        // The flag is only recorded here. The theme tint is applied later in onAttachedToWindow.
        useMaterialThemeColors = a.getBoolean(ResourceIds.checkBoxUseMaterialThemeColors, false);

        a.recycle();
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // A button tint already set, for example from the buttonTint attribute, takes precedence
        // over the theme colors.
        if (useMaterialThemeColors && ViewTintUtils.getButtonTintList(this) == null)
        {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useThemeColors)
    {
        this.useMaterialThemeColors = useThemeColors;

        if (useMaterialThemeColors)
        {
            ViewTintUtils.setButtonTintList(this, getMaterialThemeColorsTintList());
        }
        else
        {
            ViewTintUtils.setButtonTintList(this, null);
        }
    }

    @NonNull
    private ColorStateList getMaterialThemeColorsTintList()
    {
        // Built once and cached, so later theme color changes are not picked up while materialTint
        // is non-null.
        if (materialTint == null)
        {
            int[][] states = TINT_STATES;

            int[] colors = new int[states.length];

            int accent   = PrefUtils.getColor(this, AttrRes.accentColor);
            int surface  = PrefUtils.getColor(this, AttrRes.surfaceColor);
            int outline  = PrefUtils.getColor(this, AttrRes.outlineColor);

            int index = 0;

            // The order of these entries must follow the TINT_STATES rows.
            colors[index++] = PrefUtils.blend(surface, accent,  1.00f);  // checked + enabled
            colors[index++] = PrefUtils.blend(surface, outline, 0.54f);  // unchecked + enabled
            colors[index++] = PrefUtils.blend(surface, outline, 0.38f);  // checked + disabled
            colors[index  ] = PrefUtils.blend(surface, outline, 0.38f);  // unchecked + disabled

            materialTint = new ColorStateList(states, colors);
        }
        return materialTint;
    }
}
