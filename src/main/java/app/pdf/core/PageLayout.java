/*
 * Holds the layout found on one page: headers, lines built from LayoutBounds, and text regions.
 * getLineHeight estimates a typical line height from the region bounds in two averaging passes and
 * caches it in lineHeight.
 */
package app.pdf.core;

import android.graphics.Rect;

import app.util.CollectionUtil;
import app.storage.AppPaths;

import java.util.List;

/**
 * @brief 页面布局信息
 */
public class PageLayout {

    public List headers;

    public List<LayoutBounds> lines;

    public List<TextRegion> columns;
    public int startIndex = -1;
    public int endIndex = -1;

    public int lineHeight = 0;

    public int getEndIndex() {
        return endIndex;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public List<LayoutBounds> getLines() {
        return lines;
    }

    public List getHeaders() {
        return headers;
    }

    public List<TextRegion> getColumns() {
        return columns;
    }


    /**
     * A cached value is returned at once; 0 means not computed yet.
     */
    public int getLineHeight() {
        if (lineHeight != 0)
            return lineHeight;

        // Emptiness is tested on lines but the loops read columns, so columns must be non-null
        // whenever lines has entries.
        if (CollectionUtil.isEmpty(lines))
            return 0;

        float height = 0;
        int count = 0;
        for(int i = 0;i < columns.size(); i++){
            TextRegion region = (TextRegion )columns.get(i);
            // regions of type 1 are left out of the average
            if(region.getType() == 1)
                continue;

            Rect rect = region.getBounds();
            height +=rect.height();
            count++;
        }

        if(count == 0 || height == 0)
            return (int)(AppPaths.getDimensionValueE()*35);

        // Example: heights 40, 42, 44 and 100 average 56.5; the next pass keeps only 39.55 to
        // 73.45, dropping 100, so the result is 42.
        height /= (float)count;


        count = 0;
        float height2 = 0;
        for(int i = 0;i < columns.size(); i++){
            TextRegion region = (TextRegion )columns.get(i);
            if(region.getType() == 1)
                continue;

            float tmp = region.getBounds().height();
            // only heights within 30% of the average count
            if(tmp > 1.3 * height || tmp < height * 0.7) {
                continue;
            }
            count++;
            height2 +=region.getBounds().height();
        }

        if(count == 0 || height2 == 0)
            return (int)(AppPaths.getDimensionValueE()*35);

        // Truncated to int; a result of 0 is not cached and yields the fallback.
        lineHeight = (int)(height2/(float)count);
        if(lineHeight != 0)
            return lineHeight;

        return (int)(AppPaths.getDimensionValueE()*35);
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public void setLines(List<LayoutBounds> lines) {
        this.lines = lines;
    }

    public void setHeaders(List headers) {
        this.headers = headers;
    }

    public void setColumns(List<TextRegion> columns) {
        this.columns = columns;
    }
}
