package com.beltarex.heap;

import com.beltarex.license.MarkupFormatter;

/**
 * Placeholder for an object located by its hprof ID, when the object itself could not be resolved.
 */
public final class UnresolvedObject extends ReferenceValue {
    /**
     * Keeps the ID so the reference can still be shown and compared by it.
     */
    private final long objectId;

    public UnresolvedObject(final long objectId) {
        this.objectId = objectId;
    }

    @Override
    public final long getSize() {
        // Contributes zero bytes and reports ClassInfo.UNDEFINED as its class.
        return 0L;
    }

    @Override
    public final ClassInfo getClassInfo() {
        return ClassInfo.UNDEFINED;
    }

    @Override
    public final long getId() {
        return objectId;
    }

    @Override
    public final String format(final MarkupFormatter formatter, final boolean typeName) {
        return "Unresolved object " + Long.toHexString(objectId);
    }
}
