/*
 * Builds and drives a popup panel for picking an annotation mark style (underline, wavy line or
 * idea) and one of five colours, and reports each choice to registered StyleListener objects.
 * createView must run first: it inflates the layout, looks up every button and swatch, and wires
 * the click handlers, and the other methods dereference those fields. The three style buttons act
 * as a mutually exclusive group. Their selection state lives on the buttons themselves and decides
 * which preference key and listener callback a swatch pick goes to. updateState drives the same
 * buttons from an existing style without saving anything or notifying listeners.
 */
package app.format;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.base.PrefsUtils;
import app.idle.IdRes;
import app.idle.LayoutIds;
import app.reader.AnnotationStyle;

import com.lanviza.xbreader.widget.StatusTextButton;

import java.util.ArrayList;
import java.util.List;

public class AnnotationStylePanel implements View.OnClickListener {
    public Context context;
    public StatusTextButton underlineButton;
    public StatusTextButton waveButton;
    public StatusTextButton ideaButton;
    public View saveButton;
    public View previousButton;
    public View clearButton;
    public View nextButton;
    public View detailButton;
    public View resetButton;
    public View detailPanel;
    public View colorPanel;
    /**
     * Swatch colours by position: colors[i] belongs to colorViews[i] as filled in createView, so
     * both arrays must keep the same length and order. colors[0] also equals the default onClick
     * uses when no colour has been stored yet.
     */
    public int[] colors = {0xFFFF4500, 0xFF4169E1, 0xFF3CB371, 0xFFFFA500, 0xFF000000};
    public View[] colorViews = new View[5];
    /**
     * Written by setOffset and read back by the two getters; nothing else in this class uses them.
     */
    public int offsetX, offsetY;
    /**
     * Layout that createView inflates. The two-argument constructor replaces it, so a custom
     * layout must still contain every id looked up there, or the later setOnClickListener calls
     * throw NullPointerException.
     */
    public int layoutId = LayoutIds.annotationStylePanel;
    /**
     * Raw list that addListener fills with StyleListener instances only, which is what makes the
     * casts in the dispatch loops hold. Listeners are called in registration order, and duplicates
     * are not filtered, so a listener added twice gets every callback twice.
     */
    public List listeners = new ArrayList();

    public AnnotationStylePanel(Context context) {
        this.context = context;
    }

    public void addListener(StyleListener listener) {
        listeners.add(listener);
    }

    /**
     * Handler for the detail button only: hides the detail panel and shows the colour panel. The
     * clicked view itself is ignored.
     */
    private void onDetailClick(View view) {
        detailPanel.setVisibility(View.GONE);
        colorPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Maps a tapped swatch back to its colour by identity against colorViews, then applies it
     * through selectColor; a view not in the array does nothing.
     */
    private void onColorClick(View view) {
        for (int i = 0; i < colorViews.length; i++) {
            if (view == colorViews[i]) {
                selectColor(colors[i]);
            }
        }
    }

    public AnnotationStylePanel(Context context, int layoutId) {
        this.context = context;
        this.layoutId = layoutId;
    }

    /**
     * Inflates with a null parent, so the caller must attach the returned view itself, and the
     * root's layout params from the XML are not applied here. Every later method relies on the
     * fields set in this call.
     */
    public View createView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(layoutId, null);
        colorViews[0] = rootView.findViewById(IdRes.colorOrangeRed);
        colorViews[1] = rootView.findViewById(IdRes.colorRoyalBlue);
        colorViews[2] = rootView.findViewById(IdRes.colorSeaGreen);
        colorViews[3] = rootView.findViewById(IdRes.colorOrange);
        colorViews[4] = rootView.findViewById(IdRes.colorBlack);
        underlineButton = rootView.findViewById(IdRes.underlineButton);
        waveButton = rootView.findViewById(IdRes.waveButton);
        ideaButton = rootView.findViewById(IdRes.ideaButton);
        saveButton = rootView.findViewById(IdRes.saveButton);
        previousButton = rootView.findViewById(IdRes.previousButton);
        clearButton = rootView.findViewById(IdRes.clearButton);
        detailPanel = rootView.findViewById(IdRes.detailPanel);
        detailButton = rootView.findViewById(IdRes.detailButton);
        colorPanel = rootView.findViewById(IdRes.colorPanel);
        // The detail button gets its own lambda instead of this, so onClick never receives it.
        detailButton.setOnClickListener((view) -> onDetailClick(view));
        resetButton = rootView.findViewById(IdRes.resetButton);
        // Button labels are set here in code, overriding whatever text the layout gives these
        // buttons.
        underlineButton.setText("下划线");
        waveButton.setText("波浪线");
        ideaButton.setText("想法");
        underlineButton.setOnClickListener(this);
        waveButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        ideaButton.setOnClickListener(this);
        nextButton = rootView.findViewById(IdRes.nextButton);
        nextButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        // Every swatch routes through onColorClick; a swatch id missing from the layout leaves a
        // null entry and this loop throws.
        for (View view : colorViews) {
            view.setOnClickListener((v) -> onColorClick(v));
        }
        return rootView;
    }

    /**
     * Shows the badge only on the swatch whose colour equals color. It then gives that colour to
     * whichever style button is selected: it sets the button's indicator, saves the colour under
     * that style's preference key and notifies listeners. Example: 0xFF4169E1 with the wave button
     * selected badges colorViews[1], stores WAVY_LINE_COLOR and calls setWavyColor on each
     * listener. A colour not in colors hides every badge and changes nothing else. With no style
     * selected, only the badges and panels change.
     */
    public final void selectColor(int color) {
        for (int i = 0; i < colorViews.length; i++) {
            // The badge is found purely by position, as the first child of the first child of the
            // swatch's first child. The swatch layout must keep that nesting of ViewGroups, or
            // these casts throw ClassCastException.
            ViewGroup temp = (ViewGroup) colorViews[i];
            ViewGroup temp1 = (ViewGroup) temp.getChildAt(0);
            ViewGroup temp2 = (ViewGroup) temp1.getChildAt(0);
            View badgeView = temp2.getChildAt(0);
            if (color == colors[i]) {
                badgeView.setVisibility(View.VISIBLE);
                // Only the first selected button in this order gets the colour; onClick and
                // updateState deselect the other two, so normally at most one is selected.
                if (underlineButton.isSelected()) {
                    underlineButton.setIndicatorColor(colors[i]);
                    PrefsUtils.putNumber("UNDER_LINE_COLOR", colors[i]);
                    for (StyleListener listener : (List<StyleListener>) listeners) {
                        listener.setUnderlineColor(colors[i]);
                    }
                } else if (waveButton.isSelected()) {
                    waveButton.setIndicatorColor(colors[i]);
                    PrefsUtils.putNumber("WAVY_LINE_COLOR", colors[i]);
                    for (StyleListener listener : (List<StyleListener>) listeners) {
                        listener.setWavyColor(colors[i]);
                    }
                } else if (ideaButton.isSelected()) {
                    ideaButton.setIndicatorColor(colors[i]);
                    PrefsUtils.putNumber("THOUGHT_COLOR", colors[i]);
                    for (StyleListener listener : (List<StyleListener>) listeners) {
                        listener.setIdeaColor(colors[i]);
                    }
                }
                detailPanel.setVisibility(View.GONE);
                colorPanel.setVisibility(View.VISIBLE);
            } else {
                badgeView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same badge update as selectColor, but it does not touch buttons, preferences, listeners or
     * panels. onClick uses it to mark the current colour when a selected style is tapped again.
     */
    public final void highlightColor(int color) {
        for (int i = 0; i < colorViews.length; i++) {
            ViewGroup temp = (ViewGroup) colorViews[i];
            ViewGroup temp1 = (ViewGroup) temp.getChildAt(0);
            ViewGroup temp2 = (ViewGroup) temp1.getChildAt(0);
            View badgeView = temp2.getChildAt(0);
            if (color == colors[i]) {
                badgeView.setVisibility(View.VISIBLE);
            } else {
                badgeView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Selects the style button matching style.getLineWidth(): 1 gives underline, 2 gives wavy and
     * 3 gives idea. Any other width, or a null style, changes nothing. The other two buttons are
     * deselected and their badges hidden. The style's colour is applied only when the target
     * button was not already selected, and neither preferences nor listeners are touched, so this
     * mirrors an existing annotation without reporting a change.
     */
    public void updateState(AnnotationStyle style) {
        if (style == null) {
            return;
        }
        if (style.getLineWidth() == 1) {
            if (waveButton.isSelected()) {
                waveButton.deselect();
                waveButton.hideBadge();
            }
            if (ideaButton.isSelected()) {
                ideaButton.deselect();
                ideaButton.hideBadge();
            }
            if (!underlineButton.isSelected()) {
                int color = style.getColor();
                underlineButton.select();
                underlineButton.showBadge();
                underlineButton.setIndicatorColor(color);
            }
        } else if (style.getLineWidth() == 2) {
            if (underlineButton.isSelected()) {
                underlineButton.deselect();
                underlineButton.hideBadge();
            }
            if (ideaButton.isSelected()) {
                ideaButton.deselect();
                ideaButton.hideBadge();
            }
            if (!waveButton.isSelected()) {
                waveButton.select();
                waveButton.showBadge();
                int color = style.getColor();
                waveButton.setIndicatorColor(color);
            }
        } else if (style.getLineWidth() == 3) {
            if (underlineButton.isSelected()) {
                underlineButton.deselect();
                underlineButton.hideBadge();
            }
            if (waveButton.isSelected()) {
                waveButton.deselect();
                waveButton.hideBadge();
            }
            if (!ideaButton.isSelected()) {
                ideaButton.select();
                ideaButton.showBadge();
                int color = style.getColor();
                ideaButton.setIndicatorColor(color);
            }
        }
    }

    /**
     * Stores left as offsetX and right as offsetY.
     */
    public void setOffset(int left, int right) {
        this.offsetX = left;
        this.offsetY = right;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    @Override
    public void onClick(View view) {
        if (view == underlineButton) {
            if (waveButton.isSelected()) {
                waveButton.deselect();
                waveButton.hideBadge();
            }
            if (ideaButton.isSelected()) {
                ideaButton.deselect();
                ideaButton.hideBadge();
            }
            if (!underlineButton.isSelected()) {
                // A first tap restores the stored colour for this style, with 0xFFFF4500 used when
                // nothing is stored, and announces it, so the indicator and listeners agree before
                // any swatch is picked.
                int color = PrefsUtils.getIntOrDefault("UNDER_LINE_COLOR", 0xFFFF4500);
                underlineButton.select();
                underlineButton.showBadge();
                underlineButton.setIndicatorColor(color);
                for (StyleListener listener : (List<StyleListener>) listeners) {
                    listener.setUnderlineColor(color);
                }
            } else {
                colorPanel.setVisibility(View.GONE);
                detailPanel.setVisibility(View.VISIBLE);
                // Second tap on the active style: the badge reflects the indicator colour, which
                // selectColor and the first tap keep in step with what listeners last received.
                highlightColor(underlineButton.getIndicatorColor());
            }
        } else if (view == waveButton) {
            if (underlineButton.isSelected()) {
                underlineButton.deselect();
                underlineButton.hideBadge();
            }
            if (ideaButton.isSelected()) {
                ideaButton.deselect();
                ideaButton.hideBadge();
            }
            if (!waveButton.isSelected()) {
                waveButton.select();
                waveButton.showBadge();
                int color = PrefsUtils.getIntOrDefault("WAVY_LINE_COLOR", 0xFFFF4500);
                waveButton.setIndicatorColor(color);
                for (StyleListener listener : (List<StyleListener>) listeners) {
                    listener.setWavyColor(color);
                }
            } else {
                colorPanel.setVisibility(View.GONE);
                detailPanel.setVisibility(View.VISIBLE);
                highlightColor(waveButton.getIndicatorColor());
            }
        } else if (view == ideaButton) {
            if (waveButton.isSelected()) {
                waveButton.deselect();
                waveButton.hideBadge();
            }
            if (underlineButton.isSelected()) {
                underlineButton.deselect();
                underlineButton.hideBadge();
            }
            if (!ideaButton.isSelected()) {
                ideaButton.select();
                ideaButton.showBadge();
                int color = PrefsUtils.getIntOrDefault("THOUGHT_COLOR", 0xFFFF4500);
                ideaButton.setIndicatorColor(color);
                for (StyleListener listener : (List<StyleListener>) listeners) {
                    listener.setIdeaColor(color);
                }
            } else {
                colorPanel.setVisibility(View.GONE);
                detailPanel.setVisibility(View.VISIBLE);
                highlightColor(ideaButton.getIndicatorColor());
            }
        } else if (view == clearButton) {
            for (StyleListener listener : (List<StyleListener>) listeners) {
                listener.onClear();
            }
        } else if (view == saveButton) {
            for (StyleListener listener : (List<StyleListener>) listeners) {
                listener.onSave();
            }
        } else if (view == previousButton) {
            for (StyleListener listener : (List<StyleListener>) listeners) {
                listener.onPrevious();
            }
        } else if (view == nextButton) {
            for (StyleListener listener : (List<StyleListener>) listeners) {
                listener.onNext();
            }
        } else if (view == resetButton) {
            for (StyleListener listener : (List<StyleListener>) listeners) {
                listener.onReset();
            }
        }
    }

    /**
     * Callbacks from this panel. The three colour setters fire when a style becomes active or its
     * colour changes, and each other method fires once per tap of its action button.
     */
    public static interface StyleListener {
        void onClear();

        void onReset();

        void onPrevious();

        void setWavyColor(int color);

        void onNext();

        void setUnderlineColor(int color);

        void onSave();

        void setIdeaColor(int color);
    }
}
