package libxbreader;

import com.lanviza.xbreader.pdf.core.CV;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libxbreader's image operations (CV), done on the pixels of the image files with
 * javax.imageio: gray copy, erode-and-blur copy, content borders, watermark removal preview,
 * colour-inverted copy for dark themes, white-page test.
 */
@Implements(value = CV.class, isInAndroidSdk = false)
public class ShadowCV {

    @Implementation
    protected static void imgToGray(String input, String output) throws IOException {
        BufferedImage in = read(input);
        int[] lum = luminance(in);
        write(image(in.getWidth(), in.getHeight(), lum), output);
    }

    /** Dark strokes are grown by a 3 x 3 minimum and then smoothed by a 5 x 5 mean. */
    @Implementation
    protected static void erodeAndBlur(String input, String output) throws IOException {
        BufferedImage in = read(input);
        int w = in.getWidth(), h = in.getHeight();
        int[] lum = luminance(in);
        int[] eroded = new int[lum.length];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int min = 255;
                for (int dy = -1; dy <= 1; dy++)
                    for (int dx = -1; dx <= 1; dx++)
                        min = Math.min(min, lum[clamp(y + dy, h) * w + clamp(x + dx, w)]);
                eroded[y * w + x] = min;
            }
        int[] blurred = new int[lum.length];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int sum = 0;
                for (int dy = -2; dy <= 2; dy++)
                    for (int dx = -2; dx <= 2; dx++)
                        sum += eroded[clamp(y + dy, h) * w + clamp(x + dx, w)];
                blurred[y * w + x] = sum / 25;
            }
        write(image(w, h, blurred), output);
    }

    /**
     * [0] is the first column from the left that holds ink, [1] the count of blank columns at the
     * right edge; a page with no ink gives [0, 0].
     */
    @Implementation
    protected static int[] autoBorder(String imgPath) throws IOException {
        BufferedImage in = read(imgPath);
        int w = in.getWidth(), h = in.getHeight();
        int[] lum = luminance(in);
        int first = -1, last = -1;
        for (int x = 0; x < w; x++) {
            int ink = 0;
            for (int y = 0; y < h; y++)
                if (lum[y * w + x] < 160) ink++;
            if (ink >= 2) {
                if (first < 0) first = x;
                last = x;
            }
        }
        return first < 0 ? new int[]{0, 0} : new int[]{first, w - 1 - last};
    }

    /**
     * region: brightness switch, contrast switch (1 = on), bright level, dark strength, bright
     * strength, despeckle area (above 0: lone dark pixels are cleared). hRegion: 8 ints a watermark, {0 = enabled, x, y, w, h, brightness,
     * radius, bright level}; pixels of an enabled watermark box lighter than its brightness turn
     * white, and the passes after it work on that result.
     */
    @Implementation
    protected static void previewRemoveWatermark(String inputPath, String outputPath, int[] region, int[] hRegion) throws IOException {
        BufferedImage in = read(inputPath);
        int w = in.getWidth(), h = in.getHeight();
        int[] lum = luminance(in);
        int[] rgb = in.getRGB(0, 0, w, h, null, 0, w);
        for (int i = 0; i + 7 < hRegion.length; i += 8) {
            if (hRegion[i] != 0) continue;
            for (int y = Math.max(0, hRegion[i + 2]); y < Math.min(h, hRegion[i + 2] + hRegion[i + 4]); y++)
                for (int x = Math.max(0, hRegion[i + 1]); x < Math.min(w, hRegion[i + 1] + hRegion[i + 3]); x++)
                    if (lum[y * w + x] > hRegion[i + 5]) {
                        rgb[y * w + x] = 0xFFFFFFFF;
                        lum[y * w + x] = 255;
                    }
        }
        for (int i = 0; i < rgb.length; i++) {
            int l = lum[i];
            if (region[0] == 1 && l > region[2]) {
                l = Math.min(255, l + (255 - l) * region[4] / 100);
                rgb[i] = gray(l);
            } else if (region[1] == 1 && l <= region[2]) {
                rgb[i] = gray(l * (100 - Math.min(100, region[3])) / 100);
            }
        }
        if (region[5] > 0) {
            for (int y = 1; y < h - 1; y++)
                for (int x = 1; x < w - 1; x++) {
                    if (lum[y * w + x] >= 160) continue;
                    int dark = 0;
                    for (int dy = -1; dy <= 1; dy++)
                        for (int dx = -1; dx <= 1; dx++)
                            if (lum[(y + dy) * w + x + dx] < 160) dark++;
                    if (dark == 1) rgb[y * w + x] = 0xFFFFFFFF;
                }
        }
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        out.setRGB(0, 0, w, h, rgb, 0, w);
        write(out, outputPath);
    }

    /**
     * The page for a dark theme: white turns into color and black into white, each channel in
     * between. With alpha set, cropW (0-25) raises the contrast and cropH (0-90) dims the text by
     * that percent.
     */
    @Implementation
    protected static void reverseColor(String imgPath, String outPath, int color, boolean alpha, int cropW, int cropH) throws IOException {
        BufferedImage in = read(imgPath);
        int w = in.getWidth(), h = in.getHeight();
        int[] rgb = in.getRGB(0, 0, w, h, null, 0, w);
        for (int i = 0; i < rgb.length; i++) {
            int p = rgb[i], q = 0xFF000000;
            for (int shift = 0; shift <= 16; shift += 8) {
                int inv = 255 - ((p >> shift) & 0xFF);
                if (alpha) {
                    inv = clamp255((inv - 128) * (25 + cropW) / 25 + 128) * (100 - cropH) / 100;
                }
                int bg = (color >> shift) & 0xFF;
                q |= (bg + (255 - bg) * inv / 255) << shift;
            }
            rgb[i] = q;
        }
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        out.setRGB(0, 0, w, h, rgb, 0, w);
        write(out, outPath);
    }

    /**
     * True when no more than one pixel in 10000 is darker than light gray. A file that is missing
     * or not yet an image reads as an empty image, which has no dark pixel (PageTiles relies on
     * this for a page whose image is not there).
     */
    @Implementation
    protected static boolean isWhite(String imgPath) {
        BufferedImage in;
        try {
            in = read(imgPath);
        } catch (IOException e) {
            return true;
        }
        int dark = 0;
        for (int l : luminance(in))
            if (l < 200) dark++;
        return dark <= in.getWidth() * in.getHeight() / 10000;
    }

    static BufferedImage read(String path) throws IOException {
        BufferedImage img = ImageIO.read(new File(path));
        if (img == null) {
            throw new IOException("not an image: " + path);
        }
        return img;
    }

    /** Writes PNG for a .png path and JPEG otherwise, making the folder. */
    static void write(BufferedImage img, String path) throws IOException {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        boolean png = path.toLowerCase().endsWith(".png");
        if (!png && img.getType() != BufferedImage.TYPE_INT_RGB && img.getType() != BufferedImage.TYPE_BYTE_GRAY) {
            BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
            rgb.createGraphics().drawImage(img, 0, 0, java.awt.Color.WHITE, null);
            img = rgb;
        }
        ImageIO.write(img, png ? "png" : "jpg", file);
    }

    static int[] luminance(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        int[] rgb = img.getRGB(0, 0, w, h, null, 0, w);
        for (int i = 0; i < rgb.length; i++) {
            int p = rgb[i];
            rgb[i] = (((p >> 16) & 0xFF) * 299 + ((p >> 8) & 0xFF) * 587 + (p & 0xFF) * 114) / 1000;
        }
        return rgb;
    }

    private static BufferedImage image(int w, int h, int[] lum) {
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < lum.length; i++) out.setRGB(i % w, i / w, gray(lum[i]));
        return out;
    }

    private static int gray(int l) {
        return 0xFF000000 | (l << 16) | (l << 8) | l;
    }

    private static int clamp(int v, int size) {
        return Math.max(0, Math.min(size - 1, v));
    }

    private static int clamp255(int v) {
        return Math.max(0, Math.min(255, v));
    }
}
