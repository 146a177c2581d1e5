package drawing;

import android.graphics.Paint;

import java.util.HashMap;
import java.util.Map;

/**
 * The sketch tool in use. Key 0 holds the colour brush (a Paint from BrushConfig), key 1 the plain
 * pen (null: the default black pen). The key saved last is the tool that new strokes use.
 */
public class SketchStore {
    public static final SketchStore instance = new SketchStore();
    public final Map<Integer, Object> values = new HashMap<>();
    public int currentKey = 0;

    public static SketchStore getInstance() {
        return instance;
    }

    public synchronized void save(int key, Object value) {
        values.put(key, value);
        currentKey = key;
    }

    /** A copy of the paint of the current tool. */
    public synchronized Paint getCurrentPaint() {
        Object value = values.get(currentKey);
        return value instanceof Paint ? new Paint((Paint) value) : new BrushConfig().build();
    }
}
