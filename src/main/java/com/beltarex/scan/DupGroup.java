/*
 * Counts hits on one duplicated content, with its first object's id and size.
 */
package com.beltarex.scan;

final class DupGroup {
   final int objectId;
   int count;
   final long objSize;

   DupGroup(int objectId, long objSize) {
      this.objectId = objectId;
      this.objSize = objSize;
   }
}
