package drawing;

import android.graphics.Paint;

/** Colour and width of the sketch brush; build() gives the paint that new strokes use. */
public class BrushConfig {
    public int color = 0xFF000000;
    public int width = 2;

    public void setColor(int color) {
        this.color = color;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public Paint build() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(color);
        paint.setStrokeWidth(Math.max(1, width));
        return paint;
    }
}
