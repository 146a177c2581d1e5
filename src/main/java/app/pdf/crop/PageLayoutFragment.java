/*
 * Shows one rendered page of the current document beside a panel of layout controls, and moves
 * values between those controls and the document's DisplayStyle and ExtractSettings objects.
 * onCreateView inflates the view, fills every control through bindSettings and posts the first
 * page render; only after that render does the loaded flag allow the sub-screens, the preview menu
 * and saving. saveSettings writes the controls back and persists them with saveParams, and it also
 * saves the book info when the start page changed. Page bitmaps come from getPageBitmap, or are
 * rendered by BookUtils and handed to setPageBitmap when that returns null.
 */
package app.pdf.crop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.Switch;

import com.lanviza.xbreader.pdf.PreviewActivity;
import com.lanviza.xbreader.widget.InputNumberView;
import com.lanviza.xbreader.widget.photoview.PhotoView;

import app.util.BookUtils;

import app.idle.R;

import analytics.ApiClient;

import app.pdf.layout.DisplayStyle;
import app.pdf.layout.DocumentState;
import app.pdf.layout.ExtractSettings;

public class PageLayoutFragment extends ParamFragment {

    public PhotoView pageView;
    /**
     * Zero-based index of the page on screen, kept within 0 to getPageCount()-1 by the two
     * navigation handlers.
     */
    public int pageIndex;
    /**
     * Document being edited; bindSettings reads its view and render option objects and
     * saveSettings writes to them.
     */
    public DocumentState session;
    /**
     * Bitmap of the page currently shown, replaced on each showPage call.
     */
    public Bitmap pageBitmap;
	/**
	 * Becomes true only after the first posted page render. Until then the sub-screen buttons, the
	 * popup menu and onPause skip their work, so settings are not saved before a page has been
	 * shown.
	 */
	public boolean loaded = false;
    public Switch pageNumberSwitch;
    public InputNumberView thicknessInput;
    public View rootView;
    public InputNumberView topMarginInput;
	public InputNumberView fontScaleInput;
    public InputNumberView lineSpacingInput;
    public InputNumberView columnGapInput;
	public InputNumberView scaleInput;
    public Switch showHeaderSwitch;
    public InputNumberView columnCountInput;
	public InputNumberView paddingInput;
    public Switch nightModeSwitch;
    public InputNumberView ratioInput;
    public Switch cropSwitch;
	public InputNumberView startPageInput;
    public InputNumberView frameHeightInput;
    public InputNumberView offsetXInput;
    public InputNumberView offsetYInput;
    public RadioButton fitWidthRadio;
	public RadioButton fitPageRadio;
	public RadioButton fitHeightRadio;
    public RadioButton actualSizeRadio;
	public RadioButton singlePageRadio;
	public RadioButton twoPageRadio;
    public InputNumberView qualityInput;
    public Switch showFooterSwitch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.photo_page, null);
        pageIndex = getPageIndex();
        session = getDocument();
        pageView = rootView.findViewById(R.id.image_view);
        // Rendering is posted to the image view, so it runs on a later pass of the UI thread's
        // queue after this method has returned the view. loaded stays false until then.
        pageView.post(() -> loadInitialPage());
        rootView.findViewById(R.id.fab2).setOnClickListener(v -> showPreviousPage(v));
        rootView.findViewById(R.id.fab1).setOnClickListener(v -> showNextPage(v));
        rootView.findViewById(R.id.btn_page).setOnClickListener(v -> openDisplaySettings(v));
        rootView.findViewById(R.id.btn_crop).setOnClickListener(v -> openColorSettings(v));
        rootView.findViewById(R.id.btn_output).setOnClickListener(v -> openExport(v));
        bindSettings();
        ApiClient.reportSimpleAction("排版参数页");
        return rootView;
    }

    private void showPreviousPage(View v) {
        // Moving back stops at index 0. At that point only the toast is shown.
        if (pageIndex > 0) {
            pageIndex--;
            setPageIndex(pageIndex);
            showPage(pageIndex);
        } else {
            showToast("已经是第一页了");
        }
    }

    private void showNextPage(View v) {
        // With a page count of N the last valid index is N-1. A count of 0 makes this check fail
        // at once, so only the toast shows.
        if (pageIndex < session.getPageCount() - 1) {
            pageIndex++;
            // The new index is passed to setPageIndex as well as kept in the field, and only then
            // is the page rendered.
            setPageIndex(pageIndex);
            showPage(pageIndex);
        } else {
            showToast("已经是最后一页了");
        }
    }

    private void openDisplaySettings(View v) {
        // Each of the three sub-screen buttons does nothing until the first page has loaded.
        if (!loaded) return;
        openFragment(new WatermarkFragment());
    }

    private void openColorSettings(View v) {
        if (!loaded) return;
        openFragment(new CropPageFragment());
    }

    private void openExport(View v) {
        if (!loaded) return;

        openFragment(new PageSettingsFragment());
    }
    /**
     * Copies the stored values into each control and sets its bounds. InputNumberView takes bounds
     * and steps as strings and values as numbers. This needs rootView and session, so onCreateView
     * assigns both before calling it.
     */
    public final void bindSettings() {
        DisplayStyle viewSettings = session.getViewOptions();
		ExtractSettings t = session.getRenderOptions();

		fontScaleInput = rootView.findViewById(R.id.inputTextScale);
        fontScaleInput.setValue(viewSettings.getFontScale());
        fontScaleInput.setStep("0.1");
        fontScaleInput.setMax("5");
        fontScaleInput.setMin("1.3");
        lineSpacingInput = rootView.findViewById(R.id.inputLineSpacing);
        lineSpacingInput.setValue(viewSettings.getLineSpacing());
        lineSpacingInput.setStep("0.1");
        lineSpacingInput.setMax("2.0");
        lineSpacingInput.setMin("0.3");
        topMarginInput = rootView.findViewById(R.id.cropTop);
        // This input is filled from the render options' font size, and saveSettings writes it back
        // to that same field.
        topMarginInput.setValue(t.getFontSize());
        topMarginInput.setMin("5");
        topMarginInput.setMax("80");

        columnGapInput = rootView.findViewById(R.id.inputColumnGap);
        columnGapInput.setValue(viewSettings.getColumnGap());
        columnGapInput.setMin("2");
        columnGapInput.setMax("30");
        scaleInput = rootView.findViewById(R.id.inputPageScale);
        scaleInput.setValue(viewSettings.getPageScale());
        scaleInput.setMin("1");
        scaleInput.setMax("8");
        scaleInput.setStep("0.1");
        showHeaderSwitch = rootView.findViewById(R.id.inputShowHeader);
        // The listener is attached before setChecked, and setChecked notifies only on a change of
        // state. So top1 is updated here only if the stored flag differs from the switch's
        // starting state.
        showHeaderSwitch.setOnCheckedChangeListener((b, d) -> updateHeaderVisibility(b,d));
        showHeaderSwitch.setChecked(viewSettings.isShowHeader());
        columnCountInput = rootView.findViewById(R.id.inputColumnCount);
        columnCountInput.setValue(viewSettings.getColumnCount());
        columnCountInput.setMin("1");
        columnCountInput.setMax("20");
        paddingInput = rootView.findViewById(R.id.inputPadding);
        paddingInput.setValue(viewSettings.getPadding());
        paddingInput.setMin("2");
        paddingInput.setMax("40");

        nightModeSwitch = rootView.findViewById(R.id.inputNightMode);
        // This switch mirrors the render options' smart spacing flag.
        nightModeSwitch.setChecked(t.isSmartSpacing());
        cropSwitch = rootView.findViewById(R.id.inputAutoCrop);
        cropSwitch.setOnCheckedChangeListener((b, d) -> updateCropVisibility(b,d));
        // top0 is set directly because setChecked on the next line may not fire the listener when
        // the state does not change.
        rootView.findViewById(R.id.top0).setVisibility(viewSettings.isAutoCrop() ? View.VISIBLE : View.GONE);
        cropSwitch.setChecked(viewSettings.isAutoCrop());
        qualityInput = rootView.findViewById(R.id.inputTextContrast);
        qualityInput.setValue(viewSettings.getQuality());
        qualityInput.setMax("5");
        qualityInput.setMin("1");
        offsetXInput = rootView.findViewById(R.id.inputTextAlign);
        offsetXInput.setValue(t.getPageOffset());
        offsetXInput.setMin("0");
        offsetXInput.setMax("6");
        offsetYInput = rootView.findViewById(R.id.cropRight);
        offsetYInput.setValue(t.getColumnOffset());
        offsetYInput.setMin("0");
        offsetYInput.setMax("8");
        showFooterSwitch = rootView.findViewById(R.id.inputDegrade);

        showFooterSwitch.setOnCheckedChangeListener((b, d) -> updateFooterVisibility(b,d));
        // The flag is stored as preserve layout. Checking the switch hides modeButtons through
        // updateFooterVisibility.
        showFooterSwitch.setChecked(t.isPreserveLayout());
        frameHeightInput = rootView.findViewById(R.id.cropBottom);
        frameHeightInput.setValue(t.getMaxLineWidth());
        frameHeightInput.setMax("240");
        frameHeightInput.setMin("150");
       startPageInput = rootView.findViewById(R.id.inputStartPage);
        // The stored color mode is zero-based, while the input counts from one and is capped at
        // the page count. A stored 0 is shown as 1, and saveSettings subtracts the 1 again.
        startPageInput.setValue(session.getColorMode() + 1);
        startPageInput.setMax("" + session.getPageCount());
        startPageInput.setMin("1");

        ratioInput = rootView.findViewById(R.id.inputPaperRatio);
        ratioInput.setValue(viewSettings.getPaperRatio());
        ratioInput.setStep("0.1");
		ratioInput.setMin("0.5");
        ratioInput.setMax("2.2");

		fitWidthRadio = rootView.findViewById(R.id.modeFitWidth);
		fitPageRadio = rootView.findViewById(R.id.modeFitPage);
		fitHeightRadio = rootView.findViewById(R.id.modeFitHeight);
        actualSizeRadio = rootView.findViewById(R.id.modeActualSize);
        int fitMode = viewSettings.getFitMode();
        // Fit modes 0 to 3 map to the four radios. Any other value leaves all four unchecked, and
        // saveSettings then reads that back as 0.
        switch(fitMode) {
            case 0:
                fitWidthRadio.setChecked(true);
                break;
            case 1:
                fitPageRadio.setChecked(true);
                break;
            case 2:
                fitHeightRadio.setChecked(true);
                break;
            case 3:
                actualSizeRadio.setChecked(true);
                break;
        }
		singlePageRadio = rootView.findViewById(R.id.pageRadioSingle);
		twoPageRadio = rootView.findViewById(R.id.pageRadioDouble);
        // Page modes other than 1 and 2 leave both radios unchecked, and saveSettings then stores
        // 1.
        int pageMode = viewSettings.getPageMode();
        if (pageMode == 1)
            singlePageRadio.setChecked(true);
        else if (pageMode == 2)
            twoPageRadio.setChecked(true);

        pageNumberSwitch = rootView.findViewById(R.id.inputContinuousScroll);
        pageNumberSwitch.setOnCheckedChangeListener((b, d) -> updatePageNumberVisibility(b,d));
        // As with top0, top3 is set explicitly before the switch is checked.
        rootView.findViewById(R.id.top3).setVisibility(viewSettings.isShowPageNumber() ? View.VISIBLE : View.GONE);
        pageNumberSwitch.setChecked(viewSettings.isShowPageNumber());
        thicknessInput = rootView.findViewById(R.id.inputLineThickness);
        thicknessInput.setValue(viewSettings.getLineThickness());
        thicknessInput.setMin("1");
        thicknessInput.setMax("5");

    }
    private void updateCropVisibility(CompoundButton buttonView, boolean isChecked) {
        rootView.findViewById(R.id.top0).setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }
    private void updateHeaderVisibility(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            rootView.findViewById(R.id.top1).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.top1).setVisibility(View.GONE);
        }
    }
    /**
     * The reverse of the other toggles: a checked switch hides modeButtons and an unchecked one
     * shows them.
     */
    private void updateFooterVisibility(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            rootView.findViewById(R.id.modeButtons).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.modeButtons).setVisibility(View.VISIBLE);
        }
    }
    private void updatePageNumberVisibility(CompoundButton buttonView, boolean isChecked) {
        rootView.findViewById(R.id.top3).setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }
    @Override
    public void onPause() {
        super.onPause();
        // Saving is skipped if the first page has not loaded yet.
        if (loaded) saveSettings();
    }
    /**
     * Reads every control back, so bindSettings must have run first. Integer.parseInt and
     * Float.parseFloat throw NumberFormatException on text that is not a number, and any throw
     * stops the save before saveParams.
     */
    public final void saveSettings() {
        DisplayStyle dv = session.getViewOptions();
		dv.setFontScale(Float.parseFloat(fontScaleInput.getValue()));
        dv.setLineSpacing(Float.parseFloat(lineSpacingInput.getValue()));
        dv.setColumnGap(Integer.parseInt(columnGapInput.getValue()));
        dv.setPageScale(Float.parseFloat(scaleInput.getValue()));
        dv.setShowHeader(showHeaderSwitch.isChecked());
        dv.setPadding(Integer.parseInt(paddingInput.getValue()));
        dv.setPaperRatio(Float.parseFloat(ratioInput.getValue()));
        dv.setAutoCrop(cropSwitch.isChecked());
        dv.setQuality(Integer.parseInt(qualityInput.getValue()));

		ExtractSettings t = session.getRenderOptions();
		t.setFontSize(Integer.parseInt(topMarginInput.getValue()));
        t.setSmartSpacing(nightModeSwitch.isChecked());
        t.setPageOffset(Integer.parseInt(offsetXInput.getValue()));
        t.setColumnOffset(Integer.parseInt(offsetYInput.getValue()));
        t.setPreserveLayout(showFooterSwitch.isChecked());
        t.setMaxLineWidth(Integer.parseInt(frameHeightInput.getValue()));

        // Fit page gives 1, otherwise fit height gives 2, otherwise 0; actual size then overrides
        // with 3. For example, with fit height and actual size both checked the result is 3.
        int fitMode = fitPageRadio.isChecked() ? 1 : (fitHeightRadio.isChecked() ? 2 : 0);
        fitMode = actualSizeRadio.isChecked() ? 3 : fitMode;
        dv.setFitMode(fitMode);
        // Two-page mode is stored only when the double radio is checked and the single radio is
        // not. With neither checked the value is 1.
        int pageMode = (singlePageRadio.isChecked() || !twoPageRadio.isChecked()) ? 1 : 2;
        dv.setPageMode(pageMode);

        dv.setShowPageNumber(pageNumberSwitch.isChecked());
        dv.setLineThickness(Integer.parseInt(thicknessInput.getValue()));
        // Runs after both option objects are filled and before the start page check, so layout
        // values persist even when the start page is unchanged.
        session.saveParams();

        // Converts back to zero-based, so an input of 3 gives 2. Book info is saved and the
        // document passed to setDocument only when this differs from the stored value.
        int i = Integer.parseInt(startPageInput.getValue()) - 1;
        if (i != session.getColorMode()) {
            session.setColorMode(i);
            BookUtils.saveBookInfo(session);
            setDocument(session);
        }
    }

    private void loadInitialPage() {
        showPage(pageIndex);
        loaded = true;
    }

    public final void showPage(int pageIndex) {
        // Uses the bitmap from getPageBitmap when there is one. Otherwise the page is rendered by
        // BookUtils and handed to setPageBitmap. The parameter shadows the field, so the caller's
        // index is the one rendered.
        pageBitmap = getPageBitmap(pageIndex);

        if (pageBitmap == null) {
            pageBitmap = BookUtils.getPageBitmap(session, pageIndex);
            setPageBitmap(pageIndex, pageBitmap);
        }
        BitmapDrawable d = new BitmapDrawable(pageBitmap);
        pageView.setImageDrawable(d);
    }

    @Override
    public void showPopupMenu(View v) {
        if (!loaded) return;
        // Saves the controls first so the preview opens with the values now on screen.
        saveSettings();

        PopupMenu popMenu = new PopupMenu(getActivity(), v);
        popMenu.getMenuInflater().inflate(R.menu.menu_pdf, popMenu.getMenu());
        // One intent is built per menu and shared with the click handler, which adds only the
        // preview mode flag.
        Intent intent = new Intent(v.getContext(), PreviewActivity.class);
        intent.putExtra("PDF", session.getDocId());
        intent.putExtra("PDF_PAGE", pageIndex);
        popMenu.setOnMenuItemClickListener(item -> onPreviewMenuClick(intent, item));
        popMenu.show();
    }

    private boolean onPreviewMenuClick(Intent intent, MenuItem item) {
        // The preview item sets PREVIEW_MODE to false and the page1 item sets it to true. Any
        // other item starts the activity without that extra.
        if (item.getItemId() == R.id.menu_item_preview) {
            intent.putExtra("PREVIEW_MODE", false);
        } else if (item.getItemId() == R.id.menu_item_page1) {
            intent.putExtra("PREVIEW_MODE", true);
        }
        startActivity(intent);
        // Returning true marks the click as handled.
        return true;
	}
}
