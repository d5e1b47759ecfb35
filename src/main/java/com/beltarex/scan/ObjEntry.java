/*
 * Chain node for one distinct content: the representative record, its shared uniqueId and the
 * number of records seen with it.
 */
package com.beltarex.scan;

import com.beltarex.heap.HeapRecord;

final class ObjEntry {
   final int uniqueId;
   int count;
   final HeapRecord obj;
   ObjEntry next;

   ObjEntry(HeapRecord obj, int uniqueId) {
      this.obj = obj;
      this.uniqueId = uniqueId;
   }
}
