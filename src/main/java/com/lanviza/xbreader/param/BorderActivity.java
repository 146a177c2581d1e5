/*
 * Lets the user set left and right crop margins for a book's pages, either by dragging two red
 * lines over a zoomable page image or by typing into two number fields. The margins live in
 * leftMargin and rightMargin as bitmap pixels. The draw and touch listeners convert them to screen
 * x using scale, which loadPage sets, together with PhotoView's zoom and display rectangle. The
 * switch, input and button listeners each receive this activity and work on its fields. Values
 * come from the Book in onCreate and are written back and saved in onPause.
 */
package com.lanviza.xbreader.param;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;

import app.reader.core.base.BaseActivity;
import app.reader.core.draw.DrawCallback;
import app.reader.core.model.Book;
import app.reader.core.param.AutoBorderListener;
import app.reader.core.param.BorderInitTask;
import app.reader.core.param.BorderSwitchListener;
import app.reader.core.param.DefaultBorderLoader;
import app.reader.core.param.LeftValueListener;
import app.reader.core.param.NextButtonListener;
import app.reader.core.param.PreButtonListener;
import app.reader.core.param.RightValueListener;
import app.reader.core.storage.PdfStorage;
import app.thread.ThreadUtils;
import app.util.common.tools.AppUtils;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.photoview.PhotoView;
import com.lanviza.xbreader.widget.InputNumberView;

public class BorderActivity extends BaseActivity {

  public PhotoView photoView;

  public Book pdf;

  public int pageNo;
  public Bitmap bitmap;
  /**
   * Bitmap pixels per view pixel at fit-to-view zoom; it stays 1.0 until loadPage runs.
   */
  public float scale = 1.0f;
  /**
   * Both margins are in bitmap pixels, measured inward from the page's left and right edges; drags
   * clamp them to 0..300, the same range as the inputs.
   */
  public int leftMargin = 0;
  public int rightMargin = 1;
  public Switch borderSwitch;
  public Switch autoBorderSwitch;
  public InputNumberView leftInput;
  public InputNumberView rightInput;

  /**
   * Needs photoView laid out, since the scale division uses its size; a 1000x2000 bitmap in a
   * 500x800 view gives 2.0 > 1.6, so scale = 2000/800 = 2.5.
   */
  public final void loadPage(int page) {
    bitmap = BitmapFactory.decodeFile(PdfStorage.getPagePath(pdf, page));
    BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
    photoView.setImageDrawable(bitmapDrawable);
    // Ratio of bitmap pixels to view pixels along the axis that limits the fit
    if ((float) bitmap.getHeight() / (float) bitmap.getWidth()
      > (float) photoView.getHeight() / (float) photoView.getWidth()) {
      scale = (float) bitmap.getHeight() / (float) photoView.getHeight();
    } else {
      scale = (float) bitmap.getWidth() / (float) photoView.getWidth();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initWindow();
    setContentView(R.layout.activity_border);

    pdf = (Book) getIntent().getSerializableExtra("PDF");
    pageNo = getIntent().getIntExtra("PDF_PAGE", 2);
    photoView = findViewById(R.id.photo_view);
    photoView.setOnDrawListener(new BorderDrawListener());
    photoView.setOnTouchListener(new BorderTouchListener());
    leftMargin = pdf.leftBorder;
    rightMargin = pdf.rightBorder;
    photoView.post(new BorderInitTask(this));

    borderSwitch = findViewById(R.id.border);
    // The listener is attached before setChecked, so restoring a stored true state also fires it.
    borderSwitch.setOnCheckedChangeListener(new BorderSwitchListener(this));
    borderSwitch.setChecked(pdf.borderEnabled);

    autoBorderSwitch = findViewById(R.id.auto_border);
    autoBorderSwitch.setOnCheckedChangeListener(new AutoBorderListener(this));
    autoBorderSwitch.setChecked(pdf.autoBorder);

    leftInput = findViewById(R.id.left_inv);
    leftInput.setValue(pdf.leftBorder);
    leftInput.setMin("0");
    leftInput.setMax("300");
    leftInput.setOnValueChangeListener(new LeftValueListener(this));
    rightInput = findViewById(R.id.right_inv);
    rightInput.setValue(pdf.rightBorder);
    rightInput.setMin("0");
    rightInput.setMax("300");
    rightInput.setOnValueChangeListener(new RightValueListener(this));

    // Both margins at zero is treated as unset, and defaults are then computed on the background
    // executor.
    if (leftMargin == 0 && rightMargin == 0) {
      ThreadUtils.executor.submit(new DefaultBorderLoader(this));
    }
    findViewById(R.id.pre_btn).setOnClickListener(new PreButtonListener(this));
    findViewById(R.id.next_btn).setOnClickListener(new NextButtonListener(this));
    AppUtils.trackPage("切边设置页");
  }

  @Override
  public void onPause() {
    super.onPause();
    // Copies the current controls into the Book and saves it on every pause, so edits persist
    // however the screen is left.
    pdf.borderEnabled = borderSwitch.isChecked();
    pdf.autoBorder = autoBorderSwitch.isChecked();
    pdf.leftBorder = leftMargin;
    pdf.rightBorder = rightMargin;
    PdfStorage.save(pdf);
  }

  public class BorderDrawListener implements DrawCallback {

    @Override
    public void onDraw(Canvas canvas) {
      // With no display rectangle there is no laid-out image, so nothing is drawn.
      if (photoView.getDisplayRect() == null) {
        return;
      }
      final float photoScale = photoView.getScale();
      // Maps bitmap x to screen x by dividing by scale, multiplying by zoom, then adding the
      // image's left edge; with scale 2, zoom 1, edge 0, width 1000 and margins 100, lines fall at
      // 50 and 450.
      final float left = ((float) leftMargin / scale) * photoScale + photoView.getDisplayRect().left;
      final float right = ((float) (bitmap.getWidth() - rightMargin) / scale) * photoScale + photoView.getDisplayRect().left;
      Paint paint = new Paint();
      paint.setColor(Color.RED);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(AppUtils.dp(2.0f));
      canvas.drawLine(left, 0, left, photoView.getHeight(), paint);
      canvas.drawLine(right, 0, right, photoView.getHeight(), paint);
    }
  }

  /**
   * Screen x of the previous touch event, used for per-move deltas.
   */
  public float lastTouchX;

  public class BorderTouchListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      final float x = event.getX();
      boolean redraw = false;
      RectF displayRect = photoView.getDisplayRect();
      final float photoScale = photoView.getScale();
      final float left = ((float) leftMargin / scale) * photoScale + displayRect.left;
      final float right = ((float) (bitmap.getWidth() - rightMargin) / scale) * photoScale + displayRect.left;
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        // A press within 30 dp of either line starts a drag; elsewhere false is returned and the
        // event is not consumed here.
        if (Math.abs(x - left) < AppUtils.dp(30.0f) || Math.abs(x - right) < AppUtils.dp(30.0f)) {
          redraw = true;
          lastTouchX = event.getX();
        }
      } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
        // Left is tested first, so when both lines are in reach the left one moves.
        if (Math.abs(x - left) < AppUtils.dp(30.0f)) {
          redraw = true;
          // Converts the screen delta back to bitmap pixels: a 10-px move at scale 2 and zoom 1
          // adds 20; the int cast drops fractions.
          leftMargin += (int) ((event.getX() - lastTouchX) * scale / photoScale);
          if (leftMargin < 0) leftMargin = 0;
          if (leftMargin > 300) leftMargin = 300;
          leftInput.setValue(leftMargin);
        } else if (Math.abs(x - right) < AppUtils.dp(30.0f)) {
          redraw = true;
          // Subtracted because moving the right line rightward shrinks the right margin.
          rightMargin -= (int) ((event.getX() - lastTouchX) * scale / photoScale);
          if (rightMargin < 0) rightMargin = 0;
          if (rightMargin > 300) rightMargin = 300;
          rightInput.setValue(rightMargin);
        }
        // Advanced on every move, even when neither line was near.
        lastTouchX = event.getX();
      } else if (event.getAction() == MotionEvent.ACTION_UP) {
        redraw = true;
        lastTouchX = 0;
      } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
        redraw = true;
        lastTouchX = 0;
      }
      if (redraw) {
        v.invalidate();
      }
      return redraw;
    }
  }
}
