/*
 * Builds the background image for one reader page. The constructor calls decodePage right away.
 * That method finds the page's rendered image, trims its side margins and decodes the remaining
 * region, reading from the reverseColor output path on dark backgrounds. It then scales the region
 * to screen width, adds a fade strip below it and wraps the result in PageTiles. If the file, its
 * bounds or the decode fails, createBlankPage puts a square placeholder in its place. The
 * RenderTask overrides then read size, page index and recycled state from that one PageTiles.
 */
package app.reader.render;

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

import app.storage.AppPaths;

import app.note.BookFileHelper;
import app.note.FileUtils;
import app.util.CollectionUtil;

import java.util.List;

import app.pdf.core.BookData;
import app.pdf.core.ThemeStyle;

import app.render.BitmapTile;
import app.reader.ColorScheme;
import app.render.PageTiles;

import pdf.render.PageBitmap;

public class PageBackground extends RenderTask {
    public PageTiles pageBitmap;
    /**
     * Source pixels per output pixel used to shrink the decoded region to layout width; set to 1.0
     * for a blank page.
     */
    public float bitmapScale = 1.0f;
    public BookData reader;
    public int pageNo;

    /**
     * Extra rows added below the page image to hold the fade strip.
     */
    public int gradientHeight = (int) (15 * AppPaths.getDimensionValueE());

    public PageBackground(BookData reader, int pageNo, boolean reverse) {
        // reverse must be assigned before decodePage, because decodePage reads it to pick the
        // background colour.
        this.reverse = reverse;
        this.pageNo = pageNo;
        this.reader = reader;

        decodePage();
    }

    private void decodePage() {
        int bgColor = BookFileHelper.getBackgroundColor(this.reader, this.reverse);
        // 获取page的原始渲染图片
        String page = BookFileHelper.ensurePageImage(this.reader, pageNo);
        if (!FileUtils.fileExists(page)) {
            // 进入阅读不正常的页则需要创建一个白色背景的页
            createBlankPage();
            return;
        }

        // The first decode reads only the width and height and allocates no pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(page, options);
        int width = options.outWidth;
        int height = options.outHeight;

        if (width <= 0 || height <= 0) {
            createBlankPage();
            return;
        }

        // Region edges start as the whole width. For example, width 1000, cuts {100, 120} and a
        // scaled margin of 32 give sourceX 68 and right 1000 - 120 + 32 = 912, so target becomes
        // 912.
        int target = width - 1;
        int sourceX = 0;

        int[] cuts = CV.autoBorder(page);
        if (cuts != null && cuts.length >= 2) {
            sourceX = (int) (cuts[0] - AppPaths.scaleDimension(16));
            int right = (int) (width - cuts[1] + AppPaths.scaleDimension(16));
            if (right < width) {
                target = right;
            }
        }

        // These clamps keep the region's left edge at or above 0 and its right edge at or after
        // its left edge.
        if (sourceX < 0) {
            sourceX = 0;
        }

        if (target < sourceX) {
            target = sourceX;
        }

        options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap bitmap = null;
        BitmapRegionDecoder decoder = null;
        try {
            // 黑色或深灰背景时先反色
            if (bgColor == 0xFF000000 || bgColor == 0xFF1E1E1E) {
                String temp = AppPaths.getTempSubDir("background") + pageNo + ".jpg";
                ThemeStyle style = reader.getRenderParams();
                CV.reverseColor(page, temp, bgColor,
                        style.getWideScreen(), style.getTitleFontSize(), style.getPageDelay());

                decoder = BitmapRegionDecoder.newInstance(temp, false);
            } else {
                decoder = BitmapRegionDecoder.newInstance(page, false);
            }
            bitmap = decoder.decodeRegion(new Rect(sourceX, 0, target, height), options);
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        } finally {
            // The decoder is released in finally whether decodeRegion returns or throws.
            if (decoder != null) {
                decoder.recycle();
            }
        }
        if (bitmap == null) {
            createBlankPage();
            return;
        }

        int baseWidth = AppPaths.getScreenWidth();
        if (baseWidth <= 0) {
            baseWidth = 1;
        }

        // ratio is region width over screen width, floored at 0.4 so a narrow region is enlarged
        // at most 2.5x. For example, 1700 / 1080 ≈ 1.574, so a height of 2200 scales to 1397.
        float ratio = bitmap.getWidth() / (float) baseWidth;
        if (ratio <= 0 || Float.isNaN(ratio) || Float.isInfinite(ratio)) {
            ratio = 1.0f;
        }
        ratio = Math.max(0.4f, ratio);

        int scaledHeight = (int) (bitmap.getHeight() / ratio);
        if (scaledHeight <= 0) {
            scaledHeight = 1;
        }

        // Caps the scaled height so a screen-wide 4-byte bitmap stays within the budget. For
        // baseWidth 1080: 103809024 / 4320 = 24030 rows. A scaledHeight of 30000 then multiplies
        // ratio by about 1.248 and is clamped to 24030. gradientHeight is added on top of this.
        long budget = 101376L * 1024L;
        int bytesPerPixel = 4;
        int maxHeightByBudget = (int) (budget / ((long) baseWidth * bytesPerPixel));
        if (maxHeightByBudget > 0 && scaledHeight > maxHeightByBudget) {
            ratio *= (float) scaledHeight / maxHeightByBudget;
            scaledHeight = maxHeightByBudget;
        }

        bitmapScale = ratio;

        float bottomOffset = 8 * AppPaths.getDimensionValueE();

        Bitmap layoutBitmap = Bitmap.createBitmap(baseWidth, scaledHeight + gradientHeight, options.inPreferredConfig);
        Canvas layoutCanvas = new Canvas(layoutBitmap);
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);

        int tileSrcWidth = bitmap.getWidth();
        int tileSrcHeight = bitmap.getHeight();
        layoutCanvas.drawBitmap(bitmap,
                new Rect(0, 0, tileSrcWidth, tileSrcHeight),
                new Rect(0, 0, baseWidth, scaledHeight), paint);

        ColorScheme pallet = ColorScheme.getScheme(bgColor);
        // Vertical gradient from the scheme's text colour at the image bottom to its background
        // colour, ending bottomOffset above the bitmap's last row.
        Shader gs = new LinearGradient(0, scaledHeight,
                0, scaledHeight + gradientHeight - bottomOffset,
                new int[]{pallet.getTextColor(), pallet.getBackgroundColor()},
                null, Shader.TileMode.REPEAT);
        paint.setShader(gs);
        layoutCanvas.drawRect(0, scaledHeight, baseWidth, scaledHeight + gradientHeight - bottomOffset, paint);

        // The last bottomOffset + 1 rows are filled with the plain background colour, overlapping
        // the gradient's final row.
        Paint paint3 = new Paint();
        paint3.setColor(pallet.getBackgroundColor());
        layoutCanvas.drawRect(0, scaledHeight + gradientHeight - bottomOffset - 1,
                baseWidth, scaledHeight + gradientHeight, paint3);

        // The region bitmap is recycled once copied, so only layoutBitmap stays alive, held inside
        // PageTiles.
        bitmap.recycle();
        pageBitmap = new PageTiles(layoutBitmap); // 存储当前页
    }

    /**
     * Screen-wide square of white with the placeholder drawn at scale 1.0; a width of 0 or less
     * falls back to 1.
     */
    private void createBlankPage() {
        int width = AppPaths.getScreenWidth();
        if (width <= 0) {
            width = 1;
        }
        int height = width;

        bitmapScale = 1.0f;
        Bitmap layoutBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas layoutCanvas = new Canvas(layoutBitmap);
        layoutCanvas.drawColor(Color.WHITE);
        PageBitmap.drawPlaceholder(layoutCanvas, layoutBitmap, bitmapScale);

        pageBitmap = new PageTiles(layoutBitmap); // 存储当前页
    }

    @Override
    public void cancel() {
        if (pageBitmap != null) {
            pageBitmap.recycleTiles();
        }
    }

    @Override
    public int getHeight() {
        return pageBitmap.getHeight();
    }

    @Override
    public int getPageIndex() {
        return pageNo;
    }

    @Override
    public PageTiles getDecoder() {
        return pageBitmap;
    }

    @Override
    public int getWidth() {
        return pageBitmap.getWidth();
    }

    /**
     * Returns false for an empty tile list, and true as soon as any tile's bitmap has been
     * recycled.
     */
    @Override
    public boolean hasRecycled() {
        if (CollectionUtil.isEmpty(pageBitmap.getTiles())) {
            return false;
        }

        for (BitmapTile tile : pageBitmap.getTiles()) {
            if (tile.getBitmap().isRecycled()) {
                return true;
            }
        }
        return false;
    }
}
