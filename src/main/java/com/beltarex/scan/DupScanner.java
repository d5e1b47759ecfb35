/*
 * Finds duplicate objects among a fixed set of classes assigned to one group, hashing each
 * record's contents with Murmur3 and grouping records whose contents the subclass considers equal.
 * For each class slot, a hash seen once is kept only in the first-id table, as that record's
 * flagIndex. On a second hit the hash moves into the group table as a chain of ObjEntry nodes, one
 * node per distinct content. Every added record gets a uniqueId shared with its equal contents,
 * drawn from a counter common to all scanners. Classes are first split by partitionClasses, each
 * scanner checks membership with accepts before add, and collectResults merges all scanners into
 * one summary.
 */
package com.beltarex.scan;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import com.beltarex.analysis.Allocation;
import com.beltarex.analysis.ClusterSummary;
import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.analysis.HeapObject;
import com.beltarex.collect.Murmur3;
import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapRecord;
import com.beltarex.heap.HeapSnapshot;
import com.beltarex.license.ClientIdentity;
import com.beltarex.license.ProblemSink;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

abstract class DupScanner {
   private final ClassInfo[] classes;
   /**
    * Per slot: maps a hash to the head of an ObjEntry chain, one node per distinct content with
    * that hash; the table becomes null once the class is dropped.
    */
   private final Int2ObjectOpenHashMap[] groupTables;
   /**
    * Per slot: maps a hash to the flagIndex of the only record seen with that hash; the table
    * returns 0 for an absent hash, so flagIndex values must be nonzero.
    */
   private final Int2IntOpenHashMap[] firstIdTables;
   /**
    * Per-slot count of the class's records not yet added, starting at the class's instance count;
    * subclasses can read it in computeSaving.
    */
   protected final int[] remaining;
   private final int classCount;
   /**
    * Per-slot number of added records whose content had already been seen.
    */
   private int[] dupCounts;
   private final HeapAnalysis analysis;
   private final long minSaving;
   private final ProblemSink sizer;
   private final int groupIndex;
   private final AtomicInteger idCounter;
   private final RecordFactory factory;
   /**
    * Per-slot bytes saved by keeping one copy of each content; each repeat adds its own size, so
    * three equal 24-byte records give 48.
    */
   private long[] savedBytes;
   private final HeapSnapshot heap;
   /**
    * Per-slot number of lone hashes held in first-id tables that were replaced, kept so those
    * hashes still count as unique.
    */
   private int[] skipCounts;

   protected DupScanner(ClassInfo[] classes, HeapAnalysis analysis, long minSaving, ProblemSink sizer, int groupIndex, AtomicInteger idCounter, RecordFactory factory) {
      this.classes = classes;
      this.analysis = analysis;
      this.heap = analysis.snapshot;
      this.minSaving = minSaving;
      this.sizer = sizer;
      this.groupIndex = groupIndex;
      this.idCounter = idCounter;
      this.factory = factory;
      this.classCount = classes.length;
      this.groupTables = new Int2ObjectOpenHashMap[this.classCount];
      this.firstIdTables = new Int2IntOpenHashMap[this.classCount];
      this.remaining = new int[this.classCount];
      this.dupCounts = new int[this.classCount];
      this.savedBytes = new long[this.classCount];
      this.skipCounts = new int[this.classCount];

      for(int slot = 0; slot < this.classCount; ++slot) {
         HeapObject stats = classes[slot].getStats();
         // group index in the upper bits, slot within the group in the lower 20 bits
         stats.dupSlot = (groupIndex << 20) + slot;
         this.groupTables[slot] = new Int2ObjectOpenHashMap();
         this.firstIdTables[slot] = new Int2IntOpenHashMap();
         this.remaining[slot] = stats.count;
      }

   }

   /**
    * Returns one percent of the sum of instance, weak and strong bytes, using integer division;
    * for a total of 500,000,000 bytes this is 5,000,000.
    */
   protected static long threshold(HeapAnalysis analysis) {
      long total = analysis.instanceBytes + analysis.weakBytes + analysis.strongBytes;
      return total / 100L;
   }

   /**
    * A class is accepted only when the subclass tracks it and its dupSlot is nonnegative and names
    * this scanner's group. A class dropped by add has dupSlot -1 and is refused from then on. For
    * example, dupSlot (3 << 20) + 7 is accepted only by the scanner whose groupIndex is 3.
    */
   final boolean accepts(ClassInfo classInfo) {
      if(!this.shouldTrack(classInfo)) {
         return false;
      } else {
         int lastIndex = classInfo.getStats().dupSlot;
         if (lastIndex < 0) {
            return false;
         } else {
            int group = lastIndex >> 20;
            return group == this.groupIndex;
         }
      }
   }

   protected abstract boolean shouldTrack(ClassInfo classInfo);

   final void add(HeapRecord record) {
      ClassInfo classInfo = record.getClassInfo();
      // The low 20 bits hold the slot and match the packing done in the constructor, so a group
      // can hold at most 1048576 slots.
      int slot = classInfo.getStats().dupSlot & 1048575;
      Int2ObjectOpenHashMap groups = this.groupTables[slot];
      Int2IntOpenHashMap firstIds = this.firstIdTables[slot];
      Object contents = record.readContents();
      // Contents are either one byte array or nested byte arrays; any other type fails the cast.
      int hash = contents instanceof byte[] ? Murmur3.hashBytes((byte[])contents) : Murmur3.hashNested((byte[][])contents);
      int firstId = firstIds.get(hash);
      ObjEntry entry;
      // Zero means no lone record has this hash, so the hash is either new or already chained.
      if (firstId == 0) {
         entry = (ObjEntry)groups.get(hash);
         if (entry == null) {
            // This is the first record with this hash: it gets a fresh uniqueId and is parked in
            // the first-id table without an ObjEntry, so it does not count as a duplicate.
            record.setUniqueId(this.idCounter.incrementAndGet());

            try {
               firstIds.put(hash, record.flagIndex);
            } catch (IllegalArgumentException e) {
               this.skipCounts[slot] += firstIds.size();
               Int2IntOpenHashMap newTable = new Int2IntOpenHashMap(64000);
               this.firstIdTables[slot] = newTable;
               newTable.put(hash, record.flagIndex);
            }
         } else {
            ObjEntry previous = null;

            // Walks the chain looking for a node with equal contents, keeping the previous node so
            // that a new distinct content can be appended.
            for(; entry != null && !this.matchesEntry(entry, contents); entry = entry.next) {
               previous = entry;
            }

            if (entry == null) {
               // Same hash but new content: the new node reaches count 1 after the increment
               // below, so it does not yet count as a duplicate.
               entry = new ObjEntry(record, this.idCounter.incrementAndGet());
               previous.next = entry;
            }

            ++entry.count;
            record.setUniqueId(entry.uniqueId);
         }
      } else {
         // This is the second record with this hash: the lone entry leaves the first-id table and
         // the hash becomes a chain in the group table.
         firstIds.remove(hash);
         HeapRecord first = this.heap.getRecord(firstId);
         // Equal contents: the new record shares the first record's uniqueId and the node starts
         // at count 2.
         if (this.matchesObject(first, contents)) {
            int id = first.getUniqueId();
            record.setUniqueId(id);
            entry = new ObjEntry(record, id);
            entry.count = 2;
            groups.put(hash, entry);
         } else {
            // Same hash with different contents: two nodes of count 1 are chained, with the first
            // record's node at the head.
            entry = new ObjEntry(first, first.getUniqueId());
            ++entry.count;
            groups.put(hash, entry);
            ObjEntry added = new ObjEntry(record, this.idCounter.incrementAndGet());
            record.setUniqueId(added.uniqueId);
            ++added.count;
            entry.next = added;
         }
      }

      // Only a record that joins an existing content counts; it adds its own size, so n equal
      // records save the size of n - 1 of them.
      if (entry != null && entry.count > 1) {
         ++this.dupCounts[slot];
         this.savedBytes[slot] += record.getSize();
      }

      --this.remaining[slot];
      // stops tracking a class that can no longer reach the minimum saving
      if (this.savedBytes[slot] + this.computeSaving(classInfo, slot, record) < this.minSaving) {
         // Clearing both tables makes collectResults skip the class, and setting dupSlot to -1
         // makes accepts refuse its later records; dupSlot is written under the ClassInfo's lock.
         this.groupTables[slot] = null;
         this.firstIdTables[slot] = null;
         synchronized(classInfo) {
            classInfo.getStats().dupSlot = -1;
         }

      }
   }

   /**
    * Builds one summary per scanner from the classes that were not dropped and saved at least the
    * sink's threshold, then merges the summaries by adding their totals and concatenating their
    * member and duplicate lists. Returns null when no scanner kept any saving.
    */
   static ClusterSummary collectResults(DupScanner[] scanners) {
      ClusterSummary result = null;

      for(DupScanner scanner : scanners) {
         ArrayList members = new ArrayList(scanner.classCount);
         ArrayList references = new ArrayList(100);
         int totalObjects = 0;
         long totalBytes = 0L;
         int totalUnique = 0;
         long minBytes = scanner.sizer.thresholdFor(scanner.analysis.totalBytes());

         for (int slot = 0; slot < scanner.classCount; ++slot) {
            Int2ObjectOpenHashMap groups = scanner.groupTables[slot];
            if (groups != null) {
               long saved = scanner.savedBytes[slot];
               if (saved >= minBytes) {
                  totalObjects += scanner.classes[slot].getStats().count;
                  totalBytes += saved;
                  // Unique contents start as the lone hashes still in the first-id table plus
                  // those counted from replaced tables; each chained node adds one more below.
                  int unique = scanner.firstIdTables[slot].size() + scanner.skipCounts[slot];
                  totalUnique += unique;

                  Iterator groupIterator = groups.values().iterator();

                  while(groupIterator.hasNext()) {
                     ObjEntry entry = (ObjEntry)groupIterator.next();

                     while(entry != null) {
                        ++unique;
                        ++totalUnique;
                        // Only nodes seen more than once become duplicate records; their waste is
                        // the representative's size times the extra copies, so 4 copies of 32
                        // bytes waste 96.
                        if (entry.count > 1) {
                           long wasted = entry.obj.getSize() * (entry.count - 1);
                           references.add(scanner.factory.create(entry.obj.flagIndex, entry.count, wasted, entry.uniqueId));
                        }

                        entry = entry.next;
                     }
                  }

                  members.add(new Allocation(scanner.classes[slot], unique, saved));
               }
            }
         }

         // A scanner whose kept classes saved nothing yields null and contributes nothing to the
         // merge.
         ClusterSummary summary = totalBytes == 0L ? null : new ClusterSummary(totalObjects, totalUnique, totalBytes, members, references);
         if (result == null) {
            result = summary;
         } else if (summary != null) {
            ClusterSummary added = summary;
            ClusterSummary previous = result;
            List mergedMembers = new ArrayList(previous.classes.size() + added.classes.size());
            mergedMembers.addAll(previous.classes);
            mergedMembers.addAll(added.classes);
            List mergedReferences = new ArrayList(previous.duplicates.size() + added.duplicates.size());
            mergedReferences.addAll(previous.duplicates);
            mergedReferences.addAll(added.duplicates);
            result = new ClusterSummary(previous.total + added.total, previous.unique + added.unique, previous.overhead + added.overhead, mergedMembers, mergedReferences);
         }
      }

      return result;
   }

   /**
    * Splits classes into at most as many groups as there are threads, returning the input as the
    * only group when it holds a single class. A nonpositive thread count asks ClientIdentity for a
    * suggestion based on the CPU count and the given sizes. The input array is sorted in place by
    * ascending instance count.
    */
   protected static ClassInfo[][] partitionClasses(ClassInfo[] classes, int threads, long bytes, long memory) {
      if(classes.length == 1) {
         return new ClassInfo[][]{classes};
      } else {
         int threadCount;
         if (threads <= 0) {
            int cpus = ClientIdentity.cpuCount();
            threadCount = ClientIdentity.suggestThreads(cpus, bytes, memory);
         } else {
            threadCount = threads;
         }

         int classTotal = classes.length;
         int groupCount = Math.min(classTotal, threadCount);
         ClientIdentity.log("Finding dup objs: nClasses = " + classTotal + ", nThreads = " + threadCount + ", nGroups = " + groupCount);
         ArrayList[] groups = new ArrayList[groupCount];

         for(int i = 0; i < groupCount; ++i) {
            groups[i] = new ArrayList();
         }

         Arrays.sort(classes, (left, right) -> {
            return left.getStats().count - right.getStats().count;
         });

         // deals the classes round-robin so that every group gets a similar load
         for(int i = 0; i < classTotal; ++i) {
            // For example, with 5 classes and 2 groups, sorted positions 0, 2 and 4 go to group 0,
            // and positions 1 and 3 go to group 1.
            groups[i % groupCount].add(classes[i]);
         }

         ClassInfo[][] partitions = new ClassInfo[groupCount][];

         for(int i = 0; i < groupCount; ++i) {
            partitions[i] = (ClassInfo[])groups[i].toArray(new ClassInfo[groups[i].size()]);
         }

         return partitions;
      }
   }

   /**
    * Tells whether a chained node's representative has the same contents as the record being
    * added.
    */
   protected abstract boolean matchesEntry(ObjEntry entry, Object contents);

   /**
    * Compares a stored record with the contents of the record being added.
    */
   protected abstract boolean matchesObject(HeapRecord record, Object contents);

   /**
    * Estimates the bytes the class could still save; add compares savedBytes plus this estimate
    * with minSaving.
    */
   protected abstract long computeSaving(ClassInfo classInfo, int slot, HeapRecord record);
}
