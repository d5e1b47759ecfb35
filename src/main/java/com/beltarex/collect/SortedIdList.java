/*
 * Keeps the 20 records with the largest sizes as parallel arrays: keys (sizes) in descending order
 * and values (flagIndex). add binary-searches for the insertion point and insertAt shifts entries,
 * dropping the smallest when the list is full. merge combines two such lists, and toArray returns
 * the values in key order.
 */
package com.beltarex.collect;

import com.beltarex.heap.HeapRecord;

import java.util.Arrays;

// Keeps up to LIST_SIZE values ordered by descending key
public final class SortedIdList {
  private static final int LIST_SIZE = 20;
  private final long[] keys;
  private int size = 0;
  private int[] values = new int[LIST_SIZE];

  public final void add(HeapRecord item) {
    final int val = item.flagIndex;
    final long key = item.getSize();

    if (size == 0){
      this.values[0] = val;
      this.keys[0] = key;
      size = 1;
    } else {
      int st = 0,
          en = size - 1;
      while (true){
        // st moves only when key < x and en only when key > x, so keys[st] > key unless st is 0,
        // and keys[en] < key unless en is still size - 1.
        int mid = (st + en) / 2;
        long x = this.keys[mid];
        if (key == x){
          // An equal key goes in front of the existing one; a full list accepts it only if it
          // beats the smallest key.
          if (size < this.keys.length || key > this.keys[size - 1]) {
            insertAt(mid, val, key);
          }
          return;
        } else if (en - st <= 1){
          if (key == this.keys[en]){
            if (size < this.keys.length || key > this.keys[size - 1]) {
              insertAt(en, val, key);
            }
            return;
          } else if (key <= x){
            // This holds only while en is size - 1, so the key is appended, or ignored when en is
            // the last slot of a full list.
            if (key < this.keys[en]){
              if (en < this.keys.length - 1) {
                insertAt(en + 1, val, key);
              }
            } else if (key < x){
              // Example: keys 9, 5, 2 and key 4 narrow to st 1 and en 2, then insert at 2, giving
              // 9, 5, 4, 2.
              insertAt(en, val, key);
            }
          } else {
            // A key above x here means st is still 0, so it goes to the front.
            insertAt(mid, val, key);
          }
          return;
        } else if (key > x){
          en = mid;
        } else {
          st = mid;
        }
      }
    }
  }
    
  public final void copyFrom(SortedIdList another) {
    this.size = another.size;
    System.arraycopy(another.values, 0, this.values, 0, this.size);
    System.arraycopy(another.keys, 0, this.keys, 0, this.size);
  }
    
  // Merges both lists by descending key, keeping at most LIST_SIZE entries
  public final void merge(SortedIdList another) {
    final int[] nVals = another.values;
    final long[] nKeys = another.keys;
    final int thatSize = another.size;
    final int[] newValues = new int[LIST_SIZE];
    final long[] newKeys = new long[LIST_SIZE];
    int t = 0, n = 0, i;
    for (i = 0; t < this.size || n < thatSize; i++) {
      // On equal keys this list's entry is taken first.
      if (t == this.size || (this.keys[t] < nKeys[n] && n != thatSize)) {
        newValues[i] = nVals[n];
        newKeys[i] = nKeys[n++];
      } else {
        newValues[i] = this.values[t];
        newKeys[i] = this.keys[t++];
      }

      if (i + 1 == LIST_SIZE || (t == this.size && n == thatSize)){
        break;
      }
    }

    // t + n is the number of entries written, at most LIST_SIZE.
    final int newSize = Math.min(t + n, this.values.length);
    System.arraycopy(newValues, 0, this.values, 0, newSize);
    System.arraycopy(newKeys, 0, this.keys, 0, newSize);
    this.size = newSize;
  }

  public final int[] toArray() {
    // When full, the internal values array itself is returned rather than a copy.
    return this.size == this.values.length ? this.values : Arrays.copyOf(this.values, this.size);
  }

  public SortedIdList() {
    this(LIST_SIZE);
  }
    
  private void insertAt(int idx, int value, long key) {
    final boolean resized = size == this.keys.length;
    // When the list is full the last entry is not moved and so drops off; inserting at 5 moves 14
    // entries, 5..18, and size stays 20.
    final int toMove = size - idx - (resized ? 1 : 0);
    if (toMove > 0) {
      System.arraycopy(this.values, idx, this.values, idx + 1, toMove);
      System.arraycopy(this.keys, idx, this.keys, idx + 1, toMove);
    }
    this.values[idx] = value;
    this.keys[idx] = key;
    if (!resized) {
      ++this.size;
    }
  }

  private SortedIdList(int listSize) {
    this.keys = new long[LIST_SIZE];
  }
}
