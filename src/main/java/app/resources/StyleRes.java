package app.resources;

import com.google.android.material.R;

/**
 * Default styles of the material library's check box and dropdown.
 */
public abstract class StyleRes {
    public static final int checkBoxDefaultStyle = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;
    public static final int defaultDropdownStyle = R.style.Widget_AppCompat_AutoCompleteTextView;
}
