/*
 * Worker thread for the fourth linear scan pass, over the heap's array ids. A record is counted in
 * the shared pass-4 tally and handed to the ArrayPartition only when its class is an array type
 * and the partition accepts it. Any Throwable goes to ScanState.fail.
 */
package com.beltarex.scan;

import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.Cursor;
import com.beltarex.heap.HeapRecord;

final class ScanPass4Thread extends Thread {
    private ScanState owner;
    private ArrayPartition filter;

    ScanPass4Thread(ScanState owner, ArrayPartition filter, int index) {
        super("Linear scan pass 4 " + index);

        this.owner = owner;
        this.filter = filter;
    }

    @Override
	public final void run() {
        try {
            Cursor cursor = this.owner.heap.arrayIds();
            while (cursor.hasRemaining()) {
                int id = cursor.advance();

                ClassInfo clazz;
                // Because of short-circuit evaluation, the partition's accepts is asked only about
                // array classes.
                if ((clazz = this.owner.heap.getType(id)).isArray() && this.filter.accepts(clazz)) {
                    this.owner.pass4Count++;

                    HeapRecord item = this.owner.heap.getRecord(id);
                    this.filter.add(item);
                }
            }
        } catch (Throwable error) {
            this.owner.fail(error);
        }
    }
}
