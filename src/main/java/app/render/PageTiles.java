/*
 * Turns one rendered page image file into a vertical stack of bitmap strips and frames it for
 * display. The first constructor reads only the image bounds, then splitIntoTiles decodes the file
 * strip by strip with BitmapRegionDecoder, and decorateEdges, which needs the tiles to exist,
 * widens the first strip with a band above it for title, page number and rule, and the last strip
 * with a gap, gradient and solid band below it. Only after both steps is height raised by the two
 * band heights, so tile heights add up to height when every strip decodes. The Bitmap constructor
 * wraps one bitmap with no bands.
 */
package app.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import app.reader.ColorScheme;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;

import com.lanviza.xbreader.pdf.core.CV;

import app.storage.AppPaths;

import app.note.CatalogBuilder;

import app.util.CollectionUtil;

import app.note.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.pdf.core.BookData;
import app.pdf.core.TextItem;

public class PageTiles {

    /**
     * Pixel width of the source image, or the screen width when the file is missing or reports a
     * zero size.
     */
    public int width;
    /**
     * Starts as the image height; the constructor then adds both band heights, so it covers the
     * decorated stack.
     */
    public int height;
    public List<BitmapTile> tiles;
    public String path;
    public BookData doc;
    public int pageIndex;
    public int backgroundColor;
    /**
     * Despite its name, decorateEdges adds this band below the last tile; at dimension value 3 it
     * is 150 px.
     */
    public int headerHeight = (int) (AppPaths.getDimensionValueE() * 50);
    /**
     * Height of the band decorateEdges puts above the first tile, where title and page number are
     * drawn.
     */
    public int footerHeight = (int) (AppPaths.getDimensionValueE() * 65);
    public List<TextItem> outline;

    public PageTiles(String path, int backgroundColor, BookData doc, List<TextItem> outline, int pageIndex) {
        this.path = path;
        this.backgroundColor = backgroundColor;
        this.doc = doc;
        this.outline = outline;
        this.pageIndex = pageIndex;
        File file = new File(path);

        if(file.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();

            options.inJustDecodeBounds = true;
            // inJustDecodeBounds fills outWidth and outHeight without allocating pixels, so large
            // pages are measured cheaply.
            BitmapFactory.decodeFile(path, options);

            width = options.outWidth;
            height = options.outHeight;

            if (width == 0 || height == 0){
                width = height = AppPaths.getScreenWidth();
            }
        } else {
            width = height = AppPaths.getScreenWidth();
        }

        // Order matters: tiles must exist before decorateEdges, and height grows only afterwards
        // so splitIntoTiles decodes just the image's own rows.
        splitIntoTiles();
        decorateEdges();
        height += footerHeight+headerHeight;
    }

    public PageTiles(Bitmap bitmap) {
        tiles = new ArrayList<>();
        tiles.add(new BitmapTile(bitmap));
        width = bitmap.getWidth();
        height = bitmap.getHeight();
    }

    /**
     * Recycled bitmaps cannot be drawn again, so the list is cleared as well, and isInvalid then
     * returns true.
     */
    public void recycleTiles() {
        if(tiles != null) {
            for(BitmapTile tile : tiles) {
                tile.getBitmap().recycle();
            }

            tiles.clear();
        }
    }

    public final void decorateEdges() {
        if(CollectionUtil.isEmpty(tiles)) {
            return;
        }

        Bitmap firstBitmap = tiles.get(0).getBitmap();
        Bitmap bmNew = Bitmap.createBitmap(firstBitmap.getWidth(), firstBitmap.getHeight() + footerHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmNew);
        Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.FILL);
        // Fills the band above the first tile, footerHeight tall, across the screen width.
        canvas.drawRect(0, 0, AppPaths.getScreenWidth(), footerHeight, paint);

        // Title, page number and rule are drawn only in full-screen mode with titles enabled;
        // otherwise the band stays plain background.
        if(doc.getLayoutParams().isShowTitle() && doc.isFullScreen()) {
            paint.setColor(0xFF141414);
            paint.setTextSize(AppPaths.getDimensionValueE() * 18);
            paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));

            String title = doc.getBookName();

            if (CollectionUtil.isNotEmpty(outline))
            {
                String catTitle = CatalogBuilder.getTitleForPage(outline, pageIndex);

                if (StringUtils.isNotEmpty(catTitle))
                {
                    title = catTitle;
                }
            }

            // Titles longer than 20 characters keep their first 19, so a 25-character chapter name
            // shrinks to 19.
            if (title.length() > 20)
            {
                title = title.substring(0, 19);
            }

            int margin = (int) AppPaths.scaleDimension(doc.getRenderParams().getMargin());

            canvas.drawText(title, margin, AppPaths.getDimensionValueE() * 40, paint);

            // Printed page number: with pageIndex 4 and page style 2 it is 3; results below 1
            // print nothing.
            int indexPage = pageIndex + 1 - doc.getPageStyle();

            if (indexPage >= 1)
            {
                title = String.valueOf(indexPage);

                paint.setTextSize(AppPaths.getDimensionValueE() * 14);

                float f = paint.measureText(title);
                // Right-aligns the number by subtracting its measured width, so it ends margin
                // pixels from the screen's right edge.
                canvas.drawText(title, AppPaths.getScreenWidth() - margin - f, AppPaths.getDimensionValueE() * 42, paint);
            }

            paint.setStrokeWidth(AppPaths.getDimensionValueE() * 2);
            canvas.drawLine(margin, AppPaths.getDimensionValueE() * 50, AppPaths.getScreenWidth() - margin, AppPaths.getDimensionValueE() * 50, paint);
        }

        // The original first tile is drawn below the band; with a single tile, the last tile
        // fetched next is this new bitmap, so both bands land on it.
        canvas.drawBitmap(firstBitmap, 0, footerHeight, paint);
        tiles.set(0, new BitmapTile(bmNew));

        Bitmap lastBitmap = tiles.get(tiles.size() - 1).getBitmap();
        bmNew = Bitmap.createBitmap(lastBitmap.getWidth(), lastBitmap.getHeight() + headerHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bmNew);

        // Bottom band at dimension value 3: headerHeight 150, a 105 px background gap, a gradient
        // from 104 to 126 px below the image, then a 24 px solid strip down to 150.
        float shadowHeight = 8 * AppPaths.getDimensionValueE();
        float spaceHeight = 35 * AppPaths.getDimensionValueE();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawBitmap(lastBitmap, 0, 0, paint);

        canvas.drawRect(0, lastBitmap.getHeight(), AppPaths.getScreenWidth(), lastBitmap.getHeight() + spaceHeight, paint);

        //shadeShadow
        ColorScheme palette = ColorScheme.getScheme(backgroundColor);
        int[] colors = new int[]{palette.getTextColor(), palette.getBackgroundColor()};

        // The gradient runs vertically from the palette's text color to its background color, so
        // the gap fades into the page background.
        paint.setShader(
                new LinearGradient(
                        0,
                        lastBitmap.getHeight() + spaceHeight - 1,
                        0,
                        lastBitmap.getHeight() + headerHeight - shadowHeight,
                        colors,
                        null,
                        Shader.TileMode.REPEAT)
        );

        canvas.drawRect(0, lastBitmap.getHeight() + spaceHeight - 1, lastBitmap.getWidth(),
                lastBitmap.getHeight() + headerHeight - shadowHeight + 2, paint);

        // A fresh Paint drops the gradient shader so the last strip is a solid fill.
        paint = new Paint();
        paint.setColor(palette.getBackgroundColor());
        canvas.drawRect(0, lastBitmap.getHeight() + headerHeight - shadowHeight, lastBitmap.getWidth(),
                lastBitmap.getHeight() + headerHeight, paint);

        tiles.set(tiles.size() - 1, new BitmapTile(bmNew));
    }

    /**
     * Draws a red message page sized to the page height. Text starts at 30% of height, and
     * each line sits 1.5 times the text size below the previous one. With a dimension value of 3
     * that is 54 px text on 81 px steps.
     */
    public final Bitmap createErrorBitmap() {
        // Uses the current width and height; when splitIntoTiles calls this they do not yet
        // include the bands.
        Bitmap bmNew = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmNew);
        Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(AppPaths.getDimensionValueE() * 18);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));

        int top = (int) (0.3 * height);
        int left = (int) (AppPaths.getDimensionValueE() * 16);
        int lineHeight = (int) (1.5f * (AppPaths.getDimensionValueE() * 18));

        // With height 1080 and dimension value 3, the first baseline is at 324 and the eighth at
        // 324 + 7 × 81 = 891.
        canvas.drawText("自动排版出现错误！", left, top, paint);
        top += lineHeight;

        canvas.drawText("请通过首页-当前PDF-右侧三个点然后清除缓存重试！", left, top, paint);
        top += lineHeight;

        canvas.drawText("如果问题依旧，请联系我们：", left, top, paint);
        top += lineHeight;

        canvas.drawText("微信：example-support", left, top, paint);
        top += lineHeight;

        canvas.drawText("QQ：100000001", left, top, paint);
        top += lineHeight;

        canvas.drawText("或者通过首页-更多-联系我们查看联系方式", left, top, paint);
        top += lineHeight;

        canvas.drawText("您的反馈是我们优化的方向！", left, top, paint);
        top += lineHeight;

        canvas.drawText("谢谢使用小白PDF阅读器！", left, top, paint);

        return bmNew;
    }

    public List<BitmapTile> getTiles() {
        return tiles;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public boolean isInvalid() {
        // True when there is nothing to draw: no tiles, or a zero dimension.
        return CollectionUtil.isEmpty(tiles) || width == 0 || height == 0;
    }

    public final void splitIntoTiles() {
        tiles = new ArrayList<>();

        // A square page that CV.isWhite accepts gets the error page as its only tile instead of
        // decoded strips.
        if(height == width && CV.isWhite(path)) {
            tiles.add(new BitmapTile( createErrorBitmap()));
            return;
        }

        // Non-positive sizes return with no tiles, skipping the blank fallback at the end, so
        // isInvalid reports true.
        if(width <= 0 || height <= 0) {
            return;
        }

        int th = height;

        // Pages taller than wide are cut into strips between 1 and 1.5 widths high: width 1000 and
        // height 4000 give strips of 1500, 1500 and 1000; other pages start as one strip.
        if(th > width) {
            th = Math.min(th, (int)(width * 1.5));
            th = Math.max(th, width);
        }

        if(width > 0) {
            // keep each decoded region below about 99 MB of ARGB_8888 pixels
            int maxTileHeight = (int) (99L * 1024 * 1024 / (width * 4L));

            // For width 1000 the cap is 103809024 / 4000 = 25952 rows, far above a 1.5-width
            // strip; it only shortens strips once width passes about 4160.
            if(maxTileHeight > 0 && th > maxTileHeight) {
                th = maxTileHeight;
            }
        }

        // Guards the loop below, which advances by th and would never end at zero.
        if (th <= 0){
            th = 1;
        }

        File file = new File(path);

        if(!file.exists()) {
            // A missing file yields one blank, fully transparent bitmap of the full page size.
            tiles.add(new BitmapTile( Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
            return;
        }

        try (FileInputStream stream = new FileInputStream(file)) {
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(stream, false);
            int startY = 0;

            while(startY < height) {
                // The last strip is shortened to the rows left, so no decoded rectangle passes the
                // image bottom.
                int h = Math.min(th, height - startY);
                Bitmap bmp = decoder.decodeRegion(new Rect(0, startY, width, startY + h), null);

                // A null region is skipped while startY still advances, so there can be fewer
                // tiles than strips.
                if(bmp != null) {
                    tiles.add(new BitmapTile( bmp));
                }

                startY += th;
            }

            decoder.recycle();
        }catch (IOException e) {
            e.printStackTrace();
        }

        // Decoding produced nothing (an IOException or every region null), so the page falls back
        // to a blank screen-width square and its size is reset to match.
        if(tiles.isEmpty()) {
            width = height = AppPaths.getScreenWidth();
            tiles.add(new BitmapTile( Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
        }
    }
}
