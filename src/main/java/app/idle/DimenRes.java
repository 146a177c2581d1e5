package app.idle;

import com.lanviza.xbreader.R;

/**
 * Dimensions, backed by the app's R.dimen: e is the 1dp unit, f the 1sp unit.
 */
public abstract class DimenRes {
    public static final int dimenLarge = R.dimen.f;
    public static final int dimenSmall = R.dimen.e;
    public static final int handle_size = R.dimen.e;
}
