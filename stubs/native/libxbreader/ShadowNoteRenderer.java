package libxbreader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libxbreader's note card renderer (NoteRenderer.nativeRender): draws the quote, the
 * remark (when there is one) and, right-aligned below them, source and date, in the given font and width, on plain
 * cards of three colour schemes, written as note_1.png to note_3.png into the note's image folder
 * (its first argument), where ShareController lists them.
 */
@Implements(className = "com.lanviza.xbreader.note.NoteRenderer", isInAndroidSdk = false)
public class ShadowNoteRenderer {
    /** Background and text colour of each card. */
    private static final int[][] SCHEMES = {{0xFFFFFFFF, 0xFF222222}, {0xFFF5E2B7, 0xFF4A3A20}, {0xFF1E1E1E, 0xFFE0E0E0}};

    @Implementation
    protected static void nativeRender(String imageDir, String fontPath, String tempDir, int mode, int width,
                                       String quote, String remark, String source, String date,
                                       String unused1, String unused2, String unused3) throws IOException {
        new File(imageDir).mkdirs();
        int pad = width / 12;
        for (int i = 0; i < SCHEMES.length; i++) {
            List<StaticLayout> blocks = new ArrayList<>();
            blocks.add(block(quote, width / 18f, fontPath, SCHEMES[i][1], width - 2 * pad, Layout.Alignment.ALIGN_NORMAL));
            if (remark != null && !remark.isEmpty()) {
                blocks.add(block(remark, width / 22f, fontPath, SCHEMES[i][1] & 0xB0FFFFFF, width - 2 * pad, Layout.Alignment.ALIGN_NORMAL));
            }
            String from = (source == null ? "" : source) + "\n" + (date == null ? "" : date);
            blocks.add(block(from, width / 26f, fontPath, SCHEMES[i][1], width - 2 * pad, Layout.Alignment.ALIGN_OPPOSITE));
            int height = pad;
            for (StaticLayout block : blocks) {
                height += block.getHeight() + pad;
            }
            Bitmap card = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(card);
            canvas.drawColor(SCHEMES[i][0]);
            canvas.translate(pad, pad);
            for (StaticLayout block : blocks) {
                block.draw(canvas);
                canvas.translate(0, block.getHeight() + pad);
            }
            try (FileOutputStream out = new FileOutputStream(new File(imageDir, "note_" + (i + 1) + ".png"))) {
                card.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            card.recycle();
        }
    }

    private static StaticLayout block(String text, float size, String fontPath, int color, int width, Layout.Alignment align) {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setTextSize(size);
        paint.setColor(color);
        if (fontPath != null && new File(fontPath).isFile()) {
            paint.setTypeface(Typeface.createFromFile(fontPath));
        }
        String shown = text == null ? "" : text;
        return StaticLayout.Builder.obtain(shown, 0, shown.length(), paint, width).setAlignment(align).build();
    }
}
