/*
 * Saves and restores a book page's annotation data as a JSON file named after the page number in
 * the book's PDF directory. encodePageInfo turns a PageData into JSON holding comma-joined rect
 * and point strings, a page type and arrays of text boxes, and decodePageInfo parses that file
 * back. savePageInfo writes the encoding or deletes the file when nothing beyond the default type
 * remains, and loadPageInfoJson returns the raw text. Every method that touches the file builds
 * its path the same way, so that rule must stay identical across them.
 */
package app.util;

import app.note.StringUtils;

import android.graphics.Point;
import android.graphics.Rect;

import com.lanviza.xbreader.pdf.pageadjust.PdfText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.page.AnnotatedPoint;
import app.pdf.core.BookData;
import app.storage.AppPaths;
import app.page.PageData;

public abstract class PageInfoCodec {
    public static String encodePageInfo(PageData pageData) {
        List<Rect> rects = pageData.getRects();
        List<AnnotatedPoint> points = pageData.getAnnotatedPoints();

        List<String> strRects = new ArrayList<>();
        if (CollectionUtil.isNotEmpty(rects)) {
            for (Rect r : rects) {
                // Each rect becomes left_top_width_height: Rect(10,20,110,70) gives
                // "10_20_100_50", and decodePageInfo adds width and height back to get right and
                // bottom.
                strRects.add(r.left + "_" + r.top + "_" + r.width() + "_" + r.height());
            }
        }
        // Entries are joined with commas and their fields with underscores, matching the decoder's
        // split on "," and then "_".
        String strRect = StringUtils.join(strRects, ",");

        List<String> strPoints = new ArrayList<>();
        if (CollectionUtil.isNotEmpty(points)) {
            for (AnnotatedPoint point : points) {
                // A guide is stored as "x_y_type_length", using the same separators as rects.
                strPoints.add(point.getPoint().x + "_" + point.getPoint().y + "_" + point.getType() + "_" + point.getLength());
            }
        }
        String strPoint = StringUtils.join(strPoints, ",");

        List<Rect> chooseRects = pageData.getSelectionRects();
        List<String> strChooseRects = new ArrayList<>();
        if (CollectionUtil.isNotEmpty(chooseRects)) {
            for (Rect r : chooseRects) {
                // Selection rects use the same left_top_width_height form and go under key "3".
                strChooseRects.add(r.left + "_" + r.top + "_" + r.width() + "_" + r.height());
            }
        }
        String strChooseRect =  StringUtils.join(strChooseRects, ",");

        JSONObject jsonObject = new JSONObject();
        try {
            // Keys "1" to "3" are written only when their string is non-blank, so an absent key on
            // reading means no entries of that kind.
            if (StringUtils.isNotBlank(strRect)) {
                jsonObject.put("1", strRect);
            }
            if (StringUtils.isNotBlank(strPoint)) {
                jsonObject.put("2", strPoint);
            }
            if (StringUtils.isNotBlank(strChooseRect)) {
                jsonObject.put("3", strChooseRect);
            }
            // The page type is always written, even when it is the only field.
            jsonObject.put("4", pageData.getType());

            // Keys "5" and "6" hold PDF and OCR text boxes in the same x, y, w, h, t shape and are
            // likewise omitted when empty.
            if (CollectionUtil.isNotEmpty(pageData.getPdfTexts())) {
                JSONArray textArray = new JSONArray();
                for (PdfText pdfText : pageData.getPdfTexts()) {
                    JSONObject textJson = new JSONObject();
                    textJson.put("x", pdfText.x);
                    textJson.put("y", pdfText.y);
                    textJson.put("w", pdfText.width);
                    textJson.put("h", pdfText.height);
                    textJson.put("t", pdfText.text);
                    textArray.put(textJson);
                }
                jsonObject.put("5", textArray);
            }

            if (CollectionUtil.isNotEmpty(pageData.getOcrTexts())) {
                JSONArray ocrArray = new JSONArray();
                for (PdfText ocrText : pageData.getOcrTexts()) {
                    JSONObject textJson = new JSONObject();
                    textJson.put("x", ocrText.x);
                    textJson.put("y", ocrText.y);
                    textJson.put("w", ocrText.width);
                    textJson.put("h", ocrText.height);
                    textJson.put("t", ocrText.text);
                    ocrArray.put(textJson);
                }
                jsonObject.put("6", ocrArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    public static PageData decodePageInfo(BookData docInfo, int pageNum) {
        PageData pageData = null;

        // The path is the book's PDF subdirectory plus the page number and ".p", so page 3 gives
        // "3.p" in that directory.
        String pageInfoFile = AppPaths.getPdfSubDir(docInfo.getBookKey()) + pageNum + ".p";
        // A missing file or blank content returns null, whereas content that fails to parse still
        // yields a non-null PageData built from whatever keys were read before the failure.
        if (FileUtils.isFile(pageInfoFile)) {
            String pageInfo = FileUtils.readText(pageInfoFile);
            if (StringUtils.isNotBlank(pageInfo)) {
                pageData = new PageData();
                String pageMarkedRect = "";
                String pageMarkedPoint = "";
                String pageChooseRect = "";
                int pageType = 0;
                try {
                    JSONObject jsonObject = new JSONObject(pageInfo);
                    String key = "1";
                    if (jsonObject.has(key)) {
                        pageMarkedRect = jsonObject.getString(key);
                    }
                    key = "2";
                    if (jsonObject.has(key)) {
                        pageMarkedPoint = jsonObject.getString(key);
                    }
                    key = "3";
                    if (jsonObject.has(key)) {
                        pageChooseRect = jsonObject.getString(key);
                    }
                    key = "4";
                    if (jsonObject.has(key)) {
                        pageType = jsonObject.getInt(key);
                        // The type is set only when key "4" is present. Otherwise PageData keeps
                        // its own default.
                        pageData.setType(pageType);
                    }
                    key = "5";
                    if (jsonObject.has(key)) {
                        List<PdfText> pdfTexts = new ArrayList<>();
                        JSONArray textsObj = jsonObject.getJSONArray(key);
                        for (int i = 0; i < textsObj.length(); i++) {
                            JSONObject textJson = textsObj.getJSONObject(i);
                            PdfText pdfText = new PdfText();
                            // Each text box needs all of x, y, t, h and w; a missing field throws,
                            // drops the boxes read so far for that key, and skips key "6".
                            pdfText.x = textJson.getInt("x");
                            pdfText.y = textJson.getInt("y");
                            pdfText.text = textJson.getString("t");
                            pdfText.height = textJson.getInt("h");
                            pdfText.width = textJson.getInt("w");
                            pdfTexts.add(pdfText);
                        }
                        pageData.setPdfTexts(pdfTexts);
                    }

                    key = "6";
                    if (jsonObject.has(key)) {
                        List<PdfText> ocrTexts = new ArrayList<>();
                        JSONArray textsObj = jsonObject.getJSONArray(key);
                        for (int i = 0; i < textsObj.length(); i++) {
                            JSONObject textJson = textsObj.getJSONObject(i);
                            PdfText pdfText = new PdfText();
                            pdfText.x = textJson.getInt("x");
                            pdfText.y = textJson.getInt("y");
                            pdfText.text = textJson.getString("t");
                            pdfText.height = textJson.getInt("h");
                            pdfText.width = textJson.getInt("w");
                            ocrTexts.add(pdfText);
                        }
                        pageData.setOcrTexts(ocrTexts);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Rect and point parsing sits outside the try, so a non-numeric field or an entry
                // with fewer than four parts throws NumberFormatException or
                // ArrayIndexOutOfBoundsException out of this method.
                List<Rect> markedRects = new ArrayList<>();
                if (StringUtils.isNotBlank(pageMarkedRect)) {
                    String[] r = pageMarkedRect.split(",");
                    for (String rr : r) {
                        String[] parts = rr.split("_");
                        Rect mr = new Rect();
                        mr.left = Integer.parseInt(parts[0]);
                        mr.top = Integer.parseInt(parts[1]);
                        // Stored sizes turn back into edges: "10_20_100_50" gives right 110 and
                        // bottom 70.
                        mr.right = mr.left + Integer.parseInt(parts[2]);
                        mr.bottom = mr.top + Integer.parseInt(parts[3]);
                        markedRects.add(mr);
                    }
                    // setRects runs only for non-blank input, so a page without key "1" keeps
                    // whatever list PageData starts with.
                    pageData.setRects(markedRects);
                }

                List<Rect> chooseRects = new ArrayList<>();
                if (StringUtils.isNotBlank(pageChooseRect)) {
                    String[] r = pageChooseRect.split(",");
                    for (String rr : r) {
                        String[] parts = rr.split("_");
                        Rect mr = new Rect();
                        mr.left = Integer.parseInt(parts[0]);
                        mr.top = Integer.parseInt(parts[1]);
                        mr.right = mr.left + Integer.parseInt(parts[2]);
                        mr.bottom = mr.top + Integer.parseInt(parts[3]);
                        chooseRects.add(mr);
                    }
                    pageData.setSelectionRects(chooseRects);
                }

                List<AnnotatedPoint> markedPoints = new ArrayList<>();
                if (StringUtils.isNotBlank(pageMarkedPoint)) {
                    String[] r = pageMarkedPoint.split(",");
                    for (String rr : r) {
                        // Points use x_y_type_length: "5_7_2_40" gives point (5,7), type 2 and
                        // length 40.
                        String[] parts = rr.split("_");
                        AnnotatedPoint point = new AnnotatedPoint();
                        Point pp = new Point();
                        pp.x = Integer.parseInt(parts[0]);
                        pp.y = Integer.parseInt(parts[1]);
                        point.setPoint(pp);
                        point.setType(Integer.parseInt(parts[2]));
                        point.setLength(Integer.parseInt(parts[3]));
                        markedPoints.add(point);
                    }
                    pageData.setAnnotatedPoints(markedPoints);
                }
            }
        }

        return pageData;
    }

    /**
     * Returns the file's text unparsed. A missing or blank file yields an object holding only the
     * default page type.
     */
    public static String loadPageInfoJson(BookData docInfo, int pageNum) {
        // Same path rule as decodePageInfo and savePageInfo.
        String pageInfoFile = AppPaths.getPdfSubDir(docInfo.getBookKey()) + pageNum + ".p";
        if (!FileUtils.isFile(pageInfoFile)) {
            JSONObject defaultJson = new JSONObject();
            try {
                defaultJson.put("4", PageData.TYPE_AUTO);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return defaultJson.toString();
        }

        // readText also returns "" when reading fails, so an unreadable file gets the same
        // default; non-blank text is returned without checking that it is valid JSON.
        String pageInfo = FileUtils.readText(pageInfoFile);

        if (StringUtils.isBlank(pageInfo)) {
            JSONObject defaultJson = new JSONObject();
            try {
                defaultJson.put("4", PageData.TYPE_AUTO);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            pageInfo = defaultJson.toString();
        }

        return pageInfo;
    }

    public static void savePageInfo(BookData docInfo, int pageNum, PageData pageData) {
        List<Rect> markedRects = pageData.getRects();
        List<AnnotatedPoint> markedPoints = pageData.getAnnotatedPoints();
        List<Rect> chooseRects = pageData.getSelectionRects();

        String pageInfoFile = AppPaths.getPdfSubDir(docInfo.getBookKey()) + pageNum + ".p";
        // The file is deleted when the rects, points, selection rects, PDF texts and OCR texts are
        // all empty and the page type is the default. Otherwise the whole page is re-encoded and
        // overwrites the file.
        if (CollectionUtil.isEmpty(markedRects)
                && CollectionUtil.isEmpty(markedPoints) && CollectionUtil.isEmpty(chooseRects)
                && CollectionUtil.isEmpty(pageData.getPdfTexts())
                && CollectionUtil.isEmpty(pageData.getOcrTexts())
                && pageData.getType() == PageData.TYPE_AUTO) {
            // The result of deleteFile is ignored, so a page that never had a file simply stays
            // without one.
            FileUtils.deleteFile(pageInfoFile);
        } else {
            String pageInfo = encodePageInfo(pageData);
            FileUtils.writeFileByPath(pageInfoFile, pageInfo);
        }
    }
}
