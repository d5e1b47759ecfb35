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
    private final Long2ObjectOpenHashMap framesById;
    /** Frame id arrays by serial. */
    private final Int2ObjectOpenHashMap      traces;
    /** Long values by serial, passed to each {@link ThreadRecord}. */
    private final Int2LongOpenHashMap                threadObjectIds;

    StackTraceTable() {
        strings     = new Int2ObjectOpenHashMap(1024);
        framesById     = new Long2ObjectOpenHashMap(128);
        traces  = new Int2ObjectOpenHashMap     (32);
        threadObjectIds      = new Int2LongOpenHashMap                (32);
    }

    /**
     * Stores a string identified by {@code id}.
     */
    final void putClassName(int id, String value) {
        strings.put(id, value);
    }

    /**
     * Builds a {@link StackFrame}, resolving its class name from the stored strings,
     * and stores it under {@code frameId}.
     */
    final void addFrame(long frameId, int classSerial,
                         String methodName, String fileName, int lineNumber) {
        // The name is looked up now, so its string must be stored before the frame is added;
        // otherwise the frame keeps a null class name.
        String className = (String) strings.get(classSerial);
        framesById.put(frameId, new   StackFrame(
                className, methodName, fileName, lineNumber));
    }

    /**
     * Stores the frame ids belonging to the serial {@code trace}.
     */
    final void putTrace(int trace, long[] frameList) {
        traces.put(trace, frameList);
    }

    /**
     * Stores a long value for the serial {@code thread}.
     */
    final void putThreadObjectId(int thread, long threadObjId) {
        threadObjectIds.put(thread, threadObjId);
    }

    /**
     * Returns a map from serial to {@link ThreadRecord}. Frame ids are resolved
     * through {@code framesById}; serials without frames are skipped.
     */
    final Int2ObjectOpenHashMap buildThreads() {
        // Sized for one record per serial.
        Int2ObjectOpenHashMap result = new Int2ObjectOpenHashMap(traces.size());

        Iterator iterator = traces.keySet().iterator();
        while (iterator.hasNext()) {
            int tsn = (Integer) iterator.next();
            long[] frameIds = (long[]) traces.get(tsn);
            // Serials whose frame list is empty get no ThreadRecord at all.
            if (frameIds.length == 0) {
                continue;
            }
            StackFrame[] frames = new StackFrame[frameIds.length];
            for (int i = 0; i < frameIds.length; i++) {
                // A frame id with no stored frame leaves a null slot. Frames keep the order of the
                // stored id array.
                frames[i] = (StackFrame) framesById.get(frameIds[i]);
            }
            // A serial with no stored value gets the map's default, 0.
            long objId = threadObjectIds.get(tsn);
            result.put(tsn, new   ThreadRecord(objId, tsn, frames));
        }

        return result;
    }

}
