package libxbreader;

import android.graphics.Rect;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libxbreader's page typesetter (PageTypesetter natives). nativePageTypeset turns
 * the page's text lines into the typeset JSON ({"documentList":[{"paragraphList":[{"type",
 * "rowIdList"}],"rowList":[{"id","text"}]}]}, {"errorCode":N} when the page has no text);
 * nativeRender lays that text out at the screen width into the page image and writes the V2
 * `.a` layout file of its chars; nativeExport puts the laid-out page into the export PDF;
 * nativeOcr gives the text under given rects of a page image.
 */
@Implements(className = "com.lanviza.xbreader.pdf.core.PageTypesetter", isInAndroidSdk = false)
public class ShadowPageTypesetter {

    @Implementation
    protected static void nativePageTypeset(String xhtml, String ocrResult, long h, int pageNo, String temp,
                                            int[] global, int[] layout) throws IOException, JSONException {
        PDDocument doc = Engine.doc(h);
        String json;
        if (doc == null || pageNo < 0 || pageNo >= doc.getNumberOfPages()) {
            json = "{\"errorCode\":1}";
        } else {
            List<Engine.Glyph> lines = Engine.text(doc, pageNo).lines;
            json = lines.isEmpty() ? "{\"errorCode\":2}" : typeset(lines).toString();
        }
        Engine.write(xhtml, json.getBytes(StandardCharsets.UTF_8));
        if (temp != null && !temp.isEmpty()) {
            Engine.write(temp, json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Rows are the page's lines. A paragraph ends where the next line lies further down than the
     * usual (median) line pitch, starts indented, or where this line stops well short of the
     * right edge. A paragraph of one line taller than the others is a heading (type 1), the rest
     * are body text (type 0).
     */
    static JSONObject typeset(List<Engine.Glyph> lines) throws JSONException {
        float right = 0, left = Float.MAX_VALUE, sumHeight = 0;
        List<Float> gaps = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            Engine.Glyph l = lines.get(i);
            right = Math.max(right, l.right);
            left = Math.min(left, l.left);
            sumHeight += l.top - l.bottom;
            if (i > 0) {
                gaps.add(lines.get(i - 1).bottom - l.bottom);
            }
        }
        float lineHeight = sumHeight / lines.size();
        gaps.sort(null);
        float pitch = gaps.isEmpty() ? lineHeight : gaps.get(gaps.size() / 2);
        JSONArray rows = new JSONArray();
        JSONArray paragraphs = new JSONArray();
        JSONArray ids = new JSONArray();
        for (int i = 0; i < lines.size(); i++) {
            Engine.Glyph l = lines.get(i);
            rows.put(new JSONObject().put("id", i).put("text", l.text));
            ids.put(i);
            Engine.Glyph next = i + 1 < lines.size() ? lines.get(i + 1) : null;
            if (next == null || l.bottom - next.bottom > pitch * 1.4f || next.left > left + lineHeight
                    || l.right < right - (right - left) * 0.15f) {
                boolean heading = ids.length() == 1 && l.top - l.bottom > lineHeight * 1.3f;
                paragraphs.put(new JSONObject().put("type", heading ? 1 : 0).put("rowIdList", ids));
                ids = new JSONArray();
            }
        }
        JSONObject document = new JSONObject().put("paragraphList", paragraphs).put("rowList", rows);
        return new JSONObject().put("documentList", new JSONArray().put(document));
    }

    @Implementation
    protected static void nativeRender(String xhtml, String ocrResult, String mergedJpeg, long h, int pageNo,
                                       String scaledBookFile, int[] global, int[] layout) throws IOException {
        List<String> paragraphs = paragraphs(xhtml);
        Page page = paragraphs.isEmpty() ? original(h, pageNo, global[0]) : layout(paragraphs, global, layout);
        ShadowCV.write(page.image, mergedJpeg);
        ByteBuffer buf = ByteBuffer.allocate(page.layout.size() * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : page.layout) {
            buf.putInt(v);
        }
        Engine.write(scaledBookFile, buf.array());
    }

    /**
     * Adds the page image (the typeset text, or the original page for a catalog page or a page
     * without text) as page pageNo of the export PDF, replacing a page already there.
     */
    @Implementation
    protected static void nativeExport(String pageJson, long h, int pageNo, String exportPdf, String scratchJpeg,
                                       String fontPath, boolean ocrOverlay, boolean catalogPage,
                                       int[] global, int[] layout) throws IOException {
        List<String> paragraphs = catalogPage ? new ArrayList<>() : paragraphs(pageJson);
        Page page = paragraphs.isEmpty() ? original(h, pageNo, global[0]) : layout(paragraphs, global, layout);
        ShadowCV.write(page.image, scratchJpeg);
        File file = new File(exportPdf);
        try (PDDocument out = file.exists() ? Loader.loadPDF(file) : new PDDocument()) {
            PDPage pdfPage = new PDPage(new PDRectangle(page.image.getWidth() * 0.75f, page.image.getHeight() * 0.75f));
            try (PDPageContentStream cs = new PDPageContentStream(out, pdfPage)) {
                cs.drawImage(LosslessFactory.createFromImage(out, ImageIO.read(new File(scratchJpeg))), 0, 0,
                        pdfPage.getMediaBox().getWidth(), pdfPage.getMediaBox().getHeight());
            }
            if (pageNo < out.getNumberOfPages()) {
                PDPage old = out.getPage(pageNo);
                out.getPages().insertBefore(pdfPage, old);
                out.removePage(old);
            } else {
                out.addPage(pdfPage);
            }
            file.getParentFile().mkdirs();
            out.save(file);
        }
    }

    /** The text of the chars under the rects {x, y, w, h}..., in pixels of the given page image. */
    @Implementation
    protected static String nativeOcr(String image, long h, int pageNo, int[] bbox) throws IOException {
        PDDocument doc = Engine.doc(h);
        if (doc == null) {
            return "";
        }
        BufferedImage img = new File(image).isFile() ? ImageIO.read(new File(image)) : null;
        return Engine.textIn(doc, pageNo, img == null ? 960 : img.getWidth(), bbox);
    }

    /** The stand-in has no OCR model for a bare page image: it gives the failure result. */
    @Implementation
    protected static int[] ocrRects(String imagePath, List<Rect> rects) {
        return new int[]{-1};
    }

    /** The body paragraphs of a typeset JSON file, each row joined; empty for an error or no file. */
    static List<String> paragraphs(String path) {
        List<String> out = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
            JSONArray documents = json.getJSONArray("documentList");
            for (int d = 0; d < documents.length(); d++) {
                JSONObject document = documents.getJSONObject(d);
                JSONArray rows = document.getJSONArray("rowList");
                JSONArray list = document.getJSONArray("paragraphList");
                for (int p = 0; p < list.length(); p++) {
                    JSONArray ids = list.getJSONObject(p).getJSONArray("rowIdList");
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < ids.length(); i++) {
                        for (int r = 0; r < rows.length(); r++) {
                            if (rows.getJSONObject(r).getInt("id") == ids.getInt(i)) {
                                join(sb, rows.getJSONObject(r).getString("text"));
                            }
                        }
                    }
                    out.add(sb.toString());
                }
            }
        } catch (IOException | JSONException e) {
            out.clear();
        }
        return out;
    }

    /** Appends a row, with a space between rows of Latin text and a word broken by a hyphen joined. */
    private static void join(StringBuilder sb, String row) {
        int n = sb.length();
        if (n > 0 && sb.charAt(n - 1) == '-') {
            sb.setLength(n - 1);
        } else if (n > 0 && sb.charAt(n - 1) < 0x2E80 && !row.isEmpty() && row.charAt(0) < 0x2E80) {
            sb.append(' ');
        }
        sb.append(row);
    }

    /** A page image and its int layout file. */
    static final class Page {
        BufferedImage image;
        List<Integer> layout = new ArrayList<>();
    }

    /** The original page at the given width; its layout file is the minimal V1 [0, 0, 0]. */
    static Page original(long h, int pageNo, int width) throws IOException {
        PDDocument doc = Engine.doc(h);
        Page page = new Page();
        synchronized (Engine.class) {
            float scale = width / Engine.size(doc.getPage(pageNo))[0];
            page.image = new PDFRenderer(doc).renderImage(pageNo, scale);
        }
        page.layout.add(0);
        page.layout.add(0);
        page.layout.add(0);
        return page;
    }

    /**
     * Lays the paragraphs out at global[0] px wide: font global[2] px, line height by the scale
     * global[4] (percent), paragraph gap global[5] px, background global[10] (0 = white), text
     * colour global[11] (native 0xRRGGBBAA), first-line indent layout[8] characters. The layout file
     * is V2: [10000000, 0, start, end, lines, {boxes, {type 1, index, char x y w h, line x y w h,
     * 1, char}...}..., regions, {type 0, rects, {x y w h}...}...], a region a paragraph.
     */
    static Page layout(List<String> paragraphs, int[] global, int[] layout) {
        int width = global[0];
        int fontPx = global[2] > 0 ? global[2] : Math.max(8, width / 20);
        int lineHeight = Math.max(fontPx, global[4] > 0 ? fontPx * global[4] / 100 : fontPx * 3 / 2);
        int margin = fontPx;
        int indent = Math.max(0, layout[8]) * fontPx;
        Font font = new Font(Font.SERIF, Font.PLAIN, fontPx);
        FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics(font);
        // Each line: its chars as {char, x, width}, and the paragraph it belongs to.
        List<List<int[]>> lines = new ArrayList<>();
        List<Integer> lineParagraph = new ArrayList<>();
        for (int p = 0; p < paragraphs.size(); p++) {
            String text = paragraphs.get(p);
            List<int[]> line = new ArrayList<>();
            int x = margin + indent;
            int lastSpace = -1;
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                int cw = fm.charWidth(c);
                if (x + cw > width - margin && !line.isEmpty()) {
                    List<int[]> carry = new ArrayList<>();
                    if (c != ' ' && lastSpace >= 0 && c < 0x2E80) {
                        carry.addAll(line.subList(lastSpace + 1, line.size()));
                        line = new ArrayList<>(line.subList(0, lastSpace));
                    }
                    lines.add(line);
                    lineParagraph.add(p);
                    line = new ArrayList<>();
                    x = margin;
                    for (int[] k : carry) {
                        line.add(new int[]{k[0], x, k[2]});
                        x += k[2];
                    }
                    lastSpace = -1;
                    if (c == ' ') {
                        continue;
                    }
                }
                if (c == ' ') {
                    lastSpace = line.size();
                }
                line.add(new int[]{c, x, cw});
                x += cw;
            }
            lines.add(line);
            lineParagraph.add(p);
        }
        int height = margin * 2 + lines.size() * lineHeight + Math.max(0, paragraphs.size() - 1) * global[5];
        Page page = new Page();
        page.image = new BufferedImage(width, Math.max(1, height), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = page.image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(new Color(global[10] == 0 ? 0xFFFFFF : global[10] & 0xFFFFFF));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(global[11] >>> 8));
        g.setFont(font);
        List<Integer> a = page.layout;
        a.add(10000000);
        a.add(0);
        a.add(0);
        a.add(0);
        a.add(lines.size());
        List<List<int[]>> regions = new ArrayList<>();
        int y = margin;
        int index = 0;
        for (int l = 0; l < lines.size(); l++) {
            if (l > 0 && !lineParagraph.get(l).equals(lineParagraph.get(l - 1))) {
                y += global[5];
            }
            List<int[]> line = lines.get(l);
            int lineLeft = line.isEmpty() ? margin : line.get(0)[1];
            int lineRight = line.isEmpty() ? margin : line.get(line.size() - 1)[1] + line.get(line.size() - 1)[2];
            int[] lineRect = {lineLeft, y, lineRight - lineLeft, lineHeight};
            if (regions.size() <= lineParagraph.get(l)) {
                regions.add(new ArrayList<>());
            }
            regions.get(lineParagraph.get(l)).add(lineRect);
            a.add(line.size());
            int baseline = y + (lineHeight - fm.getHeight()) / 2 + fm.getAscent();
            for (int[] ch : line) {
                g.drawString(String.valueOf((char) ch[0]), ch[1], baseline);
                a.add(1);
                a.add(index++);
                for (int v : new int[]{ch[1], y, ch[2], lineHeight}) a.add(v);
                for (int v : lineRect) a.add(v);
                a.add(1);
                a.add(ch[0]);
            }
            y += lineHeight;
        }
        g.dispose();
        a.set(3, index);
        a.add(regions.size());
        for (List<int[]> region : regions) {
            a.add(0);
            a.add(region.size());
            for (int[] r : region) for (int v : r) a.add(v);
        }
        return page;
    }
}
