package libxbreader;

import android.graphics.Bitmap;

import com.lanviza.xbreader.pdf.pdfium.jni.PDFPageNative;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.util.Matrix;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the page half of libxbreader's PDF engine (PDFPageNative) over PDFBox: page size
 * and crop box, the page's chars, words and image boxes, and rendering into a Bitmap.
 */
@Implements(value = PDFPageNative.class, isInAndroidSdk = false)
public class ShadowPDFPageNative {

    @Implementation
    protected static float getWidthF(long p) {
        PDPage page = Engine.pdPage(p);
        return page == null ? 0 : Engine.size(page)[0];
    }

    @Implementation
    protected static float getHeightF(long p) {
        PDPage page = Engine.pdPage(p);
        return page == null ? 0 : Engine.size(page)[1];
    }

    /** left, top, right, bottom of the crop box in page units, y upward. */
    @Implementation
    protected static float[] getCropBox(long p) {
        PDRectangle c = Engine.pdPage(p).getCropBox();
        return new float[]{c.getLowerLeftX(), c.getUpperRightY(), c.getUpperRightX(), c.getLowerLeftY()};
    }

    /**
     * nChars, {code, l, t, r, b}..., nWords, {l, t, r, b}..., nImages, {l, t, r, b}..., every
     * coordinate in page units times 10000, y upward.
     */
    @Implementation
    protected static int[] getPageObjectInfo(long p) throws IOException {
        long[] ref = Engine.page(p);
        if (ref == null) {
            return null;
        }
        PDPage page = Engine.pdPage(p);
        Engine.PageText text = Engine.text(Engine.doc(ref[0]), (int) ref[1]);
        List<float[]> images = new ArrayList<>();
        PDFGraphicsStreamEngine engine = new PDFGraphicsStreamEngine(page) {
            @Override
            public void drawImage(PDImage pdImage) {
                Matrix m = getGraphicsState().getCurrentTransformationMatrix();
                images.add(new float[]{m.getTranslateX(), m.getTranslateY() + m.getScalingFactorY(),
                        m.getTranslateX() + m.getScalingFactorX(), m.getTranslateY()});
            }

            @Override public void appendRectangle(Point2D a, Point2D b, Point2D c, Point2D d) { }
            @Override public void clip(int windingRule) { }
            @Override public void moveTo(float x, float y) { }
            @Override public void lineTo(float x, float y) { }
            @Override public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) { }
            @Override public Point2D getCurrentPoint() { return new Point2D.Float(); }
            @Override public void closePath() { }
            @Override public void endPath() { }
            @Override public void strokePath() { }
            @Override public void fillPath(int windingRule) { }
            @Override public void fillAndStrokePath(int windingRule) { }
            @Override public void shadingFill(COSName shadingName) { }
        };
        synchronized (Engine.class) {
            engine.processPage(page);
        }
        int[] out = new int[3 + text.chars.size() * 5 + text.words.size() * 4 + images.size() * 4];
        int i = 0;
        out[i++] = text.chars.size();
        for (Engine.Glyph c : text.chars) {
            out[i++] = c.text.isEmpty() ? ' ' : c.text.charAt(0);
            i = box(out, i, c.left, c.top, c.right, c.bottom);
        }
        out[i++] = text.words.size();
        for (Engine.Glyph w : text.words) {
            i = box(out, i, w.left, w.top, w.right, w.bottom);
        }
        out[i++] = images.size();
        for (float[] r : images) {
            i = box(out, i, r[0], r[1], r[2], r[3]);
        }
        return out;
    }

    private static int box(int[] out, int i, float l, float t, float r, float b) {
        out[i++] = Math.round(l * 10000);
        out[i++] = Math.round(t * 10000);
        out[i++] = Math.round(r * 10000);
        out[i++] = Math.round(b * 10000);
        return i;
    }

    /** Draws the page, stretched to the bitmap, over what the bitmap already holds. */
    @Implementation
    protected static void render(long p, Bitmap bitmap) throws IOException {
        long[] ref = Engine.page(p);
        if (ref == null) {
            return;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float[] size = Engine.size(Engine.pdPage(p));
        BufferedImage page = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = page.createGraphics();
        g.setBackground(new Color(0, 0, 0, 0));
        synchronized (Engine.class) {
            new PDFRenderer(Engine.doc(ref[0])).renderPageToGraphics((int) ref[1], g, w / size[0], h / size[1]);
        }
        g.dispose();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        out.setRGB(0, 0, w, h, pixels, 0, w);
        Graphics2D o = out.createGraphics();
        o.setComposite(AlphaComposite.SrcOver);
        o.drawImage(page, 0, 0, null);
        o.dispose();
        out.getRGB(0, 0, w, h, pixels, 0, w);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    @Implementation
    protected static void closePage(long p) {
        synchronized (Engine.class) {
            Engine.PAGES.remove(p);
        }
    }
}
