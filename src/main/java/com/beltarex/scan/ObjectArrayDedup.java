/*
 * Finds primitive arrays with identical contents by hashing their raw chunks, giving each array a
 * uniqueId that it shares with its equal arrays. A hash seen once is kept only as that array's
 * flagIndex in firstIds. On a second hit the hash moves into tableByHash as a chain of ArrayEntry
 * nodes, one node per distinct content. Two arrays match only when they have the same class, the
 * same length and equal chunks. An Allocation per element type counts distinct contents, and
 * mergeWith folds two instances into one summary of wasted bytes.
 */
package com.beltarex.scan;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import com.beltarex.analysis.Allocation;
import com.beltarex.analysis.ClusterSummary;
import com.beltarex.analysis.DecayCounter;
import com.beltarex.collect.Murmur3;
import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapSnapshot;
import com.beltarex.heap.PrimitiveArrayRecord;
import com.beltarex.util.ArrayCompare;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

final class ObjectArrayDedup {
   private final HeapSnapshot heap;
   private final Int2ObjectOpenHashMap tableByHash;
   private final Int2IntOpenHashMap firstIds;
   /**
    * One Allocation per element type index 0 to 7, built from ClassInfo.primitiveClasses; count
    * holds distinct contents and bytes is filled in by mergeWith.
    */
   private final Allocation[] slots;
   private int objCount;
   private final AtomicInteger idCounter;

   public ObjectArrayDedup(HeapSnapshot heap, AtomicInteger idCounter) {
      this.slots = new Allocation[8];
      this.heap = heap;
      this.idCounter = idCounter;
      this.tableByHash = new Int2ObjectOpenHashMap((int)(heap.objectCount / 128L));
      this.firstIds = new Int2IntOpenHashMap((int)(heap.objectCount / 128L));
      // 0 marks an absent hash, so flagIndex values must be nonzero.
      this.firstIds.defaultReturnValue(0);

      for(int i = 0; i < 8; ++i) {
         this.slots[i] = new Allocation(ClassInfo.primitiveClasses[i], 0, 0L);
      }

   }

   final void addArray(PrimitiveArrayRecord array) {
      ++this.objCount;
      int typeIndex = array.getClassInfo().elementType;
      Allocation slot = this.slots[typeIndex];
      byte[][] chunks = array.readRawChunks();
      int hash = Murmur3.hashNested(chunks);
      int firstId = this.firstIds.get(hash);
      if (firstId == 0) {
         ArrayEntry entry = (ArrayEntry)this.tableByHash.get(hash);
         // The hash already has a chain: find a node with matching class, length and chunks, or
         // append a new distinct content.
         if (entry != null) {
            ArrayEntry previous = null;

            for(; entry != null; entry = entry.next) {
               if (entry.arr.getClassInfo() == array.getClassInfo() && entry.arr.length == array.length
                     && ArrayCompare.chunksEqual(entry.arr.readRawChunks(), chunks)) {
                  break;
               }

               previous = entry;
            }

            if (entry == null) {
               entry = new ArrayEntry(array, this.idCounter.incrementAndGet());
               previous.next = entry;
               ++slot.count;
            }

            ++entry.count;
            array.setUniqueId(entry.uniqueId);
            return;
         }

         // This is the first array with this hash: it gets a new uniqueId, counts as one more
         // distinct content and is parked in firstIds without a node.
         array.setUniqueId(this.idCounter.incrementAndGet());
         ++slot.count;
         this.firstIds.put(hash, array.flagIndex);
      } else {
         // The second array with this hash moves the hash from firstIds to a chain.
         this.firstIds.remove(hash);
         PrimitiveArrayRecord first = (PrimitiveArrayRecord)this.heap.getRecord(firstId);
         if (first.getClassInfo() == array.getClassInfo() && first.length == array.length
               && ArrayCompare.chunksEqual(first.readRawChunks(), chunks)) {
            // Equal to the first array: both arrays share the first one's uniqueId and the node
            // starts at count 2.
            int id = first.getUniqueId();
            array.setUniqueId(id);
            ArrayEntry entry = new ArrayEntry(array, id);
            entry.count = 2;
            this.tableByHash.put(hash, entry);
            return;
         }

         // Different content under the same hash: two nodes of count 1 are created, and the new
         // array counts as a new distinct content.
         ArrayEntry firstEntry = new ArrayEntry(first, first.getUniqueId());
         ++firstEntry.count;
         this.tableByHash.put(hash, firstEntry);
         ArrayEntry added = new ArrayEntry(array, this.idCounter.incrementAndGet());
         ++slot.count;
         array.setUniqueId(added.uniqueId);
         ++added.count;
         firstEntry.next = added;
      }
   }

   /**
    * Walks every node of both instances and counts waste as size times extra copies, so 3 copies
    * of 64 bytes waste 128. The waste is added into each instance's slots in place, so a second
    * call adds it again. The unique count is all chain nodes plus the hashes still lone in either
    * firstIds, and used slots and duplicates are sorted with the largest first.
    */
   final ClusterSummary mergeWith(ObjectArrayDedup other) {
      ArrayList<DecayCounter> duplicates = new ArrayList<>(this.tableByHash.size() / 20);
      long totalBytes = 0L;
      int entryCount = 0;
      List<Allocation> usedSlots = new ArrayList<>();
      ObjectArrayDedup[] dedups = new ObjectArrayDedup[]{this, other};
      int dedupCount = dedups.length;

      for(int i = 0; i < dedupCount; ++i) {
         ObjectArrayDedup dedup = dedups[i];
         Iterator entryIterator = dedup.tableByHash.values().iterator();

         while(entryIterator.hasNext()) {
            for(ArrayEntry entry = (ArrayEntry)entryIterator.next(); entry != null; entry = entry.next) {
               ++entryCount;
               ClassInfo classInfo = entry.arr.getClassInfo();
               Allocation slot = dedup.slots[classInfo.elementType];
               if (entry.count > 1) {
                  long wasted = entry.arr.getSize() * (entry.count - 1);
                  totalBytes += wasted;
                  slot.bytes += wasted;
                  duplicates.add(new DecayCounter(entry.arr.flagIndex, entry.count, wasted, entry.uniqueId));
               }
            }
         }

         Allocation[] slots = dedup.slots;
         int slotCount = slots.length;

         for(int j = 0; j < slotCount; ++j) {
            Allocation slot;
            // Only element types with waste are reported.
            if ((slot = slots[j]).bytes > 0L) {
               usedSlots.add(slot);
            }
         }
      }

      Collections.sort(usedSlots, (left, right) -> {
         return Long.signum(right.bytes - left.bytes);
      });
      Collections.sort(duplicates, (left, right) -> {
         return Long.signum(right.initialValue - left.initialValue);
      });
      return new ClusterSummary(this.objCount + other.objCount, entryCount + this.firstIds.size() + other.firstIds.size(), totalBytes, usedSlots, duplicates);
   }
}
