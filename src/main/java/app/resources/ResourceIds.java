package app.resources;

import com.google.android.material.R;

/**
 * Styleables of the material library that the copied check box and dropdown read.
 */
public abstract class ResourceIds {
    public static final int[] AutoCompleteTextView = R.styleable.MaterialAutoCompleteTextView;
    public static final int AutoCompleteTextView_inputType = R.styleable.MaterialAutoCompleteTextView_android_inputType;
    public static final int[] checkBoxAttrs = R.styleable.MaterialCheckBox;
    public static final int checkBoxButtonTint = R.styleable.MaterialCheckBox_buttonTint;
    public static final int checkBoxUseMaterialThemeColors = R.styleable.MaterialCheckBox_useMaterialThemeColors;
}
