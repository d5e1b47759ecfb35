/*
 * Thread that reads every array record in the heap and adds each array's size to its class's
 * shallow-size stats. It splits those bytes into object-array and primitive-array sums held in
 * local variables. Primitive arrays go to the ObjectArrayDedup sink, except char arrays when the
 * snapshot's string reader is uncompressed. The local sums are merged into the shared totals once,
 * under the totals lock, after the walk; errors go to ScanState.fail.
 */
package com.beltarex.scan;

import com.beltarex.analysis.HeapObject;
import com.beltarex.heap.Cursor;
import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.FieldType;
import com.beltarex.heap.HeapRecord;
import com.beltarex.heap.PrimitiveArrayRecord;
import com.beltarex.license.Checks;
import com.beltarex.license.ClientIdentity;

final class SizeTallyThread extends Thread {
    private ScanState owner;
    private ObjectArrayDedup sink;

    SizeTallyThread(ScanState owner, String name, ObjectArrayDedup sink) {
        super(name);

        this.owner = owner;
        this.sink = sink;
    }

    @Override
	public final void run() {
        try {
            // Sums stay local so the shared totals are locked only once per thread, in the
            // synchronized block at the end.
            long objectBytes = 0;
            long primitiveBytes = 0;
            Cursor cursor = this.owner.heap.arrayIds();
            while (cursor.hasRemaining()) {
                int id = cursor.advance();

                HeapRecord item = this.owner.heap.getRecord(id);

                ClassInfo info = item.getClassInfo();
                long size = item.getSize();

                HeapObject header = info.getStats();
                header.shallowSize += size;

                if (item instanceof PrimitiveArrayRecord) {
                    primitiveBytes += size;

                    // char[]s that back Strings are the string pass's
                    if (info.fieldType != FieldType.CHAR_ARRAY || !this.owner.totals.snapshot.stringReader.uncompressed) {
                        this.sink.addArray((PrimitiveArrayRecord) item);

                        // Skipped char arrays are not counted, so objectCount counts only arrays
                        // this thread claims or object arrays.
                        this.owner.objectCount++;
                    }
                } else {
                    objectBytes += size;

                    this.owner.objectCount++;
                }
            }

            // The check runs after the walk and before the merge. If it throws, the shared byte
            // totals stay unchanged, but the shallowSize updates and sink additions already made
            // remain.
            if (!Checks.isValid()) {
                throw ClientIdentity.failure();
            }

            synchronized (this.owner.totals) {
                this.owner.totals.objectArrayBytes += objectBytes;
                this.owner.totals.primitiveArrayBytes += primitiveBytes;
            }
        } catch (Throwable error) {
            this.owner.fail(error);
        }
    }
}
