/*
 * Finds the field indexes of DirectByteBuffer, its Cleaner and the Cleaner's Deallocator thunk
 * once at construction, using -1 for any field or class that is absent. readSizes uses those
 * indexes to return {capacity, native size} for one buffer, where -1 means unknown. Buffers whose
 * fd or att field is set come back as unknown. A buffer whose address was already seen, or whose
 * deallocator address is 0, comes back as zeroSizes. The set of seen addresses is shared by all
 * callers and guarded by its own lock.
 */
package com.beltarex.scan;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapSnapshot;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;
import com.beltarex.heap.IntValue;
import com.beltarex.heap.LongValue;

/**
 * Reads the capacity and the allocated native size of {@code DirectByteBuffer} instances,
 * counting each native address only once.
 */
public final class DirectBufferResolver {
    /**
     * Returned as the same array each time, so a caller that wrote into it would change every
     * later zero result.
     */
    public static final long[] zeroSizes = {0L, 0L};
    private final int addressOffset;
    private final int capacityOffset;
    private final int fdOffset;
    private final int attOffset;
    private final int cleanerOffset;
    private final int thunkOffset;
    private final ClassInfo deallocatorClass;
    private final int sizeOffset;
    private final int deallocAddressOffset;
    private final LongOpenHashSet seenAddresses;

    DirectBufferResolver(final HeapSnapshot snapshot) {
        this.seenAddresses = new LongOpenHashSet(1024);

        final ClassInfo bufferClass;

        // When the class is absent, every index is -1 and deallocatorClass is null, so readSizes
        // returns {-1, -1} at its first check.
        if ((bufferClass = snapshot.findClass("java.nio.DirectByteBuffer")) == null) {
            // Not present in the dump; bail.
            this.addressOffset = -1;
            this.capacityOffset = -1;
            this.fdOffset = -1;
            this.attOffset = -1;
            this.cleanerOffset = -1;
            this.thunkOffset = -1;
            this.deallocatorClass = null;
            this.sizeOffset = -1;
            this.deallocAddressOffset = -1;

            return;
        }

        this.addressOffset = bufferClass.findFieldIndex("address").orElse(-1);
        this.capacityOffset = bufferClass.findFieldIndex("capacity").orElse(-1);
        this.fdOffset = bufferClass.findFieldIndex("fd").orElse(-1);
        this.attOffset = bufferClass.findFieldIndex("att").orElse(-1);
        this.cleanerOffset = bufferClass.findFieldIndex("cleaner").orElse(-1);

        ClassInfo cleanerClass;
        // The sun.misc name is tried first, and the jdk.internal.ref name only when the first is
        // absent.
        if ((cleanerClass = snapshot.findClass("sun.misc.Cleaner")) == null) {
            cleanerClass = snapshot.findClass("jdk.internal.ref.Cleaner");
        }

        this.deallocatorClass = snapshot.findClass("java.nio.DirectByteBuffer$Deallocator");

        // Reading the native size needs the cleaner field, the deallocator class and a cleaner
        // class all present; if any is missing, only the capacity can be reported.
        if (this.cleanerOffset == -1 || this.deallocatorClass == null || cleanerClass == null) {
            this.thunkOffset = -1;
            this.sizeOffset = -1;
            this.deallocAddressOffset = -1;
        } else if ((this.thunkOffset = cleanerClass.findFieldIndex("thunk").orElse(-1)) == -1) {
            this.sizeOffset = -1;
            this.deallocAddressOffset = -1;
        } else {
            this.sizeOffset = this.deallocatorClass.findFieldIndex("size").orElse(-1);
            this.deallocAddressOffset = this.deallocatorClass.findFieldIndex("address").orElse(-1);
        }
    }

    final long[] readSizes(final InstanceRecord object) {
        final long[] sizes = {-1L, -1L};

        // Only capacity and deallocator size produce values, so with both indexes absent nothing
        // can be read.
        if (this.capacityOffset == -1 && this.sizeOffset == -1) {
            return sizes;
        }

        final HeapValue[] values = object.readFields();
        final HeapValue capacity;
        HeapValue address;
        HeapValue cleaner;
        HeapValue thunk;

        // A non-null fd or att makes the buffer report as unknown, before any address is added to
        // the seen set.
        if (this.fdOffset >= 0 && values[this.fdOffset] != null) {
            return sizes;
        }

        if (this.attOffset >= 0 && values[this.attOffset] != null) {
            return sizes;
        }

        if (this.capacityOffset >= 0 && (capacity = values[this.capacityOffset]) != null && capacity instanceof IntValue) {
            // Capacity fills both slots, so the native size defaults to the capacity unless a
            // deallocator size replaces it later.
            sizes[0] = (sizes[1] = ((IntValue) capacity).value);
        }

        if (this.addressOffset >= 0 && (address = values[this.addressOffset]) != null && address instanceof LongValue) {
            final long bufferAddress = ((LongValue) address).value;
            final boolean firstSeen;

            // LongOpenHashSet is unsynchronized, so each add is done under the set's lock; add
            // returns false for an address already present.
            synchronized (this.seenAddresses) {
                firstSeen = this.seenAddresses.add(bufferAddress);
            }

            // a native address that was already seen is not counted again
            if (!firstSeen) {
                return zeroSizes;
            }
        }

        // Without the thunk index, the capacity-only result is final.
        if (this.thunkOffset == -1) {
            return sizes;
        }

        // Any missing or non-instance link in the buffer → cleaner → thunk chain returns what has
        // been read so far.
        if (this.cleanerOffset < 0 || (cleaner = values[this.cleanerOffset]) == null || !(cleaner instanceof InstanceRecord) || (thunk = ((InstanceRecord) cleaner).readFields()[this.thunkOffset]) == null || !(thunk instanceof InstanceRecord)) {
            return sizes;
        }

        final InstanceRecord thunkObj;

        // The thunk must be exactly the deallocator class by identity; any other thunk type leaves
        // the capacity result.
        if ((thunkObj = (InstanceRecord) thunk).getClassInfo() != this.deallocatorClass) {
            return sizes;
        }

        final HeapValue[] thunkFields = thunkObj.readFields();

        if (this.deallocAddressOffset >= 0) {
            final HeapValue deallocAddress;

            // A deallocator address of 0 makes the buffer count as zero.
            if ((deallocAddress = thunkFields[this.deallocAddressOffset]) != null && deallocAddress instanceof LongValue && ((LongValue) deallocAddress).value == 0L) {
                return zeroSizes;
            }
        }

        if (this.sizeOffset >= 0) {
            final HeapValue deallocSize;

            if ((deallocSize = thunkFields[this.sizeOffset]) != null && deallocSize instanceof LongValue) {
                // Overrides the native size only; for example capacity 100 and deallocator size
                // 4096 gives {100, 4096}.
                sizes[1] = ((LongValue) deallocSize).value;
            }
        }

        return sizes;
    }
}
