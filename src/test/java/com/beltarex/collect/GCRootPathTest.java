/*
 * Tests GCRootPath descriptions of static-field roots, for one root and for several, and the
 * per-slot sizes that a PathNode keeps. The snapshot is read once from the fixture dump and shared
 * by both tests.
 */
package com.beltarex.collect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltarex.HeapFixture;
import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapSnapshot;
import com.beltarex.heap.Reference;
import com.beltarex.hprof.cache.HeapDumpReader;
import com.beltarex.license.MarkupFormatter;
import com.beltarex.license.ProblemSink;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GCRootPathTest {
    private static HeapSnapshot snapshot;

    @BeforeAll
    static void readDump() throws IOException {
        snapshot = new HeapDumpReader(HeapFixture.dump(), new ProblemSink("2.10", true)).read();
    }


    @Test
    void describesStaticFieldRootsByClassAndField() {
        Reference map = HeapFixture.staticRoot(snapshot, "MAP");
        // A single root's path takes the class of the object the field holds.
        SingleRootPath single = GCRootPath.ofRoot(map, snapshot);
        assertEquals("java.util.HashMap", single.classInfo.name);
        assertEquals("Java static com.beltarex.HeapFixture.MAP", single.describe(snapshot, MarkupFormatter.plain()));
        // The roots are handed over in a mutable ArrayList copy of the immutable List.of.
        GCRootPath multi = GCRootPath.of(new ArrayList<>(List.of(map, HeapFixture.staticRoot(snapshot, "LIST"))), snapshot);
        // the roots are listed in the order of their objects' ids, which a GC may change
        assertTrue(Set.of("Java static [com.beltarex.HeapFixture.MAP,com.beltarex.HeapFixture.LIST]",
                "Java static [com.beltarex.HeapFixture.LIST,com.beltarex.HeapFixture.MAP]")
                .contains(multi.describe(snapshot, MarkupFormatter.plain())));
    }

    @Test
    void sizeAtSlotZeroIsTheSumOfTheSlotsWhenSizesAreKeptPerSlot() {
        ClassInfo item = snapshot.findClass("com.beltarex.HeapFixture$Item");
        // Sizes are kept in slots 1 and 2 of this class's path nodes. The setting stays on the
        // shared snapshot's class for the rest of the class's tests.
        item.pathSlots.lastSlot = 2;
        PathNode node = new CachedRootPath(snapshot).getFieldChild(item, 0);
        node.addSize(16, 1);
        node.addSize(24, 2);
        node.addSize(8, 2);
        // Slot 0 sums the three sizes, 16 + 24 + 8 = 48; the old-generation size is slot 2 alone,
        // 24 + 8 = 32; and each addSize call counts as one reference.
        assertEquals(48, node.getSizeAt(0));
        assertEquals(32, node.getOldGenSize());
        assertEquals(3, node.getRefCount());
    }
}
