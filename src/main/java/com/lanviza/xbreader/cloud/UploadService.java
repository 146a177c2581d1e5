/*
 * Uploads a book's PDF to remote file servers as an IntentService. startUpload either appends the
 * book to the running service's queue or starts the service with the book key; onHandleIntent
 * loads and queues the book and runs processQueue, which fetches a server list and pops books one
 * at a time. uploadTask registers a book that has no server id yet, then sends either the whole
 * file to one random server or each page as a 960-px JPEG through a thread pool, followed by retry
 * rounds and a server-side check for missing pages. Pool threads share the servers list,
 * retryPages and the atomic counters, and results reach the UI as EventBus events.
 */
package com.lanviza.xbreader.cloud;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.SizeF;

import app.net.PdfApi;

import app.note.BitmapWriter;
import app.note.BookFileHelper;
import app.note.FileUtils;
import app.util.CollectionUtil;
import app.note.Pair;

import app.storage.AppPaths;

import app.pdf.core.BookData;

import app.event.PdfCreatedEvent;
import app.event.UploadProgressEvent;
import app.event.UploadStatusEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import app.thread.ThreadUtils;

import analytics.Result;

import account.UserManager;

import org.greenrobot.eventbus.EventBus;

import document.DocumentRegistry;
import app.pdf.PdfPage;

public class UploadService extends IntentService {
    public UploadService() {
        super("UploadService");
    }

    // True when the book is being uploaded or waits in the queue.
    public static synchronized boolean isQueued(BookData bookData) {
        UploadService service = instance;
        if (service == null) {
            return false;
        }
        BookData current = service.currentTask;
        // A book that is only queued while nothing is uploading is reported as not queued, because
        // the queue is checked only after a current task exists.
        if (current == null) {
            return false;
        }
        if (current.getBookKey().equals(bookData.getBookKey())) {
            return true;
        }
        // Iterates a snapshot taken under the service instance lock that enqueue and nextTask
        // hold.
        List<BookData> snapshot;
        synchronized (service) {
            snapshot = new ArrayList<>(service.taskQueue);
        }
        for (BookData item : snapshot) {
            if (item.getBookKey().equals(bookData.getBookKey())) {
                return true;
            }
        }

        return false;
    }
    /**
     * Serves as the byte-progress callback of uploadWholePdf; both counts are narrowed to int for
     * the event.
     */
    public static void postProgress(BookData bookData, long completed, long total) {
        EventBus.getDefault().post(new UploadProgressEvent((int) completed, (int) total, bookData.getBookKey(), bookData.getLastReadTime()));
    }
    /**
     * Set in onCreate and cleared in onDestroy; startUpload and isQueued read it to reach the
     * running service.
     */
    public static UploadService instance;
    /**
     * Set by processQueue around each uploadTask call so isQueued can match the book in progress.
     */
    public BookData currentTask;
    /**
     * Guarded by the service instance lock, which enqueue, enqueueIfRunning and nextTask take.
     */
    public LinkedList<BookData> taskQueue = new LinkedList<>();
    /**
     * Set true when processQueue starts and false under the instance lock once the queue is found
     * empty, so enqueueIfRunning either adds a book before the final pop or reports false and
     * startUpload sends a new intent.
     */
    public volatile boolean running = false;
    /**
     * Pool size; processQueue replaces it with server count plus one, and it also drives the page
     * throttle and the server refresh interval.
     */
    public int concurrency = 5;
    /**
     * The class lock serializes callers; the intent carries only the book key, which
     * onHandleIntent turns back into book data.
     */
    public static synchronized void startUpload(Context context, BookData bookData) {
        if (instance != null && instance.enqueueIfRunning(bookData)) {
            return;
        } else {
            Intent intent = new Intent(context, UploadService.class);
            intent.putExtra("com.lanviza.xbreader.pdf.extra.PDF_ID", bookData.getBookKey());
            context.startService(intent);
        }
    }
    // The whole PDF is sent at once when pages average under 50 KB and the file is under 20 MB.
    public final boolean canUploadDirectly(BookData task) {
        // Sizes are in KB, so a 10 MB file of 400 pages gives 10240 / 400 = 25 KB per page and
        // 10240 / 1024 = 10 MB, which qualifies; the document opened here is released in the
        // finally block.
        long size = new File(task.getDir() + task.getBookName() + ".pdf").length() / 1024;
        DocumentRegistry document = DocumentRegistry.open(task);
        try {
            long averageSize = size / document.getPageCount();
            return averageSize < 50 && ((size / 1024) < 20);
        } finally {
            DocumentRegistry.release(task);
        }
    }

    /**
     * Server addresses shared by pool threads; uploadPageImage clears and refills it while uploads
     * run.
     */
    public List servers = new Vector();

    /**
     * Incremented before each pool submit and decremented in uploadPageImage's finally block; the
     * wait loops poll it until it reaches zero.
     */
    public AtomicInteger activeUploads = new AtomicInteger(0);
    public List<Integer> pendingPages = new ArrayList<>();
    /**
     * Replaced in processQueue by a pool sized to the fetched server list.
     */
    public ExecutorService uploadPool = Executors.newFixedThreadPool(5);
    public final void uploadPage(BookData task, String server, int pageIndex) {
        uploadPageImage(task, server, pageIndex);
    }
    public final void retryPage(BookData task, String server, int pageIndex) {
        uploadPageImage(task, server, pageIndex);

    }
    /**
     * Pages whose upload failed, filled by pool threads and drained by retryFailedPages.
     */
    public List retryPages = new Vector();

    public final synchronized BookData nextTask() {
        if (CollectionUtil.isNotEmpty(taskQueue)) {
            return (BookData) taskQueue.pop();
        }
        return null;
    }

    public final synchronized void enqueue(BookData task) {
        taskQueue.add(task);
    }

    private synchronized boolean enqueueIfRunning(BookData task) {
        if (!running) {
            return false;
        }
        taskQueue.add(task);
        return true;
    }

    /**
     * Counts pages known to be on the server for the current book; uploadPages seeds it with pages
     * already uploaded.
     */
    public AtomicInteger completedPages = new AtomicInteger(0);

    /**
     * A snapshot of servers is rechecked for up to 5 s while the list is being refreshed, then one
     * of its servers is picked at random.
     */
    private String pickServer(Random random) {
        ArrayList tempServer = new ArrayList(servers);
        int retry = 0;
        while (retry < 5 && tempServer.isEmpty()) {
            ThreadUtils.sleep(1000);
            tempServer = new ArrayList(servers);
            retry++;
        }
        // If the list is still empty after five retries, Random.nextInt(0) throws
        // IllegalArgumentException.
        return (String) tempServer.get(random.nextInt(tempServer.size()));
    }

    public final void retryFailedPages(BookData task) {
        // Copying and then clearing lets pages that fail again during this round collect in
        // retryPages for the next round.
        ArrayList nagPages = new ArrayList(retryPages);
        retryPages.clear();
        Random random = new Random();
        for (int i = 0; i < nagPages.size(); i++) {
            int pageIndex = (int) nagPages.get(i);
            String server = pickServer(random);
            activeUploads.incrementAndGet();
            uploadPool.submit(()-> {
                uploadPage(task, server, pageIndex);
            });
            // With 4 servers, submitting the seventh concurrent page makes the loop wait until at
            // most 6 remain in flight.
            while (activeUploads.get() > servers.size() * 1.5) {
                ThreadUtils.sleep(1000);
            }
        }
    }

    /**
     * Counts every finished page attempt, successful or not; it is never reset here and only feeds
     * the refresh interval.
     */
    public AtomicInteger finishedCount = new AtomicInteger(0);

    public final void processQueue() {
        running = true;
        // Retries every 5 s until a non-empty list arrives; 3 servers give a pool of 4 threads.
        while (servers.isEmpty()) {
            Result<List<String>> serverList = PdfApi.fetchFileServers();
            if (serverList.isSuccess() && CollectionUtil.isNotEmpty(serverList.getData())) {
                uploadPool.shutdown();
                uploadPool = Executors.newFixedThreadPool(serverList.getData().size() + 1);
                concurrency = serverList.getData().size() + 1;
                servers.addAll(serverList.getData());
                break;
            }
            ThreadUtils.sleep(5000);
        }
        while (true) {
            BookData currentTask;
            // Popping and clearing running under one lock closes the gap in which enqueueIfRunning
            // could add a book that would never be processed.
            synchronized (this) {
                currentTask = nextTask();
                if (currentTask == null) {
                    running = false;
                }
            }
            if (currentTask == null) {
                // Waits for pool work to drain so onHandleIntent returns only after the last pages
                // finish.
                while (activeUploads.get() > 0) {
                    ThreadUtils.sleep(1000);
                }
                return;
            }
            // Books without a saved config are dropped from the queue without an event.
            if (!BookFileHelper.hasConfig(currentTask.getBookKey())) {
                continue;
            }
            this.currentTask = currentTask;
            uploadTask(currentTask);
            this.currentTask = null;
        }
    }

    public final void uploadTask(BookData task) {
        // Counters are reset per book, since pool threads of the previous book have already
        // drained.
        activeUploads.set(0);
        completedPages.set(0);
        // A value of -1 means the book has no server id yet, so it is registered first.
        if (task.getLastReadTime() == -1) {
            Result<Pair<Long, Boolean>> result = PdfApi.uploadPdfInfo(task);
            if (result.isError()) {
                EventBus.getDefault().post(new UploadStatusEvent(2, result.getMessage(), task.getBookKey()));
                return;
            } else {
                if (!UserManager.getInstance().isLoggedIn()) {
                    UserManager.getInstance().refreshToken();
                }
                EventBus.getDefault().post(new UploadStatusEvent(3, result.getMessage(), task.getBookKey()));
            }
            // The first value becomes the server id stored in lastReadTime; when the second is
            // false no content upload is needed and the book is marked done.
            Pair<Long, Boolean> bookId = result.getData();
            task.setLastReadTime(bookId.getFirst());
            BookFileHelper.saveConfig(task);
            EventBus.getDefault().post(new PdfCreatedEvent(task.getLastReadTime(), task.getBookKey()));
            CloudDownloadService.enqueue(UploadService.this, task);
            if (!bookId.getSecond()) {
                task.setAutoCrop(true);
                BookFileHelper.saveConfig(task);
                EventBus.getDefault().post(new UploadStatusEvent(1, "上传成功", task.getBookKey()));
                return;
            }
            if (canUploadDirectly(task)) {

                Random random = new Random();
                int retry = 0;
                // Waits up to 5 s for a server list before picking one.
                while (retry < 5 && servers.isEmpty()) {
                    ThreadUtils.sleep(1000);
                    retry += 1;
                }
                int rand = random.nextInt(servers.size());
                String server = (String) servers.get(rand);
                uploadWholePdf(server, task);
            } else {
                // The five pages starting at the page style offset go to the front of the queue.
                ArrayList beachHeadPages = new ArrayList();
                pendingPages = new ArrayList<>();
                for (int i = 0; i < task.getColumnCount(); i++) {
                    int topStart = i - task.getPageStyle();
                    if (task.getPageStyle() > 0 && topStart >= 0 && topStart < 5) {
                        beachHeadPages.add(i);
                    } else {
                        pendingPages.add(i);
                    }
                }
                if (!beachHeadPages.isEmpty()) {
                    pendingPages.addAll(0, beachHeadPages);
                }
                uploadPages(task);
            }
        } else {
            // A registered book resumes: the server reports which pages are still missing, and
            // only those are sent.
            DocumentRegistry.open(task);
            try {
                if (canUploadDirectly(task)) {
                    Random random = new Random();
                    int rand = random.nextInt(servers.size());
                    String server = (String) servers.get(rand);
                    uploadWholePdf(server, task);
                } else {
                    Result<List<Integer>> uploadedStatus = PdfApi.fetchUnuploadedPages(task.getLastReadTime());
                    if (!uploadedStatus.isError()) {
                        pendingPages = uploadedStatus.getData();
                        uploadPages(task);
                    } else {
                        EventBus.getDefault().post(new UploadStatusEvent(2, uploadedStatus.getMessage(), task.getBookKey()));
                    }
                }
            } finally {
                DocumentRegistry.release(task);
            }
            
        }
    }

    /**
     * Runs on a pool thread; each call pairs one document open with the release in its finally
     * block.
     */
    public final void uploadPageImage(BookData task, String server, int pageIndex) {
        String picturePath = null;
        try {
            PdfPage page = DocumentRegistry.open(task).getPage(pageIndex);
            
            String text = page.extractText(960);
            
            SizeF pageSize = page.getSize();
            int targetWidth = 960;
            // Keeps the page's aspect ratio: a 612 x 792 page gives 960 / 612 x 792 ≈ 1242 px of
            // height.
            int targetHeight = Math.round(targetWidth / pageSize.getWidth() * pageSize.getHeight());
            Bitmap bitmap = page.renderBitmap(targetWidth, targetHeight, Color.WHITE);
            // Files are named by page index, so each page in flight uses its own file.
            picturePath = AppPaths.getUploadDir() + pageIndex + ".jpg";
            BitmapWriter.write(bitmap, picturePath);
            Result<Void> result = PdfApi.uploadPage(server, task.getLastReadTime(), pageIndex, picturePath, text);
            if (result.isError()) {
                retryPages.add(pageIndex);
            } else {
                int finished = completedPages.incrementAndGet();
                EventBus.getDefault().post(new UploadProgressEvent(finished, task.getColumnCount(), task.getBookKey(), task.getLastReadTime()));
                // completedPages is seeded with already uploaded pages, so reaching the page count
                // means the whole book is on the server.
                if (finished != 0 && finished == task.getColumnCount()) {
                    task.setAutoCrop(true);
                    BookFileHelper.saveConfig(task);
                    EventBus.getDefault().post(new UploadStatusEvent(1, "上传成功", task.getBookKey()));
                }
            }
            FileUtils.deleteFile(picturePath);
        } catch (IOException | RuntimeException e) {
            // PdfApi.uploadPage reports a failed request as a RuntimeException.
            e.printStackTrace();
            retryPages.add(pageIndex);
            if (picturePath != null) {
                new File(picturePath).delete();
            }
        } finally {
            DocumentRegistry.release(task);
            // Decrementing here lets the waiting loops proceed even when rendering or upload
            // throws.
            activeUploads.decrementAndGet();
            finishedCount.incrementAndGet();
        }
        // Refresh the server list every few finished pages.
        if (finishedCount.get() % concurrency == 0) {
            Result<List<String>> serverList = PdfApi.fetchFileServers();
            if (serverList.isSuccess() && CollectionUtil.isNotEmpty(serverList.getData())) {
                servers.clear();
                servers.addAll(serverList.getData());
            }
        }
    }


    public final void uploadWholePdf(String server, BookData task) {
        // The file is streamed to one server, with byte progress posted through postProgress.
        Result<Void> result = PdfApi.uploadPdf(server, task.getLastReadTime(), task.getDir() + task.getBookName() + ".pdf", (completed, total)-> {
            postProgress(task, completed, total);
        });
        if (result.isError()) {
            EventBus.getDefault().post(new UploadStatusEvent(2, result.getMessage(), task.getBookKey()));
        } else {
            task.setAutoCrop(true);
            BookFileHelper.saveConfig(task);
            EventBus.getDefault().post(new UploadStatusEvent(1, "上传成功", task.getBookKey()));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
        // Stops the pool from taking new work once the service is destroyed.
        uploadPool.shutdown();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // IntentService delivers intents one at a time on its worker thread, so processQueue runs
        // for one intent while later books join taskQueue through enqueueIfRunning.
        if (intent != null) {
            final String pdfId = intent.getStringExtra("com.lanviza.xbreader.pdf.extra.PDF_ID");
            BookData task = BookFileHelper.loadBookInfo(pdfId);
            enqueue(task);
            processQueue();
        }
    }

    public final void uploadRemainingPages(BookData task) {
        Random random = new Random();
        for (int pageIndex : pendingPages) {
            String server = pickServer(random);
            activeUploads.incrementAndGet();
            uploadPool.submit(() -> retryPage(task, server, pageIndex));
            // With concurrency 4, the loop sleeps while more than 6 pages are in flight.
            while (activeUploads.get() > concurrency * 1.5) {
                ThreadUtils.sleep(1000);
            }
        }
    }

    public final void uploadPages(BookData task) {
        DocumentRegistry.open(task);

        try {
            // Nothing missing means the book is marked done without posting a status event.
            if (CollectionUtil.isEmpty(pendingPages)) {
                task.setAutoCrop(true);
                BookFileHelper.saveConfig(task);
                return;
            }
            // With 100 pages and 30 pending, counting starts at 70, so 30 successes reach 100 and
            // trigger the success event.
            completedPages = new AtomicInteger(task.getColumnCount() - pendingPages.size());
            uploadRemainingPages(task);
            while (activeUploads.get() > 0) {
                ThreadUtils.sleep(3000);
            }

            int roundNum = 0;
            // Up to four retry rounds, each waiting for its pool work to finish.
            while (roundNum < 4 && !retryPages.isEmpty()) {
                retryFailedPages(task);
                while (activeUploads.get() > 0) {
                    ThreadUtils.sleep(3000);
                }
                roundNum++;
            }
            roundNum = 0;
            // The success event is posted only when the server reports no missing pages, checked
            // up to five times 5 s apart.
            while (roundNum < 5) {
                Result<List<Integer>> uploadedStatus = PdfApi.fetchUnuploadedPages(task.getLastReadTime());
                if (uploadedStatus.isSuccess() && CollectionUtil.isEmpty(uploadedStatus.getData())) {
                    task.setAutoCrop(true);
                    BookFileHelper.saveConfig(task);
                    EventBus.getDefault().post(new UploadStatusEvent(1, "上传成功", task.getBookKey()));
                    break;
                }
                ThreadUtils.sleep(5000);
                roundNum++;
            }
        }finally {
            DocumentRegistry.release(task);
        }
    }
}
