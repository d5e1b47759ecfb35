/*
 * Maps unique ids to the DecayCounters in a ClusterSummary's duplicates list, sizing the map from
 * the summary's unique count. For each scanned record found in the map, recordIfTracked decays the
 * counter under the counter's own lock and passes its index, the record, the decayed value and the
 * parent path to the callback.
 */
package com.beltarex.scan;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import com.beltarex.analysis.ClusterSummary;
import com.beltarex.analysis.DecayCounter;
import com.beltarex.collect.PathNode;
import com.beltarex.heap.HeapRecord;

import java.util.List;

/**
 * Looks up a scanned record in a table of tracked entries and passes the matching
 * entry's value to a callback during the scan pass.
 */
final class EntryDispatcher {
    private final Int2ObjectOpenHashMap lookup;
    private final RecordSink callback;

    EntryDispatcher(final ClusterSummary summary, final RecordSink callback) {
        this.callback = callback;
        this.lookup = new Int2ObjectOpenHashMap(summary.unique);

        for (final DecayCounter counter : (List<DecayCounter>) summary.duplicates) {
            this.lookup.put(counter.uniqueId, counter);
        }
    }

    final void recordIfTracked(final HeapRecord record, final PathNode parent) {
        final int id;
        final DecayCounter decay;
        final long decayed;

        // An id of 0 counts as untracked without a map lookup; ids not in the map also return
        // early.
        decay = ((id = record.getUniqueId()) == 0) ? null : (DecayCounter) this.lookup.get(id);

        if (decay == null) {
            return;
        }

        synchronized (decay) {
            decayed = decay.decay();
        }

        this.callback.record(decay.index, record, decayed, parent);
    }
}
