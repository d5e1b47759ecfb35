/*
 * Root node for exactly one GC root; its description, equality and hash all come from that
 * reference.
 */
package com.beltarex.collect;

import com.beltarex.heap.HeapSnapshot;
import com.beltarex.heap.Reference;
import com.beltarex.license.MarkupFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * GC root path for a single GC root.
 */
public class SingleRootPath extends GCRootPath {

  private Reference root;

  protected SingleRootPath(Reference root, HeapSnapshot heap) {
    // The node's class info is the root reference's class in the given heap.
    super(root.getClassInfo(heap));
    this.root = root;
  }

  @Override
  public final Reference getPrimaryRoot() {

    return this.root;
  }

  @Override
  public final List<Reference> getRoots() {
    // Returns an immutable one-element list.
    return Collections.singletonList(this.root);
  }

  @Override
  public final void collectRefs(ArrayList<Reference> result) {
    result.add(this.root);
  }

  @Override
  public final String describe(HeapSnapshot heap, MarkupFormatter fmt) {
    return this.root.describe(heap, fmt);
  }

  @Override
  public boolean equals(Object o) {
    // The exact class comparison keeps a CachedRootPath from equaling a plain SingleRootPath that
    // has an equal root.
    if (this.getClass() != o.getClass()) {
      return false;
    }

    final SingleRootPath key = (SingleRootPath) o;
    return this.root.equals(key.root);
  }

  @Override
  public int hashCode() {
    // Replaces the inherited hashCode, which throws.
    return this.root.hashCode();
  }
}
