/*
 * Checks that CollectionUtil treats null like an empty list, and a one-element list as not empty.
 */
package app.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

public class CollectionUtilTest {
    @Test
    public void nullAndEmptyListsCountAsEmpty() {
        assertTrue(CollectionUtil.isEmpty(null));
        assertTrue(CollectionUtil.isEmpty(new ArrayList<String>()));
        assertFalse(CollectionUtil.isNotEmpty(null));
        assertTrue(CollectionUtil.isNotEmpty(Collections.singletonList("book")));
    }
}
