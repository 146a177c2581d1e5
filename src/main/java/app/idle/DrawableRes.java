package app.idle;

import com.lanviza.xbreader.R;

/**
 * Drawables, backed by the app's R.drawable (the chapter arrows, progress and watermark handle
 * are the ones the twin screens use).
 */
public abstract class DrawableRes {
    public static final int groupCollapsed = R.drawable.k;
    public static final int groupExpanded = R.drawable.l;
    public static final int ic_close = R.drawable.ic_close;
    public static final int ic_color = R.drawable.ic_color;
    public static final int ic_pen = R.drawable.ic_pen;
    public static final int ic_redo = R.drawable.ic_redo;
    public static final int ic_undo = R.drawable.ic_undo;
    public static final int ic_watermark_handle = R.drawable.n;
    public static final int progress = R.drawable.r;
}
