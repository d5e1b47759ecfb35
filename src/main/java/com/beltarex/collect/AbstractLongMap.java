/*
 * Base for maps from long ids to int values. create picks one of the two implementations, and the
 * constructor sizes the table through the subclass's nextCapacity. Subclasses call onInsert after
 * each store, which triggers their rehash when the table grows past its threshold.
 */
package com.beltarex.collect;

@SuppressWarnings({"NullAway", "NullableProblems"})
public abstract class AbstractLongMap {

  protected long lastId;
  protected int size;
  protected int capacity;
  protected int[] values;
  protected int threshold;

  public static AbstractLongMap create(int minCapacity, boolean intKeys) {
    return intKeys ? new IntKeyLongMap(minCapacity) : new LongKeyLongMap(minCapacity);
  }

  protected AbstractLongMap(int initCapacity) {
    // Floors the request at 11 and adds 30% slack, so 11 becomes 14 before the subclass rounds it.
    initCapacity = Math.max(initCapacity, 11);
    this.capacity = nextCapacity((int) (initCapacity * 1.3));
  }

  public abstract void put(long id, int val);

  public abstract int get(long id);

  public String describe() {
    return "cap=" + capacity + ", sz=" + size + ", thrs=" + threshold + ", lstId=" + Long.toHexString(lastId);
  }

  protected abstract int nextCapacity(int cap);

  protected abstract void rehash();

  protected final void onInsert() {
    // Size is counted before the check, so the rehash fires on the insert that makes size exceed
    // threshold.
    if (++size > threshold) {
      rehash();
    }
  }

  protected final int nextIndex(int i) {
    // Linear probing: wraps from the last slot back to 0.
    return ++i < capacity ? i : 0;
  }
}
