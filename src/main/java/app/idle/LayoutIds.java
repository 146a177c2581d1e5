package app.idle;

import com.lanviza.xbreader.R;

/**
 * Layouts, backed by the app's R.layout.
 */
public abstract class LayoutIds {
    public static final int ACTIVITY_INK_SCREEN_SETTING = R.layout.ACTIVITY_INK_SCREEN_SETTING;
}
