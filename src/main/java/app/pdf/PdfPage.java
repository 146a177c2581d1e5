/*
 * Wraps one native page handle with its document handle and page index. Size and crop box are read
 * from the native page. getPageObjects decodes one flat int array into character boxes, word boxes
 * whose text is built from the characters they contain, and image rectangles. extractText scales
 * the word boxes to a pixel width and emits them as JSON, and renderBitmap draws the page over a
 * filled background. After close() the handle is -1, so the size methods return 0 and
 * getPageObjects and renderBitmap return null.
 */
package app.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.SizeF;

import com.lanviza.xbreader.pdf.pdfium.jni.PDFPageNative;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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

    public SizeF getSize() {
        return new SizeF(getWidth(), getHeight());
    }

    public RectF getCropBounds(){
        // The four values are read as left, top, right and bottom, where y grows upward, so top is
        // the larger y.
        float[] box = PDFPageNative.getCropBox(pageHandle);
        return new RectF(box[0], box[1], box[2], box[3]);
    }

    public Triple getPageObjects() {
        if (pageHandle == -1L)
            return null;
        // The array holds charCount, then code,left,top,right,bottom for each char, then wordCount
        // and four coordinates per word, then rectCount and four per image; coordinates are fixed
        // point, so 1234567 becomes 123.4567.
        int[] objectArray = PDFPageNative.getPageObjectInfo(pageHandle);
        if (objectArray == null || objectArray.length == 0)
            return null;

        int i = 0;
        int charCount = objectArray[i++];
        List<CharBox> charBoxList = new ArrayList<>();
        for (int j = 0; j < charCount; j++) {
            int chCode = objectArray[i++];
            CharBox box = new CharBox();
            // Each code becomes a single UTF-16 unit.
            box.text = new String(new char[]{(char) chCode});
            float left = objectArray[i++] / 10000f;
            float top = objectArray[i++] / 10000f;
            float right = objectArray[i++] / 10000f;
            float bottom = objectArray[i++] / 10000f;
            box.x = left;
            // Boxes are stored from their lower-left corner with positive height, so y grows
            // upward.
            box.y = bottom;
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
            box.x = left;
            box.y = bottom;
            box.width = right - left;
            box.height = top - bottom;
            wordBoxList.add(box);
        }
        // append every character whose center lies inside a word box to that word
        for (CharBox wordBox : wordBoxList) {
            for (CharBox charBox : charBoxList) {
                // Edges are inclusive, so a character centered on a shared border joins both
                // words; characters are appended in the decoded char order.
                float centerX = charBox.x + charBox.width / 2;
                float centerY = charBox.y + charBox.height / 2;
                if (centerX >= wordBox.x && centerX <= wordBox.x + wordBox.width &&
                        centerY >= wordBox.y && centerY <= wordBox.y + wordBox.height)
                    wordBox.text = wordBox.text + charBox.text;
            }
        }
        int rectCount = objectArray[i++];
        List<RectF> imageRects = new ArrayList<>();
        for (int j = 0; j < rectCount; j++) {
            float left = objectArray[i++] / 10000f;
            float top = objectArray[i++] / 10000f;
            float right = objectArray[i++] / 10000f;
            float bottom = objectArray[i++] / 10000f;
            // The rectangle's top field holds the lower y and its bottom field the upper y,
            // following the order the coordinates arrive in.
            imageRects.add(new RectF(left, bottom, right, top));
        }

        // Order is chars, words, image rectangles; extractText reads the second.
        return Triple.of(charBoxList, wordBoxList, imageRects);
    }

    /**
     * The page's words for a rendering `width` px wide: a JSON array of {text, x, y, w, h} in
     * pixels from the top left of the crop box, or "" when the page has no text.
     */
    public String extractText(int width) {
        Triple objects = getPageObjects();
        if (objects == null || ((List<CharBox>) objects.getSecond()).isEmpty())
            return "";
        RectF crop = getCropBounds();
        // Page units to pixels: a page 612 wide rendered at width 1224 gives scale 2.
        float scale = width / getWidth();
        JSONArray words = new JSONArray();
        try {
            for (CharBox w : (List<CharBox>) objects.getSecond()) {
                // y flips to top-down: with crop.top 792, word y 700 and height 12, the word's top
                // is 80 below the crop top, so y is 160 at scale 2.
                words.put(new JSONObject().put("text", w.text)
                        .put("x", Math.round((w.x - crop.left) * scale))
                        .put("y", Math.round((crop.top - w.y - w.height) * scale))
                        .put("w", Math.round(w.width * scale))
                        .put("h", Math.round(w.height * scale)));
            }
        } catch (JSONException e) {
            return "";
        }
        return words.toString();
    }

    /**
     * Synchronized so two renders of the same page object do not overlap.
     */
    public synchronized Bitmap renderBitmap(int w, int h, int bg) {
        if (pageHandle == -1L)
            return null;

        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        // background with the red and blue channels swapped
        int a = bg >> 24;
        int rgb = (bg & 0x00FFFFFF);
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        int pixel = (a << 24) | r | (g << 8) | (b << 16);
        canvas.drawColor(pixel);
            // The native render draws over the color already filled in, so transparent page areas
            // show the background.
            PDFPageNative.render(pageHandle,bm);
        return bm;
    }

    @Override
    public void close() {
        if (pageHandle != -1L) {
            PDFPageNative.closePage(pageHandle);
        }
        // Set even when already closed, so repeated close calls are harmless.
        pageHandle = -1L;
    }
}
