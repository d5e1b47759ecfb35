package com.beltarex.scan;

import com.beltarex.collect.FieldPath;
import com.beltarex.collect.PathNode;

import java.util.function.Consumer;

/**
 * Sums the counts of paths that go through the {@code referent} field of {@code java.lang.ref.Finalizer}.
 */
final class FinalizerCounter implements Consumer {
    int referentCount;

    /**
     * Counts only FieldPath nodes whose class is named exactly java.lang.ref.Finalizer and whose
     * field is referent. Every other node is ignored.
     */
    @Override public final void accept(final Object arg) {
        final PathNode node = (PathNode) arg;
        FieldPath nodePath;

        if (node instanceof FieldPath && (nodePath = (FieldPath) node).classInfo.name.equals("java.lang.ref.Finalizer") &&
                nodePath.getField().name.equals("referent")) {
            this.referentCount += node.getRefCount();
        }
    }
}
