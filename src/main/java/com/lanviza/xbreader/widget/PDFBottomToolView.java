/*
 * Shows a bottom settings panel for a PDF reader and turns taps on its option views into saved
 * settings and listener callbacks. initView inflates the layout and pairs each option view with
 * the number or color it stands for. bindSettings then takes a BookData and mode values, marks the
 * matching option in each group without notifying, attaches the background listeners and rebuilds
 * the typeface row. After that, a tap goes to a per-group setter. The setter highlights the tapped
 * view with drawable u and the others with v, writes the value into BookData render params,
 * AppConfig or ConfigPreferences, and reports an int code through OnSettingChangeListener.
 * Handlers that write render params dereference currentSettings, so bindSettings must run before
 * any such tap.
 */
package com.lanviza.xbreader.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import config.AppConfig;
import config.TypefaceItem;
import config.TypefaceRepository;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.pdf.ocrrender.TextHelper;
import com.lanviza.xbreader.setting.TypefaceSettingActivity;

import app.util.CollectionUtil;
import app.note.Pair;

import app.pdf.core.BookData;

import app.storage.AppPaths;
import app.storage.ConfigPreferences;

import app.thread.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class PDFBottomToolView extends RelativeLayout {

    /**
     * Codes sent to OnSettingChangeListener.onSettingChanged; no constant here has the value 6.
     */
    public static int CHANGE_REFRESH = 0;
    public static int TURN_PAGE_FIRST = 1;
    public static int TURN_PAGE_SECOND = 2;
    public static int TURN_PAGE_THIRD = 3;
    public static int PAGE_MODE_CHANGED = 4;
    public static int SECOND_MODE_CHANGED = 5;
    public static int HEADER_FOOTER_CHANGED = 7;
    public static int TYPESET_SINGLE = 8;
    public static int TYPESET_DOUBLE = 9;
    public static int TYPESET_CONTINUOUS = 10;
    public static int NEXT_PAGE_CHANGED = 11;
    public static int MORE_SETTINGS_CLICKED = 12;
    /**
     * Kept from the constructor; it inflates the layout and starts TypefaceSettingActivity from
     * onMoreTypefaceClicked.
     */
    public Context context;
    public RadioButton pageModeRadio, cutEdgeButton;
    public RadioButton normalRadio;
    public InputNumberView zoomInput;
    public View compactSpacingView, smallSpacingView, normalSpacingView, largeSpacingView, wideSpacingView;
    /**
     * Stays null until bindSettings or bindSettingsWithHeaderFooter stores it; the zoom, typeface,
     * background, spacing, align and header/footer handlers all dereference it.
     */
    public BookData currentSettings;
    public View turnPageFirstView, turnPageSecondView;
    public View typesetSingleView, typesetDoubleView, typesetContinuousView;
    public View headerFooterFirstView, headerFooterSecondView;
    public View alignLeftView, alignCenterView, alignRightView;
    public OnSettingChangeListener onSettingChangeListener;
    public View brightnessSettingView;
    public RadioButton whiteBgRadio, beigeBgRadio, greenBgRadio, grayBgRadio;
    public RadioButton pinkBgRadio, yellowBgRadio, lightBlueBgRadio, lightGrayBgRadio, blackBgRadio, darkBgRadio;
    public View moreSettingsPanel;
    public View headerFooterPanel;

    public View nextPageSingleView, nextPageContinueView, nextPageCutView;//下一页的view

    public View navigationBarPlaceholder;

    /**
     * Last applied values; the View setters compare a tapped option with these and skip the work
     * when they are equal.
     */
    public int headerFooterMode;
    public int alignMode;

    /**
     * Each list pairs a view with the value it stands for. The View setters find their entry by
     * reference (==); the value setters used while binding find it by value.
     */
    public List<Pair<View, Integer>> alignOptions;
    public List<Pair<View, Integer>> headerFooterOptions;
    public List<Pair<View, Integer>> nextPageOptions;
    /**
     * Starts at 1.0, the normal spacing option, until setRowSpacing replaces it.
     */
    public float rowSpacing = 1.0f;
    public List<Pair<View, Float>> rowSpacingOptions;
    public List<Pair<RadioButton, Integer>> readBackgroundOptions;
    /**
     * The ARGB color of the checked background radio. It is 0 before binding, which matches no
     * option, so the first tap on any background always counts as a change.
     */
    public int backgroundColor = 0;
    /**
     * Holds 0 or 2 after binding, because turnPageOptions carries only those two values.
     */
    public int turnPageMode = 0;
    public List<Pair<View, Integer>> turnPageOptions;
    public int typesetMode = 0;
    public List<Pair<View, Integer>> typesetModeOptions;
    public AppConfig readerPrefs;

    /**
     * Ordered as the system default entry, then repository typefaces, then the trailing "more"
     * entry; typefaceViews holds the inflated rows at the same indexes, and refreshTypefaces
     * clears both.
     */
    public List<TypefaceItem> typefaceItems = new ArrayList<>();

    public List<View> typefaceViews = new ArrayList<>();
    /**
     * Constructor used for layout inflation; initView runs at once, so every child view field is
     * set when construction returns.
     */
    public PDFBottomToolView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    /**
     * Finds and wires every option view. The ten background radios get no listener here;
     * bindSettings attaches theirs only after it has set the initial check state.
     */
    public final void initView() {
        LayoutInflater.from(context).inflate(R.layout.D0, this);

        readerPrefs = AppConfig.getInstance();

        pageModeRadio = findViewById(R.id.U);
        normalRadio = findViewById(R.id.t3);
        cutEdgeButton = findViewById(R.id.z6);

        // Both handlers act only on the transition to checked, so unchecking either button sends
        // nothing.
        pageModeRadio.setOnCheckedChangeListener((buttonView, isChecked) -> onPageModeChecked(buttonView, isChecked));
        cutEdgeButton.setOnCheckedChangeListener((buttonView, isChecked) -> onSecondModeChecked(buttonView, isChecked));

        // Limits are passed as strings; zoomInput hands each new value, also a string, to
        // onZoomInput.
        zoomInput = findViewById(R.id.h1);
        zoomInput.setMax("5.0");
        zoomInput.setMin("1.0");
        zoomInput.setStep("0.1");
        zoomInput.setOnValueChangeListener(value -> onZoomInput(value));

        compactSpacingView = findViewById(R.id.Z4);
        smallSpacingView = findViewById(R.id.a5);
        normalSpacingView = findViewById(R.id.b5);
        largeSpacingView = findViewById(R.id.c5);
        wideSpacingView = findViewById(R.id.d5);

        // setRowSpacing(float) snaps a stored value to the nearest of these five;
        // setRowSpacing(View) writes the chosen value back.
        rowSpacingOptions = List.of(Pair.of(compactSpacingView, 0.4f),
                Pair.of(smallSpacingView, 0.7f), Pair.of(normalSpacingView, 1.00f),
                Pair.of(largeSpacingView, 1.30f), Pair.of(wideSpacingView, 1.60f));

        compactSpacingView.setOnClickListener(v -> onRowSpacingCompactClicked(v));
        smallSpacingView.setOnClickListener(v -> onRowSpacingSmallClicked(v));
        normalSpacingView.setOnClickListener(v -> onRowSpacingNormalClicked(v));
        largeSpacingView.setOnClickListener(v -> onRowSpacingLargeClicked(v));
        wideSpacingView.setOnClickListener(v -> onRowSpacingWideClicked(v));

        whiteBgRadio = findViewById(R.id.l4);
        beigeBgRadio = findViewById(R.id.n4);
        greenBgRadio = findViewById(R.id.o4);
        grayBgRadio = findViewById(R.id.p4);
        pinkBgRadio = findViewById(R.id.q4);
        yellowBgRadio = findViewById(R.id.r4);
        lightBlueBgRadio = findViewById(R.id.s4);
        lightGrayBgRadio = findViewById(R.id.t4);
        blackBgRadio = findViewById(R.id.u4);//注意此处是黑色
        darkBgRadio = findViewById(R.id.m4);//注意此处是深色

        // Matched by int equality against the stored color, so only these exact ARGB values select
        // a radio.
        readBackgroundOptions = List.of(
                Pair.of(whiteBgRadio, Color.WHITE),
                Pair.of(beigeBgRadio, 0xFFF6F5F3),
                Pair.of(greenBgRadio, 0xFFF0ECE1),
                Pair.of(grayBgRadio, 0xFFE5D6BF),
                Pair.of(pinkBgRadio, 0xFFDCD3C4),
                Pair.of(yellowBgRadio, 0xFFE0E9CE),
                Pair.of(lightBlueBgRadio, 0xFFC8EDCC),
                Pair.of(lightGrayBgRadio, 0xFFCCD8E6),
                Pair.of(blackBgRadio, 0xff000000),
                Pair.of(darkBgRadio, 0xFF1E1E1E));

        turnPageFirstView = findViewById(R.id.l6);
        turnPageSecondView = findViewById(R.id.k6);

        turnPageFirstView.setOnClickListener(v -> onTurnPageFirstSelected(v));
        turnPageSecondView.setOnClickListener(v -> onTurnPageSecondSelected(v));

        // The first view stands for 0 and the second for 2; setTurnPage(int) maps a stored 1 to 0
        // so it still lights the first view.
        turnPageOptions = List.of(Pair.of(turnPageFirstView, 0), Pair.of(turnPageSecondView, 2));

        typesetSingleView = findViewById(R.id.v2);
        typesetDoubleView = findViewById(R.id.u2);
        typesetContinuousView = findViewById(R.id.t2);

        // All three handlers route into setTypesetMode(View), which decides the mode from the
        // view's entry in typesetModeOptions.
        typesetSingleView.setOnClickListener(v -> onTurnPageFirstClicked(v));
        typesetDoubleView.setOnClickListener(v -> onTurnPageSecondClicked(v));
        typesetContinuousView.setOnClickListener(v -> onTypesetContinuousClicked(v));

        typesetModeOptions = List.of(
                Pair.of(typesetSingleView, 0),
                Pair.of(typesetDoubleView, 1),
                Pair.of(typesetContinuousView, 2));

        moreSettingsPanel = findViewById(R.id.A);

        headerFooterPanel = findViewById(R.id.p1);
        headerFooterFirstView = findViewById(R.id.q1);
        headerFooterSecondView = findViewById(R.id.v5);

        // The first view stands for 1 and the second for 0, the reverse of list position.
        headerFooterOptions = List.of(Pair.of(headerFooterFirstView, 1), Pair.of(headerFooterSecondView, 0));

        headerFooterFirstView.setOnClickListener(v -> onHeaderFooterFirstClicked(v));
        headerFooterSecondView.setOnClickListener(v -> onHeaderFooterSecondClicked(v));

        alignLeftView = findViewById(R.id.i);
        alignRightView = findViewById(R.id.j);
        alignCenterView = findViewById(R.id.k);

        alignLeftView.setOnClickListener(v -> onAlignLeftClicked(v));
        alignRightView.setOnClickListener(v -> onAlignRightClicked(v));
        alignCenterView.setOnClickListener(v -> onAlignCenterClicked(v));

        // Values follow left 0, center 1, right 2, regardless of the order in which the views were
        // found.
        alignOptions = List.of(
                Pair.of(alignLeftView, 0),
                Pair.of(alignCenterView, 1),
                Pair.of(alignRightView, 2));

        navigationBarPlaceholder = findViewById(R.id.C2);
        brightnessSettingView = findViewById(R.id.H2);
        // Visibility is decided once, from AppConfig at construction, and is not rechecked when
        // binding.
        if (readerPrefs.isBrightnessSupported()) {
            brightnessSettingView.setVisibility(VISIBLE);
        } else {
            brightnessSettingView.setVisibility(GONE);
        }

        nextPageSingleView = findViewById(R.id.K1);
        nextPageContinueView = findViewById(R.id.W4);
        nextPageCutView = findViewById(R.id.y);

        nextPageSingleView.setOnClickListener(v -> onNextPageSingleClicked(v));
        nextPageContinueView.setOnClickListener(v -> onNextPageContinueClicked(v));
        nextPageCutView.setOnClickListener(v -> onNextPageCutClicked(v));
        // Value 0 is single, 1 continue, 2 cut; readerPrefs holds the same numbers.
        nextPageOptions = List.of(
                Pair.of(nextPageSingleView, 0),
                Pair.of(nextPageContinueView, 1),
                Pair.of(nextPageCutView, 2));
    }

    /**
     * Builds one row per typeface in the horizontal list. Requires currentSettings, because it
     * reads the current font name. It appends to typefaceItems and typefaceViews without clearing
     * them; refreshTypefaces clears both first.
     */
    public final void loadTypefaces()
    {
        LinearLayout fontListView = findViewById(R.id.u6);

        fontListView.removeAllViews();

        typefaceItems.add(new TypefaceItem("系统默认",""));

        // Stays 0, the system default row, when no repository path equals the current font name;
        // if several match, the last one wins.
        int selectIndex=0;
        String textType = currentSettings.getRenderParams().getFontName();
        if(CollectionUtil.isNotEmpty(TypefaceRepository.getInstance().getTypefaces()))
        {
            for(int i=0;i< TypefaceRepository.getInstance().getTypefaces().size();i++)
            {
                if(textType.equals(TypefaceRepository.getInstance().getTypefaces().get(i).getPath()))
                {
                    // 第 0 项为系统默认
                    selectIndex = i + 1;
                }
            }
            // Repository entries go after the default entry, which is why a match at repository
            // index i selects row i + 1.
            typefaceItems.addAll(TypefaceRepository.getInstance().getTypefaces());
        }

        // The path is null and the entry is always last; its row opens the typeface settings
        // screen instead of selecting a font.
        typefaceItems.add(new TypefaceItem("更多",null));

        for(int i=0;i<typefaceItems.size();i++)
        {
            TypefaceItem item = typefaceItems.get(i);
            RelativeLayout rl = (RelativeLayout)LayoutInflater.from(getContext()).inflate(R.layout.H0,null);

            String showName = item.getName();
            // Width follows the trimmed length. An eight-character name trims to 6 characters and
            // gets width 110; a five-character name gets 95; any other length keeps 80.
            if (showName.length() > 6) {
                showName = showName.substring(0, 6);    // 字体名显示前 6 个字
            }

            // 根据字体名长度设置宽度，5 字宽度 95, 6 字宽度 110, 默认宽度 80
            int width = 80;
            if (showName.length() == 5) width = 95;
            else if (showName.length() == 6) width = 110;

            // Width and the 32 height both pass through AppPaths.scaleDimension and are cast to
            // int before use.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) AppPaths.scaleDimension(width),(int)AppPaths.scaleDimension(32));
            // Only rows after the first get the left margin of 5 scaled units.
            if(i>0) {
                lp.leftMargin = (int) AppPaths.scaleDimension(5);
            }

            rl.setLayoutParams(lp);
            TextView fontTextView = rl.findViewById(R.id.y2);
            fontTextView.setText(item.getName());

            //添加至列表
            typefaceViews.add(rl);
            fontListView.addView(rl);

            // Copies the loop index into an effectively final local so the click lambda can
            // capture it.
            int j = i;
            // Every row except the last selects its typeface by index; the last row gets the
            // "more" handler.
            if(i<typefaceItems.size()-1) {
                rl.setOnClickListener(view -> {
                    onTypefaceItemClicked(j, item, view);
                });
            }
            else
            {
                rl.setOnClickListener(view -> onMoreTypefaceClicked(view));
            }
        }

        // Runs after all rows are added, because setTypeface indexes into typefaceViews.
        setTypeface(selectIndex);

    }

    public final void onPageModeChecked(CompoundButton buttonView, boolean isChecked) {
        if(isChecked) {
            if(onSettingChangeListener!=null)
            {
                onSettingChangeListener.onSettingChanged(PAGE_MODE_CHANGED);
            }
        }
    }

    public final void onSecondModeChecked(CompoundButton buttonView, boolean isChecked) {
        if(isChecked) {
            if(onSettingChangeListener!=null)
            {
                onSettingChangeListener.onSettingChanged(SECOND_MODE_CHANGED);
            }
        }
    }

    public final void onTurnPageFirstClicked(View v) {
        setTypesetMode(v);
    }

    public final void onTurnPageSecondClicked(View v) {
        setTypesetMode(v);
    }

    public final void onTypesetContinuousClicked(View v) {
        setTypesetMode(v);
    }

    public final void onHeaderFooterFirstClicked(View v) {
        setHeaderFooter(v);
    }

    public final void onHeaderFooterSecondClicked(View v) {
        setHeaderFooter(v);
    }

    public final void onAlignLeftClicked(View v) {
        setAlign(v);
    }

    public final void onAlignRightClicked(View v) {
        setAlign(v);
    }

    public final void onAlignCenterClicked(View v) {
        setAlign(v);
    }

    public final void onNextPageSingleClicked(View v) {
        setNextPageType(v);
    }

    public final void onNextPageContinueClicked(View v) {
        setNextPageType(v);
    }

    /**
     * Float.parseFloat throws on non-numeric text. The value goes to setLineSpacing and a refresh
     * is requested; saveParams is not called here.
     */
    public final void onZoomInput(String value) {
        float zoom = Float.parseFloat(value);
        currentSettings.getRenderParams().setLineSpacing(zoom);
        if(onSettingChangeListener!=null)
        {
            onSettingChangeListener.onSettingChanged(CHANGE_REFRESH);
        }
    }

    public final void onNextPageCutClicked(View v) {
        setNextPageType(v);
    }

    public final void onRowSpacingCompactClicked(View v) {
        setRowSpacing(v);
    }

    public final void onRowSpacingSmallClicked(View v) {
        setRowSpacing(v);
    }

    public final void onRowSpacingNormalClicked(View v) {
        setRowSpacing(v);
    }

    public final void onRowSpacingLargeClicked(View v) {
        setRowSpacing(v);
    }

    public final void onRowSpacingWideClicked(View v) {
        setRowSpacing(v);
    }

    public final void onTurnPageFirstSelected(View v) {
        setTurnPage(v);
    }

    public final void onTurnPageSecondSelected(View v) {
        setTurnPage(v);
    }

    /**
     * Highlights the row, reloads the render params, sets the item's path as the font name and
     * saves. TextHelper.setTypeface and the refresh run only when a listener is set.
     */
    public final void onTypefaceItemClicked(int index,TypefaceItem item,View view)
    {
        setTypeface(index);

        currentSettings.loadParams();
        currentSettings.getRenderParams().setFontName(item.getPath());
        currentSettings.saveParams();
        if(onSettingChangeListener!=null)
        {
            TextHelper.setTypeface(currentSettings);
            onSettingChangeListener.onSettingChanged(CHANGE_REFRESH);
        }
    }

    /**
     * The listener gets MORE_SETTINGS_CLICKED before the activity starts; the activity starts
     * whether or not a listener exists.
     */
    public final void onMoreTypefaceClicked(View view)
    {
        if(onSettingChangeListener!=null)
        {
            onSettingChangeListener.onSettingChanged(MORE_SETTINGS_CLICKED);
        }
        Intent intent = new Intent(context, TypefaceSettingActivity.class);
        context.startActivity(intent);
    }

    public OnSettingChangeListener getOnSettingChangeListener() {
        return onSettingChangeListener;
    }

    /**
     * Each background handler acts only when its radio becomes checked; uncheck events are
     * ignored.
     */
    public final void onWhiteBgChecked(CompoundButton buttonView, boolean isChecked) {
        if(isChecked) {
            setReadBackgroundColor(buttonView);
        }
    }

    public final void onBeigeBgChecked(CompoundButton buttonView, boolean isChecked) {
        if(isChecked) {
            setReadBackgroundColor(buttonView);
        }
    }

    public final void onGreenBgChecked(CompoundButton buttonView, boolean isChecked) {
        if(isChecked) {
            setReadBackgroundColor(buttonView);
        }
    }

    public final void onGrayBgChecked(CompoundButton buttonView, boolean isChecked) {
        if(isChecked) {
            setReadBackgroundColor(buttonView);
        }
    }

    public final void onPinkBgChecked(CompoundButton buttonView, boolean isChecked) {
        if(isChecked) {
            setReadBackgroundColor(buttonView);
        }
    }

    public final void onYellowBgChecked(CompoundButton buttonView, boolean isChecked) {
        if(isChecked) {
            setReadBackgroundColor(buttonView);
        }
    }

    public final void onLightBlueBgChecked(CompoundButton buttonView, boolean isChecked) {
        if(isChecked) {
            setReadBackgroundColor(buttonView);
        }
    }

    public final void onLightGrayBgChecked(CompoundButton buttonView, boolean isChecked) {
        if(isChecked) {
            setReadBackgroundColor(buttonView);
        }
    }

    public final void onBlackBgChecked(CompoundButton buttonView, boolean isChecked) {
        if(isChecked) {
            setReadBackgroundColor(buttonView);
        }
    }

    public final void onDarkBgChecked(CompoundButton buttonView, boolean isChecked) {
        if(isChecked) {
            setReadBackgroundColor(buttonView);
        }
    }

    /**
     * Reached from the delayed task posted by setRowSpacing(View), which posts it only while a
     * listener is set.
     */
    public final void notifySettingChanged() {
        onSettingChangeListener.onSettingChanged(CHANGE_REFRESH);
    }

    /**
     * Hiding the panel and showing it swap cutEdgeButton's label between two fixed strings.
     */
    public void hideMoreSettings() {
        moreSettingsPanel.setVisibility(GONE);
        cutEdgeButton.setText("切边设置");
    }

    public void showMoreSettings() {
        moreSettingsPanel.setVisibility(VISIBLE);
        cutEdgeButton.setText("更多设置");
    }


    /**
     * Zero hides the placeholder. Any other value shows it and writes the height straight into its
     * existing layout params.
     */
    public void setNavigationBarPlaceholderHeight(int navigationBarHeight)
    {
        if(navigationBarHeight==0)
        {
            navigationBarPlaceholder.setVisibility(GONE);
        }
        else
        {
            navigationBarPlaceholder.setVisibility(VISIBLE);
            navigationBarPlaceholder.getLayoutParams().height = navigationBarHeight;
        }
    }

    /**
     * Used while binding: it checks the radio whose color equals the argument and records that
     * color, but never notifies or writes render params. A color with no matching radio leaves the
     * checks and backgroundColor unchanged.
     */
    private void setReadBackgroundColor(int color) {
        for(Pair<RadioButton,Integer> pair: readBackgroundOptions) {
            if(pair.second()==color) {
                pair.first().setChecked(true);
                backgroundColor = color;
                break;
            }
        }
    }

    /**
     * Returns early when the tapped color is already applied. In night mode the color is stored
     * through setTextColor, otherwise through setBackgroundIndex; bindSettings reads back through
     * the matching getter for the same mode.
     */
    private void setReadBackgroundColor(View clicked) {
        for(Pair<RadioButton,Integer> pair: readBackgroundOptions) {
            if(pair.first()==clicked) {
                if(backgroundColor==pair.second()) {
                    return;
                }
                pair.first().setChecked(true);
                backgroundColor = pair.second();

                if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                    currentSettings.getRenderParams().setTextColor(backgroundColor);
                } else {
                    currentSettings.getRenderParams().setBackgroundIndex(backgroundColor);
                }

                if(onSettingChangeListener!=null) {
                    onSettingChangeListener.onSettingChanged(CHANGE_REFRESH);
                }
                break;
            }
        }
    }

    public void setOnSettingChangeListener(OnSettingChangeListener onSettingChangeListener) {
        this.onSettingChangeListener = onSettingChangeListener;
    }

    /**
     * Stops one short of the end, so the trailing "more" row keeps its background; an index
     * outside the rows highlights nothing.
     */
    private void setTypeface(int index)
    {
        for(int i=0;i<typefaceViews.size()-1;i++)
        {
            View view = typefaceViews.get(i);
            if(i==index)
            {
                view.setBackgroundResource(R.drawable.u);
            }
            else
            {
                view.setBackgroundResource(R.drawable.v);
            }
        }
    }

    /**
     * Clears both lists before rebuilding, so repeated calls do not add duplicate rows.
     */
    public void refreshTypefaces()
    {
        typefaceItems.clear();
        typefaceViews.clear();
        loadTypefaces();
    }

    /**
     * The background listeners are removed first, so that setReadBackgroundColor(int) can check a
     * radio without firing onXBgChecked. That handler would write render params and notify. The
     * listeners are reattached once all values are shown.
     */
    public void bindSettings(BookData bookSettings, int pageMode, int secondMode) {

        //取消监听事件
        whiteBgRadio.setOnCheckedChangeListener(null);
        beigeBgRadio.setOnCheckedChangeListener(null);
        greenBgRadio.setOnCheckedChangeListener(null);
        grayBgRadio.setOnCheckedChangeListener(null);
        pinkBgRadio.setOnCheckedChangeListener(null);
        yellowBgRadio.setOnCheckedChangeListener(null);
        lightBlueBgRadio.setOnCheckedChangeListener(null);
        lightGrayBgRadio.setOnCheckedChangeListener(null);
        blackBgRadio.setOnCheckedChangeListener(null);
        darkBgRadio.setOnCheckedChangeListener(null);

        this.currentSettings = bookSettings;

        // The line spacing value is shown through the zoom input.
        zoomInput.setValue(currentSettings.getRenderParams().getLineSpacing());

        // The int setters used from here down only change highlights and fields, so binding sends
        // no setting codes.
        setTurnPage(pageMode);

        setTypesetMode(secondMode);

        // The opacity value is snapped to the nearest spacing option; for example, 1.2 lights the
        // 1.30 option, since 0.1 is less than 0.2.
        setRowSpacing(currentSettings.getRenderParams().getOpacity());

        // The align highlight comes from getMaxLines, the same field setAlign(View) writes.
        setAlign(currentSettings.getRenderParams().getMaxLines());

        // When the stored type matches an option, setNextPageType(int) writes it back to AppConfig
        // and saves again.
        setNextPageType(readerPrefs.getNextPageType());

        //背景色
        if((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)== Configuration.UI_MODE_NIGHT_YES) {
            setReadBackgroundColor(currentSettings.getRenderParams().getTextColor());
        }
        else
        {
            setReadBackgroundColor(currentSettings.getRenderParams().getBackgroundIndex());
        }

        // normalRadio has no listener attached in this class, so checking it here sends nothing.
        normalRadio.setChecked(true);

        whiteBgRadio.setOnCheckedChangeListener((buttonView, isChecked) -> onWhiteBgChecked(buttonView, isChecked));
        beigeBgRadio.setOnCheckedChangeListener((buttonView, isChecked) -> onBeigeBgChecked(buttonView, isChecked));
        greenBgRadio.setOnCheckedChangeListener((buttonView, isChecked) -> onGreenBgChecked(buttonView, isChecked));
        grayBgRadio.setOnCheckedChangeListener((buttonView, isChecked) -> onGrayBgChecked(buttonView, isChecked));
        pinkBgRadio.setOnCheckedChangeListener((buttonView, isChecked) -> onPinkBgChecked(buttonView, isChecked));
        yellowBgRadio.setOnCheckedChangeListener((buttonView, isChecked) -> onYellowBgChecked(buttonView, isChecked));
        lightBlueBgRadio.setOnCheckedChangeListener((buttonView, isChecked) -> onLightBlueBgChecked(buttonView, isChecked));
        lightGrayBgRadio.setOnCheckedChangeListener((buttonView, isChecked) -> onLightGrayBgChecked(buttonView, isChecked));
        blackBgRadio.setOnCheckedChangeListener((buttonView, isChecked) -> onBlackBgChecked(buttonView, isChecked));
        darkBgRadio.setOnCheckedChangeListener((buttonView, isChecked) -> onDarkBgChecked(buttonView, isChecked));

        // The w6 section is shown only for typeset mode 1, the same rule setTypesetMode(View)
        // applies. In that case the typeface list is rebuilt here and again below, and each
        // rebuild clears first.
        if(secondMode == 1) {
            findViewById(R.id.w6).setVisibility(VISIBLE);
            refreshTypefaces();
        }
        else
        {
            findViewById(R.id.w6).setVisibility(GONE);
        }

        refreshTypefaces();
    }

    /**
     * Shows the header/footer panel and highlights the stored mode before the shared binding runs;
     * bindSettings alone leaves that panel as it was.
     */
    public void bindSettingsWithHeaderFooter(BookData bookSettings, int pageMode, int secondMode, int headerFooterMode) {

        headerFooterPanel.setVisibility(VISIBLE);
        setHeaderFooter(headerFooterMode);

        bindSettings(bookSettings,pageMode,secondMode);
    }

    /**
     * Nearest-value search. minDiff starts large enough that the first option always wins at
     * first, and the strict < keeps the earlier option on a tie. Only the winning view is
     * highlighted, and rowSpacing takes its option value, not the argument.
     */
    private void setRowSpacing(float spacing) {
        View clickedView = null;
        float minDiff = 1000000;
        for(Pair<View,Float> pair: rowSpacingOptions) {
            if(Math.abs(pair.second()-spacing)<minDiff) {
                minDiff = Math.abs(pair.second()-spacing);
                clickedView = pair.first();
            }
        }
        for(Pair<View,Float> pair: rowSpacingOptions) {
            if(pair.first()==clickedView) {
                (pair.first()).setBackgroundResource(R.drawable.u);
                rowSpacing = pair.second();
            }
            else {
                (pair.first()).setBackgroundResource(R.drawable.v);
            }
        }
    }

    /**
     * Returns early when the tapped option equals rowSpacing. Otherwise the value is stored
     * through setOpacity, and the refresh is posted 100 ms later through ThreadUtils instead of
     * being sent at once.
     */
    private void setRowSpacing(View clickedView) {
        for(Pair<View,Float> pair: rowSpacingOptions) {
            if(pair.first()==clickedView) {
                if(rowSpacing==pair.second()) {
                    return;
                }
                (pair.first()).setBackgroundResource(R.drawable.u);
                rowSpacing = pair.second();
                currentSettings.getRenderParams().setOpacity(rowSpacing);
                if(onSettingChangeListener!=null) {
                    ThreadUtils.postDelayed(() -> {notifySettingChanged();}, 100L);
                }
            }
            else {
                (pair.first()).setBackgroundResource(R.drawable.v);
            }
        }
    }

    /**
     * The tapped view is highlighted before the checks. Without a listener the method returns and
     * typesetMode stays, so a later tap with a listener still counts as a change. Mode 0 sends
     * TYPESET_SINGLE, 1 sends TYPESET_DOUBLE and 2 sends TYPESET_CONTINUOUS.
     */
    private void setTypesetMode(View clickedView) {
        for(Pair<View,Integer> pair: typesetModeOptions) {
            if(pair.first()==clickedView) {
                ((View)(pair.first())).setBackgroundResource(R.drawable.u);
                if(onSettingChangeListener==null) {
                    return;
                }
                int targetMode = pair.second();
                if(targetMode==typesetMode) {
                    return;
                }
                // The w6 section and the typeface rebuild follow the typeset mode; any mode other
                // than 1 hides that section.
                if(targetMode==1 ) {
                    findViewById(R.id.w6).setVisibility(VISIBLE);
                    refreshTypefaces();
                }
                else {
                    findViewById(R.id.w6).setVisibility(GONE);
                }

                if(targetMode==0) {
                    onSettingChangeListener.onSettingChanged(TYPESET_SINGLE);
                }
                else if(targetMode==1) {
                    onSettingChangeListener.onSettingChanged(TYPESET_DOUBLE);
                }
                else if(targetMode==2) {
                    onSettingChangeListener.onSettingChanged(TYPESET_CONTINUOUS);
                }
                typesetMode = targetMode;
            }
            else {
                ((View)(pair.first())).setBackgroundResource(R.drawable.v);
            }
        }
    }

    /**
     * Same highlight-then-check order as the typeset setter. The value maps onto codes as 2 to
     * TURN_PAGE_FIRST, 0 to TURN_PAGE_SECOND and 1 to TURN_PAGE_THIRD, and turnPageMode is updated
     * after the callback.
     */
    private void setTurnPage(View clickedView) {
        for(Pair<View,Integer> pair: turnPageOptions) {
            if(pair.first()==clickedView) {
                ((View)(pair.first())).setBackgroundResource(R.drawable.u);
                if(onSettingChangeListener==null) {
                    return;
                }
                int targetMode = pair.second();
                if(targetMode==turnPageMode) {
                    return;
                }

                if(targetMode==2) {
                    onSettingChangeListener.onSettingChanged(TURN_PAGE_FIRST);
                }
                else if(targetMode==0) {
                    onSettingChangeListener.onSettingChanged(TURN_PAGE_SECOND);
                }
                else if(targetMode==1) {
                    onSettingChangeListener.onSettingChanged(TURN_PAGE_THIRD);
                }
                turnPageMode = targetMode;
            }
            else {
                ((View)(pair.first())).setBackgroundResource(R.drawable.v);
            }
        }
    }

    /**
     * A stored 1 is treated as 0; for example, 1 lights the first view and records 0. Any value
     * other than 0 or 2 after this mapping lights no view and leaves the field unchanged.
     */
    private void setTurnPage(int turnPageMode) {
        if(turnPageMode==1) {
            turnPageMode = 0;
        }
        for(Pair<View,Integer> pair: turnPageOptions) {
            if(pair.second()==turnPageMode) {
                ((View)(pair.first())).setBackgroundResource(R.drawable.u);
                this.turnPageMode = turnPageMode;
            }
            else {
                ((View)(pair.first())).setBackgroundResource(R.drawable.v);
            }
        }
    }

    /**
     * Lights the option whose value equals the argument and records it; a value with no option
     * lights nothing.
     */
    private void setTypesetMode(int typesetMode) {
        for(Pair<View,Integer> pair: typesetModeOptions) {
            if(pair.second()==typesetMode) {
                ((View)(pair.first())).setBackgroundResource(R.drawable.u);
                this.typesetMode = typesetMode;
            }
            else {
                ((View)(pair.first())).setBackgroundResource(R.drawable.v);
            }
        }
    }

    /**
     * The chosen mode is stored per book under a key built from "HEADER_FOOTER_KEY_" and the book
     * key, then HEADER_FOOTER_CHANGED is sent and the field is updated.
     */
    private void setHeaderFooter(View clickedView) {
        for(Pair<View,Integer> pair: headerFooterOptions) {
            if(pair.first()==clickedView) {
                ((View)(pair.first())).setBackgroundResource(R.drawable.u);
                if(onSettingChangeListener==null) {
                    return;
                }
                int targetMode = pair.second();
                if(targetMode==headerFooterMode) {
                    return;
                }
                ConfigPreferences.putNumberPreference("HEADER_FOOTER_KEY_" + currentSettings.getBookKey(), targetMode);
                onSettingChangeListener.onSettingChanged(HEADER_FOOTER_CHANGED);
                headerFooterMode = targetMode;
            }
            else {
                ((View)(pair.first())).setBackgroundResource(R.drawable.v);
            }
        }
    }

    /**
     * Highlight-only counterpart used while binding; it stores nothing and sends nothing.
     */
    private void setHeaderFooter(int headerFooterMode) {
        for(Pair<View,Integer> pair: headerFooterOptions) {
            if(pair.second()==headerFooterMode) {
                ((View)(pair.first())).setBackgroundResource(R.drawable.u);
                this.headerFooterMode = headerFooterMode;
            }
            else {
                ((View)(pair.first())).setBackgroundResource(R.drawable.v);
            }
        }
    }

    /**
     * Unlike spacing and zoom, the align value is saved through saveParams right away, before the
     * refresh is requested.
     */
    private void setAlign(View clickedView) {
        for(Pair<View,Integer> pair: alignOptions) {
            if(pair.first()==clickedView) {
                ((View)(pair.first())).setBackgroundResource(R.drawable.u);
                if(onSettingChangeListener==null) {
                    return;
                }
                int targetMode = pair.second();
                if(targetMode==alignMode) {
                    return;
                }
                currentSettings.getRenderParams().setMaxLines(targetMode);
                currentSettings.saveParams();
                onSettingChangeListener.onSettingChanged(CHANGE_REFRESH);
                alignMode = targetMode;
            }
            else {
                ((View)(pair.first())).setBackgroundResource(R.drawable.v);
            }
        }
    }

    /**
     * The parameter carries the align value that bindSettings reads from getMaxLines.
     */
    private void setAlign(int headerFooterMode) {
        for(Pair<View,Integer> pair: alignOptions) {
            if(pair.second()==headerFooterMode) {
                ((View)(pair.first())).setBackgroundResource(R.drawable.u);
                this.alignMode = headerFooterMode;
            }
            else {
                ((View)(pair.first())).setBackgroundResource(R.drawable.v);
            }
        }
    }

    /**
     * The comparison is against AppConfig, not a field. NEXT_PAGE_CHANGED is sent before the new
     * type is stored, so a listener that reads getNextPageType during the callback sees the old
     * value.
     */
    private void setNextPageType(View clickedView) {
        for(Pair<View,Integer> pair: nextPageOptions) {
            if(pair.first()==clickedView) {
                ((View)(pair.first())).setBackgroundResource(R.drawable.u);
                if(onSettingChangeListener==null) {
                    return;
                }
                int targetTye = pair.second();
                if(targetTye==readerPrefs.getNextPageType()) {
                    return;
                }
                onSettingChangeListener.onSettingChanged(NEXT_PAGE_CHANGED);
                readerPrefs.setNextPageType(targetTye);
                AppConfig.save();
            }
            else {
                ((View)(pair.first())).setBackgroundResource(R.drawable.v);
            }
        }
    }

    /**
     * Used while binding; it writes the matched type to AppConfig and saves, but sends no
     * callback.
     */
    private void setNextPageType(int headerFooterMode) {
        for(Pair<View,Integer> pair: nextPageOptions) {
            if(pair.second()==headerFooterMode) {
                ((View)(pair.first())).setBackgroundResource(R.drawable.u);
                readerPrefs.setNextPageType(headerFooterMode);
                AppConfig.save();
            }
            else {
                ((View)(pair.first())).setBackgroundResource(R.drawable.v);
            }
        }
    }

    /**
     * One callback carries every change, identified by the int codes declared at the top of the
     * class.
     */
    public interface OnSettingChangeListener {
        void onSettingChanged(int mode);
    }

}
