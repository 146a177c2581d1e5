package ui.widget;

import androidx.constraintlayout.widget.ConstraintLayout;

import coreview.ResizableView;

/**
 * 基础的约束布局
 */
public abstract class BaseConstraintLayout extends ConstraintLayout implements ResizableView {

    public static boolean enabled = false;

    protected BaseConstraintLayout() {
        super(null,null);
    }
}
