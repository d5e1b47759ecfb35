/*
 * A HeapTrace with a link to the next node, used as the element of the singly linked list in
 * EntryTable.
 */
package com.beltarex.duplicates;

import com.beltarex.analysis.HeapTrace;
import com.beltarex.analysis.ShapeKind;
import com.beltarex.heap.ClassInfo;

// Entry of a singly linked chain
final class ChainedEntry extends HeapTrace {
    ChainedEntry next;

    ChainedEntry(ClassInfo clazz, ShapeKind mode) {
        super(clazz, mode);
    }

    ChainedEntry(HeapTrace s) {
        super(s);
    }
}
