/*
 * Maps long ids to int values by storing only a 32-bit hash of each id in a linearly probed table.
 * Capacity is kept odd and free of prime factors up to 37. A second id with the same hash counts
 * as a duplicate and throws, and get answers for any id whose hash matches.
 */
package com.beltarex.collect;

import java.util.Arrays;

// Open-addressing map that stores only an int hash of each long id as the key.
@SuppressWarnings({"NullAway", "NullableProblems"})
final class IntKeyLongMap extends AbstractLongMap {
  private int[] keys;

  @Override
  public final void put(long hprofId, int indx) {
    lastId = hprofId;
    insert(hashLong(hprofId), indx);
  }

  @Override
  public final int get(long hprofId) {
    int k = hashLong(hprofId);
    int i = slot(k);
    // A -1 value marks an empty slot, so the probe ends there; stored values must not be -1.
    while (values[i] != -1) {
      if (keys[i] == k) {
        return values[i];
      }
      i = nextIndex(i);
    }
    return -1;
  }

  IntKeyLongMap(int initCapacity) {
    super(initCapacity);
    allocate();
  }

  private void insert(int k, int val) {
    int i = slot(k);
    while (values[i] != -1) {
      if (keys[i] == k) {
        throwCollision(k);
      }
      i = nextIndex(i);
    }
    keys[i] = k;
    values[i] = val;
    onInsert();
  }

  private static int hashLong(long l) {
    // Example: 0x1 and 0x100000001 both hash to 1, so putting both throws.
    int k = (int) l;
    // OR the low 3 bits of the upper word into the lower word.
    return k | ((int) (l >> 32)) & 7;
  }

  private static void throwCollision(int k) {
    throw new HprofMapException("Collision for intKey = " + Integer.toHexString(k));
  }

  private int slot(int k) {
    // Masking the sign bit keeps the remainder non-negative.
    return (k & Integer.MAX_VALUE) % capacity;
  }

  @Override
  protected final void rehash() {
    final int[] oldKeys = keys;
    final int[] oldVals = values;
    capacity = nextCapacity((int) (capacity * 1.5));
    allocate();

    for (int i = 0; i < oldKeys.length; i++) {
      if (oldVals[i] != -1) {
        // allocate reset size to 0, so each insert here counts the entry again.
        insert(oldKeys[i], oldVals[i]);
      }
    }
  }

  private void allocate() {
    threshold = (int) (capacity * 0.75);
    size = 0;
    keys = new int[capacity];
    values = new int[capacity];
    Arrays.fill(values, -1);
  }

  @Override
  protected final int nextCapacity(int minCapacity) {
    // Example: the smallest request, 14, becomes 15 and then steps by 2 up to 41, the first odd
    // value with none of these factors.
    int cap = minCapacity | 1; // Last bit must be set
    while (0 == (cap % 3) || 0 == (cap % 5) || 0 == (cap % 7) || 0 == (cap % 11) || 0 == (cap % 13) || 0 == (cap % 17)
        || 0 == (cap % 19) || 0 == (cap % 23) || 0 == (cap % 29) || 0 == (cap % 31) || 0 == (cap % 37)) {
      cap += 2;
    }
    return cap;
  }
}
