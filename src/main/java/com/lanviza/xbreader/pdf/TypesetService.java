/*
 * Runs background typesetting of PDF pages one page at a time while the service holds a foreground
 * progress notification. startTypesetting either launches the service with an intent carrying book
 * ids or pushes the ids onto the front of the live instance's queue. The onHandleIntent loop then
 * repeatedly hands the queue head to processPdf, which typesets one page, and removes the id once
 * processPdf reports the book finished. pendingIds is guarded by the instance monitor and the
 * static lock guards instance; the queue head keeps its document acquired in DocumentRegistry. The
 * queue is persisted so TypesetServiceActivity can list it, and start/stop pause the worker
 * between pages.
 */
package com.lanviza.xbreader.pdf;

import android.Manifest;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import config.AppConfig;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.pdf.core.AI;
import com.lanviza.xbreader.pdf.core.PageTypesetter;

import app.storage.AppPaths;
import app.storage.ConfigPreferences;

import app.note.BookFileHelper;
import app.note.StringUtils;
import app.util.CollectionUtil;
import app.note.FileUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.pdf.core.BookData;

import app.thread.ThreadUtils;

import document.DocumentRegistry;

public class TypesetService extends IntentService {
    private static final String EXTRA_PDF_IDS = "com.lanviza.xbreader.pdf.extra.PDF_IDS";
    private static final String CHANNEL_ID_TYPESET = "com.lanviza.xbreader.CHANNEL_ID_TYPESET";
    private static final String CHANNEL_NAME_TYPESET = "com.lanviza.xbreader.CHANNEL_NAME_TYPESET";
    public String logTag = "TypesetService";

    /**
     * Queue of book keys in work order. Index 0 is the book being typeset and the only one whose
     * document is held acquired.
     */
    public ArrayList pendingIds;
    public AppConfig config;
    /**
     * 1 makes processPdf wait in 2-second steps after its page, 0 lets it return; startTypesetting
     * and onStart reset it to 0.
     */
    public volatile int pauseState = 0;
    /**
     * True while the worker loop is active. startTypesetting reads it to choose between enqueuing
     * into this instance and sending a fresh intent.
     */
    public volatile boolean running = false;
    public String channelId = null;
    public int notificationId = 100;
    /**
     * Set in onCreate and cleared in onDestroy, both under lock.
     */
    public static TypesetService instance = null;
    public static Lock lock = new ReentrantLock();

    public TypesetService() {
        super("TypesetService");
        pendingIds = new ArrayList();
    }

    /**
     * Reading under lock pairs with the locked writes in onCreate and onDestroy.
     */
    public static TypesetService getInstance() {
        try {
            lock.lock();
            return instance;
        } finally {
            lock.unlock();
        }
    }

    /**
     * On Android 13 and later, both app-level notifications and the POST_NOTIFICATIONS grant are
     * required; earlier versions always pass. startTypesetting and enqueuePdfIds drop the request
     * when this is false.
     */
    public static boolean areNotificationsAllowed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(AppPaths.getContext());
            if (!notificationManagerCompat.areNotificationsEnabled()) {
                return false;
            }
            if (ContextCompat.checkSelfPermission(AppPaths.getContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    // Intentionally empty.
    public static void noOp() {
    }

    /**
     * Holding lock for the whole decision keeps instance and its running flag from changing
     * between the check and the action. A running instance gets the ids enqueued directly and no
     * intent is sent; otherwise a start intent carries them.
     */
    public static synchronized void startTypesetting(Context context, ArrayList paramIds) {
        if (!AppConfig.getInstance().isTypesetServiceEnabled()) {
            return;
        }

        try {
            lock.lock();
            if (!areNotificationsAllowed()) {
                return;
            }
            if (instance == null) {
                Intent intent = new Intent(context, TypesetService.class);
                intent.putStringArrayListExtra(EXTRA_PDF_IDS, paramIds);
                context.startService(intent);
                return;
            }
            if (!instance.running) {//被系统终止后，instance不为null，但是running=false，需要重新拉起
                Intent intent = new Intent(context, TypesetService.class);
                intent.putStringArrayListExtra(EXTRA_PDF_IDS, paramIds);
                context.startService(intent);
            }else{
                instance.enqueuePdfIds(paramIds);
                // Clears any pause so a worker waiting in processPdf picks up the reordered queue.
                instance.pauseState = 0;
            }
        }finally {
            lock.unlock();
        }
    }

    /**
     * Does nothing when no service exists; otherwise removePendingId also moves the document hold
     * if the head was removed.
     */
    public static void removeFromService(String id){
        try {
            lock.lock();
            if(instance==null){
                return;
            }
            instance.removePendingId(id);
        }finally {
            lock.unlock();
        }
    }

    // Intentionally empty.
    public static void noOpHook() {
    }

    /** A reader typesets in the foreground: the worker waits until stop. */
    public static void start() {
        TypesetService service = instance;
        if (service != null) {
            service.pauseState = 1;
        }
    }

    /** The reader has its pages, or has left: the worker goes on. */
    public static void stop() {
        TypesetService service = instance;
        if (service != null) {
            service.pauseState = 0;
        }
    }

    /**
     * Builds a progress notification that opens TypesetServiceActivity, promotes the service to
     * foreground with it, and posts it under notificationId so later updateProgressNotification
     * calls replace it.
     */
    public final void showForegroundNotification(String msg, String msg2, int progress, int max){
        Intent intent = new Intent(this, TypesetServiceActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        channelId = createNotificationChannel(CHANNEL_ID_TYPESET, CHANNEL_NAME_TYPESET);

        String title = truncateTitle(msg);;
        NotificationCompat.Builder builder =  new NotificationCompat.Builder(this, channelId)
                .setContentTitle(title)
                .setContentText(msg2)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.a)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(null)
                .setOnlyAlertOnce(true)
                .setVibrate(new long[]{0})
                .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        builder.setProgress(max, progress, false);

        startForeground(notificationId, builder.build());

        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * On Android O and later, registers the channel with lights, vibration and sound off and
     * returns its id; below O it returns null.
     */
    public final String createNotificationChannel(String channelId, String channelName) {
        String CHANNEL_ONE_ID = channelId;
        String CHANNEL_ONE_NAME = channelName;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setVibrationPattern(new long[]{0});
            notificationChannel.setSound(null,null);
            notificationManager.createNotificationChannel(notificationChannel);
            return CHANNEL_ONE_ID;
        }

        return null;
    }

    /**
     * Returns the head without removing it, or null for an empty queue.
     */
    public synchronized String peekPendingId() {
        if (CollectionUtil.isEmpty(pendingIds)) {
            return null;
        }
        return ((String) (pendingIds.get(0)));
    }

    /**
     * Starts at the reader's saved page (READER_PAGE_NO plus book key), scans forward to the last
     * page, then backward to page 0. It skips pages that already have a patch JSON or that
     * isPageCatalogued accepts. Example: 10 pages, saved page 7, pages 7 to 9 done: the scan
     * returns 6 if 6 lacks a file. -1 means every page is handled, which callers treat as a
     * finished book.
     */
    public final int findNextUntypesetPage(BookData bookData) {
        String bookKey = bookData.getBookKey();
        int startPage = ConfigPreferences.getIntPreference("READER_PAGE_NO" + bookKey);
        for (int pageIndex = (startPage); pageIndex < bookData.getColumnCount(); pageIndex++) {
            if (FileUtils.fileExists(BookFileHelper.getPatchJsonPath(bookData, pageIndex))) {
                continue;
            }
            if (isPageCatalogued(bookData, pageIndex)) {
                continue;
            }
            return pageIndex;
        }
        for (int pageIndex = (startPage - 1); pageIndex >= 0; pageIndex--) {
            if (FileUtils.fileExists(BookFileHelper.getPatchJsonPath(bookData, pageIndex))) {
                continue;
            }
            if (isPageCatalogued(bookData, pageIndex)) {
                continue;
            }
            return pageIndex;
        }
       return -1;
    }

    /**
     * Counts pages whose patch JSON exists; pages skipped as catalogued are not counted. The
     * result is the progress numerator.
     */
    public final int countTypesetPages(BookData bookData) {
        int count = 0;
        for (int pageIndex = 0; pageIndex < bookData.getColumnCount(); pageIndex++) {
            if (!FileUtils.fileExists(BookFileHelper.getPatchJsonPath(bookData, pageIndex))) {
                if(isPageCatalogued(bookData,pageIndex)){
                    continue;
                }
                continue;
            }
            count++;
        }
        return count;
    }

    /**
     * Pages at or above getPageStyle always return false. A cached value of 1 answers true without
     * opening the document. The cache key is per book, not per page, so one true result makes
     * every page below getPageStyle count as catalogued, while a stored 0 is re-asked each time.
     */
    public final boolean isPageCatalogued(BookData bookData,int pageIndex) {
        if(pageIndex>=bookData.getPageStyle()){
            return false;
        }
        boolean isCatalogPage = false;
        int hasCatalogPage = ConfigPreferences.getIntPreferenceOrDefault("CATALOG_PAGE" + bookData.getBookKey(), 0);
        if(hasCatalogPage==1){
            return true;
        }else{
            // The finally pairs the release with acquire even if AI.isCatalogPage throws.
            try {
                isCatalogPage = AI.isCatalogPage(DocumentRegistry.acquire(bookData).getHandle(), pageIndex);
                ConfigPreferences.putNumberPreference("CATALOG_PAGE" + bookData.getBookKey(), isCatalogPage ? 1 : 0);
            } finally {
                DocumentRegistry.release(bookData);
            }
        }

        return isCatalogPage;
    }

    /**
     * Walks the ids from last to first and puts each one at the front, so the first given id ends
     * as head. Example: queue [C] and ids [A,B] gives [B,C] and then [A,B,C]. An id already queued
     * is swapped with the head, so [X,A,Y] with [A] becomes [A,X,Y]. Ids without book info or with
     * no page left are skipped.
     */
    public synchronized void enqueuePdfIds(List paramIds) {
        if (!config.isTypesetServiceEnabled()) {
            return;
        }
        if (!areNotificationsAllowed()) {
            return;
        }
        if (CollectionUtil.isEmpty(paramIds)) {
            return;
        }
        // The head before reordering is remembered so the document hold can move to the new head.
        String currentPdfId = "";
        if (CollectionUtil.isNotEmpty(pendingIds)) {
            currentPdfId = (String) pendingIds.get(0);
        }
        for (int i = paramIds.size() - 1; i >= 0; i--) {
            String paramId = ((String) paramIds.get(i));
            BookData bookData = BookFileHelper.loadBookInfo(paramId);
            if (bookData == null) {
                continue;
            }
            if(findNextUntypesetPage(bookData)==-1){
                continue;
            }
            if (pendingIds.contains(paramId)) {
                int index = pendingIds.indexOf(paramId);
                Collections.swap(pendingIds, index, 0);
            } else {
                pendingIds.add(0, paramId);
            }

        }
        String newPdfId = "";
        if (CollectionUtil.isNotEmpty(pendingIds)) {
            newPdfId = (String) pendingIds.get(0);
        }

        // Keep the document of the queue head open and release the previous head.
        if (StringUtils.isEmpty(currentPdfId) && StringUtils.isNotEmpty(newPdfId)) {
            BookData newBookData = BookFileHelper.loadBookInfo(newPdfId);
            DocumentRegistry.acquire(newBookData);
        } else if (StringUtils.isNotEmpty(currentPdfId) && StringUtils.isNotEmpty(newPdfId)) {
            if (!currentPdfId.equals(newPdfId)) {
                BookData newBookData = BookFileHelper.loadBookInfo(newPdfId);
                DocumentRegistry.acquire(newBookData);

                BookData currBookData = BookFileHelper.loadBookInfo(currentPdfId);
                DocumentRegistry.release(currBookData);
            }
        }
        // Persists the new order for TypesetServiceActivity.
        savePendingList();
    }


    /**
     * If the removed id was the head, its document is released and the next head's document is
     * acquired. An id not in the queue changes nothing but still triggers a save.
     */
    public synchronized void removePendingId(String pdfId) {
        if (CollectionUtil.isEmpty(pendingIds)) {
            return;
        }
        int pos = pendingIds.indexOf(pdfId);
        if (pos == 0) {
            BookData bookData = BookFileHelper.loadBookInfo(pdfId);
            DocumentRegistry.release(bookData);
        }
        pendingIds.remove(pdfId);
        if (pos == 0 && CollectionUtil.isNotEmpty(pendingIds)) {
            DocumentRegistry.acquire(BookFileHelper.loadBookInfo((String) pendingIds.get(0)));
        }
        savePendingList();
    }

    public final void savePendingList() {
        ArrayList saveIdList = new ArrayList();
        if (CollectionUtil.isNotEmpty(pendingIds)) {
            saveIdList.addAll(pendingIds);
        }
        // Stored as one string joined with "_"; TypesetServiceActivity splits it on the same
        // character.
        String ids = StringUtils.join(saveIdList, "_");
        ConfigPreferences.putPreference("BACKGROUND_TYPESET_LIST",ids);
    }

    /**
     * Publishes instance and enters foreground before any intent is handled.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        config = AppConfig.getInstance();

        try {
            lock.lock();
            instance = this;
        }finally {
            lock.unlock();
        }
        showForegroundNotification("页面排版", "正在准备",0,100);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the hold that enqueuePdfIds or removePendingId took for the head.
        String headId = peekPendingId();
        if (headId != null) {
            DocumentRegistry.release(BookFileHelper.loadBookInfo(headId));
        }
        try {
            lock.lock();
            // Clearing instance makes the next startTypesetting send a fresh intent.
            instance = null;
        }finally {
            lock.unlock();
        }
        running = false;
    }

    /**
     * Runs on the IntentService worker thread. A true result from processPdf means the book is
     * finished or unreadable and is removed; false means one page was done and the same head comes
     * back. The loop ends when the queue drains or typesetting is disabled in settings.
     */
    @Override
    public void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        running = true;
        final ArrayList<String> paramIds = intent.getStringArrayListExtra(EXTRA_PDF_IDS);
        if (paramIds == null) {
            return;
        }
        // Sets a thread priority slightly below the default.
        Process.setThreadPriority(Process.THREAD_PRIORITY_LESS_FAVORABLE);
        enqueuePdfIds(paramIds);
        String pdfId = nextPendingIdOrIdle();
        while (pdfId != null) {
            boolean success = processPdf(pdfId);
            if (success) {
                removePendingId(pdfId);
            }
            pdfId = nextPendingIdOrIdle();
            if (!config.isTypesetServiceEnabled()) {
                return;
            }
        }
        running = false;
    }

    /**
     * The empty check and clearing running happen under lock, the same lock startTypesetting
     * holds. startTypesetting therefore either enqueues before this check or sees running false
     * and sends a new intent.
     */
    private String nextPendingIdOrIdle() {
        try {
            lock.lock();
            String next = peekPendingId();
            if (next == null) {
                running = false;
            }
            return next;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onStart(@Nullable Intent intent,int startId){
        super.onStart(intent,startId);
        // Each start intent clears any pause.
        pauseState = 0;
    }

    /**
     * Counts characters below 127 among the first 15 and allows 15 plus half that count. Example:
     * a 30-character ASCII title gives 15 + 7 = 22 and is cut to 22; a fully non-ASCII title is
     * cut to 15.
     */
    public final String truncateTitle(String str) {
        int len = 0;
        String value = str;
        int maxLen = 15;
        for (int i = 0; i < value.length() && i < maxLen; i++) {
            if (value.charAt(i) < 127) {
                len++;
            }
        }
        maxLen = 15 + (len / 2);
        if (value.length() >
                maxLen) {
            value = value.substring(0, maxLen);
        }
        return value;
    }
    /**
     * Skips books no longer queued, for example after removeFromService. The method is
     * synchronized on the instance, so enqueuePdfIds and removePendingId wait through the
     * typesetting and the throttle sleep.
     */
    public final synchronized void typesetPage(BookData bookData,int pageIndex){
        boolean inQueue = pendingIds.contains(bookData.getBookKey());
        if(!inQueue){
            return;
        }

        String ocrImagePath = BookFileHelper.getOcrPagePath(bookData, pageIndex);
        String patchJsonPath = BookFileHelper.getPatchJsonPath(bookData, pageIndex);

        long costTime = 0;
        // A valid result at the OCR path is copied instead of typeset, which leaves costTime at 0
        // and so skips the sleep.
        boolean existsPatchJson = PageTypesetter.isValidResult(ocrImagePath);
        if (existsPatchJson) {
            FileUtils.copyFile(ocrImagePath, patchJsonPath);
        } else {
            long startTime = System.currentTimeMillis();
            // Below getPageStyle, pages for which AI.isCatalogPage returns true get no patch file.
            if (pageIndex < bookData.getPageStyle()) {
                boolean isCatalogPage = false;
                try {
                    isCatalogPage = AI.isCatalogPage(DocumentRegistry.acquire(bookData).getHandle(), pageIndex);
                }finally {
                    DocumentRegistry.release(bookData);
                }
                if (!isCatalogPage) {
                    Log.d(logTag, "后台排版中");
                    PageTypesetter.typeset(bookData, pageIndex, patchJsonPath, "");
                }
            } else {
                Log.d(logTag, "后台排版中");
                PageTypesetter.typeset(bookData, pageIndex, patchJsonPath, "");
            }

            costTime = System.currentTimeMillis() - startTime;
        }
        savePendingList();
        if(!config.isTypesetServiceEnabled()){
            return;
        }
        // Throttles by sleeping costTime times a ratio chosen by getTypesetLevel, capped at 30 s;
        // levels outside 1 to 5 keep 1.0. Example: 4000 ms at level 2 sleeps 2000 ms, and 20 s at
        // level 5 gives 55 s, capped to 30 s.
        if (costTime > 10) {
            int spendTimeFactor = config.getTypesetLevel();
            float ratio = 1.0f;
            switch (spendTimeFactor) {
                case 1:
                    ratio = 0.25f;
                    break;
                case 2:
                    ratio = 0.5f;
                    break;
                case 3:
                    ratio = 1.25f;
                    break;
                case 4:
                    ratio = 2.0f;
                    break;
                case 5:
                    ratio = 2.75f;
                    break;
            }

            long sleepTime = (long) Math.min(costTime * ratio, 30 * 1000f);

            ThreadUtils.sleep(sleepTime);
        }
    }

    /**
     * Returns true when the book cannot be loaded or has no page left, so the caller removes it.
     * Otherwise it typesets one page and returns false.
     */
    public final boolean processPdf(String pdfId) {
        BookData bookData = BookFileHelper.loadBookInfo(pdfId);
        if (bookData == null) {
            return true;
        }

        int pageIndex = findNextUntypesetPage(bookData);
        if(pageIndex==-1){
            return true;
        }
        String msg = bookData.getBookName();
        int typesetCount = countTypesetPages(bookData);
        String msg2 = typesetCount + "/" + (bookData.getColumnCount());
        updateProgressNotification(msg, msg2, typesetCount, bookData.getColumnCount());

        if (pageIndex>=0 && pageIndex<bookData.getColumnCount()) {
            // Stores the count from before this page; TypesetServiceActivity adds 1 to show the
            // page in progress.
            ConfigPreferences.putNumberPreference("BACKGROUND_LOCAL_TYPESET_" + pdfId, typesetCount);
            typesetPage(bookData,pageIndex);
        }
        
        // Waits while paused, refreshing the notification every 2 s, until pauseState returns to 0
        // or typesetting is disabled.
        while (pauseState == 1) {
            String title = msg;
            String text = "暂停中";
            updateProgressNotification(title, text, typesetCount, bookData.getColumnCount());
            Log.d(logTag, "暂停中");
            ThreadUtils.sleep(2 * 1000);
            if (!AppConfig.getInstance().isTypesetServiceEnabled()) {
                break;
            }
        }

        return false;
    }

    /**
     * Like showForegroundNotification but only posts; the same notificationId replaces the current
     * notification.
     */
    public final void updateProgressNotification(String msg,String msg2,int progress,int max){
        Intent intent = new Intent(this, TypesetServiceActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        channelId = createNotificationChannel(CHANNEL_ID_TYPESET, CHANNEL_NAME_TYPESET);

        String title = truncateTitle(msg);;
        NotificationCompat.Builder builder =  new NotificationCompat.Builder(this, channelId)
                .setContentTitle(title)
                .setContentText(msg2)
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

}
