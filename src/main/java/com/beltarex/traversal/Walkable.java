package com.beltarex.traversal;

import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;

public interface Walkable {
    InstanceRecord getObject();

    HeapValue[] getFields();

    WalkerLayout getLayout();

    /**
     * In the walkers shown, exactly one of isPairBased and isObjectBased returns true.
     */
    boolean isPairBased();

    boolean isObjectBased();

    /** Contents count */
    int getSize();

    /** Counting the size of entries (but not keys/values in maps) belonging
     * to library implementation, i.e. meta-collection. */
    long getImplSize();

    /**
     * -1 for trees. Table walkers return 0 until walk() has read the table.
     */
    int getCapacity();

    /**
     * Non-null only for walkers that wrap an inner collection.
     */
    default InstanceRecord getDelegate() {
        return null;
    }

    /** Table slots per entry. */
    default int getStride() {
        return 1;
    }
}
