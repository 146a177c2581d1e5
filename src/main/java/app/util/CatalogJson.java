package app.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.base.AppEnvironment;
import app.pdf.layout.DocumentState;
import app.pdf.layout.TextBlock;
import txt.TxtBook;

public abstract class CatalogJson {

    public static List fromJson(String text) {
        List result = new ArrayList();

        try {
            JSONArray array = new JSONArray(text);

            for(int i = 0; i < array.length(); ++i) {
                TextBlock block = new TextBlock();
                JSONObject object = new JSONObject(array.getString(i));
                block.setText(object.getString("1"));
                block.setPage(object.getInt("2"));
                if (object.has("3")) {
                    block.setRects(fromJson(object.getString("3")));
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

        TextBlock block;
        for(Iterator iter = list.iterator(); iter.hasNext(); result.put(toJsonObject(block))) {
            block = (TextBlock)iter.next();
        }

        return result.toString();
    }

    public static String toJsonObject(TextBlock block) {
        JSONObject result = new JSONObject();

        try {
            result.put("1", block.getText());
            result.put("2", block.getPage());
            if (CollectionUtil.isNotEmpty(block.getRects())) {
                result.put("3", toSimpleJsonArray(block.getRects()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result.toString();
    }

    public static String toSimpleJsonArray(List list) {
        JSONArray result = new JSONArray();

        TextBlock block;
        for(Iterator iter = list.iterator(); iter.hasNext(); result.put(toSimpleJsonObject(block))) {
            block = (TextBlock)iter.next();
        }

        return result.toString();
    }

    public static String toSimpleJsonObject(TextBlock block) {
        JSONObject result = new JSONObject();
        try {
            result.put("1", block.getText());
            result.put("2", block.getPage());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result.toString();
    }

    public static List loadCatalogForBook(DocumentState document) {
        String path = AppEnvironment.getPdfDirFor(document.getDocId()) + "catalog";
        if (!FileUtils.isFile2(path)) {
            return null;
        }
        String json = FileUtils.readText(path);
        return fromJson(json);
    }

    public static void saveCatalogForBook(List blocks, DocumentState document) {
        if (CollectionUtil.isEmpty(blocks)) {
            return;
        }
        String json = toJsonArray(blocks);
        String path = AppEnvironment.getPdfDirFor(document.getDocId()) + "catalog";
        FileUtils.writeFileByPath(path, json);
    }

    public static List loadCatalog(TxtBook book) {
        String path = AppEnvironment.getTxtDir(book.getId()) + "catalog";
        if (!FileUtils.isFile2(path)) {
            return null;
        } else {
            String json = FileUtils.readText(path);
            return fromJson(json);
        }
    }

    // last entry (or sub-entry) that starts at or before the given page
    public static String findChapterTitle(List catalog, int page) {
        if (CollectionUtil.isEmpty(catalog)) {
            return null;
        }

        for(int i = catalog.size() - 1; i >= 0; --i) {
            TextBlock block = (TextBlock)catalog.get(i);
            if (CollectionUtil.isNotEmpty(block.getRects())) {
                for(int j = block.getRects().size() - 1; j >= 0; --j) {
                    TextBlock child = (TextBlock)block.getRects().get(j);
                    if (child.getPage() <= page + 1) {
                        return child.getText();
                    }
                }
            }

            if (block.getPage() <= page + 1) {
                return block.getText();
            }
        }

        return null;
    }

    public static void saveCatalog(List catalog, TxtBook book) {
        if (CollectionUtil.isEmpty(catalog)) {
            return;
        }
        String json = toJsonArray(catalog);
        String path = AppEnvironment.getTxtDir(book.getId()) + "catalog";
        FileUtils.writeFileByPath(path, json);
    }
}
