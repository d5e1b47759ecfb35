/*
 * Counts how often each duplicated object array, and each list backed by such an array, is
 * reached, starting from a duplicate summary already stored in the analysis. Arrays whose uniqueId
 * is among that summary's duplicates are grouped by uniqueId, and lists are grouped by the index
 * their duplicate assigns to them; other arrays and lists only add to a per-class unique count.
 * Each grouped hit is also passed to the reference clusters together with its path. The counting
 * methods lock shared maps and counters, so they can run on several threads. storeResults must
 * come last, because it replaces the summary the constructor read with the filtered results.
 */
package com.beltarex.scan;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import com.beltarex.analysis.Allocation;
import com.beltarex.analysis.Assignment;
import com.beltarex.analysis.CachedDecay;
import com.beltarex.analysis.ClusterSummary;
import com.beltarex.analysis.DecayCounter;
import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.analysis.ProblemKind;
import com.beltarex.analysis.ReferenceClusters;
import com.beltarex.collect.PathNode;
import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapIndex;
import com.beltarex.heap.HeapRecord;
import com.beltarex.heap.HeapSnapshot;
import com.beltarex.heap.InstanceRecord;
import com.beltarex.heap.ObjectArrayRecord;
import com.beltarex.license.ProblemSink;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class DupAnalyzer {
   private final HeapAnalysis analysis;
   /**
    * Array groups keyed by the array's uniqueId.
    */
   private final Int2ObjectOpenHashMap arrayGroups;
   private final ReferenceClusters sink;
   /**
    * List groups keyed by the index the duplicate assigns to the list instance, not by uniqueId.
    */
   private final Int2ObjectOpenHashMap listGroups;
   /**
    * Per array class, keyed by identity, the Allocation that counts arrays of tracked classes;
    * only classes listed in the starting summary are present, and no entries are added later.
    */
   private final IdentityHashMap arrayCounts = new IdentityHashMap();
   /**
    * Per list class, keyed by identity and filled lazily on first use.
    */
   private final IdentityHashMap listCounts = new IdentityHashMap();
   /**
    * Maps a uniqueId to the starting summary's duplicate counter for that content.
    */
   private final Int2ObjectOpenHashMap idToObj;

   DupAnalyzer(HeapAnalysis analysis) {
      this.analysis = analysis;
      this.sink = analysis.clusters;
      ClusterSummary roots = analysis.dupObjectArrays;

      for(Allocation member : (List<Allocation>)roots.classes) {
         this.arrayCounts.put(member.type, new Allocation(member.type, 0, 0L));
      }

      this.idToObj = new Int2ObjectOpenHashMap(roots.unique);

      for(DecayCounter reference : (List<DecayCounter>)roots.duplicates) {
         this.idToObj.put(reference.uniqueId, (CachedDecay)reference);
      }

      // Group tables are sized from half the number of known duplicates, but never below 16; for
      // example, 100 duplicates give 50.
      int capacity = Math.max(roots.duplicates.size() / 2, 16);
      this.arrayGroups = new Int2ObjectOpenHashMap(capacity);
      this.listGroups = new Int2ObjectOpenHashMap(capacity);
   }

   /**
    * Ignores arrays of untracked classes. An array with uniqueId 0 or no known duplicate only
    * raises its class's count. Otherwise its decay is read under the counter's lock, its group
    * gets one more hit, and the array is handed to the sink with the counter's index and decay.
    */
   final void countDuplicate(ObjectArrayRecord array, PathNode path) {
      ClassInfo classInfo = array.getClassInfo();
      Allocation allocation = (Allocation)this.arrayCounts.get(classInfo);
      if (allocation != null) {
         int id = array.getUniqueId();
         DecayCounter counter = id != 0 ? (CachedDecay)this.idToObj.get(id) : null;
         if (counter == null) {
            synchronized(allocation) {
               ++allocation.count;
               return;
            }
         } else {
            long decay;
            synchronized(counter) {
               decay = counter.decay();
            }

            synchronized(this.arrayGroups) {
               DupGroup group = (DupGroup)this.arrayGroups.get(id);
               if (group == null) {
                  // The first array seen for a uniqueId becomes the group's representative, and
                  // its size is later used as the waste of every extra copy.
                  group = new DupGroup(array.flagIndex, array.getSize());
                  this.arrayGroups.put(id, group);
               }

               ++group.count;
            }

            this.sink.addDupObjectArray(counter.index, array, decay, path);
         }
      }
   }

   /**
    * Tracks a list only when its backing array's class is tracked. The list class's Allocation is
    * looked up and created under the listCounts lock, so two threads do not create two Allocations
    * for one class.
    */
   final void countArrayBasedList(InstanceRecord instance, ObjectArrayRecord array, long size, PathNode path) {
      if(this.arrayCounts.containsKey(array.getClassInfo())) {
         ClassInfo classInfo = instance.getClassInfo();
         Allocation allocation;
         synchronized(this.listCounts) {
            allocation = (Allocation)this.listCounts.get(classInfo);
            if (allocation == null) {
               allocation = new Allocation(classInfo, 0, 0L);
               this.listCounts.put(classInfo, allocation);
            }
         }

         int id = array.getUniqueId();
         CachedDecay cached = id != 0 ? (CachedDecay)this.idToObj.get(id) : null;
         if (cached == null) {
            synchronized(allocation) {
               ++allocation.count;
            }
         } else {
            Assignment assignment;
            synchronized(cached) {
               // assignIndex picks the group the list joins; the bytes passed to the sink are the
               // list size only when the assignment reports hasRemaining, and 0 otherwise.
               assignment = cached.assignIndex(instance);
            }

            long retained = assignment.hasRemaining ? size : 0L;
            synchronized(this.listGroups) {
               DupGroup group = (DupGroup)this.listGroups.get(assignment.index);
               if (group == null) {
                  group = new DupGroup(instance.flagIndex, size);
                  this.listGroups.put(assignment.index, group);
               }

               ++group.count;
            }

            this.sink.addDupArrayBasedList(assignment.index, instance, retained, path);
         }
      }

   }

   /**
    * Both results share one threshold, derived from the analysis's total bytes.
    */
   final void storeResults(ProblemSink problemSink) {
      long minBytes = problemSink.thresholdFor(this.analysis.totalBytes());
      this.analysis.dupObjectArrays = this.buildResult(minBytes, this.arrayCounts, this.arrayGroups, ProblemKind.DUP_OBJECT_ARRAYS);
      this.analysis.dupLists = this.buildResult(minBytes, this.listCounts, this.listGroups, ProblemKind.DUP_ARRAY_BASED_LISTS);
   }

   /**
    * Turns groups into per-class totals. Each group adds one unique content and its waste to its
    * class, classes below minBytes are dropped, and the groups of the remaining classes become
    * duplicate records with uniqueId 0. Returns null when the remaining classes waste nothing.
    */
   private ClusterSummary buildResult(long minBytes, IdentityHashMap counts, Int2ObjectOpenHashMap groups, ProblemKind kind) {
      HeapSnapshot heap = this.analysis.snapshot;
      HeapIndex index = heap.heapIndex;
      int totalObjects = 0;
      long totalBytes = 0L;
      int totalUnique = 0;

      Iterator groupIterator = groups.values().iterator();
      while(groupIterator.hasNext()) {
         DupGroup group = (DupGroup)groupIterator.next();
         HeapRecord record = heap.getRecord(group.objectId);
         Allocation allocation = (Allocation)counts.get(record.getClassInfo());
         ++allocation.count;
         // For example, a group of 4 arrays of 80 bytes adds 240 bytes, the size of the 3 extra
         // copies.
         allocation.bytes += group.objSize * (group.count - 1);
      }

      // Iterates over a copy of the entries, so removing from counts does not disturb the loop.
      ArrayList entries = new ArrayList(counts.entrySet());
      Iterator entryIterator = entries.iterator();

      // drops classes whose duplicates waste less than the threshold
      while(entryIterator.hasNext()) {
         Map.Entry entry = (Map.Entry)entryIterator.next();
         Allocation allocation = (Allocation)entry.getValue();
         if (allocation.bytes < minBytes) {
            counts.remove(entry.getKey());
         } else {
            totalObjects += allocation.size;
            totalUnique += allocation.count;
            totalBytes += allocation.bytes;
         }
      }

      ArrayList members = new ArrayList(counts.values());
      ArrayList references = new ArrayList(100);

      Iterator keptIterator = groups.values().iterator();
      while(keptIterator.hasNext()) {
         DupGroup group = (DupGroup)keptIterator.next();
         // A group is kept when the type the heap index records for its representative is still a
         // key in counts.
         if (counts.containsKey(index.getType(group.objectId))) {
            long wasted = group.objSize * (group.count - 1);
            references.add(new DecayCounter(group.objectId, group.count, wasted, 0));
         }
      }

      if (totalBytes == 0L) {
         return null;
      } else {
         ArrayList classes = new ArrayList(counts.keySet());
         // The sink is told which classes survived for this problem kind before the summary is
         // returned.
         this.sink.retainDuplicates(classes, kind);
         return new ClusterSummary(totalObjects, totalUnique, totalBytes, members, references);
      }
   }
}
