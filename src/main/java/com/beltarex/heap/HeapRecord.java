/*
 * Base class for heap objects whose bytes stay in the dump file. Each object keeps only its file
 * offset and a flag slot in a shared HeapIndex. The object id is read from the file again on every
 * getId call rather than stored. All generation, mark, visit, unique-id and shape state is handed
 * to the HeapIndex under flagIndex, so that state lives in the index and not in this object.
 */
package com.beltarex.heap;

import com.beltarex.hprof.cache.PagedFile;
import com.beltarex.license.MarkupFormatter;

/**
 * An object on the Java heap for which contents data can be retrieved from the full heap dump file.
 */
public abstract class HeapRecord extends ReferenceValue {
    protected final ClassInfo classInfo;
    public final long position;
    public final int flagIndex;
    public final HeapIndex heapIndex;

    HeapRecord(final ClassInfo classInfo, final long position, final int flagIndex,
               final HeapIndex heapIndex) {
        this.classInfo = classInfo;
        this.position = position;
        this.flagIndex = flagIndex;
        this.heapIndex = heapIndex;
    }

    @Override
    public final ClassInfo getClassInfo() {
        return classInfo;
    }

    @Override
    public final long getId() {
        return readId(classInfo.snapshot.dumpFile, classInfo.snapshot.idSize);
    }

    /**
     * The id sits at the start of the record. A four-byte id is masked to an unsigned long, so
     * 0xFFFFFFFF becomes 4294967295 rather than -1. Any other idSize is read as eight bytes.
     */
    public final long readId(final PagedFile file, final byte idSize) {
        if (idSize == 4) {
            return file.readInt(position) & 0xffff_ffffL;
        } else {
            return file.readLong(position);
        }
    }

    public abstract Object readContents();

    @Override
    public String format(final MarkupFormatter formatter, final boolean typeName) {
        // Example output: the class name when typeName is set, followed by @ and the hex id, such
        // as "@1a2b".
        return (typeName ? formatter.classRef(classInfo.displayName) : "") + "@" + Long.toHexString(getId());
    }

    public final byte getGeneration() {
        return heapIndex.getGeneration(flagIndex);
    }

    public final boolean isMarked() {
        return heapIndex.isMarked(flagIndex);
    }

    public final boolean tryMark() {
        return heapIndex.tryMark(flagIndex);
    }

    public final boolean isVisited() {
        return heapIndex.isVisited(flagIndex);
    }

    public final void markVisited() {
        heapIndex.markVisited(flagIndex);
    }

    public final boolean tryVisit() {
        return heapIndex.tryVisit(flagIndex);
    }

    public final int getUniqueId() {
        return heapIndex.getUniqueId(flagIndex);
    }

    public final void setUniqueId(final int id) {
        heapIndex.addFlags(flagIndex, id);
    }

    public final void markBadShape() {
        heapIndex.setExtraFlag(flagIndex);
    }

    public final boolean hasBadShape() {
        return heapIndex.hasExtraFlag(flagIndex);
    }
}
