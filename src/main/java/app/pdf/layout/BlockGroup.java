/*
 * Groups layout blocks and records the smallest rectangle that encloses all of them. The rectangle
 * is computed once in the constructor from each block's bounds, and the getters expose it together
 * with the list.
 */
package app.pdf.layout;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BlockGroup {
    public List<LayoutBlock> layoutBlocks = new ArrayList();
    public Rect bounds;

    /**
     * Keeps the given list itself, so later changes to the list or to its blocks do not update
     * bounds. Every block must have non-null bounds. An empty list leaves the integer extremes in
     * place, which gives a rect whose left is greater than its right.
     */
    public BlockGroup(List<LayoutBlock> blocks) {
        this.layoutBlocks = blocks;
        int minLeft = 2147483647;
        int maxRight = -2147483648;
        int maxBottom = -2147483648;
        int minTop = 2147483647;
        Iterator<LayoutBlock> iterator = blocks.iterator();

        while(iterator.hasNext()) {
            LayoutBlock b = iterator.next();
            if (b.getBounds().top < minTop) {
                minTop = b.getBounds().top;
            }

            if (b.getBounds().left < minLeft) {
                minLeft = b.getBounds().left;
            }

            if (b.getBounds().right > maxRight) {
                maxRight = b.getBounds().right;
            }

            if (b.getBounds().bottom > maxBottom) {
                maxBottom = b.getBounds().bottom;
            }
        }

        this.bounds = new Rect(minLeft, minTop, maxRight, maxBottom);
    }

    public Rect getBounds() {
        return this.bounds;
    }

    public List<LayoutBlock> getBlocks() {
        return this.layoutBlocks;
    }
}
