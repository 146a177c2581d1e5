package app.render;

import android.graphics.Bitmap;

/** One strip of a typeset page image, as PageTiles cuts it. */
public class BitmapTile {
    public final Bitmap bitmap;

    public BitmapTile(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
