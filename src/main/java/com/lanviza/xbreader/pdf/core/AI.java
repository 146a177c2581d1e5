/*
 * Gives Java callers page checks and text lookup backed by native code and OCR. isCatalogPage
 * keeps each page's native catalog verdict in a shared map until clearCatalogPageCache empties it.
 * getTextInRects first uses text already decoded from the page's stored parse data. When there is
 * none, it OCRs the rectangles on a page image and turns the returned indexes into characters
 * through mapIndexesToText. mapIndexesToText loads its key list from a file once and keeps it in a
 * static array.
 */
package com.lanviza.xbreader.pdf.core;

import android.graphics.Rect;

import com.lanviza.xbreader.base.XBReaderApplication;
import com.lanviza.xbreader.pdf.pageadjust.PdfText;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.pdf.core.BookData;
import app.util.CollectionUtil;
import app.util.PageInfoCodec;
import app.note.BookFileHelper;

import app.base.AppEnvironment;


import app.page.PageData;

/**
 * 通过Native层读取PDF的数据
 *
 * C++ 侧页面分类与文本抽取入口。提供 {@link #init} 初始化，目录页判定 {@link #isCatalogPage}，
 * 按 OCR 索引映射字符 {@link #mapIndexesToText}，以及 {@link #getTextInRects} 区域文本提取。
 */
public abstract class AI {

    /**
     * Maps a page number to a Boolean verdict. The pdfHandle is not part of the key, so one clear
     * drops the entry for every page.
     */
    public static final Map catalogPageCache = new ConcurrentHashMap<>();

    /**
     * 初始化Native层
     */
    public static final native void init(String pdfPath,
                                         String fontPath,
                                         String iconPath,
                                         String phraseResultCacheDir,
                                         String editResultCacheDir,
                                         String resultCacheDir,
                                         String renderCacheDir,
                                         String ocrCacheDir,
                                         String waitingResPath,
                                         String abcController);

    private static native boolean nativeIsCatalogPage(long pdfHandle, int pageNo);

    /**
     * Frees what the native side holds for the last analysed document.
     */
    public static native void release();

    /**
     * 判断是否为PDF目录页
     */
    public static boolean isCatalogPage(long pdfHandle, int pageNo) {
        // This runs before both the cache check and the native call, so even a cached answer waits
        // for application init to finish.
        XBReaderApplication.waitForInit();
        if (catalogPageCache.containsKey(pageNo)) {
            // Boolean.TRUE.equals turns a missing or null value into false, for example when the
            // cache is cleared between containsKey and get.
            return Boolean.TRUE.equals(catalogPageCache.get(pageNo));
        } else {
            // Only the first query for a page reaches native code. The result, true or false, is
            // stored, and later calls return it.
            boolean result = nativeIsCatalogPage(pdfHandle, pageNo);
            catalogPageCache.put(pageNo, result);
            return result;
        }
    }

    /**
     * 用OCR接口识别单个页面的文字
     */
    public static String ocrPage(BookData bookData, int pageNo, List<Rect> boxes) {
        return PageTypesetter.runOcr(bookData, pageNo, boxes);
    }

    /**
     * 清空目录页判断的缓存
     */
    public static void clearCatalogPageCache() {
        catalogPageCache.clear();
    }

    /**
     * Null until the first mapIndexesToText call fills it. Line n of the key file becomes entry
     * n-1.
     */
    public static String[] ocrKeys;

    public native static final void init(String pdfiumPath, String ocr_detect, String ocr_cls, String ocr_rec, String ocr_keys, String assets, String detPostType, String clsTypes, String recTypes);

    public native static final boolean isCatalogPage(String pagePath);

    public static String mapIndexesToText (int[] indexs) {
        // The keys are loaded once, and the array is reused afterwards. An IOException only stops
        // the reading, so the lines read before it are still stored and kept.
        if (ocrKeys == null) {
            String filePath = AppEnvironment.getAiDir() + "ppocr_keys_v1.txt";
            List<String> keys = new ArrayList<>();
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(new File(filePath)));
                String line = null;
                while ((line = br.readLine()) != null) {
                    keys.add(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            ocrKeys = keys.toArray(new String[0]);
        }
        StringBuilder sb = new StringBuilder();
        // Indexes are 1-based. Zero, negative values and values past the key count are dropped;
        // for example, keys [a,b,c] with indexes [2,0,4,1] give "ba".
        for (int i = 0; i < indexs.length; i++) {
            if (indexs[i] > 0 && indexs[i] <= ocrKeys.length) {
                sb.append(ocrKeys[indexs[i]-1]);
            }
        }
        return sb.toString();
    }

    public static String getTextInRects (BookData documentState, int pageNo,
                                              List<Rect> rects) {
        // An empty rect list gives an empty string. Otherwise each rect adds its text, with one
        // space between rects.
        if (CollectionUtil.isEmpty(rects)) {
            return "";
        }
        // 页面解析过，先从页面解析数据里取内容
        PageData pageData = PageInfoCodec.decodePageInfo(documentState, pageNo);
        if (pageData != null && CollectionUtil.isNotEmpty(pageData.getPdfTexts())) {
            List<PdfText> textLst = pageData.getPdfTexts();
            StringBuilder stringBuilder = new StringBuilder("");
            List<PdfText> tList = new ArrayList<>();
            for (int i = 0; i < rects.size(); i++) {
                Rect rect = rects.get(i);
                for (PdfText textRect : textLst) {
                    // A text box counts for a rect only when its center lies strictly inside it.
                    // For example, x=10, width=20, y=10, height=10 gives center (20,15), which is
                    // inside rect (0,0,100,50) but not inside one whose left edge is 20.
                    int center_y = textRect.y + textRect.height / 2;
                    int center_x = textRect.x + textRect.width / 2;
                    if (center_y > rect.top && center_y < rect.bottom
                    && center_x > rect.left && center_x < rect.right) {
                        tList.add(textRect);
                    }
                }
                // Boxes are ordered by x alone, so boxes from several lines in one rect interleave
                // by horizontal position. A box inside two rects is emitted once for each.
                tList.sort((o1, o2) -> o1.x - o2.x);
                for (PdfText t : tList) {
                    stringBuilder.append(t.text);
                }
                if (i < rects.size()-1) {
                    stringBuilder.append(" ");
                }
                tList.clear();
            }
            return stringBuilder.toString();
        }
        // 无解析数据时对各区域做 OCR
        int[] index = PageTypesetter.ocrRects(BookFileHelper.ensurePageImage(documentState, pageNo), rects);
        // A null array or the single value -1 marks an OCR failure and gives an empty string.
        if (index == null || (index.length == 1 && index[0] == -1)) {
            return "";
        }
        String s = mapIndexesToText(index);
        if (s == null) {
            return "";
        }
        return s;
    }
}
