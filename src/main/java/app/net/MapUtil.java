package app.net;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request parameter maps for the ParamMap helpers: entries keep their argument order.
 */
public abstract class MapUtil {
    public static Map of(Map.Entry[] entries) {
        Map map = new LinkedHashMap();
        for (Map.Entry entry : entries) {
            map.put(entry.getKey(), entry.getValue());
        }
        return map;
    }

    public static Map ofEntries(Map.Entry[] entries) {
        return of(entries);
    }
}
