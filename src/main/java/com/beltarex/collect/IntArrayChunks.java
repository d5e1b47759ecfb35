/*
 * Collects int arrays, each with the count of its leading entries in use, and draws up to 20
 * values across them. sample walks the chunks in order, advancing a cursor by a step of total size
 * / 20 per pick and moving to the next chunk once the cursor passes the current one.
 */
package com.beltarex.collect;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.List;

// Int arrays with their used sizes, from which a fixed-size sample can be drawn
public final class IntArrayChunks {
  private static final int SAMPLE_SIZE = 20;
  private final List arrays;
  private final IntArrayList sizes;

  public final void add(int[] ints, int size){
    this.arrays.add(ints);
    this.sizes.add(size);
  }

  public final void addAll(IntArrayChunks other){
    for (int i = 0; i < other.arrays.size(); i++){
      this.add((int[])other.arrays.get(i), other.sizes.getInt(i));
    }
  }

  public IntArrayChunks() {
    this.arrays = new ArrayList();
    this.sizes = new IntArrayList();
  }

  public final int[] sample() {
    if (this.arrays.size() == 1){
      // A single chunk is returned whole, neither sampled nor trimmed to its size.
      return (int[]) this.arrays.get(0);
    } else {
      int sz = 0;
      for (int i = 0; i < this.sizes.size(); i++){
        sz += this.sizes.getInt(i);
      }
      int[] out = new int[SAMPLE_SIZE];
      // Example: sizes 30 and 20 give sz 50 and step 2, so the cursor reaches 30 after 15 picks
      // and the remaining picks come from the second chunk.
      int step = sz / SAMPLE_SIZE;
      if (step == 0){
        step = 1;
      }
      int arrIdx = 0;
      int[] currArr = (int[]) this.arrays.get(0);
      int arrSize = this.sizes.getInt(arrIdx),
          offset = 0,
          cursor = 0;
      for (int i = 0; i < SAMPLE_SIZE; i++) {
        out[i] = currArr[offset];
        cursor += step;
        if (cursor < arrSize) {
          offset++;
        } else {
          // With fewer than 20 values in total this stops at the last one and leaves later slots
          // 0; sizes 2 and 3 fill five slots.
          if (i == Math.min(SAMPLE_SIZE - 1, sz - 1)) {
            break;
          }
          do {
            // Subtracting each passed chunk's size makes the cursor relative to the new chunk and
            // skips any chunk it overshoots.
            cursor -= arrSize;
            arrIdx++;
            arrSize = this.sizes.getInt(arrIdx);
          } while (cursor >= arrSize);
          currArr = (int[]) this.arrays.get(arrIdx);
          offset = 0;
        }
      }
      return out;
    }
  }
}
