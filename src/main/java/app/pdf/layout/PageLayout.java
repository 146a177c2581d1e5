/*
 * Holds one page's size, extracted texts, text regions and rectangles, and estimates a typical
 * line height from the region heights. The estimate averages the region heights, drops regions far
 * from that average, averages again and caches a successful result. When no estimate is possible
 * it falls back to a value scaled from AppEnvironment.
 */
package app.pdf.layout;

import android.graphics.Rect;

import app.base.AppEnvironment;
import app.util.CollectionUtil;

import com.lanviza.xbreader.pdf.pageadjust.PdfText;

import java.util.List;

public class PageLayout {
    /**
     * Width and height stay -1 until they are set, which marks the page size as unknown.
     */
    public int pageWidth = -1;
    public int pageHeight = -1;

    public List<PdfText> texts;
    public List<TextRegion> blocks;
    public List<Rect> rects;

    /**
     * Zero means the value has not been computed yet. Only a successful second-pass average is
     * stored here, so the fallback is recomputed on every call.
     */
    public int cachedLineHeight = 0;

    /**
     * 计算行高
     */
    public int computeLineHeight() {
        // Returns the cached value first. The empty check looks at texts, not blocks, so an empty
        // text list returns 0 instead of the fallback.
        if (cachedLineHeight != 0) {
            return cachedLineHeight;
        }
        if (CollectionUtil.isEmpty(texts)) {
            return 0;
        }

        float totalHeight = 0f;
        int validCount = 0;
        // Regions whose index is 1 are left out of both passes.
        for (int i = 0; i < blocks.size(); i++) {
            TextRegion block = blocks.get(i);
            if (block.getIndex() == 1) {
                continue;
            }
            int blockHeight = block.getBounds().height();
            totalHeight += blockHeight;
            validCount++;
        }

        int height;

        if (validCount == 0 || totalHeight == 0f) {
            height = (int) (AppEnvironment.getDimenSmall() * 35);
        } else {
            float avgHeight = totalHeight / validCount;

            totalHeight = 0f;
            validCount = 0;
            for (int i = 0; i < blocks.size(); i++) {
                TextRegion block = blocks.get(i);
                if (block.getIndex() == 1) {
                    continue;
                }

                int blockHeight = block.getBounds().height();
                // Keeps only heights within 70% to 130% of the first average. Heights 20, 20, 20
                // and 30 average 22.5, so the band runs from 15.75 to 29.25; 30 is dropped and the
                // result is 20.
                if (blockHeight > avgHeight * 1.3 || blockHeight < avgHeight * 0.7) {
                    continue;
                }

                totalHeight += blockHeight;
                validCount++;
            }
            if (validCount == 0 || totalHeight == 0f) {
                height = (int) (AppEnvironment.getDimenSmall() * 35);
            } else {
                height = (int) (totalHeight / validCount);
                cachedLineHeight = height;
            }
        }

        // Replaces a truncated result of zero with the fallback value.
        if (height == 0) {
            height = (int) (AppEnvironment.getDimenSmall() * 35);
        }

        return height;
    }

    public int getPageHeight() {
        return pageHeight;
    }

    public int getPageWidth() {
        return pageWidth;
    }

    public List<PdfText> getTexts() {
        return texts;
    }

    public List<TextRegion> getBlocks() {
        return blocks;
    }

    public List<Rect> getRects() {
        return rects;
    }

    public void setPageHeight(int pageHeight) {
        this.pageHeight = pageHeight;
    }

    public void setPageWidth(int pageWidth) {
        this.pageWidth = pageWidth;
    }

    public void setTexts(List<PdfText> texts) {
        this.texts = texts;
    }

    public void setBlocks(List<TextRegion> blocks) {
        this.blocks = blocks;
    }

    public void setRects(List<Rect> rects) {
        this.rects = rects;
    }
}
