/*
 * Turns a book's layout and theme settings into two int arrays, one of 17 layout entries and one
 * of 23 global entries, and passes them with file paths and a document handle to native
 * typesetting, rendering, export and OCR. typesetAndRender typesets a page only when its xhtml is
 * not a valid result, then calls render to produce the page image. renderPage and export are
 * further entry points. Work on a page is marked in typesettingPages or renderingPages under the
 * key bookKey_pageNo, so a second caller for the same page waits. typesetLock lets only one native
 * typeset run at a time, and nativeExport, nativeOcr, nativePageTypeset and nativeRender each run
 * between DocumentRegistry.acquire and release.
 */
package com.lanviza.xbreader.pdf.core;

import android.graphics.Rect;
import android.util.Log;

import com.lanviza.xbreader.base.XBReaderApplication;

import app.storage.AppPaths;

import app.note.BookFileHelper;
import app.util.ColorUtil;
import app.note.FileUtils;
import app.note.JsonUtils;
import app.note.StringUtils;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

import app.pdf.core.BookData;
import app.pdf.core.ThemeStyle;

import locks.BitmapLocks;

import document.DocumentRegistry;

import app.thread.ThreadUtils;

public abstract class PageTypesetter {

    /**
     * Holds a marker for each page that is inside typesetPage, keyed bookKey_pageNo. The value is
     * always true; only the key's presence is checked.
     */
    public static Map typesettingPages = new ConcurrentHashMap<>();

    /**
     * Held around each nativePageTypeset call, so native typesetting runs for one page at a time
     * across all books.
     */
    public static Lock typesetLock = new ReentrantLock();

    /**
     * Uses the same marker scheme as typesettingPages, for pages that are inside render.
     */
    public static Map renderingPages = new ConcurrentHashMap<>();

    /**
     * 导出PDF
     */
    public static void export(BookData bookData,
                              int pageNo,
                              String exportEpubPath,
                              String inputXhtmlPath,
                              String ocrResultFile,
                              boolean coverPage,
                              boolean vertical) {
        Lock lock = BitmapLocks.getImageLock().readLock();
        try {
            lock.lock();
            bookData.loadParams();

            // Booleans are encoded as 0 for true and 1 for false, so two columns on gives
            // configArray[0] = 0. Spacing floats are multiplied by 10 and truncated, so 0.5 gives
            // 5.
            int[] configArray = new int[17];
            configArray[0] = bookData.getLayoutParams().isTwoColumns() ? 0 : 1;
            configArray[1] = bookData.getLayoutParams().isShowCover() ? 0 : 1;
            // 2:上边距
            configArray[2] = 0;
            // 3:左边距
            configArray[3] = 0;
            // 4:下边距
            configArray[4] = 0;
            // 5:右边距
            configArray[5] = 0;
            configArray[6] = bookData.getLayoutParams().getIndentMode();
            configArray[7] = bookData.getLayoutParams().isParagraphSpacingEnabled() ? 0 : 1;
            configArray[8] = bookData.getLayoutParams().getIndentSpaces();
            configArray[9] = bookData.getLayoutParams().getSpacesAfterParagraph();
            configArray[10] = (int) (10 * bookData.getLayoutParams().getHorizontalSpacing());
            configArray[11] = (int) (10 * bookData.getLayoutParams().getVerticalSpacing());
            configArray[12] = bookData.getLayoutParams().getEyeProtection();
            configArray[13] = bookData.getLayoutParams().getProtectionMode();
            configArray[14] = bookData.getLayoutParams().isFixLineBreak() ? 0 : 1;
            configArray[15] = bookData.getLayoutParams().getHyphenationMode();
            configArray[16] = bookData.getLayoutParams().isAutoDetectCatalog() ? 0 : 1;


            ThemeStyle themeParams = bookData.getRenderParams();

            // Scale factors are multiplied by 100 and truncated, so a line spacing scale of 1.5
            // gives 150.
            int[] globalConfig = new int[23];
            // 导出时固定使用720x1280
            globalConfig[0] = 720;
            globalConfig[1] = 1280;
            globalConfig[2] = (int) AppPaths.scaleDimension(bookData.getLayoutParams().getFontSize());
            globalConfig[3] = (int) AppPaths.scaleDimension(themeParams.getLineSpacing());
            globalConfig[4] = (int) (themeParams.getLineSpacingScale() * 100.0F);
            globalConfig[5] = (int) AppPaths.scaleDimension(themeParams.getParagraphSpacing());
            globalConfig[6] = themeParams.getSpacingType();
            globalConfig[7] = themeParams.getColumnCount();
            globalConfig[8] = themeParams.isJustify() ? 0 : 1;
            globalConfig[9] = (int) (themeParams.getWordSpacingScale() * 100.0F);
            // The background color is sent only when the read background is enabled; otherwise the
            // entry is 0.
            globalConfig[10] = themeParams.isReadBackgroundEnabled() ? themeParams.getReadBackgroundColor() : 0;
            globalConfig[11] = ColorUtil.colorToRgba(themeParams.getTextColor());
            globalConfig[12] = (int) (themeParams.getImageScale() * 100.0F);
            globalConfig[13] = 0;
            globalConfig[14] = themeParams.isCatalogDetectEnabled() ? themeParams.getCatalogLevel() : 0;
            globalConfig[15] = themeParams.isShowHeader() ? 0 : 1;
            globalConfig[16] = themeParams.isAntiShake() ? 0 : 1;
            globalConfig[17] = themeParams.getSkinType();
            globalConfig[18] = themeParams.getFontSizeType();
            globalConfig[19] = themeParams.getNightModeType();
            // 1280/720的宽高比 * 10000
            globalConfig[20] = (int) 17777.777F;
            globalConfig[21] = themeParams.getFontSwitchType();
            globalConfig[22] = 1;
            // Recorded so that messages passed to JniException.exception name this book and page.
            JniException.currentPdfName = bookData.getBookName();
            JniException.currentPageNo = pageNo;

            // This is a font file path, passed in the native parameter named
            // global_pad_config_file.
            String globalConfigPath = AppPaths.getTypefaceDir() + "AlibabaPuHuiTi-3-55-Regular.ttf";
            try {
                // release runs in the finally block even if the native call throws, which keeps
                // acquire and release paired.
                long pdfHandle = DocumentRegistry.acquire(bookData).getHandle();
                PageTypesetter.nativeExport(exportEpubPath,
                        pdfHandle,
                        pageNo,
                        inputXhtmlPath,
                        ocrResultFile,
                        globalConfigPath,
                        coverPage,
                        vertical,
                        globalConfig, configArray);
                ThreadUtils.sleep(1L);
            } finally {
                DocumentRegistry.release(bookData);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * 查询某一页排版结果是否有效
     */
    public static boolean isValidResult(String xhtmlPath) {
        // A result is valid when the file exists, is not empty, and either is longer than 200
        // characters (parsing is then skipped) or parses as JSON whose errorCode reads as -1, the
        // default given to the helper. For example, {} is valid, while {"errorCode":3} and short
        // non-JSON text are not.
        if (!new File(xhtmlPath).exists()) {
            return false;
        }
        String xhtml = FileUtils.readText(xhtmlPath);
        if (StringUtils.isEmpty(xhtml)) {
            return false;
        }
        if (xhtml.length() > 200) {
            return true;
        }
        try {
            JSONObject jsonObject = new JSONObject(xhtml);
            int errorCode = JsonUtils.getIntOrDefault(jsonObject, "errorCode", -1);
            return errorCode == -1;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 查询某一页排版任务是否正在进行
     */
    public static boolean isPageInProgress(BookData bookData, int pageNo) {
        // Uses the same key format as typesetPage and typesettingPages; book key abc on page 5
        // gives abc_5.
        String key = bookData.getBookKey() + "_" + pageNo;
        return typesettingPages.containsKey(key);
    }

    /**
     * 用OCR接口识别单个页面的文字
     */
    public static String runOcr(BookData bookData, int pageNo, List<Rect> boxes) {
        // Each box takes four slots: left, top, width and height. For example, Rect(10,20,110,70)
        // gives 10, 20, 100, 50.
        int[] bboxArray = new int[boxes.size() * 4];
        for (int i = 0; i < boxes.size(); i++) {
            Rect box = boxes.get(i);
            bboxArray[i * 4] = box.left;
            bboxArray[i * 4 + 1] = box.top;
            bboxArray[i * 4 + 2] = box.width();
            bboxArray[i * 4 + 3] = box.height();
        }
        try {

            long pdfHandle = DocumentRegistry.acquire(bookData).getHandle();

            // Waits for application init after the handle is acquired and before the native call.
            XBReaderApplication.waitForInit();
            String mergedJpegFile = BookFileHelper.getOcrImagePath(bookData, pageNo);

            // Falls back to the catalog JSON path when the OCR image file is missing. Native code
            // receives whichever path is chosen.
            if (!FileUtils.exists(mergedJpegFile)) {
                mergedJpegFile = BookFileHelper.getCatalogJsonPath(bookData.getBookKey(), pageNo);
            }
            return nativeOcr(mergedJpegFile, pdfHandle, pageNo, bboxArray);

        } finally {
            DocumentRegistry.release(bookData);
        }
    }

    /**
     * 对某一页进行重排
     */
    public static void typeset(BookData bookData,
                               int pageNo,
                               String xhtmlFile,
                               String ocrResultFile) {
        // Always typesets with kpResult false, so a valid catalog JSON result may be copied
        // instead of typesetting.
        typesetPage(bookData, pageNo, xhtmlFile, ocrResultFile, false);
    }

    /**
     * 对某一页进行重排
     */
    public static void typesetPage(BookData bookData,
                                   int pageNo,
                                   String xhtmlFile,
                                   String ocrResultFile,
                                   boolean kpResult) {
        Lock lock = BitmapLocks.getTypesetLock().readLock();

        String key = bookData.getBookKey() + "_" + pageNo;
        try {
            lock.lock();
            // Polls every 100 ms, up to 1200 times (about 120 seconds), while another call holds
            // the same page. After that it goes on whether or not the other call finished.
            if (isPageInProgress(bookData, pageNo)) {
                for (int i = 0; i < 1200; i++) {
                    ThreadUtils.sleep(100L);
                    if (!isPageInProgress(bookData, pageNo)) {
                        break;
                    }
                }
            }

            // The marker is set before the early returns below, and the outer finally removes it
            // on every exit path.
            typesettingPages.put(key, true);

            // A valid result already at the destination ends the call without any native work.
            if (isValidResult(xhtmlFile)) {
                return;
            }

            String tempFile = BookFileHelper.getCatalogJsonPath(bookData.getBookKey(), pageNo);
            // Without kpResult, a valid cached catalog JSON is copied to xhtmlFile instead of
            // typesetting. With kpResult that cache is ignored.
            if (isValidResult(tempFile) && !kpResult) {
                FileUtils.copyFile(tempFile, xhtmlFile);
                return;
            }

            int topMargin;
            int leftMargin;
            int bottomMargin;
            int rightMargin;

            // In odd/even mode, pages with an even pageNo get their own margins. Odd pages, and
            // every page when the mode is off, use the normal margins.
            if (bookData.getLayoutParams().isOddEvenEnabled() && pageNo % 2 == 0) {
                topMargin = bookData.getLayoutParams().getEvenTop();
                leftMargin = bookData.getLayoutParams().getEvenLeft();
                bottomMargin = bookData.getLayoutParams().getEvenBottom();
                rightMargin = bookData.getLayoutParams().getEvenRight();
            } else {
                topMargin = bookData.getLayoutParams().getTop();
                leftMargin = bookData.getLayoutParams().getLeft();
                bottomMargin = bookData.getLayoutParams().getBottom();
                rightMargin = bookData.getLayoutParams().getRight();
            }
            // Uses the same 17-entry layout as export and render, except that entries 2 to 5 carry
            // the margins chosen above instead of 0.
            int[] layoutParams = new int[17];
            layoutParams[0] = bookData.getLayoutParams().isTwoColumns() ? 0 : 1;
            layoutParams[1] = bookData.getLayoutParams().isShowCover() ? 0 : 1;
            // 2:上边距
            layoutParams[2] = topMargin;
            // 3:左边距
            layoutParams[3] = leftMargin;
            // 4:下边距
            layoutParams[4] = bottomMargin;
            // 5:右边距
            layoutParams[5] = rightMargin;
            layoutParams[6] = bookData.getLayoutParams().getIndentMode();
            layoutParams[7] = bookData.getLayoutParams().isParagraphSpacingEnabled() ? 0 : 1;
            layoutParams[8] = bookData.getLayoutParams().getIndentSpaces();
            layoutParams[9] = bookData.getLayoutParams().getSpacesAfterParagraph();
            layoutParams[10] = (int) (10 * bookData.getLayoutParams().getHorizontalSpacing());
            layoutParams[11] = (int) (10 * bookData.getLayoutParams().getVerticalSpacing());
            layoutParams[12] = bookData.getLayoutParams().getEyeProtection();
            layoutParams[13] = bookData.getLayoutParams().getProtectionMode();
            layoutParams[14] = bookData.getLayoutParams().isFixLineBreak() ? 0 : 1;
            layoutParams[15] = bookData.getLayoutParams().getHyphenationMode();
            layoutParams[16] = bookData.getLayoutParams().isAutoDetectCatalog() ? 0 : 1;

            ThemeStyle themeParams = bookData.getRenderParams();

            int[] globalConfig = new int[23];
            // Unlike export, the size here comes from the screen.
            globalConfig[0] = AppPaths.getScreenWidth();
            globalConfig[1] = AppPaths.getScreenHeight();
            globalConfig[2] = (int) AppPaths.scaleDimension(bookData.getLayoutParams().getFontSize());
            globalConfig[3] = (int) AppPaths.scaleDimension(themeParams.getLineSpacing());
            globalConfig[4] = (int) (themeParams.getLineSpacingScale() * 100.0F);
            globalConfig[5] = (int) AppPaths.scaleDimension(themeParams.getParagraphSpacing());
            globalConfig[6] = themeParams.getSpacingType();
            globalConfig[7] = themeParams.getColumnCount();
            globalConfig[8] = themeParams.isJustify() ? 0 : 1;
            globalConfig[9] = (int) (themeParams.getWordSpacingScale() * 100.0F);
            globalConfig[10] = themeParams.isReadBackgroundEnabled() ? themeParams.getReadBackgroundColor() : 0;
            globalConfig[11] = ColorUtil.colorToRgba(themeParams.getTextColor());
            globalConfig[12] = (int) (themeParams.getImageScale() * 100.0F);
            globalConfig[13] = 0;
            globalConfig[14] = themeParams.isCatalogDetectEnabled() ? themeParams.getCatalogLevel() : 0;
            // Uses the same encoding as the other flags: 1 when the header is hidden, 0 when it is
            // shown.
            globalConfig[15] = !themeParams.isShowHeader() ? 1 : 0;
            globalConfig[16] = !themeParams.isAntiShake() ? 1 : 0;
            globalConfig[17] = themeParams.getSkinType();
            globalConfig[18] = themeParams.getFontSizeType();
            globalConfig[19] = themeParams.getNightModeType();
            // The aspect ratio is multiplied by 10000 and truncated, so 1.7777 gives 17777.
            globalConfig[20] = (int) (10000 * AppPaths.getAspectRatio());
            globalConfig[21] = themeParams.getFontSwitchType();
            globalConfig[22] = 1;

            JniException.currentPdfName = bookData.getBookName();
            JniException.currentPageNo = pageNo;

            // Waits for application init before taking the typeset lock and the document handle.
            XBReaderApplication.waitForInit();
            try {
                typesetLock.lock();
                long pdfHandle = DocumentRegistry.acquire(bookData).getHandle();
                String tempXhtmlResult = BookFileHelper.getTypesetTempPath(bookData, pageNo);
                String resultCacheFile = BookFileHelper.getBookmarkJsonPath(bookData.getBookKey(), pageNo);
                // The bookmark JSON cache is considered for seeding the temp result only when the
                // book was read before, no temp result exists yet and the cache file is present.
                if (bookData.getLastReadTime() > 0 && !FileUtils.exists(tempXhtmlResult) && FileUtils.exists(resultCacheFile)) {
                    boolean invalid = false;
                    // With kpResult the cache is never copied. Otherwise it is copied when it is
                    // over 200 characters, reads errorCode as -1, or fails to parse as JSON.
                    if (!kpResult) {
                        try {
                            //判断是否正确，不正确重新排
                            String moveResult = FileUtils.readText(resultCacheFile);
                            if (moveResult.length() > 200) {
                                invalid = true;
                            } else {
                                JSONObject jsonObject = new JSONObject(moveResult);
                                int errorCode = JsonUtils.getIntOrDefault(jsonObject, "errorCode", -1);
                                if (errorCode == -1) {
                                    invalid = true;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            invalid = true;
                        }
                    }
                    if (invalid) {
                        FileUtils.copyFile(resultCacheFile, tempXhtmlResult);
                    }
                }
                // For kpResult, the fifth argument is the ic JSON path instead of the temp result
                // path.
                PageTypesetter.nativePageTypeset(xhtmlFile,
                        ocrResultFile,
                        pdfHandle,
                        pageNo,
                        kpResult ? BookFileHelper.getIcJsonPath(bookData, pageNo) : tempXhtmlResult, globalConfig, layoutParams);
            } finally {
                // The document is released before the typeset lock is freed.
                DocumentRegistry.release(bookData);
                typesetLock.unlock();
            }
        } finally {
            lock.unlock();
            // The key is removed after unlocking, which lets a caller polling on the same page
            // stop waiting.
            typesettingPages.remove(key);
        }
    }

    /**
     * 生成排版数据、填充图片
     */
    public static synchronized void renderPage(BookData bookData,
                                               int pageNo,
                                               boolean nightMode,
                                               boolean coverPage) {

        // The method is synchronized on the class, so renderPage calls never overlap. It typesets
        // with kpResult true into the typeset JSON path, then renders to the page path with an
        // empty OCR result path.
        String xhtmlFile = BookFileHelper.getTypesetJsonPath(bookData, pageNo);
        typesetPage(bookData, pageNo, xhtmlFile, "", true);
        String ocrResultFile = "";
        String mergedJpegFile = BookFileHelper.getPagePath(bookData, pageNo);
        PageTypesetter.render(bookData, pageNo, xhtmlFile, ocrResultFile, mergedJpegFile, nightMode, coverPage);
    }

    /**
     * 解析页面，生成页面调整所用的原页面图片
     */
    public static void prepare(BookData bookData, int pageNo) {
        // The page is rendered like its source image into the preview folder, where renderPage
        // also writes; PreviewActivity empties that folder when it opens and closes.
        BookFileHelper.renderPageToFile(bookData, pageNo, BookFileHelper.getPagePath(bookData, pageNo), -1);
    }

    /**
     * 填充图片，生成最终图片
     */
    public static void render(BookData bookData,
                              int pageNo,
                              String xhtmlFile,
                              String ocrResultFile,
                              String mergedJpegFile,
                              boolean nightMode,
                              boolean coverPage) {
        Lock lock = BitmapLocks.getImageLock().readLock();
        String key = bookData.getBookKey() + "_" + pageNo;
        try {
            lock.lock();
            // Uses the same 100 ms polling as typesetPage, up to about 120 seconds, keyed per page
            // in renderingPages.
            if (renderingPages.containsKey(key)) {
                for (int i = 0; i < 1200; i++) {
                    ThreadUtils.sleep(100L);
                    if (!renderingPages.containsKey(key)) {
                        break;
                    }
                }
            }
            renderingPages.put(key, true);
            bookData.loadParams();
            // If both the page image and the OCR asset already exist, nothing is rendered; the
            // finally block still clears the key.
            if (FileUtils.exists(mergedJpegFile) && FileUtils.exists(BookFileHelper.getOcrAssetPath(bookData, pageNo, coverPage))) {
                return;
            }

            // Entries are built as in typesetPage, but the margins are 0 here, as in export.
            int[] configArray = new int[17];
            configArray[0] = bookData.getLayoutParams().isTwoColumns() ? 0 : 1;
            configArray[1] = bookData.getLayoutParams().isShowCover() ? 0 : 1;
            // 2:上边距
            configArray[2] = 0;
            // 3:左边距
            configArray[3] = 0;
            // 4:下边距
            configArray[4] = 0;
            // 5:右边距
            configArray[5] = 0;
            configArray[6] = bookData.getLayoutParams().getIndentMode();
            configArray[7] = bookData.getLayoutParams().isParagraphSpacingEnabled() ? 0 : 1;
            configArray[8] = bookData.getLayoutParams().getIndentSpaces();
            configArray[9] = bookData.getLayoutParams().getSpacesAfterParagraph();
            configArray[10] = (int) (10 * bookData.getLayoutParams().getHorizontalSpacing());
            configArray[11] = (int) (10 * bookData.getLayoutParams().getVerticalSpacing());
            configArray[12] = bookData.getLayoutParams().getEyeProtection();
            configArray[13] = bookData.getLayoutParams().getProtectionMode();
            configArray[14] = bookData.getLayoutParams().isFixLineBreak() ? 0 : 1;
            configArray[15] = bookData.getLayoutParams().getHyphenationMode();
            configArray[16] = bookData.getLayoutParams().isAutoDetectCatalog() ? 0 : 1;

            ThemeStyle themeParams = bookData.getRenderParams();
            int[] globalConfig = new int[23];
            globalConfig[0] = AppPaths.getScreenWidth();
            globalConfig[1] = AppPaths.getScreenHeight();
            globalConfig[2] = (int) AppPaths.scaleDimension(bookData.getLayoutParams().getFontSize());
            globalConfig[3] = (int) AppPaths.scaleDimension(themeParams.getLineSpacing());
            globalConfig[4] = (int) (themeParams.getLineSpacingScale() * 100.0F);
            globalConfig[5] = (int) AppPaths.scaleDimension(themeParams.getParagraphSpacing());
            globalConfig[6] = themeParams.getSpacingType();
            globalConfig[7] = themeParams.getColumnCount();
            globalConfig[8] = themeParams.isJustify() ? 0 : 1;
            globalConfig[9] = (int) (themeParams.getWordSpacingScale() * 100.0F);
            globalConfig[10] = themeParams.isReadBackgroundEnabled() ? themeParams.getReadBackgroundColor() : 0;
            // Night mode picks the night text color, and both colors go through
            // ColorUtil.colorToRgba.
            globalConfig[11] = nightMode ? ColorUtil.colorToRgba(themeParams.getNightTextColor()) : ColorUtil.colorToRgba(themeParams.getTextColor());
            globalConfig[12] = (int) (themeParams.getImageScale() * 100.0F);
            globalConfig[13] = 0;
            globalConfig[14] = themeParams.isCatalogDetectEnabled() ? themeParams.getCatalogLevel() : 0;
            globalConfig[15] = !themeParams.isShowHeader() ? 1 : 0;
            globalConfig[16] = !themeParams.isAntiShake() ? 1 : 0;
            globalConfig[17] = themeParams.getSkinType();
            globalConfig[18] = themeParams.getFontSizeType();
            globalConfig[19] = themeParams.getNightModeType();
            globalConfig[20] = (int) (10000 * AppPaths.getAspectRatio());
            globalConfig[21] = themeParams.getFontSwitchType();
            // Sends 1 for a non-cover page and 0 for a cover page, whereas export and typesetPage
            // always send 1.
            globalConfig[22] = !coverPage ? 1 : 0;

            JniException.currentPdfName = bookData.getBookName();
            JniException.currentPageNo = pageNo;

            // This is the same path whose existence the skip check above tests.
            String scaledBookFile = BookFileHelper.getOcrAssetPath(bookData, pageNo, coverPage);
            try {

                long pdfHandle = DocumentRegistry.acquire(bookData).getHandle();
                PageTypesetter.nativeRender(xhtmlFile,
                        ocrResultFile,
                        mergedJpegFile,
                        pdfHandle,
                        pageNo,
                        scaledBookFile,
                        globalConfig, configArray);
                ThreadUtils.sleep(1L);
            } finally {
                DocumentRegistry.release(bookData);
            }
        } finally {
            // The key is removed before the image lock is released, the reverse of typesetPage's
            // order.
            renderingPages.remove(key);
            lock.unlock();
        }
    }

    public static String TAG = "PageTypesetter";

    /**
     * 从排版到生成最终图片
     */
    public static void typesetAndRender(BookData bookData, int pageNo, boolean nightMode, boolean coverPage, String xhtmlFile) {
        long start = System.currentTimeMillis();
        long midTime = -1;
        // Typesetting is skipped when xhtmlFile already holds a valid result. render always runs
        // and makes its own skip check.
        boolean needTypeset = !isValidResult(xhtmlFile);
        String ocrResultFile = "";
        // An OCR result file is passed only when the book was read before and that file exists;
        // otherwise the empty path is used.
        if (bookData.getLastReadTime() > 0) {
            String tempOcrResultFile = BookFileHelper.getOcrJsonPath(bookData.getBookKey(), pageNo);
            if (FileUtils.exists(tempOcrResultFile)) {
                ocrResultFile = tempOcrResultFile;
            }
        }
        if (needTypeset) {
            typeset(bookData, pageNo, xhtmlFile, ocrResultFile);
            midTime = System.currentTimeMillis();
            Log.d(TAG, "第" + pageNo + "页排版耗时:" + (midTime - start));
        }
        // The cover flag becomes 1 or 0 when choosing the clean page path.
        String mergedJpegFile = BookFileHelper.getCleanPagePath(bookData, pageNo, coverPage ? 1 : 0);
        render(bookData, pageNo, xhtmlFile, ocrResultFile, mergedJpegFile, nightMode, coverPage);
        // midTime stays -1 when no typesetting ran, so Math.max picks start. For example, start
        // 1000, midTime 1400 and end 1900 log 400 ms of typesetting, 500 ms of rendering and 900
        // ms in total.
        Log.d(TAG, "第" + pageNo + "页渲染耗时:" + (System.currentTimeMillis() - Math.max(midTime, start)));
        Log.d(TAG, "第" + pageNo + "页共耗时:" + (System.currentTimeMillis() - start));
    }

    /**
     * OCR of the rects on a page image: 1-based indexes into the OCR key list, null or [-1] on
     * failure.
     */
    public static native int[] ocrRects(String imagePath, List<Rect> rects);

    /**
     * bbox is the flat left, top, width, height array built by runOcr.
     */
    private static native String nativeOcr(String pdfFile,
                                           long pdfHandle,
                                           int pageNo,
                                           int[] bbox);

    /**
     * typesetPage passes xhtmlFile as the first argument, and either the temp result or the ic
     * JSON path as tempXhtmlResult.
     */
    public static native void nativePageTypeset(String webpajkARGBFile,
                                                String orcResultPath,
                                                long pdfHandle,
                                                int pageNo,
                                                String tempXhtmlResult,
                                                int[] globalConfig,
                                                int[] configArray);

    /**
     * globalConfig holds 23 entries and configArray 17, both built in render.
     */
    public static native void nativeRender(String xhtmlFile,
                                           String ocrResultFile,
                                           String mergedJpegFile,
                                           long pdfHandle,
                                           int pageNo,
                                           String scaledBookFile,
                                           int[] globalConfig,
                                           int[] configArray);

    /**
     * Receives the fixed 720 by 1280 globalConfig and the zero-margin configArray built in export.
     */
    public static native void nativeExport(String epubFile,
                                           long pdfHandle,
                                           int pageNo,
                                           String input_xhtml_file,
                                           String orcResultPath,
                                           String global_pad_config_file,
                                           boolean cover,
                                           boolean vertical,
                                           int[] globalConfig,
                                           int[] configArray);
}
