/*
 * Runs an on-device layout test over the locally stored books, page by page, on a background
 * thread, and shows each result on screen. runPdfTest reads a saved progress record, picks the
 * book to resume, and walks the book list from that index down to index 0, calling renderPdfPages
 * for each book. For every page, renderPdfPages produces two page images and hands each one to
 * showPage or showOcrPage on the UI thread. It then waits for the volatile pageRendered flag
 * before going on. The volatile cancelled flag is set by the stop button or by onDestroy and ends
 * both loops, and progress is saved after every page so a restart resumes there.
 */
package com.lanviza.xbreader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanviza.xbreader.pdf.core.CV;

import app.pdf.core.BookData;
import model.BookRecord;
import app.storage.ConfigPreferences;
import app.thread.ThreadUtils;
import app.note.BitmapWriter;
import app.note.BookFileHelper;
import app.note.FileUtils;
import app.util.CollectionUtil;

import java.util.List;

public class TestActivity extends AppCompatActivity {
    public TextView statusText;
    public Button stopButton;
    public ImageView pageImage;
    public ScrollView scrollView;

    public long startTime;

    /**
     * Static so it can serve as a click listener through a method reference; deleting the pdf_test
     * record makes the next run start again from the last book in the list at page 0.
     */
    public static void clearCache(View view) {
        ConfigPreferences.delete("pdf_test");
    }

    /**
     * Handshake between threads: the worker clears it before posting a page, showPage or
     * showOcrPage sets it on the UI thread once the view is updated, and the worker polls it;
     * volatile makes the UI thread's write visible to the polling thread.
     */
    public volatile boolean pageRendered = false;

    /**
     * Read by the loops in runPdfTest and renderPdfPages before each book and each page, so a stop
     * takes effect only after the page in progress finishes.
     */
    public volatile boolean cancelled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getSupportActionBar().hide();
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_test);
        statusText = findViewById(R.id.tv_status);
        stopButton = findViewById(R.id.btn_stop);
        pageImage=findViewById(R.id.iv_page);
        scrollView=findViewById(R.id.scroll_view);
        View clearCache = findViewById(R.id.btn_clear);
        clearCache.setOnClickListener(TestActivity::clearCache);
        // The test runs off the main thread, so every view update below goes through
        // ThreadUtils.runOnUiThread.
        ThreadUtils.runInBackground(this::runPdfTest);
        stopButton.setOnClickListener(this::stopTest);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the background test loop once the screen goes away; the page already in progress
        // still runs to its end.
        cancelled = true;
    }
    public final void setStatus(String text){
        statusText.setText(text);
    }
    public final void runPdfTest() {
        List<BookRecord> records = BookFileHelper.listLocalBooks();

        if (CollectionUtil.isEmpty(records)) {
            ThreadUtils.runOnUiThread(()->{setStatus("没有PDF文件");});
            return;
        }

        // The record has the form bookName:::::____pageIndex; with no saved record it defaults to
        // the last book in the list at page 0.
        String record = ConfigPreferences.getPreferenceOrDefault("pdf_test",records.get(records.size()-1).getBookName()+":::::____0");

        String bn=record.split(":::::____")[0];
        int lastp=Integer.parseInt(record.split(":::::____")[1]);
        // The saved index counts pages already finished, so stepping back one repeats the last
        // finished page; for example a stored 5 resumes at page 4, while 0 stays 0.
        if(lastp>0){
            lastp--;
        }

        int totalBookCount = records.size();
        int currentBookIndex=0;
        // If the saved name matches no book, the index stays 0, so only the first book is tested,
        // starting at the saved page.
        for(int i=0;i<records.size();i++){
            if(records.get(i).getBookName().equals(bn)){
                currentBookIndex=i;
                break;
            }
        }
        startTime=System.currentTimeMillis();
        // Books are numbered from the end of the list: with 10 books, index 9 is shown as book 1
        // of 10.
        String statusMessage = "正在测试:\n" + records.get(currentBookIndex).getBookName() + "\n当前第" + (records.size() - currentBookIndex) + "本，共:" + totalBookCount + "本PDF\n当前PDF进度:"  + lastp + "/" + records.get(currentBookIndex).getColumnCount();
        ThreadUtils.runOnUiThread(()->{setStatus(statusMessage);});
        // Walks the list backwards to index 0; lastp is reset after the first book, so only the
        // resumed book starts part way through.
        while (currentBookIndex >= 0&&!cancelled) {
            BookRecord book = records.get(currentBookIndex);
            renderPdfPages(book.copy(), lastp, currentBookIndex, totalBookCount);
            currentBookIndex--;
            lastp=0;
        }
    }

    public final void stopTest(View view){
        cancelled = true;
    }
    /**
     * Fits the page to the scroll view height: a 1000 px tall bitmap in a 2000 px tall view gets
     * scale 2.0. The scaled bitmap is written back into the array shared with the worker, and the
     * view is sized to it.
     */
    public final void showPage(String message, Bitmap[] bitmaps){
        int scrollViewHeight=scrollView.getHeight();
        scrollView.scrollTo(0,0);
        statusText.setText(message);
        //计算缩放比例
        float scale = scrollViewHeight / (float) bitmaps[0].getHeight();
        bitmaps[0]= BitmapWriter.scale(bitmaps[0],scale);
        RelativeLayout.LayoutParams layoutParams
                = (RelativeLayout.LayoutParams) pageImage.getLayoutParams();
        layoutParams.width = bitmaps[0].getWidth();
        layoutParams.height = bitmaps[0].getHeight();

        Bitmap b = bitmaps[0];
        // A bitmap whose byte count exceeds 104857600 is drawn at half size, while the layout
        // params keep the full scaled size.
        if (b.getByteCount() > 104857600) {
            b = BitmapWriter.scale(b, 0.5f);
        }
        pageImage.setLayoutParams(layoutParams);
        pageImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        pageImage.setBackground(new BitmapDrawable(b));
        pageImage.invalidate();
        // Set last, so the waiting worker only moves on after the view has been updated.
        pageRendered=true;
    }
    /**
     * Runs the same steps as showPage for the image of the second layout pass and sets the same
     * pageRendered flag.
     */
    public final void showOcrPage(String message, Bitmap[] bitmaps){
        int scrollViewHeight=scrollView.getHeight();
        scrollView.scrollTo(0,0);
        statusText.setText(message);
        //计算缩放比例
        float scale = scrollViewHeight / (float) bitmaps[0].getHeight();
        bitmaps[0]= BitmapWriter.scale(bitmaps[0],scale);
        RelativeLayout.LayoutParams layoutParams
                = (RelativeLayout.LayoutParams) pageImage.getLayoutParams();
        layoutParams.width = bitmaps[0].getWidth();
        layoutParams.height = bitmaps[0].getHeight();

        Bitmap b = bitmaps[0];
        if (b.getByteCount() > 104857600) {
            b = BitmapWriter.scale(b, 0.5f);
        }
        pageImage.setLayoutParams(layoutParams);
        pageImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        pageImage.setBackground(new BitmapDrawable(b));
        pageImage.invalidate();
        pageRendered=true;
    }
    /**
     * startPage is zero-based. The currentBookIndex parameter receives the list index; the status
     * shows it as totalBooks - currentBookIndex. This throws a RuntimeException and ends the run
     * when a decoded page is square and CV.isWhite accepts its file.
     */
    public final void renderPdfPages(BookData book, int startPage, int currentBookIndex, int totalBooks) {
        for (int i = startPage; i < book.getColumnCount()&&!cancelled; ) {
            final int currentPage = i;
            // Output of page currentPage-2 is removed once the run is two pages past it, e.g. page
            // 5 removes page 3's files; pages 0 and 1 skip this.
            if(currentPage>1){
                int prev = currentPage-2;
                String imagePath=BookFileHelper.getCleanPagePath(book,prev,2);
                String saveTXT=BookFileHelper.getOcrAssetPath(book,prev,false);
                FileUtils.deleteFile(imagePath);
                FileUtils.deleteFile(saveTXT);
                String ocrImagePath=BookFileHelper.getCleanPagePath(book,prev,1);
                String ocrSaveTXT=BookFileHelper.getOcrAssetPath(book,prev,true);
                String ocrJsonPath=BookFileHelper.getOcrPagePath(book,prev);
                FileUtils.deleteFile(ocrImagePath);
                FileUtils.deleteFile(ocrSaveTXT);
                FileUtils.deleteFile(ocrJsonPath);
            }
            // The current page's outputs of both variants are deleted first, so any file decoded
            // below must have been written after this point.
            String imagePath=BookFileHelper.getCleanPagePath(book,currentPage,2);
            String saveTXT=BookFileHelper.getOcrAssetPath(book,currentPage,false);
            FileUtils.deleteFile(imagePath);
            FileUtils.deleteFile(saveTXT);

            String imagePath2=BookFileHelper.getCleanPagePath(book,currentPage,1);
            String saveTXT2=BookFileHelper.getOcrAssetPath(book,currentPage,true);
            FileUtils.deleteFile(imagePath2);
            FileUtils.deleteFile(saveTXT2);

            pageRendered=false;
            long s = System.currentTimeMillis();
            // The return value is unused; the call is only timed, and renderTime later sets how
            // long the worker sleeps before polling.
            BookFileHelper.getLayoutJsonPath(book, currentPage);
            long renderTime = System.currentTimeMillis() - s;
            // Elapsed minutes since runPdfTest started, truncated to one decimal: 125000 ms gives
            // 2.083 minutes, times 10 is 20.83, cut to 20, shown as 2.0.
            float timeUsed = (int) ((System.currentTimeMillis() - startTime) / 1000f / 60f * 10f) / 10f;
            String statusMessage = "共耗时" + timeUsed + "分钟\n正在测试原始页面排版:\n" + book.getBookName() + "\n当前第" + (totalBooks-currentBookIndex) + "本，共:" + totalBooks + "本PDF\n当前PDF进度:"  + currentPage + "/" + book.getColumnCount();
            Bitmap[] bitmaps=new Bitmap[1];
            bitmaps[0]=BitmapFactory.decodeFile(BookFileHelper.getCleanPagePath(book,currentPage,2));
            if(bitmaps[0].getWidth()==bitmaps[0].getHeight()&& CV.isWhite(BookFileHelper.getCleanPagePath(book,currentPage,2))){
                throw new RuntimeException("测试："+book.getBookName()+"第"+currentPage+"页排版错误");
            }
            ThreadUtils.runOnUiThread(()->{showPage(statusMessage, bitmaps);});
            // Sleeps a third of the layout time, then polls pageRendered every 10 ms at most 1000
            // times, about 10 seconds, and continues even if the view never reported.
            ThreadUtils.sleep(renderTime / 3);
            for(int k=0;k<1000;k++){
                if(pageRendered){
                    break;
                }
                ThreadUtils.sleep(10);
            }
            // Cleared again so the second wait only ends once the OCR page is shown.
            pageRendered=false;
            s = System.currentTimeMillis();
            BookFileHelper.getLayoutJsonPath(book, currentPage);
            renderTime = (System.currentTimeMillis() - s);
            String astatusMessage = "共耗时" + (int) ((System.currentTimeMillis() - startTime) / 1000f / 60f * 10f) / 10f + "分钟\n正在测试OCR排版:\n" + book.getBookName() + "\n当前第" + (totalBooks-currentBookIndex) + "本，共:" + totalBooks + "本PDF\n当前PDF进度:"  + currentPage + "/" + book.getColumnCount();
            Bitmap[] abitmaps=new Bitmap[1];
            abitmaps[0]=BitmapFactory.decodeFile(BookFileHelper.getCleanPagePath(book,currentPage,1));
            if(abitmaps[0].getWidth()==abitmaps[0].getHeight()&&CV.isWhite(BookFileHelper.getCleanPagePath(book,currentPage,1))){
                throw new RuntimeException("测试："+book.getBookName()+"第"+currentPage+"页排版错误");
            }
            ThreadUtils.runOnUiThread(()->{showOcrPage(astatusMessage, abitmaps);});
            ThreadUtils.sleep(renderTime / 3);
            for(int k=0;k<1000;k++){
                if(pageRendered){
                    break;
                }
                ThreadUtils.sleep(10);
            }
            // i grows only after both passes, so the saved value is the number of pages finished
            // in this book, in the format runPdfTest parses.
            i++;
            ConfigPreferences.putPreference("pdf_test",book.getBookName()+":::::____"+i);
        }
    }
}
