/*
 * Wraps two key/value pairs as SimpleEntry objects and returns whatever MapUtil.of builds from
 * that two-entry array.
 */
package app.net;

import java.util.AbstractMap;
import java.util.Map;

public abstract class ParamMapsExtra {

    public static Map of(Object key1, Object value1, Object key2, Object value2) {
        return MapUtil.of(new Map.Entry[]{
                new AbstractMap.SimpleEntry(key1, value1),
                new AbstractMap.SimpleEntry(key2, value2)
        });
    }
}
