/*
 * A stepper widget: plus and minus buttons change a number shown in a disabled EditText, so only
 * the buttons can edit it. The bounds and step are stored as strings and parsed on each click, and
 * min and max must be set to parseable numbers before any click. setStep chooses between
 * whole-number and one-decimal arithmetic. The listener is told about each button change, but not
 * about setValue.
 */
package com.lanviza.xbreader.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.lanviza.xbreader.R;

import app.note.StringUtils;

import java.math.BigDecimal;

public class InputNumberView extends LinearLayout {
    public String min;
    public String max;
    public String step = "1";
    /**
     * Chosen in setStep and read by both click handlers to choose int or float parsing.
     */
    public boolean integerMode = true;

    public OnValueChangeListener onValueChangeListener;

    public EditText valueEdit;
    /**
     * Read from the styleable attribute with a default of 1. Values 1, 2 and 3 select one of three
     * layouts in initView.
     */
    public int layoutStyle;
    public Context context;

    public InputNumberView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.a, 0, 0);
        layoutStyle = a.getInt(R.styleable.a_b, 1);
        a.recycle();
        initView();
    }

    public final void initView() {
        switch (layoutStyle) {
            case 1:
                LayoutInflater.from(context).inflate(R.layout.y0, this);
                break;
            case 2:
                LayoutInflater.from(context).inflate(R.layout.z0, this);
                break;
            case 3:
                LayoutInflater.from(context).inflate(R.layout.A0, this);
                break;
        }

        findViewById(R.id.e).setOnClickListener(this::onIncreaseClick);
        findViewById(R.id.r2).setOnClickListener(this::onDecreaseClick);
        valueEdit = findViewById(R.id.T4);
        // Disabled so that typed text can't bypass the min and max clamping done in the click
        // handlers.
        valueEdit.setEnabled(false);
    }



    public final void onIncreaseClick(View view) {
        // An empty field is left unchanged and the listener is not called.
        if (StringUtils.isEmpty(valueEdit.getText())) {
            return;
        }
        if (integerMode) {
            int value = Integer.parseInt(valueEdit.getText().toString()) + Integer.parseInt(step);
            // Clamps to max. For example, value 9, step 2 and max 10 gives 11, which is clamped to
            // 10.
            if (value > Integer.parseInt(max)) value = Integer.parseInt(max);
            valueEdit.setText(value + "");
        } else {
            float value = Float.parseFloat(valueEdit.getText().toString()) + Float.parseFloat(step);
            if (value > Float.parseFloat(max)) value = Float.parseFloat(max);
            //保留一位小数,四舍五入
            BigDecimal b = new BigDecimal(value);
            // Rounds to one decimal to remove float error. For example, 2.3 + 0.5 may sum to
            // 2.8000002, which is shown as 2.8.
            float tmp = b.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
            valueEdit.setText(tmp + "");
        }
        if (onValueChangeListener != null)
            onValueChangeListener.onValueChanged(valueEdit.getText().toString());
    }

    public final void onDecreaseClick(View view) {
        if (StringUtils.isEmpty(valueEdit.getText())) {
            return;
        }
        if (integerMode) {
            int value = Integer.parseInt(valueEdit.getText().toString()) - Integer.parseInt(step);
            // Clamps to min. For example, value 1, step 2 and min 0 gives -1, which is clamped to
            // 0.
            if (value < Integer.parseInt(min)) value = Integer.parseInt(min);
            valueEdit.setText(value + "");
        } else {
            float value = Float.parseFloat(valueEdit.getText().toString()) - Float.parseFloat(step);
            if (value < Float.parseFloat(min)) value = Float.parseFloat(min);
            //保留一位小数,四舍五入
            BigDecimal b = new BigDecimal(value);
            float tmp = b.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
            valueEdit.setText(tmp + "");
        }
        if (onValueChangeListener != null)
            onValueChangeListener.onValueChanged(valueEdit.getText().toString());
    }

    public String getMax() {
        return max;
    }

    public String getMin() {
        return min;
    }

    public OnValueChangeListener getOnValueChangeListener() {
        return onValueChangeListener;
    }

    public String getStep() {
        return step;
    }

    public String getValue() {
        return valueEdit.getText() == null ? null : valueEdit.getText().toString();
    }

    public void setMax(String max) {
        this.max = max;
    }

    public void setMin(String min) {
        this.min = min;
    }

    public void setOnValueChangeListener(OnValueChangeListener onValueChangeListener) {
        this.onValueChangeListener = onValueChangeListener;
    }

    public void setStep(String step) {
        this.step = step;
        // Looks only at the first decimal of the step. Step "1" gives 10 % 10 = 0, so integer mode
        // is used. Step "0.5" gives 5, so float mode is used, and step "1.5" gives 15 % 10 = 5,
        // also float mode.
        integerMode = (int) (Float.parseFloat(step) * 10) % 10 == 0;
    }

    public void setValue(Number value) {
        // Sets the text directly, so the listener is not notified.
        valueEdit.setText(String.valueOf(value));
    }

    public interface OnValueChangeListener {
        void onValueChanged(String value);
    }
}
