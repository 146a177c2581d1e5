/*
 * Keeps a book's notes for each page in a JSON file named note.data in the book's directory. The
 * parsed map from page number to note list is cached in the book's extras and built lazily by
 * parseNotes on the first saveNotes or getNotes call. saveNotes and getNotes are synchronized on
 * the class, so that cache is filled and written under one lock. The class also loads a page's
 * binary layout file of little-endian 32-bit ints in one of two formats and attaches that page's
 * notes to the result. findBlockTop and findNextLineTop then answer vertical position queries
 * against the loaded line bounds.
 */
package app.note;

import app.util.CollectionUtil;

import android.graphics.Rect;

import com.lanviza.xbreader.widget.note.NoteStroke;

import zaltevio.NoteInfo;
import zaltevio.NoteLayer;
import zaltevio.StrikeNote;
import zaltevio.TimedPoint;
import zaltevio.UnderlineNote;
import app.pdf.core.BookData;
import app.pdf.core.CharBox;
import app.pdf.core.LayoutBounds;
import app.pdf.core.PageLayout;
import app.pdf.core.TextRegion;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static members. It is declared abstract, so it is not instantiated directly.
 */
public abstract class NoteHelper {

    /**
     * Replaces one page's list in the cached map, then rewrites the whole file from every page in
     * that map, not just the given page.
     */
    public static synchronized void saveNotes(BookData book, List notes, int page) {

        Map extra = book.getExtras();
        if (extra == null) {
            extra = parseNotes(book);
            book.setExtras(extra);
        }
        // The page key stays in the map even when the list is empty. An empty page is then written
        // as an empty JSON array, unless the file is deleted below.
        extra.put(page, notes);

        // getDir() is concatenated with no separator added, so it must already end with one for
        // the file to land inside the book's directory.
        String noteFileName = book.getDir() + "note.data";
        // The file is deleted only when this page and every other cached page are empty. Example:
        // emptying page 3 while page 5 still has a note rewrites the file with "3":[] and page 5's
        // notes.
        if (CollectionUtil.isEmpty(notes)) {
            // 只有所有页面都没有笔记时才删除文件
            boolean allEmpty = true;
            for (Object pageNotes : extra.values()) {
                if (!CollectionUtil.isEmpty((List) pageNotes)) {
                    allEmpty = false;
                    break;
                }
            }
            if (allEmpty) {
                FileUtils.deleteFile(noteFileName);
                return;
            }
        }

        // Any failure while building or writing the JSON is printed and swallowed. The cached map
        // has already been updated, so memory and file can then differ with no signal to the
        // caller.
        try {
            // Keys are short digit strings. An annotation holds "0" anchor x, "1" anchor y, "2"
            // items, "3" zoom percent and "5" timestamp. parseNotes reads the same keys back.
            JSONObject json_book = new JSONObject();
            Set<Map.Entry<Integer, List<NoteInfo>>> pageEntries = extra.entrySet();
            for (Map.Entry<Integer, List<NoteInfo>> entry : pageEntries) {
                List<NoteInfo> list = entry.getValue();
                JSONArray json_page = new JSONArray();
                for (NoteInfo note : list) {
                    JSONObject json_annotation = new JSONObject();
                    json_annotation.put("0", note.getAnchorX());
                    json_annotation.put("1", note.getAnchorY());
                    JSONArray json_items = new JSONArray();
                    List<NoteLayer> items = note.getItems();
                    for (NoteLayer contentItem : items) {
                        JSONObject json_content = new JSONObject();
                        // The item kind is written as the string "0", "1" or "2". Strike and
                        // underline items store only that kind. Any other layer also stores its
                        // strokes under "1" and its line width under "3".
                        if (contentItem instanceof StrikeNote) {
                            json_content.put("0", "0");
                        } else if (contentItem instanceof UnderlineNote) {
                            json_content.put("0", "1");
                        } else {
                            json_content.put("0", "2");
                            JSONArray json_ink_strokes = new JSONArray();
                            List<NoteStroke> strokes = contentItem.getNotes();
                            for (NoteStroke stroke : strokes) {
                                // Stroke keys: "0" color, "1" layer, "2" pen type, "3" base width,
                                // "4" width range, "5" point list.
                                JSONObject json_stroke = new JSONObject();
                                json_stroke.put("0", stroke.getColor());
                                json_stroke.put("1", stroke.getLayer());
                                json_stroke.put("2", stroke.getPenType());
                                json_stroke.put("3", stroke.getBaseWidth());
                                json_stroke.put("4", stroke.getWidthRange());
                                JSONArray json_point = new JSONArray();
                                List<TimedPoint> points = stroke.getPoints();
                                for (TimedPoint point : points) {
                                    JSONObject json_point_content = new JSONObject();
                                    // Each point is stored as "0" timestamp, "1" x, "2" y.
                                    json_point_content.put("0", point.getTimestamp());
                                    json_point_content.put("1", point.x);
                                    json_point_content.put("2", point.y);
                                    json_point.put(json_point_content);
                                }
                                json_stroke.put("5", json_point);
                                json_ink_strokes.put(json_stroke);
                            }
                            json_content.put("1", json_ink_strokes);
                            json_content.put("3", contentItem.getLineWidth());
                        }
                        json_items.put(json_content);
                    }
                    json_annotation.put("2", json_items);
                    json_annotation.put("3", note.getZoomPercent());
                    // A time of 0 means the note was never saved. The stamp is written into the
                    // cached NoteInfo, so later saves keep the first save time.
                    if (note.getTimestamp() == 0) {
                        note.setTimestamp(System.currentTimeMillis()); // 设置保存时间
                    }
                    json_annotation.put("5", note.getTimestamp());
                    json_page.put(json_annotation);
                }
                // The integer page key becomes a string here, and parseNotes turns it back with
                // Integer.parseInt.
                json_book.put(entry.getKey().toString(), json_page);
            }
            String json_data = json_book.toString();
            if (StringUtils.isNotEmpty(json_data)) {
                FileUtils.writeText(noteFileName, json_data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the cached list object itself when the page has one. A caller's changes to it show
     * up in the cache, but reach the file only through a later saveNotes.
     */
    public static synchronized List getNotes(BookData book, int page) {
        Map annotations = book.getExtras();
        if (annotations == null) {
            annotations = parseNotes(book);
            book.setExtras(annotations);
        }

        // The default list is not put into the map. For a page with no notes, each call returns a
        // new empty list, and adding to it stores nothing until it is passed to saveNotes.
        List<NoteInfo> list = (List<NoteInfo>) annotations.getOrDefault(page, new ArrayList<NoteInfo>());
        return list;
    }

    /**
     * Reads the whole file and rebuilds every page's notes. A missing or empty file gives an empty
     * map. It is not synchronized itself; getNotes and saveNotes call it while holding the class
     * lock.
     */
    public static Map<Integer, List<NoteInfo>> parseNotes(BookData book) {
        // A ConcurrentHashMap rejects null keys and values, so every page must map to a non-null
        // list.
        Map<Integer, List<NoteInfo>> result = new ConcurrentHashMap<Integer, List<NoteInfo>>();
        String noteFileName = book.getDir() + "note.data";
        String noteJson = FileUtils.readText(noteFileName);
        if (StringUtils.isEmpty(noteJson)) return result;
        try {
            JSONObject jsonBook = new JSONObject(noteJson);
            Iterator<String> pageKeys = jsonBook.keys();
            while (pageKeys.hasNext()) {
                String pageKey = pageKeys.next();
                // A page key that is not a decimal integer throws NumberFormatException. That is
                // not caught here, unlike JSONException.
                Integer pageNum = Integer.parseInt(pageKey);
                List<NoteInfo> notes = new ArrayList<NoteInfo>();
                JSONArray jsonArrayPage = jsonBook.getJSONArray(pageKey);
                for (int i = 0; i < jsonArrayPage.length(); i++) {
                    JSONObject jsonNote = jsonArrayPage.getJSONObject(i);
                    NoteInfo note = new NoteInfo();
                    note.setAnchorX(JsonUtils.getInt(jsonNote, "0"));
                    note.setAnchorY(JsonUtils.getInt(jsonNote, "1"));
                    // The zoom percent defaults to 100 when absent. Kind "2" items are given the
                    // annotation's zoom percent, because items store none of their own.
                    int zoomPercent = JsonUtils.getIntOrDefault(jsonNote, "3", 100);
                    note.setZoomPercent(zoomPercent);
                    // A missing timestamp becomes 0. saveNotes treats 0 as never saved and stamps
                    // the current time.
                    note.setTimestamp(JsonUtils.getLongOrDefault(jsonNote, "5", 0L));
                    JSONArray jsonContentArray = jsonNote.getJSONArray("2");
                    List<NoteLayer> contentItems = new ArrayList<NoteLayer>();
                    for (int j = 0; j < jsonContentArray.length(); j++) {
                        JSONObject jsonContent = jsonContentArray.getJSONObject(j);
                        // Any kind other than 0 or 1 is read as an ink layer, which then requires
                        // a "1" stroke array.
                        int contentType = JsonUtils.getInt(jsonContent, "0");
                        NoteLayer contentItem;
                        if (contentType == 0) {
                            contentItem = new StrikeNote();
                        } else if (contentType == 1) {
                            contentItem = new UnderlineNote();
                        } else {
                            contentItem = new NoteLayer();
                            List<NoteStroke> strokes = new ArrayList<NoteStroke>();
                            JSONArray jsonStrokeArray = jsonContent.getJSONArray("1");
                            for (int k = 0; k < jsonStrokeArray.length(); k++) {
                                JSONObject jsonStroke = jsonStrokeArray.getJSONObject(k);
                                // The local names differ from the saved fields, but each value
                                // goes back to the setter it came from: "1" to setLayer, "2" to
                                // setPenType, "3" to setBaseWidth and "4" to setWidthRange.
                                int color = JsonUtils.getInt(jsonStroke, "0");
                                int alpha = JsonUtils.getInt(jsonStroke, "1");
                                int index = JsonUtils.getInt(jsonStroke, "2");
                                float width = JsonUtils.getFloat(jsonStroke, "3");
                                float pressure = JsonUtils.getFloat(jsonStroke, "4");
                                List<TimedPoint> points = new ArrayList<TimedPoint>();
                                JSONArray jsonPointArray = jsonStroke.getJSONArray("5");
                                for (int l = 0; l < jsonPointArray.length(); l++) {
                                    JSONObject jsonPoint = jsonPointArray.getJSONObject(l);
                                    float x = JsonUtils.getFloat(jsonPoint, "1");
                                    float y = JsonUtils.getFloat(jsonPoint, "2");
                                    TimedPoint point = new TimedPoint(x, y);
                                    point.setTimestamp(JsonUtils.getLongOrNow(jsonPoint, "0"));
                                    points.add(point);
                                }
                                NoteStroke stroke = new NoteStroke.Builder()
                                        .setColor(color)
                                        .setPoints(points)
                                        .setBaseWidth(width)
                                        .setWidthRange(pressure)
                                        .setLayer(alpha)
                                        .setPenType(index)
                                        .build();

                                strokes.add(stroke);
                            }
                            contentItem.setNotes(strokes);
                            contentItem.setLineWidth(JsonUtils.getInt(jsonContent, "3"));
                            contentItem.setZoomPercent(zoomPercent);
                        }
                        contentItems.add(contentItem);
                    }
                    note.setItems(contentItems);
                    // The page index is not stored per annotation. It comes from the enclosing
                    // page key.
                    note.setPageIndex(pageNum);
                    notes.add(note);
                }
                result.put(pageNum, notes);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return result;
    }


    /**
     * Needs at least four bytes and reads only the first four. Example: {0x01, 0x02, 0x00, 0x00}
     * gives 0x0201 = 513. A set top bit in bytes[3] gives a negative result.
     */
    public static int readIntLe(byte[] bytes) {
        // 每一个都先与 0xFF 进行与运算，只保留最后 8 位，然后按小端字节序顺序左移对应位数
        // bytes[0] 是最低有效字节 (LE)
        return (bytes[0] & 0xFF) |           // byte[0] 向左移 0 位
                ((bytes[1] & 0xFF) << 8) |    // byte[1] 向左移 8 位
                ((bytes[2] & 0xFF) << 16) |   // byte[2] 向左移 16 位
                ((bytes[3] & 0xFF) << 24);    // byte[3] 向左移 24 位
    }

    /**
     * A missing file gives an empty layout with empty line and column lists. A read failure, an
     * empty file or data that overruns the array gives null. getNotes may trigger parseNotes here.
     */
    public static PageLayout loadLayout(BookData bookData, int pageIndex, boolean forceOcr) {
        String ocrData = BookFileHelper.getOcrAssetPath(bookData, pageIndex, forceOcr);
        if (!FileUtils.fileExists(ocrData)) {
            PageLayout pageLayout = new PageLayout();
            pageLayout.setLines(new ArrayList<LayoutBounds>());
            pageLayout.setColumns(new ArrayList<TextRegion>());
            return pageLayout;
        }
        int[] floats = null;
        try (FileInputStream inputStream = new FileInputStream(ocrData)) {
            // The buffer size comes from available(), and one read call is used to fill it.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            // Trailing bytes beyond a multiple of four are ignored. Example: a 10-byte file gives
            // 2 ints.
            floats = new int[size / 4];
            for (int i = 0; i < floats.length; i++) {
                // 提取当前 4 个字节
                byte[] chunk = new byte[4];
                System.arraycopy(buffer, i * 4, chunk, 0, 4);
                floats[i] = readIntLe(chunk);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // floats stays null only when opening or reading threw before it was assigned.
        if (floats == null) return null;
        if (floats.length == 0) return null;
        PageLayout pageLayout;
        try {
            // A first value of 10000000 selects parseLayoutV2. Any other value means the data
            // starts directly with the start index, as parseLayoutV1 expects.
            if (floats[0] == 10000000) {
                pageLayout = parseLayoutV2(floats);
            } else {
                pageLayout = parseLayoutV1(floats);
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            e.printStackTrace();
            return null;
        }
        List<NoteInfo> pageNotes = getNotes(bookData, pageIndex);
        pageLayout.setHeaders(pageNotes);
        return pageLayout;
    }

    /**
     * Throws unless the range from offset of length count lies inside the array. Writing the test
     * as count > length - offset avoids overflow in offset + count. Example: length 10, offset 8,
     * count 3 fails because 3 > 2.
     */
    private static void checkRange(int[] floats, int offset, int count) {
        if (count < 0 || offset < 0 || count > floats.length - offset) {
            throw new IllegalArgumentException("layout data out of range");
        }
    }

    /**
     * Layout: [2] start index, [3] end index, [4] line count. Each line holds a box count, then
     * per box its type, index, char rect and line rect. Next comes a region count, and per region
     * its type, rect count and rects. Every rect is stored as left, top, width, height and
     * converted to right and bottom.
     */
    public static PageLayout parseLayoutV2(int[] floats) {
        PageLayout pageLayout = new PageLayout();
        // Only the five header values and each text run are checked. Other overruns surface as
        // array index exceptions, which loadLayout catches.
        checkRange(floats, 0, 5);
        pageLayout.setStartIndex(floats[2]);
        pageLayout.setEndIndex(floats[3]);
        int count = floats[4];
        int offset = 5;
        List<LayoutBounds> lineBounds = new ArrayList<LayoutBounds>();
        for (int j = 0; j < count; j++) {
            int innerCount = floats[offset++];
            List<CharBox> rects = new ArrayList<CharBox>();
            for (int i = 0; i < innerCount; i++) {
                CharBox box = new CharBox();
                box.setType(floats[offset++]);
                box.setIndex(floats[offset++]);
                Rect rect = new Rect();
                rect.left = floats[offset++];
                rect.top = floats[offset++];
                rect.right = rect.left + floats[offset++];
                rect.bottom = rect.top + floats[offset++];
                box.setCharRect(rect);
                rect = new Rect();
                rect.left = floats[offset++];
                rect.top = floats[offset++];
                rect.right = rect.left + floats[offset++];
                rect.bottom = rect.top + floats[offset++];
                box.setLineRect(rect);
                // Only boxes whose type equals the box's lineCount value carry a length-prefixed
                // run of character codes.
                if (box.getType() == box.lineCount) {
                    int len = floats[offset++];
                    // The length is checked before the array is made. A negative or oversized
                    // value then becomes an IllegalArgumentException that loadLayout catches, not
                    // a NegativeArraySizeException.
                    checkRange(floats, offset, len);
                    char[] text = new char[len];
                    for (int l = 0; l < len; l++) {
                        // Each int is narrowed to a 16-bit char, so only its low 16 bits survive.
                        text[l] = (char) floats[offset++];
                    }
                    box.setText(new String(text));
                }
                rects.add(box);
            }
            LayoutBounds bounds = new LayoutBounds(rects);
            lineBounds.add(bounds);
        }
        // Must run before the lines are stored. It rewrites the line rect of the boxes already in
        // lineBounds.
        alignRects(lineBounds);
        pageLayout.setLines(lineBounds);
        // The region count is read immediately after the last box, so any miscount in the line
        // section shifts every later read.
        count = floats[offset++];
        List<TextRegion> regions = new ArrayList<TextRegion>();
        for (int i1 = 0; i1 < count; i1++) {
            TextRegion region = new TextRegion();
            region.setType(floats[offset++]);
            int size1 = floats[offset++];
            List<Rect> rects1 = new ArrayList<Rect>();
            for (int j = 0; j < size1; j++) {
                Rect r = new Rect();
                r.left = floats[offset++];
                r.top = floats[offset++];
                r.right = r.left + floats[offset++];
                r.bottom = r.top + floats[offset++];
                rects1.add(r);
            }
            region.setRects(rects1);
            regions.add(region);
        }
        pageLayout.setColumns(regions);
        return pageLayout;
    }

    /**
     * Lays copies of all boxes end to end along one x axis, one line after another, keeping each
     * box's line rect. It then groups copies by identical line rect. The characters in each group
     * of two or more are spread across that line rect in proportion to their widths, and the new
     * line rects are written back to the original boxes. Char rects of the originals are not
     * changed.
     */
    public static void alignRects(List<LayoutBounds> bounds) {
        if (CollectionUtil.isEmpty(bounds)) return;
        List<CharBox> originalRects = new ArrayList<CharBox>();
        List<CharBox> rects = new ArrayList<CharBox>();

        // Starting each line after the previous line's last copy keeps copies from different lines
        // from overlapping on the shared axis.
        int baseX = 0;

        for (int i = 0; i < bounds.size(); i++) {
            LayoutBounds bound = bounds.get(i);
            List<CharBox> charForNotes = bound.getLines();
            if (!CollectionUtil.isEmpty(charForNotes)) {
                // The first box's left is the shift origin. Example: first left 100, baseX 0; a
                // box at left 130 with width 10 becomes 30 to 40.
                int left = charForNotes.get(0).getCharRect().left;
                for (CharBox charBox : charForNotes) {
                    CharBox infRect = charBox;
                    originalRects.add(infRect);
                    CharBox box = new CharBox();
                    box.setIndex(charBox.getIndex());
                    // The rects are copied so that shifting the copies leaves the original boxes'
                    // rects unchanged.
                    box.setLineRect(new Rect(charBox.getLineRect()));
                    box.setText(charBox.getText());
                    box.setCharRect(new Rect(charBox.getCharRect()));
                    // 这里平移起点,第一个矩形平移到基准点,其他的都跟着做同样的平移
                    int width = box.getCharRect().width();
                    int left1 = box.getCharRect().left;
                    left1 = left1 - left + baseX;
                    box.getCharRect().left = left1;
                    box.getCharRect().right = left1 + width;
                    rects.add(box);
                }
            }
            // rects accumulates over all lines, so this is the last copy so far. An empty line
            // leaves baseX as it was. Example: a last right of 40 gives the next line a baseX of
            // 43.
            if (!rects.isEmpty()) {
                // 下一行的基准点在上一个矩形右端之后留出 3 个像素
                baseX = rects.get(rects.size() - 1).getCharRect().right + 3;
            }
        }

        // The same index points at a copy in rects and at its original box in originalRects,
        // because both lists were filled in step.
        Map<String, List<Integer>> map = new HashMap<String, List<Integer>>();
        for (int i = 0; i < rects.size(); i++) {
            Rect rect = rects.get(i).getLineRect();
            // Boxes without a line rect are left out of grouping and keep their line rect.
            if (rect == null) continue;
            String key = rect.left + "," + rect.top + "," + rect.right + "," + rect.bottom;
            List<Integer> indexes = map.get(key);
            if (indexes == null) {
                indexes = new ArrayList<Integer>();
                map.put(key, indexes);
            }
            indexes.add(i); // indexes 是原始字符矩形的原索引列表
        }

        Set<Map.Entry<String, List<Integer>>> entries = map.entrySet();
        for (Map.Entry<String, List<Integer>> entry : entries) {
            List<Integer> indexes = entry.getValue();    // indexes 是原始字符矩形的索引列表
            if (indexes.size() <= 1) continue; // 只有一个字符
            // 按照 Left 排序字符索引
            indexes.sort((integer, integer2) -> compareByLeft(rects, integer, integer2));
            // 线条左右点
            Rect lineRect = rects.get(indexes.get(0)).getLineRect();
            int left = lineRect.left;
            int right = lineRect.right;
            int top = lineRect.top;
            int bottom = lineRect.bottom;
            // 线条的宽度
            float lineWidth = right - left;
            // Line rects with zero or negative width are left as they are.
            if (lineWidth <= 0) continue;
            Rect lastCharBox = rects.get(indexes.get(indexes.size() - 1)).getCharRect();
            Rect firstCharBox = rects.get(indexes.get(0)).getCharRect();
            // 实际字符总宽度就是字符矩形左右点的距离，这里与线条宽度不一样
            float characterWidth = (float) (lastCharBox.right - firstCharBox.left);
            // 宽度缩放比
            float scale = lineWidth / characterWidth;
            int newRight = -1;
            for (int index : indexes) {
                CharBox origin = originalRects.get(index);
                CharBox newRect = rects.get(index);
                Rect inRect = origin.getCharRect(); // 原索引处的字符矩形
                if (inRect == null) continue;
                int rect_width = inRect.width();
                // The width is proportional to the character's share of characterWidth, at least 1
                // and at most the line width. Continuing the example, each char gets
                // round(10/30*100) = 33.
                rect_width = Math.max(1, Math.round(((float) rect_width / characterWidth) * lineWidth));
                int new_width = Math.min(Math.round(lineWidth), rect_width);
                // Example: the first char gets 200 to 233. The second gets round(20*3.333)+200 =
                // 267 to 300, which does not move because 267 is not below 234.
                int new_left = Math.round(((newRect.getCharRect().left - firstCharBox.left) * scale)) + left;
                int new_right = new_left + new_width;
                // The pre-increment makes each box start at least one pixel right of the previous
                // box's right edge. newRight starts at -1, so the first box is never pushed. A
                // pushed box keeps its right edge and gets narrower.
                if (new_left < ++newRight) {
                    new_left = newRight;
                }
                // A box narrowed below one pixel gets its right edge moved out by one.
                if (new_right - new_left < 1) {
                    new_right = new_right + 1;
                }
                newRight = new_right;
                // Writes into the original box, not the copy, and takes top and bottom from the
                // line rect.
                origin.setLineRect(new Rect(new_left, top, newRight, bottom));
            }
        }
    }

    /**
     * Orders two indexes by the left edge of their char rects. If either char rect is null they
     * compare as equal, so their relative order depends on the sort.
     */
    public static int compareByLeft(List<CharBox> rects, Integer integer, Integer integer2) {
        Rect leftRect = rects.get(integer).getCharRect();
        Rect rightRect = rects.get(integer2).getCharRect();
        if (leftRect != null && rightRect != null)
            return Integer.compare(leftRect.left, rightRect.left);
        return 0;
    }

    /**
     * Layout: [0] start index, [1] end index, [2] size of the region section in ints. Regions are
     * read until that many ints are used. Next comes the size of the line section in ints, and
     * lines are read the same way. Each line holds a box count, then two rects per box. Unlike
     * parseLayoutV2, there is no text and no alignRects pass.
     */
    public static PageLayout parseLayoutV1(int[] floats) {
        PageLayout pageLayout = new PageLayout();
        if (floats == null || floats.length < 2) return pageLayout;
        pageLayout.setStartIndex(floats[0]);
        pageLayout.setEndIndex(floats[1]);
        int size = floats[2];
        // When the region section is empty, the layout returns with only the start and end
        // indexes; columns and lines stay unset.
        if (size == 0) return pageLayout;
        int offset = 3;
        // mlTmp is an end offset, not a count. Example: size 10 ends at offset 13. One region of
        // type, count 2 and two rects uses exactly 2 + 8 = 10 ints.
        int mlTmp = offset + size;
        List<TextRegion> regions = new ArrayList<TextRegion>();
        pageLayout.setColumns(regions);
        // The do-while reads at least one region, so a non-zero size is expected to cover a whole
        // region.
        do {
            int type = floats[offset++];
            int dot_count = floats[offset++];
            TextRegion region = new TextRegion();
            region.setType(type);
            List<Rect> rects = new ArrayList<Rect>();
            for (int i = 0; i < dot_count; i++) {
                Rect rect = new Rect();
                rect.left = floats[offset++];
                rect.top = floats[offset++];
                rect.right = rect.left + floats[offset++];
                rect.bottom = rect.top + floats[offset++];
                rects.add(rect);
            }
            region.setRects(rects);
            regions.add(region);
        } while (offset < mlTmp);
        // The line section size is read right after the last region.
        int size2 = floats[offset++];
        if (size2 == 0) return pageLayout;
        mlTmp = offset + size2;
        List<LayoutBounds> lines = new ArrayList<LayoutBounds>();
        pageLayout.setLines(lines);
        do {
            int count = floats[offset++];
            List<CharBox> rects = new ArrayList<CharBox>();
            for (int i = 0; i < count; i++) {
                Rect tmpRect = new Rect();
                tmpRect.left = floats[offset++];
                tmpRect.top = floats[offset++];
                tmpRect.right = tmpRect.left + floats[offset++];
                tmpRect.bottom = tmpRect.top + floats[offset++];
                Rect inRect = new Rect();
                inRect.left = floats[offset++];
                inRect.top = floats[offset++];
                inRect.right = inRect.left + floats[offset++];
                inRect.bottom = inRect.top + floats[offset++];
                // The first rect read and the second are passed to CharBox in that order.
                CharBox charBox = new CharBox(tmpRect, inRect);
                rects.add(charBox);
            }
            LayoutBounds bounds = new LayoutBounds(rects);
            lines.add(bounds);
        } while (offset < mlTmp);
        return pageLayout;
    }

    /**
     * Finds the first line, in list order, whose bounds contain top vertically. Its top replaces
     * top only if it lies below baseTop. Example: top 120 inside a line from 100 to 140: baseTop
     * 90 gives 100, baseTop 110 gives 120.
     */
    public static int findBlockTop(int top, PageLayout pageLayout, int baseTop) {
        if (CollectionUtil.isEmpty(pageLayout.getLines())) return top;
        int found = -1;
        for (int i = 0; i < pageLayout.getLines().size(); i++) {
            LayoutBounds bounds = pageLayout.getLines().get(i);
            // Lines with no boxes are skipped, so empty bounds never match.
            if (CollectionUtil.isEmpty(bounds.getLines())) continue;
            Rect rect = bounds.getBounds();
            if (rect.top <= top && rect.bottom >= top) {
                found = i;
                break;
            }
        }
        if (found >= 0) {
            LayoutBounds bounds = pageLayout.getLines().get(found);
            if (CollectionUtil.isNotEmpty(bounds.getLines())) {
                Rect rect = bounds.getBounds();
                int top1 = rect.top;
                if (top1 <= baseTop) return top;
                return top1;
            }
        }
        return top;
    }

    /**
     * Picks the smallest line top that is not above top, and returns it only when it is strictly
     * less than baseTop. Example: top 120, line tops 100, 150, 180: baseTop 170 gives 150, baseTop
     * 140 gives 120.
     */
    public static int findNextLineTop(int top, PageLayout pageLayout, int baseTop) {
        if (CollectionUtil.isEmpty(pageLayout.getLines())) return top;
        int found = -1;
        for (int i = 0; i < pageLayout.getLines().size(); i++) {
            LayoutBounds bounds = pageLayout.getLines().get(i);
            if (CollectionUtil.isEmpty(bounds.getLines())) continue;
            Rect rect = bounds.getBounds();
            int top1 = rect.top;
            if (top1 < top) continue;
            if (found == -1) found = top1;
            else if (top1 < found) found = top1;
        }
        // With no line at or below top, or none above baseTop, the input top is returned
        // unchanged.
        if (found != -1 && found < baseTop) return found;
        return top;
    }

}
