/*
 * Hosts the note-taking toolbar that sits over a NoteCanvas. It inflates its layout, wires the
 * buttons to canvas actions such as undo, redo, clear and submit, and sends a few actions out as
 * BusEvents through ListenerRegistry. Pen colour, text transparency and handwriting scale are each
 * stored in ConfigPreferences and pushed to the canvas the moment they change. The button
 * backgrounds are switched between two drawables depending on whether the canvas stroke, text and
 * back-stroke lists are empty. The view registers with ListenerRegistry when attached and
 * unregisters when detached, and onEvent can update the cached hand scale.
 */
package com.lanviza.xbreader.widget.note;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanviza.xbreader.R;

import app.reader.ListenerRegistry;
import app.event.BusEvent;
import app.event.EventListener;
import app.storage.AppPaths;
import app.storage.ConfigPreferences;
import app.util.CollectionUtil;
import zaltevio.NoteLayer;
import app.thread.ThreadUtils;

import java.util.List;

public class NoteKeyboardView extends RelativeLayout implements EventListener {

    /**
     * Parallel to colorDrawables and to the five swatch views in the colour popup: index i in each
     * refers to the same colour.
     */
    public int[] colors = new int[]{0xFFFF4500, 0xFF4169E1, 0xFF3CB371, 0xFFFFA500, 0xFF000000};
    public int[] colorDrawables = new int[]{R.drawable.d, R.drawable.e, R.drawable.f, R.drawable.g, R.drawable.h};
    public View toolPanel;
    public View mainPanel;
    public NoteCanvas noteCanvas;
    public View restoreButton;
    public ImageView colorButton;
    public ImageView strokeButton;
    public ImageView backStrokeButton;
    public ImageView textButton;

    public Context context;
    /**
     * -1 means the hand scale has not been read yet; showHandScalePopup loads it from preferences
     * on first use, and onEvent can overwrite it.
     */
    public int handScale = -1;
    public View backStrokeClearButton;

    public NoteKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(context).inflate(R.layout.C0, this);
        noteCanvas = findViewById(R.id.P2);
        // Gives the canvas a back-reference to this view before any listener can fire.
        noteCanvas.setNoteKeyboardView(this);
        mainPanel = findViewById(R.id.f6);
        toolPanel = findViewById(R.id.G0);
        View canvasClose = findViewById(R.id.Q2);
        // Runs as a posted runnable, so the close view reaches the canvas after the constructor
        // returns rather than during inflation.
        noteCanvas.post(() -> setMaskCloseButton(canvasClose));
        findViewById(R.id.b0).setOnClickListener(view -> onCloseClick(view));
        findViewById(R.id.T5).setOnClickListener(this::onDoneClick);
        findViewById(R.id.S5).setOnClickListener(view -> onLineClick(view));
        findViewById(R.id.V5).setOnClickListener(view -> onHandClick(view));
        findViewById(R.id.R5).setOnClickListener(view -> onPenClick(view));
        restoreButton = findViewById(R.id.y4);
        restoreButton.setOnClickListener(this::onRestoreClick);
        strokeButton = findViewById(R.id.I6);
        backStrokeClearButton = findViewById(R.id.H6);
        backStrokeButton = findViewById(R.id.z4);
        backStrokeClearButton.setOnClickListener(this::onBackStrokeClearClick);
        findViewById(R.id.j6).setOnClickListener(this::onTextScaleClick);
        findViewById(R.id.m1).setOnClickListener(this::onHandScaleClick);
        colorButton = findViewById(R.id.j0);
        // Shows the saved pen colour on the colour button; if the stored value matches no entry in
        // colors, the layout's own background is kept.
        int color = ConfigPreferences.getIntPreferenceOrDefault("NOTE_TEXT_COLOR", 0xFFFF4500);
        for (int i = 0; i < colors.length; i++) {
            if (color == colors[i]) {
                colorButton.setBackgroundResource(colorDrawables[i]);
                break;
            }
        }
        findViewById(R.id.i0).setOnClickListener(this::onColorButtonClick);

        textButton = findViewById(R.id.M0);
        findViewById(R.id.L0).setOnClickListener(this::onEraseClick);

        ListenerRegistry.getInstance().register(this);
        // Because the flag is set here, the first onAttachedToWindow after construction skips its
        // registration block.
        registered = true;
    }

    private boolean registered;

    /**
     * Registers only when the flag is clear, which happens after onDetachedFromWindow, so a view
     * that is detached and re-attached receives events again.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!registered) {
            ListenerRegistry.getInstance().register(noteCanvas);
            ListenerRegistry.getInstance().register(this);
            registered = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        ListenerRegistry.getInstance().unregister(noteCanvas);
        ListenerRegistry.getInstance().unregister(this);
        registered = false;
        super.onDetachedFromWindow();
    }

    /**
     * The stroke and text buttons get their "has content" drawable when either the stroke list or
     * the text list has items. The back-stroke button depends only on the back-stroke list.
     */
    public void refreshButtons() {
        List<NoteStroke> strokes = noteCanvas.getStrokeList();
        List<NoteStroke> backStrokes = noteCanvas.getBackStrokeList();
        List<NoteLayer> textItems = noteCanvas.getTextList();
        if (!CollectionUtil.isNotEmpty(strokes) && !CollectionUtil.isNotEmpty(textItems)) {
            strokeButton.setBackgroundResource(R.drawable.q);
        } else {
            strokeButton.setBackgroundResource(R.drawable.p);
        }

        if (CollectionUtil.isNotEmpty(backStrokes)) {
            backStrokeButton.setBackgroundResource(R.drawable.p);
        } else {
            backStrokeButton.setBackgroundResource(R.drawable.q);
        }

        if (!CollectionUtil.isNotEmpty(strokes) && !CollectionUtil.isNotEmpty(textItems)) {
            textButton.setBackgroundResource(R.drawable.j);
        } else {
            textButton.setBackgroundResource(R.drawable.i);
        }
    }

    public static void onCloseClick(View view) {
        ListenerRegistry.notifyPause();
    }

    public static void onLineClick(View view) {
        ListenerRegistry.dispatchPageEvent(new BusEvent(5));
    }

    public static void onHandClick(View view) {
        ListenerRegistry.dispatchPageEvent(new BusEvent(4));
    }

    public static void onPenClick(View view) {
        ListenerRegistry.dispatchPageEvent(new BusEvent(6));
    }

    /**
     * Calls redo on the canvas, then updates each button in one direction only: the back-stroke
     * button is switched to its empty look once that list empties, and the stroke button to its
     * filled look once strokes exist.
     */
    public final void onRestoreClick(View view) {
        noteCanvas.redo();
        List<NoteStroke> backStrokeList = noteCanvas.getBackStrokeList();
        if (CollectionUtil.isEmpty(backStrokeList)) {
            backStrokeButton.setBackgroundResource(R.drawable.q);
        }
        List<NoteStroke> strokeList = noteCanvas.getStrokeList();
        if (CollectionUtil.isNotEmpty(strokeList)) {
            strokeButton.setBackgroundResource(R.drawable.p);
        }
    }

    /**
     * Calls undo on the canvas, then gives the back-stroke button its filled drawable if the
     * back-stroke list now has items.
     */
    public final void onBackStrokeClearClick(View view) {
        noteCanvas.undo();
        if (CollectionUtil.isNotEmpty(noteCanvas.getBackStrokeList())) {
            backStrokeButton.setBackgroundResource(R.drawable.p);
        }
    }

    public final void onTextScaleClick(View view) {
        showTextTransparencyPopup();
    }

    public final void onHandScaleClick(View view) {
        showHandScalePopup();
    }

    public final void onColorButtonClick(View view) {
        showColorPicker();
    }

    /**
     * Puts all three buttons into their empty look before clearing the canvas, without reading the
     * lists.
     */
    public final void onEraseClick(View view) {
        textButton.setBackgroundResource(R.drawable.j);
        strokeButton.setBackgroundResource(R.drawable.q);
        backStrokeButton.setBackgroundResource(R.drawable.q);
        noteCanvas.clearAll();
    }

    /**
     * Commits the canvas's current input, then swaps back from the tool panel to the main panel.
     */
    public final void onDoneClick(View view) {
        noteCanvas.submitCurrent();
        hideToolPanel();
    }

    /**
     * Finds the index of the tapped swatch and uses it for colors and colorDrawables alike. It
     * ticks the swatch, sets the button, saves the preference and sets the canvas pen colour. The
     * popup is dismissed 1000 ms later. A view matching no swatch does nothing.
     */
    public final void onColorPicked(View[] colorViews, PopupWindow popupWindow, View view) {
        for (int i = 0; i < colorViews.length; i++) {
            if (view == colorViews[i]) {
                selectColorView(colorViews, colors[i]);
                colorButton.setBackgroundResource(colorDrawables[i]);
                ConfigPreferences.putNumberPreference("NOTE_TEXT_COLOR", colors[i]);
                noteCanvas.setPenColor(colors[i]);
                ThreadUtils.postDelayed(() -> dismissPopup(popupWindow), 1000L);
                return;
            }
        }
    }

    /**
     * Each swatch's indicator is reached through three levels of first children, so the popup
     * layout must keep that nesting. Only the indicator whose colour equals the given value stays
     * visible. views must be no longer than colors.
     */
    public final void selectColorView(View[] views, int color) {
        for (int i = 0; i < views.length; i++) {
            View view = ((ViewGroup)((ViewGroup)((ViewGroup) views[i]).getChildAt(0)).getChildAt(0)).getChildAt(0);
            if (color == colors[i]) {
                view.setVisibility(View.VISIBLE);
            }else {
                view.setVisibility(View.GONE);
            }
        }
    }

    public final void selectTextColorView(View[] views, int color) {
        for (int i = 0; i < views.length; i++) {
            View view = ((ViewGroup)((ViewGroup)((ViewGroup) views[i]).getChildAt(0)).getChildAt(0)).getChildAt(0);
            if (color == colors[i]) {
                view.setVisibility(View.VISIBLE);
            }else {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds a new popup on every call, ticks the saved colour, and places it full-width and 80
     * scaled units tall, shifted 120 scaled units upward from toolPanel.
     */
    public final void showColorPicker() {
        int color = ConfigPreferences.getIntPreferenceOrDefault("NOTE_TEXT_COLOR", 0xFFFF4500);
        View[] colorViews = new View[5];
        View colorView = LayoutInflater.from(getContext()).inflate(R.layout.L0, null);
        colorViews[0] = colorView.findViewById(R.id.K3);
        colorViews[1] = colorView.findViewById(R.id.L3);
        colorViews[2] = colorView.findViewById(R.id.M3);
        colorViews[3] = colorView.findViewById(R.id.N3);
        colorViews[4] = colorView.findViewById(R.id.O3);
        selectTextColorView(colorViews, color);
        PopupWindow popupWindow = new PopupWindow(colorView, AppPaths.getScreenWidth(), (int) AppPaths.scaleDimension(80.0F));
        for (int i = 0; i < 5; i++) {
            // Each listener shares colorViews and this popup, so onColorPicked can update the
            // ticks and dismiss the correct window.
            colorViews[i].setOnClickListener(view -> onColorPicked(colorViews, popupWindow, view));
        }
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(toolPanel, 0, (int)-AppPaths.scaleDimension(120.0F), Gravity.TOP);
    }

    public final void showTextTransparencyPopup() {
        View transparentView = LayoutInflater.from(getContext()).inflate(R.layout.O0, null);
        SeekBar seekBar = (SeekBar) transparentView.findViewById(R.id.j6);
        int globalAlpha = ConfigPreferences.getIntPreferenceOrDefault("NOTE_TEXT_TRANSPARENT", 100);
        // Progress is set before the listener is attached, so loading the saved value neither
        // writes it back nor pushes it to the canvas.
        seekBar.setProgress(globalAlpha);
        PopupWindow popupWindow = new PopupWindow(transparentView, AppPaths.getScreenWidth(), (int) AppPaths.scaleDimension(80.0F));
        popupWindow.setOutsideTouchable(true);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Every change, including a drag, is saved and applied to the canvas at once.
                ConfigPreferences.putNumberPreference("NOTE_TEXT_TRANSPARENT", i);
                noteCanvas.setTextTransparent(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        popupWindow.showAsDropDown(toolPanel, 0, (int)-AppPaths.scaleDimension(120.0F), Gravity.TOP);
    }

    public final void showHandScalePopup() {
        View handScaleView = LayoutInflater.from(getContext()).inflate(R.layout.M0, null);
        SeekBar handScaleBar = (SeekBar) handScaleView.findViewById(R.id.n1);
        // Reads the preference only while handScale still holds -1; after that, the in-memory
        // value is shown.
        if (handScale == -1) {
            handScale = ConfigPreferences.getIntPreferenceOrDefault("NOTE_HAND_TEXT_SCALE", 100);
        }
        TextView handScaleInfo = (TextView) handScaleView.findViewById(R.id.o1);
        handScaleInfo.setText("手写缩放级别:" + handScale);
        handScaleView.findViewById(R.id.R4).setOnClickListener(view -> resetHandScale(handScaleBar, view));
        // As with the transparency bar, the initial progress is set before the listener, so
        // opening the popup changes nothing.
        handScaleBar.setProgress(handScale);
        PopupWindow popupWindow = new PopupWindow(handScaleView, AppPaths.getScreenWidth(), (int) AppPaths.scaleDimension(120.0F));
        popupWindow.setOutsideTouchable(true);
        handScaleBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                ConfigPreferences.putNumberPreference("NOTE_HAND_TEXT_SCALE", i);
                noteCanvas.setHandTextScale(i);
                // Keeps the field in step, so the next popup opens at this value without
                // re-reading preferences.
                handScale = i;
                handScaleInfo.setText("手写缩放级别:" + handScale);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        popupWindow.showAsDropDown(toolPanel, 0, (int) -AppPaths.scaleDimension(120.0F), Gravity.TOP);
    }

    /**
     * SeekBar.setProgress notifies the change listener when the value actually changes, so a reset
     * from another value saves 100, applies it and updates the label; if the bar is already at
     * 100, nothing fires.
     */
    public static void resetHandScale(SeekBar seekBar, View view) {
        seekBar.setProgress(100);
    }

    /**
     * The popup may already be gone by the time the delayed call runs, for example after an
     * outside touch, hence the isShowing check.
     */
    public static void dismissPopup(PopupWindow colorPopup) {
        if (colorPopup != null && colorPopup.isShowing()) {
            colorPopup.dismiss();
        }
    }

    public void showToolPanel() {
        toolPanel.setVisibility(View.VISIBLE);
        mainPanel.setVisibility(View.GONE);
    }

    public void hideToolPanel() {
        toolPanel.setVisibility(View.GONE);
        mainPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Only type 8 is handled; its data is unboxed as an Integer and becomes the cached hand scale
     * used by the next popup.
     */
    @Override
    public void onEvent(BusEvent event) {
        if(event.getType() == 8) {
            handScale = (Integer) event.getData();
        }
    }

    public final void setMaskCloseButton(View view) {
        noteCanvas.setMaskCloseBtn(view);
    }
}
