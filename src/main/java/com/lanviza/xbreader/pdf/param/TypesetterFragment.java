/*
 * Edits a book's typesetting parameters. onCreateView takes the book and page from the host, fills
 * each number input and switch from the book's ThemeStyle and ReaderStyle, and renders the page
 * preview once layout is done. The previous and next buttons move the preview and report the new
 * page to the host, which caches bitmaps and prepares neighbouring pages. saveSettings writes
 * every control back into the two style objects and saves them. It runs on pause and before
 * previewing, but only after the first page has rendered, and that same pageRendered flag gates
 * switching to the watermark, box and night panels.
 */
package com.lanviza.xbreader.pdf.param;

import android.content.DialogInterface;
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
import android.widget.RadioButton;
import android.widget.Switch;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.pdf.PreviewActivity;
import com.lanviza.xbreader.widget.InputNumberView;
import com.lanviza.xbreader.widget.photoview.PhotoView;

import app.note.BookFileHelper;

import analytics.ApiClient;

import app.pdf.core.BookData;
import app.pdf.core.ReaderStyle;
import app.pdf.core.ThemeStyle;

public class TypesetterFragment extends ParamFragment {
    public PhotoView previewImage;
    public InputNumberView wordSpacingInput, fontSizeInput, topMarginInput, bottomMarginInput,
            charsPerLineInput,
            lineSpacingInput,
            paragraphSpacingInput,  columnGapInput,brightnessInput,contrastInput,dpiInput,pageJumpInput,letterSpacingInput,borderWidthInput;
    public View rootView;
    /**
     * Local page cursor. It starts from the host's page and is kept in step with it through
     * showPage.
     */
    public int currentPage;
    /**
     * Taken from the host in onCreateView; loadSettings and saveSettings read and change its style
     * objects directly.
     */
    public BookData pdf;

    public Switch watermarkSwitch,nightSwitch,boxSwitch,frameSwitch,imageSwitch;

    public Bitmap pageBitmap;
    public RadioButton alignLeftRadio,alignCenterRadio,alignRightRadio,alignJustifyRadio;
    public RadioButton singleModeRadio,doubleModeRadio;
    /**
     * Becomes true once the first preview image is drawn. Until then, saving, previewing and panel
     * switches are ignored.
     */
    public boolean pageRendered = false;

    /**
     * Binds each control to one stored value and its allowed range, with limits passed as strings.
     * Inputs given a "0.1" step are read back with Float.parseFloat in saveSettings, and the rest
     * with Integer.parseInt.
     */
    private void loadSettings() {
        ThemeStyle renderSettings = pdf.getRenderParams();
        ReaderStyle layoutSettings = pdf.getLayoutParams();
        lineSpacingInput = rootView.findViewById(R.id.pdf4_line_spacing);

        lineSpacingInput.setValue(renderSettings.getLineSpacing());
        lineSpacingInput.setStep("0.1");
        lineSpacingInput.setMax("5");
        lineSpacingInput.setMin("1.3");
        paragraphSpacingInput = rootView.findViewById(R.id.pdf4_paragraph_spacing);
        // Each control pairs with the getter read here and the matching setter in saveSettings,
        // whatever its field name; this one uses getOpacity and setOpacity.
        paragraphSpacingInput.setValue(renderSettings.getOpacity());
        paragraphSpacingInput.setStep("0.1");
        paragraphSpacingInput.setMax("2.0");
        paragraphSpacingInput.setMin("0.3");
//字号控制
        fontSizeInput = rootView.findViewById(R.id.pdf4_font_size);
        fontSizeInput.setValue(layoutSettings.getFontSize());
        fontSizeInput.setMin("5");
        fontSizeInput.setMax("80");

        //边距控制
        charsPerLineInput = rootView.findViewById(R.id.pdf4_chars_per_line);
        charsPerLineInput.setValue(renderSettings.getMargin());
        charsPerLineInput.setMin("2");
        charsPerLineInput.setMax("30");
        wordSpacingInput = rootView.findViewById(R.id.pdf4_word_spacing);
        wordSpacingInput.setValue(renderSettings.getParagraphSpacing());
        wordSpacingInput.setMin("1");
        wordSpacingInput.setMax("8");
        wordSpacingInput.setStep("0.1");

        watermarkSwitch = rootView.findViewById(R.id.pdf4_text_watermark);
        // The listener is attached before setChecked so the watermark group can follow the stored
        // value. setChecked only fires the listener when the state actually changes.
        watermarkSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onWatermarkToggled(buttonView, isChecked));
        watermarkSwitch.setChecked(renderSettings.getShowStatusBar());
        topMarginInput = rootView.findViewById(R.id.pdf4_columns_margins);
        topMarginInput.setValue(renderSettings.getDividerWidth());
        topMarginInput.setMin("1");
        topMarginInput.setMax("20");
        bottomMarginInput = rootView.findViewById(R.id.pdf4_columns_margins_section);
        bottomMarginInput.setValue(renderSettings.getIndent());
        bottomMarginInput.setMin("2");
        bottomMarginInput.setMax("40");

        nightSwitch = rootView.findViewById(R.id.pdf4_night_switch);
        nightSwitch.setChecked(layoutSettings.isShowTitle());

        frameSwitch = rootView.findViewById(R.id.pdf4_frame);
        frameSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onFrameToggled(buttonView, isChecked));
        // Visibility is set directly because the setChecked call below fires onFrameToggled only
        // when the state changes; an unchanged switch would otherwise leave the group as laid out.
        rootView.findViewById(R.id.pdf4_lightGroup).setVisibility(
                renderSettings.getAutoBrightness() ? View.VISIBLE : View.GONE);
        frameSwitch.setChecked(renderSettings.getAutoBrightness());

        columnGapInput = rootView.findViewById(R.id.pdf4_column_gap);
        columnGapInput.setValue(renderSettings.getColumnCount());
        columnGapInput.setMax("5");
        columnGapInput.setMin("1");

        brightnessInput = rootView.findViewById(R.id.pdf4_brightness);
        brightnessInput.setValue(layoutSettings.getBrightness());
        brightnessInput.setMin("0");
        brightnessInput.setMax("6");

        contrastInput = rootView.findViewById(R.id.pdf4_contrast);
        contrastInput.setValue(layoutSettings.getVolume());
        contrastInput.setMin("0");
        contrastInput.setMax("8");

        imageSwitch = rootView.findViewById(R.id.pdf4_image);
        imageSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onImageToggled(buttonView, isChecked));
        imageSwitch.setChecked(layoutSettings.isAutoScroll());

        dpiInput = rootView.findViewById(R.id.pdf4_dpi);
        dpiInput.setValue(layoutSettings.getPageHeight());
        dpiInput.setMax("240");
        dpiInput.setMin("150");

        pageJumpInput = rootView.findViewById(R.id.pdf4_page_jump);
        // The stored index is zero-based and shown one-based: a stored 2 appears as 3, and the
        // maximum equals getColumnCount().
        pageJumpInput.setValue(pdf.getPageStyle() + 1);
        pageJumpInput.setMax(pdf.getColumnCount() + "");
        pageJumpInput.setMin("1");

        letterSpacingInput = rootView.findViewById(R.id.pdf4_letter_spacing);
        letterSpacingInput.setValue(renderSettings.getLineHeight());
        letterSpacingInput.setStep("0.1");
        letterSpacingInput.setMin("0.5");
        letterSpacingInput.setMax("2.2");

        alignLeftRadio = rootView.findViewById(R.id.p3_radioAlignLeft);
        alignCenterRadio = rootView.findViewById(R.id.p3_radioAlignCenter);
        alignRightRadio = rootView.findViewById(R.id.p3_radioAlignRight);
        alignJustifyRadio = rootView.findViewById(R.id.p3_radioAlignJustified);
        // 根据保存的值选中对应单选按钮
        int align = renderSettings.getChapterIndex();
        // Values outside 0 to 3 leave every alignment radio as laid out.
        switch (align) {
            case 0:
                alignLeftRadio.setChecked(true);
                break; // 左对齐
            case 1:
                alignCenterRadio.setChecked(true);
                break; // 居中
            case 2:
                alignRightRadio.setChecked(true);
                break; // 右对齐
            case 3:
                alignJustifyRadio.setChecked(true);
                break; // 两端对齐
        }
        singleModeRadio = rootView.findViewById(R.id.pdf4_radioSingle);
        doubleModeRadio = rootView.findViewById(R.id.pdf4_radioDouble);
        // 根据保存的值初始化选中状态
        int pageMode = renderSettings.getFontIndex();
        // Only 1 and 2 select a button. Any other stored value leaves both unchecked, and
        // saveSettings then writes it back as 1.
        if (pageMode == 1) {
            singleModeRadio.setChecked(true);
        } else if (pageMode == 2) {
            doubleModeRadio.setChecked(true);
        }

        boxSwitch = rootView.findViewById(R.id.pdf4_box_switch);
        boxSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onBoxToggled(buttonView, isChecked));

        // Set directly for the same reason as the light group: the listener does not fire if
        // setChecked leaves the state unchanged.
        rootView.findViewById(R.id.pdf4_boxGroup).setVisibility(renderSettings.getShowPageNumber() ? View.VISIBLE : View.GONE);
        boxSwitch.setChecked(renderSettings.getShowPageNumber());

        borderWidthInput = rootView.findViewById(R.id.pdf4_border_width);
        borderWidthInput.setValue(renderSettings.getMaxLines());
        borderWidthInput.setMin("1");
        borderWidthInput.setMax("5");
    }

    private void onWatermarkToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            rootView.findViewById(R.id.pdf4_watermarkGroup).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.pdf4_watermarkGroup).setVisibility(View.GONE);
        }
    }


    private void onFrameToggled(CompoundButton buttonView, boolean isChecked) {
        rootView.findViewById(R.id.pdf4_lightGroup).setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }

    /**
     * Called through previewImage.post, so the image view is attached and measured before the
     * first bitmap is set.
     */
    private void renderFirstPage() {
        showPageImage(currentPage);
        pageRendered = true;
    }

    /**
     * At page 0 it only shows a toast. Otherwise it moves the host's page, whose neighbours are
     * then prepared in the background, and draws the new page.
     */
    private void onPrevPage(View v) {
        if (currentPage > 0) {
            currentPage--;
            showPage(currentPage);
            showPageImage(currentPage);
        } else {
            showToast("已经是第一页了");
        }
    }

    private void onNextPage(View v) {
        // The last index is getColumnCount() - 1; at that page a toast is shown instead.
        if (currentPage < pdf.getColumnCount() - 1) {
            currentPage++;
            showPage(currentPage);
            showPageImage(currentPage);
        } else {
            showToast("已经是最后一页了");
        }
    }

    /**
     * Ignored until the preview has been drawn. The host saves parameters before replacing this
     * panel, and the replaced panel's onPause then saves its controls.
     */
    private void onWatermarkClick(View v) {
        if (pageRendered) {
            switchFragment(new WatermarkFragment());

        }
    }

    private void onBoxClick(View v) {
        if (pageRendered) {
            switchFragment(new BoxFragment());
        }
    }

    private void onNightClick(View v) {
        if (pageRendered) {
            switchFragment(new NightFragment());

        }
    }

    private void onResetClick(View v) {
        // Asks for confirmation before resetDefaults replaces both style objects.
        showAlertWithTitle("提示","要恢复默认参数吗？",(dialog,which)->resetDefaults(dialog,which));

    }

    /**
     * Writes each control into the setter matching the getter loadSettings used, then persists.
     * Every input must hold a parsable number, otherwise parseInt or parseFloat throws
     * NumberFormatException.
     */
    private void saveSettings() {
        ThemeStyle renderSettings = pdf.getRenderParams();
        renderSettings.setLineSpacing(Float.parseFloat(lineSpacingInput.getValue()));
        renderSettings.setOpacity(Float.parseFloat(paragraphSpacingInput.getValue()));
        renderSettings.setMargin(Integer.parseInt(charsPerLineInput.getValue()));
        renderSettings.setParagraphSpacing(Float.parseFloat(wordSpacingInput.getValue()));
        renderSettings.setShowStatusBar(watermarkSwitch.isChecked());
        renderSettings.setDividerWidth(Integer.parseInt(topMarginInput.getValue()));
        renderSettings.setIndent(Integer.parseInt(bottomMarginInput.getValue()));
        renderSettings.setLineHeight(Float.parseFloat(letterSpacingInput.getValue()));
        renderSettings.setAutoBrightness(frameSwitch.isChecked());
        renderSettings.setColumnCount(Integer.parseInt(columnGapInput.getValue()));
        ReaderStyle layoutSettings = pdf.getLayoutParams();
        layoutSettings.setFontSize(Integer.parseInt(fontSizeInput.getValue()));
        layoutSettings.setShowTitle(nightSwitch.isChecked());
        layoutSettings.setBrightness(Integer.parseInt(brightnessInput.getValue()));
        layoutSettings.setVolume(Integer.parseInt(contrastInput.getValue()));
        layoutSettings.setAutoScroll(imageSwitch.isChecked());
        layoutSettings.setPageHeight(Integer.parseInt(dpiInput.getValue()));
        // Justified is checked last and overrides the other choices; with no alignment radio
        // checked the value stays 0, the same as left.
        int newAlign = 0;
        if (alignCenterRadio.isChecked()) newAlign = 1;
        else if (alignRightRadio.isChecked()) newAlign = 2;
        if (alignJustifyRadio.isChecked()) newAlign = 3;
        renderSettings.setChapterIndex(newAlign);
        // 保存单页/双页模式
        int newPageMode = 1; // 默认单页
        if (singleModeRadio.isChecked()) newPageMode = 1;
        else if (doubleModeRadio.isChecked()) newPageMode = 2;
        renderSettings.setFontIndex(newPageMode);
        renderSettings.setShowPageNumber(boxSwitch.isChecked());
        renderSettings.setMaxLines(Integer.parseInt(borderWidthInput.getValue()));
        // The style objects are saved through saveParams. The page index below is saved
        // separately, and only when it changed.
        pdf.saveParams();
        // The input is one-based: entering 3 gives index 2, and BookFileHelper.saveConfig runs
        // only if that differs from the current getPageStyle().
        int jump = Integer.parseInt(pageJumpInput.getValue()) - 1;
        if (jump != pdf.getPageStyle()) {
            pdf.setPageStyle(jump);
            BookFileHelper.saveConfig(pdf);
            // Hands the same book object back to the host so its pdfDocument field refers to it.
            setPdf(pdf);
        }
    }

    /**
     * Checks the host's cache first and renders through BookFileHelper.getPageBitmap only on a
     * miss. A null result is not cached, so the next call tries again.
     */
    private void showPageImage(int page) {
        pageBitmap = getCachedBitmap(page);
        if(pageBitmap==null) {
            pageBitmap=BookFileHelper.getPageBitmap(pdf, page);
            cacheBitmap(page,pageBitmap);
        }
        BitmapDrawable d = new BitmapDrawable(pageBitmap);
        previewImage.setImageDrawable(d);
    }

    /**
     * The image quality group is hidden while this switch is on and shown while it is off, the
     * reverse of the other switches.
     */
    public final void onImageToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            rootView.findViewById(R.id.pdf4_image_quality_group).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.pdf4_image_quality_group).setVisibility(View.VISIBLE);
        }
    }

    public final void onBoxToggled(CompoundButton buttonView, boolean isChecked) {
        rootView.findViewById(R.id.pdf4_boxGroup).setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }

    /**
     * Fresh ThemeStyle and ReaderStyle objects supply the defaults. loadSettings pushes them into
     * the controls and saveSettings persists them; the page index belongs to neither object, so it
     * is kept.
     */
    public final void resetDefaults( DialogInterface dialog,int i) {
        pdf.setLayoutParams(new ReaderStyle());
        pdf.setRenderParams(new ThemeStyle());
        loadSettings();
        saveSettings();
    }

    /**
     * The happy item starts PreviewActivity with PREVIEW_MODE false and the cry item with true.
     * Any other item starts it without that extra.
     */
    public final boolean onPreviewMenuItem(Intent intent, MenuItem item) {
        if (item.getItemId() == R.id.pdf_param_preview_happy) {
            intent.putExtra("PREVIEW_MODE", false);
        } else if (item.getItemId() == R.id.pdf_param_preview_cry) {
            intent.putExtra("PREVIEW_MODE", true);
        }
        startActivity(intent);
        return true;
    }

    @Override
    public void onPreviewClick(View v) {
        // Controls are saved before the menu opens, so the stored parameters are current when
        // PreviewActivity is started with only the book key and page.
        if (!pageRendered) return;
        saveSettings();
        PopupMenu popup = new PopupMenu(getActivity(), v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_pdf_param, popup.getMenu());
        final Intent intent = new Intent(v.getContext(), PreviewActivity.class);
        intent.putExtra("PDF", pdf.getBookKey());
        intent.putExtra("PDF_PAGE", currentPage);
        popup.setOnMenuItemClickListener(item -> onPreviewMenuItem(intent, item));
        popup.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters from the container are not applied to
        // the root view.
        rootView = inflater.inflate(R.layout.fragment_pdf_paramater, null);
        currentPage = getPageNo();
        pdf = getPdf();
        previewImage = (PhotoView) rootView.findViewById(R.id.test_image);
        // Deferred until the view is attached and measured; pageRendered stays false until then.
        previewImage.post(() -> renderFirstPage());

        rootView.findViewById(R.id.test_fold_left).setOnClickListener(v -> onPrevPage(v));
        rootView.findViewById(R.id.pdf4_next_page).setOnClickListener(v -> onNextPage(v));
        rootView.findViewById(R.id.pdf4_watermark).setOnClickListener(v -> onWatermarkClick(v));
        rootView.findViewById(R.id.pdf4_box).setOnClickListener(v -> onBoxClick(v));
        rootView.findViewById(R.id.pdf4_night).setOnClickListener(v -> onNightClick(v));
        // Must run after pdf is set, because loadSettings reads the book's style objects and page
        // count.
        loadSettings();
        rootView.findViewById(R.id.pdf4_reset).setOnClickListener(v -> onResetClick(v));
        ApiClient.reportAction("排版参数页");
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Skipped when the panel is paused before its first render, so controls that were never
        // shown are not written back.
        if (pageRendered) {
            saveSettings();
        }
    }
}
