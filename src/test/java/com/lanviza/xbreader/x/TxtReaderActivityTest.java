/*
 * Drives TxtReaderActivity in Robolectric over books written to AppPaths.getTxtDir(name): each
 * test writes the text, saves its BookConfig and any marks, and starts the reader with the config
 * as the "TXT" extra. Rendering tests hand GLReaderView a fake surface from showOnScreen whose
 * posted frames land in a bitmap; shown takes snapshots of it and inkRows counts dark rows to tell
 * a drawn page from a blank one. Reader positions and mark times encode line × 1_000_000 + offset.
 * Background work is awaited by bounded loops that sleep and then idle the main looper, since
 * results arrive as posted work.
 */
package com.lanviza.xbreader.x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.widget.XBottomToolView;

import account.BookFiles;

import app.book.BookConfig;
import app.note.CatalogBuilder;
import app.note.FileUtils;
import app.note.RecordStore;
import app.reader.selection.ReaderSettings;
import app.reader.selection.TextSelector;
import app.render.Annotation;
import app.storage.AppPaths;
import app.storage.ConfigPreferences;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TxtReaderActivityTest {

    @Test
    public void savedMarkIsListedInTheNotesTabByLine() throws Exception {
        // What TextSelector saves for an underline: the position is line 3, offset 123.
        Annotation mark = new Annotation();
        mark.setCreatedTime(3_000_123L);
        mark.setModifiedTime(3_000_140L);
        mark.setType(1);
        mark.setText("被划线的句子");
        mark.setNote("想法");
        List<Annotation> marks = new ArrayList<>();
        marks.add(mark);
        // Opens the book with this one mark saved, the reader starting on its notes tab.
        TxtReaderActivity activity = openNotesTab("story", marks);
        ListView list = activity.findViewById(R.id.list_view);

        // The notes panel, U1, is shown straight after launch.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.U1).getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The row's page label comes from the line part of the position only: 3_000_123 /
        // 1_000_000 = 3, the offset 123 is dropped.
        assertEquals("第3行", ((TextView) row.findViewById(R.id.tv_page)).getText().toString());
        // The note, not the marked text, fills the tags field.
        assertEquals("想法", ((TextView) row.findViewById(R.id.tv_mark_tags)).getText().toString());
    }

    /** A mark row reused for a longer mark asks to be measured again, so its extra lines are not clipped. */
    @Test
    public void markRowReusedForALongerMarkIsMeasuredAgain() throws Exception {
        List<Annotation> marks = new ArrayList<>();
        // Two marks, one short and one long enough to wrap, so reusing the first row for the
        // second changes the text's height.
        for (String text : new String[]{"短句", "A much longer underlined sentence that needs more than one line in the list of marks"}) {
            Annotation mark = new Annotation();
            mark.setCreatedTime(1_000_000L);
            mark.setType(1);
            mark.setText(text);
            marks.add(mark);
        }
        ListView list = openNotesTab("notes", marks).findViewById(R.id.list_view);
        // A null convertView makes the adapter inflate a fresh row, bound to the short mark.
        View row = list.getAdapter().getView(0, null, list);
        // Measuring and laying the row out clears its pending layout request; without this the new
        // row would report a layout request anyway and the assertion below would prove nothing.
        row.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        row.layout(0, 0, 400, row.getMeasuredHeight());
        // Passing the laid-out row as convertView rebinds it to the long mark instead of inflating
        // a new one.
        list.getAdapter().getView(1, row, list);
        assertTrue(row.findViewById(R.id.tv_mark_text).isLayoutRequested());
    }

    /** Opens a two-line book with these marks saved, on its notes tab once the list holds them all. */
    private static TxtReaderActivity openNotesTab(String name, List<Annotation> marks) throws Exception {
        BookConfig book = new BookConfig();
        book.setName(name);
        // The text file lives in the book's own folder, next to the "mark" file saved below.
        book.setPath(AppPaths.getTxtDir(name) + name + ".txt");
        FileUtils.writeText(book.getPath(), "第一章 开始\n正文\n");
        RecordStore.save(AppPaths.getTxtDir(name) + "mark", marks);
        // The preference is keyed by book name and written before launch, so the new activity
        // opens its left panel in mode 1.
        ConfigPreferences.putNumberPreference("READER_LEFT_MODE_" + name, 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TxtReaderActivity.class).putExtra("TXT", book);
        TxtReaderActivity activity = Robolectric.buildActivity(TxtReaderActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        // Marks fill the list asynchronously: up to 50 rounds of 20 ms (about 1 s), idling the
        // looper so posted updates run, stopping once the list holds as many rows as marks were
        // saved. If time runs out it returns anyway and the caller's asserts report it.
        for (int i = 0; i < 50 && list.getAdapter().getCount() < marks.size(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void importedBookShowsItsTextAndKeepsThePageTurnedTo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File source = new File(app.getFilesDir(), "road.txt");
        StringBuilder text = new StringBuilder();
        // 40 lines of about 55 characters fill more than one page, so a page turn has somewhere to
        // go.
        for (int i = 0; i < 40; i++) {
            text.append("Step ").append(i).append(" of the long mountain road, one foot after the other.\n");
        }
        try (FileWriter w = new FileWriter(source)) {
            w.write(text.toString());
        }
        // As the shelf imports a TXT book (HomeFragment.importTxt).
        BookConfig imported = new BookConfig();
        imported.setName("road");
        imported.setPath(AppPaths.getTxtDir("road") + "road.txt");
        // The shelf's import path is followed: the source is copied into the book's folder through
        // the encoding conversion, and readLines below reads that converted copy.
        BookFiles.convertEncoding(source.getPath(), imported.getPath());
        BookFiles.saveBookConfig(imported);
        Intent intent = new Intent(app, TxtReaderActivity.class).putExtra("TXT", BookFiles.loadBookConfig(imported));
        ActivityController<TxtReaderActivity> controller = Robolectric.buildActivity(TxtReaderActivity.class, intent).setup();
        TxtReaderActivity activity = controller.get();
        GLReaderView view = activity.readerView;
        // The surface is handed over before idling, so the first frame drawn lands in screen.
        Bitmap screen = showOnScreen(view);
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap firstPage = shown(screen);
        // More than five rows holding a dark pixel means several lines of text were drawn, not a
        // blank page.
        assertTrue(inkRows(firstPage) > 5);

        // A tap in the bottom quarter turns the page.
        long now = SystemClock.uptimeMillis();
        // 0.9 of the height lies inside the bottom quarter (below 0.75).
        float y = view.getHeight() * 0.9f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, y, 0));
        // Advancing the looper clock by two seconds lets the turn animation run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        long position = view.getCurrentPosition();
        assertTrue(position > 0);
        assertFalse(firstPage.sameAs(shown(screen)));

        // Long press selects the word shown there: the book's text at the mark's position.
        view.pageController.beginSelection(view.getWidth() / 2, view.getHeight() / 3);
        Annotation word = view.getCurrentMark();
        String line = BookFiles.readLines(imported.getPath()).get((int) (word.getCreatedTime() / 1000000));
        assertTrue(word.getText().matches("\\w+"));
        assertTrue(line.startsWith(word.getText(), (int) (word.getCreatedTime() % 1000000)));
        // The word lies on the page turned to, so its encoded position is past that page's start.
        assertTrue(word.getCreatedTime() > position);

        // Pausing saves the position; the save is only visible through the stored config, hence
        // the polling.
        controller.pause();
        // Saved on a background thread: allow it five seconds.
        for (int i = 0; i < 250 && BookFiles.loadBookConfig(imported).getPosition() != position; i++) {
            Thread.sleep(20);
        }
        assertEquals(position, BookFiles.loadBookConfig(imported).getPosition());

        // Reopened from the shelf, the reader starts at that page.
        controller.stop().destroy();
        // The intent carries a freshly loaded config, which now holds the saved position.
        intent = new Intent(app, TxtReaderActivity.class).putExtra("TXT", BookFiles.loadBookConfig(imported));
        GLReaderView reopened = Robolectric.buildActivity(TxtReaderActivity.class, intent).setup().get().readerView;
        showOnScreen(reopened);
        // Checked right after the surface is given, with no idling, so the position comes from the
        // config at startup rather than from a later page turn.
        assertEquals(position, reopened.getCurrentPosition());
    }

    /** Over an open book: the panel's settings, the settings screen, the catalog and the mark list. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void panelSettingsCatalogAndMarksWorkOverAnOpenBook() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 60; i++) {
            text.append(i % 20 == 0 ? "第" + (i / 20 + 1) + "章 山路\n" : "Step " + i + " of the long mountain road.\n");
        }
        // As the shelf imports a TXT book with chapters (HomeFragment.importTxt), with a mark on line 45.
        BookConfig book = new BookConfig();
        book.setName("trail");
        book.setPath(AppPaths.getTxtDir("trail") + "trail.txt");
        FileUtils.writeText(book.getPath(), text.toString());
        // The catalog flag is saved with the config before the catalog is built from the chapter
        // list read from the file.
        book.setHasCatalog(true);
        BookFiles.saveBookConfig(book);
        CatalogBuilder.buildTxtCatalog(BookFiles.readChapterList(book.getPath()), book);
        Annotation mark = new Annotation();
        mark.setCreatedTime(45_000_000L);
        mark.setType(1);
        mark.setText("Step");
        // The single mark is saved as a mutable list.
        RecordStore.save(AppPaths.getTxtDir("trail") + "mark", new ArrayList<>(List.of(mark)));
        Intent intent = new Intent(app, TxtReaderActivity.class).putExtra("TXT", BookFiles.loadBookConfig(book));
        TxtReaderActivity activity = Robolectric.buildActivity(TxtReaderActivity.class, intent).setup().get();
        Bitmap screen = showOnScreen(activity.readerView);
        shadowOf(Looper.getMainLooper()).idle();

        // The panel's line spacing, margin and background each redraw the page.
        activity.onReaderTap();
        shadowOf(Looper.getMainLooper()).idle();
        XBottomToolView tool = activity.bottomTool;
        Bitmap page = shown(screen);
        // Each panel change is followed by changed, which waits for a different frame and returns
        // it as the baseline for the next check.
        tool.rowInput.findViewById(R.id.e).performClick();
        page = changed(activity, screen, page);
        tool.fontSizeFive.performClick();
        page = changed(activity, screen, page);
        tool.readBgRadio9.setChecked(true);
        page = changed(activity, screen, page);
        // x = 2 at mid-height lies in the left margin, outside any text, so it samples the
        // background chosen just before.
        assertEquals(Color.BLACK, page.getPixel(2, page.getHeight() / 2));

        // The settings screen's result comes back: the hidden status bar's strip shows.
        tool.coverModeRadio.setChecked(true);
        // Choosing the cover mode starts the settings screen for a result; its intent is taken
        // from the queue of started activities and used to build that screen.
        Intent settingsIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        XSettingActivity settingsScreen = Robolectric.buildActivity(XSettingActivity.class, settingsIntent).setup().get();
        ((Switch) settingsScreen.findViewById(R.id.x5)).setChecked(true);
        settingsScreen.finish();
        // Delivers the result code the settings screen set on finishing back to the reader, as the
        // system would on return.
        shadowOf(activity).receiveResult(settingsIntent, shadowOf(settingsScreen).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.bottomBar.getVisibility());

        // The catalog's second chapter, then the listed mark, open where they point.
        activity.chapterList.performItemClick(null, 1, 0);
        waitForPosition(activity.readerView, 20_000_000L);
        activity.showMarkList();
        ListView marks = activity.markList.findViewById(R.id.list_view);
        // The mark list fills asynchronously: up to 100 rounds of 20 ms, until it has a row.
        for (int i = 0; i < 100 && marks.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        marks.performItemClick(null, 0, 0);
        waitForPosition(activity.readerView, 45_000_000L);
        // ReaderSettings is cached process-wide and this test changed settings, so the cache is
        // dropped for the tests that follow.
        ReaderSettings.instance = null;
    }

    /** A saved underline, pressed again and made a thought, is saved as the thought with its note. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void savedMarkRestyledAsThoughtKeepsTheNewStyleAndNote() throws Exception {
        GLReaderView view = openRoad("hill");
        TextSelector selector = view.pageController;
        // Both presses use the same point, so the second one lands on the underline just saved.
        int x = view.getWidth() / 2, y = view.getHeight() / 3;
        selector.beginSelection(x, y);
        // Choosing an underline colour and committing saves the selection as a mark.
        selector.menuListener.onUnderlineColor(Color.RED);
        selector.commitMark();

        selector.beginSelection(x, y);
        long t = SystemClock.uptimeMillis();
        // The second press over the saved mark is ended with an up event at the same point before
        // its menu is used.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        selector.menuListener.onThoughtColor(Color.BLUE);
        selector.noteInput.setText("steep");
        selector.submitButton.performClick();

        // The file is read straight from disk; a single entry means the restyle replaced the
        // underline rather than adding a second mark.
        List<Annotation> saved = RecordStore.fromJson(AppPaths.getTxtDir("hill") + "mark");
        assertEquals(1, saved.size());
        // Type 3 is stored for the thought, where the underlines in the other tests use type 1.
        assertEquals(3, saved.get(0).getType());
        assertEquals("steep", saved.get(0).getNote());
    }

    /** A tap while a swiped page is still settling does not spring the page back. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tapWhileASwipedPageSettlesKeepsTheTurn() throws Exception {
        GLReaderView view = openRoad("ridge");
        long before = view.getCurrentPosition();
        float w = view.getWidth(), y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A leftward swipe from 0.9 to 0.3 of the width over 90 ms starts a forward turn.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, w * 0.6f, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_MOVE, w * 0.3f, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, w * 0.3f, y, 0));
        // The tap comes 10 ms after the swipe's up event with no looper idling in between, so the
        // turn animation has not yet settled.
        view.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 150, MotionEvent.ACTION_UP, w * 0.9f, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(view.getCurrentPosition() > before);
    }

    /** While the window has taken the surface away, a page turn draws nothing to it; a new surface shows the book. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void surfaceTakenAwayIsNotDrawnToAndANewOneShowsTheBook() throws Exception {
        GLReaderView view = openRoad("pass");
        Bitmap gone = showOnScreen(view);
        shadowOf(Looper.getMainLooper()).idle();
        // Destroying the surface passes null, as the holder is not used here.
        view.surfaceDestroyed(null);
        // Snapshot taken after the surface was removed; any later frame posted to it would change
        // the bitmap.
        Bitmap before = shown(gone);
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() * 0.9f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The page turn happened, but nothing reached the old surface.
        assertTrue(before.sameAs(shown(gone)));

        // A new surface gives a new bitmap; drawing resumes on it, so it is polled for up to 50
        // rounds of 20 ms until text shows.
        Bitmap back = showOnScreen(view);
        for (int i = 0; i < 50 && inkRows(shown(back)) <= 5; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(inkRows(shown(back)) > 5);
    }

    /** Opens a 40-line book as imported from the shelf, shown on a surface, its marks loaded. */
    private static GLReaderView openRoad(String name) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            text.append("Step ").append(i).append(" of the long mountain road, one foot after the other.\n");
        }
        BookConfig book = new BookConfig();
        book.setName(name);
        book.setPath(AppPaths.getTxtDir(name) + name + ".txt");
        FileUtils.writeText(book.getPath(), text.toString());
        BookFiles.saveBookConfig(book);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TxtReaderActivity.class).putExtra("TXT", BookFiles.loadBookConfig(book));
        GLReaderView view = Robolectric.buildActivity(TxtReaderActivity.class, intent).setup().get().readerView;
        showOnScreen(view);
        // Ten fixed rounds of 20 ms with idling, about 200 ms, with no condition checked, so the
        // first page and the marks have time to load.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return view;
    }

    /** Waits for the page to change and, as a user held by the modal progress dialog, for it to go. */
    private static Bitmap changed(TxtReaderActivity activity, Bitmap screen, Bitmap before) throws InterruptedException {
        // Up to 100 rounds of 20 ms (about 2 s); the loop keeps going while the frame is unchanged
        // or the progress dialog is still set, so the next control is not used under the dialog.
        for (int i = 0; i < 100 && (before.sameAs(shown(screen)) || activity.progressDialog != null); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(before.sameAs(shown(screen)));
        // A new snapshot is returned so the caller compares the next change against it.
        return shown(screen);
    }

    private static void waitForPosition(GLReaderView view, long position) throws InterruptedException {
        // Up to 2 s of polling, then an exact check, so a wrong page fails with both positions
        // shown.
        for (int i = 0; i < 100 && view.getCurrentPosition() != position; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(position, view.getCurrentPosition());
    }

    /** The window hands the view its surface; here one that posts its frames to a bitmap. */
    private static Bitmap showOnScreen(GLReaderView view) {
        // The bitmap takes the view's current size, so the view must already be laid out with a
        // nonzero size or createBitmap throws.
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // The view draws into back; screen only receives finished frames, so a snapshot never
        // shows a half-drawn page.
        Bitmap back = screen.copy(Bitmap.Config.ARGB_8888, true);
        Surface surface = new Surface() {
            @Override
            public boolean isValid() {
                return true;
            }

            @Override
            public Canvas lockCanvas(Rect dirty) {
                // Each lock wraps the same back bitmap, so its content carries over between frames
                // rather than starting blank.
                return new Canvas(back);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                // Frames can be posted from a thread other than the test's, so the copy into
                // screen shares the lock that shown uses.
                synchronized (screen) {
                    new Canvas(screen).drawBitmap(back, 0, 0, null);
                }
            }
        };
        // Every call on the proxy holder returns the fake surface, which is how getSurface hands
        // it to the view.
        view.surfaceCreated((SurfaceHolder) Proxy.newProxyInstance(TxtReaderActivityTest.class.getClassLoader(),
                new Class[]{SurfaceHolder.class}, (proxy, method, args) -> surface));
        return screen;
    }

    private static Bitmap shown(Bitmap screen) {
        // Copies under the same lock as the frame post, giving an immutable snapshot that later
        // frames cannot alter.
        synchronized (screen) {
            return screen.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    private static int inkRows(Bitmap page) {
        int rows = 0;
        for (int y = 0; y < page.getHeight(); y++) {
            for (int x = 0; x < page.getWidth(); x++) {
                // The low byte of the ARGB int is the blue channel: a white pixel 0xFFFFFFFF gives
                // 0xFF and is not counted, a black text pixel 0xFF000000 gives 0 and is; the break
                // counts each row at most once.
                if ((page.getPixel(x, y) & 0xFF) < 0x80) {
                    rows++;
                    break;
                }
            }
        }
        return rows;
    }
}
