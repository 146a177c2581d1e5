package app.resources;

import com.google.android.material.R;

/**
 * Styleables of the material library that the copied dropdown reads.
 */
public abstract class ResourceIds {
    public static final int[] AutoCompleteTextView = R.styleable.MaterialAutoCompleteTextView;
    public static final int AutoCompleteTextView_inputType = R.styleable.MaterialAutoCompleteTextView_android_inputType;
}
