package com.beltarex.traversal;

import com.beltarex.heap.InstanceRecord;

/**
 * Holds the next node of a bin chain between visits.
 */
final class NodeCursor {
    /**
     * Next node of the chain being walked, or null if there is none.
     */
    InstanceRecord node;
}
