/*
 * Holds a text region as a list of rectangles plus a type, with a bounding rectangle derived in
 * setRects; PageLayout averages these heights and skips type 1.
 */
package app.pdf.core;

import android.graphics.Rect;

import app.util.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

public class TextRegion {

    public List<Rect> rects = new ArrayList<>();

    public Rect bounds;
    public int type;
    public List<Rect> getRects() {
        return rects;
    }

    public Rect getBounds() {
        return bounds;
    }

    public void setRects(List<Rect> rects) {
        this.rects = rects;
        // Left, top and bottom come from the first rect and right from the last, and no other rect
        // is read. An empty list leaves bounds as before, and assigning rects directly skips this
        // step.
        if(CollectionUtil.isNotEmpty(rects)) {
            int top = ((Rect) rects.get(0)).top;
            int left = ((Rect) rects.get(0)).left;
            int bottom = ((Rect) rects.get(0)).bottom;
            int right = ((Rect) rects.get(rects.size() - 1)).right;
            bounds = new Rect(left, top, right, bottom);
        }
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
