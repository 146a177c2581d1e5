/*
 * Holds a hit passed to showDrawerAt: position is matched against a mark's getCreatedTime, bounds
 * place the tip popup, and only type 0 shows it.
 */
package app.reader.selection;

import android.graphics.Rect;

public class TouchPoint {
    public long position;
    public Rect bounds;
    public int type;

    public long getPosition() {
        return position;
    }

    public Rect getBounds() {
        return bounds;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public void setBounds(Rect bounds) {
        this.bounds = bounds;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
