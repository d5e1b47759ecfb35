/*
 * Produces one-line descriptions of heap instances. Strings, string builders and boxed numbers are
 * handled directly. For any other class, describe picks a ValuePrinter once per ClassInfo and
 * caches it, including NONE for classes it cannot describe. IndexedPrinter calls back into
 * describe, using the shared depth counter to limit nesting to one level; the cache and counter
 * are unsynchronized instance state.
 */
package com.beltarex.analysis;

import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.FieldInfo;
import com.beltarex.heap.FieldType;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;
import com.beltarex.license.BigNumberFormatter;
import com.beltarex.license.LimitedText;
import com.beltarex.license.MarkupFormatter;
import com.beltarex.license.ValueFormatter;
import java.util.IdentityHashMap;
import java.util.OptionalInt;

final class ReferencePrinter {
    private final HeapAnalysis context;
    /**
     * Keyed by object identity, so two ClassInfo objects with the same name get separate entries.
     */
    private final IdentityHashMap<ClassInfo, ValuePrinter> cache;
    /**
     * IndexedPrinter raises this around its nested describe call and lowers it afterwards.
     */
    int depth = 0;

    // Initialize the printer with heap context
    ReferencePrinter(HeapAnalysis context) {
        this.cache = new IdentityHashMap<>(512);
        this.context = context;
    }

    // Main entry point for describing an instance
    final String describe(InstanceRecord instance, MarkupFormatter markup, boolean wrapInClass) {
        ClassInfo info = instance.getClassInfo();

        // Match object type and delegate
        if (info.fieldType == FieldType.STRING) {
            return describeString(instance, markup);
        } else if (info.fieldType == FieldType.STRING_BUILDER_OR_BUFFER) {
            return describeBuilder(instance, markup, wrapInClass);
        } else if (info.fieldType == FieldType.BOXED_NUM) {
            return describeBoxed(instance, markup, wrapInClass);
        }

        // Try known cache entries
        ValuePrinter printer = cache.get(info);
        if (printer != null) {
            // NONE is cached as a marker for classes already found unprintable, so they skip the
            // selection below.
            return printer == NONE ? null : printer.print(instance, markup, wrapInClass);
        }

        // Select exact printer based on class match
        printer = NONE;
        // WeakHashMap skips this branch and falls to the one-field fallback at the end.
        if (info.fieldType == FieldType.WEAK_REF_OR_COLL && !info.name.equals("java.util.WeakHashMap")) {
            OptionalInt idx = info.findFieldIndex("referent|value");
            printer = idx.isPresent() ? new IndexedPrinter(this, idx.getAsInt()) : NONE;
        } else if (info.name.equals("java.util.Date")) {
            OptionalInt idx = info.findFieldIndex("fastTime");
            printer = idx.isPresent() ? new DatePrinter(idx.getAsInt()) : NONE;
        } else if (info.name.equals("java.math.BigInteger")) {
            // BigInteger needs both signum and mag; if either is missing, the class stays NONE.
            OptionalInt signum = info.findFieldIndex("signum");
            OptionalInt mag = info.findFieldIndex("mag");
            if (signum.isPresent() && mag.isPresent()) {
                BigNumberFormatter layout = new BigNumberFormatter();
                printer = new ShapePrinter(signum.getAsInt(), mag.getAsInt(), layout);
            } else {
                printer = NONE;
            }
        } else if (info.name.equals("java.lang.Class")) {
            OptionalInt idx = info.findFieldIndex("name");
            printer = idx.isPresent() ? new ClassPrinter(idx.getAsInt(), context.snapshot) : NONE;
        } else if (info.name.equals("java.lang.reflect.Method")) {
            OptionalInt clazzIdx = info.findFieldIndex("clazz");
            OptionalInt nameIdx = info.findFieldIndex("name");
            OptionalInt returnIdx = info.findFieldIndex("returnType");
            OptionalInt paramsIdx = info.findFieldIndex("parameterTypes");
            if (clazzIdx.isPresent() && nameIdx.isPresent() && returnIdx.isPresent() && paramsIdx.isPresent()) {
                // Class names for the declaring class, return type and parameters come from
                // java.lang.Class's own name field, so its index is looked up there.
                ClassInfo base = context.snapshot.findClass("java.lang.Class");
                OptionalInt classNameIdx = base.findFieldIndex("name");
                // nameIdx fills MethodPrinter's receiver slot and returnIdx its name slot,
                // matching how print reads them.
                printer = classNameIdx.isPresent()
                        ? new MethodPrinter(clazzIdx.getAsInt(), nameIdx.getAsInt(), returnIdx.getAsInt(), paramsIdx.getAsInt(), classNameIdx.getAsInt(), context.snapshot)
                        : NONE;
            } else {
                printer = NONE;
            }
        } else if (info.name.equals("java.lang.reflect.Constructor")) {
            OptionalInt clazzIdx = info.findFieldIndex("clazz");
            OptionalInt paramsIdx = info.findFieldIndex("parameterTypes");
            if (clazzIdx.isPresent() && paramsIdx.isPresent()) {
                ClassInfo base = context.snapshot.findClass("java.lang.Class");
                OptionalInt nameIdx = base.findFieldIndex("name");
                // The clazz slot is passed as BoxedMethodPrinter's name index, so its output
                // starts with the declaring class name.
                printer = nameIdx.isPresent()
                        ? new BoxedMethodPrinter(clazzIdx.getAsInt(), paramsIdx.getAsInt(), nameIdx.getAsInt(), context.snapshot)
                        : NONE;
            } else {
                printer = NONE;
            }
        } else if (info.name.equals("java.lang.reflect.Field")) {
            OptionalInt clazzIdx = info.findFieldIndex("clazz");
            OptionalInt nameIdx = info.findFieldIndex("name");
            OptionalInt typeIdx = info.findFieldIndex("type");
            if (clazzIdx.isPresent() && nameIdx.isPresent() && typeIdx.isPresent()) {
                ClassInfo base = context.snapshot.findClass("java.lang.Class");
                OptionalInt classNameIdx = base.findFieldIndex("name");
                printer = classNameIdx.isPresent()
                        ? new FieldPrinter(clazzIdx.getAsInt(), nameIdx.getAsInt(), typeIdx.getAsInt(), classNameIdx.getAsInt(), context.snapshot)
                        : NONE;
            } else {
                printer = NONE;
            }
        } else {
            // Use fallback indexed printer if only one field
            FieldInfo[] fields = info.getInstanceFields();
            // Any other class with exactly one instance field is shown through that field; classes
            // with more fields stay NONE.
            if (fields.length == 1) {
                printer = new IndexedPrinter(this, 0);
            }
        }

        // Cache result and print
        cache.put(info, printer);
        return printer == null ? null : printer.print(instance, markup, wrapInClass);
    }

    // Format String with truncation
    final String describeString(InstanceRecord instance, MarkupFormatter markup) {
        // Reads at most 560 characters, which truncateTrace may cut further to 140.
        LimitedText limited = context.snapshot.stringReader.readValue(instance, 560);
        limited = truncateTrace(limited);
        return markup.stringRef(ValueFormatter.formatLimitedText(limited));
    }

    // Format StringBuilder
    final String describeBuilder(InstanceRecord instance, MarkupFormatter markup, boolean wrapInClass) {
        LimitedText limited = context.snapshot.stringBuilderReader.readString(instance, 560);
        limited = truncateTrace(limited);
        String prefix = wrapInClass ? markup.classRef(instance.getClassInfo().name) : "";
        String formatted = markup.stringRef(ValueFormatter.formatLimitedText(limited));
        return prefix + "(" + formatted + ")";
    }

    // Format boxed number
    static String describeBoxed(InstanceRecord instance, MarkupFormatter markup, boolean wrapInClass) {
        String prefix = wrapInClass ? markup.classRef(instance.getClassInfo().name) : "";
        // Assumes the boxed value is the first instance field, and passes false to format where
        // the other printers pass true.
        HeapValue value = instance.readFields()[0];
        return prefix + "(" + value.format(markup, false) + ")";
    }

    // Truncate long text, keeping SQL queries and stack traces whole
    private static LimitedText truncateTrace(LimitedText limited) {
        // Texts of up to 140 characters, and those starting with select or SELECT, stay whole.
        if (limited == null || limited.text == null || limited.text.length() <= 140) {
            return limited;
        } else if (limited.text.startsWith("select ") || limited.text.startsWith("SELECT ")) {
            return limited;
        }
        // A text counts as a stack trace when "at " occurs after position 0 and before the first
        // ".java:". For example, Error at Foo.run(Foo.java:12) is kept whole, while a
        // 200-character text without that pattern is cut to its first 140 characters.
        int at = limited.text.indexOf("at ");
        int javaFile = limited.text.indexOf(".java:");
        // The cut copy keeps the original totalLength.
        return (at > 0 && javaFile > 0 && at < javaFile)
                ? limited
                : new LimitedText(limited.text.substring(0, 140), limited.totalLength);
    }

    // Placeholder printer for unknown types
    private static ValuePrinter NONE = (instance, markup, wrapName) -> null;
}
