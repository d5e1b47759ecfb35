package com.beltarex.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltarex.HeapFixture;
import com.beltarex.heap.HeapSnapshot;
import com.beltarex.hprof.cache.HeapDumpReader;
import com.beltarex.license.ProblemSink;
import java.io.IOException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JvmInfoTest {
    private static HeapSnapshot snapshot;

    @BeforeAll
    static void readDump() throws IOException {
        snapshot = new HeapDumpReader(HeapFixture.dump(), new ProblemSink("2.10", true)).read();
    }

    @Test
    void givesJavaVersionAndGuessesG1FromTheDump() {
        HeapAnalysis analysis = new HeapAnalysis(snapshot, null);
        assertEquals(System.getProperty("java.version"), analysis.javaVersion());
        JvmInfo info = analysis.jvmInfo();
        assertEquals(Runtime.version().feature(), info.cpuCount);
        // a dump holds no JVM flags: from Java 9 on the GC is taken to be G1
        assertEquals(GcType.G1, info.gcType);
        assertEquals("quite possibly uses G1 Garbage Collector", info.gcDescription());
        assertFalse(info.isGcConfident());
    }

    @Test
    void takesGcAndHeapSizeFromGivenFlagsWhenTheDumpHasNone() {
        JvmInfo info = new HeapAnalysis(snapshot, "-Xmx512m -XX:+UseParallelGC").jvmInfo();
        assertEquals(GcType.PARALLEL, info.gcType);
        assertTrue(info.isGcConfident());
        assertEquals(512L << 20, info.maxHeapSize);
    }
}
