package config;

import app.note.FileUtils;
import app.note.StringUtils;
import app.storage.AppPaths;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The imported fonts, kept as a JSON list of {name, path} in AppPaths.getTypefaceSettingFile().
 * getTypefaces returns the live list, so screens holding it see later adds and removes.
 */
public class TypefaceRepository {
    private static TypefaceRepository instance;
    private final List<TypefaceItem> typefaces = new ArrayList<>();

    /** Loads the list once at start-up. */
    public static void init() {
        getInstance();
    }

    public static synchronized TypefaceRepository getInstance() {
        if (instance == null) {
            instance = new TypefaceRepository();
            instance.load();
        }
        return instance;
    }

    private void load() {
        String json = FileUtils.readText(AppPaths.getTypefaceSettingFile());
        if (StringUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String name = object.optString("name", null);
                String path = object.optString("path", null);
                // An entry without a name or a path is skipped, so the entries after it still load.
                if (name != null && path != null) {
                    typefaces.add(new TypefaceItem(name, path));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void save() {
        JSONArray array = new JSONArray();
        try {
            for (TypefaceItem item : typefaces) {
                array.put(new JSONObject().put("name", item.getName()).put("path", item.getPath()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FileUtils.writeText(AppPaths.getTypefaceSettingFile(), array.toString());
    }

    public List<TypefaceItem> getTypefaces() {
        return typefaces;
    }

    public synchronized void add(TypefaceItem item) {
        typefaces.add(item);
        save();
    }

    public synchronized void remove(TypefaceItem item) {
        typefaces.remove(item);
        save();
    }
}
