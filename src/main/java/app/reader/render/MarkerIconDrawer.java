package app.reader.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.pdf.reader.ReaderView;

import app.storage.AppPaths;

import app.util.CollectionUtil;

import app.pdf.core.BookData;

import java.util.LinkedList;

public class MarkerIconDrawer {

    public ReaderView readerView;
    public BookData pageLayout;
    public Bitmap icon;
    public MarkerIconDrawer(ReaderView readerView, BookData pageLayout) {
        this.readerView = readerView;
        this.pageLayout = pageLayout;
        Drawable iconDrawable = ContextCompat.getDrawable(readerView.getContext(), R.drawable.a);
        // The icon is rendered once into a bitmap 50 scaled units square and reused on every draw.
        iconDrawable.setBounds(0, 0, (int) AppPaths.scaleDimension(50.0F), (int) AppPaths.scaleDimension(50.0F));
        icon = Bitmap.createBitmap((int) AppPaths.scaleDimension(50.0F), (int) AppPaths.scaleDimension(50.0F), Bitmap.Config.ARGB_8888);
        Canvas iconCanvas = new Canvas(icon);
        iconDrawable.draw(iconCanvas);
    }

    public void drawMarkers(Canvas canvas, LinkedList renderTasks) {
        final int height = canvas.getHeight();
        if (CollectionUtil.isEmpty(renderTasks)) {
            return;
        }
        // begin is the canvas y where each task's visible part starts. Each task adds
        // contentHeight minus cropTop, clipped to the space left. For example, with canvas 1000,
        // task A has height 800 and cropTop 200, adding 600. Task B has height 800 and cropTop 0, but
        // only 400 remains.
        int begin = 0;
        for (final RenderTask task : (LinkedList<RenderTask>) renderTasks) {
            int available = height - begin;
            int contentHeight = task.getHeight();
            if ((contentHeight - task.getCropTop()) > available) {
                contentHeight = available + task.getCropTop();
            }
            if (pageLayout.hasBookmark(task.getPageIndex())) {
                // The icon is drawn at the right edge, at begin minus cropTop.
                canvas.drawBitmap(icon, canvas.getWidth() - AppPaths.scaleDimension(50.0F), begin - task.getCropTop(), null);
            }
            begin += (contentHeight - task.getCropTop());
        }
    }
}
