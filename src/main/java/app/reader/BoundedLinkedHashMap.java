/*
 * Keeps at most maxEntries mappings: after each put, LinkedHashMap asks removeEldestEntry, which
 * drops the earliest-inserted entry once size exceeds the bound.
 */
package app.reader;

import java.util.LinkedHashMap;

public class BoundedLinkedHashMap extends LinkedHashMap {

  public int maxEntries;

  public BoundedLinkedHashMap(int initialCapacity, float loadFactor,
      int maxEntries)
  {
    super(initialCapacity, loadFactor);
    this.maxEntries = maxEntries;
  }

  @Override
  public boolean removeEldestEntry(java.util.Map.Entry entry)
  {
    return size() > maxEntries;
  }
}
