/*
 * Extends a SourceGroup with one list of heap traces per entry, in entry order. The lists either
 * come from the caller or are taken from each entry's payload.
 */
package com.beltarex.analysis.problems;

import com.beltarex.analysis.HeapTrace;

import java.util.List;
import java.util.stream.Collectors;

final class SourceGroupWithLists extends SourceGroup {
    protected final List traceLists;

    protected SourceGroupWithLists(List entries, List traceLists, long bytes) {
        super(entries, bytes);
        this.traceLists = traceLists;
    }

    protected SourceGroupWithLists(SourceGroup group) {
        super(group.entries, group.totalBytes);
        // Each entry's payload is cast to List<HeapTrace>, so every entry in the group must carry
        // such a payload.
        this.traceLists =
                group.entries.stream()
                        .map(e -> ((List<HeapTrace>) e.payload))
                        .collect(Collectors.toList());
    }
}
