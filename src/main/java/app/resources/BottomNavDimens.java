package app.resources;

import com.google.android.material.R;

/**
 * The material library's bottom navigation dimensions.
 */
public abstract class BottomNavDimens {
    public static final int itemDefaultMargin = R.dimen.design_bottom_navigation_margin;
    public static final int maxActiveItemWidth = R.dimen.design_bottom_navigation_active_item_max_width;
    public static final int maxInactiveItemWidth = R.dimen.design_bottom_navigation_item_max_width;
    public static final int minActiveItemWidth = R.dimen.design_bottom_navigation_active_item_min_width;
    public static final int minInactiveItemWidth = R.dimen.design_bottom_navigation_item_min_width;
}
