/*
 * Path node for all elements of a list of one class, matched among its siblings by class name
 * alone.
 */
package com.beltarex.collect;

import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapSnapshot;
import com.beltarex.license.MarkupFormatter;

/**
 * This path corresponds to all elements of a list.
 */
public class ListElementsPath extends PathNode {

  protected ListElementsPath(ClassInfo classInfo, PathNode parent) {
    super(classInfo, parent);
  }

  @Override
  public final String describe(HeapSnapshot heap, MarkupFormatter fmt) {

    // Shown in braces when the node heads a description; nested chains print the fixed
    // list-elements marker instead.
    return fmt.classRef("{" + this.classInfo.displayName + "}");
  }

  @Override
  protected final String describeNested(HeapSnapshot heap, MarkupFormatter fmt) {
    return fmt.fieldRef("{list elements}");
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ListElementsPath)) {
      return false;
    }
    final ListElementsPath listElementsPath = (ListElementsPath) o;
    return this.classInfo.name.equals(listElementsPath.classInfo.name);
  }

  @Override
  public int hashCode() {
    // The seed 100001 differs from the array node's 100000, so list and array nodes for the same
    // class hash apart.
    return Murmur3.combine(100001, this.classInfo.name.hashCode());
  }

  @Override
  public Object clone() {
    return super.copy();
  }
}
