package com.beltarex.collect;

import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.FieldInfo;
import com.beltarex.heap.HeapSnapshot;
import com.beltarex.license.MarkupFormatter;

/**
 * PathNode for a field of a class: equality in value (PathNode.equals()) requires the class name and fieldIndex to match.
 */
public final class FieldPath extends PathNode {

  /** The index of this field, as passed to {@link ClassInfo#getField(int)}. */
  public final int fieldIndex;

  /** Set when the same field is followed several times in a row. */
  private boolean expanded;

  protected FieldPath(ClassInfo classInfo, PathNode parent, int fieldIndex) {
  
    super(classInfo, parent);
    this.fieldIndex = fieldIndex;
  }

  /** @return a human readable summary of the path */
  @Override
  public final String describe(HeapSnapshot heap, MarkupFormatter fmt) {
    return this.formatField(fmt, true);
  }

  @Override
  protected final String describeNested(HeapSnapshot heap, MarkupFormatter fmt) {
    return this.formatField(fmt, false);
  }

  private String formatField(MarkupFormatter fmt, boolean full) {
    // An expanded node stands for a run of the same field, shown as .{name} instead of .name.
    String before = expanded ? ".{" : ".";
    String after = expanded ? "}" : "";
    // The full form puts the class first, e.g. Node.{next}; the nested form shows only the field
    // part.
    return (full ? fmt.classRef(classInfo.displayName) : "")
        + fmt.fieldRef(before + this.classInfo.getField(fieldIndex).name + after);
  }

  /**
   * Gets the field info of the field associated with this path node.
   *
   * @return The field info of the field associated with this path node.
   */
  public final FieldInfo getField() {
    return this.classInfo.getField(this.fieldIndex);
  }

  @Override
  public final boolean equals(Object o) {
    if (!(o instanceof FieldPath)) {
      return false;
    }
    final FieldPath fieldPath = (FieldPath) o;
    // The expanded flag is ignored, so a collapsed chain still equals a single step over the same
    // field.
    return (this.classInfo.name.equals(fieldPath.classInfo.name)) && (this.fieldIndex == fieldPath.fieldIndex);
  }

  @Override
  public final int hashCode() {
    return Murmur3.combine(this.fieldIndex, this.classInfo.name.hashCode());
  }
  
  protected final synchronized void markExpanded() {
    // Only ever set, never cleared; PathNode.getFieldChild calls this when a field repeats.
    expanded = true;
  }

  @Override
  public final Object clone() {

    return super.copy();
  }
}
