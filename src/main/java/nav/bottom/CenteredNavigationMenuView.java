/*
 * Lays out a Material bottom-navigation menu so it is only as wide as its items and sits centred
 * in a FrameLayout parent. onMeasure fills itemWidths, using either a shifting split where the
 * selected item gets its own width or an even split. It then measures each visible child exactly
 * at that width and reports the sum as its own width. onLayout places the visible children side by
 * side in index order, mirrored for right-to-left layouts, and each item view is a
 * CustomNavigationItemView.
 */
package nav.bottom;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.view.menu.MenuBuilder;

import androidx.core.view.ViewCompat;

import com.google.android.material.R;
import com.google.android.material.navigation.NavigationBarItemView;
import com.google.android.material.navigation.NavigationBarMenuView;

public class CenteredNavigationMenuView extends NavigationBarMenuView {

    /**
     * Cap on each unselected item's width in the shifting split.
     */
    public final int maxInactiveItemWidth;

    public final int minInactiveItemWidth;

    /**
     * Cap on the selected item in the shifting split, and on every item in the even split.
     */
    public final int maxActiveItemWidth;

    /**
     * Floor for the selected item's width in the shifting split, kept even when that child is
     * gone.
     */
    public final int minActiveItemWidth;

    /**
     * Width per child index, rewritten on every measure pass and read back when the children are
     * measured.
     */
    public int[] itemWidths;

    /**
     * Starts false, so onMeasure uses the even split until this is set to true.
     */
    public boolean itemHorizontalTranslationEnabled;

    public CenteredNavigationMenuView(Context context) {
        super(context);

        // WRAP_CONTENT with CENTER lets the bar shrink to its measured items and sit in the middle
        // of a FrameLayout parent.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
        );
        setLayoutParams(params);



        Resources res = getResources();

        maxInactiveItemWidth = res.getDimensionPixelSize(R.dimen.design_bottom_navigation_item_max_width);
        minInactiveItemWidth = res.getDimensionPixelSize(R.dimen.design_bottom_navigation_item_min_width);
        maxActiveItemWidth = res.getDimensionPixelSize(R.dimen.design_bottom_navigation_active_item_max_width);
        minActiveItemWidth = res.getDimensionPixelSize(R.dimen.design_bottom_navigation_active_item_min_width);

        // One slot per child index; five slots.
        itemWidths = new int[5];
    }


    /**
     * Children get the full height and their measured widths, and gone children take no space. RTL
     * example: width 300 and two 100 px children give [200,300] then [100,200].
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int count = getChildCount();
        final int width = right - left;
        final int height = bottom - top;
        int used = 0;
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            if (ViewCompat.getLayoutDirection(this) == View.LAYOUT_DIRECTION_RTL) {
                int rtlOffset = width - used;
                child.layout(rtlOffset - child.getMeasuredWidth(), 0, rtlOffset, height);
            } else {
                child.layout(used, 0, used + child.getMeasuredWidth(), height);
            }
            used += child.getMeasuredWidth();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final MenuBuilder menu = getMenu();
        final int maxAvailableWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        // Visible menu items drive the split, while the loops walk every child and give gone ones
        // zero.
        int visibleItemCount = menu.getVisibleItems().size();
        final int childCount = getChildCount();

        // Every child is measured at exactly the height this view was offered.
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(
                View.MeasureSpec.getSize(heightMeasureSpec), View.MeasureSpec.EXACTLY);

        // The shifting split needs both the library's shifting check for this label mode and item
        // count, and the flag being set.
        if (isShifting(getLabelVisibilityMode(), visibleItemCount)
                && isItemHorizontalTranslationEnabled()) {
            // The selected item gets its own width, the others share what is left
            final View activeChild = getChildAt(getSelectedItemPosition());

            int activeReminderWidth = minActiveItemWidth;

            if (activeChild.getVisibility() != GONE) {
                activeChild.measure(
                        View.MeasureSpec.makeMeasureSpec(maxActiveItemWidth, View.MeasureSpec.AT_MOST),
                        heightSpec
                );
                // The selected item is measured up to maxActiveItemWidth, but never counts as
                // narrower than minActiveItemWidth.
                activeReminderWidth = Math.max(activeReminderWidth, activeChild.getMeasuredWidth());
            }

            // Number of items that share the rest; every visible item counts when the selected
            // child is gone.
            int minInactiveItemCount = visibleItemCount - (activeChild.getVisibility() != GONE ? 1 : 0);

            // Suppose 400 px available, 4 visible items, a floor of 56 for inactive items and a
            // cap of 168 for the active one, with the selected item measuring 120. Then
            // activeMaxAvailable is 232 and activeWidth is 120. That leaves 280, so each other
            // item gets min(93, cap) and 1 px remains.
            final int activeMaxAvailable = maxAvailableWidth - minInactiveItemWidth
                    * minInactiveItemCount;

            final int activeWidth = Math.min(activeMaxAvailable,
                    Math.min(activeReminderWidth, maxActiveItemWidth));

            final int inactiveMaxAvailable = maxAvailableWidth - activeWidth;
            final int inactiveMaxIndividualWidth = Math.min(inactiveMaxAvailable / (minInactiveItemCount != 0 ? minInactiveItemCount : 1),
                    maxInactiveItemWidth);
            int inactiveRemainder = inactiveMaxAvailable - minInactiveItemCount * inactiveMaxIndividualWidth;

            for (int i = 0; i < childCount; i++) {
                if (getChildAt(i).getVisibility() != GONE) {
                    itemWidths[i] = i == getSelectedItemPosition() ? activeWidth : inactiveMaxIndividualWidth;
                    // Leftover pixels go one each to the first visible children in index order,
                    // which may include the selected one.
                    if (inactiveRemainder > 0) {
                        itemWidths[i]++;
                        inactiveRemainder--;
                    }
                } else {
                    itemWidths[i] = 0;
                }

            }
        } else {
            // All visible items get the same width; leftover pixels go one by one to the first items
            final int divisor = visibleItemCount != 0 ? visibleItemCount : 1;
            // Example: 301 px and 3 items under a 168 cap gives 100 each, and the 1 px left over
            // goes to the first item. Extra adds at most one pixel per item, so space beyond the
            // cap stays unused.
            final int itemWidth = Math.min(maxAvailableWidth / divisor, maxActiveItemWidth);
            int extra = maxAvailableWidth - itemWidth * visibleItemCount;
            for (int i = 0; i < childCount; i++) {
                if (getChildAt(i).getVisibility() != GONE) {
                    itemWidths[i] = itemWidth;
                    if (extra > 0) {
                        itemWidths[i]++;
                        extra--;
                    }
                } else {
                    itemWidths[i] = 0;
                }

            }
        }


        int totalWidth = 0;
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Exact specs force each child to the width computed above.
            child.measure(
                    View.MeasureSpec.makeMeasureSpec(itemWidths[i], View.MeasureSpec.EXACTLY),
                    heightSpec
            );
            // The layout params are updated to match the measured width.
            child.getLayoutParams().width = child.getMeasuredWidth();
            totalWidth += child.getMeasuredWidth();
        }
        // The bar's own width is exactly the sum of its children, whatever width the parent
        // offered; this is what lets it centre.
        final int width =
                View.resolveSizeAndState(
                        totalWidth, View.MeasureSpec.makeMeasureSpec(totalWidth, View.MeasureSpec.EXACTLY), /* childMeasuredState= */ 0);
        // The height is the size from the incoming spec.
        setMeasuredDimension(width, View.resolveSizeAndState(View.MeasureSpec.getSize(heightMeasureSpec), heightMeasureSpec, /* childMeasuredState= */ 0));
    }


    public boolean isItemHorizontalTranslationEnabled() {
        return itemHorizontalTranslationEnabled;
    }

    public void setItemHorizontalTranslationEnabled(boolean itemHorizontalTranslationEnabled) {
        this.itemHorizontalTranslationEnabled = itemHorizontalTranslationEnabled;
    }

    @Override
    public NavigationBarItemView createNavigationBarItemView(Context context) {
        return new CustomNavigationItemView(context);
    }
}
