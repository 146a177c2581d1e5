package app.resources;

import com.google.android.material.R;

/**
 * The material library's bottom navigation item layout.
 */
public abstract class BottomNavLayouts {
    public static final int itemLayout = R.layout.design_bottom_navigation_item;
}
