package app.pdf.layout;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import app.util.CollectionUtil;

public class TextRegion
{
    public int index;

    public List rects = new ArrayList<>();

    /**
     * Stays null until setRects gets a non-empty list. A null or empty list keeps the previous
     * bounds.
     */
    public Rect bounds;

    /**
     * Stores the rects and, if there are any, derives the bounds from the first rect's
     * left, top and bottom and the last rect's right.
     */
    public void setRects(List rects)
    {
        this.rects = rects;
        if (CollectionUtil.isNotEmpty(rects))
        {
            int top = ((Rect)rects.get(0)).top;
            int left = ((Rect)rects.get(0)).left;
            int bottom = ((Rect)rects.get(0)).bottom;

            // For example, rects (10,20,50,40) and (60,20,90,40) give bounds (10,20,90,40). Later
            // rects' tops and bottoms are not used.
            int right = ((Rect)rects.get(rects.size() - 1)).right;
            this.bounds = new Rect(left, top, right, bottom);
        }
    }

    public List getRects()
    {
        return rects;
    }

    public Rect getBounds()
    {
        return bounds;
    }

    public int getIndex()
    {
        return index;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }
}
