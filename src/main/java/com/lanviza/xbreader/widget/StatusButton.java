/*
 * A compound button view that inflates its layout into itself and keeps references to a check
 * mark, an indicator and an icon. select and deselect swap the root background between a drawable
 * and a color and record the state that isSelected reports; show and hide toggle the check mark,
 * and the setters restyle the icon and indicator.
 */
package com.lanviza.xbreader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.lanviza.xbreader.R;

public class StatusButton extends LinearLayout{
    public View checkMark;
    public Context context;
    /**
     * Because inflate is given this as parent, it returns this button, so background changes in
     * select and deselect apply to the button itself.
     */
    public View rootView;
    public View iconView;
    public View indicator;

    // 1 = normal, 2 = selected
    public int state = 1;

    public StatusButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public void hide() {
        checkMark.setVisibility(View.GONE);
    }

    public final void initViews() {
        rootView = LayoutInflater.from(context).inflate(R.layout.F0, this);
        checkMark = rootView.findViewById(R.id.A1);
        indicator = rootView.findViewById(R.id.B1);
        iconView = rootView.findViewById(R.id.s1);
    }

    public void select() {
        rootView.setBackground(context.getDrawable(R.drawable.w));
        state = 2;
    }

    public void deselect() {
        rootView.setBackgroundColor(context.getResources().getColor(R.color.a));
        state = 1;
    }

    public void show() {
        checkMark.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean isSelected() {
        return state == 2;
    }

    public void setIcon(int icon) {
        iconView.setBackgroundResource(icon);
    }

    public void setIconHeight(int iconHeight) {
        // The height is written into the existing layout params object rather than passed through
        // setLayoutParams.
        iconView.getLayoutParams().height = iconHeight;
    }

    public void setIconWidth(int iconWidth) {
        iconView.getLayoutParams().width = iconWidth;
    }

    public void setIndicatorColor(int color) {
        indicator.setBackgroundColor(color);
    }
}
