package app.reader.drawer;

import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A text bubble with a rounded, coloured background, shown over a view. x is measured from the
 * horizontal centre of the screen. With Gravity.TOP the bubble sits above the anchor and its
 * bottom edge is y from the top of the screen; with Gravity.BOTTOM it sits below the anchor and
 * its top edge is y from the bottom.
 */
public class Drawer {
    public final View parent;
    public final PopupWindow window;

    public Drawer(View parent, PopupWindow window) {
        this.parent = parent;
        this.window = window;
    }

    public void show(int x, int y, int gravity) {
        int screenHeight = parent.getRootView().getHeight();
        int anchor = gravity == Gravity.BOTTOM ? Gravity.TOP : Gravity.BOTTOM;
        window.showAtLocation(parent, anchor | Gravity.CENTER_HORIZONTAL, x, screenHeight - y);
    }

    public boolean isShowing() {
        return window.isShowing();
    }

    public void dismiss() {
        window.dismiss();
    }

    public static class Builder {
        public final View parent;
        public float cornerRadius;
        public CharSequence text = "";
        public int color = 0xfff5e2b7;
        public float textSize;
        public float maxWidth;
        public int gravity = Gravity.TOP;

        public Builder(View parent) {
            this.parent = parent;
        }

        public Builder setCornerRadius(float cornerRadius) {
            this.cornerRadius = cornerRadius;
            return this;
        }

        public Builder setText(CharSequence text) {
            this.text = text == null ? "" : text;
            return this;
        }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public Builder setTextSize(float textSize) {
            this.textSize = textSize;
            return this;
        }

        public Builder setMaxWidth(float maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Drawer build() {
            TextView view = new TextView(parent.getContext());
            view.setText(text);
            view.setTextColor(0xff333333);
            if (textSize > 0) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
            if (maxWidth > 0) {
                view.setMaxWidth((int) maxWidth);
            }
            int padding = (int) (Math.max(cornerRadius, textSize / 2) + 0.5f);
            view.setPadding(padding, padding, padding, padding);
            GradientDrawable background = new GradientDrawable();
            background.setColor(color);
            background.setCornerRadius(cornerRadius);
            view.setBackground(background);
            PopupWindow window = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setOutsideTouchable(true);
            return new Drawer(parent, window);
        }
    }
}
