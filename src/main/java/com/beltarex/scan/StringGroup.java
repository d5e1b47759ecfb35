package com.beltarex.scan;

final class StringGroup {
   final int uniqueId;
   final int length;
   int objCount;
   int arrCount;
   long dupBytes;

   StringGroup(int uniqueId, int length) {
      this.uniqueId = uniqueId;
      this.length = length;
   }

   @Override
   public final String toString() {
      return "uniqueId = " + this.uniqueId + ", nObjs = " + this.objCount + ", nBackingArrs = " + this.arrCount;
   }
}
