package app.idle;

import com.lanviza.xbreader.R;

/**
 * Colours, backed by the app's R.color; where another screen uses the same colour under an
 * obfuscated name, the field points at that one.
 */
public abstract class ColorRes {
    public static final int buttonText = R.color.d;
    public static final int buttonTint = R.color.e;
    public static final int editBackground = R.color.f;
    public static final int highlightBackground = R.color.g;
    public static final int popup_background = R.color.popup_background;
    public static final int primary = R.color.a;
    public static final int tabNormal = R.color.tabNormal;
    public static final int tabSelected = R.color.tabSelected;
    public static final int tab_text_normal = R.color.i;
    public static final int tab_text_selected = R.color.h;
}
