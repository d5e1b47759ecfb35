package com.beltarex.heap;

import com.beltarex.license.MarkupFormatter;

/**
 * A GC root: the kind of root and the HPROF id of the object it holds.
 */
public class Reference {
    public final ObjectKind kind;
    public final long id;

    public Reference(ObjectKind kind, long id) {
        this.kind = kind;
        this.id = id;
    }

    public ReferenceValue resolve(HeapSnapshot snapshot) {
        return snapshot.findReference(id);
    }

    public ClassInfo getClassInfo(HeapSnapshot snapshot) {
        // findReference gives null for id 0, so this throws NullPointerException for such a root
        // unless overridden.
        return resolve(snapshot).getClassInfo();
    }

    // the root label; without the object id, so that equal roots read the same
    public String describe(HeapSnapshot snapshot, MarkupFormatter formatter) {
        return kind.toString();
    }
}
