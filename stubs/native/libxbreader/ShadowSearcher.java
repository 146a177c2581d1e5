package libxbreader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libxbreader's full-text search (Searcher natives). A page's typeset document JSON
 * becomes a text file `<page>.json` holding the JSON array of its paragraphs; a search lists,
 * page by page, the snippets around each hit.
 */
@Implements(className = "com.lanviza.xbreader.pdf.search.Searcher", isInAndroidSdk = false)
public class ShadowSearcher {
    private static final int AROUND = 20;

    @Implementation
    protected static void nativeConvert(String sourceDir, String destDir) throws IOException {
        File[] docs = new File(sourceDir).listFiles((dir, name) -> name.endsWith(".json"));
        if (docs == null) {
            return;
        }
        for (File doc : docs) {
            nativeConvertDocumentToText(doc.getPath(), new File(destDir, doc.getName()).getPath());
        }
    }

    @Implementation
    protected static void nativeConvertDocumentToText(String sourceFile, String destFile) throws IOException {
        JSONArray texts = new JSONArray();
        for (String paragraph : ShadowPageTypesetter.paragraphs(sourceFile)) {
            texts.put(paragraph);
        }
        Engine.write(destFile, texts.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** [{"file":"<page>.json","texts":[snippet...]}...] by page, or "" when nothing matches. */
    @Implementation
    protected static String nativeSearch(String srcDir, String key) throws IOException, JSONException {
        File[] files = new File(srcDir).listFiles((dir, name) -> name.endsWith(".json"));
        if (files == null || key == null || key.isEmpty()) {
            return "";
        }
        String needle = key.toLowerCase(Locale.ROOT);
        Map<Integer, JSONObject> pages = new TreeMap<>();
        for (File file : files) {
            JSONArray paragraphs = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            JSONArray snippets = new JSONArray();
            for (int i = 0; i < paragraphs.length(); i++) {
                String text = paragraphs.getString(i);
                String lower = text.toLowerCase(Locale.ROOT);
                for (int at = lower.indexOf(needle); at >= 0; at = lower.indexOf(needle, at + needle.length())) {
                    snippets.put(text.substring(Math.max(0, at - AROUND), Math.min(text.length(), at + needle.length() + AROUND)));
                }
            }
            if (snippets.length() > 0) {
                String name = file.getName();
                int page;
                try {
                    page = Integer.parseInt(name.substring(0, name.lastIndexOf('.')));
                } catch (NumberFormatException e) {
                    continue;
                }
                pages.put(page, new JSONObject().put("file", name).put("texts", snippets));
            }
        }
        return pages.isEmpty() ? "" : new JSONArray(pages.values()).toString();
    }
}
