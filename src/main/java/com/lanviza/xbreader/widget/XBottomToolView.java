/*
 * A reader settings panel: initViews inflates the layout, pairs each option view with a setting
 * value and wires the click and mode listeners. bind copies a ReaderSettings into the controls
 * without writing back, then attaches the background radio listeners. User input goes through
 * View-taking helpers that highlight the chosen entry, write the value into the shared settings
 * object and tell the single OnSettingChangeListener which kind of change happened. The int-taking
 * helpers only restore highlights and the cached current values that those click helpers compare
 * against to skip repeats.
 */
package com.lanviza.xbreader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.lanviza.xbreader.R;

import app.note.Pair;


import app.reader.selection.ReaderSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XBottomToolView extends RelativeLayout {

    /**
     * Action codes passed to onSettingChanged: VALUE_CHANGED for line spacing, margin and
     * background colors, OPTION_CHANGED for flip and indent, and the two mode codes from the
     * scroll and cover radios.
     */
    public static int ACTION_VALUE_CHANGED = 0;
    public static int ACTION_OPTION_CHANGED = 1;
    public static int ACTION_SCROLL_MODE = 4;
    public static int ACTION_PAGE_MODE = 5;


    /**
     * Chooses whether background picks write the dark or the light color setters; set by bind.
     */
    public boolean nightMode = false;
    public Context context;
    public RadioButton coverModeRadio;
    public RadioButton pageModeRadio;
    /**
     * Value of the highlighted rowSpacingViews entry, compared on click to skip repeats; a new
     * value is stored through settings.setMarginX.
     */
    public int rowSpacing = 20;
    public InputNumberView rowInput;
    public View fontSizeOne;
    public View fontSizeTwo;
    public View fontSizeThree;
    public View fontSizeFour;
    public View fontSizeFive;

    /**
     * Option view to margin value, 5, 10, 20, 30 and 40 in order; setRowSpacing(int) picks among
     * these by nearness.
     */
    public List<Pair<View, Integer>> rowSpacingViews;
    public RadioButton scrollModeRadio;
    public RadioButton readBgRadio1;
    public RadioButton readBgRadio2;
    public RadioButton readBgRadio3;
    public RadioButton readBgRadio4;
    public RadioButton readBgRadio5;
    public RadioButton readBgRadio6;
    public RadioButton readBgRadio7;
    public RadioButton readBgRadio8;
    public RadioButton readBgRadio9;
    public RadioButton readBgRadio10;
    // background color -> (text color, icon color)
    public Map<Integer, Pair<Integer, Integer>> readBgColorMap = new HashMap<>();
    /**
     * Color of the checked background radio; compared on click so reselecting the current color
     * writes nothing.
     */
    public int readBackground = 0;
    public List<Pair<CompoundButton, Integer>> readBgViews;

    /**
     * Flip option views with values 0 and 1; flip caches the value currently highlighted.
     */
    public List<Pair<View, Integer>> flipViews;
    public int flip = 0;
    public View flipView1;
    public View flipView2;
    public View headerView1;
    public View headerView2;
    public View headerFooterView1;
    public View headerFooterView2;
    public List<Pair<View, Integer>> headerFooterViews;
    public int headerFooter;
    public View indentView1;
    public View indentView2;
    public View indentView3;
    public int indent = 0;
    /**
     * Indent option views with their values; indent caches the highlighted one.
     */
    public List<Pair<View, Integer>> indentViews;
    public View navigationBarPlaceholder;

    public interface OnSettingChangeListener {
        void onSettingChanged(int action);
    }

    public ReaderSettings settings;
    public OnSettingChangeListener onSettingChangeListener;

    public XBottomToolView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    /**
     * Restores the flip highlight from a stored value: the matching entry gets drawable u and the
     * rest get v. flip changes only on a match, so an unknown value leaves every entry unmarked
     * and flip as it was. No settings write or listener call happens here.
     */
    private void setFlip(int flip_) {
        for (Pair<View, Integer> pair: flipViews) {
            if (pair.getSecond() == flip_) {
                pair.getFirst().setBackgroundResource(R.drawable.u);
                flip = flip_;
            } else pair.getFirst().setBackgroundResource(R.drawable.v);
        }
    }

    /**
     * Same highlighting rule as setFlip(int), applied to the header and footer options and the
     * headerFooter field.
     */
    private void setHeaderFooter(int headerFooter_) {
        for (Pair<View, Integer> pair: headerFooterViews) {
            if (pair.getSecond() == headerFooter_) {
                pair.getFirst().setBackgroundResource(R.drawable.u);
                headerFooter = headerFooter_;
            } else pair.getFirst().setBackgroundResource(R.drawable.v);
        }
    }

    /**
     * Same rule for indent; for example 2 marks indentView3 and sets indent to 2.
     */
    private void setIndent(int indent_) {
        for (Pair<View, Integer> pair: indentViews) {
            if (pair.getSecond() == indent_) {
                pair.getFirst().setBackgroundResource(R.drawable.u);
                indent = indent_;
            } else pair.getFirst().setBackgroundResource(R.drawable.v);
        }
    }

    /**
     * Checks the radio whose color equals the given one and records it; with no match nothing is
     * checked and readBackground keeps its old value. Called from bind while the radio listeners
     * are detached, so checking here does not reach setReadBackgroundColor(View).
     */
    private void setReadBackgroundColor(int readBackground) {
        for (Pair<CompoundButton, Integer> pair: readBgViews) {
            if (pair.getSecond() == readBackground) {
                pair.getFirst().setChecked(true);
                this.readBackground = readBackground;
                break;
            }
        }
    }

    // highlights the option whose value is closest to the given spacing
    private void setRowSpacing(int rowSpacing) {
        float distance = 1e6f;
        View v = null;
        for (Pair<View, Integer> pair: rowSpacingViews) {
            // Linear scan for the smallest distance; strict less-than keeps the earlier entry on a
            // tie. For 25 the distances are 20, 15, 5, 5, 15, so fontSizeThree wins and rowSpacing
            // becomes 20, not 25.
            if (Math.abs(pair.getSecond() - rowSpacing) < distance) {
                distance = Math.abs(pair.getSecond() - rowSpacing);
                v = pair.getFirst();
            }
        }

        // Second pass marks the winner and stores its listed value, so the cached rowSpacing is
        // snapped to an option rather than the raw input.
        for (Pair<View, Integer> pair: rowSpacingViews) {
            if (pair.getFirst() == v) {
                pair.getFirst().setBackgroundResource(R.drawable.u);
                this.rowSpacing = pair.getSecond();
            } else pair.getFirst().setBackgroundResource(R.drawable.v);
        }
    }


    /**
     * Acts only when the scroll radio becomes checked; unchecking is ignored. Changes no settings
     * itself and only reports ACTION_SCROLL_MODE.
     */
    public final void onScrollModeChecked(CompoundButton compoundButton, boolean b) {
        if (b) {
            if (onSettingChangeListener != null) {
                onSettingChangeListener.onSettingChanged(ACTION_SCROLL_MODE);
                return;
            }
        }
    }

    /**
     * Wired in initViews to coverModeRadio; reports ACTION_PAGE_MODE when it becomes checked.
     */
    public final void onPageModeChecked(CompoundButton compoundButton, boolean b) {
        if (b) {
            if (onSettingChangeListener != null) {
                onSettingChangeListener.onSettingChanged(ACTION_PAGE_MODE);
                return;
            }
        }
    }

    public final void onHeaderClicked(View view) {
        setHeaderFooter(view);
    }

    public final void onFooterClicked(View view) {
        setHeaderFooter(view);
    }

    /**
     * All three indent handlers share setIndent(View), which finds the option by identity of the
     * clicked view.
     */
    public final void onIndentOneClicked(View view) {
        setIndent(view);
    }

    public final void onIndentTwoClicked(View view) {
        setIndent(view);
    }

    public final void onIndentThreeClicked(View view) {
        setIndent(view);
    }

    /**
     * Ignores s and reads the input's current text; Integer.parseInt throws NumberFormatException
     * if it is not a plain integer. Writes settings directly, so bind must have set settings
     * before the input can change.
     */
    public final void onValueInputChanged(String s) {
        int value = Integer.parseInt(rowInput.getValue());
        settings.setLineSpacing(value);
        if (onSettingChangeListener != null) {
            onSettingChangeListener.onSettingChanged(ACTION_VALUE_CHANGED);
            return;
        }
    }

    /**
     * The five margin handlers differ only in name; setRowSpacing(View) identifies the option by
     * the clicked view.
     */
    public final void onRowSpacingOneClicked(View view) {
        setRowSpacing(view);
    }

    public final void onRowSpacingTwoClicked(View view) {
        setRowSpacing(view);
    }

    public final void onRowSpacingThreeClicked(View view) {
        setRowSpacing(view);
    }

    public final void onRowSpacingFourClicked(View view) {
        setRowSpacing(view);
    }

    public final void onRowSpacingFiveClicked(View view) {
        setRowSpacing(view);
    }

    public final void onFlipOneClicked(View view) {
        setFlip(view);
    }

    public final void onFlipTwoClicked(View view) {
        setFlip(view);
    }

    /**
     * Each background handler ignores the unchecked event, so only the newly checked radio runs
     * setReadBackgroundColor(View).
     */
    public final void onReadBgOneChecked(CompoundButton compoundButton, boolean b) {
        if (b) {
            setReadBackgroundColor(compoundButton);
        }
    }

    public final void onReadBgTwoChecked(CompoundButton compoundButton, boolean b) {
        if (b) {
            setReadBackgroundColor(compoundButton);
        }
    }

    public final void onReadBgThreeChecked(CompoundButton compoundButton, boolean b) {
        if (b) {
            setReadBackgroundColor(compoundButton);
        }
    }

    public final void onReadBgFourChecked(CompoundButton compoundButton, boolean b) {
        if (b) {
            setReadBackgroundColor(compoundButton);
        }
    }

    public final void onReadBgFiveChecked(CompoundButton compoundButton, boolean b) {
        if (b) {
            setReadBackgroundColor(compoundButton);
        }
    }

    public final void onReadBgSixChecked(CompoundButton compoundButton, boolean b) {
        if (b) {
            setReadBackgroundColor(compoundButton);
        }
    }

    public final void onReadBgSevenChecked(CompoundButton compoundButton, boolean b) {
        if (b) {
            setReadBackgroundColor(compoundButton);
        }
    }

    public final void onReadBgEightChecked(CompoundButton compoundButton, boolean b) {
        if (b) {
            setReadBackgroundColor(compoundButton);
        }
    }

    public final void onReadBgNineChecked(CompoundButton compoundButton, boolean b) {
        if (b) setReadBackgroundColor(compoundButton);
    }

    public final void onReadBgTenChecked(CompoundButton compoundButton, boolean b) {
        if (b) setReadBackgroundColor(compoundButton);
    }

    /**
     * Restores the panel from settings_ and chooses light or dark background slots via nightMode.
     * The int-taking helpers below neither write settings nor notify the listener, while the click
     * handlers write to settings, so bind must run before the user touches the panel.
     */
    public void bind(ReaderSettings settings_, boolean nightMode) {
        this.nightMode = nightMode;
        // detach listeners so restoring the state does not write back to the settings
        readBgRadio1.setOnCheckedChangeListener(null);
        readBgRadio2.setOnCheckedChangeListener(null);
        readBgRadio3.setOnCheckedChangeListener(null);
        readBgRadio4.setOnCheckedChangeListener(null);
        readBgRadio5.setOnCheckedChangeListener(null);
        readBgRadio6.setOnCheckedChangeListener(null);
        readBgRadio7.setOnCheckedChangeListener(null);
        readBgRadio8.setOnCheckedChangeListener(null);
        readBgRadio9.setOnCheckedChangeListener(null);
        readBgRadio10.setOnCheckedChangeListener(null);

        settings = settings_;
        rowInput.setValue(settings.getLineSpacing());
        // initViews gives pageModeRadio no check listener, so checking it here sends no action.
        pageModeRadio.setChecked(true);
        setFlip(settings.getFlipMode());
        setIndent(settings.getIndentMode());
        setRowSpacing(settings.getMarginX());
        // Reads the background for the current mode; its radio is checked while listeners are
        // still off.
        setReadBackgroundColor(settings.getBackgroundColor(nightMode));
        // Listeners go back on only after the state is restored, so later user checks update
        // settings again.
        readBgRadio1.setOnCheckedChangeListener((compoundButton, b) -> onReadBgOneChecked(compoundButton, b));
        readBgRadio2.setOnCheckedChangeListener((compoundButton, b) -> onReadBgTwoChecked(compoundButton, b));
        readBgRadio3.setOnCheckedChangeListener((compoundButton, b) -> onReadBgThreeChecked(compoundButton, b));
        readBgRadio4.setOnCheckedChangeListener((compoundButton, b) -> onReadBgFourChecked(compoundButton, b));
        readBgRadio5.setOnCheckedChangeListener((compoundButton, b) -> onReadBgFiveChecked(compoundButton, b));
        readBgRadio6.setOnCheckedChangeListener((compoundButton, b) -> onReadBgSixChecked(compoundButton, b));
        readBgRadio7.setOnCheckedChangeListener((compoundButton, b) -> onReadBgSevenChecked(compoundButton, b));
        readBgRadio8.setOnCheckedChangeListener((compoundButton, b) -> onReadBgEightChecked(compoundButton, b));
        readBgRadio9.setOnCheckedChangeListener((compoundButton, b) -> onReadBgNineChecked(compoundButton, b));
        readBgRadio10.setOnCheckedChangeListener((compoundButton, b) -> onReadBgTenChecked(compoundButton, b));
    }

    public OnSettingChangeListener getOnSettingChangeListener() {
        return onSettingChangeListener;
    }

    public void setNavigationBarPlaceholderHeight(int height) {
        // Zero hides the placeholder; any other value is written into its existing layout params,
        // where -1 and -2 would mean MATCH_PARENT and WRAP_CONTENT.
        if (height == 0) navigationBarPlaceholder.setVisibility(GONE);
        else {
            navigationBarPlaceholder.setVisibility(VISIBLE);
            navigationBarPlaceholder.getLayoutParams().height = height;
        }
    }

    /**
     * Only one listener is kept. With null, no action is reported, and setFlip(View) and
     * setIndent(View) then also skip their settings writes, while setRowSpacing(View) still
     * writes.
     */
    public void setOnSettingChangeListener(OnSettingChangeListener onSettingChangeListener) {
        this.onSettingChangeListener = onSettingChangeListener;
    }

    /**
     * Inflates the panel into this view, then builds the value tables that the helpers search.
     */
    public final void initViews() {
        LayoutInflater.from(context).inflate(R.layout.J0, this);
        scrollModeRadio = findViewById(R.id.U);
        pageModeRadio = findViewById(R.id.t3);
        coverModeRadio = findViewById(R.id.z6);
        scrollModeRadio.setOnCheckedChangeListener((compoundButton, b) -> onScrollModeChecked(compoundButton, b));
        coverModeRadio.setOnCheckedChangeListener((compoundButton, b) -> onPageModeChecked(compoundButton, b));

        rowInput = findViewById(R.id.h1);
        // Bounds and step are passed as strings: line spacing ranges from 10 to 30 in steps of 1.
        rowInput.setMax("30");
        rowInput.setMin("10");
        rowInput.setStep("1");
        rowInput.setOnValueChangeListener((s) -> onValueInputChanged(s));

        fontSizeOne = findViewById(R.id.Z4);
        fontSizeTwo = findViewById(R.id.a5);
        fontSizeThree = findViewById(R.id.b5);
        fontSizeFour = findViewById(R.id.c5);
        fontSizeFive = findViewById(R.id.d5);
        // Margin options in ascending order; on a tie in setRowSpacing(int) the earlier entry here
        // wins.
        rowSpacingViews = List.of(Pair.of(fontSizeOne, 5), Pair.of(fontSizeTwo, 10), Pair.of(fontSizeThree, 20), Pair.of(fontSizeFour, 30), Pair.of(fontSizeFive, 40));
        fontSizeOne.setOnClickListener(v -> onRowSpacingOneClicked(v));
        fontSizeTwo.setOnClickListener(v -> onRowSpacingTwoClicked(v));
        fontSizeThree.setOnClickListener(v -> onRowSpacingThreeClicked(v));
        fontSizeFour.setOnClickListener(v -> onRowSpacingFourClicked(v));
        fontSizeFive.setOnClickListener(v -> onRowSpacingFiveClicked(v));
        readBgRadio1 = findViewById(R.id.l4);
        readBgRadio2 = findViewById(R.id.n4);
        readBgRadio3 = findViewById(R.id.o4);
        readBgRadio4 = findViewById(R.id.p4);
        readBgRadio5 = findViewById(R.id.q4);
        readBgRadio6 = findViewById(R.id.r4);
        readBgRadio7 = findViewById(R.id.s4);
        readBgRadio8 = findViewById(R.id.t4);
        readBgRadio9 = findViewById(R.id.u4);
        readBgRadio10 = findViewById(R.id.m4);
        // Radio to background color; the same ten colors key readBgColorMap.
        readBgViews = List.of(Pair.of(readBgRadio1, -1), Pair.of(readBgRadio2, -592397), Pair.of(readBgRadio3, -987935),
                Pair.of(readBgRadio4, -1714497), Pair.of(readBgRadio5, -2305084), Pair.of(readBgRadio6, -2037298),
                Pair.of(readBgRadio7, -3609140), Pair.of(readBgRadio8, -3352346), Pair.of(readBgRadio9, -16777216),
                Pair.of(readBgRadio10, -14803426));

        // Each readBgViews color has an entry, so the lookup in setReadBackgroundColor(View) gets
        // a pair; a color added to readBgViews needs one here too, or that lookup returns null.
        readBgColorMap.put(-1, Pair.of(-16777216, 8948110));
        readBgColorMap.put(-592397, Pair.of(-16777216, 8948110));
        readBgColorMap.put(-987935, Pair.of(-16777216, 8948110));
        readBgColorMap.put(-1714497, Pair.of(-16777216, 8948110));
        readBgColorMap.put(-2305084, Pair.of(-16777216, 8948110));
        readBgColorMap.put(-2037298, Pair.of(-16777216, 8948110));
        // Two colors, the one here and the last entry, share a text and icon pair that differs
        // from the one the other eight share.
        readBgColorMap.put(-16777216, Pair.of(-6974059, 11711154));
        readBgColorMap.put(-3352346, Pair.of(-16777216, 8948110));
        readBgColorMap.put(-3609140, Pair.of(-16777216, 8948110));
        readBgColorMap.put(-14803426, Pair.of(-6974059, 11711154));

        flipView1 = findViewById(R.id.a1);
        flipView2 = findViewById(R.id.b1);
        flipView1.setOnClickListener(v -> onFlipOneClicked(v));
        flipView2.setOnClickListener(v -> onFlipTwoClicked(v));
        flipViews = List.of(Pair.of(flipView1, 0), Pair.of(flipView2, 1));

        headerView1 = findViewById(R.id.A);
        headerView2 = findViewById(R.id.p1);
        headerFooterView1 = findViewById(R.id.q1);
        headerFooterView2 = findViewById(R.id.v5);
        // headerFooterView1 stands for 1 and headerFooterView2 for 0; headerView1 and headerView2
        // get no listener.
        headerFooterViews = List.of(Pair.of(headerFooterView1, 1), Pair.of(headerFooterView2, 0));
        headerFooterView1.setOnClickListener(v -> onHeaderClicked(v));
        headerFooterView2.setOnClickListener(v -> onFooterClicked(v));

        indentView1 = findViewById(R.id.x1);
        indentView1.setOnClickListener(v -> onIndentOneClicked(v));
        indentView2 = findViewById(R.id.N2);
        indentView2.setOnClickListener(v -> onIndentTwoClicked(v));
        indentView3 = findViewById(R.id.c1);
        indentView3.setOnClickListener(v -> onIndentThreeClicked(v));
        // A mutable list, unlike the other option tables, and its values 1, 0, 2 are not in list
        // order.
        indentViews = new ArrayList<>();
        indentViews.add(Pair.of(indentView1, 1));
        indentViews.add(Pair.of(indentView2, 0));
        indentViews.add(Pair.of(indentView3, 2));
        navigationBarPlaceholder = findViewById(R.id.C2);

    }

    /**
     * Click path for backgrounds: matches the radio by identity, returns if its color is already
     * current, then stores the color and its text and icon colors from readBgColorMap into the
     * dark or light setters chosen by nightMode, and reports ACTION_VALUE_CHANGED. A radio not in
     * readBgViews changes nothing.
     */
    private void setReadBackgroundColor(View view) {
        for (Pair<CompoundButton, Integer> pair: readBgViews) {
            if (pair.getFirst() == view) {
                if (readBackground == pair.getSecond()) return;
                pair.getFirst().setChecked(true);
                readBackground = pair.getSecond();
                Pair<Integer, Integer> textIconPair = readBgColorMap.get(readBackground);
                if (nightMode) {
                    settings.setDarkBackgroundColor(readBackground);
                    settings.setDarkTextColor(textIconPair.getFirst());
                    settings.setDarkIconColor(textIconPair.getSecond());
                } else {
                    settings.setLightBackgroundColor(readBackground);
                    settings.setLightTextColor(textIconPair.getFirst());
                    settings.setLightIconColor(textIconPair.getSecond());
                }
                if (onSettingChangeListener != null) {
                    onSettingChangeListener.onSettingChanged(ACTION_VALUE_CHANGED);
                    return;
                }
                break;
            }
        }
    }

    /**
     * Click path for flip: highlights the clicked entry and, when a listener is set and the value
     * differs from flip, writes settings.setFlipMode and reports ACTION_OPTION_CHANGED. flip is
     * updated after the callback, so the listener still sees the old cached value.
     */
    private void setFlip(View v) {
        for (Pair<View, Integer> pair: flipViews) {
            if (pair.getFirst() == v) {
                pair.getFirst().setBackgroundResource(R.drawable.u);
                if (onSettingChangeListener == null) return;
                int flip_ = pair.getSecond();
                if (flip_ == flip) return;
                settings.setFlipMode(flip_);
                onSettingChangeListener.onSettingChanged(ACTION_OPTION_CHANGED);
                flip = flip_;
            } else pair.getFirst().setBackgroundResource(R.drawable.v);
        }
    }

    private void setHeaderFooter(View v) {
        for (Pair<View, Integer> pair: headerFooterViews) {
        }
    }

    /**
     * Same steps as setFlip(View) for indent: for example a click on indentView3 writes
     * setIndentMode(2) unless indent is already 2.
     */
    private void setIndent(View v) {
        for (Pair<View, Integer> pair: indentViews) {
            if (pair.getFirst() == v) {
                pair.getFirst().setBackgroundResource(R.drawable.u);
                if (onSettingChangeListener == null) return;
                int indent_ = pair.getSecond();
                if (indent_ == indent) return;
                settings.setIndentMode(indent_);
                onSettingChangeListener.onSettingChanged(ACTION_OPTION_CHANGED);
                indent = indent_;
            } else pair.getFirst().setBackgroundResource(R.drawable.v);
        }
    }

    /**
     * Click path for margins: returns at once if the clicked value equals rowSpacing, otherwise
     * highlights it, stores it through settings.setMarginX and reports ACTION_VALUE_CHANGED when a
     * listener is set. Unlike setFlip(View), the settings write happens even with no listener.
     */
    private void setRowSpacing(View v) {
        for (Pair<View, Integer> pair: rowSpacingViews) {
            if (pair.getFirst() == v) {
                if (rowSpacing == pair.getSecond()) return;
                pair.getFirst().setBackgroundResource(R.drawable.u);
                rowSpacing = pair.getSecond();
                settings.setMarginX(rowSpacing);
                if (onSettingChangeListener != null) {
                    onSettingChangeListener.onSettingChanged(ACTION_VALUE_CHANGED);
                }
            } else pair.getFirst().setBackgroundResource(R.drawable.v);
        }
    }
}
