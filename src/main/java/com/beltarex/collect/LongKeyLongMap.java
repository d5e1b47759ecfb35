/*
 * Maps full long ids to int values in a linearly probed table whose capacity is a power of two, so
 * a slot is the hash masked by capacity - 1. The table doubles on growth until it reaches 2^30
 * slots. At that point the top-level map moves its entries into 8 non-splittable submaps chosen by
 * the low 3 hash bits, and put and get then route through them. Inserting an id already present
 * throws.
 */
package com.beltarex.collect;

import java.util.Arrays;

// Open-addressing map keyed by the full long id; splits into 8 submaps once the maximum capacity is reached.
@SuppressWarnings({"NullAway", "NullableProblems"})
final class LongKeyLongMap extends AbstractLongMap {
  private LongKeyLongMap[] submaps;
  private boolean splittable;
  private long[] keys;

  @Override
  public final void put(long hprofId, int indx) {
    int k = hashLong(hprofId);
    if (submaps != null) {
      // The submap reuses the same hash k for its own slot, so put and get must choose the submap
      // and slot identically.
      submaps[k & 7].putAt(hprofId, indx, k);
    } else{
      putAt(hprofId, indx, k);
    }
  }

  LongKeyLongMap(int initCapacity) {
    this(initCapacity, true);
  }

  private void putAt(long key, int indx, int k) {
    // Capacity is a power of two, so the mask equals k modulo capacity.
    int i = k & (capacity - 1);
    while (values[i] != -1) {
      if (keys[i] == key) {
        throwCollision(key);
      }
      i = nextIndex(i);
    }
    keys[i] = key;
    values[i] = indx;
    lastId = key;
    onInsert();
  }

  @Override
  public final int get(long id) {
    int k = hashLong(id);
    return submaps != null ? submaps[k & 7].getAt(id, k) : getAt(id, k);
  }

  private int getAt(long id, int k) {
    int i = k & (capacity - 1);
    while (values[i] != -1) {
      if (keys[i] == id) {
        return values[i];
      }
      i = nextIndex(i);
    }
    return -1;
  }

  private LongKeyLongMap(int initCapacity, boolean splittable) {
    super(initCapacity);
    this.splittable = splittable;
    allocate();
  }

  // Drops the low 3 bits when they are all zero, then folds the upper word in.
  private static int hashLong(long x) {
    if ((x & 7) == 0) {
      x >>= 3;
    }
    // Example: 0x1000 has zero low bits, shifts to 0x200 and hashes to 0x200 ^ 0x20000000 =
    // 0x20000200.
    return (int) (x ^ (x << 20) ^ (x >>> 32));
  }

  private static void throwCollision(long key) {
    throw new HprofMapException(
        "Collision for hprofId = " + Long.toHexString(key) + ".\nTwo objects with the same address found - dump corrupt?");
  }

  @Override
  protected final void rehash() {
    long[] oldKeys = keys;
    int[] oldVals = values;
    if (capacity < 1073741824) {
      // Below 2^30 slots the table doubles; allocate resets size and reinsertAll counts the
      // entries again.
      capacity <<= 1;
      allocate();
      reinsertAll(oldKeys, oldVals);
    } else {
      // At the maximum capacity the threshold is raised to the full capacity.
      threshold = capacity;
      if (splittable && submaps == null) {
        keys = null;
        values = null;
        submaps = new LongKeyLongMap[8];
        for (int i = 0; i < 8; i++) {
          // Each submap asks for capacity / 8 = 2^27, which its constructor's 1.3 slack and
          // rounding turn into 2^28 slots.
          submaps[i] = new LongKeyLongMap(capacity / 8, false);
        }
        // Keys and values were cleared and submaps set first, so put inside reinsertAll routes
        // every old entry into a submap.
        reinsertAll(oldKeys, oldVals);
      } else {
        System.err.println("Warning: cannot increase capacity of the secondary hprof map");
      }
    }
  }

  private void allocate() {
    threshold = (int) (capacity * 0.75);
    size = 0;
    keys = new long[capacity];
    values = new int[capacity];
    Arrays.fill(values, -1);
  }

  private void reinsertAll(long[] oldKeys, int[] oldVals) {
    for (int i = 0; i < oldKeys.length; i++) {
      if (oldVals[i] != -1) {
        put(oldKeys[i], oldVals[i]);
      }
    }
  }

  @Override
  protected final int nextCapacity(int cap) {
    // Spreads the top bit of cap - 1 into all lower bits and then adds 1, giving the smallest
    // power of two not below cap, capped at 2^30; 14 gives 16.
    cap = (cap - 1) | (cap - 1) >>> 1;
    cap |= cap >>> 2;
    cap |= cap >>> 4;
    cap |= cap >>> 8;
    cap |= cap >>> 16;
    if (cap < 0) {
      return 1;
    } else {
      return cap >= 1073741824 ? 1073741824 : cap + 1;
    }
  }

  @Override
  public final synchronized String describe() {
    if (submaps == null) {
      return super.describe();
    } else {
      StringBuilder sb = new StringBuilder(800).append("Submaps:\n");
      for (int i = 0; i < 8; i++) {
        if (submaps[i] != null) {
          sb.append("submap ").append(i).append(": ").append(submaps[i].describe()).append('\n');
        }
      }
      return sb.toString();
    }
  }
}
