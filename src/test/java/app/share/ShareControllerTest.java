/*
 * Hands a note with quote, remark, source and date to a render activity and checks the share
 * dialog that results. The dialog must hold a ViewPager with more than one card, each card an
 * image file. The current card's file is decoded to check its size, and the pager's child for that
 * card must have its image set.
 */
package app.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.lanviza.xbreader.AbstractRenderActivity;
import com.lanviza.xbreader.R;

import app.storage.AppPaths;

import java.time.Duration;

import model.Note;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareControllerTest {

    @Test
    public void excerptIsShownAsRenderedCards() {
        AbstractRenderActivity activity = Robolectric.buildActivity(AbstractRenderActivity.class).setup().get();
        // What TextSelector builds for the note button of a selection.
        Note note = new Note.Builder().setQuote("山不在高，有仙则名。水不在深，有龙则灵。").setRemark("好句")
                .setSource("引自陋室铭").setDate("摘录于2026年12月15日").build();

        activity.setupNoteRenderer(note);
        // Lets the main looper run queued work for a second, so rendering finishes and the dialog
        // is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewPager pager = dialog.findViewById(R.id.l1);
        assertTrue(pager.getAdapter().getCount() > 1);
        // The viewer's image list holds file paths in pager order.
        String shown = (String) activity.noteViewer.images.get(pager.getCurrentItem());
        Bitmap card = BitmapFactory.decodeFile(shown);
        // Cards are drawn at the full screen width, and the height must exceed a quarter of that
        // width.
        assertEquals(AppPaths.getScreenWidth(), card.getWidth());
        assertTrue(card.getHeight() > card.getWidth() / 4);
        ImageView page = pager.getChildAt(pager.getCurrentItem()).findViewById(R.id.G1);
        assertTrue(page.getDrawable() != null);
    }
}
