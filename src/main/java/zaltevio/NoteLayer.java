/*
 * Merges a list of strokes into one transparent bitmap, drawing each stroke's own bitmap at its
 * offset inside the union of all stroke bounds. Both the union bounds and the finished bitmap are
 * cached on first use and reused until setZoomPercent clears them, together with every stroke's
 * cache.
 */
package zaltevio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

import app.note.BitmapWriter;
import app.util.CollectionUtil;
import com.lanviza.xbreader.widget.note.NoteStroke;

public class NoteLayer {
    public  List<NoteStroke> notes;
    public  float lineWidth;

    /**
     * Stored by setZoomPercent only; renderBitmap and computeBounds use the zoom passed to them
     * instead.
     */
    public int zoomPercent =100;//缩放百分比
    public Bitmap cachedBitmap = null;//缓存的bitmap
    public RectF cachedBounds = null;//缓存的边界值

    public NoteLayer(List<NoteStroke> notes, float lineWidth) {
        this.notes = notes;
        this.lineWidth = lineWidth;
    }

    public NoteLayer() {
    }

    public float getLineWidth() {
        return lineWidth;
    }

    /**
     * 获取缩放百分比
     * @return 缩放百分比值
     */
    public int getZoomPercent() {
        return this.zoomPercent;
    }
    public  List<NoteStroke> getNotes() {
        return notes;
    }

    /**
     * 将本层全部笔迹绘制到一张Bitmap上
     * @param zoom 缩放系数, 除以100得到系数
     * @return 绘制完毕的Bitmap
     */
    public Bitmap renderBitmap(int zoom){
        if (this.cachedBitmap != null) { //有缓存的bitmap
            return this.cachedBitmap;
        }
        RectF bounds =this.computeBounds(zoom); //本层全部笔迹的边界值=画布的大小
        //创建画布和画布上的画笔
        this.cachedBitmap = Bitmap.createBitmap((int)(bounds.width()+1), (int)(bounds.height()+1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(this.cachedBitmap);
        canvas.drawColor(Color.TRANSPARENT);//默认绘制透明背景
        Paint textPaint = new Paint();
        textPaint.setStyle(Paint.Style.STROKE);

        //遍历所有画笔路径
        for (NoteStroke note : this.notes) {

            RectF noteBounds = note.computeBounds(zoom);
            Bitmap noteBitmap = note.renderBitmap(zoom);//画笔的缓存图案
            // Offsets are relative to the union's top-left, so the leftmost and topmost strokes
            // land at 0.
            float x = noteBounds.left - bounds.left ;
            float y = noteBounds.top - bounds.top ;
            // Scales getLayer by 2.55 for the paint alpha, e.g. 100 gives 255 and 50 gives
            // round(127.5) = 128.
            textPaint.setAlpha(Math.round(note.getLayer() * 2.55f));
            canvas.drawBitmap(noteBitmap, x, y, textPaint);
        }
        // At 100 or more the bitmap keeps its drawn size; below 100 the whole result is shrunk
        // once, e.g. 200x100 at zoom 50 becomes 100x50, and the shrunk bitmap is what gets cached.
        if (zoom <100) { //较低的显示尺寸需要按比例尺寸进行最终缩放
            float rate = (float)zoom/(float)100;
            this.cachedBitmap = BitmapWriter.scale(this.cachedBitmap, Math.round(this.cachedBitmap.getWidth() * rate), Math.round(this.cachedBitmap.getHeight() * rate));
        }
        return this.cachedBitmap;
    }

    /**
     * 获取以指定缩放百分比后的所有笔迹的边界值, 首次计算后缓存
     * @param zoomPercent 缩放百分比值
     * @return 所有笔迹的边界值
     */
    public RectF computeBounds(int zoomPercent){
        if (CollectionUtil.isEmpty(this.notes)) {  //空列表直接返回null
            return null;
        }
        // The cache ignores the zoom argument: later calls return the first result, whatever zoom
        // they pass, until setZoomPercent resets it.
        if (this.cachedBounds == null) {
            // Extreme starting values that real stroke bounds replace; only right and bottom are
            // rounded up afterwards.
            float left = 10000000;
            float top = 10000000;
            float right = -1000000;
            float bottom = -1000000;
            for (NoteStroke note : this.notes) {
                RectF noteBounds = note.computeBounds(zoomPercent);
                if (noteBounds.left < left) {
                    left = noteBounds.left;
                }
                if (noteBounds.right > right) {
                    right = noteBounds.right;
                }
                if (noteBounds.top < top) {
                    top = noteBounds.top;
                }
                if (noteBounds.bottom > bottom) {
                    bottom = noteBounds.bottom;
                }
            }
            this.cachedBounds = new RectF(left, top, (float) Math.ceil(right), (float) Math.ceil(bottom));
        }
        return this.cachedBounds;
    }

    /**
     * 获取全部正常尺寸下的边界值
     * @return 全部正常尺寸下的边界值
     */
    public RectF getFullBounds() {
        // Shares computeBounds' cache, so it yields zoom-100 bounds only when nothing else has
        // been cached first.
        return this.computeBounds(100);
    }

    /**
     * 设置线条的宽度
     * @param lineWidth 线条宽度
     */
    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    /**
     * 设置缩放百分比
     * @param percent 缩放百分比值
     */
    public void setZoomPercent(int percent) {
        if (CollectionUtil.isNotEmpty(this.notes)) { //有画笔,需要同步清理画笔的缩放百分比缓存
            for (NoteStroke note : this.notes) {
                note.clearCache();
            }
        }
        // Dropping both caches makes the next renderBitmap or computeBounds recompute from the
        // strokes.
        this.cachedBitmap = null;
        this.cachedBounds = null;
        this.zoomPercent = percent;
    }

    public void setNotes(List<NoteStroke> notes) {
        this.notes = notes;
    }
}
