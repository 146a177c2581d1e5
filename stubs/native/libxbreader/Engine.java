package libxbreader;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/**
 * Stand-in for the state that the native library libxbreader keeps: the handles of open PDF
 * documents, pages and outline entries (PDFBox objects behind them), and the text of a page as
 * chars, words and lines in PDF page units (y grows upward), which the shadows in this package
 * share.
 */
final class Engine {
    private static final AtomicLong NEXT = new AtomicLong(1);
    static final Map<Long, PDDocument> DOCS = new HashMap<>();
    /** Page handle to {document handle, page index}. */
    static final Map<Long, long[]> PAGES = new HashMap<>();
    static final Map<Long, Object> MARKS = new HashMap<>();

    private Engine() {
    }

    static synchronized long open(String path) {
        try {
            long h = NEXT.getAndIncrement();
            DOCS.put(h, Loader.loadPDF(new File(path)));
            return h;
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    static synchronized PDDocument doc(long h) {
        return DOCS.get(h);
    }

    static synchronized long handle(Map<Long, ?> table, Object value) {
        long h = NEXT.getAndIncrement();
        ((Map<Long, Object>) table).put(h, value);
        return h;
    }

    static synchronized long[] page(long h) {
        return PAGES.get(h);
    }

    static PDPage pdPage(long hPage) {
        long[] p = page(hPage);
        return p == null ? null : doc(p[0]).getPage((int) p[1]);
    }

    /** A char or a word: its text and box in page units, y upward. */
    static final class Glyph {
        final String text;
        float left, top, right, bottom;

        Glyph(String text, float left, float top, float right, float bottom) {
            this.text = text;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        void add(Glyph g) {
            left = Math.min(left, g.left);
            right = Math.max(right, g.right);
            top = Math.max(top, g.top);
            bottom = Math.min(bottom, g.bottom);
        }
    }

    /** The text of one page: chars, words and lines in reading order. */
    static final class PageText {
        final List<Glyph> chars = new ArrayList<>();
        final List<Glyph> words = new ArrayList<>();
        /** Each line as a Glyph whose text is the line's text and box the union of its words. */
        final List<Glyph> lines = new ArrayList<>();
    }

    static synchronized PageText text(PDDocument doc, int pageIndex) {
        PageText out = new PageText();
        PDRectangle crop = doc.getPage(pageIndex).getCropBox();
        try {
            PDFTextStripper stripper = new PDFTextStripper() {
                Glyph line;
                StringBuilder lineText = new StringBuilder();

                /** The text comes a line piece at a time; words are split at blanks. */
                @Override
                protected void writeString(String piece, List<TextPosition> positions) {
                    Glyph w = null;
                    StringBuilder wordText = new StringBuilder();
                    for (TextPosition t : positions) {
                        float left = crop.getLowerLeftX() + t.getXDirAdj();
                        float bottom = crop.getUpperRightY() - t.getYDirAdj();
                        Glyph c = new Glyph(t.getUnicode(), left, bottom + t.getHeightDir(),
                                left + t.getWidthDirAdj(), bottom);
                        out.chars.add(c);
                        if (line == null) {
                            line = new Glyph("", c.left, c.top, c.right, c.bottom);
                        } else {
                            line.add(c);
                        }
                        if (c.text.isBlank()) {
                            w = word(w, wordText);
                        } else if (w == null) {
                            w = new Glyph("", c.left, c.top, c.right, c.bottom);
                            wordText.append(c.text);
                        } else {
                            w.add(c);
                            wordText.append(c.text);
                        }
                    }
                    word(w, wordText);
                    if (lineText.length() > 0) {
                        lineText.append(' ');
                    }
                    lineText.append(piece);
                }

                private Glyph word(Glyph w, StringBuilder wordText) {
                    if (w != null) {
                        out.words.add(new Glyph(wordText.toString(), w.left, w.top, w.right, w.bottom));
                    }
                    wordText.setLength(0);
                    return null;
                }

                @Override
                protected void writePageEnd() {
                    writeLineSeparator();
                }

                @Override
                protected void writeLineSeparator() {
                    if (line != null) {
                        out.lines.add(new Glyph(lineText.toString(), line.left, line.top, line.right, line.bottom));
                    }
                    line = null;
                    lineText.setLength(0);
                }
            };
            stripper.setSortByPosition(true);
            stripper.setStartPage(pageIndex + 1);
            stripper.setEndPage(pageIndex + 1);
            stripper.writeText(doc, new StringWriter());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** Writes the file, making its folder first. */
    static void write(String path, byte[] bytes) throws IOException {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Files.write(file.toPath(), bytes);
    }

    /** The width and height of the page as shown: the crop box, turned by the page rotation. */
    static float[] size(PDPage page) {
        PDRectangle crop = page.getCropBox();
        boolean turned = page.getRotation() % 180 != 0;
        return new float[]{turned ? crop.getHeight() : crop.getWidth(), turned ? crop.getWidth() : crop.getHeight()};
    }

    /**
     * The text of the chars whose centres lie in any of the rectangles, which are given in
     * pixels of an image that shows the whole page at imageWidth px; rectangles at another height
     * than the one before are joined by a newline.
     */
    static String textIn(PDDocument doc, int pageIndex, int imageWidth, int[] xywh) {
        PDPage page = doc.getPage(pageIndex);
        PDRectangle crop = page.getCropBox();
        float scale = imageWidth / size(page)[0];
        PageText text = text(doc, pageIndex);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 3 < xywh.length; i += 4) {
            Rectangle2D r = new Rectangle2D.Float(xywh[i], xywh[i + 1], xywh[i + 2], xywh[i + 3]);
            if (sb.length() > 0 && xywh[i + 1] != xywh[i - 3]) {
                sb.append('\n');
            }
            for (Glyph c : text.chars) {
                float cx = ((c.left + c.right) / 2 - crop.getLowerLeftX()) * scale;
                float cy = (crop.getUpperRightY() - (c.top + c.bottom) / 2) * scale;
                if (r.contains(cx, cy)) {
                    sb.append(c.text);
                }
            }
        }
        return sb.toString();
    }
}
