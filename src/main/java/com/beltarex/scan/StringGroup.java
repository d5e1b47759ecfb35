package com.beltarex.scan;

final class StringGroup {
   final int uniqueId;
   final int objectId;
   int objCount;
   int arrCount;
   long dupBytes;

   StringGroup(int uniqueId, int objectId) {
      this.uniqueId = uniqueId;
      this.objectId = objectId;
   }

   @Override
   public final String toString() {
      return "uniqueId = " + this.uniqueId + ", nObjs = " + this.objCount + ", nBackingArrs = " + this.arrCount;
   }
}
