/*
 * Robolectric tests of page typesetting on a two-page PDF written into a temporary book directory.
 * PageTypesetter.typeset writes a page's JSON, and render takes that JSON and draws the page
 * image. Searcher indexes the book after a page is typeset and then answers queries. Every test
 * calls typeset first, because render and the search test each work from its output.
 */
package com.lanviza.xbreader.pdf.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import com.lanviza.xbreader.pdf.search.Searcher;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.note.FileUtils;
import app.note.NoteHelper;
import app.pdf.core.CharBox;
import app.pdf.core.LayoutBounds;
import app.pdf.TestPdf;
import app.pdf.core.BookData;
import app.storage.AppPaths;
import model.SearchResult;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageTypesetterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BookData book;

    @Before
    public void makeBook() throws Exception {
        book = new BookData();
        book.setBookKey("k1");
        book.setBookName("book");
        // The directory ends with the separator, since paths in these tests are built by appending
        // names to getDir().
        book.setDir(tmp.getRoot().getPath() + File.separator);
        TestPdf.write(new File(tmp.getRoot(), "book.pdf"), "Chapter One", "Chapter Two");
    }

    /** The typeset JSON of a page holds its text in the rows of body paragraphs, as the drawer reads it. */
    @Test
    public void typesetWritesPageTextAsParagraphs() throws Exception {
        String json = new File(tmp.getRoot(), "0.json").getPath();
        // Page index 0 with an empty last argument; isValidResult must accept the written file.
        PageTypesetter.typeset(book, 0, json, "");
        assertTrue(PageTypesetter.isValidResult(json));
        JSONObject doc = new JSONObject(FileUtils.readText(json)).getJSONArray("documentList").getJSONObject(0);
        JSONArray paragraphs = doc.getJSONArray("paragraphList");
        JSONArray rows = doc.getJSONArray("rowList");
        StringBuilder body = new StringBuilder();
        // Only paragraphs of type 0 are collected. Each lists indexes into rowList, and their row
        // texts are joined with spaces, so a sentence split across rows can still be matched
        // whole.
        for (int p = 0; p < paragraphs.length(); p++) {
            if (paragraphs.getJSONObject(p).getInt("type") != 0) continue;
            JSONArray ids = paragraphs.getJSONObject(p).getJSONArray("rowIdList");
            for (int i = 0; i < ids.length(); i++) body.append(rows.getJSONObject(ids.getInt(i)).getString("text")).append(' ');
        }
        assertTrue(body.toString(), body.toString().contains("The quick brown fox jumps over the lazy dog"));
    }

    /** The page image is drawn at the screen width, with a layout file that holds its chars. */
    @Test
    public void renderDrawsPageAtScreenWidth() throws Exception {
        String json = new File(tmp.getRoot(), "0.json").getPath();
        String jpg = new File(tmp.getRoot(), "0.jpg").getPath();
        PageTypesetter.typeset(book, 0, json, "");
        PageTypesetter.render(book, 0, json, "", jpg, false, false);
        assertEquals(AppPaths.getScreenWidth(), BitmapFactory.decodeFile(jpg).getWidth());
        StringBuilder text = new StringBuilder();
        // Char texts are appended with no separator, so the title and the body run together as
        // "Chapter OneThe quick…".
        for (LayoutBounds line : NoteHelper.loadLayout(book, 0, false).getLines())
            for (CharBox c : line.getLines()) text.append(c.getText());
        assertTrue(text.toString(), text.toString().startsWith("Chapter OneThe quick brown fox"));
    }

    /** A word of a typeset page is found on that page after the page text is indexed. */
    @Test
    public void searchFindsWordOnItsPage() throws Exception {
        // Page 1 is typeset into the cloud document cache directory for key k1 before
        // Searcher.convert indexes the book.
        String docDir = AppPaths.getCloudDocumentCacheDir(book.getBookKey());
        PageTypesetter.typeset(book, 1, docDir + "1.json", "");
        Searcher.convert(book);
        // The query is upper case while the expected text has "lazy dog" in lower case. Exactly
        // one result is expected, on page number 1.
        List<SearchResult> results = Searcher.search(book, "LAZY");
        assertEquals(1, results.size());
        assertEquals(1, results.get(0).getPageNo());
        assertTrue(results.get(0).getTexts().get(0).contains("lazy dog"));
    }
}
