/*
 * Builds a screen-width bitmap of one document page from its cached page image. decodePage reads
 * the image size, and for two theme colors it first writes a color-inverted copy. When overlay is
 * enabled it decodes only a horizontal region chosen by auto, manual or fixed borders. The result
 * is scaled so that its width fits the screen, its height is capped near 99 MiB of ARGB pixels,
 * and a gradient footer strip is added below. The new bitmap, its size and scale are published in
 * that order, the old bitmap is recycled, and the page layout is loaded. Any missing or
 * undecodable image leads to createPlaceholder instead.
 */
package pdf.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;

import com.lanviza.xbreader.pdf.core.CV;

import app.note.BookFileHelper;
import app.note.FileUtils;
import app.note.NoteHelper;

import app.pdf.core.BookData;
import app.pdf.core.PageLayout;
import app.pdf.core.ThemeStyle;

import app.reader.ColorScheme;
import app.render.Task;

import app.storage.AppPaths;

import app.thread.ThreadUtils;

public class PageBitmap extends Task {

    /**
     * Chooses the dark or light background color passed to getBackgroundColor.
     */
    public boolean dark;

    /**
     * Replaced by decodePage and createPlaceholder, and read by getBitmap, which may run on
     * another thread.
     */
    public volatile Bitmap bitmap;

    public volatile int bitmapWidth;

    public volatile int bitmapHeight;

    /**
     * Height of the gradient strip added below the page image, included in bitmapHeight.
     */
    public int footerHeight = (int) (AppPaths.getDimensionValueE() * 12);

    public int pageIndex;

    /**
     * Pixels hidden at the page's top; set from outside through setCropTop and subtracted by the
     * renderers when stacking pages.
     */
    public int cropTop;

    public PageLayout pageText;

    // Ratio of the decoded source size to the bitmap size.
    public float scale = 1.0F;

    // Page bitmap can be cropped left.
    public int cropLeft = 0;

    public BookData document;

    public PageBitmap(BookData document, int pageIndex, boolean dark) {
        this.document = document;
        this.pageIndex = pageIndex;
        this.dark = dark;
        // Decoding runs synchronously in the constructor, so a page is usable as soon as it is
        // constructed.
        decodePage();
    }

    public int getPageIndex() {
        return pageIndex;
    }

    @Override
    public void release() {
        super.release();
        // Copied to a local first so the null and recycled checks and the recycle act on the same
        // object.
        Bitmap temp = bitmap;

        if (temp != null && !temp.isRecycled()) {
            temp.recycle();
        }
    }

    public Bitmap getBitmap() {
        if (bitmap == null || bitmap.isRecycled()) {
            // A missing or recycled bitmap triggers an asynchronous decode, and this call returns
            // null; callers must retry later.
            ThreadUtils.execute(() -> reload());
            return null;
        }

        return bitmap;
    }

    public PageLayout getPageText() {
        return pageText;
    }

    /**
     * Synchronized so that a background reload and another decode do not interleave their field
     * updates.
     */
    public final synchronized void decodePage() {
        String cachePath = BookFileHelper.ensurePageImage(document, pageIndex);
        boolean v = FileUtils.fileExists(cachePath);

        if (!v) {
            createPlaceholder();
            return;
        }

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        BitmapFactory.Options boundOptions = new BitmapFactory.Options();
        boundOptions.inJustDecodeBounds = true;
        // Bounds-only decode, so that the size is known without loading pixels.
        BitmapFactory.decodeFile(cachePath, boundOptions);
        int sourceWidth = boundOptions.outWidth;
        int sourceHeight = boundOptions.outHeight;

        if (sourceWidth <= 0 || sourceHeight <= 0) {
            createPlaceholder();
            return;
        }

        int themeColor = BookFileHelper.getBackgroundColor(document, dark);
        // These two theme colors get a color-inverted copy of the page.
        boolean reverse = themeColor == -16777216 || themeColor == -14803426;
        String patchedPath = cachePath;

        // The inverted copy is written under the temp background directory, named by page index,
        // and is decoded instead of the cached image.
        if (reverse) {
            patchedPath = AppPaths.getTempSubDir("background") + pageIndex + ".jpg";
            ThemeStyle renderParams = document.getRenderParams();
            CV.reverseColor(cachePath, patchedPath, themeColor, renderParams.getWideScreen(),
                    renderParams.getTitleFontSize(), renderParams.getPageDelay());
        }

        boolean smoothScroll = document.isOverlayEnabled();
        Bitmap tempBitmap = null;

        // Without overlay, the whole image is decoded at once and cropLeft keeps its current
        // value.
        if (!smoothScroll) {
            bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            tempBitmap = BitmapFactory.decodeFile(patchedPath);
        } else {
            int right = sourceWidth;

            // Auto borders come from the cached image. borders[0] becomes the left crop and
            // borders[1] is taken off the right, and each is widened by 16 scaled units. Example:
            // a width of 1000 with borders 50 and 40 and a 16-unit pad of 32 crops from 18 to 992.
            if (document.isAutoBorder()) {
                int[] borders = CV.autoBorder(cachePath);

                if (borders == null || borders.length < 2) {
                    right -= 1;
                } else {
                    cropLeft = borders[0];
                    cropLeft -= AppPaths.scaleDimension(16);
                    right -= borders[1];
                    right += AppPaths.scaleDimension(16);
                }
            } else {
                // With manual borders, even page indexes use the getOdd values and odd indexes use
                // the getEven values.
                if (document.isManualBorder()) {
                    if (pageIndex % 2 == 0) {
                        cropLeft = document.getOddLeftBorder();
                        right -= document.getOddRightBorder();
                    } else {
                        cropLeft = document.getEvenLeftBorder();
                        right -= document.getEvenRightBorder();
                    }
                } else {
                    cropLeft = document.getLeftBorder();
                    right -= document.getRightBorder();
                }
            }

            if (cropLeft < 0) {
                cropLeft = 0;
            }

            try {
                // Keeps the region inside the image width before decodeRegion.
                if (right >= sourceWidth) {
                    right = sourceWidth - 1;
                }

                BitmapRegionDecoder rd = BitmapRegionDecoder.newInstance(patchedPath, false);
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    tempBitmap = rd.decodeRegion(new Rect(cropLeft, 0, right, sourceHeight), options);
                } finally {
                    rd.recycle();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (tempBitmap == null) {
            createPlaceholder();
            return;
        }

        int targetWidth = AppPaths.getScreenWidth();

        if (targetWidth <= 0) {
            targetWidth = 1;
        }

        int width = tempBitmap.getWidth();
        int height = tempBitmap.getHeight();
        // Example: a region 2000 wide on a 1000 screen gives scale 2, so a height of 3000 becomes
        // 1500.
        float scale = width / (float) targetWidth;

        if (scale <= 0 || Float.isNaN(scale) || Float.isInfinite(scale)) {
            scale = 1;
        }

        // The floor of 0.4 limits enlargement to 2.5 times. Example: a width of 200 gives 0.2,
        // clamped to 0.4, and the image is drawn 500 wide at the left.
        float originalScale = Math.max(0.4F, scale);
        int pageHeight = (int) (height / originalScale);

        if (pageHeight <= 0) {
            pageHeight = 1;
        }

        // Row cap is 99 MiB divided by 4 bytes per pixel times the width. Example: a width of 1080
        // gives 24030 rows, and a page of 30000 rows raises scale by 30000/24030.
        long maxByteSize = 99 * 1024 * 1024L;
        long size = targetWidth * 4L;
        int max = (int) (maxByteSize / size);

        int imageHeight = pageHeight;

        if (max > 0 && pageHeight > max) {
            originalScale = originalScale * (pageHeight / (float) max);
            imageHeight = max;
        }

        // The footer rows are added on top of the capped height.
        Bitmap bitmap = Bitmap.createBitmap(targetWidth, imageHeight + footerHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        Rect source = new Rect(0, 0, tempBitmap.getWidth(), tempBitmap.getHeight());
        Rect dest = new Rect(0, 0, Math.max(1, Math.min(targetWidth, Math.round(width / originalScale))), imageHeight);
        canvas.drawBitmap(tempBitmap, source, dest, paint);
        tempBitmap.recycle();
        float blur = AppPaths.getDimensionValueE() * 6;
        ColorScheme cp = ColorScheme.getScheme(themeColor);
        // Gradient runs from the scheme's text color to its background over footerHeight minus
        // blur. A solid background band then fills the rest of the strip.
        Shader shader = new LinearGradient(0, imageHeight, 0, imageHeight + footerHeight - blur, new int[]{
                cp.getTextColor(), cp.getBackgroundColor()
        }, null, Shader.TileMode.REPEAT);
        paint.setShader(shader);
        canvas.drawRect(0, imageHeight, targetWidth, imageHeight + footerHeight - blur, paint);
        Paint borderPaint = new Paint();
        borderPaint.setColor(cp.getBackgroundColor());
        canvas.drawRect(0, imageHeight + footerHeight - blur - 1, targetWidth, imageHeight + footerHeight, borderPaint);

        // Size and scale are set before the new bitmap is published, and the previous bitmap is
        // recycled only after the swap.
        Bitmap temp = this.bitmap;
        this.scale = originalScale;
        this.bitmapWidth = bitmap.getWidth();
        this.bitmapHeight = bitmap.getHeight();
        this.bitmap = bitmap;

        if (temp != null && temp != bitmap && !temp.isRecycled()) {
            temp.recycle();
        }

        // The layout is loaded after the bitmap, so a reader can briefly see the new bitmap with
        // the previous layout.
        pageText = NoteHelper.loadLayout(document, pageIndex, false);
    }

    /**
     * Fallback page: a white square of screen width framed in light grey, with scale 1. The layout
     * is still loaded so that notes can be placed.
     */
    public final void createPlaceholder() {
        int size = AppPaths.getScreenWidth();

        if (size <= 0) {
            size = 1;
        }

        scale = 1;
        Bitmap temp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvasTemp = new Canvas(temp);
        canvasTemp.drawColor(Color.WHITE);
        drawPlaceholder(canvasTemp, temp, scale);
        Bitmap previous = bitmap;
        bitmapWidth = temp.getWidth();
        bitmapHeight = temp.getHeight();
        bitmap = temp;

        if (previous != null && previous != temp && !previous.isRecycled()) {
            previous.recycle();
        }

        pageText = NoteHelper.loadLayout(document, pageIndex, false);
    }

    /**
     * Marks a page whose image is missing: a grey frame.
     */
    public static void drawPlaceholder(Canvas canvas, Bitmap target, float scale) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.LTGRAY);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * scale);
        canvas.drawRect(1, 1, target.getWidth() - 1, target.getHeight() - 1, paint);
    }

    public boolean isRecycled() {
        // No bitmap counts as not recycled, whereas getBitmap treats it as needing a reload.
        if (bitmap == null) {
            return false;
        }

        return bitmap.isRecycled();
    }

    public float getScale() {
        // Zero is replaced with a tiny value because the renderers divide by this scale.
        if (scale == 0) {
            scale = 0.00001f;
        }

        return scale;
    }

    public final void reload() {
        decodePage();
    }

    public int getCropTop() {
        return cropTop;
    }

    public void setCropTop(int cropTop) {
        this.cropTop = cropTop;
    }

    public int getBitmapHeight() {
        return bitmapHeight;
    }

    public int getBitmapWidth() {
        return bitmapWidth;
    }

    public int getCropLeft() {
        return cropLeft;
    }
}
