package app.render;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.lanviza.xbreader.pdf.reader.ReaderView;

import app.note.Pair;
import app.pdf.core.BookData;

import java.util.List;

/**
 * What ReaderView draws and scrolls: PdfReadingMode shows the original pages (typeset mode 2),
 * the typeset renderer the other modes. mode is 1 while reading, 2 while a selection is shown and
 * 3 while a note is being written (taps are then ignored).
 */
public abstract class ReaderMode {
    public ReaderView view;
    public BookData document;
    public int mode = 1;

    public ReaderMode(ReaderView view, BookData document) {
        this.view = view;
        this.document = document;
    }

    public int getMode() {
        return mode;
    }

    /** Opens the book at pageNo; outline is the catalog, typesetMode the mode of ReaderView. */
    public abstract void init(BookData document, int pageNo, List outline, int typesetMode);

    public void draw(Canvas canvas) {
    }

    public abstract int getCurrentPage();

    /** Starts rendering again from pageNo. */
    public abstract void updatePage(int pageNo, int typesetMode);

    public void jumpTo(int pageNo) {
        updatePage(pageNo, 0);
    }

    public boolean isReady() {
        return true;
    }

    public int getLastRenderPage() {
        return getCurrentPage();
    }

    /** Drops the cached pages, before the current page is rendered again. */
    public void clearPageCache() {
    }

    /** Stops the work in progress; the renderer stays usable. */
    public void cancelRender() {
    }

    /** The renderer is done with: saves the page and stops its threads. */
    public void stopRendering() {
    }

    public void resize(int width, int height) {
    }

    public void relayout() {
    }

    /** Loads the pages around the current one, those in the scroll direction first. */
    public void preloadAround(boolean forwardFirst) {
    }

    public void flipForward() {
    }

    public void flipBackward() {
    }

    public void onDown(int x, int y) {
    }

    public void onMove(int x, int y) {
    }

    public void onUp(int x, int y) {
    }

    public void onTap(MotionEvent event) {
    }

    public void onLongPress(int x, int y) {
    }

    public void onScroll(MotionEvent downEvent, MotionEvent moveEvent, int dx, int dy) {
    }

    /** The tip shown at a tap: where, and the text (a mark's note). */
    public Pair findTipAt(int x, int y) {
        return null;
    }

    public AnnotationHit findImageAt(int x, int y) {
        return null;
    }

    /** Ink-screen taps: the top third turns back, the bottom third forward. */
    public void handleTap(MotionEvent event) {
        int height = view.getHeight();
        if (event.getY() < height * 0.33f) {
            flipBackward();
        } else if (event.getY() > height * 0.66f) {
            flipForward();
        }
    }
}
