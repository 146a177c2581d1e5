/*
 * Saves and loads lists of Annotation as a JSON array of objects keyed by short codes. toJson and
 * fromJson share the keys "4" through "C", and save writes toJson output to a path through
 * FileUtils.writeText. Loading fills missing fields with defaults. A missing, blank or malformed
 * file loads as an empty list.
 */
package app.note;

import app.util.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.render.Annotation;

public abstract class RecordStore {
    public static String toJson(List<Annotation> list) {
        if (CollectionUtil.isEmpty(list)) {
            // An empty list is written as "[]" without building any JSON.
            return "[]";
        }
        try {
            JSONArray jsonArray = new JSONArray();
            for (Annotation annotation : list) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("4", annotation.getType());
                jsonObject.put("5", annotation.getColor());
                // A blank note or text is omitted, and fromJson then reads it back as null.
                if (StringUtils.isNotBlank(annotation.getNote())) {
                    jsonObject.put("6", annotation.getNote());
                }
                if (StringUtils.isNotBlank(annotation.getText())) {
                    jsonObject.put("7", annotation.getText());
                }
                // A sync time of 0 is stamped with the current time at serialization.
                jsonObject.put("8", annotation.getSyncTime() == 0 ? System.currentTimeMillis() : annotation.getSyncTime());
                jsonObject.put("A", annotation.getOpacity());
                jsonObject.put("B", annotation.getCreatedTime());
                jsonObject.put("C", annotation.getModifiedTime());
                jsonArray.put(jsonObject);
            }
            return jsonArray.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the result is "", which save still writes because it is not null.
            return "";
        }
    }

    public static List<Annotation> fromJson(String path) {
        String readText = FileUtils.readText(path);
        if (StringUtils.isBlank(readText)) {
            return new ArrayList<>();
        }
        try {
            JSONArray jsonArray = new JSONArray(readText);
            List<Annotation> arrayList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                Annotation annotation = new Annotation();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                annotation.setType(JsonUtils.getIntOrDefault(jsonObject, "4", 0));
                annotation.setColor(JsonUtils.getIntOrDefault(jsonObject, "5", 0));
                annotation.setNote(JsonUtils.getString(jsonObject, "6"));
                annotation.setText(JsonUtils.getString(jsonObject, "7"));
                // A missing "8" loads as 0, which the next toJson replaces with the current time.
                annotation.setSyncTime(JsonUtils.getLongOrDefault(jsonObject, "8", 0L));
                annotation.setOpacity(JsonUtils.getIntOrDefault(jsonObject, "A", 0));
                // A missing "B" or "C" loads as the time of loading, not 0.
                annotation.setCreatedTime(JsonUtils.getLongOrNow(jsonObject, "B"));
                annotation.setModifiedTime(JsonUtils.getLongOrNow(jsonObject, "C"));
                arrayList.add(annotation);
            }
            return arrayList;
        } catch (JSONException e) {
            e.printStackTrace();
            // One malformed element discards the whole list, not just that entry.
            return new ArrayList<>();
        }
    }

    public static void save(String path, List<Annotation> list) {
        String json = toJson(list);
        if (json != null) {
            FileUtils.writeText(path, json);
        }
    }
}
