/*
 * A text field that lists adapter items in a dropdown. When it sits inside a TextInputLayout, it
 * takes that layout's hint and sizes itself to its widest item. The constructor builds a separate
 * popup (z0_2) bound to this view and its adapter, and setAdapter keeps the popup's adapter the
 * same as the view's own. Picking an item in the popup writes the item's text into the field,
 * passes the click to any registered item-click listener, then dismisses the popup. showDropDown
 * uses that popup only while touch exploration is on; otherwise it falls back to the inherited
 * dropdown.
 */
package app.dropdown;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Filterable;
import android.widget.ListAdapter;

import androidx.appcompat.widget.d_2;
import androidx.appcompat.widget.z0_2;

import com.google.android.material.textfield.TextInputLayout;

import internal.SdkCheck;
import internal.StyledAttrs;
import app.resources.AttrRes;
import app.resources.ResourceIds;
import app.resources.StyleRes;
import theme.ThemeContextWrapper;

public class ExposedDropdownView extends d_2 {
    public final AccessibilityManager accessibilityManager;
    public final z0_2 popup;
    /**
     * Scratch rect that each measureContentWidth call fills with the popup background's padding.
     * It is reused, so measuring does not allocate a new rect.
     */
    public final Rect tempPadding = new Rect();

    /**
     * Walks up the parent chain and returns the first TextInputLayout ancestor, or null once the
     * chain runs out without one.
     */
    public final TextInputLayout findTextInputLayout() {
        ViewParent parent;
        for(parent = this.getParent(); parent instanceof TextInputLayout ^ true; parent = parent.getParent()) {
            if (parent == null) {
                return null;
            }
        }

        return (TextInputLayout)parent;
    }

    /**
     * Estimates the width the dropdown needs: the widest of up to 15 item views, plus the popup
     * background's horizontal padding, plus the layout's end icon width. Returns 0 when there is
     * no adapter or no enclosing TextInputLayout.
     */
    public final int measureContentWidth() {
        Adapter adapter = this.getAdapter();
        TextInputLayout layout = this.findTextInputLayout();
        if (adapter != null && layout != null) {
            int viewType = 0;
            // Mode 0 is UNSPECIFIED, so each item view reports its natural width instead of one
            // clamped to this view.
            int widthSpec = MeasureSpec.makeMeasureSpec(this.getMeasuredWidth(), 0);
            int heightSpec = MeasureSpec.makeMeasureSpec(this.getMeasuredHeight(), 0);
            // Picks a window of at most 15 positions ending near popup.v(). With 40 items and v()
            // = 30, start 30 gives end 40, then start moves back to 25, so items 25 to 39 are
            // measured. A negative v() starts at 0.
            int start = Math.max(0, this.popup.v());
            int end = Math.min(adapter.getCount(), start + 15);
            start = Math.max(0, end - 15);

            View itemView = null;
            int width = 0;
            for(int position = start; position < end; ++position) {
                int itemViewType = adapter.getItemViewType(position);
                if (itemViewType != viewType) {
                    // a view of another type cannot be recycled
                    itemView = null;
                    viewType = itemViewType;
                }

                // The previous view of the same type is passed back for reuse, and the layout
                // serves as the parent for inflation.
                itemView = adapter.getView(position, itemView, layout);
                if (itemView.getLayoutParams() == null) {
                    // -2 is WRAP_CONTENT in both directions, which gives measure() the layout
                    // params it needs.
                    itemView.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
                }

                itemView.measure(widthSpec, heightSpec);
                width = Math.max(width, itemView.getMeasuredWidth());
            }

            Drawable background = this.popup.d();
            if (background != null) {
                background.getPadding(this.tempPadding);
                Rect padding = this.tempPadding;
                width += padding.left + padding.right;
            }

            return width + layout.getEndIconView().getMeasuredWidth();
        } else {
            return 0;
        }
    }

    public ExposedDropdownView(Context context, AttributeSet attrs) {
        this(context, attrs, AttrRes.autoCompleteTextViewStyle);
    }

    public ExposedDropdownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(ThemeContextWrapper.wrap(context, attrs, defStyleAttr, 0), attrs, defStyleAttr);
        Context themedContext = this.getContext();
        // Attributes are read against the themed context returned by getContext(), with
        // StyleRes.defaultDropdownStyle as the fallback style.
        TypedArray array = StyledAttrs.obtainStyledAttributes(themedContext, attrs, ResourceIds.AutoCompleteTextView, defStyleAttr, StyleRes.defaultDropdownStyle);
        // An explicit inputType of 0 (none) removes the key listener, so the field cannot be typed
        // into and only gets text from selections.
        if (array.hasValue(ResourceIds.AutoCompleteTextView_inputType) && array.getInt(ResourceIds.AutoCompleteTextView_inputType, 0) == 0) {
            this.setKeyListener(null);
        }

        // getSystemService may return null, which is why showDropDown checks the manager before
        // using it.
        this.accessibilityManager = (AccessibilityManager)themedContext.getSystemService("accessibility");
        this.popup = new z0_2(themedContext);
        this.popup.H(true);
        this.popup.B(this);
        this.popup.G(2);
        // Hands over whatever adapter exists at construction; later adapters reach the popup
        // through setAdapter.
        this.popup.n(this.getAdapter());
        this.popup.J(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item;
                // For a negative position the adapter is not consulted; the item comes from
                // popup.t() instead.
                if (position < 0) {
                    item = popup.t();
                } else {
                    item = getAdapter().getItem(position);
                }

                // The text is set before the listener runs, so the listener already sees the
                // chosen text; the popup is dismissed last.
                selectItem(ExposedDropdownView.this, item);
                AdapterView.OnItemClickListener listener = getOnItemClickListener();
                if (listener != null) {
                    // fall back to the popup's current selection
                    if (view == null || position < 0) {
                        view = popup.w();
                        position = popup.v();
                        id = popup.u();
                    }

                    // The listener receives popup.e() as its AdapterView argument, not the view
                    // that fired this click.
                    listener.onItemClick(popup.e(), view, position, id);
                }

                popup.dismiss();
            }
        });
        array.recycle();
    }

    /**
     * Static entry point used by the popup's click listener; it only delegates to
     * setTextFromSelection.
     */
    public static void selectItem(ExposedDropdownView view, Object item) {
        view.setTextFromSelection(item);
    }

    public final void setTextFromSelection(Object item) {
        // The item is turned into text by convertSelectionToString rather than by toString().
        this.setText(this.convertSelectionToString(item), false);
    }

    @Override
    public CharSequence getHint() {
        TextInputLayout layout = this.findTextInputLayout();
        // While layout.P() returns true, the layout's hint takes precedence over this view's own
        // hint. Without an enclosing layout, the view's own hint is used.
        return layout != null && layout.P() ? layout.getHint() : super.getHint();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        TextInputLayout layout = this.findTextInputLayout();
        // super.getHint() is checked instead of getHint(), because the override would report the
        // layout's hint and hide whether this view has a hint of its own.
        if (layout != null && layout.P() && super.getHint() == null && SdkCheck.isFloatingLabelSupported()) {
            this.setHint("");
        }

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // -2147483648 is MeasureSpec.AT_MOST. In that mode the width grows to fit the widest item
        // but never past the offered size: measured 200, content 320 and limit 300 give 300.
        // EXACTLY and UNSPECIFIED keep the inherited result.
        if (MeasureSpec.getMode(widthMeasureSpec) == -2147483648) {
            this.setMeasuredDimension(Math.min(Math.max(this.getMeasuredWidth(), this.measureContentWidth()), MeasureSpec.getSize(widthMeasureSpec)), this.getMeasuredHeight());
        }

    }

    @Override
    public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
        super.setAdapter(adapter);
        // getAdapter() is read after super.setAdapter, so the popup gets the same adapter the view
        // now holds.
        this.popup.n(this.getAdapter());
    }

    @Override
    public void showDropDown() {
        AccessibilityManager manager = this.accessibilityManager;
        // With touch exploration on, the standalone popup is shown instead of the inherited
        // dropdown. A null manager takes the inherited path.
        if (manager != null && manager.isTouchExplorationEnabled()) {
            this.popup.show();
        } else {
            super.showDropDown();
        }

    }

}
