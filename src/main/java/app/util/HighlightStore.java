/*
 * Converts AnnotationStyle lists to and from a JSON array of objects keyed by single characters,
 * and saves that text to a file through FileUtils. fromJson reads the file whose path it is given,
 * so saveHighlights and fromJson form a write/read round trip over the same keys, with missing
 * keys filled by defaults on reading.
 */
package app.util;

import app.note.StringUtils;

import java.util.ArrayList;
import java.util.List;

import app.reader.AnnotationStyle;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class HighlightStore {
    public static String toJson(List<AnnotationStyle> styleArray) {
        // An empty list serialises as "[]"; if building the array throws, "" is returned instead.
        if (CollectionUtil.isEmpty(styleArray)) {
            return "[]";
        }
        try {
            JSONArray jarray = new JSONArray();

            for (AnnotationStyle style : styleArray) {
                JSONObject jobj = new JSONObject();
                jobj.put("4", style.getLineWidth());
                jobj.put("5", style.getColor());
                // Label and name are written only when non-empty, and on reading a missing key
                // comes back as null from optString.
                if (!StringUtils.isEmpty(style.getLabel())) {
                    jobj.put("6", style.getLabel());
                }
                if (!StringUtils.isEmpty(style.getName())) {
                    jobj.put("7", style.getName());
                }
                // A zero offset is replaced by the current time in milliseconds, so offset is
                // never stored as zero.
                jobj.put("8", style.getOffset() == 0 ? System.currentTimeMillis() : style.getOffset());
                jobj.put("A", style.getAlpha());
                jobj.put("B", style.getTimestamp());
                jobj.put("C", style.getDuration());

                jarray.put(jobj);
            }

            return jarray.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    public static List<AnnotationStyle> fromJson(String jsonFile) {
        // The argument is a file path; a missing, unreadable or blank file gives an empty list.
        String json = FileUtils.readText(jsonFile);
        if (StringUtils.isBlank(json)) {
            return new ArrayList<>();
        }
        try {
            JSONArray jarray = new JSONArray (json);
            List<AnnotationStyle> styleArray = new ArrayList<>();
            AnnotationStyle style;
            for (int i = 0; i < jarray.length(); i++) {
                style = new AnnotationStyle();
                JSONObject jobj = jarray.getJSONObject(i);
                style.setLineWidth(JsonOptUtils.optIntOr(jobj, "4", 0));
                style.setColor(JsonOptUtils.optIntOr(jobj, "5", 0));
                style.setLabel(JsonOptUtils.optString(jobj, "6"));
                style.setName(JsonOptUtils.optString(jobj, "7"));
                style.setOffset(JsonOptUtils.optLongOr(jobj, "8", 0));
                style.setAlpha(JsonOptUtils.optIntOr(jobj, "A", 0));
                // Missing "B" or "C" keys default to the current time, not zero.
                style.setTimestamp(JsonOptUtils.optTimestamp(jobj, "B"));
                style.setDuration(JsonOptUtils.optTimestamp(jobj, "C"));
                styleArray.add(style);
            }

            return styleArray;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    public static void saveHighlights(String fileName, List<AnnotationStyle> styleArray) {
        String json = toJson(styleArray);
        if (json != null) {
            FileUtils.writeFileByPath(fileName, json);
        }
    }
}
