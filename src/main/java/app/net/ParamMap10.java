/*
 * Builds a raw, unchecked Map from five key-value pairs. Each pair is wrapped in a SimpleEntry in
 * argument order, and the entry array is passed to MapUtil.ofEntries.
 */
package app.net;

import java.util.AbstractMap;
import java.util.Map;

public abstract class ParamMap10 {
    public static Map of(Object k1, Object v1, Object k2, Object v2, Object k3, Object v3, Object k4, Object v4, Object k5, Object v5) {
        return MapUtil.ofEntries(new Map.Entry[]{new AbstractMap.SimpleEntry<Object, Object>(k1, v1), new AbstractMap.SimpleEntry<Object, Object>(k2, v2), new AbstractMap.SimpleEntry<Object, Object>(k3, v3), new AbstractMap.SimpleEntry<Object, Object>(k4, v4), new AbstractMap.SimpleEntry<Object, Object>(k5, v5)});
    }
}
