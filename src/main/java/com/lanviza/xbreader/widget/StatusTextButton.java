/*
 * A text variant of StatusButton: it inflates its own layout into itself, sets the label through
 * setText, shows or hides a badge, and uses the same drawable and color backgrounds to mark the
 * selected and normal states that isSelected reports.
 */
package com.lanviza.xbreader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.lanviza.xbreader.R;

public class StatusTextButton extends LinearLayout {
    public Context context;
    public TextView textView;
    public View rootView;
    public View badge;
    public int indicatorColor;

    // 1 = normal, 2 = selected
    public int state = 1;

    public StatusTextButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public final void initViews() {
        // Attaching to this makes rootView the button itself, so select and deselect restyle the
        // whole button.
        rootView = LayoutInflater.from(context).inflate(R.layout.G0, this);
        textView = rootView.findViewById(R.id.Q5);
        // Uses the same view id that StatusButton binds as its check mark.
        badge = rootView.findViewById(R.id.A1);
    }

    /** Like StatusButton.show(): shows the check mark. */
    public void showBadge() {
        badge.setVisibility(View.VISIBLE);
    }

    public void hideBadge() {
        badge.setVisibility(View.GONE);
    }

    public void select() {
        rootView.setBackground(context.getDrawable(R.drawable.w));
        state = 2;
    }

    public void deselect() {
        rootView.setBackgroundColor(context.getResources().getColor(R.color.a));
        state = 1;
    }

    public int getIndicatorColor() {
        return indicatorColor;
    }

    @Override
    public boolean isSelected() {
        return state == 2;
    }

    public void setIndicatorColor(int indicatorColor) {
        this.indicatorColor = indicatorColor;
    }

    public void setText(String s) {
        textView.setText(s);
    }
}
