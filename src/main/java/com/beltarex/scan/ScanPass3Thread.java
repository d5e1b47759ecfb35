/*
 * Worker thread for the third linear scan pass. It walks every instance id that the heap cursor
 * yields and looks up each id's class. When the InstanceScanner accepts that class, it bumps the
 * shared pass-3 count and gives the full record to the scanner. Any Throwable goes to
 * ScanState.fail instead of ending the thread silently.
 */
package com.beltarex.scan;

import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.Cursor;
import com.beltarex.heap.HeapRecord;

final class ScanPass3Thread extends Thread {
    private ScanState owner;
    private InstanceScanner filter;

    ScanPass3Thread(ScanState owner, InstanceScanner filter, int index) {
        super("Linear scan pass 3 " + index);

        this.owner = owner;
        this.filter = filter;
    }

    @Override
	public final void run() {
        try {
            Cursor cursor = this.owner.heap.instanceIds();
            while (cursor.hasRemaining()) {
                int id = cursor.advance();

                ClassInfo clazz = this.owner.heap.getType(id);
                if (this.filter.accepts(clazz)) {
                    this.owner.pass3Count++;

                    HeapRecord item = this.owner.heap.getRecord(id);
                    this.filter.add(item);
                }
            }
        } catch (Throwable error) {
            this.owner.fail(error);
        }
    }
}
