/*
 * Supplies a dropdown end-icon delegate built with mode 0, whose tearDown removes the end icon's
 * click listener, drawable and content description from the layout.
 */
package app.dropdown;

import com.google.android.material.textfield.TextInputLayout;

public class DropdownEndIconDelegate extends EndIconDelegate {
    public DropdownEndIconDelegate(TextInputLayout layout) {
        super(layout, 0);
    }

    @Override
    public void tearDown() {
        this.textInputLayout.setEndIconOnClickListener(null);
        this.textInputLayout.setEndIconDrawable(null);
        this.textInputLayout.setEndIconContentDescription(null);
    }
}
