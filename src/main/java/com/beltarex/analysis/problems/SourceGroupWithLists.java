package com.beltarex.analysis.problems;

import com.beltarex.analysis.HeapTrace;

import java.util.List;
import java.util.stream.Collectors;

final class SourceGroupWithLists extends SourceGroup {
    protected final List innerLists;

    protected SourceGroupWithLists(List entries, List innerLists, long bytes) {
        super(entries, bytes);
        this.innerLists = innerLists;
    }

    protected SourceGroupWithLists(SourceGroup group) {
        super(group.entries, group.totalBytes);
        this.innerLists =
                group.entries.stream()
                        .map(e -> ((List<HeapTrace>) e.payload))
                        .collect(Collectors.toList());
    }
}
