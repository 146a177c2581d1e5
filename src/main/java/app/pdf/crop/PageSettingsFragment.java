/*
 * Screen for one PDF page's display parameters: it shows the page image with previous/next
 * navigation and edits two switches and two numeric inputs backed by the document's DisplayStyle.
 * It also opens watermark, crop and layout sub-screens or a preview activity. onCreateView loads
 * the page index and document, binds the controls from the stored style and posts the first page
 * render. That render sets ready, which then gates saving in onPause, the popup menu and the
 * sub-screens; saveSettings writes the controls back and persists them through
 * document.saveParams().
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
import android.widget.Switch;

import com.lanviza.xbreader.pdf.PreviewActivity;
import com.lanviza.xbreader.widget.InputNumberView;
import com.lanviza.xbreader.widget.photoview.PhotoView;

import app.util.BookUtils;

import res.Ids;
import res.Layouts;
import res.Menus;

import analytics.ApiClient;

import app.pdf.layout.DocumentState;
import app.pdf.layout.DisplayStyle;

/**
 * 页面设置
 */
public class PageSettingsFragment extends ParamFragment {

    /**
     * 当前页
     */
    public int pageIndex;

    /**
     * 文件内容
     */
    public DocumentState document;

    // 是否已经准备好了
    public boolean ready = false;
    public PhotoView pageView;
    public Bitmap currentBitmap;
    public View rootView;
    public Switch toggleSwitch;
    public Switch visibilitySwitch;
    public InputNumberView intervalInput;
    public InputNumberView angleInput;

    /**
     * Runs from pageView.post, so it executes after onCreateView has returned; ready becomes true
     * only once the first page has been shown.
     */
    private void renderInitialPage() {
        showPage(pageIndex);
        ready = true;
    }

    // 前往上一页
    private void goPrevPage(View ignoredV) {
        if(pageIndex > 0){
            // The pre-decrement updates the field before it is passed on, e.g. index 3 becomes 2,
            // then setPageIndex(2) and showPage(2) run.
            setPageIndex(--pageIndex);
            // 渲染当前页
            showPage(pageIndex);
        }else{
            showToast("已经是第一页了");
        }
    }

    // 前往下一页
    private void goNextPage(View ignoredV) {
        // The last valid index is the page count minus one: with 10 pages, index 9 falls through
        // to the toast.
        if(pageIndex < document.getPageCount() - 1){
            setPageIndex(++pageIndex);
            // 渲染当前页
            showPage(pageIndex);
        }else{
            showToast("已经是最后一页了");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.rootView = inflater.inflate(Layouts.fragment_page_settings, null);
        this.pageIndex = getPageIndex();

        // 文件
        this.document = getDocument();

        // 图片信息
        this.pageView = rootView.findViewById(Ids.page_image);
        // The first render is deferred to the view's message queue instead of running inside
        // onCreateView.
        pageView.post(this::renderInitialPage);


        // 前一页
        rootView.findViewById(Ids.prev_page).setOnClickListener(this::goPrevPage);

        // 后一页
        rootView.findViewById(Ids.next_page).setOnClickListener(this::goNextPage);


        rootView.findViewById(Ids.watermark_entry).setOnClickListener(this::openFirstSubpage);
        rootView.findViewById(Ids.crop_entry).setOnClickListener(this::openSecondSubpage);
        rootView.findViewById(Ids.layout_entry).setOnClickListener(this::openThirdSubpage);

        // Must run after document is assigned, because it reads the stored DisplayStyle.
        initSettingsViews();
        ApiClient.reportSimpleAction("排版参数页");
        return this.rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // 仅准备好的时候才保存
        if(ready){
            saveSettings();
        }
    }

    public final void initSettingsViews() {
        DisplayStyle style = document.getViewOptions();
        this.toggleSwitch = rootView.findViewById(Ids.toggle_switch);
        toggleSwitch.setChecked(style.isToggleEnabled());
        this.visibilitySwitch = rootView.findViewById(Ids.visibility_switch);
        // The listener is registered before setChecked, so a stored true value fires it and shows
        // the panel; setChecked fires only on a change, so a stored false leaves the panel at its
        // layout visibility.
        visibilitySwitch.setOnCheckedChangeListener(this::updatePreviewVisibility);
        visibilitySwitch.setChecked(style.isVisibilityEnabled());
        this.intervalInput = rootView.findViewById(Ids.interval_input);
        intervalInput.setValue(style.getInterval());
        // Bounds are passed as strings: interval runs from 0 to 25 in steps of 1, and angle from 0
        // to 90 in steps of 5.
        intervalInput.setStep("1");
        intervalInput.setMax("25");
        intervalInput.setMin("0");
        this.angleInput = rootView.findViewById(Ids.angle_input);
        angleInput.setValue(style.getAngle());
        angleInput.setStep("5");
        angleInput.setMax("90");
        angleInput.setMin("0");
    }

    @Override
    public void showPopupMenu(View v) {
        if(!ready) {
            return;
        }
        // Persists the current control values before the preview can be launched.
        saveSettings();
        PopupMenu popupMenu = new PopupMenu(getActivity(), v);
        popupMenu.getMenuInflater().inflate(Menus.preview_menu, popupMenu.getMenu());
        // One Intent is built here and captured by the menu listener, which adds only the mode
        // extra before starting it.
        Intent intent = new Intent(v.getContext(), PreviewActivity.class);
        intent.putExtra("PDF", document.getDocId());
        intent.putExtra("PDF_PAGE", pageIndex);
        popupMenu.setOnMenuItemClickListener((item) -> onPreviewMenuItem(intent, item));
        popupMenu.show();
    }

    private boolean onPreviewMenuItem(Intent intent, MenuItem item) {
        // An item matching neither id starts the preview without a PREVIEW_MODE extra; returning
        // true marks the click as handled.
        if(item.getItemId() == Ids.menu_normal_view){
            intent.putExtra("PREVIEW_MODE", false);
        }else if(item.getItemId() == Ids.menu_preview_mode){
            intent.putExtra("PREVIEW_MODE", true);
        }
        startActivity(intent);
        return true;
    }

    private void openThirdSubpage(View view) {
        if(ready) {
            openFragment(new PageLayoutFragment());
        }
    }

    private void openSecondSubpage(View view) {
        if(ready) {
            openFragment(new CropPageFragment());
        }
    }

    private void openFirstSubpage(View view) {
        if(ready) {
            openFragment(new WatermarkFragment());
        }
    }

    /**
     * 保存设置
     */
    public final void saveSettings() {
        DisplayStyle style = document.getViewOptions();
        style.setToggleEnabled(toggleSwitch.isChecked());
        style.setVisibilityEnabled(visibilitySwitch.isChecked());
        // Integer.parseInt throws NumberFormatException unless the input text is a plain integer,
        // e.g. "15" gives 15 but "1.5" fails before document.saveParams() runs.
        style.setInterval(Integer.parseInt(intervalInput.getValue()));
        style.setAngle(Integer.parseInt(angleInput.getValue()));
        document.saveParams();
    }

    // 是否可见
    private void updatePreviewVisibility(CompoundButton compoundButton, boolean visible) {
        rootView.findViewById(Ids.visibility_panel).setVisibility( visible ? View.VISIBLE:View.GONE);
    }

    // 显示页
    public final void showPage(int pageIndex) {
        // Asks getPageBitmap first; when that returns null, renders the page through BookUtils and
        // passes the bitmap to setPageBitmap for this index. The parameter shadows the pageIndex
        // field.
        this.currentBitmap = getPageBitmap(pageIndex);
        if(this.currentBitmap == null) {
            this.currentBitmap = BookUtils.getPageBitmap(document, pageIndex);
            setPageBitmap(pageIndex, this.currentBitmap);
        }
        BitmapDrawable bitmapDrawable = new BitmapDrawable(currentBitmap);
        this.pageView.setImageDrawable(bitmapDrawable);
    }
}
