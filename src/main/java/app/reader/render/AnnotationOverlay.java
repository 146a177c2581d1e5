/*
 * Finds where the stacked pages reach the bottom of the canvas and draws a marker icon there.
 * layout walks the page render tasks from top to bottom and records each page index with the
 * canvas y where that page's visible part starts. It can then draw the marker from the stored
 * anchor, and it recomputes the anchor from the last page. The anchor field is the only state kept
 * between calls, so a drawn marker always shows the position found by the previous layout.
 */
package app.reader.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.pdf.reader.ReaderView;

import app.util.CollectionUtil;
import app.note.Pair;

import app.pdf.core.LayoutBounds;
import app.pdf.core.PageLayout;

import app.render.PageAnchor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 批注
 */
public class AnnotationOverlay {
    public ReaderView readerView;
    public Bitmap marker;
    public int iconSize;
    // anchor position
    public PageAnchor anchor;

    /**
     * Renders the drawable once into an iconSize by iconSize ARGB bitmap, so each later draw only
     * copies pixels.
     */
    public AnnotationOverlay(ReaderView readerView, int iconSize) {
        this.readerView = readerView;
        Drawable iconDrawable = ContextCompat.getDrawable(readerView.getContext(),
                R.drawable.o);
        iconDrawable.setBounds(0, 0, iconSize, iconSize);
        marker = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas iconCanvas = new Canvas(marker);
        iconDrawable.draw(iconCanvas);
        this.iconSize = iconSize;
    }

    public static boolean sameKey(RenderTask task, Pair pair) {
        return (Integer) pair.getFirst() == task.getPageIndex();
    }

    public void drawActiveMarker(Canvas canvas, LinkedList pages, ArrayList markers) {
        if (anchor == null) {
            return;
        }
        // Draws nothing unless an anchor exists, its page is still among the laid-out pages, and a
        // start position was recorded for that page.
        RenderTask cp = ((LinkedList<RenderTask>) pages).stream().filter(this::isCurrent).findFirst().orElse(null);
        if (cp == null) {
            return;
        }
        Pair mp = ((ArrayList<Pair>) markers).stream().filter(pair -> sameKey(cp, pair)).findFirst().orElse(null);
        if (mp == null) {
            return;
        }
        int offset = (Integer) mp.getSecond();
        // Maps the anchor's in-page y to canvas y: the page's canvas start, minus cropTop, plus
        // endDelay. The icon is centred vertically on y.
        int y = offset + (anchor.getY() - cp.getCropTop() + cp.getEndDelay());
        canvas.drawBitmap(marker, 0.0F, y - marker.getHeight() / 2f, null);
    }

    public PageAnchor locateAnchor(RenderTask endPage, int height, int endY) {
        PageLayout layout = endPage.getResult();
        if (layout == null) {
            return null;
        }
        List lines = layout.getLines();
        if (CollectionUtil.isEmpty(lines)) {
            return null;
        }
        for (Iterator i = lines.iterator(); i.hasNext(); ) {
            LayoutBounds line = (LayoutBounds) i.next();
            Rect r = line.getBounds();
            // A line counts as reached once 70% of its height lies above the canvas bottom; a line
            // with top 200 and height 50 gives 235.
            int avaiH = (int) (r.top + 0.7 * r.height());
            // In-page y of the canvas bottom. For example, cropTop 100, height 1000, endY 600 and
            // endDelay 0 give 500. A line with top 480 and height 40 has its 70% mark at 508,
            // which is at least 500, so the anchor takes that line's centre.
            int offset = endPage.getCropTop() + height - endY - endPage.getEndDelay();
            int lineOffsetInPage = offset - avaiH;
            if (lineOffsetInPage <= 0) {
                return new PageAnchor(endPage.getPageIndex(), r.centerY());
            }
        }
        // When no line's 70% mark reaches the bottom, y is the canvas height minus the last page's
        // start, e.g. 1200 minus 800 gives 400.
        return new PageAnchor(endPage.getPageIndex(), height - endY);
    }

    public final boolean isCurrent(RenderTask page) {
        return page.getPageIndex() == anchor.getPageIndex();
    }

    /**
     * 布局批注。
     */
    public void layout(Canvas canvas, boolean drawMarker, LinkedList pages) {
        // pages must be non-empty, because pages.getLast() below throws on an empty list. Example:
        // on a 1200 canvas, page 3 with height 900 and cropTop 100 starts at 0 and takes 800; page
        // 4 with height 900 and cropTop 0 starts at 800 and is clipped to the remaining 400.
        ArrayList positions = new ArrayList();
        int begin = 0;
        final int height = canvas.getHeight();
        for (final RenderTask task : (LinkedList<RenderTask>) pages) {
            int available = height - begin;
            int contentHeight = task.getHeight();
            if ((contentHeight - task.getCropTop()) > available) {
                contentHeight = available + task.getCropTop();
            }
            positions.add(Pair.of(Integer.valueOf(task.getPageIndex()), Integer.valueOf(begin)));
            begin += (contentHeight - task.getCropTop());
        }

        // Drawing runs before the anchor is recomputed, and nothing is drawn on the first call
        // because anchor is still null.
        if (drawMarker) {
            drawActiveMarker(canvas, pages, positions);
        }
        // 记录当前批注指向的页
        anchor = locateAnchor((RenderTask) pages.getLast(), canvas.getHeight(), (Integer) ((Pair) positions.get(positions.size() - 1)).getSecond());
    }
}
