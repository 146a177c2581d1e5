package app.page;

import android.graphics.Rect;

import com.lanviza.xbreader.pdf.pageadjust.PdfText;

import java.util.List;

/**
 * What is stored for one PDF page in "<pdfDir><page>.p" (PageInfoCodec): the page type, the marked
 * and selected rects, the guide points and the text boxes from the PDF and from OCR.
 */
public class PageData {
    /** Decide by the page content whether the page is a catalog page. */
    public static final int TYPE_AUTO = 0;
    /** A catalog page: shown as the original image, not typeset. */
    public static final int TYPE_CATALOG = 1;
    /** A text page: always typeset. */
    public static final int TYPE_TEXT = 2;

    public int type = TYPE_AUTO;
    public List<Rect> rects;
    public List<AnnotatedPoint> annotatedPoints;
    public List<Rect> selectionRects;
    public List<PdfText> pdfTexts;
    public List<PdfText> ocrTexts;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<Rect> getRects() {
        return rects;
    }

    public void setRects(List<Rect> rects) {
        this.rects = rects;
    }

    public List<AnnotatedPoint> getAnnotatedPoints() {
        return annotatedPoints;
    }

    public void setAnnotatedPoints(List<AnnotatedPoint> annotatedPoints) {
        this.annotatedPoints = annotatedPoints;
    }

    public List<Rect> getSelectionRects() {
        return selectionRects;
    }

    public void setSelectionRects(List<Rect> selectionRects) {
        this.selectionRects = selectionRects;
    }

    public List<PdfText> getPdfTexts() {
        return pdfTexts;
    }

    public void setPdfTexts(List<PdfText> pdfTexts) {
        this.pdfTexts = pdfTexts;
    }

    public List<PdfText> getOcrTexts() {
        return ocrTexts;
    }

    public void setOcrTexts(List<PdfText> ocrTexts) {
        this.ocrTexts = ocrTexts;
    }
}
