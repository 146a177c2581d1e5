package app.resources;

import com.google.android.material.R;

/**
 * Default style of the copied dropdown.
 */
public abstract class StyleRes {
    public static final int defaultDropdownStyle = R.style.Widget_AppCompat_AutoCompleteTextView;
}
