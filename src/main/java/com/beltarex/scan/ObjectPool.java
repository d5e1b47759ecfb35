/*
 * Keeps reusable PoolSlot objects in a list indexed from 1, with index 0 holding null.
 */
package com.beltarex.scan;

import java.util.ArrayList;

public class ObjectPool {
   protected int nextSlot = 1;
   protected ArrayList slots = new ArrayList(100);

   protected ObjectPool() {
      this.slots.add(null);
      this.slots.add(new PoolSlot());
   }

   /**
    * Returns the slot at nextSlot, appending a new slot when the list does not reach that index.
    */
   protected final PoolSlot acquire() {
      PoolSlot slot;
      if (this.slots.size() - 1 < this.nextSlot) {
         slot = new PoolSlot();
         this.slots.add(slot);
      } else {
         slot = (PoolSlot)this.slots.get(this.nextSlot);
      }

      return slot;
   }
}
