/*
 * Runs a background queue that pulls cloud-typeset results for local books and stores them as
 * per-page JSON files. Callers use enqueue or enqueueAll. If the live instance is already draining
 * its queue, the books are appended to it directly. Otherwise an intent carrying the book keys
 * starts the service, and onHandleIntent loads each book and calls processQueue. Each processPdf
 * pass first fetches missing typeset pages, which sets the reflow flag once every page has
 * arrived, then fetches missing OCR pages, which sets the word-wrap flag; syncStatus writes both
 * flags back to the book's config. A book with a config is re-queued after a three-second pause
 * until both flags are true, so the queue keeps cycling until it is empty or requestStop is
 * called.
 */
package com.lanviza.xbreader.cloud;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.lanviza.xbreader.pdf.search.Searcher;

import app.net.ApiResult;
import app.net.PdfApi;

import app.storage.AppPaths;

import app.note.BookFileHelper;
import note.Bytes;
import note.Codec;
import app.note.FileUtils;
import app.util.CollectionUtil;
import app.note.StringUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import app.thread.ThreadUtils;

import analytics.ApiClient;
import analytics.Result;

import model.NamedValue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import app.pdf.core.BookData;

public class CloudDownloadService extends IntentService {
    /**
     * Static flag checked before each pass of the processQueue loop; requestStop sets it and no
     * method here resets it.
     */
    public static boolean stopped;
    /**
     * Pause length in milliseconds, switched by onUploadProgress between 3000 and 10000.
     */
    public long waitDelay = 3000;
    /**
     * Pending BookData items; every access goes through the synchronized pollNext and addToQueue,
     * which lock on this instance.
     */
    public LinkedList queue = new LinkedList();
    /**
     * True while processQueue is draining; enqueue and enqueueAll read it from other threads to
     * choose between appending directly and starting the service, hence volatile.
     */
    public volatile boolean running = false;
    /**
     * Set in onCreate and cleared in onDestroy, giving the static enqueue methods access to the
     * live service.
     */
    public static CloudDownloadService instance;
    public CloudDownloadService() {
        super("CloudDownloadService");
    }

    /**
     * Requires bookmark JSON for the page at getPageStyle, and also for the next page when that
     * index is still below getColumnCount; e.g. page style 4 with 10 columns needs pages 4 and 5,
     * while page style 9 needs only page 9.
     */
    public static boolean isPageCached(BookData pdf) {
        String inferCache1 = BookFileHelper.getBookmarkJsonPath(pdf.getBookKey(), pdf.getPageStyle());
        if(pdf.getPageStyle()+1 <pdf.getColumnCount()) {
            String inferCache2 = BookFileHelper.getBookmarkJsonPath(pdf.getBookKey(), pdf.getPageStyle()+1);
            return FileUtils.fileExists(inferCache1) && FileUtils.fileExists(inferCache2);
        }
        else{
            return FileUtils.fileExists(inferCache1);
        }
    }
    /**
     * Static synchronized, so it holds the same class lock that processQueue takes before it sets
     * running to false; this stops a book from being appended to a queue the worker has just found
     * empty.
     */
    public synchronized static void enqueueAll(Context context, List pdfs) {
        if (instance != null && instance.running) {
            for (BookData pdf : (List<BookData>)pdfs) {
                instance.addToQueue(pdf);
            }
        }
        else{
            Intent intent = new Intent(context, CloudDownloadService.class);

            // put pdf ids
            String pdfIds = ((List<BookData>) pdfs).stream().map(o -> ((BookData) o).getBookKey()).reduce((a, b) -> joinIds(a, b)).orElse("");
            intent.putExtra("EXTRA_PDF_IDS", pdfIds);
            context.startService(intent);
        }
    }
    /**
     * Single-book form of enqueueAll, passing the key through the EXTRA_PDF_ID extra instead.
     */
    public synchronized static void enqueue(Context context, BookData pdf) {
        if (instance!= null && instance.running) {
            instance.addToQueue(pdf);
        }
        else{
            Intent intent = new Intent(context, CloudDownloadService.class);
            intent.putExtra("EXTRA_PDF_ID", pdf.getBookKey());
            context.startService(intent);
        }
    }
    /**
     * Scans each subdirectory of the PDF directory for a config file, parses it, and sets the book
     * key from the folder name and the dir with a trailing separator. Books whose last read time
     * is -1, or that already have both reflow and word wrap set, are left out, so the list holds
     * only books that still need cloud work. A null or empty listing returns an empty list.
     */
    public static List listPdfConfigs() {
        List pdfs = new ArrayList();
        File[] folders = new File(AppPaths.getPdfDir()).listFiles();
        if (folders != null && folders.length > 0) {
            for (File folder : folders) {
                if (!folder.isDirectory()) {
                    continue;
                }
                if (!FileUtils.fileExists(folder.getAbsolutePath() + File.separator + "config")) {
                    continue;
                }
                String conf = FileUtils.readText(folder.getAbsolutePath() + File.separator + "config");
                if (!StringUtils.isEmpty(conf)) {
                    BookData pdf = BookFileHelper.parseBookInfo(conf);
                    pdf.setBookKey(folder.getName());
                    pdf.setDir(folder.getAbsolutePath() + File.separator);
                    if (pdf.getLastReadTime() == -1L) {
                        continue;
                    }
                    if (pdf.isReflow() && pdf.isWordWrap()) {
                        continue;
                    }
                    pdfs.add(pdf);
                }
            }
        }
        return pdfs;
    }

    /**
     * Returns the indexes from 0 up to getColumnCount that have no index.json in the cloud
     * document cache directory. When getPageStyle is nonzero, indexes from getLastPage up to but
     * not including getPageStyle are skipped; e.g. last page 3 and page style 7 skip 3 through 6.
     * If the directory is absent or holds no JSON, every index that is not skipped is returned.
     */
    public static List<Integer> findMissingDocPages(BookData pdf) {
        List doneIndexes = new ArrayList();
        String dirPath = AppPaths.getCloudDocumentCacheDir(pdf.getBookKey());
        File documentDir = new File(dirPath);
        File[] jsonFiles = documentDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".json");
            }
        });
        for (int index = 0; index < pdf.getColumnCount(); index++) {
            if (pdf.getPageStyle() != 0) {
                if (index >= pdf.getLastPage() && index < pdf.getPageStyle()) continue;
            }
            if (jsonFiles == null || jsonFiles.length == 0) {
                doneIndexes.add(index);
                continue;
            }
            String jsonName = index + ".json";
            // Linear scan of the listed files for an exact name match, repeated once per page.
            if (((File) Arrays.<File>stream(jsonFiles).filter(file->isDocumentFileFor(jsonName, file)).findFirst().<File>orElse(null)) == null) {
                doneIndexes.add(index);
                continue;
            }
        }
        return doneIndexes;
    }

    /**
     * Same check as findMissingDocPages, but against the cloud inference cache directory;
     * fetchMissingPages uses it to choose which typeset pages to request.
     */
    public static List<Integer> findMissingPages(BookData pdf) {
        List doneIndexes = new ArrayList();
        String dirPath = AppPaths.getCloudInferenceCacheDir(pdf.getBookKey());
        File inferenceDir = new File(dirPath);
        File[] jsonFiles = inferenceDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".json");
            }
        });
        for (int index = 0; index < pdf.getColumnCount(); index++) {
            if (pdf.getPageStyle() != 0) {
                if (index >= pdf.getLastPage() && index < pdf.getPageStyle()) continue;
            }
            if (jsonFiles == null || jsonFiles.length == 0) {
                doneIndexes.add(index);
                continue;
            }
            String jsonName = index + ".json";
            if (((File) Arrays.<File>stream(jsonFiles).filter(file -> isInferenceFileFor(jsonName, file)).findFirst().<File>orElse(null)) == null) {
                doneIndexes.add(index);
                continue;
            }
        }
        return doneIndexes;
    }

    public static String joinIds(String a, String b) {
        return a + "_" + b;
    }
    public static boolean isDocumentFileFor(final String jsonName, final File file) {
        return file.getName().equals(jsonName);
    }
    public static boolean isInferenceFileFor(String jsonName, File file) {
        return file.getName().equals(jsonName);
    }

    /**
     * Queues every book that listPdfConfigs reports as unfinished; when there are none, no service
     * is started.
     */
    public static void startPendingTypesetting(Context context) {
        List pdfs = listPdfConfigs();
        if (CollectionUtil.isEmpty(pdfs)) {
            return;
        }
        CloudDownloadService.enqueueAll(context, pdfs);
    }

    public static void requestStop(){
        stopped = true;
    }
    /**
     * Books without a config are dropped without being re-queued. The fetch methods set their
     * flags on this same object, so the check after the pause sees the results of this pass.
     */
    public final void processPdf(BookData pdf) {

        if (!BookFileHelper.hasConfig(pdf.getBookKey())) {
            return;
        }
        // Once reflow is set, fetchMissingPages returns immediately, so later passes do only OCR
        // work.
        fetchMissingPages(pdf);
        restoreCachedPages(pdf);
        ThreadUtils.sleep(3000);
        if (pdf.isReflow() && pdf.isWordWrap()) {
            return;
        }
        // not finished yet: queue it again for another pass
        addToQueue(pdf);
    }

    /**
     * Returns early unless the inference cache directory exists and is non-empty. Missing pages
     * are judged against the document cache; when none are missing, word wrap is set and saved
     * without any request.
     */
    public final void restoreCachedPages(BookData pdf) {
        String dirPath = AppPaths.getCloudInferenceCacheDir(pdf.getBookKey());
        File dir = new File(dirPath);
        if (!dir.exists()) {
            return;
        }
        String[] names = dir.list();
        if (names == null || names.length == 0) {
            return;
        }
        List<Integer> missingPages = findMissingDocPages(pdf);
        if (CollectionUtil.isEmpty(missingPages)) {
            pdf.setWordWrap(true);
            syncStatus(pdf);
            return;
        }
        // The request is keyed by the book's last read time and the missing indexes; an error or
        // empty data leaves the flags unchanged, so the next pass retries.
        Result result = PdfApi.fetchOcrPages(pdf.getLastReadTime(), missingPages);
        if (result.isError()) {
            return;
        }
        List<ApiResult> apiResults = (List<ApiResult>) result.getData();
        if (CollectionUtil.isEmpty(apiResults)) {
            return;
        }
        // Counts down once per page that carries content; status 3 pages get an empty array but
        // are not counted. E.g. 5 missing pages, 4 with content and 1 with status 3, leave total
        // at 1, so word wrap stays unset this pass.
        int total = missingPages.size();
        for (ApiResult apiResult : apiResults) {
            int pageNo = apiResult.getCode();
            String path = BookFileHelper.getOcrJsonPath(pdf.getBookKey(), pageNo);
            if (apiResult.getStatus() == 3) {
                FileUtils.writeText(path, "[]");
                continue;
            }
            String item = apiResult.getMessage();
            // An empty message is stored as an empty JSON array; otherwise the message is decoded
            // with Codec and converted to text before writing.
            String json = StringUtils.isEmpty(item) ? "[]" : Bytes.toText(Codec.decode(item));
            FileUtils.writeText(path, json);
            total--;
        }
        if (total == 0) {
            pdf.setWordWrap(true);
            syncStatus(pdf);
        }
    }

    /**
     * Skips books that are already reflowed. When nothing is missing, the book is converted,
     * marked reflowed, saved and reported at 100 percent without any request.
     */
    public final void fetchMissingPages(BookData pdf) {
        if(pdf.isReflow()){
            return;
        }
        List<Integer> missingPages = findMissingPages(pdf);
        if (CollectionUtil.isEmpty(missingPages)) {
            Searcher.convert(pdf);
            pdf.setReflow(true);
            syncStatus(pdf);
            EventBus.getDefault().post(new NamedValue(pdf.getBookKey(), 100));
            return;
        }
        Result result = PdfApi.fetchTypesetPages(pdf.getLastReadTime(), missingPages);
        if (result.isError()) {
            return;
        }
        List<ApiResult> apiResults = (List<ApiResult>) result.getData();
        if (CollectionUtil.isEmpty(apiResults)) {
            return;
        }
        // Page count minus the skipped range between getLastPage and getPageStyle, clamped to at
        // least 1 so the percentage never divides by zero; e.g. 20 columns, page style 8 and last
        // page 3 give 20 - 5 = 15.
        int total = pdf.getColumnCount();
        if (pdf.getPageStyle() > 0) {
            total = pdf.getColumnCount() - (pdf.getPageStyle() - pdf.getLastPage());
            if (total <= 0) {
                total = 1;
            }
        }
        // Starts at the number of requested pages and drops only when a page's payload parses and
        // is written; status 3 pages and parse failures keep it up.
        int remaining = missingPages.size();
        for (ApiResult apiResult : apiResults) {
            int pageNo = apiResult.getCode();
            String docCache = BookFileHelper.getCatalogJsonPath(pdf.getBookKey(), pageNo);
            String inferenceCache = BookFileHelper.getBookmarkJsonPath(pdf.getBookKey(), pageNo);
            // For status 3 pages, both cache paths receive a JSON object with errorCode 3 instead
            // of content.
            if (apiResult.getStatus() == 3) {
                try {
                    JSONObject item = new JSONObject();
                    item.put("errorCode", 3);
                    String decodedString = item.toString();
                    FileUtils.writeText(docCache, decodedString);
                    FileUtils.writeText(inferenceCache, decodedString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                continue;
            }
            try {
                String item = apiResult.getMessage();
                String decodedString = Bytes.toText(Codec.decode(item));
                // The decoded payload must be an object with string fields documentCache and
                // inferenceCache; if either is missing, a JSONException is logged and reported,
                // and that page stays counted as remaining.
                JSONObject obj = new JSONObject(decodedString);
                String doc = obj.getString("documentCache");
                String infer = obj.getString("inferenceCache");
                //documentCache and inferenceCache
                FileUtils.writeText(docCache, doc);
                FileUtils.writeText(inferenceCache, infer);
                // When hasText is true, an empty OCR array is written for the page right away.
                if (obj.has("hasText") && obj.getBoolean("hasText")) {
                    String ocrText = "[]";
                    String path = BookFileHelper.getOcrJsonPath(pdf.getBookKey(), pageNo);
                    FileUtils.writeText(path, ocrText);
                }
                // Builds the page's info JSON from the catalog cache written just above.
                Searcher.convertDocumentToText(docCache, BookFileHelper.getInfoJsonPath(pdf.getBookKey(), apiResult.getCode()));
                remaining--;
            } catch (JSONException e) {
                e.printStackTrace();
                ApiClient.reportCrash(e.getMessage());
            }
        }
        // percentage of pages already received
        int schedule = (total - remaining) * 100 / total;
        // Only when every requested page has been stored is the book converted and marked
        // reflowed.
        if (remaining == 0) {
            Searcher.convert(pdf);
            pdf.setReflow(true);
            syncStatus(pdf);
        }
        // Posts the percentage tagged with the book key, e.g. total 15 with 3 remaining gives (15
        // - 3) * 100 / 15 = 80; UploadActivity listens for these NamedValue events.
        EventBus.getDefault().post(new NamedValue(pdf.getBookKey(), schedule));
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Registers so that onUploadProgress receives posted int events, and publishes this
        // instance for the static enqueue methods.
        EventBus.getDefault().register(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        instance = null;
    }
    /**
     * Runs on the IntentService worker thread: queues each key that loads to stored book info,
     * then drains the whole queue in processQueue before returning.
     */
    @Override
    public void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // 检查是否有情况1的数据：单个 PDF ID
        String pdfId = intent.getStringExtra("EXTRA_PDF_ID");
        if (StringUtils.isNotEmpty(pdfId)) {
            BookData pdf = BookFileHelper.loadBookInfo(pdfId);
            if (pdf != null) {
                addToQueue(pdf);
            }
        } else {
            // 情况2：多个 PDF ID
            String pdfIdsStr = intent.getStringExtra("EXTRA_PDF_IDS");
            if (!StringUtils.isEmpty(pdfIdsStr)) {
                // Splits on the same underscore that joinIds inserts.
                String[] parts = pdfIdsStr.split("_");
                for (String part : parts) {
                    BookData pdf = BookFileHelper.loadBookInfo(part);
                    if (pdf != null) {
                        addToQueue(pdf);
                    }
                }
            }
        }
        processQueue();
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onUploadProgress(int progress) {
        if (progress < 100) {
            this.waitDelay = 3000L;
        } else {
            this.waitDelay = 10000L;
        }
    }

    /**
     * Removes and returns the head of the queue, or returns null when it is empty.
     */
    public final synchronized BookData pollNext() {
        return CollectionUtil.isNotEmpty(this.queue) ? (BookData) this.queue.pollFirst() : null;

    }

    public final synchronized void addToQueue(BookData pdf) {
        this.queue.add(pdf);
    }

    /**
     * Reloads the stored config and copies only the reflow and word-wrap flags onto it, so the
     * queued object's other fields do not overwrite what is saved; nothing is saved if no config
     * loads.
     */
    public final void syncStatus(BookData pdf) {
        BookData pdfInfo = BookFileHelper.loadBookInfo(pdf.getBookKey());
        if (pdfInfo == null) {
            return;
        }
        pdfInfo.setReflow(pdf.isReflow());
        pdfInfo.setWordWrap(pdf.isWordWrap());
        BookFileHelper.saveConfig(pdfInfo);

    }

    /**
     * Loops until the queue is empty or a stop is requested; processPdf re-adding unfinished books
     * keeps the loop going across passes.
     */
    public final void processQueue() {
        this.running = true;
        while (!stopped) {
            BookData pdf = pollNext();
            if (pdf == null) {
                // Re-checks under the class lock held by enqueue and enqueueAll. A book added
                // after the first poll is picked up here, and running turns false only while no
                // enqueue call can run, so a later enqueue starts the service again.
                synchronized (CloudDownloadService.class) {
                    pdf = pollNext();
                    if (pdf == null) {
                        this.running = false;
                        break;
                    }
                }
            }
            processPdf(pdf);
        }
    }
}
