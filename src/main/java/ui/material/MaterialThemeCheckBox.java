/*
 * Checkbox that can tint its button with colors taken from the Material theme. The constructor
 * wraps the context in the Material theme overlay, applies an explicit buttonTint attribute if one
 * is given, and records useMaterialThemeColors. On attach, the theme tint is applied only when
 * that flag is set and no button tint exists yet, so an explicit tint wins. The theme tint list is
 * built once and cached in materialTint.
 */
package ui.material;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;

import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;

import com.google.android.material.theme.overlay.MaterialThemeOverlay;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.color.MaterialColors;

/**
 * This is a style-override class that plugs in Material Theme colors to a CheckBox.
 */
public class MaterialThemeCheckBox extends AppCompatCheckBox
{
    // @StyleRes
    public static final int defStyleRes = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;

    /**
     * ColorStateList matches states from the top down. Each row pairs with the color at the same
     * index in getMaterialThemeColorsTintList, and a negative attribute means the state must be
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
        this(context, attrs, R.attr.checkboxStyle);
    }

    public MaterialThemeCheckBox(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        // The context is wrapped before super so the overlay's theme attributes apply. getContext
        // then returns the wrapped context, which the attribute read below must use.
        super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, defStyleRes), attrs, defStyleAttr);

        context = getContext();

        TypedArray a = ThemeEnforcement.obtainStyledAttributes(context, attrs, R.styleable.MaterialCheckBox, defStyleAttr, defStyleRes);

        if (a.hasValue(R.styleable.MaterialCheckBox_buttonTint))
        {
            ColorStateList buttonTintList = MaterialResources.getColorStateList(context, a, R.styleable.MaterialCheckBox_buttonTint);

            CompoundButtonCompat.setButtonTintList(this, buttonTintList);
        }

        // The flag defaults to false, so theme colors apply only when the attribute asks for them.
        useMaterialThemeColors = a.getBoolean(R.styleable.MaterialCheckBox_useMaterialThemeColors, false);

        a.recycle();
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        if (useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null)
        {
            setUseMaterialThemeColors(true);
        }
    }

    /**
     * Turning this off sets the button tint to null, which also removes a tint that came from the
     * buttonTint attribute.
     */
    public void setUseMaterialThemeColors(boolean useThemeColors)
    {
        this.useMaterialThemeColors = useThemeColors;

        if (useMaterialThemeColors)
        {
            CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
        }
        else
        {
            CompoundButtonCompat.setButtonTintList(this, null);
        }
    }

    @NonNull
    private ColorStateList getMaterialThemeColorsTintList()
    {
        // Colors are resolved on the first call only, so later theme changes don't reach the
        // cached list.
        if (materialTint == null)
        {
            int[][] states = TINT_STATES;

            int[] colors = new int[states.length];

            int accent   = MaterialColors.getColor(this, R.attr.colorControlActivated);
            int surface  = MaterialColors.getColor(this, R.attr.colorSurface);
            int outline  = MaterialColors.getColor(this, R.attr.colorOnSurface);

            int index = 0;

            // Each color is the given color at the stated alpha layered over the surface color.
            // Disabled states use 38% of the on-surface color, whether checked or not.
            colors[index++] = MaterialColors.layer(surface, accent,  1.00f);  // checked + enabled
            colors[index++] = MaterialColors.layer(surface, outline, 0.54f);  // unchecked + enabled
            colors[index++] = MaterialColors.layer(surface, outline, 0.38f);  // checked + disabled
            colors[index  ] = MaterialColors.layer(surface, outline, 0.38f);  // unchecked + disabled

            materialTint = new ColorStateList(states, colors);
        }
        return materialTint;
    }
}
