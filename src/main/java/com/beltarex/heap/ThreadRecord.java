/*
 * Holds a thread's object id, serial number and stack frames from a heap dump, and builds a report
 * entry with the thread's name and daemon status. describeThread finds the java.lang.Thread field
 * indexes on its first call and caches them in this record. It then reads the thread object's
 * fields from the snapshot. Daemon status comes either directly from a Thread field or, when
 * Thread has none, from a field of the object its holder field points to. It stays "unknown" when
 * neither can be read.
 */
package com.beltarex.heap;

import com.beltarex.license.MarkupFormatter;
import com.beltarex.license.ReportNode;
import java.util.OptionalInt;

/**
 * A thread record in an hprof heap dump.
 */
public final class ThreadRecord {
    private long threadObjectId;
    public final int serialNumber;
    public final StackFrame[] frames;
    private int nameFieldIndex = -1;
    private int daemonFieldIndex = -1;
    private int holderFieldIndex = -1;
    private int holderDaemonFieldIndex = -1;

    public ThreadRecord(final long threadObjectId, final int serialNumber, final StackFrame[] frames) {
        this.threadObjectId = threadObjectId;
        this.serialNumber = serialNumber;
        this.frames = frames;
    }

    public final ReportNode describeThread(final HeapSnapshot snapshot) {
        // A nameFieldIndex of -1 means the lookup has not run yet. After the first call, the
        // cached indexes are reused for any snapshot passed in later.
        if (this.nameFieldIndex < 0) {
            final ClassInfo classInfo = snapshot.findClass("java.lang.Thread");
            nameFieldIndex = classInfo.fieldIndex("name");
            final OptionalInt daemonFieldIndex = classInfo.findFieldIndex("daemon|isDaemon");
            if (daemonFieldIndex.isPresent()) {
                this.daemonFieldIndex = daemonFieldIndex.getAsInt();
            } else {
                // This fallback runs only when Thread itself has no daemon field and the snapshot
                // contains the Thread$FieldHolder class. holderDaemonFieldIndex is set only if
                // Thread also has a holder field.
                final ClassInfo holderClassInfo = snapshot.findClass("java.lang.Thread$FieldHolder");
                if (holderClassInfo != null) {
                    this.holderFieldIndex = classInfo.findFieldIndex("holder").orElse(-1);
                    if (this.holderFieldIndex != -1) {
                        holderDaemonFieldIndex = holderClassInfo.fieldIndex("daemon|isDaemon");
                    }
                }

            }
        }
        String name = null;
        String daemon = "unknown";
        final ReferenceValue value = snapshot.findReference(threadObjectId);
        // Reads fields only when the id resolves to an instance of Thread or a subclass. Otherwise
        // the name stays null and daemon stays "unknown".
        if ((value != null) && (value instanceof InstanceRecord) && isThread(value.getClassInfo())) {
            final HeapValue[] fields = ((InstanceRecord) value).readFields();
            final HeapValue nameObject = fields[nameFieldIndex];
            // The name field may hold a char array or a String instance. Any other value leaves
            // the name null and writes a warning to standard error.
            if (nameObject instanceof PrimitiveArrayRecord) {
                name = new String(
                        (char[]) ((PrimitiveArrayRecord) fields[nameFieldIndex]).readAll());
            } else if ((nameObject instanceof InstanceRecord)
                    && (((InstanceRecord) nameObject).getClassInfo().fieldType == FieldType.STRING)) {
                name = snapshot.stringReader.readStringValue((InstanceRecord) nameObject);
            } else {
                System.err.println(
                        "WARNING: cannot read name from Thread instance: object = " + nameObject
                                .format(MarkupFormatter.plain(), true));
            }
            if (this.daemonFieldIndex >= 0) {
                // When the daemon field exists directly on Thread, that slot is cast to
                // BooleanValue.
                daemon = ((BooleanValue) fields[daemonFieldIndex]).value ? "true" : "false";
            } else if ((this.holderFieldIndex >= 0) && (fields[holderFieldIndex] instanceof InstanceRecord)) {
                final HeapValue[] holderFields = ((InstanceRecord) fields[holderFieldIndex])
                        .readFields();
                // Only a BooleanValue in the holder's daemon slot changes the result. Anything
                // else keeps "unknown".
                if ((holderFields[holderDaemonFieldIndex] instanceof BooleanValue)) {
                    daemon = ((BooleanValue) holderFields[holderDaemonFieldIndex]).value ? "true" : "false";
                }
            }
        }
        return new ReportNode(name, daemon);
    }

    // java.lang.Thread or a subclass of it (the Finalizer thread, pool workers, ...)
    private static boolean isThread(ClassInfo classInfo) {
        // Walks up the superclass chain. Reaching null before finding java.lang.Thread returns
        // false.
        while (classInfo != null && !classInfo.name.equals("java.lang.Thread")) {
            classInfo = classInfo.superClass;
        }
        return classInfo != null;
    }
}
