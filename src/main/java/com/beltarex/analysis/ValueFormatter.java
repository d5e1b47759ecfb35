/*
 * Turns heap records into short text descriptions for reports, with markup supplied by a
 * MarkupFormatter. Object arrays, primitive arrays and plain instances get their own formatting.
 * Instances of tracked classes are read through a walker from collectionRegistry and summarized as
 * a CollectionSummary. describeEach builds a table of rows for many records: it merges records
 * that share a unique id and, for a run of records of one class, finds the fields whose value
 * types vary so that later rows print class names only where needed. Element and entry listings go
 * through appendValue, whose false result ends a listing early.
 */
package com.beltarex.analysis;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import com.beltarex.collect.PrimitiveTypes;
import com.beltarex.heap.BasicValue;
import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.FieldType;
import com.beltarex.heap.HeapIndex;
import com.beltarex.heap.HeapRecord;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;
import com.beltarex.heap.ObjectArrayRecord;
import com.beltarex.heap.PrimitiveArrayRecord;
import com.beltarex.heap.ReferenceValue;
import com.beltarex.license.ClientIdentity;
import com.beltarex.license.Counter;
import com.beltarex.license.MarkupFormatter;
import com.beltarex.license.ReportNode;
import com.beltarex.traversal.FilteringWalker;
import com.beltarex.traversal.PairWalker;
import com.beltarex.traversal.Walkable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.ToIntFunction;

public final class ValueFormatter {

    /**
     * Supplies the snapshot, its heap index and the collection registry used by every description
     * method.
     */
    private final HeapAnalysis heap;
    /**
     * Gives special-case strings for instances, strings, builders and boxed values. A null from
     * its describe method means no special form applies and generic formatting is used.
     */
    private final ReferencePrinter helper;

    ValueFormatter(HeapAnalysis heap) {
        this.heap = heap;
        helper = new ReferencePrinter(heap);
    }

    /**
     * Returns a header row followed by one single-cell row per distinct record. When flag is set,
     * rows may omit class names or show collection summaries.
     */
    public final ArrayList describeEach(int[] ids, MarkupFormatter fmt, String header, boolean flag) {
        ArrayList<HeapRecord> list = new ArrayList<>();
        // Counts how often each non-zero unique id appears in ids, so repeats can collapse into
        // one row.
        Int2IntOpenHashMap copyCounts = new Int2IntOpenHashMap();
        for (int i : ids)
        {
            if (i != 0) {
                var hr = heap.snapshot.getRecord(i);
                int j = hr.getUniqueId();
                // addTo returns the count before the increment, so only the first record with a
                // given unique id is listed. For example, three ids sharing unique id 7 give one
                // row, later prefixed "3 copies of". Records with unique id 0 are never merged.
                if (j == 0 || (copyCounts.addTo(j, 1)) <= 0) {
                    list.add(hr);
                }
            }
        }
        boolean[] flags = ClientIdentity.NO_FLAGS;
        boolean collection = false;
        ArrayList<CollectionSummary> summaries = null;
        if (flag) {
            // Only the first record decides which mode applies: field comparison for untracked
            // instances, or collection summaries for tracked ones.
            var rec = list.get(0);
            if (rec instanceof InstanceRecord) {
                if (!rec.getClassInfo().tracked)
                {
                    var inst = (InstanceRecord) rec;     // This is the first one.
                    HeapValue[] fields = inst.readFields();
                    if (fields.length == 0) {
                        // An instance with no fields ends the call with an empty list, without
                        // even the header row.
                        return new ArrayList<>(0);
                    }

                    // flags[i] becomes true when field i does not hold the same kind of value in
                    // every record. Such a field keeps its class name in the later rows.
                    flags = new boolean[fields.length];
                    ClassInfo clsInfo = rec.getClassInfo();

                    for (HeapRecord r: list) {
                        var cls = r.getClassInfo();
                        if (cls != clsInfo) {
                            // Mixing classes makes field positions incomparable, so the per-field
                            // flags are dropped.
                            flags = ClientIdentity.NO_FLAGS;
                            break;       // Different classes
                        }

                        var ir = (InstanceRecord) r;
                        HeapValue[] values = ir.readFields();
                        for (int i = 0; i < fields.length; i++) {
                            // A null field takes the first non-null value seen later, so it is
                            // never marked as varying on account of nulls.
                            if (fields[i] == null) {
                                fields[i] = values[i];
                            } else if (values[i] != null) {
                                // Values differ when their Java classes differ or, for heap
                                // records, when their ClassInfo differs.
                                if ((fields[i].getClass() != values[i].getClass())) {
                                    flags[i] = true;
                                } else if (fields[i] instanceof HeapRecord) {
                                    if (((HeapRecord) fields[i]).getClassInfo() != ((HeapRecord) values[i]).getClassInfo())
                                        flags[i] = true;
                                }
                            }
                        }
                    }
                } else
                {
                    collection = true;
                    // Every record is cast to InstanceRecord here, so this branch expects all
                    // records to be instances.
                    summaries = new ArrayList<>(list.size());
                    for (HeapRecord r: list) {
                        summaries.add(summarize((InstanceRecord) r, fmt));
                    }
                }
            }
        }

        ArrayList<String[]> res = new ArrayList<>();
        res.add(new String[]{header});
        boolean first = true;
        if (! collection) {
            for (HeapRecord rec: list) {
                // The first row gets NO_FLAGS while later rows get the computed flags. With flag
                // set, complete is false, so the class name at the top level is left out.
                String s = describeValue(rec, fmt, !flag, first ? ClientIdentity.NO_FLAGS : flags, 0);
                first = false;
                var c = copyCounts.get(rec.getUniqueId());
                if (c > 1) {
                    s = c + " copies of " + s;
                }
                res.add(new String[]{s});
            }
        } else {
            String samplePropertyValues = summaries.get(0).content;
            // Empty collections do not count against agreement. They report whatever content their
            // walk produced and are accepted regardless.
            boolean allSame = summaries.stream().allMatch(
                    s -> s.content.equals(samplePropertyValues) || s.size == 0);

            for (CollectionSummary summary: summaries) {
                // When every collection has the same element classes, only the first row names
                // them and later rows show empty angle brackets.
                var s = summary.format(first || !allSame, fmt);
                first = false;
                var c = copyCounts.get(summary.uniqueId);
                if (c > 1) {
                    s = c + " copies of " + s;
                }
                res.add(new String[]{s});
            }
        }
        return res;
    }

    public final String describe(HeapRecord rec, MarkupFormatter fmt) {
        return describeValue(rec, fmt, true, ClientIdentity.NO_FLAGS, 0);
    }

    /**
     * Untracked instances, primitive arrays and untracked object arrays are formatted field by
     * field or element by element. Tracked arrays go to describeArray, and tracked instances get a
     * collection summary.
     */
    private String describeValue(HeapRecord rec, MarkupFormatter fmt, boolean complete, boolean[] flags, int depth) {
        var cls = rec.getClassInfo();
        if (!cls.tracked || cls.isPrimitiveArray()) {
            if (rec instanceof InstanceRecord)
                return describeInstance((InstanceRecord) rec, fmt, complete, flags, this::sizeOf, depth);
            else if (rec instanceof PrimitiveArrayRecord) {
                return describePrimitiveArray((PrimitiveArrayRecord) rec, fmt);
            }
            ObjectArrayRecord oar = (ObjectArrayRecord) rec;
            return describeArray(oar, fmt);
        }
        if (cls.isArray()) {
            ObjectArrayRecord oar = (ObjectArrayRecord) rec;
            return describeArray(oar, fmt);
        }
        InstanceRecord inst = (InstanceRecord) rec;
        return describeObject(inst, fmt);
    }

    /**
     * Returns an element count for arrays and tracked collections. -1 tells describeInstance to
     * describe the value itself instead of printing a size.
     */
    private int sizeOf(HeapRecord rec) {
        if (rec instanceof ObjectArrayRecord) {
            return ((ObjectArrayRecord) rec).length;
        }
        if (rec instanceof PrimitiveArrayRecord) {
            return ((PrimitiveArrayRecord) rec).length;
        }
        if (rec.getClassInfo().tracked) {
            var inst = (InstanceRecord) rec;
            Walkable walker = heap.collectionRegistry.extract(inst, inst.readFields());
            return walker.getSize();
        }
        return -1; // Size is unknown
    }

    private String describeArray(ObjectArrayRecord array, MarkupFormatter fmt) {
        int len = array.length;
        // Null counting and the null notes below happen only when hasBadShape is true.
        boolean tracked = array.hasBadShape();
        // At most 20 elements are listed.
        int maxEls = Math.min(len, 20);

        StringBuilder sb = new StringBuilder(100);
        int[] content = array.readIds();
        int nullCnt = 0;
        if (tracked && len > 0) {
            for (int c: content) {
                if (c == 0) {
                    ++nullCnt;
                }
            }
        }

        // A single shared element type means element class names can be omitted. Zero ids (nulls)
        // do not break the agreement.
        var keyClazz = commonTypeOf(content, array.heapIndex);
        String elementClassName = array.getClassInfo().elementClassName;
        boolean showClassName = keyClazz == null;
        String disName = array.getClassInfo().displayName;
        // Removes the last two characters of the array display name, the trailing brackets, before
        // appending the length in brackets.
        sb
                .append(fmt.classRef(disName.substring(0, disName.length() - 2)))
                .append("[")
                .append(fmt.formatCount(len))
                .append("]");

        // Names the actual element class only when it differs from the declared element class.
        if (keyClazz != null && !keyClazz.name.equals(elementClassName)) {
            sb.append("(element class ").append(fmt.classRef(keyClazz.displayName)).append(")");
        }

        sb.append("{");

        // A one-element array of null still lists its element, because the summary text needs len
        // above 1.
        if (tracked && nullCnt == len && len > 1) {
            sb.append("(all elements are nulls)");
        } else {
            int addedEls;
            // appendElements returns fewer than len when it stopped early or hit the 20-element
            // cap, and either case is marked with an ellipsis.
            if ((addedEls = appendElements(content, maxEls, fmt, sb, showClassName, array.heapIndex))
                    < len) {
                sb.append(", ...");
            }

            // For example, len 10 with 8 nulls gives 8 > 7.0, so the note is added. With 7 nulls
            // it is not.
            if (tracked && len > 8 &&  nullCnt > len * 0.7) {
                sb.append(" (").append(fmt.formatCount(nullCnt)).append(" elements are nulls)");
            }
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Returns how many elements it wrote. The element that stopped the loop is counted too, so the
     * result can be below maxEls even though text for that element was written.
     */
    private int appendElements(int[] els, int maxEls,
                                      MarkupFormatter fmt, StringBuilder sb,
                                      boolean showClassName,
                                      HeapIndex index) {
        int n;
        for (n = 0; n < maxEls; ++n) {
            ReferenceValue r = index.getRecord(els[n]);
            if (!appendValue(r, fmt, sb, showClassName, n == 0)) {
                // Stop after a value that could not be appended fully
                return n + 1;
            }
            // No separator follows the last element, so callers can append ", ..." directly.
            if (n < maxEls - 1) {
                sb.append(", ");
            }
        }
        return n;
    }

    private String describeObject(InstanceRecord inst, MarkupFormatter fmt) {
        return summarize(inst, fmt).format(true, fmt);
    }

    /**
     * Marking on the heap index is turned off while the walker and the entry descriptions read
     * records, and turned back on before the summary is built.
     */
    private CollectionSummary summarize(InstanceRecord inst, MarkupFormatter fmt) {
        heap.snapshot.heapIndex.setMarkingEnabled(false);
        var propertyValues = inst.readFields();
        Walkable walker = heap.collectionRegistry.extract(inst, propertyValues);
        int size = walker.getSize();

        StringBuilder sb = new StringBuilder(100);
        // Writes the element text into sb and returns the common class names shown in angle
        // brackets by CollectionSummary.format.
        String s = describeEntries(walker, size, fmt, sb);
        heap.snapshot.heapIndex.setMarkingEnabled(true);
        return new CollectionSummary(fmt.classRef(inst.getClassInfo().displayName),
                s, size, walker.getCapacity(), sb.toString(), inst.getUniqueId());
    }

// From a walkable, record up to a limited number of key/values or elements and append a string describing
// them, like "(number)", or "(key:(value), val:(value)), (key:(value), val:(value)), ..."
// Return its common type name, if any.
    private String describeEntries(Walkable walker,
                                   int size,
                                   MarkupFormatter fmt,
                                   StringBuilder sb) {
        String clsName;
        int j;

        // A mutable counter is needed because local variables captured by the lambdas below must
        // be effectively final.
        Counter cntr = new Counter();

        if (walker instanceof FilteringWalker) { // Set-based collection
            // Set-like walkers collect up to 20 elements. Returning false from the callback stops
            // the walk.
            final int maxEntries = Math.min(size, 20);
            List<ReferenceValue> list = new ArrayList<>(maxEntries);

            ((FilteringWalker) walker).walk(
                    rec -> {
                        list.add((ReferenceValue) rec);
                        return ++cntr.count < maxEntries;
                    },
                    r -> {}
            );

            ClassInfo commonClazz = commonType(list);
            boolean showClassName = commonClazz == null;
            for (j = 0; j < list.size() ; j++) {
                if (!appendValue(list.get(j), fmt, sb, showClassName, j == 0)) {
                    // j is advanced past the partly described element so the count of written
                    // entries includes it.
                    j++;
                    break;
                }
                if (j < list.size() - 1) {
                    sb.append(", ");
                }
            }

            clsName = commonClazz != null ? fmt.classRef(commonClazz.displayName) : "";
        } else { // Key-value collection
            // Key-value walkers collect at most 10 pairs, since each pair takes about twice the
            // text of a single element.
            final int maxEntries = Math.min(size, 10);
            List<ReferenceValue> keys = new ArrayList<>(maxEntries);
            List<ReferenceValue> values = new ArrayList<>(maxEntries);

            PairWalker pairWalker = (PairWalker) walker;
            pairWalker.walk(
                    (first, second) -> {
                        keys.add((ReferenceValue) first);
                        values.add((ReferenceValue) second);
                        return ++cntr.count < maxEntries;
                    },
                    r -> {}
            );

            ClassInfo commonKeyClass = commonType(keys), commonValueClass = commonType(values);
            boolean showKeyClass = commonKeyClass == null;
            boolean showValueClass = commonValueClass == null;
            for (j = 0; j < keys.size(); ++j) {
                sb.append("(key:");
                // Only the first pair may use field names in compact instance descriptions, which
                // keeps later entries shorter.
                boolean b = appendValue(keys.get(j), fmt, sb, showKeyClass, j == 0);
                sb.append(", val:");
                boolean b2 = appendValue(values.get(j), fmt, sb, showValueClass, j == 0);
                sb.append(")");
                // A pair stops the listing only when neither the key nor the value could be
                // written fully.
                if (!b && !b2) {
                    j++;
                    break;
                }
                if (j < keys.size() - 1) {
                    sb.append(", ");
                }
            }

            // Builds a two-part name such as "K, V", with "?" standing in for whichever side has
            // no single class.
            if (commonKeyClass != null || commonValueClass != null) {
                StringBuilder dispNames = new StringBuilder();
                if (commonKeyClass != null) {
                    dispNames.append(fmt.classRef(commonKeyClass.displayName));
                } else {
                    dispNames.append(fmt.classRef("?"));
                }
                dispNames.append(", ");
                if (commonValueClass != null) {
                    dispNames.append(fmt.classRef(commonValueClass.displayName));
                } else {
                    dispNames.append(fmt.classRef("?"));
                }
                clsName = dispNames.toString();
            } else {
                clsName = "";
            }
        }

        // j holds the number of entries written, so any shortfall against the walker's size is
        // shown as an ellipsis.
        if (j < size)
            sb.append(", ...");
        return clsName;
    }

    // Append the value after some checks.
    // Return true if the value was added fully, or false if not.
    private boolean appendValue(ReferenceValue el, MarkupFormatter fmt, StringBuilder sb,
                                boolean showClassName, boolean showComplicated) {
        // A null reference is written as "null" and counts as fully written.
        if (el != null) {
            if (el instanceof InstanceRecord) {
                var out = describeCompact((InstanceRecord) el, fmt, showClassName, showComplicated);
                sb.append((String) out.first);
                return (Boolean) out.second;
            } else if (el instanceof ObjectArrayRecord){
                ObjectArrayRecord oar = (ObjectArrayRecord) el;
                // Only a String[] of length one is expanded inline. Any other object array is
                // written in short form and ends the listing.
                if (oar.length != 1 || ! oar.getClassInfo().name.equals("[Ljava.lang.String;")) {
                    sb.append(oar.format(fmt, true));
                    return false;
                }
                sb.append(describeArray(oar, fmt));
            } else if (el instanceof PrimitiveArrayRecord) {
                PrimitiveArrayRecord par = (PrimitiveArrayRecord) el;
                // Likewise, only a primitive array of length one is expanded inline.
                if (par.length != 1) {
                    sb.append(par.format(fmt, true));
                    return false;
                }
                sb.append(describePrimitiveArray(par, fmt));
            } else {
                sb.append(el.format(fmt, true));
                return false;
            }
        } else {
            sb.append("null");
        }
        return true;
    }

    /**
     * Null entries are skipped. The result is null when the list has two different classes or no
     * non-null entry.
     */
    private static ClassInfo commonType(List<ReferenceValue> refs) {
        ClassInfo clazz = null;
        for (ReferenceValue r: refs) {
            var ref = r;
            if (ref != null) {
                var cls = ref.getClassInfo();
                if (clazz == null) {
                    clazz = cls;
                } else if (cls != clazz) {
                    return null;
                }
            }
        }
        return clazz;
    }

    /**
     * Same rule as commonType, but over object ids, where 0 marks a null element.
     */
    private static ClassInfo commonTypeOf(int[] ids, HeapIndex index) {
        ClassInfo clazz = null;
        for (int id: ids) {
            if (id != 0) {
                ClassInfo cls = index.getType(id);
                if (clazz == null) {
                    clazz = cls;
                } else if (cls != clazz) {
                    return null;
                }
            }
        }
        return clazz;
    }

    /**
     * depth limits how far a single-field wrapper is unwrapped. A record is unwrapped only at
     * depth 0, so nested wrappers are not unwrapped again.
     */
    private String describeInstance(InstanceRecord inst, MarkupFormatter fmt, boolean showClassName, boolean[] flags, ToIntFunction<HeapRecord> sizeFn, int depth) {
        HeapValue[] values = inst.readFields();
        if (depth == 0 && values.length == 1 && values[0] instanceof HeapRecord) {
            // For example, a wrapper whose only field is a list is shown as that list's
            // description inside parentheses.
            return "(" + describeValue((HeapRecord) values[0], fmt, showClassName, ClientIdentity.NO_FLAGS, depth + 1) + ')';
        }

        String s;
        // The class-name choice for the special form comes from the first field's flag, or is true
        // when there are no flags.
        if ((s = helper.describe(inst, fmt, flags.length == 0 || flags[0])) != null) {
            return s;
        }

        ClassInfo clazz = inst.getClassInfo();
        StringBuilder buf = new StringBuilder();

        if (showClassName) {
            buf.append(fmt.classRef(clazz.displayName));
        }

        buf.append('(');
        // Field labels appear when there are more than four fields, or when no per-field flags
        // were given.
        boolean showFieldNames = values.length > 4 || flags.length == 0;
        for (int i = 0; i < values.length; ++i) {
            if (showFieldNames) {
                appendFieldLabel(clazz, buf, i, fmt);
            }
            HeapValue v = values[i];
            if (v != null) {
                boolean showClassNameLocal = flags.length == 0 || flags[i];
                if (v instanceof HeapRecord) {
                    HeapRecord r = (HeapRecord) v;
                    int size;
                    // Fields with a known size (arrays and tracked collections) print as a type
                    // and size instead of their contents.
                    if (sizeFn != null && (size = sizeFn.applyAsInt(r)) >= 0) {
                        if (showClassNameLocal) {
                            buf.append(r.getClassInfo().displayName);
                        }
                        buf.append("(size: ")
                                .append(fmt.formatCount(size))
                                .append(")");
                    } else {
                        if (v instanceof InstanceRecord) {
                            buf.append(describeOrString((InstanceRecord) v, fmt,
                                    showClassNameLocal));
                        } else {
                            buf.append(v.format(fmt, showClassNameLocal));
                        }
                    }
                } else {
                    buf.append(v.format(fmt, showClassNameLocal));
                }
            } else {
                buf.append(fmt.stringRef("null"));
            }
            buf.append(", ");
        }
        if (values.length > 0) {
            // Removes the ", " left after the last field.
            buf.setLength(buf.length() - 2);
        }
        buf.append(")");
        return buf.toString();
    }

    /**
     * Returns the text and whether it is a full description. FALSE means only a class@id reference
     * could be given, and callers stop listing further values.
     */
    private ReportNode describeCompact(InstanceRecord inst, MarkupFormatter fmt, boolean showClassName, boolean showFieldNames) {
        String s;
        if ((s = this.helper.describe(inst, fmt, showClassName)) != null) {
            return new ReportNode(s, Boolean.TRUE);
        }

        ClassInfo clazz = inst.getClassInfo();
        // Field labels are shown when either the class name or the labels were requested.
        boolean useFieldNames = showClassName || showFieldNames;
        StringBuilder buf = new StringBuilder();

        if (showClassName) {
            buf.append(fmt.classRef(clazz.displayName));
        }
        buf.append("(");
        HeapValue[] values = inst.readFields();
        int nappended = 0;

        // First pass: string and string-builder fields, taken in field order, up to three values.
        for (int j = 0; j < values.length; ++j) {
            HeapValue v = values[j];
            if (v == null)
                continue;

            if (v instanceof InstanceRecord) {
                InstanceRecord ir = (InstanceRecord) v;
                ClassInfo cls = ir.getClassInfo();
                if (cls.fieldType == FieldType.STRING) {
                    if (useFieldNames) {
                        appendFieldLabel(clazz, buf, j, fmt);
                    }
                    buf.append(this.helper.describeString(ir, fmt));
                    buf.append(", ");
                    ++nappended;
                } else if (cls.fieldType == FieldType.STRING_BUILDER_OR_BUFFER) {
                    if (useFieldNames) {
                        appendFieldLabel(clazz, buf, j, fmt);
                    }
                    buf.append(this.helper.describeBuilder(ir, fmt, showClassName));
                    buf.append(", ");
                    ++nappended;
                }
            }
            if (nappended > 2) {
                break;
            }
        }

        // Second pass runs only if fewer than three values were found, and fills up with boxed
        // numbers and primitive values until the total reaches three.
        if (nappended < 3) {
            for (int j = 0; j < values.length; ++j) {
                HeapValue v = values[j];
                if (v == null)
                    continue;

                if (v instanceof InstanceRecord) {
                    InstanceRecord ir = (InstanceRecord) v;
                    ClassInfo cls = ir.getClassInfo();
                    if (cls.fieldType == FieldType.BOXED_NUM) {
                        if (useFieldNames) {
                            appendFieldLabel(clazz, buf, j, fmt);
                        }
                        buf.append(ReferencePrinter.describeBoxed(ir, fmt, showClassName));
                        buf.append(", ");
                        ++nappended;
                    }
                } else if (v instanceof BasicValue) {
                    if (useFieldNames) {
                        appendFieldLabel(clazz, buf, j, fmt);
                    }
                    buf.append(v.format(fmt, true));
                    buf.append(", ");
                    ++nappended;
                }
                if (nappended > 2) {
                    break;
                }
            }
        }

        if (nappended > 0) {
            // A description with fewer values than fields keeps its trailing ", " before the
            // ellipsis, for example "Foo(name : 'x', ...)". A complete one has the separator
            // removed.
            if (nappended < values.length) {
                buf.append("...");
            } else {
                buf.setLength(buf.length() - 2);
            }
            buf.append(")");
            return new ReportNode(buf.toString(), Boolean.TRUE);
        } else {
            // With no string, builder, boxed or primitive field to show, the instance is shown by
            // class and hexadecimal object id.
            String disName = (showClassName ? fmt.classRef(inst.getClassInfo().displayName) : "")
                    + '@' + Long.toHexString(inst.getId());
            return new ReportNode(disName, Boolean.FALSE);
        }
    }

    /**
     * Prefers the helper's special form and otherwise falls back to the record's own short format.
     */
    private String describeOrString(InstanceRecord v, MarkupFormatter fmt, boolean showClassNameLocal) {
        String s;
        if ((s = helper.describe(v, fmt, showClassNameLocal)) != null) {
            return s;
        }
        return v.format(fmt, showClassNameLocal);
    }

    private static void appendFieldLabel(ClassInfo clazz, StringBuilder buf, int j, MarkupFormatter fmt) {
        buf.append(fmt.fieldRef(clazz.getField(j).name)).append(" : ");
    }

    private String describePrimitiveArray(PrimitiveArrayRecord array, MarkupFormatter fmt) {
        int len = array.length;
        int maxCharElements = 30;
        int type = array.getElementType();
        // Types 1 and 2 (byte and char arrays) show up to 120 elements, and all other types show
        // up to 30.
        if (type == 1 || type == 2) {
            maxCharElements = 120;
        }
        int n = Math.min(len, maxCharElements);
        // Only the first n elements are read.
        Object collection = array.readFrom(n);

        StringBuilder sb = new StringBuilder(150);
        boolean moreElements = false;
        int[] count = null;
        boolean tracked;

        // The zero statistics are gathered only when hasBadShape is true. Index 0 is used as the
        // trailing-zero count, 1 as the zero count and 2 as the count with high bits 0.
        if ((tracked = array.hasBadShape())) {
            count = array.countZeroStats();
        }

        sb.append(fmt.classRef(PrimitiveTypes.typeName(type)))
                .append("[").append(fmt.formatCount(len)).append("]");
        sb.append("{");

        if (tracked && count[1] == len && len > 1) {
            sb.append("(all elements are 0s)");
        } else {
            if (type == 1) {
                Counter tel = new Counter();
                // Byte formatting reports through the counter how many elements it consumed, which
                // decides the ellipsis instead of n.
                sb.append(describeBytes((byte[]) collection, 120, fmt, tel));
                moreElements = tel.count < len;
            } else {
                sb.append(arrayContents(collection, fmt, type));
                moreElements = n < len;
            }
            if (moreElements) {
                sb.append(", ...");
            }

            // For example, len 1000 with more elements and 300 trailing zeros gives 300 > 250, so
            // the trailing-zeros note wins over the other two notes.
            if (tracked && moreElements && count[0] > 0.25 * len) {
                sb.append(" (").append(fmt.formatCount(count[0])).append(" trailing 0s)");
            } else if (tracked && len >= 8 && count[1] > 0.7 * len) { // At least 70% 0s
                sb.append(" (")
                        .append(fmt.formatCount(count[1]))
                        .append(" elements are 0s)");
            } else if (tracked && count[2] > 0.7 * len) {
                // "all" replaces the count when every element has high bits 0.
                sb.append(" (")
                        .append(count[2] == len ? "all" : fmt.formatCount(count[2]))
                        .append(" elements with high bits 0)");
            } // else show nothing
        }
        sb.append("}");

        return sb.toString();
    }

    /**
     * The type code selects the array cast: 0 boolean, 2 char, 3 short, 4 int, 5 float, 6 long, 7
     * double.
     */
    private static String arrayContents(Object collection, MarkupFormatter fmt, int type) {
        String s;
        switch (type) {
            case 0:
                s = Arrays.toString((boolean[]) collection);
                break;
            case 2:
                s = com.beltarex.license.ValueFormatter.formatQuoted(new String((char[]) collection), 0,
                        0);
                break;
            case 3:
                s = com.beltarex.license.ValueFormatter.formatShortArray((short[]) collection);
                break;
            case 4:
                s = com.beltarex.license.ValueFormatter.formatIntArray((int[]) collection);
                break;
            case 5:
                s = com.beltarex.license.ValueFormatter.formatFloatArray((float[]) collection);
                break;
            case 6:
                s = com.beltarex.license.ValueFormatter.formatLongArray((long[]) collection);
                break;
            case 7:
                s = com.beltarex.license.ValueFormatter.formatDoubleArray((double[]) collection);
                break;
            default:
                s = "";
        }
        // The first and last characters of the formatted text are removed, and char arrays are
        // then wrapped in single quotes.
        String htm = s.substring(1, s.length() - 1);
        if (type == 2) {
            htm = "'" + htm + '\'';
        }
        return fmt.stringRef(htm);
    }

    private static String describeBytes(byte[] array, int n, MarkupFormatter fmt, Counter cntEl) {
        // The element limit passed to formatBytes is a fixed 120.
        String s = com.beltarex.license.ValueFormatter.formatBytes(array, 120, cntEl);
        return fmt.stringRef(s);
    }
}
