/*
 * Abstract ConstraintLayout base that also implements ResizableView. Subclasses must use its
 * single Context-and-AttributeSet constructor.
 */
package ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import coreview.ResizableView;

/**
 * 基础的约束布局
 */
public abstract class BaseConstraintLayout extends ConstraintLayout implements ResizableView {

    /**
     * Static, so one value shared by every instance; starts false.
     */
    public static boolean enabled = false;

    protected BaseConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
