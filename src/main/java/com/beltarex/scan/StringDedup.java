/*
 * Finds strings with equal characters and estimates the memory their copies waste. A hash seen
 * once keeps only that string's flagIndex in hashes. On a second hit the strings move into
 * stringTable, keyed by their text, where each StringGroup counts strings and distinct backing
 * arrays. Each backing array is counted once through its visited flag, and wide characters are
 * totalled when the reader reports uncompressed strings. buildResult turns the groups into a list
 * of duplicates sorted largest first.
 */
package com.beltarex.scan;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.analysis.IndexedDecay;
import com.beltarex.analysis.ProblemStats;
import com.beltarex.collect.Murmur3;
import com.beltarex.heap.CharsResult;
import com.beltarex.heap.HeapSnapshot;
import com.beltarex.heap.InstanceRecord;
import com.beltarex.heap.PrimitiveArrayRecord;
import com.beltarex.heap.StringReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

final class StringDedup {
   private final HeapAnalysis analysis;
   /**
    * Bytes of one String instance, charged once for each extra copy.
    */
   private final int stringOverhead;
   private final Object2ObjectOpenHashMap stringTable;
   private final HeapSnapshot heap;
   /**
    * Maps a hash to the flagIndex of the only string seen with that hash; 0 means absent.
    */
   private final Int2IntOpenHashMap hashes;
   private final StringReader stringReader;
   private int processed;
   private int arrayCount;
   private int nextId = 1;

   StringDedup(HeapAnalysis analysis) {
      this.analysis = analysis;
      this.heap = analysis.snapshot;
      this.stringOverhead = this.heap.stringClass.instanceSize;
      this.stringReader = this.heap.stringReader;
      this.stringTable = new Object2ObjectOpenHashMap((int)(this.heap.objectCount / 128L));
      this.hashes = new Int2IntOpenHashMap((int)(this.heap.objectCount / 128L));
      this.hashes.defaultReturnValue(0);
   }

   final void addString(InstanceRecord string) {
      ++this.processed;
      CharsResult result = this.stringReader.readChars(string);
      // Strings whose characters cannot be read are counted as processed and otherwise skipped.
      if (result.chars == null) {
      } else {
         PrimitiveArrayRecord array = result.array;
         // Read before any array is marked, so a backing array shared by several strings is
         // counted once.
         boolean notVisited = !array.isVisited();
         char[] chars = result.chars;
         if (this.stringReader.uncompressed) {
            // counts the chars of strings that do not fit in one byte per char
            boolean wide = false;
            int length = chars.length;

            for(int i = 0; i < length; ++i) {
               if (chars[i] > 255) {
                  wide = true;
                  break;
               }
            }

            if (wide) {
               this.analysis.wideStringChars += chars.length;
            }
         }

         int hash = Murmur3.hashChars(chars);
         int firstId = this.hashes.get(hash);
         StringGroup group;
         if (firstId == 0) {
            // No lone string has this hash, so look up the exact text, since the hash may already
            // have moved to stringTable.
            group = (StringGroup)this.stringTable.get(new String(chars));
            if (group == null) {
               // New text: it gets a fresh uniqueId and is parked in hashes with no group, so its
               // array is counted but charged to no group.
               string.setUniqueId(this.nextId++);
               this.hashes.put(hash, string.flagIndex);
            } else {
               ++group.objCount;
               string.setUniqueId(group.uniqueId);
            }

            if (notVisited) {
               this.recordArray(array, group, chars);
            }

         } else {
            // This is the second string with this hash: the lone entry leaves hashes, and both
            // strings are resolved through stringTable.
            this.hashes.remove(hash);
            InstanceRecord first = (InstanceRecord)this.heap.getRecord(firstId);
            CharsResult firstResult = this.stringReader.readChars(first);
            if (Arrays.equals(chars, firstResult.chars)) {
               int id = first.getUniqueId();
               string.setUniqueId(id);
               // Same text: this forms a group of 2 strings under the first string's ids, and the
               // first string's array is charged here because it had no group when first seen.
               group = new StringGroup(id, firstId);
               group.objCount = 2;
               this.stringTable.put(new String(chars), group);
               PrimitiveArrayRecord firstArray = firstResult.array;
               ++group.arrCount;
               long arrayBytes;
               // When the array is longer than the string, only the part holding its characters is
               // charged; a 100-element array behind 10 chars with element size 2 counts 20 bytes.
               if (firstArray.length == chars.length) {
                  arrayBytes = firstArray.getSize();
               } else {
                  arrayBytes = firstArray.getElementSize() * chars.length;
               }

               group.arrayBytes += arrayBytes;
               if (notVisited) {
                  this.recordArray(array, group, chars);
               }

            } else {
               // Different text under the same hash: the first string becomes its own one-string
               // group with its array, then the new string is looked up or added under its own
               // text.
               group = new StringGroup(first.getUniqueId(), first.flagIndex);
               ++group.objCount;
               this.stringTable.put(new String(firstResult.chars), group);
               PrimitiveArrayRecord firstArray = firstResult.array;
               ++group.arrCount;
               long arrayBytes;
               if (firstArray.length == firstResult.chars.length) {
                  arrayBytes = firstArray.getSize();
               } else {
                  arrayBytes = firstArray.getElementSize() * firstResult.chars.length;
               }

               group.arrayBytes += arrayBytes;
               String text = new String(chars);
               group = (StringGroup)this.stringTable.get(text);
               if (group == null) {
                  int id = this.nextId++;
                  string.setUniqueId(id);
                  group = new StringGroup(id, string.flagIndex);
                  this.stringTable.put(text, group);
               } else {
                  string.setUniqueId(group.uniqueId);
               }

               ++group.objCount;
               if (notVisited) {
                  this.recordArray(array, group, chars);
               }

            }
         }
      }
   }

   /**
    * Marks the array visited and counts it; when a group is given, it also adds the array and its
    * charged bytes to that group.
    */
   private void recordArray(PrimitiveArrayRecord array, StringGroup group, char[] chars) {
      array.markVisited();
      ++this.arrayCount;
      if (group != null) {
         ++group.arrCount;
         long arrayBytes;
         if (array.length == chars.length) {
            arrayBytes = array.getSize();
         } else {
            arrayBytes = array.getElementSize() * chars.length;
         }

         group.arrayBytes += arrayBytes;
      }

   }

   /**
    * Each text seen more than once wastes one String per extra copy, plus the average array size
    * for each extra distinct array. For example, 3 strings with overhead 24 sharing 2 arrays of 80
    * bytes in total waste 48 + 40 = 88. The unique count adds grouped texts to lone hashes, and
    * duplicates are sorted by initialValue with the largest first.
    */
   final synchronized ProblemStats buildResult() {
      ArrayList<IndexedDecay> duplicates = new ArrayList<>(this.stringTable.size() / 20);
      long totalBytes = 0L;

      for (StringGroup group : (Collection<StringGroup>)this.stringTable.values()) {
         if (group.objCount > 1) {
            long wasted = (group.objCount - 1) * this.stringOverhead;
            if (group.arrCount > 1) {
               int arrCount = group.arrCount;
               wasted += group.arrayBytes / arrCount * (arrCount - 1);
            }

            totalBytes += wasted;
            duplicates.add(new IndexedDecay(group.objectId, group.objCount, group.arrCount, wasted, group.uniqueId));
         }
      }

      Collections.sort(duplicates, (left, right) -> Long.signum(right.initialValue - left.initialValue));
      return new ProblemStats(this.processed, this.stringTable.size() + this.hashes.size(), this.arrayCount, totalBytes, duplicates);
   }
}
