/*
 * Emptiness checks that treat a null collection as empty, so isNotEmpty(null) returns false.
 */
package app.util;

import java.util.Collection;

public abstract class CollectionUtil {
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
