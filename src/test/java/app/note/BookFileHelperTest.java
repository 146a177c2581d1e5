/*
 * Round-trips a book through the files that BookData, BookFileHelper and the note and catalog
 * helpers write under the book's directory, running under Robolectric. setUp gives each test a
 * book with a fixed key, a name and its directory from AppPaths. Most checks reload through
 * copyOf, which carries only the key and the directory, so whatever comes back must have been read
 * from disk. The tests cover saved settings, shelf covers and progress, cache clearing on
 * parameter changes, bookmarks, marks, text books with their catalogs, handwritten notes and a
 * damaged parameters file.
 */
package app.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import account.BookFiles;
import app.book.BookConfig;
import app.pdf.TestPdf;
import app.pdf.core.BookData;
import app.pdf.core.ReadProgress;
import app.pdf.core.TextItem;
import app.render.Annotation;
import app.render.Bookmark;
import app.storage.AppPaths;
import com.lanviza.xbreader.widget.note.NoteStroke;
import model.BookRecord;
import zaltevio.NoteInfo;
import zaltevio.NoteLayer;
import zaltevio.StrikeNote;
import zaltevio.TimedPoint;

@RunWith(RobolectricTestRunner.class)
public class BookFileHelperTest {
    private BookData book;

    @Before
    public void setUp() {
        book = new BookData();
        book.setBookKey("md5key");
        book.setBookName("Book");
        book.setDir(AppPaths.getPdfSubDir("md5key"));
        book.setColumnCount(120);
    }

    @Test
    public void bookSavedAndLoadedAgainKeepsConfigAndParams() {
        book.setSampleStartPage(3);
        book.setSamplePage(12);
        book.setManualBorder(true);
        book.setOddLeftBorder(7);
        book.setLastReadTime(42L);
        ReadProgress watermark = new ReadProgress();
        watermark.setBookTitle("w1");
        watermark.setX(5);
        watermark.setRadius(33);
        watermark.setEnabled(true);
        book.getLayoutParams().getWatermarks().add(watermark);
        book.getLayoutParams().setBorderEnabled(true);
        book.getLayoutParams().setLeft(9);
        book.getRenderParams().setLineHeight(0.5f);
        book.getRenderParams().setFontName("f.ttf");
        book.save();

        // Every value set above is asserted after the load, and some come back under other
        // getters: setSampleStartPage as getLastPage, setSamplePage as getPageStyle and
        // setLastReadTime as getCloudId.
        BookData loaded = BookFileHelper.loadBookInfo("md5key");
        assertEquals("Book", loaded.getBookName());
        assertEquals(book.getDir(), loaded.getDir());
        assertEquals(120, loaded.getColumnCount());
        assertEquals(12, loaded.getPageStyle());
        assertEquals(3, loaded.getLastPage());
        assertTrue(loaded.isManualBorder());
        assertEquals(7, loaded.getOddLeftBorder());
        assertEquals(42L, loaded.getCloudId());
        assertEquals(Arrays.asList(watermark), loaded.getLayoutParams().getWatermarks());
        assertTrue(loaded.getLayoutParams().isBorderEnabled());
        assertEquals(9, loaded.getLayoutParams().getLeft());
        assertEquals(0.5f, loaded.getRenderParams().getLineHeight(), 0f);
        assertEquals("f.ttf", loaded.getRenderParams().getFontName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shelfDrawsAMissingCoverFromTheFirstPage() throws Exception {
        book.save();
        // The PDF is saved under the book name in the book's directory with no cover image yet, so
        // listing the shelf has to render one from the first page.
        TestPdf.write(new File(book.getDir() + "Book.pdf"), "Cover");

        BookRecord record = BookFileHelper.listLocalBooks().get(0);
        Bitmap cover = ((BitmapDrawable) record.getCover()).getBitmap();
        // Counts dark pixels from 5 px inside every edge; the title text on the first page must
        // give more than 20 of them.
        int dark = 0;
        for (int y = 5; y < cover.getHeight() - 5; y++) {
            for (int x = 5; x < cover.getWidth() - 5; x++) {
                dark += Color.red(cover.getPixel(x, y)) < 128 ? 1 : 0;
            }
        }
        assertTrue(dark > 20);
        // The drawn cover is also kept as a JPEG named after the book in the cover folder.
        assertTrue(FileUtils.exists(AppPaths.getCoverDir() + "Book.jpg"));
    }

    /** A cloud book of 12 pages with only page 11 received shows 8% on the shelf, not page 1 as well. */
    @Test
    public void cloudProgressCountsOnlyThePagesReceived() {
        book.setColumnCount(12);
        // This value reads back as the cloud id, and a nonzero one is what makes this a cloud
        // book.
        book.setLastReadTime(42L);
        book.save();
        // The bookmark JSON file for page 11 is the one page received. With 12 pages, 1 of 12 is
        // 8.33 percent, which is reported as 8.
        FileUtils.writeText(BookFileHelper.getBookmarkJsonPath("md5key", 11), "{}");

        assertEquals(8, BookFileHelper.listLocalBooks().get(0).getTypesetProgress());
    }

    @Test
    public void changedParamsClearPageImagesAndOnlyLayoutChangesClearTypesetData() {
        // Saves the starting parameters first, so each of the next two saves is compared against a
        // stored state.
        book.saveParams();
        String cacheDir = AppPaths.getCacheDir("md5key");
        FileUtils.writeText(cacheDir + "1.jpg", "x");
        FileUtils.writeText(cacheDir + "1.json", "{}");

        // A text colour change alters only rendering: the page image (.jpg) is removed, but the
        // typeset data (.json) stays.
        book.getRenderParams().setTextColor(0xFF112233);
        book.saveParams();
        assertFalse(FileUtils.exists(cacheDir + "1.jpg"));
        assertTrue(FileUtils.exists(cacheDir + "1.json"));

        // Turning the border on is a layout change, so the .json goes as well.
        book.getLayoutParams().setBorderEnabled(true);
        book.saveParams();
        assertFalse(FileUtils.exists(cacheDir + "1.json"));
    }

    @Test
    public void bookmarksAreReadBackSortedByPageAndRemovedPerPage() {
        // The bookmarks are added out of order, and the reload returns them sorted by page number.
        book.addBookmark(bookmark(9));
        book.addBookmark(bookmark(2));
        List<Bookmark> marks = book.reloadBookmarks();
        assertEquals(2, marks.get(0).getPageNo());
        assertEquals(9, marks.get(1).getPageNo());

        // Removal is by page number, and the list is reloaded before hasBookmark is checked.
        book.removeBookmark(9);
        book.reloadBookmarks();
        assertFalse(book.hasBookmark(9));
        assertTrue(book.hasBookmark(2));
    }

    @Test
    public void pageMarksSurviveAReload() {
        Annotation mark = new Annotation();
        mark.setType(2);
        mark.setText("quoted");
        mark.setPoints(new ArrayList<>(Arrays.asList(new Rect(1, 2, 30, 40))));
        book.loadMarks();
        // Marks are kept per page: page 4 gets one, while page 5 must still read back empty.
        book.saveMarks(4, new ArrayList<>(Arrays.asList(mark)));

        BookData again = copyOf(book);
        List<Annotation> marks = again.getMarks(4);
        assertEquals(1, marks.size());
        assertEquals("quoted", marks.get(0).getText());
        // The rectangle points must come back equal to the ones saved.
        assertEquals(new Rect(1, 2, 30, 40), marks.get(0).getPoints().get(0));
        assertTrue(again.getMarks(5).isEmpty());
    }

    @Test
    public void txtBookAndItsCatalogAreStoredUnderTheBookName() {
        BookConfig txt = new BookConfig();
        txt.setName("novel");
        txt.setPath(AppPaths.getTxtDir("novel") + "novel.txt");
        txt.setPosition(1234L);
        txt.setHasCatalog(true);
        BookFiles.saveBookConfig(txt);

        // Loading from the saved config brings back the path, the position and the catalog flag.
        BookConfig loaded = BookFiles.loadBookConfig(txt);
        assertEquals(txt.getPath(), loaded.getPath());
        assertEquals(1234L, loaded.getPosition());
        assertTrue(loaded.hasCatalog());

        TextItem part = item("Part 1", 1);
        part.setItems(new ArrayList<>(Arrays.asList(item("Chapter 2", 8))));
        // Writes a catalog of Part 1 at page 1 with Chapter 2 at page 8 nested under it, then Part
        // 2 at page 20, and reads it back through the loaded config.
        CatalogBuilder.buildTxtCatalog(new ArrayList<>(Arrays.asList(part, item("Part 2", 20))), txt);
        List<TextItem> catalog = CatalogBuilder.build(loaded);
        assertEquals("Chapter 2", catalog.get(0).getItems().get(0).getText());
        // Page 10 falls under the nested Chapter 2 (target 8), while page 19 already returns Part
        // 2, whose target is 20.
        assertEquals("Chapter 2", CatalogBuilder.getTitleForPage(catalog, 10));
        assertEquals("Part 2", CatalogBuilder.getTitleForPage(catalog, 19));
    }

    @Test
    public void handwrittenNotesSurviveAndTheFileGoesOnlyWithTheLastNote() {
        TimedPoint point = new TimedPoint(3f, 4f);
        NoteStroke stroke = new NoteStroke.Builder().setColor(0xFF0000FF).setPoints(Arrays.asList(point))
                .setBaseWidth(2.5f).setWidthRange(0.5f).setPenType(1).setLayer(80).build();
        NoteLayer written = new NoteLayer(new ArrayList<>(Arrays.asList(stroke)), 12f);
        NoteInfo note = new NoteInfo();
        note.setAnchorX(1);
        note.setItems(new ArrayList<>(Arrays.asList(written, new StrikeNote())));
        // Page 2 gets a note holding a drawn layer and a strike item; page 5 is saved with an
        // empty list.
        NoteHelper.saveNotes(book, new ArrayList<>(Arrays.asList(note)), 2);
        NoteHelper.saveNotes(book, new ArrayList<>(), 5);

        // Read back through a fresh copy: the item types and their order must survive, along with
        // the anchor, line width, colour and point.
        NoteInfo loaded = (NoteInfo) NoteHelper.getNotes(copyOf(book), 2).get(0);
        NoteLayer layer = (NoteLayer) loaded.getItems().get(0);
        assertEquals(1, loaded.getAnchorX());
        assertEquals(12f, layer.getLineWidth(), 0f);
        assertEquals(0xFF0000FF, layer.getNotes().get(0).getColor());
        assertEquals(4f, layer.getNotes().get(0).getPoints().get(0).y, 0f);
        assertTrue(loaded.getItems().get(1) instanceof StrikeNote);

        // Clearing page 2, the last page that still has notes, removes note.data altogether.
        NoteHelper.saveNotes(book, new ArrayList<>(), 2);
        assertFalse(FileUtils.exists(book.getDir() + "note.data"));
    }

    @Test
    public void bookWithADamagedParamsFileOpensWithDefaultSettings() {
        // Truncated JSON in param.data; opening the book must still give non-null render and
        // layout parameters.
        FileUtils.writeText(book.getDir() + "param.data", "{\"1\":");
        BookData opened = copyOf(book);
        assertNotNull(opened.getRenderParams());
        assertNotNull(opened.getLayoutParams());
    }

    private static BookData copyOf(BookData book) {
        BookData copy = new BookData();
        copy.setBookKey(book.getBookKey());
        copy.setDir(book.getDir());
        return copy;
    }

    private static Bookmark bookmark(int page) {
        Bookmark bookmark = new Bookmark();
        bookmark.setPageNo(page);
        bookmark.setAbstractText("p" + page);
        bookmark.setTime(page);
        return bookmark;
    }

    private static TextItem item(String text, int page) {
        TextItem item = new TextItem();
        item.setText(text);
        item.setTarget(page);
        return item;
    }
}
