/*
 * Bottom-navigation item view that takes its layout and default margin from the Material
 * bottom-navigation resources. CenteredNavigationMenuView creates one for each menu item.
 */
package nav.bottom;

import android.content.Context;

import com.google.android.material.R;
import com.google.android.material.navigation.NavigationBarItemView;

public class CustomNavigationItemView extends NavigationBarItemView {

    public CustomNavigationItemView(Context context) {
        super(context);
    }


    @Override
    public int getItemLayoutResId() {
        return R.layout.design_bottom_navigation_item;
    }

    @Override
    public int getItemDefaultMarginResId() {
        return R.dimen.design_bottom_navigation_margin;
    }
}
