/*
 * Reusable holder of a path node and a chain value; reset clears both.
 */
package com.beltarex.scan;

import com.beltarex.collect.PathNode;

public final class PoolSlot {
   PathNode path;
   int chain;

   protected PoolSlot() {
   }

   final void reset() {
      this.path = null;
      this.chain = 0;
   }
}
