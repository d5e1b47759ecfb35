/*
 * Tests HeapDumpReader on the fixture dump and on two files that differ from it. It checks classes
 * and instance counts, static values, String and StringBuilder text, static-field roots, threads
 * with their frames and references, rejection of a file that is not HPROF, and a dump cut short,
 * which reads as incomplete with fewer objects. read builds a fresh reader with a new sink for
 * each file.
 */
package com.beltarex.hprof.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltarex.HeapFixture;
import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.FieldInfo;
import com.beltarex.heap.HeapSnapshot;
import com.beltarex.heap.InstanceRecord;
import com.beltarex.heap.PrimitiveArrayRecord;
import com.beltarex.heap.Reference;
import com.beltarex.heap.ThreadRecord;
import com.beltarex.heap.model.StaticFieldReference;
import com.beltarex.license.LimitedText;
import com.beltarex.license.ProblemSink;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HeapDumpReaderTest {
    private static HeapSnapshot snapshot;

    @BeforeAll
    static void readDump() throws IOException {
        snapshot = read(HeapFixture.dump());
    }

    private static HeapSnapshot read(File file) throws IOException {
        return new HeapDumpReader(file, new ProblemSink("2.10", true)).read();
    }

    @Test
    void findsFixtureClassAndItsInstances() {
        ClassInfo item = snapshot.findClass("com.beltarex.HeapFixture$Item");
        assertEquals(HeapFixture.ITEM_COUNT, item.getStats().count);
        assertEquals("number", item.getField(item.fieldIndex("number")).name);
        // A complete dump sets no read flags; compare the cut dump below, which sets bit 4.
        assertEquals(0, snapshot.readFlags);
    }

    @Test
    void readsStaticStringText() {
        ClassInfo fixture = snapshot.findClass("com.beltarex.HeapFixture");
        FieldInfo[] statics = fixture.getStaticFields();
        int i = 0;
        // Searches by name because static values are indexed in the same order as the static
        // fields.
        while (!statics[i].name.equals("TEXT")) {
            i++;
        }
        InstanceRecord text = (InstanceRecord) fixture.getStaticValues()[i];
        assertEquals(HeapFixture.TEXT, snapshot.stringReader.readStringValue(text));
    }

    @Test
    void readsBuilderTextUpToItsCount() {
        InstanceRecord builder = (InstanceRecord) HeapFixture.staticRoot(snapshot, "BUILDER_TEXT").resolve(snapshot);
        // Only the builder's used characters are text; the result must match its toString, and
        // totalLength its length.
        LimitedText text = snapshot.stringBuilderReader.readString(builder, 560);
        assertEquals(HeapFixture.BUILDER_TEXT.toString(), text.text);
        assertEquals(HeapFixture.BUILDER_TEXT.length(), text.totalLength);
    }

    @Test
    void givesStaticFieldAsJavaStaticRoot() {
        // Finds the JAVA static root for HeapFixture.INTS among all the references.
        StaticFieldReference root = (StaticFieldReference) Arrays.stream(snapshot.references)
                .filter(r -> r instanceof StaticFieldReference && ((StaticFieldReference) r).fieldName.equals("INTS")
                        && ((StaticFieldReference) r).className.equals("com.beltarex.HeapFixture"))
                .findFirst().get();
        PrimitiveArrayRecord ints = (PrimitiveArrayRecord) root.resolve(snapshot);
        assertEquals(100, ints.length);
        // Element 99 holds 7 × 99 = 693.
        assertEquals(7 * 99, ((int[]) ints.readAll())[99]);
    }

    @Test
    void givesDumpingThreadWithItsFrames() {
        ThreadRecord thread = snapshot.threads.values().stream()
                .filter(t -> HeapFixture.dumpThreadName.equals(t.describeThread(snapshot).first))
                .findFirst().get();
        assertTrue(Arrays.stream(thread.frames)
                .anyMatch(f -> f.className.equals("com.beltarex.HeapFixture") && f.methodName.equals("dump")));
        // At least one object reference is tied to the dumping thread through its serial number.
        assertTrue(Arrays.stream(snapshot.references).anyMatch(r -> r instanceof com.beltarex.heap.ObjectReference
                && ((com.beltarex.heap.ObjectReference) r).threadSerial == thread.serialNumber));
        // threads of Thread subclasses have their names too
        assertTrue(snapshot.threads.values().stream().anyMatch(t -> "Finalizer".equals(t.describeThread(snapshot).first)));
    }

    @Test
    void rejectsFileThatIsNotHprof(@TempDir File dir) throws IOException {
        File text = new File(dir, "notes.hprof");
        Files.writeString(text.toPath(), "this is not a heap dump\n");
        // A text file is rejected with HprofReadException even though it has the .hprof extension.
        assertThrows(HprofReadException.class, () -> read(text));
    }

    @Test
    void readsDumpCutShortAsIncomplete(@TempDir File dir) throws IOException {
        byte[] bytes = Files.readAllBytes(HeapFixture.dump().toPath());
        File cut = new File(dir, "cut.hprof");
        // Keeps the first two thirds: a 9,000,000-byte dump is cut to 6,000,000 bytes.
        Files.write(cut.toPath(), Arrays.copyOf(bytes, bytes.length * 2 / 3));
        HeapSnapshot partial = read(cut);
        // Bit 4 of readFlags marks the snapshot as incomplete.
        assertNotEquals(0, partial.readFlags & 4);
        assertTrue(partial.objectCount < snapshot.objectCount);
    }
}
