package res;

import com.lanviza.xbreader.R;

/**
 * Menus of the page settings screen, backed by the app's R.menu.
 */
public abstract class Menus {
    public static final int preview_menu = R.menu.preview_menu;
}
