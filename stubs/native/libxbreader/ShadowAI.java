package libxbreader;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libxbreader's page classifier (AI natives). There are no models to load, so init
 * does nothing. A page is a table of contents when most of its lines end in a page number, read
 * from the page's text, or, for a page image, when most text rows end in a separate block at the
 * right after a wide blank or dotted stretch.
 */
@Implements(className = "com.lanviza.xbreader.pdf.core.AI", isInAndroidSdk = false)
public class ShadowAI {
    private static final Pattern ENTRY = Pattern.compile(".*\\D[\\s.·…_-]*\\d{1,4}\\s*$");
    private static final Pattern HEADING = Pattern.compile("(?i).*(目\\s*录|contents).*");

    @Implementation
    protected static void init(String a, String b, String c, String d, String e, String f, String g, String h,
                               String i, String j) {
    }

    @Implementation
    protected static boolean nativeIsCatalogPage(long pdfHandle, int pageNo) {
        PDDocument doc = Engine.doc(pdfHandle);
        if (doc == null || pageNo < 0 || pageNo >= doc.getNumberOfPages()) {
            return false;
        }
        List<Engine.Glyph> lines = Engine.text(doc, pageNo).lines;
        int entries = 0;
        for (Engine.Glyph l : lines) {
            if (ENTRY.matcher(l.text).matches()) entries++;
        }
        boolean heading = !lines.isEmpty() && HEADING.matcher(lines.get(0).text).matches();
        return lines.size() >= 3 && entries * 10 >= lines.size() * (heading ? 3 : 6);
    }

    @Implementation
    protected static boolean isCatalogPage(String pagePath) throws IOException {
        BufferedImage img = ShadowCV.read(pagePath);
        int w = img.getWidth(), h = img.getHeight();
        int[] lum = ShadowCV.luminance(img);
        boolean[] ink = new boolean[w * h];
        for (int i = 0; i < ink.length; i++) ink[i] = lum[i] < 140;
        int rows = 0, entries = 0;
        for (int y = 0; y < h; ) {
            int top = y;
            while (y < h && rowInk(ink, w, y)) y++;
            if (y == top) {
                y++;
                continue;
            }
            rows++;
            // A column is low when under a quarter of the row's height holds ink: blank, or a dot
            // of a leader. An entry has a low stretch of a tenth of the width between its title and
            // its page number.
            int first = -1, run = 0, widest = 0;
            for (int x = 0; x < w; x++) {
                int count = 0;
                for (int r = top; r < y; r++) if (ink[r * w + x]) count++;
                if (count * 4 < y - top) {
                    run++;
                } else {
                    if (first >= 0) widest = Math.max(widest, run);
                    if (first < 0) first = x;
                    run = 0;
                }
            }
            if (widest >= w / 10) entries++;
        }
        return rows >= 3 && entries * 10 >= rows * 6;
    }

    private static boolean rowInk(boolean[] ink, int w, int y) {
        for (int x = 0; x < w; x++)
            if (ink[y * w + x]) return true;
        return false;
    }
}
