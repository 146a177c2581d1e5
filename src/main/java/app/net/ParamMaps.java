/*
 * Builds a Map from two key/value pairs by wrapping each pair in an AbstractMap.SimpleEntry and
 * passing the two-entry array to MapUtil.of.
 */
package app.net;

import java.util.AbstractMap;
import java.util.Map;

public abstract class ParamMaps {
    public static Map of(Object key1, Object value1, Object key2, Object value2) {
        return app.net.MapUtil.of(
                new Map.Entry[]{
                        new AbstractMap.SimpleEntry(key1, value1),
                        new AbstractMap.SimpleEntry(key2, value2)
                });
    }
}
