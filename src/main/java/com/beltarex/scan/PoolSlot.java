package com.beltarex.scan;

import com.beltarex.collect.PathNode;

public final class PoolSlot {
   PathNode value;
   int refCount;

   protected PoolSlot() {
   }

   final void reset() {
      this.value = null;
      this.refCount = 0;
   }
}
