package nav.bottom;

import android.content.Context;

import app.resources.BottomNavDimens;
import app.resources.BottomNavLayouts;

import navigation.BaseNavigationItemView;

public class CustomNavigationItemView extends BaseNavigationItemView {

    public CustomNavigationItemView(Context context) {
        super(context);
    }


    @Override
    public int getItemLayoutResId() {
        return BottomNavLayouts.itemLayout;
    }

    @Override
    public int getItemDefaultMarginResId() {
        return BottomNavDimens.itemDefaultMargin;
    }
}
