/*
 * Tests that CollectionRegistry recognizes the fixture's collections in the dump and returns
 * walkers that reach each key or element and report size and capacity. The dump is read once and
 * shared by all tests. Each test looks up a HeapFixture static field, asks the registry for a
 * walker over that object's fields, and then walks it with callbacks that record string contents.
 */
package com.beltarex.traversal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.beltarex.HeapFixture;
import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapSnapshot;
import com.beltarex.heap.InstanceRecord;
import com.beltarex.hprof.cache.HeapDumpReader;
import com.beltarex.license.ProblemSink;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CollectionRegistryTest {
    private static HeapSnapshot snapshot;
    private static CollectionRegistry registry;

    @BeforeAll
    static void readDump() throws IOException {
        snapshot = new HeapDumpReader(HeapFixture.dump(), new ProblemSink("2.10", true)).read();
        registry = new CollectionRegistry(snapshot);
    }

    private static InstanceRecord fixtureField(String name) {
        ClassInfo fixture = snapshot.findClass("com.beltarex.HeapFixture");
        int i = 0;
        // A linear search by name; a name that is not there runs off the end of the array and
        // throws.
        while (!fixture.getStaticFields()[i].name.equals(name)) {
            i++;
        }
        // Static values sit at the same index as their fields.
        return (InstanceRecord) fixture.getStaticValues()[i];
    }

    /** Walks the collection in the fixture's static field, adding its keys or elements (as text) to found. */
    private static Walkable walk(String field, List<String> found) {
        InstanceRecord collection = fixtureField(field);
        Walkable walker = registry.extract(collection, collection.readFields());
        // Pair-based walkers give both key and value, and only the key is kept. The second
        // callback does nothing in either branch.
        if (walker.isPairBased()) {
            ((PairWalker) walker).walk((key, value) -> found.add(text(key)), r -> { });
        } else {
            ((FilteringWalker) walker).walk(element -> found.add(text(element)), r -> { });
        }
        return walker;
    }

    private static String text(Object string) {
        return snapshot.stringReader.readStringValue((InstanceRecord) string);
    }

    @Test
    void walksFixtureCollectionsToTheirElements() {
        List<String> colours = List.of("blue", "cyan", "green", "red");
        Map<String, List<String>> expected = Map.of("MAP", List.of("one", "three", "two"), "LIST", colours,
                "LINKED_LIST", colours, "CONCURRENT_MAP", colours, "TREE_MAP", colours, "SET", colours,
                "WEAK_MAP", colours);
        expected.forEach((field, elements) -> {
            List<String> found = new ArrayList<>();
            Walkable walker = walk(field, found);
            // Sorted because the walk order follows the collection's internal layout, while the
            // expected lists are alphabetical.
            found.sort(null);
            assertEquals(elements, found, field);
            // getSize must match the number of elements walked.
            assertEquals(elements.size(), walker.getSize(), field);
        });
    }

    @Test
    void givesSizeAndCapacityOfEmptyAndOneElementList() {
        Walkable empty = walk("EMPTY_LIST", new ArrayList<>());
        assertEquals(0, empty.getSize());
        // An empty list reports a capacity of 0.
        assertEquals(0, empty.getCapacity());
        List<String> found = new ArrayList<>();
        Walkable one = walk("ONE_LIST", found);
        assertEquals(List.of("only"), found);
        assertEquals(1, one.getSize());
        // The list holds one element but has room for 10.
        assertEquals(10, one.getCapacity());
    }

    @Test
    void givesWholeSizeOfSkipListAfterAWalkStoppedAtItsFirstEntry() {
        InstanceRecord map = fixtureField("SKIP_MAP");
        PairWalker walker = (PairWalker) registry.extract(map, map.readFields());
        // Returning false ends the walk after the first entry.
        walker.walk((key, value) -> false, r -> { });
        // The size is still that of the whole map, not just the part walked.
        assertEquals(HeapFixture.SKIP_MAP.size(), walker.getSize());
    }
}
