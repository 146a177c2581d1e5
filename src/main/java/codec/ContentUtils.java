/*
 * Holds shared empty Set and List instances and parses encoded bytes into an EncodedValue, turning
 * a null parse result into an IOException so callers never receive null.
 */
package codec;

import encoding.EncodedValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class ContentUtils {

    /**
     * Wrapped as unmodifiable, so any attempt to add to these shared empties throws
     * UnsupportedOperationException.
     */
    public static Set emptySet = Collections.unmodifiableSet(new HashSet());

    public static List emptyList = Collections.unmodifiableList(new ArrayList());

    public static EncodedValue parseContent(byte data[]) throws IOException {
        EncodedValue content = EncodedValue.fromBytes(data);
        if (content == null) {
            throw new IOException("no content found");
        }
        return content;
    }

}
