package app.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.lanviza.xbreader.pdf.pdfium.jni.PDFPageNative;

import java.util.ArrayList;
import java.util.List;

import app.util.Triple;

import text.CharBox;

public class PdfPage implements AutoCloseable {
    public long docHandle;
    public long pageHandle;
    public int pageIndex;

    public PdfPage(long hDoc, long hPage, int pageIndex) {
        docHandle = hDoc;
        pageHandle = hPage;
        this.pageIndex=pageIndex;
    }

    public float getWidth() {
        return pageHandle == -1L ? 0 : PDFPageNative.getWidthF(pageHandle);
    }

    public float getHeight() {
        return pageHandle == -1L ? 0 : PDFPageNative.getHeightF(pageHandle);
    }

    public RectF getCropBounds(){
        float[] box = PDFPageNative.getCropBox(pageHandle);
        return new RectF(box[0], box[1], box[2], box[3]);
    }

    /**
     * The native array is a flat stream: a char count, then a code and left, top, right, bottom
     * per char; a word count, then four coordinates per word; a rect count, then four coordinates
     * per rect. Returns null when the page is closed or the array is empty.
     */
    public Triple getPageObjects() {
        if (pageHandle == -1L)
            return null;
        int[] objectArray = PDFPageNative.getPageObjectInfo(pageHandle);
        if (objectArray == null || objectArray.length == 0)
            return null;

        int i = 0;
        int charCount = objectArray[i++];
        List<CharBox> charBoxList = new ArrayList<>();
        for (int j = 0; j < charCount; j++) {
            int chCode = objectArray[i++];
            CharBox box = new CharBox();
            box.text = new String(new char[]{(char) chCode});
            // Coordinates arrive as fixed point scaled by 10000, so 1234567 becomes 123.4567.
            // Height is top minus bottom, which is positive when top lies above.
            float left = objectArray[i++] / 10000f;
            float top = objectArray[i++] / 10000f;
            float right = objectArray[i++] / 10000f;
            float bottom = objectArray[i++] / 10000f;
            box.left = left;
            box.bottom = bottom;
            box.width = right - left;
            box.height = top - bottom;
            charBoxList.add(box);
        }
        int wordCount = objectArray[i++];
        List<CharBox> wordBoxList = new ArrayList<>();
        for (int j = 0; j < wordCount; j++) {
            CharBox box = new CharBox();
            float left = objectArray[i++] / 10000f;
            float top = objectArray[i++] / 10000f;
            float right = objectArray[i++] / 10000f;
            float bottom = objectArray[i++] / 10000f;
            box.left = left;
            box.bottom = bottom;
            box.width = right - left;
            box.height = top - bottom;
            wordBoxList.add(box);
        }
        // append every character whose center lies inside a word box to that word
        for (CharBox wordBox : wordBoxList) {
            for (CharBox charBox : charBoxList) {
                float centerX = charBox.left + charBox.width / 2;
                float centerY = charBox.bottom + charBox.height / 2;
                if (centerX >= wordBox.left && centerX <= wordBox.left + wordBox.width &&
                        centerY >= wordBox.bottom && centerY <= wordBox.bottom + wordBox.height)
                    wordBox.text = wordBox.text + charBox.text;
            }
        }
        int rectCount = objectArray[i++];
        List<RectF> kout = new ArrayList<>();
        for (int j = 0; j < rectCount; j++) {
            float left = objectArray[i++] / 10000f;
            float top = objectArray[i++] / 10000f;
            float right = objectArray[i++] / 10000f;
            float bottom = objectArray[i++] / 10000f;
            // RectF gets bottom as its top field and top as its bottom, so the page's y values are
            // kept as they are.
            kout.add(new RectF(left, bottom, right, top));
        }

        return Triple.of(charBoxList, wordBoxList, kout);
    }

    public synchronized Bitmap renderBitmap(int w, int h, int bg) {
        if (pageHandle == -1L)
            return null;

        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        // background with the red and blue channels swapped
        int a = bg >> 24;
        int grb = (bg & 0x00FFFFFF);
        int r = (grb >> 16) & 0xFF;
        int g = (grb >> 8) & 0xFF;
        int b = grb & 0xFF;
        int pixel = (a << 24) | r | (g << 8) | (b << 16);
        canvas.drawColor(pixel);
            PDFPageNative.render(pageHandle,bm);
        return bm;
    }

    @Override
    public void close() {
        if (pageHandle != -1L) {
            PDFPageNative.closePage(pageHandle);
        }
        // Marking the page closed makes a repeated close do nothing and makes the size and render
        // methods return defaults.
        pageHandle = -1L;
    }
}
