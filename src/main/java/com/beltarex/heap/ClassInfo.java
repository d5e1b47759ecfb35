/*
 * Models one class of the dump and the values derived from it. The constructor parses the JVM type
 * name into an element type, an element size and a readable display name, and creates the
 * per-class stats object. initialize, run once the snapshot is known, adds in the superclass field
 * totals, computes the aligned instance size and the special kind, and looks for prev/next link
 * fields. Instance fields are the superclass chain's fields followed by the class's own; they are
 * built lazily, cached and searched by name. merge lets classes of the same name share one stats
 * object, and attachContainer swaps in a container stats object while keeping the counts.
 */
package com.beltarex.heap;

import com.beltarex.analysis.ArrayHeapObject;
import com.beltarex.analysis.ContainerKind;
import com.beltarex.analysis.HeapObject;
import com.beltarex.collect.PathSlots;
import com.beltarex.collect.PrimitiveTypes;
import com.beltarex.license.MarkupFormatter;
import java.util.OptionalInt;

/**
 * A class of the dump. Its own instance fields are kept in reverse CLASS DUMP order; a field index
 * runs over the fields of the superclasses first, then over the class's own fields.
 */
public final class ClassInfo extends ReferenceValue {
    public static final FieldInfo[] NO_FIELDS = new FieldInfo[0];
    public static final HeapValue[] NO_VALUES = new HeapValue[0];
    // indexed by the primitive type code (0 boolean ... 7 double)
    public static final ClassInfo[] primitiveClasses = new ClassInfo[8];
    /**
     * Has id -1 and no fields; its name does not start with '[', so elementType is -1 and the
     * display name is the name itself.
     */
    public static final ClassInfo UNDEFINED = new ClassInfo(-1L, "<undefined class>", 0L, 0L,
            NO_FIELDS, NO_FIELDS, NO_VALUES, 0);

    private final long hprofId;
    public final String name;
    public String displayName;
    public String elementClassName;
    public final long classLoaderId;
    public final long superClassId;
    public ClassInfo superClass;
    public HeapSnapshot snapshot;
    public int index;
    public final int elementType;
    public final byte elementSize;
    public FieldType fieldType = FieldType.OTHER;
    public boolean tracked;
    public boolean fieldsUsed;
    public boolean usedAsBacking;
    public boolean excluded;
    public LinkFieldIds linkFields;
    public final PathSlots pathSlots = new PathSlots();
    public int instanceSize;
    /**
     * A value of -1 marks a class that is not yet initialized; initialize sets it to the total
     * field count including superclasses and returns early on later calls.
     */
    public int fieldCount = -1;
    public int fieldDataSize;
    private final FieldInfo[] fields;
    private final FieldInfo[] staticFields;
    private final HeapValue[] staticValues;
    private FieldInfo[] instanceFields;
    private HeapObject stats;

    public ClassInfo(long id, String name, long classLoaderId, long superClassId, FieldInfo[] instanceFields,
                     FieldInfo[] staticFields, HeapValue[] staticValues, int dumpInstanceSize) {
        this.hprofId = id;
        this.name = name;
        this.classLoaderId = classLoaderId;
        this.superClassId = superClassId;
        this.fields = instanceFields;
        this.staticFields = staticFields;
        this.staticValues = staticValues;
        // Only two-character names starting with '[' are primitive arrays, for example "[I"; the
        // second character gives the type code, and primitiveClasses keeps the last class seen for
        // each code.
        this.elementType = isPrimitiveArray() ? PrimitiveTypes.typeCodeFromChar(name.charAt(1)) : -1;
        this.elementSize = elementType >= 0 ? PrimitiveTypes.sizeOfCode(elementType) : 0;
        if (elementType >= 0) {
            primitiveClasses[elementType] = this;
        }
        this.stats = isArray() ? new ArrayHeapObject(this, isPrimitiveArray() ? ContainerKind.PRIM_ARRAY
                : ContainerKind.OBJ_ARRAY) : new HeapObject(this);
        int dims = 0;
        // Counts the leading '[' characters, which is the number of array dimensions.
        while (dims < name.length() && name.charAt(dims) == '[') {
            dims++;
        }
        if (dims == 0) {
            displayName = name;
        } else {
            // For example "[[Ljava.lang.String;" gives dims 2 and element "Ljava.lang.String;",
            // and elementClassName keeps "[Ljava.lang.String;". Stripping the L and ; yields
            // "java.lang.String", so the display name is "java.lang.String[][]".
            String element = name.substring(dims);
            elementClassName = name.substring(1);
            if (element.charAt(0) == 'L') {
                element = element.substring(1, element.length() - 1);
                if (dims == 1) {
                    elementClassName = element;
                }
            } else if (element.length() == 1) {
                element = PrimitiveTypes.typeName(PrimitiveTypes.typeCodeFromChar(element.charAt(0)));
                if (dims == 1) {
                    elementClassName = element;
                }
            }
            displayName = element + "[]".repeat(dims);
        }
    }

    // Computes the data that depends on the superclass and on the sizes of the dump; superclasses first.
    void initialize(HeapSnapshot snapshot) {
        this.snapshot = snapshot;
        if (fieldCount >= 0) {
            return;
        }
        int dataSize = 0;
        // fieldDataSize counts references at the HPROF id size, which is their size in the dump
        // record, while instanceSize below uses FieldInfo.getSize with the JVM pointer size.
        for (FieldInfo f : fields) {
            dataSize += FieldInfo.hprofSize(f.type, snapshot.idSize);
        }
        fieldCount = fields.length;
        fieldDataSize = dataSize;
        // The superclass is initialized first, so its fieldCount and fieldDataSize are complete
        // before they are added here.
        if (superClass != null) {
            superClass.initialize(snapshot);
            fieldCount += superClass.fieldCount;
            fieldDataSize += superClass.fieldDataSize;
        }
        // For example, a header of 12 plus inherited and own fields of 4 and 8 bytes gives 24,
        // which alignment 8 leaves at 24; fields of 4 and 4 would give 20, rounded up to 24.
        long size = snapshot.headerSize;
        for (FieldInfo f : getInstanceFields()) {
            size += f.getSize();
        }
        instanceSize = (int) HeapSnapshot.align(size, snapshot.alignment);
        fieldType = classify();
        // Both prev and next must be found, in this class or in any superclass.
        if (findFieldIndex("prev").isPresent() && findFieldIndex("next").isPresent()) {
            linkFields = new LinkFieldIds(this);
        }
        pathSlots.lastSlot = snapshot.generations;
    }

    private FieldType classify() {
        switch (name) {
            case "java.lang.String": return FieldType.STRING;
            case "java.lang.StringBuilder":
            case "java.lang.StringBuffer": return FieldType.STRING_BUILDER_OR_BUFFER;
            case "[C": return FieldType.CHAR_ARRAY;
            case "java.nio.DirectByteBuffer": return FieldType.DIRECT_BB;
            case "java.util.WeakHashMap": return FieldType.WEAK_REF_OR_COLL;
        }
        if (PrimitiveTypes.sizeOfClassName(name) > 0) {
            return FieldType.BOXED_NUM;
        }
        // Any ancestor named java.lang.ref.Reference makes the class weak, so isStrong returns
        // false for it; the name checks above take precedence.
        for (ClassInfo c = superClass; c != null; c = c.superClass) {
            if (c.name.equals("java.lang.ref.Reference")) {
                return FieldType.WEAK_REF_OR_COLL;
            }
        }
        return FieldType.OTHER;
    }

    @Override
    public long getId() {
        return hprofId;
    }

    @Override
    public ClassInfo getClassInfo() {
        // The class of a class object is java.lang.Class, looked up by name; the result is null if
        // the dump has no such class.
        return snapshot.findClass("java.lang.Class");
    }

    @Override
    public long getSize() {
        return 0L;
    }

    @Override
    public String format(MarkupFormatter formatter, boolean typeName) {
        return "class " + formatter.classRef(displayName);
    }

    public FieldInfo[] getFields() {
        return fields;
    }

    // all instance fields, in field index order
    public FieldInfo[] getInstanceFields() {
        // Built on the first call and cached, so superClass must already be set; a later change to
        // superClass would not rebuild the array.
        if (instanceFields == null) {
            FieldInfo[] inherited = superClass != null ? superClass.getInstanceFields() : NO_FIELDS;
            FieldInfo[] all = new FieldInfo[inherited.length + fields.length];
            System.arraycopy(inherited, 0, all, 0, inherited.length);
            System.arraycopy(fields, 0, all, inherited.length, fields.length);
            instanceFields = all;
        }
        return instanceFields;
    }

    public FieldInfo getField(int index) {
        return getInstanceFields()[index];
    }

    // names may be "a|b|c": the first name found wins; the most derived class wins for each name
    public OptionalInt findFieldIndex(String names) {
        FieldInfo[] all = getInstanceFields();
        for (String fieldName : names.split("\\|")) {
            // Scanning from the end finds the most derived declaration first. With "a|b", the
            // index of a is returned whenever a exists, even if b exists too.
            for (int i = all.length - 1; i >= 0; i--) {
                if (all[i].name.equals(fieldName)) {
                    return OptionalInt.of(i);
                }
            }
        }
        return OptionalInt.empty();
    }

    public int fieldIndex(String names) {
        OptionalInt index = findFieldIndex(names);
        if (!index.isPresent()) {
            throw new FieldNotFoundException("field " + names + " not found in class " + name);
        }
        return index.getAsInt();
    }

    // the field of the given name declared highest up in the class chain
    public int lastFieldIndex(String fieldName) {
        FieldInfo[] all = getInstanceFields();
        // Scanning from the start returns the declaration highest up in the chain, the opposite of
        // findFieldIndex.
        for (int i = 0; i < all.length; i++) {
            if (all[i].name.equals(fieldName)) {
                return i;
            }
        }
        throw new FieldNotFoundException("field " + fieldName + " not found in class " + name);
    }

    public FieldInfo[] getStaticFields() {
        return staticFields;
    }

    public HeapValue[] getStaticValues() {
        // Resolves UnresolvedObject entries in place, so later calls return the resolved array;
        // ids still unknown come back as new UnresolvedObject values. This needs snapshot to be
        // set.
        for (int i = 0; i < staticValues.length; i++) {
            if (staticValues[i] instanceof UnresolvedObject) {
                staticValues[i] = snapshot.findReference(((UnresolvedObject) staticValues[i]).getId());
            }
        }
        return staticValues;
    }

    public boolean isArray() {
        return name.charAt(0) == '[';
    }

    // arrays of objects only
    public boolean isObjectArray() {
        return isArray() && !isPrimitiveArray();
    }

    public boolean isPrimitiveArray() {
        // For example "[B" is a primitive array, while "[[B" and "[Ljava.lang.Object;" are object
        // arrays.
        return name.length() == 2 && name.charAt(0) == '[';
    }

    public boolean isInnerClass() {
        return !PrimitiveTypes.isTopLevel(name);
    }

    public boolean isTracked() {
        return tracked;
    }

    public boolean isStrong() {
        return fieldType != FieldType.WEAK_REF_OR_COLL;
    }

    // the size of the primitive value of a boxed number, 0 for other classes
    public int getBoxedValueSize() {
        return PrimitiveTypes.sizeOfClassName(name);
    }

    // the memory size of the class's own fields
    public int ownFieldsSize() {
        int size = 0;
        for (FieldInfo f : fields) {
            size += f.getSize();
        }
        return size;
    }

    public HeapObject getStats() {
        return stats;
    }

    // the stats of a collection class keep the counts read so far
    public void attachContainer(ArrayHeapObject container) {
        // Only count and totalLength carry over into the new stats object before it replaces the
        // old one.
        container.count = stats.count;
        container.totalLength = stats.totalLength;
        stats = container;
    }

    // another class of the same name (another class loader) is counted with this one
    public void merge(ClassInfo other) {
        // Merging a class with itself would double its counts.
        if (other == this) {
            return;
        }
        stats.count += other.stats.count;
        stats.totalLength += other.stats.totalLength;
        // After this, both classes update the same stats object, so later counts of either land in
        // one total.
        other.stats = stats;
    }

    @Override
    public String toString() {
        return name;
    }
}
