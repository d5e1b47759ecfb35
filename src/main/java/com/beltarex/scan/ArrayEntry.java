/*
 * Chain node for one distinct primitive-array content: the representative array, its shared
 * uniqueId and how many copies were seen.
 */
package com.beltarex.scan;

import com.beltarex.heap.PrimitiveArrayRecord;

final class ArrayEntry {
   final int uniqueId;
   int count;
   final PrimitiveArrayRecord arr;
   ArrayEntry next;

   ArrayEntry(PrimitiveArrayRecord arr, int uniqueId) {
      this.arr = arr;
      this.uniqueId = uniqueId;
   }
}
