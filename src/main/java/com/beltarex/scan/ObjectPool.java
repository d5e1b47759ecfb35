package com.beltarex.scan;

import java.util.ArrayList;

public class ObjectPool {
   protected int nextId = 1;
   protected ArrayList pool = new ArrayList(100);

   protected ObjectPool() {
      this.pool.add(null);
      this.pool.add(new PoolSlot());
   }

   protected final PoolSlot acquire() {
      PoolSlot slot;
      if (this.pool.size() - 1 < this.nextId) {
         slot = new PoolSlot();
         this.pool.add(slot);
      } else {
         slot = (PoolSlot)this.pool.get(this.nextId);
      }

      return slot;
   }
}
