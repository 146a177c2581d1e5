/*
 * Same two-pair builder as ParamMap4: the entries go to MapUtil.ofEntries in argument order.
 */
package app.net;

import java.util.AbstractMap;
import java.util.Map;

public abstract class ParamMap4Alt {
    public static Map of(Object k1, Object v1, Object k2, Object v2) {
        return MapUtil.ofEntries(new Map.Entry[]{new AbstractMap.SimpleEntry<Object, Object>(k1, v1), new AbstractMap.SimpleEntry<Object, Object>(k2, v2)});
    }
}
