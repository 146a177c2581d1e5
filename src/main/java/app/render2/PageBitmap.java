/*
 * Builds one screen-wide bitmap from vertical slices of per-page images. It can add header text, a
 * page-number footer and a progress-and-time gauge, controlled by PdfSettings options three, five
 * and four. The constructor renders at once; each render replaces bitmap and records
 * contentBottom, and drawProgress paints onto that bitmap, both under the object's lock. getBitmap
 * returns null while the bitmap is missing or recycled and schedules retryRender on a background
 * thread, which then calls document.invalidateView. getContentTop and getHeaderTop add the same 20
 * scaled units that render reserves for the header.
 */
package app.render2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.lanviza.xbreader.pdf.core.CV;
import com.lanviza.xbreader.pdf.ocrrender.TextHelper;

import app.note.BookFileHelper;
import app.util.DateFormats;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import app.pdf.PdfSettings;
import app.pdf.core.BookData;
import app.storage.AppPaths;

import app.thread.ThreadUtils;

public class PageBitmap {
    public Bitmap bitmap;

    public BookData config;

    public PdfSettings prefs;

    /**
     * Raw list of PageSegment in drawing order; render and getSegments cast its elements.
     */
    public List segments;

    public RLRenderer document;

    public int height;

    public int topOffset;

    public int padding;

    public String title;

    public String footer;

    public int progress;

    public int contentBottom = 0;

    public boolean nightMode;

    public int renderMode;

    public PageBitmap(RLRenderer document,
                      List segments,
                      int height,
                      int topOffset,
                      int padding,
                      BookData config,
                      PdfSettings prefs,
                      int progress,
                      boolean nightMode,
                      int renderMode) {
        this.height = height;
        this.config = config;
        this.document = document;
        this.segments = segments;
        this.topOffset = topOffset;
        this.padding=padding;
        this.prefs = prefs;

        this.progress = progress;
        this.nightMode = nightMode;
        this.renderMode = renderMode;
        // Renders at once on the constructing thread. On IOException the bitmap is dropped, so
        // getBitmap renders it again.
        try {
            render();
        } catch (IOException e) {
            e.printStackTrace();
            bitmap = null;
        }
    }

    /**
     * Draws a small gauge at the scaled indent near the bottom edge. It paints a background patch,
     * a rounded outline 1.8 times the text height wide with a small filled cap on its right, a
     * fill proportional to progress, and the current time to the right. Nothing is drawn when
     * there is no usable bitmap.
     */
    public synchronized void drawProgress(int progress) {
        if (bitmap == null) {
            return;
        }
        if (bitmap.isRecycled()) {
            return;
        }
        Paint iPaint = new Paint();
        Typeface typeface = TextHelper.getTypeface();
        if (typeface != null) {
            iPaint.setTypeface(typeface);
        }
        int x = (int) AppPaths.scaleDimension(config.getRenderParams().getIndent());
        // This is the field height, the bitmap's height; the local height declared below shadows
        // it only from that point on.
        float y = height - padding * 0.8f;
        Canvas canvas = new Canvas(bitmap);

        iPaint.setColor(BookFileHelper.getBackgroundColor(config, nightMode));
        iPaint.setStyle(Paint.Style.FILL);
        // 先绘制背景
        canvas.drawRect(x, y, x + AppPaths.scaleDimension(50), y + AppPaths.scaleDimension(30), iPaint);
        iPaint.setColor(0xFF6F6F6F);
        iPaint.setTextSize(AppPaths.scaleDimension(10));
        float height = AppPaths.scaleDimension(10);
        float width = height * 1.8f;
        float spanh = height * 0.35f;
        float spanw = height * 0.2f;
        float strokeWidth = AppPaths.getDimensionValueE();
        iPaint.setStyle(Paint.Style.STROKE);
        // 根据strokeWidth调整矩形
        iPaint.setStrokeWidth(AppPaths.getDimensionValueE());
        canvas.drawRoundRect(new RectF(x, y, x + width, y + height),  AppPaths.scaleDimension(3), AppPaths.scaleDimension(3), iPaint);

        iPaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(new RectF(x + width, y + spanh, x + width + spanw, y + spanh + height * 0.3f),
                AppPaths.scaleDimension(5), AppPaths.scaleDimension(5), iPaint);
        // 绘制占位符
        if (progress < 20) {
            // Below 20 the fill turns red; otherwise it keeps the outline's gray.
            iPaint.setColor(0xFFFF0000);
        }
        // The fill leaves 4 scaled units of the outline's width free and is at least 1 pixel. If
        // scaleDimension(10) is 10, width is 18, and progress 50 gives (18 − 4) × 0.5 = 7;
        // progress 0 still draws 1.
        float realWidth = (width - AppPaths.scaleDimension(4)) * (progress / 100.0f);
        realWidth = realWidth < 1 ? 1 : realWidth;
        canvas.drawRoundRect(new RectF(x + strokeWidth * 2, y + strokeWidth * 2,
                x + strokeWidth * 2 + realWidth, y + strokeWidth * 2 + height - strokeWidth * 4),
                strokeWidth * 2 , strokeWidth * 2, iPaint);
        String dateStr = DateFormats.formatTime(new Date());
        iPaint.setColor(0xFF6F6F6F);
        // 绘制日期
        canvas.drawText(dateStr, x + width + spanw + AppPaths.scaleDimension(5), y + spanh + AppPaths.scaleDimension(5.5f), iPaint);
    }

    public final void drawErrorMessage(Canvas canvas, Bitmap bitmap) {
        // 设置画笔
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.FILL);

        // 设置文字大小和字体
        paint.setTextSize(18 * AppPaths.getDimensionValueE());
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));


        // 计算文字的起始位置
        int x = (int)(16 * AppPaths.getDimensionValueE());
        int y = (int)(bitmap.getHeight() * 0.3);

        // 计算每行文字的高度
        int lineHeight = (int)((18 * AppPaths.getDimensionValueE()) * 1.5f);

        // 绘制文字
        canvas.drawText("自动排版出现错误！", x, y, paint);
        y += lineHeight;
        canvas.drawText("请通过首页-当前PDF-右侧三个点然后清除缓存重试！", x, y, paint);
        y += lineHeight;
        canvas.drawText("如果问题依旧，请联系我们：", x, y, paint);
        y += lineHeight;
        canvas.drawText("微信：reader-support", x, y, paint);
        y += lineHeight;
        canvas.drawText("QQ：100000000", x, y, paint);
        y += lineHeight;
        canvas.drawText("或者通过首页-更多-联系我们查看联系方式", x, y, paint);
        y += lineHeight;
        canvas.drawText("您的反馈是我们优化的方向！", x, y, paint);
        y += lineHeight;
        canvas.drawText("谢谢使用小白PDF阅读器！", x, y, paint);
    }

    /**
     * Callers must handle null. Each call that finds no usable bitmap schedules another background
     * render and returns at once.
     */
    public Bitmap getBitmap() {
        if (bitmap != null && !bitmap.isRecycled()) {
            return bitmap;
        }
        ThreadUtils.execute(() -> {
            retryRender();
        });
        return null;
    }

    public int getContentTop() {
        if (prefs.getOptionThree()) {
            return topOffset + (int) AppPaths.scaleDimension(20);
        }
        return topOffset;
    }

    public String getTitle() {
        return title;
    }

    public String getFooter() {
        return footer;
    }

    /**
     * Returns the bitmap y where the last drawn segment ended, as recorded by render; it stays 0
     * if no segment was drawn.
     */
    public int getContentBottom() {
        if (prefs.getOptionThree()) {
            AppPaths.scaleDimension(20);
        }
        for (PageSegment s : (List<PageSegment>)segments) {
            s.getHeight();
            s.getBottom();
            s.getTop();
            s.getOffset();
        }

        return contentBottom;
    }

    public List<PageSegment> getSegments() {
        return segments;
    }

    public int getHeaderTop() {
        int result = this.topOffset;
        if (prefs.getOptionThree()) {
            return result + (int) AppPaths.scaleDimension(20);
        }
        return result;
    }



    /**
     * invalidateView runs in finally, so the view is asked to redraw even when rendering fails
     * again.
     */
    public final void retryRender() {
        try {
            render();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            document.invalidateView();
        }
    }

    /**
     * Synchronized so drawProgress cannot paint while the bitmap is being replaced. The nested
     * drawProgress call at the end reenters the same lock.
     */
    public final synchronized void render() throws IOException {
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        // Bitmap.createBitmap rejects zero sizes, so each dimension is at least 1.
        bitmap = Bitmap.createBitmap(AppPaths.getScreenWidth() > 0 ? AppPaths.getScreenWidth() : 1, height > 0 ? height : 1, conf); // this creates a MUTABLE bitmap

        Canvas canvas = new Canvas(bitmap);

        Paint iPaint = new Paint();
        iPaint.setAntiAlias(true);  // Enable anti-aliasing
        iPaint.setColor(BookFileHelper.getBackgroundColor(config, nightMode));
        iPaint.setStyle(Paint.Style.FILL);

        Typeface typeface = TextHelper.getTypeface();
        if (typeface != null) {
            iPaint.setTypeface(typeface);
        }


        canvas.drawColor(BookFileHelper.getBackgroundColor(config, nightMode));

        // yPointer starts at topOffset, the header text's baseline; after the header it equals the
        // content top that getContentTop reports.
        int yPointer = topOffset;
        if (prefs.getOptionThree()) {
            iPaint.setColor(0xFF6F6F6F);
            iPaint.setTextSize(AppPaths.getDimensionValueE() * 10);
            // 绘制书名
            String content = config.getBookName();
            canvas.drawText(content, (int)AppPaths.scaleDimension(config.getRenderParams().getIndent()), yPointer, iPaint);
            yPointer += (int)AppPaths.scaleDimension(20);
        }
        // yPointer does not advance per segment, so each slice's position below the content top
        // comes only from its own offset.
        for (PageSegment x: (List<PageSegment>)segments) {
            String pageImagePath = BookFileHelper.getCleanPagePath(config, x.getIndex(), renderMode);
            // 先获取分辨率，如果宽高一样，那么检查图片是不是白色的
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true; // 只解码图片信息，不加载图片数据
            BitmapFactory.decodeFile(pageImagePath, options);

            int originWidth = options.outWidth;
            int originHeight = options.outHeight;

            // A square image for which CV.isWhite returns true stops the whole render with the
            // error text. Later segments, the footer and the gauge are skipped.
            if (originWidth == originHeight) {
                if (CV.isWhite(pageImagePath)) {
                    drawErrorMessage(canvas, bitmap);
                    return;
                }
            }
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(pageImagePath, false);
            // The source region in image pixels spans the segment's rows from top to bottom and
            // the screen width, clamped to the image. A 1000 by 1500 image and a segment from 1400
            // to 1600 on a wider screen give columns 0 to 1000 and rows 1400 to 1499. An empty
            // result falls back to the whole image.
            Rect rect = new Rect(0, x.getTop(), AppPaths.getScreenWidth(), x.getBottom());
            // 检查rect是否超过了图片原始分辨率
            if (rect.top < 0) {
                rect.top = 0;
            }
            if (rect.right > originWidth) {
                rect.right = originWidth;
            }
            if (rect.bottom >= originHeight) {
                rect.bottom = originHeight - 1;
            }
            if (rect.isEmpty()) {
                rect = new Rect(0, 0, originWidth, originHeight);
            }

            Bitmap temp = decoder.decodeRegion(rect, null);
            // The decoder and the slice are recycled right after drawing, since each segment opens
            // its own.
            decoder.recycle();
            canvas.drawBitmap(temp, 0, yPointer + x.getOffset(), iPaint);
            temp.recycle();

            // Overwritten for each segment, so it ends as the bottom of the last slice.
            contentBottom = yPointer + x.getOffset() + rect.height();
        }


        if (prefs.getOptionFive()) {
            // This local footer is not stored, so getFooter still returns whatever setFooter last
            // set.
            String footer = "";
            // With one segment the text shows its page index; with more, it shows the first and
            // last index as a range.
            if (segments.size() == 1) {
                footer = " 第" + ((PageSegment)segments.get(0)).getIndex() + "页";
            } else if (segments.size() > 1) {
                footer = " 第" + ((PageSegment)segments.get(0)).getIndex() + "至"
                        + ((PageSegment)segments.get( segments.size() - 1)).getIndex() +"页";
            }
            iPaint.setTextSize(AppPaths.scaleDimension(10));
            iPaint.setColor(0xFF6F6F6F);
            int width = (int)iPaint.measureText(footer);
            // Right-aligned so the text ends the scaled indent before the right edge. Its baseline
            // offsets mirror the spanh and 5.5 offsets of the time text in drawProgress.
            int footerX = canvas.getWidth()
                    - (int) AppPaths.scaleDimension(config.getRenderParams().getIndent())
                    - width;
            canvas.drawText(footer, footerX, height - padding * 0.8f + AppPaths.scaleDimension(3.5f)
                    + AppPaths.scaleDimension(5.5f), iPaint);
        }

        if (prefs.getOptionFour()) {
            drawProgress(progress);
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }
}
