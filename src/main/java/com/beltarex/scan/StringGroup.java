/*
 * Tallies one distinct string text: the first string's uniqueId and object id, how many strings
 * share the text, and its distinct backing arrays with their charged bytes.
 */
package com.beltarex.scan;

final class StringGroup {
   final int uniqueId;
   final int objectId;
   int objCount;
   int arrCount;
   long arrayBytes;

   StringGroup(int uniqueId, int objectId) {
      this.uniqueId = uniqueId;
      this.objectId = objectId;
   }

   @Override
   public final String toString() {
      return "uniqueId = " + this.uniqueId + ", nObjs = " + this.objCount + ", nBackingArrs = " + this.arrCount;
   }
}
