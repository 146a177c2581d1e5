package res;

import com.lanviza.xbreader.R;

/**
 * Layouts of the page settings screen, backed by the app's R.layout.
 */
public abstract class Layouts {
    public static final int fragment_page_settings = R.layout.fragment_page_settings;
}
