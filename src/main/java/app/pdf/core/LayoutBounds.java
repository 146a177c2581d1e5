/*
 * Groups CharBox entries and computes, once at construction, the smallest rectangle around all
 * their character rectangles; PageLayout keeps these as its lines.
 */
package app.pdf.core;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * 布局的边界信息
 */
public class LayoutBounds {

    public Rect bounds;
    public List<CharBox> lines;

    public LayoutBounds(List<CharBox> lines) {
        this.lines = new ArrayList<>();
        // The caller's list is kept by reference, replacing the empty list made just above; later
        // changes to it do not update bounds.
        this.lines = lines;

        int top = Integer.MAX_VALUE;
        int left = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (Object o : lines) {
            CharBox line = (CharBox) o;
            if (line.getCharRect().top < top) {
                top = line.getCharRect().top;
            }
            if (line.getCharRect().left < left) {
                left = line.getCharRect().left;
            }
            if (line.getCharRect().right > right) {
                right = line.getCharRect().right;
            }
            if (line.getCharRect().bottom > bottom) {
                bottom = line.getCharRect().bottom;
            }
        }

        // With an empty list the start values remain, giving left and top Integer.MAX_VALUE and
        // right and bottom Integer.MIN_VALUE.
        bounds = new Rect(left, top, right, bottom);

    }

    public Rect getBounds() {
        return bounds;
    }

    public List<CharBox> getLines() {
        return lines;
    }

}
