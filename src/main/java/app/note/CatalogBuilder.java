/*
 * Converts a catalog of TextItem entries to and from the JSON text kept in a "catalog" file. For
 * PDF books the file sits in the folder keyed by book key; for TXT books, in the folder keyed by
 * book name. Each array element is stored as a JSON string, and children under "3" are a string
 * holding an array, so reading parses twice and recurses. Writing nests only one level.
 * getTitleForPage maps a page to its heading.
 */
package app.note;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.book.BookConfig;
import app.pdf.core.BookData;
import app.pdf.core.TextItem;
import app.storage.AppPaths;
import app.util.CollectionUtil;

/**
 * A book's catalog (outline) in the "catalog" file of its folder: a JSON array of entries with
 * "1" title, "2" page and "3" the child entries.
 */
public abstract class CatalogBuilder {

    public static List fromJson(String text) {
        List result = new ArrayList();

        try {
            JSONArray array = new JSONArray(text);

            for(int i = 0; i < array.length(); ++i) {
                TextItem block = new TextItem();
                // Elements are strings of object text, because toJsonArray puts strings into the
                // array, so each one is parsed again here.
                JSONObject object = new JSONObject(array.getString(i));
                block.setText(object.getString("1"));
                block.setTarget(object.getInt("2"));
                if (object.has("3")) {
                    // Key "3" also holds a string, which is why it is read with getString and
                    // handed back to fromJson.
                    block.setItems(fromJson(object.getString("3")));
                }

                result.add(block);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String toJsonArray(List list) {
        JSONArray result = new JSONArray();

        TextItem block;
        // The loop's update clause appends each entry after the body has assigned it. An element
        // that is not a TextItem throws ClassCastException.
        for(Iterator iter = list.iterator(); iter.hasNext(); result.put(toJsonObject(block))) {
            block = (TextItem)iter.next();
        }

        return result.toString();
    }

    public static String toJsonObject(TextItem block) {
        JSONObject result = new JSONObject();

        try {
            result.put("1", block.getText());
            result.put("2", block.getTarget());
            if (CollectionUtil.isNotEmpty(block.getItems())) {
                // Children are written in the simple form, so any grandchildren are dropped when
                // the catalog is saved.
                result.put("3", toSimpleJsonArray(block.getItems()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result.toString();
    }

    public static String toSimpleJsonArray(List list) {
        JSONArray result = new JSONArray();

        TextItem block;
        for(Iterator iter = list.iterator(); iter.hasNext(); result.put(toSimpleJsonObject(block))) {
            block = (TextItem)iter.next();
        }

        return result.toString();
    }

    public static String toSimpleJsonObject(TextItem block) {
        JSONObject result = new JSONObject();
        try {
            result.put("1", block.getText());
            result.put("2", block.getTarget());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result.toString();
    }

    public static List<TextItem> build(BookData document) {
        String path = AppPaths.getPdfSubDir(document.getBookKey()) + "catalog";
        if (!FileUtils.fileExists(path)) {
            // Null here means no catalog file exists, which callers can tell apart from an empty
            // parsed list.
            return null;
        }
        String json = FileUtils.readText(path);
        return fromJson(json);
    }

    public static void buildPdfCatalog(List blocks, BookData document) {
        // A null or empty catalog writes nothing, so any existing file is left unchanged.
        if (CollectionUtil.isEmpty(blocks)) {
            return;
        }
        String json = toJsonArray(blocks);
        String path = AppPaths.getPdfSubDir(document.getBookKey()) + "catalog";
        FileUtils.writeText(path, json);
    }

    public static List<TextItem> build(BookConfig book) {
        String path = AppPaths.getTxtDir(book.getName()) + "catalog";
        if (!FileUtils.fileExists(path)) {
            return null;
        } else {
            String json = FileUtils.readText(path);
            return fromJson(json);
        }
    }

    // last entry (or sub-entry) that starts at or before the given page
    public static String getTitleForPage(List catalog, int page) {
        // The search assumes entries and children are sorted by ascending target. Example: A at 1,
        // B at 5 with child B1 at 7. Page 6 checks 7, and B1 matches; page 5 checks 6, B1 fails
        // and B matches; page 0 gives A.
        if (CollectionUtil.isEmpty(catalog)) {
            return null;
        }

        for(int i = catalog.size() - 1; i >= 0; --i) {
            TextItem block = (TextItem)catalog.get(i);
            if (CollectionUtil.isNotEmpty(block.getItems())) {
                // Children are checked before their parent because they start at or after it, so
                // the deepest match wins.
                for(int j = block.getItems().size() - 1; j >= 0; --j) {
                    TextItem child = (TextItem)block.getItems().get(j);
                    if (child.getTarget() <= page + 1) {
                        return child.getText();
                    }
                }
            }

            if (block.getTarget() <= page + 1) {
                return block.getText();
            }
        }

        // Reached when the page lies before the first entry's target.
        return null;
    }

    public static void buildTxtCatalog(List catalog, BookConfig book) {
        if (CollectionUtil.isEmpty(catalog)) {
            return;
        }
        String json = toJsonArray(catalog);
        // The TXT path is keyed by the book's name, whereas the PDF path uses the book key.
        String path = AppPaths.getTxtDir(book.getName()) + "catalog";
        FileUtils.writeText(path, json);
    }
}
