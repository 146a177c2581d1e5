package popup;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A note bubble shown over a reader view: a rounded box with the text. showAt takes x relative
 * to the screen center. With Gravity.TOP the bubble sits above the point and its bottom edge is y
 * from the top of the screen; with Gravity.BOTTOM it sits below and its top edge is y from the
 * bottom.
 */
public class TipPopup {
    public final View anchor;
    public final PopupWindow window;

    public TipPopup(View anchor, PopupWindow window) {
        this.anchor = anchor;
        this.window = window;
    }

    public void showAt(int x, int y, int gravity) {
        int screenHeight = anchor.getRootView().getHeight();
        int edge = gravity == Gravity.BOTTOM ? Gravity.TOP : Gravity.BOTTOM;
        window.showAtLocation(anchor, Gravity.CENTER_HORIZONTAL | edge, x, screenHeight - y);
    }

    public boolean isShowing() {
        return window.isShowing();
    }

    public void dismiss() {
        window.dismiss();
    }

    public static class Builder {
        public final View anchor;
        public CharSequence text;
        public float textSize;
        public int backgroundColor = 0xFFF5E2B7;
        public float maxWidth;
        public float cornerRadius;
        public float arrowSize;
        public int gravity = Gravity.TOP;

        public Builder(View anchor) {
            this.anchor = anchor;
        }

        public Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder setTextSize(float size) {
            this.textSize = size;
            return this;
        }

        public Builder setBackgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        /** The margin kept free on each side of the screen. */
        public Builder setMaxWidth(float margin) {
            this.maxWidth = margin;
            return this;
        }

        public Builder setCornerRadius(float radius) {
            this.cornerRadius = radius;
            return this;
        }

        /** The padding around the text, room for the bubble's point. */
        public Builder setArrowSize(float size) {
            this.arrowSize = size;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public TipPopup build() {
            TextView textView = new TextView(anchor.getContext());
            textView.setText(text);
            textView.setTextColor(0xFF333333);
            if (textSize > 0) {
                textView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize);
            }
            int padding = (int) Math.max(arrowSize / 2, 16);
            textView.setPadding(padding, padding, padding, padding);
            GradientDrawable background = new GradientDrawable();
            background.setColor(backgroundColor);
            background.setCornerRadius(cornerRadius > 0 ? cornerRadius : padding);
            textView.setBackground(background);
            int screenWidth = anchor.getResources().getDisplayMetrics().widthPixels;
            textView.setMaxWidth((int) (screenWidth - 2 * maxWidth));
            PopupWindow window = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setOutsideTouchable(true);
            return new TipPopup(anchor, window);
        }
    }
}
