/*
 * Same eight-pair builder as ParamMap16. The alternating key and value arguments become
 * SimpleEntry objects in order, and MapUtil.ofEntries turns that array into the returned raw Map,
 * including how it treats any repeated keys.
 */
package app.net;

import java.util.AbstractMap;
import java.util.Map;

public abstract class ParamMap16Alt {
    public static Map of(Object k1, Object v1, Object k2, Object v2, Object k3, Object v3, Object k4, Object v4, Object k5, Object v5, Object k6, Object v6, Object k7, Object v7, Object k8, Object v8) {
        return MapUtil.ofEntries(new Map.Entry[]{new AbstractMap.SimpleEntry<Object, Object>(k1, v1), new AbstractMap.SimpleEntry<Object, Object>(k2, v2), new AbstractMap.SimpleEntry<Object, Object>(k3, v3), new AbstractMap.SimpleEntry<Object, Object>(k4, v4), new AbstractMap.SimpleEntry<Object, Object>(k5, v5), new AbstractMap.SimpleEntry<Object, Object>(k6, v6), new AbstractMap.SimpleEntry<Object, Object>(k7, v7), new AbstractMap.SimpleEntry<Object, Object>(k8, v8)});
    }
}
