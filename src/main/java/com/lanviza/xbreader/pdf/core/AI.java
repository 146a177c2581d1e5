package com.lanviza.xbreader.pdf.core;

import android.graphics.Rect;

import com.lanviza.xbreader.base.XBReaderApplication;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.pdf.core.BookData;

/**
 * 通过Native层读取PDF的数据
 */
public abstract class AI {

    /**
     * Keyed by page number alone, with no document handle, so the cache holds answers for one
     * document at a time. clearCatalogPageCache empties it.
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
     * 判断是否为PDF目录页
     */
    public static boolean isCatalogPage(long pdfHandle, int pageNo) {
        XBReaderApplication.waitForInit();
        // The native check runs once per page number, and later calls answer from the cache.
        // Boolean.TRUE.equals turns a null, left by a clear between containsKey and get, into
        // false.
        if (catalogPageCache.containsKey(pageNo)) {
            return Boolean.TRUE.equals(catalogPageCache.get(pageNo));
        } else {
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
}
