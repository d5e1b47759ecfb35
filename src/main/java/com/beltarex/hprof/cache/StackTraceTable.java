package com.beltarex.hprof.cache;

import a.a.a.a.b.Y;
import a.a.a.a.b.al;
import a.a.a.a.c.M;

import com.beltarex.heap.StackFrame;
import com.beltarex.heap.ThreadRecord;

import java.util.Iterator;

/**
 * Collects strings, stack frames and stack traces and assembles them into
 * {@link ThreadRecord}s keyed by serial number.
 */
final class StackTraceTable {

    /** Strings by id. */
    private final al       strings;
    /** Stack frames by frame id. */
    private final M records;
    /** Frame id arrays by serial. */
    private final al      stackIndex;
    /** Long values by serial, passed to each {@link ThreadRecord}. */
    private final Y                indexTable;

    StackTraceTable() {
        strings     = new al(1024);
        records     = new M(128);
        stackIndex  = new al     (32);
        indexTable      = new Y                (32);
    }

    /**
     * Stores a string identified by {@code id}.
     */
    final void putString(int id, String value) {
        strings.a(id, value);
    }

    /**
     * Builds a {@link StackFrame}, resolving its class name from the stored strings,
     * and stores it under {@code frameId}.
     */
    final void addRecord(long frameId, int methodClassNameId,
                         String methodName, String signature, int serialNumber) {
        String className = (String) strings.c(methodClassNameId);
        records.a(frameId, new   StackFrame(
                className, methodName, signature, serialNumber));
    }

    /**
     * Stores the frame ids belonging to the serial {@code trace}.
     */
    final void putLongs(int trace, long[] frameList) {
        stackIndex.a(trace, frameList);
    }

    /**
     * Stores a long value for the serial {@code thread}.
     */
    final void putLong(int thread, long threadObjId) {
        indexTable.a(thread, threadObjId);
    }

    /**
     * Returns a map from serial to {@link ThreadRecord}. Frame ids are resolved
     * through {@code records}; serials without frames are skipped.
     */
    final al buildStackTraces() {
        al result = new al(stackIndex.size());

        Iterator iterator = stackIndex.a().a();
        while (iterator.hasNext()) {
            int tsn = (Integer) iterator.next();
            long[] frameIds = (long[]) stackIndex.c(tsn);
            if (frameIds.length == 0) {
                continue;
            }
            StackFrame[] frames = new StackFrame[frameIds.length];
            for (int i = 0; i < frameIds.length; i++) {
                frames[i] = (StackFrame) records.c(frameIds[i]);
            }
            long objId = indexTable.c(tsn);
            result.a(tsn, new   ThreadRecord(objId, tsn, frames));
        }

        return result;
    }

}
