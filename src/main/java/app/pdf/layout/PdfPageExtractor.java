/*
 * Reads one PDF page's text and rectangle objects, moves them into the pixel space of the page's
 * rendered image, groups the characters into lines with inferred spaces, and saves the result for
 * that page. extractPage drives the flow: it opens the document through a path-keyed cache, flips
 * the coordinates to a top-left origin relative to the crop box, scales them by the render zoom
 * and clips them to the image size. The character boxes then go through buildLines, which gathers
 * them into rows and inserts spaces, and mergeFragments, which joins neighbouring boxes in a row
 * into runs.
 */
package app.pdf.layout;

import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;

import app.pdf.PdfDocument;
import app.pdf.PdfPage;
import text.CharBox;
import app.page.PageData;

import app.util.BookUtils;
import app.util.CollectionUtil;
import app.util.PageInfoCodec;
import app.note.StringUtils;
import app.util.Triple;

import com.lanviza.xbreader.pdf.pageadjust.PdfText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public abstract class PdfPageExtractor {

    /**
     * Returns the cached document when this path has one; otherwise it opens, caches and returns a
     * new one. An IOException yields null and is not cached, so a path that fails is retried on
     * each call.
     */
    public static PdfDocument openDocument(String path) {
        PdfDocument pdf = StreamCache.getInstance().get(path);
        if (pdf != null) {
            return pdf;
        }
        try {
            pdf = new PdfDocument(path);
            StreamCache.getInstance().put(path, pdf);
            return pdf;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True only when the whole string is ASCII letters. "abc" passes, while "ab1", "a b", accented
     * text, CJK text and empty input return false.
     */
    public static boolean isWordText(String text) {
        if (StringUtils.isEmpty(text)) {
            return false;
        } else {
            return text.matches("[a-zA-Z]+");
        }
    }

    /**
     * Builds a PageData for this page of the book and saves it only when the rectangles, line
     * texts or character texts are non-empty. Any exception while reading clears all three lists,
     * so a failed page saves nothing.
     */
    public static void extractPage(DocumentState book, int index) {
        List<Rect> rects = new ArrayList<>();
        List<PdfText> texts = new ArrayList<>();
        List<PdfText> charTexts = new ArrayList<>();
        List<RectF> boxes = new ArrayList<>();
        List<CharBox> characters;
        List<CharBox> lines;
        List<RectF> rectFS;
        float scaledWidth = 0f;
        try {
            // The file path is the book's storage directory joined directly to its title plus
            // ".pdf". If openDocument returns null, this call throws and the catch below handles
            // it.
            PdfPage page = openDocument(book.getStorageDir() + book.getTitle() + ".pdf").openPage(index);
            float pageHeight = page.getHeight();
            float pageWidth = page.getWidth();
            RectF cropBound = page.getCropBounds();
            float imgZoom = 3; //渲染倍数 3
            scaledWidth = imgZoom * pageWidth;
            int restOfPageWidth = 1800;
            // Caps the rendered width at 1800. A page 800 wide gives scaledWidth 2400, so imgZoom
            // becomes 3 / (2400 / 1800) = 2.25, while scaledWidth itself stays 2400 for
            // buildLines.
            if (scaledWidth > restOfPageWidth) {
                imgZoom = imgZoom / (scaledWidth / restOfPageWidth);
            }

            // The Triple holds lines first, characters second and rectangles third, and the casts
            // rely on that order.
            Triple pageObjects = page.getPageObjects();

            lines = (List<CharBox>) pageObjects.getFirst();
            characters = (List<CharBox>) pageObjects.getSecond();
            rectFS = (List<RectF>) pageObjects.getThird();
            //坐标转换为以裁剪区域左上角为原点
            for (CharBox charBox : lines) {
                // Moves the origin to the crop box's top-left corner and flips y. With pageHeight
                // 800, crop bottom 0 and a box at y 700 with height 10, y becomes 800 - 700 - 10 =
                // 90. Boxes reaching above the top are clamped to 0.
                charBox.x = charBox.x - cropBound.left;
                charBox.y = pageHeight - (charBox.y - cropBound.bottom) - charBox.height;
                if (charBox.y < 0f) {
                    charBox.y = 0f;
                }
            }
            for (CharBox charBox : characters) {
                charBox.x = charBox.x - cropBound.left;
                charBox.y = pageHeight - (charBox.y - cropBound.bottom) - charBox.height;
                if (charBox.y < 0f) {
                    charBox.y = 0f;
                }
            }
            for (RectF boundRect : rectFS) {
                // Flips each rectangle the same way. The shifted old top is kept in a local
                // because top is overwritten before the new bottom is derived from it. The result
                // is then clamped to the range from 0 to pageHeight.
                boundRect.left = boundRect.left - cropBound.left;
                boundRect.bottom = boundRect.bottom - cropBound.bottom;
                boundRect.right = boundRect.right - cropBound.left;
                float top = boundRect.top - cropBound.bottom;
                boundRect.top = pageHeight - boundRect.bottom;
                boundRect.bottom = pageHeight - top;
                if (boundRect.top < 0f) {
                    boundRect.top = 0f;
                }
                if (boundRect.bottom > pageHeight) {
                    boundRect.bottom = pageHeight;
                }
            }
            StringBuilder charString = new StringBuilder();
            if (CollectionUtil.isNotEmpty(characters)) {
                for (CharBox charBox : characters) {
                    charString.append(charBox.text);
                }
            }
            String imgPath = BookUtils.getPagePath(book, index);
            // With inJustDecodeBounds, decoding reads only the rendered image's width and height,
            // and those sizes clip every rectangle and text box below.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imgPath, options);
            boolean needUpdate = true;
            // When rectangles exist, extraction is skipped if any rectangle spans more than 80% of
            // the page height or if the page has fewer than 10 characters. When there are no
            // rectangles, neither check runs.
            if (!rectFS.isEmpty()) {
                for (RectF rectF : rectFS) {
                    if (rectF.height() > pageHeight * 0.8) {
                        needUpdate = false;
                    }
                }
                if (needUpdate && charString.length() < 10) {
                    needUpdate = false;
                }

                if (needUpdate) {
                    for (RectF boundRect : rectFS) {
                        Rect rect = new Rect();
                        // Floors the start and ceils the end so the pixel rect fully covers the
                        // scaled box, then clips the right and bottom edges to the image size.
                        rect.left = (int) Math.floor(boundRect.left * imgZoom);
                        rect.top = (int) Math.floor(boundRect.top * imgZoom);
                        rect.right = (int) Math.ceil((boundRect.left + boundRect.width()) * imgZoom);
                        if (rect.right > options.outWidth) {
                            rect.right = options.outWidth;
                        }
                        rect.bottom = (int) Math.ceil((boundRect.top + boundRect.height()) * imgZoom);
                        if (rect.bottom > options.outHeight) {
                            rect.bottom = options.outHeight;
                        }
                        rects.add(rect);
                    }
                }
            }

            //裁剪区域宽高与页面宽高互换时不提取
            if (needUpdate) {
                // Each crop side must differ by more than 2 from the matching page side and be
                // within 2 of the other page side, meaning width and height are swapped. In that
                // case the rectangles are dropped and no text is extracted.
                if (Math.abs(pageHeight - Math.abs(cropBound.height())) > 2
                        && Math.abs(pageWidth - Math.abs(cropBound.width())) > 2
                        && Math.abs(pageHeight - Math.abs(cropBound.width())) < 2
                        && Math.abs(pageWidth - Math.abs(cropBound.height())) < 2) {
                    rects.clear();
                    needUpdate = false;
                }
            }
            if (needUpdate) {
                // Characters become texts and lines become charTexts. A box starting left of or
                // above the image is dropped; one running past the right or bottom edge is
                // trimmed, and if the trimmed size is 1 pixel or less it is dropped.
                for (CharBox charBox : characters) {
                    PdfText pdfText = new PdfText();
                    pdfText.x = (int) Math.floor(charBox.x * imgZoom);
                    pdfText.y = (int) Math.floor(charBox.y * imgZoom);
                    // x 10.2 and width 5 at zoom 2 give x 20 and width ceil(30.4) - 20 = 31 - 20 =
                    // 11.
                    pdfText.width = (int) Math.ceil((charBox.x + charBox.width) * imgZoom) - pdfText.x;
                    pdfText.height = (int) Math.ceil((charBox.y + charBox.height) * imgZoom) - pdfText.y;
                    pdfText.text = charBox.text;
                    if (pdfText.x < 0) {
                        continue;
                    }
                    if (pdfText.y < 0) {
                        continue;
                    }
                    if (pdfText.x + pdfText.width > options.outWidth) {
                        pdfText.width = options.outWidth - pdfText.x;
                        if (pdfText.width <= 1) {
                            continue;
                        }
                    }
                    if (pdfText.y + pdfText.height > options.outHeight) {
                        pdfText.height = options.outHeight - pdfText.y;
                        if (pdfText.height <= 1) {
                            continue;
                        }
                    }
                    texts.add(pdfText);
                }
                for (CharBox charBox : lines) {
                    PdfText pdfText = new PdfText();
                    pdfText.x = (int) Math.floor(charBox.x * imgZoom);
                    pdfText.y = (int) Math.floor(charBox.y * imgZoom);
                    pdfText.width = (int) Math.ceil((charBox.x + charBox.width) * imgZoom) - pdfText.x;
                    pdfText.height = (int) Math.ceil((charBox.y + charBox.height) * imgZoom) - pdfText.y;
                    pdfText.text = charBox.text;
                    if (pdfText.x < 0) {
                        continue;
                    }
                    if (pdfText.y < 0) {
                        continue;
                    }
                    if (pdfText.x + pdfText.width > options.outWidth) {
                        pdfText.width = options.outWidth - pdfText.x;
                        if (pdfText.width <= 1) {
                            continue;
                        }
                    }
                    if (pdfText.y + pdfText.height > options.outHeight) {
                        pdfText.height = options.outHeight - pdfText.y;
                        if (pdfText.height <= 1) {
                            continue;
                        }
                    }
                    charTexts.add(pdfText);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            texts.clear();
            rects.clear();
            charTexts.clear();
        }
        PageData pageInfo = new PageData();
        if (CollectionUtil.isNotEmpty(rects)) {
            pageInfo.setRects(rects);
        }
        List<PdfText> addText = new ArrayList<>();
        if (CollectionUtil.isNotEmpty(texts)) {
            // Sorting by top edge makes each new row start from the topmost character not yet
            // placed.
            texts.sort(Comparator.comparingInt(text -> text.y));
            // Spaces found while building lines are also appended to charTexts, so both saved
            // lists carry them.
            texts = buildLines(texts, (int) scaledWidth, charTexts);//按行组合并插入空格
            addText.sort(Comparator.comparingInt(text -> text.y));
            if (!addText.isEmpty()) {
                texts.addAll(addText);
            }
            texts.sort(Comparator.comparingInt(text -> text.y));
            pageInfo.setOcrTexts(texts);
        }
        if (CollectionUtil.isNotEmpty(charTexts)) {
            if (!addText.isEmpty()) {
                charTexts.addAll(addText);
            }
            charTexts.sort(Comparator.comparingInt(text -> text.y));
            pageInfo.setPdfTexts(charTexts);
        }

        if (CollectionUtil.isNotEmpty(rects) || CollectionUtil.isNotEmpty(charTexts) || CollectionUtil.isNotEmpty(texts)) {
            PageInfoCodec.savePageInfo(book, index, pageInfo);
        }
    }

    /**
     * Groups characters into rows and returns the merged runs of each row, in the order the rows
     * were started. A character not yet in any row starts a new one. Every later character that
     * vertically overlaps the row's most recently added member then joins it, with a space box
     * inserted when the gap looks like a word break.
     */
    public static List<PdfText> buildLines(List<PdfText> characters, int height, List<PdfText> charTexts) {
        if (CollectionUtil.isEmpty(characters)) {
            return characters;
        }

        ArrayList<List> words = new ArrayList();
        ArrayList<PdfText> tempTexts = new ArrayList();
        PdfText currentText = null;
        boolean currentWord = false;
        int rightX = 0;

        for (int i = 0; i < characters.size(); i++) {
            currentText = characters.get(i);
            final PdfText pdfText = currentText;
            if (!words.stream().anyMatch((list) -> {
                return list.contains(pdfText);
            })) {
                tempTexts.add(currentText);
                rightX = currentText.x + currentText.width;
                currentWord = isWordText(currentText.text);
                int j;
                for (j = i + 1; j < characters.size(); ++j) {
                    PdfText iter = characters.get(j);
                    // Two boxes share a line when the vertical middle of either one lies strictly
                    // inside the other's vertical span.
                    boolean lineOverlap = currentText.y + currentText.height / 2 > iter.y && currentText.y + currentText.height / 2 < iter.y + iter.height;
                    if (!lineOverlap) {
                        lineOverlap = iter.y + iter.height / 2 > currentText.y && iter.y + iter.height / 2 < currentText.y + currentText.height;
                    }

                    boolean iterWordMatch = isWordText(iter.text);
                    if (lineOverlap) {
                        // Boxes 10 wide holding one character each give an average width of 10. A
                        // space is added when the gap is under twice that and over half of it
                        // between two Latin words, or over 0.8 of it otherwise, and neither side
                        // already has a space. So a gap of 8 between "a" and "b" gets a space.
                        float avgWidth = ((float) (currentText.width + iter.width) / (float) (currentText.text.length() + iter.text.length()));
                        float distX = iter.x - rightX;
                        if (distX < 2.0F * avgWidth && distX > avgWidth * (currentWord && iterWordMatch ? 0.5F : 0.8F) && !currentText.text.endsWith(" ") && !iter.text.startsWith(" ")) {
                            PdfText space = new PdfText();
                            space.text = " ";
                            space.y = currentText.y;
                            space.height = currentText.height;
                            // The space runs from just right of the previous box to the start of
                            // the next one and takes the current member's top and height.
                            space.x = rightX + 1;
                            space.width = iter.x - space.x;
                            tempTexts.add(space);
                            charTexts.add(space);
                        }
                        // The row's right edge and reference box move to the joined box, so
                        // overlap and gaps are measured against the latest member.
                        rightX = iter.x + iter.width;
                        currentText = iter;
                        tempTexts.add(iter);
                        currentWord = iterWordMatch;
                    }
                }
                if (!tempTexts.isEmpty()) {
                    words.add(tempTexts);
                    tempTexts = new ArrayList<>();
                }
            }
        }

        List<PdfText> finalTexts = new ArrayList();
        for (List iter : words) {
            // Sorting left to right is required because mergeFragments measures each gap from the
            // run on its left in list order.
            iter.sort(Comparator.comparingInt((PdfText text) -> text.x));
            List<PdfText> lineText = mergeFragments(iter, height);
            finalTexts.addAll(lineText);
        }

        return finalTexts;
    }

    /**
     * Merges one row's boxes, sorted by x, in place. Each run's first box is widened over every
     * following box whose gap from the run's right edge is below the taller height, with the
     * threshold as a floor. The absorbed boxes are then removed and the same list is returned.
     */
    public static List<PdfText> mergeFragments(List<PdfText> textList, int height) {
        if (CollectionUtil.isEmpty(textList)) {
            return textList;
        } else {
            // Rounds height × 10 / 1500, so a height argument of 2400 gives a floor of 16.
            int threshold = (int) Math.round((float) height * 10.0 / 1500.0);
            List<PdfText> matchList = new ArrayList();
            int start = 0;

            nextGroup:
            while (start < textList.size()) {
                PdfText first = textList.get(start);
                int next = start + 1;
                if (next >= textList.size()) {
                    break;
                }

                while (next < textList.size()) {
                    PdfText second = textList.get(next);
                    int maxFont = first.height;
                    if (maxFont <= second.height) {
                        maxFont = second.height;
                    }

                    if (maxFont < threshold) {
                        maxFont = threshold;
                    }

                    //间距过大时从 second 开始新的一组
                    if (second.x - first.x - first.width >= maxFont) {
                        // A gap at least that wide ends the run, and the box that caused it begins
                        // the next run.
                        start = next;
                        continue nextGroup;
                    }

                    matchList.add(second);
                    int oldHBottom = first.y + first.height;
                    int secondHBottom = second.y + second.height;
                    // The run grows to the box's right edge; its top becomes the higher of the two
                    // tops and its bottom the lower of the two bottoms. Text is appended in x
                    // order.
                    first.width = second.x + second.width - first.x;
                    first.y = Math.min(first.y, second.y);
                    if (oldHBottom > secondHBottom) {
                        first.height = oldHBottom - first.y;
                    } else {
                        first.height = secondHBottom - first.y;
                    }

                    first.text = first.text + second.text;
                    ++next;
                }
                break;
            }

            // Absorbed boxes are removed only after the scan, so the indexes stay stable while
            // merging.
            Iterator<PdfText> iterator = matchList.iterator();

            while (iterator.hasNext()) {
                PdfText match = iterator.next();
                textList.remove(match);
            }

            return textList;
        }
    }
}
