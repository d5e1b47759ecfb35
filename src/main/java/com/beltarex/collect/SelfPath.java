/*
 * Virtual child node that carries the self size of the path's objects, matched among its siblings
 * by class name.
 */
package com.beltarex.collect;

import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapSnapshot;
import com.beltarex.report.ReportHtmlFormatter;

/**
 * A virtual path that is used for the self-size of the leaking path nodes.
 */
public class SelfPath extends PathNode {

  protected SelfPath(ClassInfo classInfo, PathNode parent) {
    super(classInfo, parent);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof SelfPath)) {
      return false;
    }
    final SelfPath selfPath = (SelfPath)o;
    return this.classInfo.name.equals(selfPath.classInfo.name);
  }

  @Override
  public int hashCode() {
    // The seed 100011 keeps this node's hash apart from other node kinds for the same class.
    return Murmur3.combine(100011, this.classInfo.name.hashCode());
  }

  public final String describeSelf(HeapSnapshot heap, ReportHtmlFormatter fmt, long shallowSize) {
    // The arrow column carries the given size labelled self; it is followed by this node's
    // accumulated size and its count labelled as objects.
    return this.describeWith(heap, fmt, fmt.downRightArrow() + fmt.formatBytes(shallowSize) + ", self", "object(s)");
  }

  @Override
  public Object clone() {
    return super.copy();
  }
}
