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
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.state.Concatenate;
import org.apache.pdfbox.contentstream.operator.state.Restore;
import org.apache.pdfbox.contentstream.operator.state.Save;
import org.apache.pdfbox.contentstream.operator.state.SetMatrix;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.util.Matrix;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libxbreader's page typesetter (PageTypesetter natives). nativePageTypeset turns
 * the page's text lines into the typeset JSON ({"documentList":[{"paragraphList":[{"type",
 * "rowIdList"}],"rowList":[{"id","text"}]}]}, {"errorCode":N} when the page has no text);
 * nativeRender lays that text and the page's pictures out at the screen width into the page
 * image and writes the V2 `.a` layout file of its chars and pictures, tied to their places on the
 * page; nativeExport puts the laid-out page into the export PDF; nativeOcr gives the text under
 * given rects of a page image.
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
        List<List<Integer>> rows = new ArrayList<>();
        List<String> paragraphs = paragraphs(xhtml, rows);
        Page page = paragraphs.isEmpty() ? original(h, pageNo, global[0])
                : layout(paragraphs, global, layout, new Source(Engine.doc(h), pageNo, rows));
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
    protected static void nativeExport(String exportPdf, long h, int pageNo, String pageJson, String scratchJpeg,
                                       String fontPath, boolean ocrOverlay, boolean catalogPage,
                                       int[] global, int[] layout) throws IOException {
        List<String> paragraphs = catalogPage ? new ArrayList<>() : paragraphs(pageJson);
        Page page = paragraphs.isEmpty() ? original(h, pageNo, global[0]) : layout(paragraphs, global, layout);
        ShadowCV.write(page.image, scratchJpeg);
        File file = new File(exportPdf);
        try (PDDocument out = file.exists() ? Loader.loadPDF(Files.readAllBytes(file.toPath())) : new PDDocument()) {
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

    static List<String> paragraphs(String path) {
        return paragraphs(path, new ArrayList<>());
    }

    /**
     * The body paragraphs of a typeset JSON file, each row joined; empty for an error or no file.
     * charRows gets, for each paragraph, the row id of each of its chars.
     */
    static List<String> paragraphs(String path, List<List<Integer>> charRows) {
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
                    List<Integer> charRow = new ArrayList<>();
                    for (int i = 0; i < ids.length(); i++) {
                        for (int r = 0; r < rows.length(); r++) {
                            if (rows.getJSONObject(r).getInt("id") == ids.getInt(i)) {
                                join(sb, rows.getJSONObject(r).getString("text"), charRow, ids.getInt(i));
                            }
                        }
                    }
                    out.add(sb.toString());
                    charRows.add(charRow);
                }
            }
        } catch (IOException | JSONException e) {
            out.clear();
            charRows.clear();
        }
        return out;
    }

    /** Appends a row, with a space between rows of Latin text and a word broken by a hyphen joined. */
    private static void join(StringBuilder sb, String row, List<Integer> charRow, int id) {
        int n = sb.length();
        if (n > 0 && sb.charAt(n - 1) == '-') {
            sb.setLength(n - 1);
            charRow.remove(n - 1);
        } else if (n > 0 && sb.charAt(n - 1) < 0x2E80 && !row.isEmpty() && row.charAt(0) < 0x2E80) {
            sb.append(' ');
            charRow.add(id);
        }
        sb.append(row);
        charRow.addAll(Collections.nCopies(row.length(), id));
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
     * global[4] (percent) plus the line spacing global[3] px, paragraph gap global[5] px, lines
     * but a paragraph's last justified when global[8] is 0, background global[10] (0 = white), text
     * colour global[11] (native 0xRRGGBBAA), first-line indent layout[8] characters. The layout file
     * is V2: [10000000, 0, start, end, lines, {boxes, {type 1, index, char x y w h, line x y w h,
     * 1, char}...}..., regions, {type 0, rects, {x y w h}...}...], a region a paragraph. With a
     * source, a char's line rect is its row's box on the page (see Source), a paragraph's region
     * holds its rows' boxes, and each picture is a line of one box {type 0, index, x y w h where
     * it is drawn, its box on the page} and a region {type 1, 1 rect, its box on the page}.
     */
    static Page layout(List<String> paragraphs, int[] global, int[] layout) {
        return layout(paragraphs, global, layout, null);
    }

    static Page layout(List<String> paragraphs, int[] global, int[] layout, Source src) {
        int width = global[0];
        int fontPx = global[2] > 0 ? global[2] : Math.max(8, width / 20);
        int lineHeight = Math.max(fontPx, global[4] > 0 ? fontPx * global[4] / 100 : fontPx * 3 / 2) + Math.max(0, global[3]);
        int margin = fontPx;
        int indent = Math.max(0, layout[8]) * fontPx;
        Font font = new Font(Font.SERIF, Font.PLAIN, fontPx);
        FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics(font);
        // Each line: its chars as {char, x, width, row id}, and the paragraph it belongs to, or
        // -1 - i for picture i.
        List<List<int[]>> lines = new ArrayList<>();
        List<Integer> lineParagraph = new ArrayList<>();
        for (int p = 0; p < paragraphs.size(); p++) {
            if (src != null) {
                src.place(p, lines, lineParagraph);
            }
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
                        line.add(new int[]{k[0], x, k[2], k[3]});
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
                line.add(new int[]{c, x, cw, src == null ? -1 : src.charRows.get(p).get(i)});
                x += cw;
            }
            lines.add(line);
            lineParagraph.add(p);
        }
        if (src != null) {
            src.place(paragraphs.size(), lines, lineParagraph);
        }
        int height = margin * 2;
        for (int l = 0; l < lines.size(); l++) {
            height += lineParagraph.get(l) < 0 ? src.shown(-1 - lineParagraph.get(l), width - 2 * margin)[1] : lineHeight;
            height += l > 0 && !lineParagraph.get(l).equals(lineParagraph.get(l - 1)) ? global[5] : 0;
        }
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
        Map<Integer, List<int[]>> regions = new LinkedHashMap<>();
        int y = margin;
        int index = 0;
        for (int l = 0; l < lines.size(); l++) {
            if (l > 0 && !lineParagraph.get(l).equals(lineParagraph.get(l - 1))) {
                y += global[5];
            }
            List<int[]> region = regions.computeIfAbsent(lineParagraph.get(l), k -> new ArrayList<>());
            if (lineParagraph.get(l) < 0) {
                int[] box = src.pictureBoxes.get(-1 - lineParagraph.get(l));
                int[] shown = src.shown(-1 - lineParagraph.get(l), width - 2 * margin);
                int[] drawn = {(width - shown[0]) / 2, y, shown[0], shown[1]};
                g.drawImage(src.pictures.get(-1 - lineParagraph.get(l)), drawn[0], y, shown[0], shown[1], null);
                region.add(box);
                a.add(1);
                a.add(0);
                a.add(index++);
                for (int v : drawn) a.add(v);
                for (int v : box) a.add(v);
                y += shown[1];
                continue;
            }
            List<int[]> line = lines.get(l);
            if (global[8] == 0 && line.size() > 1 && l + 1 < lines.size() && lineParagraph.get(l + 1).equals(lineParagraph.get(l))) {
                int extra = width - margin - line.get(line.size() - 1)[1] - line.get(line.size() - 1)[2];
                for (int i = 1; i < line.size(); i++) line.get(i)[1] += extra * i / (line.size() - 1);
            }
            int lineLeft = line.isEmpty() ? margin : line.get(0)[1];
            int lineRight = line.isEmpty() ? margin : line.get(line.size() - 1)[1] + line.get(line.size() - 1)[2];
            int[] lineRect = {lineLeft, y, lineRight - lineLeft, lineHeight};
            a.add(line.size());
            int baseline = y + (lineHeight - fm.getHeight()) / 2 + fm.getAscent();
            for (int[] ch : line) {
                g.drawString(String.valueOf((char) ch[0]), ch[1], baseline);
                a.add(1);
                a.add(index++);
                for (int v : new int[]{ch[1], y, ch[2], lineHeight}) a.add(v);
                int[] source = src == null ? null : src.row(ch[3]);
                for (int v : source != null ? source : lineRect) a.add(v);
                if (!region.contains(source != null ? source : lineRect)) {
                    region.add(source != null ? source : lineRect);
                }
                a.add(1);
                a.add(ch[0]);
            }
            y += lineHeight;
        }
        g.dispose();
        a.set(3, index);
        a.add(regions.size());
        for (Map.Entry<Integer, List<int[]>> region : regions.entrySet()) {
            a.add(region.getKey() < 0 ? 1 : 0);
            a.add(region.getValue().size());
            for (int[] r : region.getValue()) for (int v : r) a.add(v);
        }
        return page;
    }

    /**
     * Where the typeset text and pictures lie on the page, in px of the page image 960 wide that
     * BookFileHelper.ensurePageImage renders, the frame in which nativeOcr reads rects and
     * ImageActivity crops: each row's box, the row of each paragraph char, and the page's pictures
     * (image XObjects, boxes from their transform) with their pixels.
     */
    static final class Source {
        final List<int[]> rowBoxes = new ArrayList<>();
        final List<List<Integer>> charRows;
        final List<int[]> pictureBoxes = new ArrayList<>();
        final List<BufferedImage> pictures = new ArrayList<>();

        Source(PDDocument doc, int pageNo, List<List<Integer>> charRows) throws IOException {
            this.charRows = charRows;
            PDPage page = doc.getPage(pageNo);
            PDRectangle crop = page.getCropBox();
            float scale = 960 / Engine.size(page)[0];
            for (Engine.Glyph l : Engine.text(doc, pageNo).lines) {
                rowBoxes.add(box(l.left, l.top, l.right, l.bottom, crop, scale));
            }
            List<int[]> found = new ArrayList<>();
            new PDFStreamEngine() {
                {
                    addOperator(new Concatenate(this));
                    addOperator(new Save(this));
                    addOperator(new Restore(this));
                    addOperator(new SetMatrix(this));
                }

                @Override
                protected void processOperator(Operator operator, List<COSBase> operands) throws IOException {
                    PDXObject x = "Do".equals(operator.getName()) && !operands.isEmpty() && operands.get(0) instanceof COSName
                            ? getResources().getXObject((COSName) operands.get(0)) : null;
                    if (x instanceof PDImageXObject) {
                        Matrix m = getGraphicsState().getCurrentTransformationMatrix();
                        found.add(box(m.getTranslateX(), m.getTranslateY() + m.getScalingFactorY(),
                                m.getTranslateX() + m.getScalingFactorX(), m.getTranslateY(), crop, scale));
                    } else if (x instanceof PDFormXObject) {
                        showForm((PDFormXObject) x);
                    } else {
                        super.processOperator(operator, operands);
                    }
                }
            }.processPage(page);
            if (!found.isEmpty()) {
                BufferedImage whole;
                synchronized (Engine.class) {
                    whole = new PDFRenderer(doc).renderImage(pageNo, scale);
                }
                for (int[] b : found) {
                    b[2] = Math.min(b[0] + b[2], whole.getWidth()) - Math.max(0, b[0]);
                    b[3] = Math.min(b[1] + b[3], whole.getHeight()) - Math.max(0, b[1]);
                    b[0] = Math.max(0, b[0]);
                    b[1] = Math.max(0, b[1]);
                    if (b[2] > 0 && b[3] > 0) {
                        pictureBoxes.add(b);
                        pictures.add(whole.getSubimage(b[0], b[1], b[2], b[3]));
                    }
                }
            }
        }

        /** {x, y, w, h} in the page image of a box in page units, y upward. */
        private static int[] box(float left, float top, float right, float bottom, PDRectangle crop, float scale) {
            int x = Math.round((left - crop.getLowerLeftX()) * scale);
            int y = Math.round((crop.getUpperRightY() - top) * scale);
            return new int[]{x, y, Math.round((right - crop.getLowerLeftX()) * scale) - x,
                    Math.round((crop.getUpperRightY() - bottom) * scale) - y};
        }

        int[] row(int id) {
            return id >= 0 && id < rowBoxes.size() ? rowBoxes.get(id) : null;
        }

        /** Adds a line for each picture not yet placed that lies above paragraph p, or for all at the end. */
        void place(int p, List<List<int[]>> lines, List<Integer> lineParagraph) {
            int[] first = p < charRows.size() && !charRows.get(p).isEmpty() ? row(charRows.get(p).get(0)) : null;
            for (int i = 0; i < pictures.size(); i++) {
                if (!lineParagraph.contains(-1 - i) && (p >= charRows.size() || first != null && pictureBoxes.get(i)[1] <= first[1])) {
                    lines.add(new ArrayList<>());
                    lineParagraph.add(-1 - i);
                }
            }
        }

        /** The size picture i is drawn at: the page image's width scaled to maxWidth. */
        int[] shown(int i, int maxWidth) {
            int[] b = pictureBoxes.get(i);
            int w = Math.max(1, b[2] * maxWidth / 960);
            return new int[]{w, Math.max(1, b[3] * w / b[2])};
        }
    }
}
