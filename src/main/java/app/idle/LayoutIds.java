/*
 * Re-exports layout resource ids from the app's generated R as constants in this package. Each
 * value is simply the generated int, fixed when the app is built.
 */
package app.idle;

import com.lanviza.xbreader.R;

/**
 * Layouts, backed by the app's R.layout.
 */
public abstract class LayoutIds {
    public static final int ACTIVITY_INK_SCREEN_SETTING = R.layout.ACTIVITY_INK_SCREEN_SETTING;
    public static final int activity_page_adjust = R.layout.activity_page_adjust;
    public static final int activity_sketch_test = R.layout.activity_sketch_test;
    /**
     * annotationStylePanel and annotation_style_panel refer to two distinct layout resources, not
     * to one resource under two names.
     */
    public static final int annotationStylePanel = R.layout.annotationStylePanel;
    public static final int annotation_style_panel = R.layout.annotation_style_panel;
    public static final int chapterChildItem = R.layout.chapterChildItem;
    public static final int chapterGroupItem = R.layout.chapterGroupItem;
    public static final int d0 = R.layout.d0;
    public static final int fragment_crop_page = R.layout.fragment_crop_page;
    public static final int fragment_notifications = R.layout.fragment_notifications;
    public static final int fragment_watermark = R.layout.fragment_watermark;
    public static final int navigationBar = R.layout.navigationBar;
    public static final int popup_brush = R.layout.popup_brush;
    public static final int view_sketch = R.layout.view_sketch;
}
