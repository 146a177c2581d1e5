/*
 * Bounded LinkedHashMap: an insertion that lifts size above maxSize drops the first-inserted
 * entry, and reads never refresh the order.
 */
package app.render;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruMap extends LinkedHashMap {

    public int maxSize;

    public LruMap(int initialCapacity, float loadFactor, int maxSize) {
        super(initialCapacity, loadFactor);
        this.maxSize = maxSize;
    }

    @Override
    public boolean removeEldestEntry(Map.Entry eldest) {
        return size() > maxSize;
    }
}
