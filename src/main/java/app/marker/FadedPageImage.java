/*
 * Builds a screen-wide bitmap of one page, with a fade band below it. The page image file is
 * decoded, and a full-height strip is cut from it between two border values widened by a 16dp
 * margin. For two particular page colours the strip comes from a colour-reversed temporary copy.
 * The strip is scaled to the screen width, and fadeHeight pixels of gradient and solid background
 * are appended below it. The constructor renders at once; recycle frees the bitmap, and getBitmap,
 * getHeight and getWidth each render again whenever the bitmap is null or recycled.
 */
package app.marker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;

import app.base.AppEnvironment;
import app.pdf.layout.DisplayStyle;
import app.pdf.layout.DocumentState;
import app.reader.ColorScheme;
import app.util.BookUtils;
import app.util.ColorUtil;
import app.util.FileUtils;

import com.lanviza.xbreader.pdf.core.CV;

/**
 * 裁切页面左右边距，按屏幕宽度缩放，并在底部加上一段渐变过渡区域
 */
public class FadedPageImage extends PageTile {

    public DocumentState document;
    public int index;
    public Bitmap bitmap;
    /**
     * Height of the band added under the scaled page, so getHeight returns the scaled page height
     * plus this value.
     */
    public int fadeHeight = (int) (AppEnvironment.getDimenSmall() * 15);
    /**
     * Ratio of cropped strip width to screen width, set by renderBitmap; the strip height is
     * divided by it to keep the aspect ratio.
     */
    public float scale = 1.0f;

    public FadedPageImage(DocumentState document, int pageIndex, boolean nightMode) {
        // nightMode is assigned before rendering because renderBitmap reads it to choose the page
        // colour.
        this.nightMode = nightMode;
        this.index = pageIndex;
        this.document = document;
        renderBitmap();
    }

    private void renderBitmap() {
        // Each call decodes the page file again from disk, so rendering after recycle reproduces
        // the same image.
        int duleColor = BookUtils.getPageColor(document, nightMode);
        String imagePath = BookUtils.getPagePath(document, index);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The full page is decoded first only to learn its width and height, from which the crop
        // rectangle is built.
        bitmap = BitmapFactory.decodeFile(imagePath);
        int width = bitmap.getWidth();
        int[] borderArray = CV.autoBorder(imagePath);
        // Left edge is the first border value minus 16dp; right edge is the width minus the second
        // border value plus 16dp; e.g. width 1200, values 100 and 80, and 16dp = 48px give left 52
        // and right 1168.
        int pageLeft = (int) (borderArray[0] - AppEnvironment.scaleByDensity(16));
        int pageRight = (int) (width - borderArray[1] + AppEnvironment.scaleByDensity(16));
        // The right edge is clamped to width - 1 so the region stays inside the image.
        if (pageRight >= width) {
            pageRight = width - 1;
        }
        try {
            BitmapRegionDecoder decoder = null;
            // For these two page colours the region is read from a reversed-colour copy made with
            // the view options' foreground colour, contrast and brightness, instead of from the
            // original file.
            if (duleColor == -16777216 || duleColor == -14803426) {
                // 深色背景时先生成反色图片再解码
                String backImagePath = AppEnvironment.getTempFile("background")
                        + index + ".png";
                DisplayStyle style = document.getViewOptions();
                CV.reverseColor(imagePath, backImagePath,
                        ColorUtil.rgbaToColor(duleColor),
                        style.getForegroundColor(),
                        style.getContrast(), style.getBrightness());
                decoder = BitmapRegionDecoder.newInstance(backImagePath, false);
                // The temporary copy is deleted right after the decoder has been opened on it.
                FileUtils.deleteFile(backImagePath);
            } else {
                //默认处理
                decoder = BitmapRegionDecoder.newInstance(imagePath, false);
            }
            options = new BitmapFactory.Options();
            // The faded bitmap created below also reads options.inPreferredConfig, so it shares
            // this ARGB_8888 setting.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            int height = bitmap.getHeight();
            Rect rect = new Rect(pageLeft, 0, pageRight, height);
            // The cropped strip replaces the full page; if anything in the try block throws,
            // bitmap still holds the full uncropped page and the scaling below runs on that.
            bitmap = decoder.decodeRegion(rect, options);
            decoder.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // E.g. a 1116px strip on a 1080px screen gives scale 1.0333, and a 1500px-tall strip
        // becomes height2 = 1451.
        scale = (float) bitmap.getWidth() / AppEnvironment.getScreenWidth();
        int width2 = AppEnvironment.getScreenWidth();
        int height2 = (int) (bitmap.getHeight() / scale);
        // dy shortens the gradient so the last dy pixels of the band are solid background colour;
        // with a small dimension of 4, fadeHeight 60 and dy 32 leave a 28px gradient.
        float dy = AppEnvironment.getDimenSmall() * 8;
        Bitmap faded = Bitmap.createBitmap(AppEnvironment.getScreenWidth(),
                height2 + fadeHeight,
                options.inPreferredConfig);
        Canvas canvas = new Canvas(faded);
        Paint rectPaint = new Paint();
        rectPaint.setAntiAlias(true);
        rectPaint.setColor(Color.WHITE);
        rectPaint.setStyle(Paint.Style.FILL);
        // The whole strip is stretched into the top height2 rows at screen width.
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new Rect(0, 0, AppEnvironment.getScreenWidth(), height2), rectPaint);
        // The gradient runs from the scheme's text colour at the page bottom to its background
        // colour at the gradient's end.
        ColorScheme colorScheme = ColorScheme.getScheme(duleColor);
        int duleColor2 = colorScheme.getTextColor();
        int duleColor3 = colorScheme.getBackgroundColor();
        rectPaint.setShader(new LinearGradient(0, height2, 0,
                (height2 + fadeHeight - dy),
                new int[]{duleColor2, duleColor3},
                null, Shader.TileMode.REPEAT));
        canvas.drawRect(0, height2, width2, height2 + fadeHeight - dy, rectPaint);
        // 底部填充背景色
        Paint topPaint = new Paint();
        topPaint.setColor(duleColor3);
        // Starts one pixel above the gradient's end so the two overlap, and runs to the bitmap's
        // bottom.
        canvas.drawRect(0, height2 + fadeHeight - dy - 1, width2,
                height2 + fadeHeight, topPaint);
        // The cropped strip is freed once drawn; from here bitmap refers only to the faded result.
        bitmap.recycle();
        bitmap = faded;
    }

    @Override
    public void recycle() {
        // Only frees the pixels; the next getBitmap, getHeight or getWidth call renders the page
        // again.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    @Override
    public Bitmap getBitmap() {
        if (bitmap == null || bitmap.isRecycled()) {
            renderBitmap();
        }
        return bitmap;
    }

    @Override
    public int getHeight() {
        // The returned height includes the fadeHeight band, not just the scaled page.
        if (bitmap == null || bitmap.isRecycled()) {
            renderBitmap();
        }
        return bitmap.getHeight();
    }

    @Override
    public int getWidth() {
        if (bitmap == null || bitmap.isRecycled()) {
            renderBitmap();
        }
        return bitmap.getWidth();
    }

    @Override
    public boolean isRecycled() {
        // A null bitmap counts as not recycled.
        if (this.bitmap == null) {
            return false;
        } else {
            return bitmap.isRecycled();
        }
    }

    @Override
    public int getIndex() {
        return this.index;
    }
}
