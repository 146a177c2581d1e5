package app.idle;

import com.lanviza.xbreader.R;

/**
 * Menus, backed by the app's R.menu.
 */
public abstract class MenuIds {
    public static final int menu_preview = R.menu.menu_preview;
    public static final int menu_watermark = R.menu.menu_watermark;
}
