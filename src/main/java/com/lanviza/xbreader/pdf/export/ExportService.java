/*
 * Runs queued book exports in the background as a foreground service with a progress notification.
 * ExportActivity calls startExportService after enqueuing a task, and each handled intent takes
 * the current task from ExportTaskQueue. Only layout mode 0 goes through exportPages before the
 * task is removed. exportPages resumes from a temp PDF, makes sure each page has its patch JSON
 * and typesets the page into the temp file. It then adds a bookmark outline and copies the result
 * into the chosen folder. A static lock guards the service start and the static instance field,
 * which onCreate sets and onDestroy clears.
 */
package com.lanviza.xbreader.pdf.export;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.pdf.TypesetService;
import com.lanviza.xbreader.pdf.TypesetServiceActivity;
import com.lanviza.xbreader.pdf.core.AI;
import com.lanviza.xbreader.pdf.core.PageTypesetter;

import app.note.BookFileHelper;
import app.util.CollectionUtil;
import app.note.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.note.CatalogBuilder;

import app.pdf.core.BookData;
import app.pdf.core.TextItem;

import app.storage.AppPaths;

import export.ExportTask;
import export.ExportTaskQueue;

import document.DocumentRegistry;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

import app.thread.ThreadUtils;

public class ExportService extends IntentService {
    /**
     * Shared by startExportService, onCreate and onDestroy, so the start check and the changes to
     * the instance field do not interleave.
     */
    public static Lock serviceLock = new ReentrantLock();
    /**
     * Set while the service is alive, null otherwise.
     */
    public static ExportService instance = null;

    public String channelId = null;
    /**
     * The same id is used for the foreground notification and for every progress update, so each
     * update replaces the notification already shown.
     */
    public int notificationId = 101;

    /**
     * Does nothing when TypesetService reports notifications as not allowed; tasks already queued
     * then stay in the queue.
     */
    public static synchronized void startExportService(Context context) {
        try {
            serviceLock.lock();
            if (!TypesetService.areNotificationsAllowed()) {
                return;
            }
            Intent intent = new Intent(context, ExportService.class);
            context.startService(intent);
        } finally {
            serviceLock.unlock();
        }
    }

    public ExportService() {
        super("ExportService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            serviceLock.lock();
            instance = this;
        } finally {
            serviceLock.unlock();
        }
        // Becomes foreground right away with a 0 of 100 progress bar, before any task is read.
        showForegroundNotification("导出", "正在准备", 0, 100);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            serviceLock.lock();
            instance = null;
        } finally {
            serviceLock.unlock();
        }
    }

    /**
     * IntentService delivers intents one at a time on its worker thread, and each delivery handles
     * only the current queue head. A task whose book no longer loads is dropped, and a task in any
     * layout mode other than 0 is removed without exporting anything.
     */
    @Override
    public void onHandleIntent(Intent intent) {
        ExportTask task = ExportTaskQueue.getCurrent();
        if (task == null) {
            return;
        }

        BookData book = BookFileHelper.loadBookInfo(task.getBookKey());
        if (book == null) {
            ExportTaskQueue.removeCurrent();
            return;
        }

        if (task.getLayoutMode() == 0) {
            exportPages(task, book);
        }
        // This removal is reached only when exportPages returns normally; if it throws, the task
        // stays at the head of the queue.
        ExportTaskQueue.removeCurrent();
    }

    // Titles with more ASCII characters among the first 12 may be longer
    public final String shortenTitle(String dirName) {
        // The limit is 12 plus half the number of ASCII characters among the first 12. Twelve of
        // them give 12 + 6 = 18, none give 12, and five give 12 + 2 = 14 because of integer
        // division.
        int count = 0;
        for (int i = 0; i < dirName.length(); i++) {
            if (i < 12) {
                char c = dirName.charAt(i);
                // Characters below 127 count here, so DEL is excluded.
                if (c < 127) {
                    count++;
                }
            } else {
                break;
            }
        }

        count = count / 2;
        count += 12;
        if (dirName.length() > count) {
            return dirName.substring(0, count);
        } else {
            return dirName;
        }
    }

    /**
     * Builds a silent, non-vibrating progress notification on the export channel and makes the
     * service foreground with it; tapping it opens TypesetServiceActivity.
     */
    public final void showForegroundNotification(String title, String text, int progress, int max) {
        Intent notificationIntent = new Intent(this, TypesetServiceActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        channelId = createChannel("com.lanviza.xbreader.CHANNEL_ID_EXPORT", "com.lanviza.xbreader.CHANNEL_NAME_EXPORT");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setContentTitle(shortenTitle(title))
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.a)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(null)
                .setOnlyAlertOnce(true)
                .setVibrate(new long[]{0})
                .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        builder.setProgress(max, progress, false);

        // startForeground posts the notification, and the notify call posts it again under the
        // same id.
        startForeground(notificationId, builder.build());
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * On Android 8 (O) and later it registers the channel with no lights, vibration or sound and
     * returns the channel id. On older versions it returns null, so the builder gets a null
     * channel id. It is called for every notification, re-registering the same id each time.
     */
    public final String createChannel(String channelId, String channelName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setVibrationPattern(new long[]{0});
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
            return channelId;
        } else {
            return null;
        }
    }

    /**
     * Builds the same notification as showForegroundNotification but only re-posts it, without
     * calling startForeground again; exportPages calls it once per page.
     */
    public final void updateProgressNotification(String title, String text, int progress, int max) {
        Intent notificationIntent = new Intent(this, TypesetServiceActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        channelId = createChannel("com.lanviza.xbreader.CHANNEL_ID_EXPORT", "com.lanviza.xbreader.CHANNEL_NAME_EXPORT");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setContentTitle(shortenTitle(title))
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.a)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(null)
                .setOnlyAlertOnce(true)
                .setVibrate(new long[]{0})
                .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        builder.setProgress(max, progress, false);

        notificationManager.notify(notificationId, builder.build());
    }

    // Resumes from the last page already written to the temp file
    public final int getStartPageIndex(ExportTask task) {
        // Resumes at the index of the last page in the temp PDF, so with 5 pages written the loop
        // starts again at index 4. With no temp file it starts at 0, and a read failure is
        // rethrown unchecked.
        String tempPath = ExportTaskQueue.getTempPath(task);
        if (!new File(tempPath).exists()) {
            return 0;
        }

        DocumentRegistry registry;
        try {
            registry = new DocumentRegistry(tempPath);
            return registry.getPageCount() - 1;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public final void exportPages(ExportTask task, BookData book) {
        // The resume index is read before the registry is acquired. The finally block releases the
        // registry whether or not the loop fails.
        int startIndex = getStartPageIndex(task);
        try {
            DocumentRegistry registry = DocumentRegistry.acquire(book);
            int startPageIndex = startIndex;
            // Each pass hands one page index and the temp PDF path to PageTypesetter.export. The
            // bound book.getColumnCount() also serves as the progress maximum.
            for (int pageIndex = startPageIndex; pageIndex < book.getColumnCount(); pageIndex++) {
                boolean catalogPage = false;
                // Only pages below getPageStyle() are checked with AI. All later pages are
                // passed as non-catalog pages.
                if (pageIndex < book.getPageStyle()) {
                    catalogPage = AI.isCatalogPage(registry.getHandle(), pageIndex);
                }

                String json = BookFileHelper.getPatchJsonPath(book, pageIndex);
                // A page without its patch JSON is rendered first, because PageTypesetter.export
                // reads that file.
                if (!new File(json).exists()) {
                    renderPageImage(book, pageIndex);
                }

                String pdf = ExportTaskQueue.getTempPath(task);
                // Per-page image path in the temp directory, deleted again right after the page is
                // exported.
                String img = AppPaths.getTempDir() + pageIndex + ".jpg";
                PageTypesetter.export(book, pageIndex, pdf, json, img, task.getOcrMode() == 0, catalogPage);
                FileUtils.deleteFile(img);
                final String title = "正在导出:" + book.getBookName();
                // With pageIndex 4 and a count of 10, the text reads "5/10" and the bar shows 5 of
                // 10.
                final String msg = (pageIndex + 1) + "/" + book.getColumnCount();
                updateProgressNotification(title, msg, pageIndex + 1, book.getColumnCount());
            }
            String dirPath = task.getOutputDir();
            // The separator lets the file name join onto the folder, e.g. "/storage/x/Books" plus
            // a book named Novel gives "/storage/x/Books/Novel.pdf".
            if (!dirPath.endsWith(File.separator)) {
                dirPath += File.separator;
            }
            // The outline is written into the temp file before copying, so the copy carries the
            // bookmarks. The temp file is then deleted, so a later export of the same task starts
            // from page 0.
            writePdfWithOutline(ExportTaskQueue.getTempPath(task), CatalogBuilder.build(book));
            FileUtils.copyFile(ExportTaskQueue.getTempPath(task), dirPath + book.getBookName() + ".pdf");
            FileUtils.deleteFile(ExportTaskQueue.getTempPath(task));
        } finally {
            DocumentRegistry.release(book);
        }
    }

    /**
     * synchronized keeps two page renders on one service instance from overlapping. When the OCR
     * page file is not accepted, typesetting writes the patch JSON, and its duration decides the
     * pause below.
     */
    public final synchronized void renderPageImage(BookData book, int pageIndex) {
        long costMs = 0;

        String ocrImagePath = BookFileHelper.getOcrPagePath(book, pageIndex);
        String out = BookFileHelper.getPatchJsonPath(book, pageIndex);
        // When PageTypesetter.isValidResult accepts the OCR page file, it is copied as the patch
        // and costMs stays 0, so no pause follows.
        if (!PageTypesetter.isValidResult(ocrImagePath)) {
            long t1 = System.currentTimeMillis();
            PageTypesetter.typeset(book, pageIndex, out, "");
            long t2 = System.currentTimeMillis();
            costMs = t2 - t1;
        } else {
            FileUtils.copyFile(ocrImagePath, out);
        }

        // Back off after slow typesetting, at most 30 seconds
        if (costMs > 10) {
            double d = costMs;
            d = d * 0.5;
            if (d > 30 * 1000) {
                d = 30 * 1000;
            }
            ThreadUtils.sleep((long) d);
        }
    }

    /**
     * Rebuilds the PDF's bookmark tree from up to three levels of outline items, each jumping to a
     * fit-width view of its page. An empty list leaves the file untouched, and deeper levels are
     * ignored.
     */
    public static void writePdfWithOutline(String path, List<TextItem> outline) {
        if (CollectionUtil.isEmpty(outline)) {
            return;
        }

        // Loaded from the bytes, since saving over the file a document is read from corrupts it.
        try (PDDocument writer = Loader.loadPDF(FileUtils.readBytes(path))) {
            {
                PDDocumentOutline bookmarks = new PDDocumentOutline();
                // The new outline replaces any outline the document already has.
                writer.getDocumentCatalog().setDocumentOutline(bookmarks);

                {
                    for (TextItem item : outline) {
                        PDOutlineItem node = new PDOutlineItem();
                        node.setTitle(item.getText());
                        // The target page is chosen by the item's getTarget() value.
                        PDPageFitWidthDestination page = new PDPageFitWidthDestination();
                        // PDFBox page indices are zero-based, so a target of 0 points at the first
                        // page of the exported file.
                        page.setPage(writer.getPage(item.getTarget()));

                        PDActionGoTo action = new PDActionGoTo();
                        action.setDestination(page);
                        node.setAction(action);

                        bookmarks.addLast(node);
                        // Items with no children stop at this level.
                        if (item.getItems() == null || item.getItems().size() == 0) {
                            continue;
                        }

                        for (TextItem innerItem : item.getItems()) {
                            PDOutlineItem innerNode = new PDOutlineItem();
                            innerNode.setTitle(innerItem.getText());
                            PDPageFitWidthDestination innerPage = new PDPageFitWidthDestination();
                            innerPage.setPage(writer.getPage(innerItem.getTarget()));

                            PDActionGoTo innerAction = new PDActionGoTo();
                            innerAction.setDestination(innerPage);
                            innerNode.setAction(innerAction);

                            node.addLast(innerNode);
                            if (innerItem.getItems() == null || innerItem.getItems().size() == 0) {
                                continue;
                            }

                            // Third and last level; children of these items are not read.
                            for (TextItem grandXyzRef : innerItem.getItems()) {
                                PDOutlineItem grandNode = new PDOutlineItem();
                                grandNode.setTitle(grandXyzRef.getText());
                                PDPageFitWidthDestination grandPage = new PDPageFitWidthDestination();
                                grandPage.setPage(writer.getPage(grandXyzRef.getTarget()));

                                PDActionGoTo grandAction = new PDActionGoTo();
                                grandAction.setDestination(grandPage);
                                grandNode.setAction(grandAction);

                                innerNode.addLast(grandNode);
                            }
                        }
                    }
                }
            }
            // Saves over the same path the bytes were read from, and any IOException is rethrown
            // unchecked.
            writer.save(path);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
