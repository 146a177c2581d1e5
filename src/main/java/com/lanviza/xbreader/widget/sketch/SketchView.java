/*
 * A toolbar layout, inflated from view_sketch, that wires a sketch canvas to color, pen, redo,
 * undo and close buttons. The color and pen buttons switch between two modes. Choosing color saves
 * the built brush config to SketchStore under key 0. Choosing pen saves null under key 1 and
 * deselects and hides the color button. Tapping the color button again while it is already
 * selected opens a popup with five swatches and a width seek bar. Each pick updates selectedColor
 * or strokeWidth, rebuilds the config, saves it again under key 0, and closes the popup 500 ms
 * later. Redo and undo forward to the canvas, and close calls an optional listener.
 */
package com.lanviza.xbreader.widget.sketch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.lanviza.xbreader.widget.StatusButton;

import app.storage.AppPaths;
import app.idle.ColorRes;
import app.idle.DrawableRes;
import app.idle.IdRes;
import app.idle.LayoutIds;

import drawing.BrushConfig;
import drawing.SketchStore;

import app.thread.ThreadUtils;

public class SketchView extends RelativeLayout {

    public StatusButton colorButton;
    public StatusButton penButton;
    public StatusButton redoButton;
    public StatusButton undoButton;
    public StatusButton closeButton;

    public SketchCanvas canvas;
    public BrushConfig brushConfig = new BrushConfig();

    public Context context;
    /**
     * Entry i pairs with colorViews[i] and the swatch id color_option_(i+1), and setColor depends
     * on that pairing. All three must keep five entries in the same order.
     */
    public int[] colorPalette = {0xFF4169E1, 0xFFFF4500, 0xFF3CB371, 0xFFFFA500, 0xFF000000};
    public View[] colorViews = new View[5];
    /**
     * The first palette entry is the default, and the indicator at the bottom of initViews uses
     * the same color.
     */
    public int selectedColor = colorPalette[0];
    /**
     * This is set straight from the seek bar's progress, so it uses the seek bar's range as its
     * width units.
     */
    public int strokeWidth = 2;
    public SeekBar widthSeekBar;
    /**
     * May be null, in which case close does nothing.
     */
    public CloseListener closeListener;

    public SketchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public final void initViews() {
        // Passing this view as the root attaches the inflated children to it, so the findViewById
        // lookups below can find them. This call must come first.
        LayoutInflater.from(context).inflate(LayoutIds.view_sketch, this);

        colorButton = findViewById(IdRes.color_button);
        colorButton.setIcon(DrawableRes.ic_color);

        penButton = findViewById(IdRes.pen_button);
        penButton.setIcon(DrawableRes.ic_pen);
        // The icon size is the value of AppPaths.getDimensionValueE() times 20, cut down to an
        // int.
        penButton.setIconWidth((int) (AppPaths.getDimensionValueE() * 20));
        penButton.setIconHeight((int) (AppPaths.getDimensionValueE() * 20));

        canvas = findViewById(IdRes.sketch_canvas);

        // This save happens before color and width are set on brushConfig below. The posted
        // refreshBrush at the end saves again once both are set.
        SketchStore.getInstance().save(0, brushConfig.build());
        colorButton.setOnClickListener(this::onColorButtonClick);
        // The view starts in color mode with the pen not selected, so the first tap on the color
        // button opens the popup.
        colorButton.select();
        colorButton.show();

        penButton.setOnClickListener(this::onPenButtonClick);

        redoButton = findViewById(IdRes.redo_button);
        redoButton.setIcon(DrawableRes.ic_redo);
        redoButton.setOnClickListener(this::onRedoClick);

        undoButton = findViewById(IdRes.undo_button);
        undoButton.setIcon(DrawableRes.ic_undo);
        undoButton.setOnClickListener(this::onUndoClick);

        closeButton = findViewById(IdRes.close_button);
        closeButton.setIcon(DrawableRes.ic_close);
        closeButton.setOnClickListener(this::onCloseClick);
        closeButton.setIconWidth((int) (AppPaths.getDimensionValueE() * 19));
        closeButton.setIconHeight((int) (AppPaths.getDimensionValueE() * 19));


        colorButton.setIndicatorColor(colorPalette[0]);

        brushConfig.setColor(selectedColor);
        brushConfig.setWidth(strokeWidth);

        // post runs refreshBrush later from the view's message queue, after the constructor has
        // returned.
        post(() -> refreshBrush());
    }

    private void onColorButtonClick(View view) {
        // The first tap switches to color mode and re-saves the current color and width. A tap
        // while already selected opens the popup.
        if (!colorButton.isSelected()) {
            colorButton.select();
            colorButton.show();

            // Update brush config
            brushConfig.setColor(selectedColor);
            brushConfig.setWidth(strokeWidth);

            SketchStore.getInstance().save(0, brushConfig.build());

            // Deselect pen
            penButton.deselect();
        } else {
            showColorPopup();
        }
    }

    public final void showColorPopup() {
        // Each call builds a new popup and points colorViews and widthSeekBar at its views,
        // replacing the ones from any earlier popup.
        PopupWindow colorPopup = new PopupWindow(context);
        View colorView = LayoutInflater.from(context).inflate(LayoutIds.popup_brush, null);

        colorPopup.setBackgroundDrawable(context.getDrawable(ColorRes.popup_background));
        colorPopup.setContentView(colorView);
        colorPopup.setFocusable(true);
        colorPopup.setTouchable(true);
        // With a background set, these settings let a tap outside the popup close it.
        colorPopup.setOutsideTouchable(true);

        int[] location = new int[2];
        colorButton.getLocationOnScreen(location);
        // The popup is placed with Gravity.TOP at y equal to the button's screen top minus the
        // value times 120. For example, a top of 1500 with a value of 3 gives y = 1140.
        int yOffset = (int) (AppPaths.getDimensionValueE() * 120);
        colorPopup.showAtLocation(colorButton, Gravity.TOP, 0,
                location[1] - yOffset);

        colorViews[0] = colorView.findViewById(IdRes.color_option_1);
        colorViews[1] = colorView.findViewById(IdRes.color_option_2);
        colorViews[2] = colorView.findViewById(IdRes.color_option_3);
        colorViews[3] = colorView.findViewById(IdRes.color_option_4);
        colorViews[4] = colorView.findViewById(IdRes.color_option_5);
        widthSeekBar = colorView.findViewById(IdRes.width_seek_bar);

        // Only onStopTrackingTouch does anything, so the width is applied once when the finger
        // lifts, not while dragging.
        widthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                strokeWidth = seekBar.getProgress();
                brushConfig.setWidth(strokeWidth);
                SketchStore.getInstance().save(0, brushConfig.build());
                ThreadUtils.runDelayed(() -> {
                    colorPopup.dismiss();  // Dismiss the popup
                }, 500);
            }
        });


        // Every swatch listener gets this same popup, so a pick closes the popup it came from.
        for (int i = 0; i < colorViews.length; i++) {
            colorViews[i].setOnClickListener(v -> {
                onColorSwatchClick(colorPopup, v);
            });
        }

        // onProgressChanged is empty, so setting the progress here only shows the current width
        // and saves nothing.
        setSeekBarProgress(strokeWidth);
        setColor(selectedColor);
    }

    private void setSeekBarProgress(int progress) {
        widthSeekBar.setProgress(progress);
    }

    private void setColor(int color) {
        // The check mark is found by taking the first child three levels deep. Each swatch and
        // each of those first children must be a ViewGroup, or the cast fails. A color that is not
        // in the palette hides every mark and saves nothing.
        for (int i = 0; i < colorViews.length; i++) {
            // Check mark nested inside each color swatch
            View checkMarkContainer = ((ViewGroup) ((ViewGroup) ((ViewGroup) colorViews[i]).getChildAt(0))
                    .getChildAt(0)).getChildAt(0);
            if (color == colorPalette[i]) {
                checkMarkContainer.setVisibility(View.VISIBLE);
                selectedColor = colorPalette[i];
                colorButton.setIndicatorColor(selectedColor);

                brushConfig.setColor(colorPalette[i]);

                SketchStore.getInstance().save(0, brushConfig.build());
            } else {
                checkMarkContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Swatches are matched by identity, and a view that matches none of them does nothing.
     */
    private void onColorSwatchClick(PopupWindow popup, View v) {
        for (int i = 0; i < colorViews.length; i++) {
            if (v == colorViews[i]) {
                setColor(colorPalette[i]);
                ThreadUtils.runDelayed(() -> {
                    popup.dismiss();  // Dismiss the popup
                }, 500);
            }
        }
    }

    private void onPenButtonClick(View view) {
        // Tapping the pen while it is selected does nothing. Color mode comes back only through
        // the color button.
        if (!penButton.isSelected()) {
            penButton.select();

            SketchStore.getInstance().save(1, null);
            colorButton.deselect();
            colorButton.hide();
        }
    }

    private void onRedoClick(View view) {
        // The boolean result of redo() is ignored.
        canvas.redo();
    }

    private void onUndoClick(View view) {
        // The boolean result of undo() is ignored, including the false returned after a restore.
        canvas.undo();
    }

    private void onCloseClick(View view) {
        if (closeListener != null) {
            closeListener.onClose();
        }
    }

    private void refreshBrush() {
        // Saves under the same key 0 as the color-mode paths. It is called once through post from
        // initViews.
        SketchStore.getInstance().save(0, brushConfig.build());
    }

    public void setCloseListener(CloseListener listener) {
        this.closeListener = listener;
    }

    /**
     * Has a single callback, which runs when the close button is tapped and a listener is set.
     */
    public interface CloseListener {
        void onClose();
    }
}
