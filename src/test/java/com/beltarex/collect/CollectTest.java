/*
 * Tests three collection helpers. CharHistogram is built from byte arrays in the fixture dump and
 * compared for content and length similarity. SortedIdList keeps a bounded top list of records.
 * ChunkedList's addAll continues from where the source list was last read.
 */
package com.beltarex.collect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltarex.HeapFixture;
import com.beltarex.heap.HeapRecord;
import com.beltarex.heap.HeapSnapshot;
import com.beltarex.heap.ObjectArrayRecord;
import com.beltarex.hprof.cache.HeapDumpReader;
import com.beltarex.license.ProblemSink;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CollectTest {
    private static HeapSnapshot snapshot;

    @BeforeAll
    static void readDump() throws IOException {
        snapshot = new HeapDumpReader(HeapFixture.dump(), new ProblemSink("2.10", true)).read();
    }

    private static int[] elementIds(String field) {
        return ((ObjectArrayRecord) HeapFixture.staticRoot(snapshot, field).resolve(snapshot)).readIds();
    }

    @Test
    void byteHistogramCountsEachArrayUpToItsLastNonZeroByte() {
        // INTS: 400 bytes, none of them trailing zeroes; TRAILING_ZEROES[0]: 4000 bytes, of which 1600 are used
        int ints = ((HeapRecord) HeapFixture.staticRoot(snapshot, "INTS").resolve(snapshot)).flagIndex;
        int padded = elementIds("TRAILING_ZEROES")[0];
        // The same two arrays go in, in both orders, so only their contents count.
        CharHistogram paddedFirst = CharHistogram.fromByteArrays(new int[] {padded, ints}, snapshot.heapIndex);
        CharHistogram paddedLast = CharHistogram.fromByteArrays(new int[] {ints, padded}, snapshot.heapIndex);
        // Array order makes no difference: the two histograms are fully similar.
        assertEquals(100, paddedFirst.similarity(paddedLast));
        CharHistogram one = CharHistogram.fromByteArrays(new int[] {ints}, snapshot.heapIndex);
        CharHistogram other = CharHistogram.fromByteArrays(new int[] {padded}, snapshot.heapIndex);
        // lengths 400 and 4000, used lengths 400 and 1600
        assertEquals((10 + 25) / 2, one.lengthSimilarity(other));
    }

    @Test
    void fullTopListTakesAnEqualKeyInPlaceOfItsSmallest() {
        int item = elementIds("ITEMS")[0];
        int[] copies = elementIds("CHAR_COPIES");
        SortedIdList top = new SortedIdList();
        // The item goes in first, then 20 copies, one more than the list keeps.
        top.add(snapshot.getRecord(item));
        for (int i = 0; i < 20; i++) {
            top.add(snapshot.getRecord(copies[i]));
        }
        int[] ids = top.toArray();
        // The list holds at most 20 ids; the 21st add pushes out the item and keeps the last copy,
        // whose key equals that of the list's smallest entry.
        assertEquals(20, ids.length);
        assertFalse(Arrays.stream(ids).anyMatch(id -> id == item));
        assertTrue(Arrays.stream(ids).anyMatch(id -> id == copies[19]));
    }

    @Test
    void addAllToAnEmptyListGoesOnFromTheReadPosition() {
        ChunkedList other = new ChunkedList();
        // 8,195 values are added and 100 are then read through an iterator before the copy is
        // made.
        for (int i = 0; i < 8195; i++) {
            other.add(i);
        }
        Iterator reader = other.iterator();
        for (int i = 0; i < 100; i++) {
            reader.next();
        }
        ChunkedList list = new ChunkedList();
        list.addAll(other);
        Iterator rest = list.iterator();
        // The copy yields only the unread values 100 to 8194 and then ends.
        for (int i = 100; i < 8195; i++) {
            assertEquals(i, rest.next());
        }
        assertFalse(rest.hasNext());
    }
}
