/*
 * Stores a document's handwritten and markup notes as one JSON file in its storage directory, and
 * each page's layout as a binary file of little-endian ints. Notes are loaded lazily, once, into
 * the document state's extras map, which getNotes and saveNotes share under the class lock; each
 * save rewrites the whole file from that map. loadLayout decodes a page's layout, in either of two
 * formats, into block groups and text regions and attaches that page's notes. The snap helpers
 * then use those block groups to move a y coordinate to a group edge.
 */
package app.util;

import app.note.StringUtils;

import android.graphics.Rect;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.pdf.layout.BlockGroup;
import app.pdf.layout.DocumentState;
import app.pdf.layout.LayoutBlock;
import app.pdf.layout.PageLayout;
import app.pdf.layout.TextRegion;
import com.lanviza.xbreader.widget.note.NoteStroke;
import zaltevio.NoteInfo;
import zaltevio.NoteLayer;
import zaltevio.StrikeNote;
import zaltevio.TimedPoint;
import zaltevio.UnderlineNote;

/**
 * Declared abstract and holding only static members, so it is used through the class and never
 * instantiated.
 */
public abstract class NoteStore {

    /**
     * The note file path is the storage directory string with this name appended directly; no
     * separator is inserted between them.
     */
    private static final String NOTE_FILE_NAME = "note.data";

    // Moves y to the bottom of the block group spanning it, unless that bottom reaches the limit.
    public static int snapToGroupBottom(int y, PageLayout pageLayout, int limit) {
        // With no block groups there is nothing to snap to, so y comes back unchanged.
        if (CollectionUtil.isEmpty(pageLayout.getRects())) {
            return y;
        }
        // Picks the first group in list order whose bounds contain y, inclusive at both edges;
        // groups with no blocks are skipped. Example: bounds top 100, bottom 200 and y 200 matches
        // that group.
        int index = -1;
        for (int i = 0; i < pageLayout.getRects().size(); i++) {
            BlockGroup blockGroup = (BlockGroup) pageLayout.getRects().get(i);
            if (!CollectionUtil.isEmpty(blockGroup.getBlocks())) {
                Rect rect = blockGroup.getBounds();
                if (rect.top <= y && rect.bottom >= y) {
                    index = i;
                    break;
                }
            }
        }
        if (index >= 0) {
            BlockGroup blockGroup = (BlockGroup) pageLayout.getRects().get(index);
            if (CollectionUtil.isNotEmpty(blockGroup.getBlocks())) {
                int bottom = blockGroup.getBounds().bottom;
                // Example: y 150 in a group with bottom 200 returns 200 when the limit is 300, but
                // returns 150 when the limit is 200, since the bottom reaches it.
                if (bottom >= limit) {
                    return y;
                }
                return bottom;
            }
        }
        return y;
    }

    // Moves y to the top of the block group spanning it, unless that top does not exceed the limit.
    public static int snapToGroupTop(int y, PageLayout pageLayout, int limit) {
        // With no block groups there is nothing to snap to, so y comes back unchanged.
        if (CollectionUtil.isEmpty(pageLayout.getRects())) {
            return y;
        }
        // Uses the same first-match, inclusive containment search as snapToGroupBottom.
        int index = -1;
        for (int i = 0; i < pageLayout.getRects().size(); i++) {
            BlockGroup blockGroup = (BlockGroup) pageLayout.getRects().get(i);
            if (!CollectionUtil.isEmpty(blockGroup.getBlocks())) {
                Rect rect = blockGroup.getBounds();
                if (rect.top <= y && rect.bottom >= y) {
                    index = i;
                    break;
                }
            }
        }
        if (index >= 0) {
            BlockGroup blockGroup = (BlockGroup) pageLayout.getRects().get(index);
            if (CollectionUtil.isNotEmpty(blockGroup.getBlocks())) {
                int top = blockGroup.getBounds().top;
                // Example: y 150 in a group with top 100 returns 100 when the limit is 50, but
                // returns 150 when the limit is 100, since the top does not exceed it.
                if (top <= limit) {
                    return y;
                }
                return top;
            }
        }
        return y;
    }

    /**
     * JSON: page number string mapped to an array of notes. Note keys: "0" start, "1" end, "2"
     * layers, "3" zoom percent, "5" timestamp. A blank or missing file gives an empty map.
     */
    public static Map loadAllNotes(DocumentState documentState) {
        // Keyed by page number; this map becomes the shared cache once getNotes or saveNotes
        // stores it in the document state.
        Map<Integer, List<NoteInfo>> notes2 = new ConcurrentHashMap<>();
        final String noteFilename = documentState.getStorageDir() + NOTE_FILE_NAME;
        String content = FileUtils.readText(noteFilename);
        if (StringUtils.isBlank(content)) {
            return notes2;
        }

        try {
            JSONObject jsonObject1 = new JSONObject(content);
            Iterator<String> iterator1 = jsonObject1.keys();
            while (iterator1.hasNext()) {
                String key = iterator1.next();
                // A key that is not a decimal integer throws NumberFormatException, which the
                // JSONException handler below does not catch.
                int page = Integer.parseInt(key);
                List<NoteInfo> notes1 = new ArrayList<>();
                JSONArray json0 = jsonObject1.getJSONArray(key);
                for (int i = 0; i < json0.length(); i++) {
                    JSONObject jsonObject = json0.getJSONObject(i);
                    NoteInfo noteInfo = new NoteInfo();
                    // Keys "0" and "1", described as start and end, are stored as the note's
                    // anchor x and y.
                    int begin = JsonOptUtils.optInt(jsonObject, "0");
                    noteInfo.setAnchorX(begin);
                    int end = JsonOptUtils.optInt(jsonObject, "1");
                    noteInfo.setAnchorY(end);
                    // The zoom percent defaults to 100 and the timestamp to 0 when absent; a timestamp of 0
                    // is replaced with the current time on the next save.
                    int zoomPercent = JsonOptUtils.optIntOr(jsonObject, "3", 100);
                    noteInfo.setZoomPercent(zoomPercent);

                    long timestamp = JsonOptUtils.optLongOr(jsonObject, "5", 0L);
                    noteInfo.setTimestamp(timestamp);

                    // getJSONArray throws when "2" is missing, and that ends the whole load
                    // through the handler below.
                    JSONArray json1 = jsonObject.getJSONArray("2");
                    List<NoteLayer> chkItems = new ArrayList<>();
                    for (int i1 = 0; i1 < json1.length(); i1++) {
                        JSONObject jsonObject2 = json1.getJSONObject(i1);
                        int type = JsonOptUtils.optInt(jsonObject2, "0");
                        NoteLayer layer;
                        // Type 0 gives a strike layer and type 1 an underline layer, which carry
                        // nothing else; any other type is read as a stroke layer with a stroke
                        // array under "1".
                        if (type == 0) {
                            layer = new StrikeNote();
                        } else if (type == 1) {
                            layer = new UnderlineNote();
                        } else {
                            layer = new NoteLayer();
                            List<NoteStroke> strokes = new ArrayList<>();
                            JSONArray json2 = jsonObject2.getJSONArray("1");
                            for (int i2 = 0; i2 < json2.length(); i2++) {
                                JSONObject jsonObject3 = json2.getJSONObject(i2);
                                int color = JsonOptUtils.optInt(jsonObject3, "0");
                                int layer1 = JsonOptUtils.optInt(jsonObject3, "1");
                                int penStyle = JsonOptUtils.optInt(jsonObject3, "2");

                                // Keys "3" and "4" are applied as the stroke's base width and
                                // width range.
                                final float maxStrikeWidth = JsonOptUtils.optFloat(jsonObject3, "3");
                                final float minStrikeWidth = JsonOptUtils.optFloat(jsonObject3, "4");
                                List<TimedPoint> points = new ArrayList<>();
                                JSONArray jsonArray0 = jsonObject3.getJSONArray("5");
                                for (int i0 = 0; i0 < jsonArray0.length(); i0++) {
                                    JSONObject jsonObject0 = jsonArray0.getJSONObject(i0);
                                    // Point keys are "1" for x, "2" for y and "0" for the
                                    // timestamp, matching what saveNotes writes.
                                    final float x = JsonOptUtils.optFloat(jsonObject0, "1");
                                    final float y = JsonOptUtils.optFloat(jsonObject0, "2");
                                    final TimedPoint pt = new TimedPoint(x, y);
                                    long time = JsonOptUtils.optTimestamp(jsonObject0, "0");
                                    pt.setTimestamp(time);
                                    points.add(pt);
                                }
                                NoteStroke.Builder builder = new NoteStroke.Builder();
                                builder.setColor(color)
                                        .setPoints(points)
                                        .setBaseWidth(maxStrikeWidth)
                                        .setWidthRange(minStrikeWidth)
                                        .setLayer(layer1)
                                        .setPenType(penStyle);

                                strokes.add(builder.build());
                            }
                            layer.setNotes(strokes);
                            final int lineWidth = JsonOptUtils.optInt(jsonObject2, "3");
                            layer.setLineWidth(lineWidth);
                            // A stroke layer's zoom is not stored per layer; it takes the zoom of
                            // the note that holds it.
                            layer.setZoomPercent(zoomPercent);
                        }
                        chkItems.add(layer);
                    }
                    noteInfo.setItems(chkItems);

                    // The page index comes from the JSON key, so each note knows its page after
                    // loading.
                    noteInfo.setPageIndex(page);
                    notes1.add(noteInfo);
                }
                notes2.put(page, notes1);
            }
        } catch (JSONException e) {
            // Any malformed structure aborts the load as an unchecked exception; no partial map is
            // returned.
            throw new RuntimeException(e);
        }
        return notes2;
    }

    /**
     * Synchronized on the class, as saveNotes is, so the lazy load and map updates do not
     * interleave between the two.
     */
    public static synchronized List<NoteInfo> getNotes(DocumentState documentState, int page) {
        Map bookNotes = documentState.getExtras();
        // The first call reads the file and caches the map in the document state; later calls
        // reuse that same map.
        if (bookNotes == null) {
            bookNotes = loadAllNotes(documentState);
            documentState.setExtras(bookNotes);
        }
        // A page with no entry gets a fresh empty list that is not put into the map, so changes to
        // it are kept only once passed to saveNotes.
        List notes = (List) bookNotes.getOrDefault(page, new ArrayList());
        return notes;
    }

    public static synchronized void saveNotes(DocumentState documentState, List<NoteInfo> notes, int page) {
        // Loads the cache first when absent, so a save before any read still keeps other pages'
        // notes in the rewritten file.
        Map bookNotes = documentState.getExtras();
        if (bookNotes == null) {
            bookNotes = loadAllNotes(documentState);
            documentState.setExtras(bookNotes);
        }
        // The map is updated before writing, so the in-memory notes hold the new list even if the
        // file write fails.
        bookNotes.put(page, notes);
        final String noteFilename = documentState.getStorageDir() + NOTE_FILE_NAME;
        // The file is deleted only when this page's list is empty and the map holds no other page.
        // Example: map {3: []} deletes it; map {3: [], 5: [note]} writes both, with page 3 as an
        // empty array.
        if (CollectionUtil.isEmpty(notes) && bookNotes.size() == 1) {
            FileUtils.deleteFile(noteFilename);
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject();

            Iterator iterator = bookNotes.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                List<NoteInfo> notes1 = (List<NoteInfo>) entry.getValue();
                JSONArray jsonArray0 = new JSONArray();
                for (NoteInfo note : notes1) {
                    JSONObject json0 = new JSONObject();
                    // Anchor x and y go under "0" and "1", the keys loadAllNotes reads them from.
                    json0.put("0", note.getAnchorX());
                    json0.put("1", note.getAnchorY());

                    JSONArray jsonArray1 = new JSONArray();
                    List<NoteLayer> items = note.getItems();
                    for (NoteLayer item : items) {
                        JSONObject json1 = new JSONObject();
                        // Type tags are written as the strings "0", "1" and "2"; loadAllNotes
                        // builds a stroke layer for any type other than 0 and 1.
                        if (item instanceof StrikeNote) {
                            json1.put("0", "0");
                        } else if (item instanceof UnderlineNote) {
                            json1.put("0", "1");
                        } else {
                            json1.put("0", "2");
                            JSONArray jsonArray2 = new JSONArray();
                            List<NoteStroke> strokes = item.getNotes();
                            for (NoteStroke chkNote : strokes) {
                                JSONObject json2 = new JSONObject();
                                int color = chkNote.getColor();
                                int layer = chkNote.getLayer();
                                json2.put("0", color);
                                json2.put("1", layer);
                                int penType = chkNote.getPenType();
                                json2.put("2", penType);
                                float maxStrikeWidth = chkNote.getBaseWidth();
                                json2.put("3", maxStrikeWidth);
                                float minStrikeWidth = chkNote.getWidthRange();
                                json2.put("4", minStrikeWidth);

                                JSONArray pointArray = new JSONArray();
                                for (TimedPoint pT : chkNote.getPoints()) {
                                    JSONObject pointJson = new JSONObject();
                                    pointJson.put("0", pT.getTimestamp());
                                    pointJson.put("1", pT.x);
                                    pointJson.put("2", pT.y);
                                    pointArray.put(pointJson);
                                }
                                json2.put("5", pointArray);
                                jsonArray2.put(json2);
                            }
                            json1.put("1", jsonArray2);
                            // Line width is written for stroke layers only; strike and underline
                            // layers store just their type.
                            json1.put("3", item.getLineWidth());
                        }
                        jsonArray1.put(json1);
                    }
                    json0.put("2", jsonArray1);

                    int zoomPercent = note.getZoomPercent();
                    json0.put("3", zoomPercent);
                    // A note without a timestamp is stamped with the current time here, and the
                    // in-memory note keeps it, so later saves write the same value.
                    if (note.getTimestamp() == 0) {
                        note.setTimestamp(System.currentTimeMillis());
                    }
                    json0.put("5", note.getTimestamp());
                    jsonArray0.put(json0);
                }
                // Map keys must be Integer, since each one is cast before becoming the JSON key.
                jsonObject.put(((Integer) entry.getKey()).toString(), jsonArray0);
            }
            String content = jsonObject.toString();
            if (StringUtils.isNotBlank(content)) {
                FileUtils.writeFileByPath(noteFilename, content);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes each int as four little-endian bytes through intToBytes, so the file is four times
     * the array length; a 3-int layout gives 12 bytes.
     */
    public static void saveLayout(DocumentState documentState, int pageIndex, int[] layout, boolean reflow) {
        String layoutFilename = BookUtils.getPageDataPath(documentState, pageIndex, reflow);
        byte[] bytes = new byte[layout.length * 4];
        byte[] intBytes;
        for (int i = 0; i < layout.length; i++) {
            intBytes = intToBytes(layout[i]);
            System.arraycopy(intBytes, 0, bytes, i * 4, 4);
        }

        // Try-with-resources closes the stream; failures to open or write are printed, not thrown.
        try (FileOutputStream fos = new FileOutputStream(layoutFilename)) {
            fos.write(bytes);
            fos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static PageLayout loadLayout(DocumentState documentState, int pageIndex, boolean reflow) {
        String layoutFilename = BookUtils.getPageDataPath(documentState, pageIndex, reflow);
        if (FileUtils.isFile(layoutFilename)) {
            int[] layout = null;
            try (FileInputStream fis = new FileInputStream(layoutFilename)) {
                // The available byte count is taken as the file size, and the file is read with a
                // single read call.
                int available = fis.available();
                byte[] bytes = new byte[available];
                fis.read(bytes);
                // Bytes past the last multiple of four are ignored; a 10-byte file gives two ints.
                int layoutLength = available / 4;
                layout = new int[layoutLength];
                for (int i = 0; i < layoutLength; i++) {
                    byte[] srcBytes = new byte[4];
                    System.arraycopy(bytes, i * 4, srcBytes, 0, srcBytes.length);
                    int value = bytesToInt(srcBytes);
                    layout[i] = value;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The array stays null only when opening or reading threw.
            if (layout == null) {
                return null;
            }
            PageLayout pageLayout;
            // A leading 10000000 marks the full layout format.
            if (layout[0] == 10000000) {
                pageLayout = parseFullLayout(layout);
            } else {
                pageLayout = parseCompactLayout(layout);
            }
            // May trigger the lazy load of the whole note file for this document.
            List<NoteInfo> notes = getNotes(documentState, pageIndex);
            pageLayout.setNotes(notes);
            return pageLayout;
        } else {
            // Without a layout file the page gets empty rect and text lists and no notes; its
            // width and height are left unset.
            PageLayout pageLayout = new PageLayout();
            pageLayout.setRects(new ArrayList<>());
            pageLayout.setTexts(new ArrayList<>());
            return pageLayout;
        }
    }

    /**
     * Reads index 2 and 3 as width and height and index 4 as the group count; index 1 is never
     * read. A cursor walks the rest of the array, so it must hold exactly the counts it declares.
     */
    public static PageLayout parseFullLayout(int[] layout) {
        PageLayout pageLayout = new PageLayout();
        pageLayout.setPageWidth(layout[2]);
        pageLayout.setPageHeight(layout[3]);
        int index = 4;
        int length = layout[index++];
        List<BlockGroup> pageRects = new ArrayList<>();
        for (int i22 = 0; i22 < length; i22++) {
            int size = layout[index++];
            List<LayoutBlock> blocks = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                LayoutBlock layoutBlock = new LayoutBlock();
                // Each block starts with its spacing and order, then four ints for its bounds.
                int spacing = layout[index++];
                layoutBlock.setSpacing(spacing);
                int order = layout[index++];
                layoutBlock.setOrder(order);

                final Rect rect = new Rect();
                int left = layout[index++];
                rect.left = left;
                int top = layout[index++];
                rect.top = top;
                int right = layout[index++];
                // The third and fourth ints are width and height, added to left and top. Example:
                // 10, 20, 30, 40 gives left 10, top 20, right 40, bottom 60.
                rect.right = left + right;
                int bottom = layout[index++];
                rect.bottom = top + bottom;
                layoutBlock.setBounds(rect);
                int priority = layoutBlock.getSpacing();
                // Blocks of this kind carry a second rect, all others a label.
                if (priority == layoutBlock.contentRectSpacing) {
                    final Rect rect0 = new Rect();
                    left = layout[index++];
                    rect0.left = left;
                    top = layout[index++];
                    rect0.top = top;
                    right = layout[index++];
                    rect0.right = left + right;
                    bottom = layout[index++];
                    rect0.bottom = top + bottom;
                    layoutBlock.setContentRect(rect0);
                } else {
                    // The label is length-prefixed, with one int per character.
                    int len = layout[index++];
                    char[] labels = new char[len];
                    for (int j = 0; j < len; j++) {
                        // Each int is narrowed to a char, keeping its low 16 bits.
                        char ch1 = (char) layout[index++];
                        labels[j] = ch1;
                    }
                    String label = new String(labels);
                    layoutBlock.setLabel(label);
                }
                blocks.add(layoutBlock);
            }

            BlockGroup blockGroup = new BlockGroup(blocks);
            pageRects.add(blockGroup);
        }
        pageLayout.setRects(pageRects);

        // After the groups comes the text region count; each region holds its index, a rect count
        // and four ints per rect.
        int length2 = layout[index++];
        List<TextRegion> pageTexts = new ArrayList<>();
        for (int i = 0; i < length2; i++) {
            int end = layout[index++];
            TextRegion textRegion = new TextRegion();
            textRegion.setIndex(end);
            int size = layout[index++];
            List<Rect> rects = new ArrayList<>();
            for (int i2 = 0; i2 < size; i2++) {
                final Rect rect = new Rect();
                int left = layout[index++];
                rect.left = left;
                int top = layout[index++];
                rect.top = top;
                int right = layout[index++];
                rect.right = left + right;
                int bottom = layout[index++];
                rect.bottom = top + bottom;
                rects.add(rect);
            }
            textRegion.setRects(rects);
            pageTexts.add(textRegion);
        }
        pageLayout.setTexts(pageTexts);

        return pageLayout;
    }

    /**
     * Layout: width, height, text section length in ints, the text regions, then the block section
     * length in ints and the block groups.
     */
    public static PageLayout parseCompactLayout(int[] layout) {
        PageLayout pageLayout = new PageLayout();
        if (layout == null || layout.length < 2) {
            return pageLayout;
        }
        pageLayout.setPageWidth(layout[0]);
        pageLayout.setPageHeight(layout[1]);
        int length = layout[2];
        // A zero-length text section returns early with texts and rects unset, and the block
        // section is not read either.
        if (length == 0) {
            return pageLayout;
        }
        int index = 3;
        // k is the index just past the text section. Example: length 6 with one region of one rect
        // gives k 9; that region uses index, size and four rect ints, six ints, so the cursor
        // stops at 9.
        int k = length + 3;
        List<TextRegion> pageTexts = new ArrayList<>();
        pageLayout.setTexts(pageTexts);
        // A do-while runs at least once, which the zero-length check above makes valid.
        do {
            int i = layout[index++];
            int size = layout[index++];
            TextRegion textRegion = new TextRegion();
            textRegion.setIndex(i);
            List<Rect> rects = new ArrayList<>();
            for (int i2 = 0; i2 < size; i2++) {
                final Rect rect = new Rect();
                int left = layout[index++];
                rect.left = left;
                int top = layout[index++];
                rect.top = top;
                int right = layout[index++];
                rect.right = left + right;
                int bottom = layout[index++];
                rect.bottom = top + bottom;
                rects.add(rect);
            }
            textRegion.setRects(rects);
            pageTexts.add(textRegion);
        } while (index < k);
        // The int after the text section gives the block section length, also counted in ints.
        length = layout[index++];
        if (length == 0) {
            return pageLayout;
        }
        k = index + length;
        List<BlockGroup> pageRects = new ArrayList<>();
        pageLayout.setRects(pageRects);
        do {
            int size = layout[index++];
            List<LayoutBlock> rects = new ArrayList<>();
            // Each block takes eight ints, its bounds then its content rect, both as left, top,
            // width and height; it gets no spacing, order or label.
            for (int i = 0; i < size; i++) {
                final Rect rect = new Rect();
                int left = layout[index++];
                rect.left = left;
                int top = layout[index++];
                rect.top = top;
                int right = layout[index++];
                rect.right = left + right;
                int bottom = layout[index++];
                rect.bottom = top + bottom;

                final Rect rect0 = new Rect();
                left = layout[index++];
                rect0.left = left;
                top = layout[index++];
                rect0.top = top;
                right = layout[index++];
                rect0.right = left + right;
                bottom = layout[index++];
                rect0.bottom = top + bottom;

                LayoutBlock layoutBlock = new LayoutBlock(rect, rect0);
                rects.add(layoutBlock);
            }

            BlockGroup blockGroup = new BlockGroup(rects);
            pageRects.add(blockGroup);
        } while (index < k);
        return pageLayout;
    }

    /**
     * Little-endian: src[0] is the lowest byte. Masking with 0xFF stops sign extension, so {0x01,
     * 0, 0, 0} gives 1 and four 0xFF bytes give -1.
     */
    public static int bytesToInt(byte[] src) {
        int value;
        value = (src[0] & 0xFF)
                | ((src[1] & 0xFF) << 8)
                | ((src[2] & 0xFF) << 16)
                | ((src[3] & 0xFF) << 24);
        return value;
    }

    /**
     * Inverse of bytesToInt: 258 (0x102) becomes {0x02, 0x01, 0x00, 0x00}.
     */
    public static byte[] intToBytes(int value) {
        byte[] src = new byte[4];
        src[3] = (byte) (value >> 24);
        src[2] = (byte) (value >> 16);
        src[1] = (byte) (value >> 8);
        src[0] = (byte) value;
        return src;
    }
}
