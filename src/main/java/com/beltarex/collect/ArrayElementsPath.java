/*
 * Path node standing for every element of an object array of one class; it is matched among its
 * siblings by class name alone and prints a field-style marker when nested in a chain.
 */
package com.beltarex.collect;

import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapSnapshot;
import com.beltarex.license.MarkupFormatter;

/**
 * This path corresponds to all elements of an object array.
 */
public class ArrayElementsPath extends PathNode {

  protected ArrayElementsPath(ClassInfo classInfo, PathNode parent) {

    super(classInfo, parent);
  }

  @Override
  protected final String describeNested(HeapSnapshot heap, MarkupFormatter fmt) {
    return fmt.fieldRef("{array elements}");
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ArrayElementsPath)) {
      return false;
    }
    final ArrayElementsPath arrayElementsPath = (ArrayElementsPath) o;
    // Compares names rather than ClassInfo identity, so nodes built from two ClassInfo objects
    // with the same name are equal.
    return this.classInfo.name.equals(arrayElementsPath.classInfo.name);
  }

  @Override
  public int hashCode() {
    return Murmur3.combine(100000, this.classInfo.name.hashCode());
  }

  @Override
  public Object clone() {

    return super.copy();
  }
}
