/*
 * Lets the user set left and right crop margins for a book's pages, drawn as two red vertical
 * lines over a zoomable page image. The margins live in leftBorder and rightBorder as page-bitmap
 * pixels. They are fed by the common number inputs, by dragging the lines, by background
 * auto-detection, or by odd and even page inputs when manual mode is on. Each change invalidates
 * the PhotoView so BorderLineDrawer redraws. showPage computes scaleRatio, which is combined with
 * PhotoView's zoom and display rect both when drawing and when hit-testing drags. onPause writes
 * everything back to the BookData and saves it.
 */
package com.lanviza.xbreader.pdf.param;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.base.BaseActivity;
import com.lanviza.xbreader.pdf.core.CV;
import com.lanviza.xbreader.widget.InputNumberView;
import com.lanviza.xbreader.widget.photoview.PhotoView;

import app.note.BookFileHelper;
import app.note.StringUtils;

import app.pdf.core.BookData;

import app.storage.AppPaths;

import app.thread.ThreadUtils;

import analytics.ApiClient;

import listener.OnDrawListener;

public class BorderActivity extends BaseActivity {
    PhotoView photoView;
    BookData document;
    int pageIndex;
    private int leftBorder = 0;
    private int rightBorder = 1;
    private Bitmap pageBitmap;
    /**
     * Bitmap pixels per view pixel at zoom 1. It stays 1 until showPage first runs, after the view
     * has been measured.
     */
    private float scaleRatio = 1;
    /**
     * Last touch position in view coordinates. Each MOVE measures its delta from here and then
     * resets it, so a drag is applied in small steps.
     */
    private float touchStartX, touchStartY;
    private Switch overlaySwitch;
    private Switch autoSwitch;
    private Switch manualSwitch;

    private InputNumberView leftValueInput;
    private InputNumberView rightValueInput;
    private InputNumberView oddLeftInput;
    private InputNumberView oddRightInput;
    private InputNumberView evenLeftInput;
    private InputNumberView evenRightInput;


    private void init() {
        overlaySwitch=(Switch)findViewById(R.id.overlay_switch);
        overlaySwitch.setOnCheckedChangeListener(this::onOverlaySwitchChanged);
        overlaySwitch.setChecked(document.isOverlayEnabled());

        autoSwitch=(Switch) findViewById(R.id.auto_border_switch);
        leftValueInput=(InputNumberView) findViewById(R.id.left_border_input);
        leftValueInput.setValue(document.getLeftBorder());
        leftValueInput.setMin("0");
        leftValueInput.setMax("300");
        leftValueInput.setOnValueChangeListener(this::onLeftValueChanged);

        rightValueInput=(InputNumberView)findViewById(R.id.right_border_input);
        rightValueInput.setValue(document.getRightBorder());
        rightValueInput.setMin("0");
        rightValueInput.setMax("300");
        rightValueInput.setOnValueChangeListener(this::onRightValueChanged);

        manualSwitch=(Switch) findViewById(R.id.manual_border_switch);
        manualSwitch.setOnCheckedChangeListener(this::onManualSwitchChanged);
        autoSwitch.setOnCheckedChangeListener(this::onAutoSwitchChanged);
        autoSwitch.setChecked(document.isAutoBorder());

        oddLeftInput=(InputNumberView) findViewById(R.id.odd_left_input);
        oddRightInput=(InputNumberView) findViewById(R.id.odd_right_input);
        evenLeftInput=(InputNumberView) findViewById(R.id.even_left_input);
        evenRightInput=(InputNumberView) findViewById(R.id.even_right_input);

        manualSwitch.setChecked(document.isManualBorder());
        // A stored 0 for an odd or even margin counts as unset, so the common margin loaded in
        // onCreate is shown instead.
        oddLeftInput.setValue(document.getOddLeftBorder()==0?leftBorder: document.getOddLeftBorder());
        oddLeftInput.setMin("0");
        oddLeftInput.setMax("300");

        oddRightInput.setValue(document.getOddRightBorder()==0? rightBorder : document.getOddRightBorder());
        oddRightInput.setMin("0");
        oddRightInput.setMax("300");

        evenLeftInput.setValue(document.getEvenLeftBorder()==0?leftBorder: document.getEvenLeftBorder());
        evenLeftInput.setMin("0");
        evenLeftInput.setMax("300");

        evenRightInput.setValue(document.getEvenRightBorder()==0? rightBorder : document.getEvenRightBorder());
        evenRightInput.setMin("0");
        evenRightInput.setMax("300");

        // With manual and auto both on, both parity groups are hidden. With manual only,
        // applyBorderValues shows the group matching the current page. With manual off, both
        // groups are hidden.
        if(document.isManualBorder()) {
            if(document.isAutoBorder()){
                findViewById(R.id.odd_border_layout).setVisibility(View.GONE);
                findViewById(R.id.even_border_layout).setVisibility(View.GONE);
            }else{
                applyBorderValues();
            }
        }else{
            findViewById(R.id.odd_border_layout).setVisibility(View.GONE);
            findViewById(R.id.even_border_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Posted from onCreate so the PhotoView already has its measured size when showPage derives
     * scaleRatio from it.
     */
    private void reloadPage() {
        showPage(pageIndex);
        photoView.invalidate();
    }

    /**
     * Pushes the current margins into all inputs. The odd and even inputs still prefer nonzero
     * values stored in the document.
     */
    private void refreshValues(){
        photoView.invalidate();
        leftValueInput.setValue(leftBorder);
        rightValueInput.setValue(rightBorder);
        oddLeftInput.setValue(document.getOddLeftBorder()==0?leftBorder: document.getOddLeftBorder());
        oddRightInput.setValue(document.getOddRightBorder()==0? rightBorder : document.getOddRightBorder());
        evenLeftInput.setValue(document.getEvenLeftBorder()==0?leftBorder: document.getEvenLeftBorder());
        evenRightInput.setValue(document.getEvenRightBorder()==0? rightBorder : document.getEvenRightBorder());
    }

    /**
     * Runs on a background thread. It makes sure the page image exists, then takes elements 0 and
     * 1 of CV.autoBorder's result as the left and right margins. Updating the inputs is posted to
     * the UI thread because views may only be touched there.
     */
    private void autoDetectBorder() {
        long timeStart=System.currentTimeMillis();
        String pagePath=BookFileHelper.ensurePageImage(document,pageIndex);
        int[] tuple = CV.autoBorder(pagePath);
        System.out.println("耗时:"+(System.currentTimeMillis()-timeStart));
        leftBorder=tuple[0];
        rightBorder=tuple[1];
        ThreadUtils.runOnUiThread(()->{refreshValues();});
    }

    private void onPrevPage(View v) {
        if(pageIndex>0){
            pageIndex-=1;
            showPage(pageIndex);
        }else{
            showToast("已经是第一页了");
        }
    }

    private void onNextPage(View v) {
        // getColumnCount() is used as the page count for the upper bound.
        if(pageIndex<document.getColumnCount()-1){
            pageIndex+=1;
            showPage(pageIndex);
        }else{
            showToast("已经是最后一页了");
        }
    }

    /**
     * scaleRatio follows whichever side limits the fit. Example: a 1000x2000 bitmap (ratio 2) in a
     * 500x800 view (ratio 1.6) is limited by height, so scaleRatio is 2000/800 = 2.5, and a 100 px
     * margin spans 40 view px at zoom 1. When manual is on and auto is off, the margins for the
     * new page's parity are then applied.
     */
    private void showPage(int pageIndex){
     pageBitmap= BookFileHelper.getPageBitmap(document,pageIndex);
        BitmapDrawable drawable = new BitmapDrawable(pageBitmap);
        photoView.setImageDrawable(drawable);
        if(pageBitmap.getHeight()/(float)pageBitmap.getWidth()>photoView.getHeight()/
                (float)photoView.getWidth()){
            scaleRatio=pageBitmap.getHeight()/(float)photoView.getHeight();
        }else{
            scaleRatio=pageBitmap.getWidth()/(float)photoView.getWidth();
        }
        if(!autoSwitch.isChecked()) {
            if (manualSwitch.isChecked()) {
                applyBorderValues();
            }
        }
    }

    private void onOverlaySwitchChanged(CompoundButton compoundButton, boolean isChecked) {
        if(isChecked){
            findViewById(R.id.overlay_layout).setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE hides the overlay but keeps its space in the layout.
            findViewById(R.id.overlay_layout).setVisibility(View.INVISIBLE);
        }
    }

    private void onLeftValueChanged(String value) {
        // Assumes the input delivers a numeric string; Integer.parseInt throws otherwise.
        leftBorder=Integer.parseInt(value);
        photoView.invalidate();
    }

    private void onRightValueChanged(String value) {
        rightBorder=Integer.parseInt(value);
        photoView.invalidate();
    }

    /**
     * Turning manual on shows the group for the current page's parity and hides the common inputs.
     * Turning it off restores the common inputs.
     */
    private void onManualSwitchChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            applyBorderValues();
            findViewById(R.id.common_border_layout).setVisibility(View.GONE);
        }else{
            findViewById(R.id.odd_border_layout).setVisibility(View.GONE);
            findViewById(R.id.even_border_layout).setVisibility(View.GONE);
            findViewById(R.id.common_border_layout).setVisibility(View.VISIBLE);
        }
    }

    private void onAutoSwitchChanged(CompoundButton compoundButton, boolean isChecked) {
        // The branch below sets common_border_layout again, so its final visibility depends on the
        // manual switch, not on this line.
        findViewById(R.id.common_border_layout).setVisibility(isChecked?View.INVISIBLE:View.VISIBLE);
        findViewById(R.id.manual_border_layout).setVisibility(isChecked?View.GONE:View.VISIBLE);
        if(manualSwitch.isChecked()){
            applyBorderValues();
            findViewById(R.id.common_border_layout).setVisibility(View.GONE);
        }else{
            findViewById(R.id.odd_border_layout).setVisibility(View.GONE);
            findViewById(R.id.even_border_layout).setVisibility(View.GONE);
            findViewById(R.id.common_border_layout).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyStatusBarStyle();
        setContentView(R.layout.activity_border);
        // The book comes from the path in the "PDF" extra. The start page comes from "PDF_PAGE"
        // and defaults to index 2.
        document=BookFileHelper.loadBookInfo(getIntent().getStringExtra("PDF"));
        pageIndex=getIntent().getIntExtra("PDF_PAGE",2);
        photoView=(PhotoView) findViewById(R.id.photo_view);
        photoView.setOnDrawListener(new BorderLineDrawer());
        photoView.setOnTouchListener(new BorderTouchListener());
        // Loaded before init because init uses these fields as fallbacks for unset odd and even
        // margins.
        leftBorder=document.getLeftBorder();
        rightBorder=document.getRightBorder();
        photoView.post(this::reloadPage);
        init();
        // Both margins at 0 means nothing has been set yet, so detection runs off the UI thread
        // after init.
        if((this.leftBorder==0 && this.rightBorder==0)) {
            ThreadUtils.runInBackground(this::autoDetectBorder);
        }
        findViewById(R.id.prev_page_button).setOnClickListener((v)->{onPrevPage(v);});
        findViewById(R.id.next_page_button).setOnClickListener((v)->{onNextPage(v);});
        ApiClient.reportAction("切边设置页");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps the edits even if the activity is later destroyed.
        saveSettings();
    }

    /**
     * Each odd and even input must hold a numeric string here, or Integer.parseInt throws.
     */
    private void saveSettings(){
        document.setOverlayEnabled(overlaySwitch.isChecked());
        document.setAutoBorder(autoSwitch.isChecked());
        document.setLeftBorder(leftBorder);
        document.setRightBorder(rightBorder);
        document.setManualBorder(manualSwitch.isChecked());
        document.setOddLeftBorder(Integer.parseInt(oddLeftInput.getValue()));
        document.setOddRightBorder(Integer.parseInt(oddRightInput.getValue()));
        document.setEvenLeftBorder(Integer.parseInt(evenLeftInput.getValue()));
        document.setEvenRightBorder(Integer.parseInt(evenRightInput.getValue()));
        BookFileHelper.saveConfig(document);
    }
    /**
     * pageIndex is zero-based, so index 0 (the first page) uses the even inputs. The margins are
     * replaced only when both inputs of that group are non-empty.
     */
    private void applyBorderValues() {
        if (pageIndex % 2 == 0) {
            findViewById(R.id.odd_border_layout).setVisibility(View.GONE);
            findViewById(R.id.even_border_layout).setVisibility(View.VISIBLE);
            if (StringUtils.isNotEmpty(evenLeftInput.getValue())
                    && StringUtils.isNotEmpty(evenRightInput.getValue())
            ) {
                leftBorder = Integer.parseInt(evenLeftInput.getValue());
                rightBorder = Integer.parseInt(evenRightInput.getValue());
            }
        } else {
            findViewById(R.id.odd_border_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.even_border_layout).setVisibility(View.GONE);
            if (StringUtils.isNotEmpty(oddLeftInput.getValue()) && StringUtils.isNotEmpty(oddRightInput.getValue())) {
                leftBorder = Integer.parseInt(oddLeftInput.getValue());
                rightBorder = Integer.parseInt(oddRightInput.getValue());
            }
        }
        photoView.invalidate();
    }

    /**
     * Converts the margins to view x the same way BorderLineDrawer does. A press within 30 scaled
     * units of either line starts a drag. Any other press returns false, so the event goes on to
     * the view's own touch handling.
     */
    class BorderTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            float x = event.getX();
            //以下是点击估算的位置,得到的是基于photoView上的点击区域
            RectF rect = photoView.getDisplayRect();
            float dis_drawable_width = rect.left;
            float photoScale = photoView.getScale();
            // Example: leftBorder 100, scaleRatio 2.5, zoom 2 and rect.left -50 give 100 / 2.5 * 2
            // - 50 = 30.
            float border_left = leftBorder / scaleRatio * photoScale + dis_drawable_width;
            // The right line sits rightBorder bitmap pixels in from the bitmap's right edge.
            float border_right = (pageBitmap.getWidth() - rightBorder) / scaleRatio * photoScale + dis_drawable_width;
            boolean isConsumeEvent = true;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if ((Math.abs(x - border_left) < AppPaths.scaleDimension(30)) || (Math.abs(x - border_right) < AppPaths.scaleDimension(30))) {
                        touchStartX = event.getX();
                        touchStartY = event.getY();
                    } else {
                        isConsumeEvent = false;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    touchStartX = 0;
                    touchStartY = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // When both lines are in range, the left line wins.
                    if (Math.abs(x - border_left) < AppPaths.scaleDimension(30)) {
                        // Converts the view delta back to bitmap pixels. Example: 10 view px at
                        // scaleRatio 2.5 and zoom 2 gives 12. The int cast truncates, and
                        // touchStartX is reset after each move, so sub-pixel movement is dropped
                        // rather than accumulated.
                        int disX = (int) ((event.getX() - touchStartX) * scaleRatio / photoScale);
                        leftBorder += disX;
                        // Clamped to 0 to 300, the same range as the number inputs.
                        if (leftBorder < 0) {
                            leftBorder = 0;
                        }
                        if (leftBorder > 300) {
                            showToast("超过限制了");
                            leftBorder = 300;
                        }

                        // With auto on, the toast warns, yet leftBorder and the common input are
                        // still updated.
                        if (autoSwitch.isChecked()) {
                            showToast("自动切边状态下，您的调整将不生效!");
                        } else {
                            if (manualSwitch.isChecked()) {
                                if (pageIndex % 2 == 0) {
                                    evenLeftInput.setValue(leftBorder);
                                } else {
                                    oddLeftInput.setValue(leftBorder);
                                }
                            }
                        }
                        leftValueInput.setValue(leftBorder);
                    } else if (Math.abs(x - border_right) < AppPaths.scaleDimension(30)) {
                        int disX = (int) ((event.getX() - touchStartX) * scaleRatio / photoScale);
                        // The right margin is measured from the right edge, so dragging right
                        // makes it smaller.
                        rightBorder -= disX;
                        if (rightBorder < 0) {
                            rightBorder = 0;
                        }
                        if (rightBorder > 300) {
                            showToast("超过限制了");
                            rightBorder = 300;
                        }
                        if (autoSwitch.isChecked()) {
                            showToast("自动切边状态下，您的调整将不生效!");
                        } else {
                            if (manualSwitch.isChecked()) {
                                if (pageIndex % 2 == 0) {
                                    evenRightInput.setValue(rightBorder);
                                } else {
                                    oddRightInput.setValue(rightBorder);
                                }
                            }
                        }
                        rightValueInput.setValue(rightBorder);
                    } else {
                        isConsumeEvent = false;
                    }
                    // Resetting the reference point here makes the next MOVE delta incremental.
                    touchStartX = event.getX();
                    touchStartY = event.getY();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    touchStartX = 0;
                    touchStartY = 0;
                    break;
                default:
                    isConsumeEvent = false;
                    break;
            }
            // Redraw only when this listener consumed the event, so the lines follow the drag.
            if(isConsumeEvent)
                view.invalidate();
            return isConsumeEvent;
        }
    }

    /**
     * Draws both margin lines with the same bitmap-to-view mapping used by BorderTouchListener. It
     * returns early while PhotoView has no display rect.
     */
    class BorderLineDrawer implements OnDrawListener {

        @Override
        public void onDraw(Canvas canvas) {
            RectF rect = photoView.getDisplayRect();
            if (rect == null)
                return;
            final float scale = photoView.getScale();
            float dis_drawable_width = rect.left;
            float border_left = leftBorder / scaleRatio * scale + dis_drawable_width;
            float border_right = (pageBitmap.getWidth() - rightBorder) / scaleRatio * scale + dis_drawable_width;
            Paint paint = new Paint();
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(AppPaths.scaleDimension(2));
            // The lines span the full view height, whatever the page's vertical extent.
            canvas.drawLine(border_left, 0, border_left, photoView.getHeight(), paint);
            canvas.drawLine(border_right, 0, border_right, photoView.getHeight(), paint);
        }
    }
}
