/*
 * Shows the current page image next to two switches and two stepped number inputs, which read and
 * write the document's ThemeStyle. onCreateView binds the controls from the style and posts the
 * first page load to run after layout; that load sets `loaded`. Fragment switches, preview and
 * onPause do nothing until `loaded` is set. saveSettings copies the controls back into the style
 * and saves the params; it runs before a preview and on pause.
 */
package com.lanviza.xbreader.pdf.param;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import android.widget.Switch;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.pdf.PreviewActivity;
import com.lanviza.xbreader.widget.InputNumberView;
import com.lanviza.xbreader.widget.photoview.PhotoView;

import analytics.ApiClient;

import app.note.BookFileHelper;

import app.pdf.core.BookData;
import app.pdf.core.ThemeStyle;

public class NightFragment extends ParamFragment {

    public View rootView;
    public BookData document;
    public PhotoView photoView;
    public Bitmap pageBitmap;
    public int pageIndex;
    public Switch nightSwitch;
    public Switch overlaySwitch;
    public InputNumberView brightnessInput;
    public InputNumberView opacityInput;
    /**
     * Set once the first page image has loaded; fragment switching, preview and onPause check it.
     */
    public boolean loaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.d0, null);
        pageIndex = getPageNo();
        document = getPdf();
        photoView = (PhotoView) rootView.findViewById(R.id.P3);
        photoView.post(this::onPageReady);

        rootView.findViewById(R.id.W3).setOnClickListener(this::goPrevPage);
        rootView.findViewById(R.id.G2).setOnClickListener(this::goNextPage);
        rootView.findViewById(R.id.M6).setOnClickListener(this::openWatermark);
        rootView.findViewById(R.id.B).setOnClickListener(this::openBox);
        rootView.findViewById(R.id.F6).setOnClickListener(this::openTypesetter);

        bindSettings();
        ApiClient.reportAction("排版参数页");
        return rootView;
    }

    /**
     * Posted from onCreateView so it runs after the view has been laid out.
     */
    private void onPageReady() {
        // 加载当前页，初始化photoView
        showPageImage(pageIndex);
        loaded = true;
    }

    /**
     * The lowest page reached is 0 and the highest is getColumnCount() − 1.
     */
    private void goPrevPage(View v) {
        if (pageIndex > 0) {
            pageIndex--;
            showPage(pageIndex);
            showPageImage(pageIndex);
        } else {
            showToast("已经是第一页了");
        }
    }

    /**
     * Stops at getColumnCount() − 1 and shows a toast there instead.
     */
    private void goNextPage(View v) {
        if (pageIndex < document.getColumnCount() - 1) {
            pageIndex++;
            showPage(pageIndex);
            showPageImage(pageIndex);
        } else {
            showToast("已经是最后一页了");
        }
    }

    public final void openWatermark(View v) {
        if (!loaded) {
            return;
        }
        switchFragment(new WatermarkFragment());
    }

    public final void openBox(View v) {
        if (!loaded) {
            return;
        }
        switchFragment(new BoxFragment());
    }

    private void openTypesetter(View v) {
        if (!loaded) {
            return;
        }
        switchFragment(new TypesetterFragment());
    }

    /**
     * Takes the bitmap from the cache, or renders and caches it, then shows it in the PhotoView.
     */
    private void showPageImage(int page) {
        pageBitmap = getCachedBitmap(page);
        if (pageBitmap == null) {
            pageBitmap = BookFileHelper.getPageBitmap(document, page);
            cacheBitmap(page, pageBitmap);
        }
        BitmapDrawable bitmapDrawable = new BitmapDrawable(pageBitmap);
        photoView.setImageDrawable(bitmapDrawable);
    }

    /**
     * nightSwitch reads getSmoothScroll and overlaySwitch reads getWideScreen. brightnessInput
     * takes getTitleFontSize in 0..25 with step 1, and opacityInput takes getPageDelay in 0..90
     * with step 5.
     */
    private void bindSettings() {
        ThemeStyle style = document.getRenderParams();
        nightSwitch = (Switch) rootView.findViewById(R.id.t1);
        nightSwitch.setChecked(style.getSmoothScroll());
        overlaySwitch = (Switch) rootView.findViewById(R.id.F4);
        // The listener is attached before setChecked, so the stored state also sets the visibility
        // of view l0 right away.
        overlaySwitch.setOnCheckedChangeListener((v, b)->onOverlayToggled(v, b));
        overlaySwitch.setChecked(style.getWideScreen());
        brightnessInput = (InputNumberView) rootView.findViewById(R.id.k0);
        brightnessInput.setValue(style.getTitleFontSize());
        brightnessInput.setStep("1");
        brightnessInput.setMax("25");
        brightnessInput.setMin("0");
        opacityInput = (InputNumberView) rootView.findViewById(R.id.V6);
        opacityInput.setValue(style.getPageDelay());
        opacityInput.setStep("5");
        opacityInput.setMax("90");
        opacityInput.setMin("0");
    }

    /**
     * Shows view l0 only while the overlay switch is on.
     */
    public final void onOverlayToggled(CompoundButton v, boolean checked) {
        rootView.findViewById(R.id.l0).setVisibility(checked ? View.VISIBLE : View.GONE);
    }

    public final boolean onPreviewMenuItem(Intent it, MenuItem item) {
        if (item.getItemId() == R.id.i3) {
            it.putExtra("PREVIEW_MODE", false);
        } else if (item.getItemId() == R.id.V2) {
            it.putExtra("PREVIEW_MODE", true);
        }
        startActivity(it);
        return true;
    }

    /**
     * Writes each control back to the ThemeStyle getter it was read from in bindSettings. Both
     * inputs must hold integer text, because Integer.parseInt throws otherwise.
     */
    public final void saveSettings() {
        ThemeStyle style = document.getRenderParams();
        style.setSmoothScroll(nightSwitch.isChecked());
        style.setWideScreen(overlaySwitch.isChecked());
        style.setTitleFontSize(Integer.parseInt(brightnessInput.getValue()));
        style.setPageDelay(Integer.parseInt(opacityInput.getValue()));
        document.saveParams();
    }

    @Override
    public void onPreviewClick(View v) {
        if (!loaded) {
            return;
        }
        saveSettings();
        PopupMenu popup = new PopupMenu(getActivity(), v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.c, popup.getMenu());

        Intent it = new Intent(v.getContext(), PreviewActivity.class);
        it.putExtra("PDF", document.getBookKey());
        it.putExtra("PDF_PAGE", pageIndex);
        popup.setOnMenuItemClickListener((item)->onPreviewMenuItem(it, item));
        popup.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!loaded) {
            return;
        }
        saveSettings();
    }
}
