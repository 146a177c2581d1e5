package app.resources;

import com.google.android.material.R;

/**
 * Theme attribute of the material library that the copied dropdown reads.
 */
public abstract class AttrRes {
    public static final int autoCompleteTextViewStyle = R.attr.autoCompleteTextViewStyle;
}
