package com.beltarex.scan;

final class DupGroup {
   final int uniqueId;
   int count;
   final long objSize;

   DupGroup(int uniqueId, long objSize) {
      this.uniqueId = uniqueId;
      this.objSize = objSize;
   }
}
