/*
 * Holder for a tap result on rendered text: an offset matched against mark timestamps, the hit's
 * screen bounds, and a kind that onMarkTapped checks against 0.
 */
package app.reader.touch;

import android.graphics.Rect;

public class TouchHit {
    public long offset;
    public Rect bounds;
    public int kind;

    public long getOffset() {
        return offset;
    }

    public Rect getBounds() {
        return bounds;
    }

    public int getKind() {
        return kind;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public void setBounds(Rect bounds) {
        this.bounds = bounds;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }
}
