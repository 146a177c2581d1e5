/*
 * Draws a bookmark icon at the top right of every segment that shows the start of a bookmarked
 * page. The constructor rasterizes the drawable once into a 50 by 50 scaled bitmap and loads
 * PdfSettings. drawMarks draws nothing until setSettings has supplied the book data.
 */
package app.render2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.pdf.rlreader.RLReaderView;

import java.util.List;

import app.pdf.PdfSettings;
import app.pdf.core.BookData;
import app.storage.AppPaths;

public class PageMarkOverlay {
    public RLReaderView view;
    public Bitmap icon;
    public PdfSettings displayOptions;

    public BookData settings;

    public PageMarkOverlay(RLReaderView view) {
        this.view = view;

        Drawable drawable = ContextCompat.getDrawable(view.getContext(),
                R.drawable.a);
        drawable.setBounds(0,0, (int)AppPaths.scaleDimension(50), (int)AppPaths.scaleDimension(50));
        icon = Bitmap.createBitmap((int)AppPaths.scaleDimension(50), (int)AppPaths.scaleDimension(50), Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(icon));
        displayOptions = PdfSettings.load();
    }

    public void setSettings(BookData settings) {
        this.settings = settings;
    }

    public void drawMarks(Canvas canvas, int y, PageBitmap pageBitmap) {
        // With option three on, icons move down 25 scaled units to clear the header line.
        int topOffset = 0;
        if (displayOptions.getOptionThree()) {
            topOffset = (int)AppPaths.scaleDimension(25);
        }

        if (settings == null) {
            return;
        }

        Paint iPaint = new Paint();
        // Alpha 200 of 255 draws the icon slightly translucent.
        iPaint.setAlpha(200);

        List<PageSegment> segments = pageBitmap.getSegments();
        for (PageSegment segment : segments) {
            // A segment counts as a page start when its top is 0 or equals its layout's start
            // index.
            if (settings.hasBookmark(segment.getIndex()) && (segment.getTop() == 0 || segment.getTop() == segment.getPageInfo().getStartIndex())) {
                // Right-aligned, and shifted left by y, the part of a sliding page that is off screen.
                canvas.drawBitmap(icon, canvas.getWidth() - y - AppPaths.scaleDimension(50), segment.getOffset() + topOffset, iPaint);
            }
        }
    }
}
