/*
 * Each constant equals the R.id of the same name, so page settings code can refer to ids through
 * this class.
 */
package res;

import com.lanviza.xbreader.R;

/**
 * View and menu item ids of the page settings screen, backed by the app's R.id.
 */
public abstract class Ids {
    /**
     * If a resource id is renamed or removed, this line no longer compiles, which makes the
     * mismatch visible here rather than in each user of the id.
     */
    public static final int angle_input = R.id.angle_input;
    public static final int crop_entry = R.id.crop_entry;
    public static final int interval_input = R.id.interval_input;
    public static final int layout_entry = R.id.layout_entry;
    public static final int menu_normal_view = R.id.menu_normal_view;
    public static final int menu_preview_mode = R.id.menu_preview_mode;
    public static final int next_page = R.id.next_page;
    public static final int page_image = R.id.page_image;
    public static final int prev_page = R.id.prev_page;
    public static final int toggle_switch = R.id.toggle_switch;
    public static final int visibility_panel = R.id.visibility_panel;
    public static final int visibility_switch = R.id.visibility_switch;
    public static final int watermark_entry = R.id.watermark_entry;
}
