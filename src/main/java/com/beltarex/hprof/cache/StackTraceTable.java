package com.beltarex.hprof.cache;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import com.beltarex.heap.StackFrame;
import com.beltarex.heap.ThreadRecord;

import java.util.Iterator;

/**
 * Collects strings, stack frames and stack traces and assembles them into
 * {@link ThreadRecord}s keyed by serial number.
 */
final class StackTraceTable {

    /** Strings by id. */
    private final Int2ObjectOpenHashMap       strings;
    /** Stack frames by frame id. */
    private final Long2ObjectOpenHashMap records;
    /** Frame id arrays by serial. */
    private final Int2ObjectOpenHashMap      stackIndex;
    /** Long values by serial, passed to each {@link ThreadRecord}. */
    private final Int2LongOpenHashMap                indexTable;

    StackTraceTable() {
        strings     = new Int2ObjectOpenHashMap(1024);
        records     = new Long2ObjectOpenHashMap(128);
        stackIndex  = new Int2ObjectOpenHashMap     (32);
        indexTable      = new Int2LongOpenHashMap                (32);
    }

    /**
     * Stores a string identified by {@code id}.
     */
    final void putString(int id, String value) {
        strings.put(id, value);
    }

    /**
     * Builds a {@link StackFrame}, resolving its class name from the stored strings,
     * and stores it under {@code frameId}.
     */
    final void addRecord(long frameId, int methodClassNameId,
                         String methodName, String signature, int serialNumber) {
        String className = (String) strings.get(methodClassNameId);
        records.put(frameId, new   StackFrame(
                className, methodName, signature, serialNumber));
    }

    /**
     * Stores the frame ids belonging to the serial {@code trace}.
     */
    final void putLongs(int trace, long[] frameList) {
        stackIndex.put(trace, frameList);
    }

    /**
     * Stores a long value for the serial {@code thread}.
     */
    final void putLong(int thread, long threadObjId) {
        indexTable.put(thread, threadObjId);
    }

    /**
     * Returns a map from serial to {@link ThreadRecord}. Frame ids are resolved
     * through {@code records}; serials without frames are skipped.
     */
    final Int2ObjectOpenHashMap buildStackTraces() {
        Int2ObjectOpenHashMap result = new Int2ObjectOpenHashMap(stackIndex.size());

        Iterator iterator = stackIndex.keySet().iterator();
        while (iterator.hasNext()) {
            int tsn = (Integer) iterator.next();
            long[] frameIds = (long[]) stackIndex.get(tsn);
            if (frameIds.length == 0) {
                continue;
            }
            StackFrame[] frames = new StackFrame[frameIds.length];
            for (int i = 0; i < frameIds.length; i++) {
                frames[i] = (StackFrame) records.get(frameIds[i]);
            }
            long objId = indexTable.get(tsn);
            result.put(tsn, new   ThreadRecord(objId, tsn, frames));
        }

        return result;
    }

}
