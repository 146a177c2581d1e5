/*
 * Builds a text-selection toolbar from an inflated layout and turns clicks on its buttons and
 * color swatches into calls on every registered Listener. createView must run before any method
 * that touches views, because it fills in the view fields and sets this object as their click
 * handler. The four style buttons (underline, wavy line, highlight, thought) act as one group:
 * choosing one deselects the others, loads that style's saved color from ConfigPreferences, marks
 * the matching swatch and notifies listeners. applyColor writes the picked color back under the
 * selected style's preference key, so the next selection of that style starts from it.
 * onSelectionChanged drives the same state from an existing Annotation.
 */
package highlight;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.widget.StatusTextButton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.render.Annotation;
import app.storage.ConfigPreferences;

// 注意其是实现为View.OnClickListener的, 即这个类的接口的实现也是一个可点击的事件监听者
public class HighlightPanel implements View.OnClickListener {

    /**
     * Each event is delivered to every registered listener in the order the listeners were added;
     * color callbacks carry the int color taken from the colors table, from preferences or from an
     * annotation.
     */
    public interface Listener {
        void onTranslate();

        void onClose();

        void onCopy();

        void onSearch();

        void onDictionary();

        void onNote();

        void onUnderlineColor(int color);

        void onWavyLineColor(int color);

        void onHighlightColor(int color);

        void onThoughtColor(int color);

        void onDelete();
    }

    public Context context;
    public View translateButton;//翻译按钮
    public StatusTextButton underlineButton;
    public StatusTextButton waveLineButton;
    public StatusTextButton highlightButton;
    /**
     * Stands for the line styles as a group: it is selected while a line style is in use and
     * deselected whenever the thought style is chosen, together with hiding colorBar.
     */
    public StatusTextButton lineButton;
    public StatusTextButton thoughtButton; // 想法按钮
    /**
     * Shown for the line styles and hidden for the thought style.
     */
    public View colorBar;
    /**
     * Set to INVISIBLE by createView and made visible once a style is chosen; showColorPanel and
     * showDefaultPanel also reorder it against its sibling in rootView.
     */
    public View colorPanel;
    /**
     * Parallel to colors: swatches[i] applies colors[i], so both arrays must keep the same length
     * and order.
     */
    public View[] swatches;
    public int[] colors;
    /**
     * Hidden whenever an already selected style button is clicked again.
     */
    public View clearView;
    public View searchButton;
    public View dictionaryButton;      // 词典按钮
    public View noteButton;          //笔记按钮
    public View copyButton;
    public View closeButton;
    /**
     * Raw list of Listener objects that is cast back on every dispatch, so anything else added
     * here would throw ClassCastException on the next event.
     */
    public List listeners;
    public int layoutRes;
    /**
     * Set by createView; swapTopViews and the show methods treat it as a ViewGroup and reorder its
     * first two children.
     */
    public View rootView;
    /**
     * Stored by setOrigin and returned by the getters; nothing else in this class reads it.
     */
    public int originY;
    public int originX;

    /**
     * @param layoutRes for customize
     */
    public HighlightPanel(Context context, int layoutRes) {
        // Swatch colors as int color values; the first one is also the fallback used by every
        // preference lookup in onClick, and the last is Color.BLACK.
        this.colors = new int[]{-47872, -12490271, -12799119, -23296, Color.BLACK};
        // The default layout is replaced by the constructor argument below, so the caller always
        // decides which layout is inflated.
        this.layoutRes = R.layout.K0;
        this.listeners = new ArrayList();
        // Sized to match colors; createView fills all five slots.
        this.swatches = new View[5];
        this.context = context;
        this.layoutRes = layoutRes;
    }

    /**
     * No duplicate check: adding the same listener twice delivers every event to it twice.
     */
    public void addListener(Listener listener) {
        this.listeners.add(listener);
    }

    /**
     * Inflates with no parent, so the caller must attach the returned view itself; calling it
     * again replaces rootView and all view fields with the new views.
     */
    public View createView() {
        View rootView = LayoutInflater.from(context).inflate(layoutRes, null);
        this.rootView = rootView;
        this.swatches[0] = rootView.findViewById(R.id.K3);
        this.swatches[1] = rootView.findViewById(R.id.L3);
        this.swatches[2] = rootView.findViewById(R.id.M3);
        this.swatches[3] = rootView.findViewById(R.id.N3);
        this.swatches[4] = rootView.findViewById(R.id.O3);

        // These ids must resolve to StatusTextButton views; the assignment casts the result of
        // findViewById, so any other view type throws ClassCastException here.
        this.underlineButton = rootView.findViewById(R.id.k2);
        this.waveLineButton = rootView.findViewById(R.id.l2);
        this.highlightButton = rootView.findViewById(R.id.d2);
        this.thoughtButton = rootView.findViewById(R.id.j2);

        this.searchButton = rootView.findViewById(R.id.c2);
        this.copyButton = rootView.findViewById(R.id.b2);
        this.closeButton = rootView.findViewById(R.id.a2);
        this.colorPanel = rootView.findViewById(R.id.n0);
        this.clearView = rootView.findViewById(R.id.q2);
        this.translateButton = rootView.findViewById(R.id.g2);

        this.underlineButton.setText("下划线");
        this.waveLineButton.setText("波浪线");
        this.highlightButton.setText("高亮");
        this.thoughtButton.setText("想法");

        this.underlineButton.setOnClickListener(this);
        this.waveLineButton.setOnClickListener(this);
        this.highlightButton.setOnClickListener(this);
        this.searchButton.setOnClickListener(this);
        this.copyButton.setOnClickListener(this);
        this.closeButton.setOnClickListener(this);
        this.thoughtButton.setOnClickListener(this);

        // 词典按钮实现对其的监听
        this.dictionaryButton = rootView.findViewById(R.id.h2);
        this.dictionaryButton.setOnClickListener(this);
        this.translateButton.setOnClickListener(this);
        //笔记按钮实现监听
        this.noteButton = rootView.findViewById(R.id.i2);
        this.noteButton.setOnClickListener(this);

        this.lineButton = rootView.findViewById(R.id.e2);
        this.lineButton.setOnClickListener(this);
        this.lineButton.setText("划线");
        this.colorBar = rootView.findViewById(R.id.f2);
        // INVISIBLE keeps the panel's space in the layout while hiding it until a style is chosen.
        this.colorPanel.setVisibility(View.INVISIBLE);
        View[] swatchViews = this.swatches;
        int count = swatchViews.length;

        // Each swatch gets a lambda rather than this, so swatch clicks never reach onClick and go
        // through onSwatchClick instead.
        for (int index = 0; index < count; ++index) {
            View swatch = swatchViews[index];
            // 色块点击由onSwatchClick处理
            swatch.setOnClickListener((view) -> {
                this.onSwatchClick(view);
            });
        }

        return rootView;
    }

    public int getOriginX() {
        return this.originX;
    }

    public int getOriginY() {
        return this.originY;
    }

    /**
     * GONE also removes the button's space from the layout.
     */
    public void hideTranslateButton() {
        this.translateButton.setVisibility(View.GONE);
    }

    // 色块点击回调, 应用被点击色块对应的颜色
    private void onSwatchClick(View view) {
        // Finds the clicked view's index by identity and applies the color at that index; a view
        // that is not in swatches changes nothing.
        int i = 0;
        while (true) {
            if (i >= this.swatches.length) {
                return;
            }

            if (view == this.swatches[i]) {
                this.applyColor(this.colors[i]);
            }
            ++i;
        }
    }

    /**
     * Shows the indicator of each swatch whose color equals color and hides the others. For a
     * match, it uses the first selected button in the order highlight, underline, wavy, thought:
     * it sets that button's indicator, saves the color under the button's key and notifies
     * listeners. Example: color -12490271 matches index 1, so only swatch 1 shows its mark. A
     * color that is not in colors hides every mark and triggers no save or callback.
     */
    private void applyColor(int color) {
        for (int i = 0; i < this.swatches.length; ++i) {
            ViewGroup swatch = (ViewGroup) this.swatches[i];
            // 每个色块内嵌两层ViewGroup
            ViewGroup outer = (ViewGroup) swatch.getChildAt(0);
            ViewGroup inner = (ViewGroup) outer.getChildAt(0);
            View indicator = inner.getChildAt(0);
            if (color == this.colors[i]) {
                indicator.setVisibility(View.VISIBLE);
                // If no style button is selected, the swatch mark still updates but nothing is
                // saved or sent.
                if (this.highlightButton.isSelected()) {
                    this.highlightButton.setIndicatorColor(this.colors[i]);

                    // save picked color
                    ConfigPreferences.putNumberPreference("HIGHLIGHT_COLOR", this.colors[i]);

                    Iterator iterator = this.listeners.iterator();
                    while (iterator.hasNext()) {
                        HighlightPanel.Listener listener = (HighlightPanel.Listener) iterator.next();
                        listener.onHighlightColor(this.colors[i]);
                    }
                } else if (this.underlineButton.isSelected()) {
                    this.underlineButton.setIndicatorColor(this.colors[i]);

                    // save picked color
                    ConfigPreferences.putNumberPreference("UNDER_LINE_COLOR", this.colors[i]);

                    Iterator iterator = this.listeners.iterator();
                    while (iterator.hasNext()) {
                        HighlightPanel.Listener listener = (HighlightPanel.Listener) iterator.next();
                        listener.onUnderlineColor(this.colors[i]);
                    }
                } else if (this.waveLineButton.isSelected()) {
                    this.waveLineButton.setIndicatorColor(this.colors[i]);
                    // save picked color
                    ConfigPreferences.putNumberPreference("WAVY_LINE_COLOR", this.colors[i]);

                    Iterator iterator = this.listeners.iterator();
                    while (iterator.hasNext()) {
                        HighlightPanel.Listener listener = (HighlightPanel.Listener) iterator.next();
                        listener.onWavyLineColor(this.colors[i]);
                    }
                } else if (this.thoughtButton.isSelected()) {
                    this.thoughtButton.setIndicatorColor(this.colors[i]);

                    // save picked color
                    ConfigPreferences.putNumberPreference("THOUGHT_COLOR", this.colors[i]);

                    Iterator iterator = this.listeners.iterator();
                    while (iterator.hasNext()) {
                        HighlightPanel.Listener listener = (HighlightPanel.Listener) iterator.next();
                        listener.onThoughtColor(this.colors[i]);
                    }
                }
            } else {
                indicator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * If colorPanel is the root's first child, swaps it to second place; otherwise does nothing,
     * so repeated calls are harmless.
     */
    public void showColorPanel() {
        ViewGroup group = (ViewGroup) this.rootView;

        if (group.getChildAt(0) == this.colorPanel) {
            this.swapTopViews();
        }

    }

    /**
     * If colorPanel is not the first child, swaps the first two children; with colorPanel second,
     * that brings it to the front.
     */
    public void showDefaultPanel() {
        ViewGroup group = (ViewGroup) this.rootView;

        if (group.getChildAt(0) != this.colorPanel) {
            this.swapTopViews();
        }

    }

    /**
     * Same indicator update as applyColor, but it never saves a preference or notifies listeners;
     * used when an already selected style is clicked again.
     */
    private void restoreColor(int color) {

        for (int i = 0; i < this.swatches.length; ++i) {
            ViewGroup swatch = (ViewGroup) this.swatches[i];
            ViewGroup outer = (ViewGroup) swatch.getChildAt(0);
            ViewGroup inner = (ViewGroup) outer.getChildAt(0);
            View indicator = inner.getChildAt(0);

            if (color == this.colors[i]) {
                indicator.setVisibility(View.VISIBLE);
            } else {
                indicator.setVisibility(View.GONE);
            }
        }
    }

    // 根据选中的标注同步按钮和色板状态
    public void onSelectionChanged(Annotation annotation) {

        // A null annotation leaves the panel unchanged.
        if (annotation == null) {
            return;
        }
        // Type codes map as 1 to underline, 2 to wavy line, 4 to highlight and 3 to thought; any
        // other type changes nothing. The color comes from the annotation, not from preferences.
        if (annotation.getType() == 1) {
            if (this.waveLineButton.isSelected()) {
                this.waveLineButton.deselect();
            }

            if (this.thoughtButton.isSelected()) {
                this.thoughtButton.deselect();
            }

            if (this.highlightButton.isSelected()) {
                this.highlightButton.deselect();
            }

            // The button is selected before applyColor runs, so applyColor's selected-button check
            // saves the annotation's color under the underline key and sends onUnderlineColor. If
            // underline was already selected, only the deselection of the other buttons above
            // takes effect.
            if (!this.underlineButton.isSelected()) {
                int color = annotation.getColor();
                this.underlineButton.select();
                this.underlineButton.setIndicatorColor(color);
                this.lineButton.select();
                this.colorBar.setVisibility(View.VISIBLE);
                this.colorPanel.setVisibility(View.VISIBLE);
                this.applyColor(color);
            }
        } else if (annotation.getType() == 2) {
            if (this.underlineButton.isSelected()) {
                this.underlineButton.deselect();
            }

            if (this.highlightButton.isSelected()) {
                this.highlightButton.deselect();
            }

            if (this.thoughtButton.isSelected()) {
                this.thoughtButton.deselect();
            }

            if (!this.waveLineButton.isSelected()) {
                this.waveLineButton.select();
                int color = annotation.getColor();
                this.waveLineButton.setIndicatorColor(color);
                this.lineButton.select();
                this.colorBar.setVisibility(View.VISIBLE);
                this.colorPanel.setVisibility(View.VISIBLE);
                this.applyColor(color);
            }
        } else if (annotation.getType() == 4) {
            if (this.underlineButton.isSelected()) {
                this.underlineButton.deselect();
            }

            if (this.waveLineButton.isSelected()) {
                this.waveLineButton.deselect();
            }

            if (this.thoughtButton.isSelected()) {
                this.thoughtButton.deselect();
            }

            if (!this.highlightButton.isSelected()) {
                this.highlightButton.select();
                int color = annotation.getColor();
                this.highlightButton.setIndicatorColor(color);
                this.lineButton.select();
                this.colorBar.setVisibility(View.VISIBLE);
                this.colorPanel.setVisibility(View.VISIBLE);
                this.applyColor(color);
            }
        } else if (annotation.getType() == 3) {
            if (this.underlineButton.isSelected()) {
                this.underlineButton.deselect();
            }

            if (this.waveLineButton.isSelected()) {
                this.waveLineButton.deselect();
            }

            if (this.highlightButton.isSelected()) {
                this.highlightButton.deselect();
            }

            // Thought annotations deselect lineButton and hide colorBar but still show colorPanel,
            // the same layout that clicking the thought button produces.
            if (!this.thoughtButton.isSelected()) {
                this.thoughtButton.select();
                int color = annotation.getColor();
                this.thoughtButton.setIndicatorColor(color);
                this.lineButton.deselect();
                this.applyColor(color);
                this.colorBar.setVisibility(View.GONE);
                this.colorPanel.setVisibility(View.VISIBLE);
            }
        }
    }


    public void setOrigin(int x, int y) {
        this.originX = x;
        this.originY = y;
    }


    /**
     * Removes index 1 before index 0 so the second index is still valid, then adds them back in
     * reverse order; for example, children [A, B] become [B, A]. With a non-ViewGroup root or
     * fewer than two children it does nothing.
     */
    private void swapTopViews() {
        View root = this.rootView;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            if (group.getChildCount() >= 2) {
                View first = group.getChildAt(0);
                View second = group.getChildAt(1);
                group.removeViewAt(1);
                group.removeViewAt(0);
                group.addView(second, 0);
                group.addView(first, 1);
            }
        }
    }

    // 各按钮的点击回调
    @Override
    public void onClick(View view) {

        // Matches the clicked view by identity. A style button deselects its three siblings;
        // clicking an already selected style only redraws the swatch marks from that button's
        // indicator color. The action buttons just forward the click to every listener.
        Iterator iterator;

        if (view == this.highlightButton) {

            if (this.underlineButton.isSelected()) {
                this.underlineButton.deselect();
            }
            if (this.waveLineButton.isSelected()) {
                this.waveLineButton.deselect();
            }
            if (this.thoughtButton.isSelected()) {
                this.thoughtButton.deselect();
            }

            // On a first click the saved color, or -47872 when none is saved, goes through
            // applyColor, which saves it and notifies onHighlightColor because the button is
            // already selected. When that color is one of colors, listeners therefore receive
            // onHighlightColor from applyColor and again from the loop below.
            if (!this.highlightButton.isSelected()) {
                this.highlightButton.select();
                int color = ConfigPreferences.getIntPreferenceOrDefault("HIGHLIGHT_COLOR", -47872);
                this.highlightButton.setIndicatorColor(color);
                this.applyColor(color);
                iterator = this.listeners.iterator();
                while (iterator.hasNext()) {
                    HighlightPanel.Listener listener = (HighlightPanel.Listener) iterator.next();
                    listener.onHighlightColor(color);
                }
            } else {
                // A second click on the selected style saves nothing and notifies no one; it hides
                // clearView and restores the swatch mark.
                this.clearView.setVisibility(View.GONE);
                this.restoreColor(this.highlightButton.getIndicatorColor());
            }
            this.colorPanel.setVisibility(View.VISIBLE);

        } else if (view == this.underlineButton) {

            if (this.waveLineButton.isSelected()) {
                this.waveLineButton.deselect();
            }
            if (this.highlightButton.isSelected()) {
                this.highlightButton.deselect();
            }
            if (this.thoughtButton.isSelected()) {
                this.thoughtButton.deselect();
            }

            // Same flow as highlight under the UNDER_LINE_COLOR key; select runs before applyColor
            // so that the save and the callback go to underline.
            if (!this.underlineButton.isSelected()) {
                int color = ConfigPreferences.getIntPreferenceOrDefault("UNDER_LINE_COLOR", -47872);
                this.underlineButton.select();
                this.underlineButton.setIndicatorColor(color);
                this.applyColor(color);
                iterator = this.listeners.iterator();
                while (iterator.hasNext()) {
                    HighlightPanel.Listener listener = (HighlightPanel.Listener) iterator.next();
                    listener.onUnderlineColor(color);
                }
            } else {
                this.clearView.setVisibility(View.GONE);
                this.restoreColor(this.underlineButton.getIndicatorColor());
            }
            this.colorPanel.setVisibility(View.VISIBLE);

        } else if (view == this.waveLineButton) {

            if (this.underlineButton.isSelected()) {
                this.underlineButton.deselect();
            }
            if (this.highlightButton.isSelected()) {
                this.highlightButton.deselect();
            }
            if (this.thoughtButton.isSelected()) {
                this.thoughtButton.deselect();
            }

            // Same flow under the WAVY_LINE_COLOR key; the button is selected before applyColor
            // for the same reason.
            if (!this.waveLineButton.isSelected()) {
                this.waveLineButton.select();
                int color = ConfigPreferences.getIntPreferenceOrDefault("WAVY_LINE_COLOR", -47872);
                this.applyColor(color);
                this.waveLineButton.setIndicatorColor(color);
                iterator = this.listeners.iterator();
                while (iterator.hasNext()) {
                    HighlightPanel.Listener listener = (HighlightPanel.Listener) iterator.next();
                    listener.onWavyLineColor(color);
                }
            } else {
                this.clearView.setVisibility(View.GONE);
                this.restoreColor(this.waveLineButton.getIndicatorColor());
            }
            this.colorPanel.setVisibility(View.VISIBLE);

        } else if (view == this.thoughtButton) {

            if (this.waveLineButton.isSelected()) {
                this.waveLineButton.deselect();
            }
            if (this.underlineButton.isSelected()) {
                this.underlineButton.deselect();
            }
            if (this.highlightButton.isSelected()) {
                this.highlightButton.deselect();
            }

            // Runs on every thought click, whether or not it was already selected, so the line
            // color bar never stays visible next to the thought style.
            this.colorBar.setVisibility(View.GONE);
            this.lineButton.deselect();

            // The first-click branch leaves colorPanel's visibility as it is; only the
            // second-click branch sets it to visible.
            if (!this.thoughtButton.isSelected()) {

                this.thoughtButton.select();
                int color = ConfigPreferences.getIntPreferenceOrDefault("THOUGHT_COLOR", -47872);
                this.applyColor(color);
                this.thoughtButton.setIndicatorColor(color);
                iterator = this.listeners.iterator();
                while (iterator.hasNext()) {
                    HighlightPanel.Listener listener = (HighlightPanel.Listener) iterator.next();
                    listener.onThoughtColor(color);
                }
            } else {
                this.clearView.setVisibility(View.GONE);
                this.colorPanel.setVisibility(View.VISIBLE);
                this.restoreColor(this.thoughtButton.getIndicatorColor());
            }

        } else if (view == this.closeButton) {

            iterator = this.listeners.iterator();
            while (iterator.hasNext()) {
                HighlightPanel.Listener listener = (HighlightPanel.Listener) iterator.next();
                listener.onClose();
            }
        } else if (view == this.searchButton) {

            iterator = this.listeners.iterator();
            while (iterator.hasNext()) {
                HighlightPanel.Listener listener = (HighlightPanel.Listener) iterator.next();
                listener.onSearch();
            }
        } else if (view == this.copyButton) {

            iterator = this.listeners.iterator();
            while (iterator.hasNext()) {
                HighlightPanel.Listener listener = (HighlightPanel.Listener) iterator.next();
                listener.onCopy();
            }
        } else if (view == this.dictionaryButton) {

            iterator = this.listeners.iterator();
            while (iterator.hasNext()) {
                HighlightPanel.Listener listener = (HighlightPanel.Listener) iterator.next();
                listener.onDictionary();
            }
        } else if (view == this.translateButton) {

            iterator = this.listeners.iterator();
            while (iterator.hasNext()) {
                HighlightPanel.Listener listener = (HighlightPanel.Listener) iterator.next();
                listener.onTranslate();
            }
        } else if (view == this.lineButton) {

            // A click on the already selected line button is ignored.
            if (this.lineButton.isSelected()) {
                return;
            }

            this.colorPanel.setVisibility(View.VISIBLE);
            this.lineButton.select();
            this.colorBar.setVisibility(View.VISIBLE);

            // Reapplies the saved color of the line style that is still selected, checking
            // highlight first and then wavy line, and falls back to underline when neither is
            // selected.
            if (this.highlightButton.isSelected()) {
                this.highlightButton.select();
                int color = ConfigPreferences.getIntPreferenceOrDefault("HIGHLIGHT_COLOR", -47872);
                this.highlightButton.setIndicatorColor(color);
                this.applyColor(color);
                iterator = this.listeners.iterator();

                while (iterator.hasNext()) {
                    HighlightPanel.Listener listener = (HighlightPanel.Listener) iterator.next();
                    listener.onHighlightColor(color);
                }
            } else if (this.waveLineButton.isSelected()) {
                this.waveLineButton.select();
                int color = ConfigPreferences.getIntPreferenceOrDefault("WAVY_LINE_COLOR", -47872);
                this.applyColor(color);
                this.waveLineButton.setIndicatorColor(color);
                iterator = this.listeners.iterator();

                while (iterator.hasNext()) {
                    HighlightPanel.Listener listener = (HighlightPanel.Listener) iterator.next();
                    listener.onWavyLineColor(color);
                }
            } else {
                int color = ConfigPreferences.getIntPreferenceOrDefault("UNDER_LINE_COLOR", -47872);
                this.applyColor(color);
                this.underlineButton.select();
                this.underlineButton.setIndicatorColor(color);
                iterator = this.listeners.iterator();

                while (iterator.hasNext()) {
                    HighlightPanel.Listener listener = (HighlightPanel.Listener) iterator.next();
                    listener.onUnderlineColor(color);
                }
            }

        }
        //笔记按钮实现监听
        else if (view == this.noteButton) {

            // Forwards the note action to every listener; note editing itself happens in the
            // listeners.
            iterator = this.listeners.iterator();
            while (iterator.hasNext()) {
                HighlightPanel.Listener listener = (HighlightPanel.Listener) iterator.next();
                listener.onNote();
            }
        }
    }
}
