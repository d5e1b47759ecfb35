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
   private final HeapAnalysis snapshot;
   private final Int2ObjectOpenHashMap objGroups;
   private final ReferenceClusters sink;
   private final Int2ObjectOpenHashMap strGroups;
   private final IdentityHashMap objCounts = new IdentityHashMap();
   private final IdentityHashMap strCounts = new IdentityHashMap();
   private final Int2ObjectOpenHashMap idToObj;

   DupAnalyzer(HeapAnalysis analysis) {
      this.snapshot = analysis;
      this.sink = analysis.clusters;
      ClusterSummary roots = analysis.dupObjectArrays;

      for(Allocation member : (List<Allocation>)roots.classes) {
         this.objCounts.put(member.type, new Allocation(member.type, 0, 0L));
      }

      this.idToObj = new Int2ObjectOpenHashMap(roots.unique);

      for(DecayCounter reference : (List<DecayCounter>)roots.duplicates) {
         this.idToObj.put(reference.uniqueId, (CachedDecay)reference);
      }

      int capacity = Math.max(roots.duplicates.size() / 2, 16);
      this.objGroups = new Int2ObjectOpenHashMap(capacity);
      this.strGroups = new Int2ObjectOpenHashMap(capacity);
   }

   final void countDuplicate(ObjectArrayRecord array, PathNode path) {
      ClassInfo classInfo = array.getClassInfo();
      Allocation allocation = (Allocation)this.objCounts.get(classInfo);
      if (allocation != null) {
         int id = array.getCount();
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

            synchronized(this.objGroups) {
               DupGroup group = (DupGroup)this.objGroups.get(id);
               if (group == null) {
                  group = new DupGroup(array.flagIndex, array.getSize());
                  this.objGroups.put(id, group);
               }

               ++group.count;
            }

            this.sink.addDupObjectArray(counter.index, array, decay, path);
         }
      }
   }

   final void countNewObject(InstanceRecord instance, ObjectArrayRecord array, long size, PathNode path) {
      if(this.objCounts.containsKey(array.getClassInfo())) {
         ClassInfo classInfo = instance.getClassInfo();
         Allocation allocation;
         synchronized(this.strCounts) {
            allocation = (Allocation)this.strCounts.get(classInfo);
            if (allocation == null) {
               allocation = new Allocation(classInfo, 0, 0L);
               this.strCounts.put(classInfo, allocation);
            }
         }

         int id = array.getCount();
         CachedDecay cached = id != 0 ? (CachedDecay)this.idToObj.get(id) : null;
         if (cached == null) {
            synchronized(allocation) {
               ++allocation.count;
            }
         } else {
            Assignment assignment;
            synchronized(cached) {
               assignment = cached.assignIndex(instance);
            }

            long retained = assignment.hasRemaining ? size : 0L;
            synchronized(this.strGroups) {
               DupGroup group = (DupGroup)this.strGroups.get(assignment.index);
               if (group == null) {
                  group = new DupGroup(instance.flagIndex, size);
                  this.strGroups.put(assignment.index, group);
               }

               ++group.count;
            }

            this.sink.addDupArrayBasedList(assignment.index, instance, retained, path);
         }
      }

   }

   final void storeResults(ProblemSink problemSink) {
      long minBytes = problemSink.thresholdFor(this.snapshot.totalBytes());
      this.snapshot.dupObjectArrays = this.buildResult(minBytes, this.objCounts, this.objGroups, ProblemKind.DUP_OBJECT_ARRAYS);
      this.snapshot.dupLists = this.buildResult(minBytes, this.strCounts, this.strGroups, ProblemKind.DUP_ARRAY_BASED_LISTS);
   }

   private ClusterSummary buildResult(long minBytes, IdentityHashMap counts, Int2ObjectOpenHashMap groups, ProblemKind kind) {
      HeapSnapshot heap = this.snapshot.snapshot;
      HeapIndex index = heap.heapIndex;
      int totalSize = 0;
      long totalBytes = 0L;
      int totalCount = 0;

      Iterator groupIterator = groups.values().iterator();
      while(groupIterator.hasNext()) {
         DupGroup group = (DupGroup)groupIterator.next();
         HeapRecord record = heap.getRecord(group.uniqueId);
         Allocation allocation = (Allocation)counts.get(record.getClassInfo());
         ++allocation.count;
         allocation.bytes += group.objSize * (group.count - 1);
      }

      ArrayList entries = new ArrayList(counts.entrySet());
      Iterator entryIterator = entries.iterator();

      // drops classes whose duplicates waste less than the threshold
      while(entryIterator.hasNext()) {
         Map.Entry entry = (Map.Entry)entryIterator.next();
         Allocation allocation = (Allocation)entry.getValue();
         if (allocation.bytes < minBytes) {
            counts.remove(entry.getKey());
         } else {
            totalSize += allocation.size;
            totalCount += allocation.count;
            totalBytes += allocation.bytes;
         }
      }

      ArrayList members = new ArrayList(counts.values());
      ArrayList references = new ArrayList(100);

      Iterator keptIterator = groups.values().iterator();
      while(keptIterator.hasNext()) {
         DupGroup group = (DupGroup)keptIterator.next();
         if (counts.containsKey(index.getType(group.uniqueId))) {
            long wasted = group.objSize * (group.count - 1);
            references.add(new DecayCounter(group.uniqueId, group.count, wasted, 0));
         }
      }

      if (totalBytes == 0L) {
         return null;
      } else {
         ArrayList classes = new ArrayList(counts.keySet());
         this.sink.retainDuplicates(classes, kind);
         return new ClusterSummary(totalSize, totalCount, totalBytes, members, references);
      }
   }
}
