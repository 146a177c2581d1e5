/*
 * Exercises the page-parameter tabs, border detection, the crop box screen, the watermark list and
 * editor, and the removal preview on a six-page book. The book's pages exist only as pre-rendered
 * images at each page's image path. Every screen is started through start with the book key and a
 * page index. Most tests then pause the screen, where the tests expect the book config to be
 * written, and read the result through saved. saved reloads the config from storage, so the
 * assertions see only what was written, not state held in memory.
 */
package com.lanviza.xbreader.pdf.param;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.pdf.box.BoxActivity;
import com.lanviza.xbreader.pdf.watermark.PreviewRemoveWatermarkActivity;
import com.lanviza.xbreader.pdf.watermark.WatermarkActivity;
import com.lanviza.xbreader.pdf.watermark.WatermarkListActivity;
import com.lanviza.xbreader.widget.InputNumberView;

import java.io.File;
import java.io.FileOutputStream;

import app.note.BookFileHelper;
import app.pdf.core.BookData;
import app.pdf.core.ReadProgress;
import app.storage.AppPaths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The page-parameter, crop, watermark and border screens, each on a six-page book. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfToolsTest {
    /**
     * Kept so a test can change the book's params and save them before a screen opens.
     */
    private BookData book;

    @Before
    public void setUp() {
        book = new BookData();
        book.setBookKey("tools");
        book.setBookName("tools");
        book.setDir(AppPaths.getPdfSubDir("tools"));
        // Six columns for the six page images written below.
        book.setColumnCount(6);
        BookFileHelper.saveConfig(book);
        // White 300 x 400 pages, ink in columns 40..249 and a light-gray patch at (20..30, 20..30).
        Bitmap page = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        Paint paint = new Paint();
        // The first rect uses the default paint, a black fill, and ends before x 250 and y 300.
        // The ink therefore covers columns 40..249 and rows 100..299.
        new Canvas(page).drawRect(40, 100, 250, 300, paint);
        paint.setColor(Color.rgb(200, 200, 200));
        new Canvas(page).drawRect(20, 20, 30, 30, paint);
        for (int p = 0; p < 6; p++) {
            // The parent directories are created because the test storage starts empty.
            String path = BookFileHelper.getOcrImagePath(book, p);
            new File(path).getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(path)) {
                // PNG is lossless and ignores the quality value, so every pixel read back matches
                // exactly what was drawn.
                page.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                // Wrapped as unchecked because setUp declares no exceptions.
                throw new RuntimeException(e);
            }
        }
    }

    private <T extends Activity> ActivityController<T> start(Class<T> screen, int page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("PDF", "tools").putExtra("PDF_PAGE", page);
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // Runs the work that setup posted to the main thread, so the screen's first load has run
        // before the test touches it.
        idle();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BookData saved() {
        // Loads from storage on each call, so every assertion sees the current saved state.
        return BookFileHelper.loadBookInfo("tools");
    }

    @Test
    public void borderScreenDetectsTheMarginsOfAnUntrimmedBookAndSavesThemToItsConfig() throws Exception {
        ActivityController<BorderActivity> screen = start(BorderActivity.class, 3);
        InputNumberView left = screen.get().findViewById(R.id.left_border_input);
        // Border detection runs off the main thread. The loop waits, for up to about three
        // seconds, until the left input no longer shows its initial "0".
        for (int i = 0; i < 300 && "0".equals(left.getValue()); i++) {
            Thread.sleep(10);
            idle();
        }
        ((Switch) screen.get().findViewById(R.id.overlay_switch)).setChecked(true);
        screen.pause();

        assertTrue(saved().isOverlayEnabled());
        // Ink starts at column 40, which gives a left margin of 40. It ends at column 249 on a
        // 300-pixel page, which leaves 300 - 250 = 50 on the right.
        assertEquals(40, saved().getLeftBorder());
        assertEquals(50, saved().getRightBorder());
    }

    @Test
    public void typesetterTabSavesItsInputsAndALayoutChangeDropsTheTypesetCache() throws Exception {
        // An empty typeset cache file for page 2, the page the screen opens on. Its removal shows
        // that the layout change dropped the cache.
        File typeset = new File(AppPaths.getCacheDir("tools") + "2.json");
        typeset.getParentFile().mkdirs();
        typeset.createNewFile();
        ActivityController<ParamActivity> screen = start(ParamActivity.class, 2);
        ((InputNumberView) screen.get().findViewById(R.id.pdf4_font_size)).setValue(30);
        ((InputNumberView) screen.get().findViewById(R.id.pdf4_columns_margins)).setValue(7);
        ((InputNumberView) screen.get().findViewById(R.id.pdf4_page_jump)).setValue(4);
        // The three inputs are stored on pause. The test expects the page-jump value of 4 to
        // appear as page style 3.
        screen.pause();

        assertEquals(30, saved().getLayoutParams().getFontSize());
        assertEquals(7, saved().getRenderParams().getDividerWidth());
        assertEquals(3, saved().getPageStyle());
        assertFalse(typeset.exists());
    }

    @Test
    public void nightTabSavesTheInversionValues() {
        ActivityController<ParamActivity> screen = start(ParamActivity.class, 2);
        screen.get().findViewById(R.id.pdf4_night).performClick();
        // Idle commits the tab switch, so the night panel's k0 input exists before it is looked
        // up.
        idle();
        ((InputNumberView) screen.get().findViewById(R.id.k0)).setValue(12);
        screen.pause();

        assertEquals(12, saved().getRenderParams().getTitleFontSize());
    }

    @Test
    public void boxTabPausedBeforeItsPageLoadsStillSavesItsBoxLater() {
        ActivityController<ParamActivity> screen = start(ParamActivity.class, 2);
        screen.get().findViewById(R.id.pdf4_box).performClick();
        // Commits the tab switch at once, so the pause below reaches the box panel before its page
        // image has loaded.
        screen.get().getSupportFragmentManager().executePendingTransactions();
        // Pausing and resuming before any idle leaves the panel's load still pending across the
        // pause.
        screen.pause().resume();
        idle();
        ((Switch) screen.get().findViewById(R.id.D)).setChecked(true);
        screen.pause();

        assertTrue(saved().getLayoutParams().isBorderEnabled());
        // A left value above 0 shows that the box saved later took its edges from the page once it
        // loaded.
        assertTrue(saved().getLayoutParams().getLeft() > 0);
    }

    @Test
    public void boxDraggedToThePageEdgeKeepsThatEdgeOnTheNextPage() {
        ActivityController<ParamActivity> screen = start(ParamActivity.class, 2);
        screen.get().findViewById(R.id.pdf4_box).performClick();
        idle();
        BoxFragment box = (BoxFragment) screen.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof BoxFragment).findFirst().get();
        RectF shown = box.photoView.getDisplayRect();
        // Converts the box's first corner from image to view coordinates: the display rect's
        // origin plus the point times the scale.
        float x = shown.left + box.points.get(0).x * box.photoView.getScale();
        float y = shown.top + box.points.get(0).y * box.photoView.getScale();
        long t = SystemClock.uptimeMillis();
        box.photoView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A 500-pixel move to the left carries the corner past the page's left edge.
        box.photoView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x - 500, y, 0));
        box.photoView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x - 500, y, 0));
        screen.get().findViewById(R.id.G2).performClick();
        screen.pause();

        // The stored left must be 1 after the drag and the G2 click, so the edge set by the drag
        // survives the click.
        assertEquals(1, saved().getLayoutParams().getLeft());
    }

    @Test
    public void watermarkTabSwitchedOnStoresItsFirstWatermark() {
        ActivityController<ParamActivity> screen = start(ParamActivity.class, 2);
        screen.get().findViewById(R.id.pdf4_watermark).performClick();
        idle();
        ((Switch) screen.get().findViewById(R.id.D)).setChecked(true);
        screen.pause();

        // One watermark must be stored, with the default title and a radius of 40.
        assertEquals(1, saved().getLayoutParams().getWatermarks().size());
        assertEquals("水印1", saved().getLayoutParams().getWatermarks().get(0).getBookTitle());
        assertEquals(40, saved().getLayoutParams().getWatermarks().get(0).getRadius());
    }

    @Test
    public void watermarkListAddsANamedWatermarkThatTheEditorThenResizes() {
        ActivityController<WatermarkListActivity> list = start(WatermarkListActivity.class, 2);
        list.get().findViewById(R.id.add_watermark).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ReadProgress added = saved().getLayoutParams().getWatermarks().get(0);
        assertEquals("水印1", added.getBookTitle());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WatermarkActivity.class)
                .putExtra("PDF", "tools").putExtra("PDF_PAGE", 2).putExtra("WATERMARK", added);
        ActivityController<WatermarkActivity> editor = Robolectric.buildActivity(WatermarkActivity.class, intent).setup();
        idle();
        // The test expects e to raise the radius by one, for example from 40 to 41.
        editor.get().findViewById(R.id.e).performClick();
        editor.pause();

        // A count of 1 shows that the edited watermark replaced the stored one rather than being
        // added beside it.
        assertEquals(1, saved().getLayoutParams().getWatermarks().size());
        assertEquals(added.getRadius() + 1, saved().getLayoutParams().getWatermarks().get(0).getRadius());
    }

    @Test
    public void watermarkEditorLeftWithAnEmptySizeStillSavesItsSwitch() {
        // Opened with no WATERMARK extra, and the stored list must still end with a first
        // watermark.
        ActivityController<WatermarkActivity> editor = start(WatermarkActivity.class, 2);
        ((EditText) editor.get().findViewById(R.id.T4)).setText("");
        ((Switch) editor.get().findViewById(R.id.O6)).setChecked(true);
        editor.pause();

        assertTrue(saved().getLayoutParams().getWatermarks().get(0).isEnabled());
    }

    @Test
    public void removalPreviewShowsThePageProcessedWithTheBooksWatermarks() {
        ReadProgress watermark = new ReadProgress();
        watermark.setBookTitle("w");
        watermark.setEnabled(true);
        // A 40 x 40 box at (10, 10) covers the light-gray patch at 20..30. saveParams writes it
        // before the screen opens.
        watermark.setX(10);
        watermark.setY(10);
        watermark.setWidth(40);
        watermark.setHeight(40);
        watermark.setBrightness(150);
        book.getLayoutParams().getWatermarks().add(watermark);
        book.saveParams();
        PreviewRemoveWatermarkActivity screen = start(PreviewRemoveWatermarkActivity.class, 1).get();

        Bitmap shown = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.P3)).getDrawable()).getBitmap();
        assertEquals(300, shown.getWidth());
        // The pixel at (100, 200) lies inside the black ink rect and outside the watermark box, so
        // it must stay black.
        assertEquals(Color.BLACK, shown.getPixel(100, 200));
        // The pixel at (25, 25) lies in the gray patch under the watermark box and must come back
        // white.
        assertEquals(Color.WHITE, shown.getPixel(25, 25));
    }

    @Test
    public void cropBoxScreenGoesBackToTheFirstPage() {
        BoxActivity screen = start(BoxActivity.class, 1).get();
        // Opened on page 1, W3 must bring the screen to index 0.
        screen.findViewById(R.id.W3).performClick();

        assertEquals(0, screen.pageIndex);
    }

    @Test
    public void cropBoxScreenSavesItsToggledBox() {
        ActivityController<BoxActivity> screen = start(BoxActivity.class, 2);
        screen.get().findViewById(R.id.C).performClick();
        screen.pause();

        assertTrue(saved().getLayoutParams().isBorderEnabled());
        // After C is clicked, the left edge must be stored as 30, within a tolerance of 1.
        assertEquals(30, saved().getLayoutParams().getLeft(), 1);
    }

    @Test
    public void watermarkListShowsAWatermarkAddedWhileItWasBehind() {
        ActivityController<WatermarkListActivity> list = start(WatermarkListActivity.class, 2);
        // The list is paused while a new editor opens on the book and pauses, which stores a
        // watermark. The list is then resumed.
        list.pause();
        start(WatermarkActivity.class, 2).pause();
        list.resume();
        idle();

        assertEquals(1, saved().getLayoutParams().getWatermarks().size());
        // The list must show the watermark that was stored while it was behind, so it reloads on
        // resume.
        assertEquals(1, list.get().listView.getCount());
    }
}
