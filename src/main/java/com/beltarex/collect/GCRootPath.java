package com.beltarex.collect;

import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapSnapshot;
import com.beltarex.heap.Reference;

import java.util.ArrayList;
import java.util.List;

/**
 * Root node of collected paths from GC Roots to Leak roots.
 */
public abstract class GCRootPath extends PathNode {

  /**
   * Returns the correct GCRootPath type for the given set of GC roots.
   *
   * @param roots The set of roots.
   * @param heap The heap.
   * @return The correct GCRootPath type for the given set of GC roots.
   */
  public static GCRootPath of(ArrayList<Reference> roots, HeapSnapshot heap) {
    // Any size other than one builds a MultiRootPath, whose constructor reads the first root, so
    // an empty list fails there.
    return roots.size() == 1
        ? new SingleRootPath(roots.get(0), heap)
        : new MultiRootPath(roots, heap);
  }

  /**
   * Returns the proper single GCRootPath type fort the given GC root.
   *
   * @param root The GC root.
   * @param heap The heap.
   * @return The proper single GCRootPath type fort the given GC root.
   */
  public static SingleRootPath ofRoot(Reference root, HeapSnapshot heap) {
    return new SingleRootPath(root, heap);
  }

  /**
   * @return false for a CachedRootPath, true otherwise.
   */
  public final boolean isRealRoot() {
    // Paths under a CachedRootPath get negative identities in PathNode.getIdentity.
    return !(this instanceof CachedRootPath);
  }

  /**
   * Builds a new root path for the given class.
   *
   * @param classInfo The classInfo for the root node.
   */
  protected GCRootPath(ClassInfo classInfo) {

    // Roots have no parent; upward walks such as describeChain stop here.
    super(classInfo, null);
  }

  /** @return the Reference to the GC root on this path node */
  public abstract Reference getPrimaryRoot();

  /**
   * @return the Reference s to the GC roots this path represent.
   */
  public abstract List<Reference> getRoots();

  /** Adds the roots to the given array of references. */
  public abstract void collectRefs(ArrayList<Reference> result);

  @Override
  public int hashCode() {
    // Subclasses must override this; SingleRootPath and MultiRootPath do, and CachedRootPath
    // inherits from SingleRootPath.
    throw new RuntimeException("hashCode() not implemented for this GCRoot subclass");
  }

  @Override
  public Object clone() {

    return super.copy();
  }
}
