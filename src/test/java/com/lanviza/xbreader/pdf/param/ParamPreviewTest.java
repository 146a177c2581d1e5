/*
 * Checks the parameter screen end to end on a one-page test book. A font size typed on the screen
 * must reach the typeset preview, and a recreated screen must hold exactly one parameter panel.
 * previewHeight chains the screens: it sets the size, picks the preview item from the test-mode
 * popup, builds the preview activity that was started, and polls until its page image appears.
 */
package com.lanviza.xbreader.pdf.param;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.pdf.PreviewActivity;
import com.lanviza.xbreader.widget.InputNumberView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.note.BookFileHelper;
import app.pdf.TestPdf;
import app.pdf.core.BookData;
import app.storage.AppPaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ParamPreviewTest {

    /** The preview of a page typeset at font size 80 is taller than at 8: the size reaches the typesetter. */
    @Test
    public void fontSizeSetOnTheParamScreenChangesTheTypesetPreview() throws Exception {
        ParamActivity screen = openParamScreen().get();
        idle();

        int small = previewHeight(screen, 8);
        int large = previewHeight(screen, 80);
        // Ten times the font size must give more than three times the height. For example, a small
        // height of 500 needs a large one above 1500. Both heights are in the failure message.
        assertTrue(small + " " + large, large > small * 3);
    }

    /** Recreated after a turn, the screen holds one panel, the one its buttons drive. */
    @Test
    public void recreatedScreenHoldsOnlyTheNewPanel() throws Exception {
        ActivityController<ParamActivity> controller = openParamScreen();
        // recreate destroys and rebuilds the activity the way a configuration change does, and the
        // fragment manager restores the fragments it held.
        controller.recreate();
        idle();
        ParamActivity screen = controller.get();
        List<Fragment> panels = new ArrayList<>();
        // Collects every fragment placed in the panel container, including any copy restored from
        // before the recreation.
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment.getId() == R.id.pdf_param_frag) panels.add(fragment);
        }
        // The list must be exactly the screen's own paramFragment, so a restored panel left next
        // to the new one fails here.
        assertEquals(List.of(screen.paramFragment), panels);
    }

    /** Saves a one-page book as the shelf does and opens the param screen on its first page. */
    private static ActivityController<ParamActivity> openParamScreen() throws Exception {
        BookData book = new BookData();
        book.setBookKey("param");
        book.setBookName("param");
        book.setDir(AppPaths.getPdfSubDir("param"));
        book.setColumnCount(1);
        // The one-page pdf is written as dir + name + ".pdf", and the config saved next ties it to
        // the "param" key the intent carries.
        TestPdf.write(new File(book.getDir() + "param.pdf"), "One");
        BookFileHelper.saveConfig(book);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ParamActivity.class)
                .putExtra("PDF", "param").putExtra("PDF_PAGE", 0);
        // The controller is returned rather than the activity, so a test can recreate the screen.
        return Robolectric.buildActivity(ParamActivity.class, intent).setup();
    }

    private static int previewHeight(ParamActivity screen, int fontSize) throws Exception {
        ((InputNumberView) screen.findViewById(R.id.pdf4_font_size)).setValue(fontSize);
        screen.findViewById(R.id.test_mode).performClick();
        // The latest popup is the one the test-mode click just showed, and its preview item is
        // fired through the menu.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.pdf_param_preview_happy, 0);
        // The preview intent is whatever the param screen built, so the font size reaches the
        // preview only through what that intent carries.
        Intent started = shadowOf(screen).getNextStartedActivity();
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, started).setup().get();
        Drawable page = null;
        // Polls for up to 1000 rounds of 10 ms while the page renders in the background. If no
        // image appears, page stays null and the call below throws, which fails the test.
        for (int i = 0; i < 1000 && page == null; i++) {
            Thread.sleep(10);
            idle();
            page = preview.findViewById(R.id.iv_page).getBackground();
        }
        return page.getIntrinsicHeight();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
