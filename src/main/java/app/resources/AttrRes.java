package app.resources;

import com.google.android.material.R;

/**
 * Theme attributes of the material library that the copied widgets and PageTheme read.
 */
public abstract class AttrRes {
    public static final int accentColor = R.attr.colorControlActivated;
    public static final int autoCompleteTextViewStyle = R.attr.autoCompleteTextViewStyle;
    public static final int checkBoxStyle = R.attr.checkboxStyle;
    public static final int enabled = R.attr.elevationOverlayEnabled;
    public static final int filterColor = R.attr.elevationOverlayAccentColor;
    public static final int outlineColor = R.attr.colorOnSurface;
    public static final int surfaceColor = R.attr.colorSurface;
    public static final int targetColor = R.attr.colorSurface;
    public static final int textColor = R.attr.elevationOverlayColor;
}
