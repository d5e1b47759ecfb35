package com.beltarex.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.beltarex.HeapFixture;
import com.beltarex.heap.HeapRecord;
import com.beltarex.heap.HeapSnapshot;
import com.beltarex.heap.model.StaticFieldReference;
import com.beltarex.hprof.cache.HeapDumpReader;
import com.beltarex.license.MarkupFormatter;
import com.beltarex.license.ProblemSink;
import java.io.IOException;
import java.util.Arrays;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ValueFormatterTest {
    private static HeapSnapshot snapshot;
    private static HeapAnalysis analysis;

    @BeforeAll
    static void readDump() throws IOException {
        snapshot = new HeapDumpReader(HeapFixture.dump(), new ProblemSink("2.10", true)).read();
        analysis = new HeapAnalysis(snapshot, null);
    }

    static HeapRecord fixtureObject(HeapSnapshot snapshot, String field) {
        return (HeapRecord) Arrays.stream(snapshot.references).filter(r -> r instanceof StaticFieldReference
                && ((StaticFieldReference) r).className.equals("com.beltarex.HeapFixture")
                && ((StaticFieldReference) r).fieldName.equals(field)).findFirst().get().resolve(snapshot);
    }

    private static String describe(String field) {
        return analysis.reportBuilder.describe(fixtureObject(snapshot, field), MarkupFormatter.plain());
    }

    @Test
    void describesFixtureObjectsWithTheirValues() {
        assertEquals("\"" + HeapFixture.TEXT + "\"", describe("TEXT"));
        assertEquals("java.util.HashMap<java.lang.String, java.lang.Integer>(size: 3, capacity: 16) "
                + "{(key:\"one\", val:(1)), (key:\"two\", val:(2)), (key:\"three\", val:(3))}", describe("MAP"));
        assertEquals("java.lang.Integer(123456)", describe("BOXED"));
        assertEquals("java.util.Date(" + HeapFixture.DATE + ")", describe("DATE"));
        assertEquals("java.util.Optional(class java.lang.Thread)", describe("TYPE"));
    }
}
