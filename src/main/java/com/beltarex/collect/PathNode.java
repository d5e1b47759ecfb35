package com.beltarex.collect;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapSnapshot;
import com.beltarex.heap.LinkFieldIds;
import com.beltarex.license.MarkupFormatter;
import com.beltarex.report.ReportHtmlFormatter;

import java.util.ArrayList;

/**
 * One node in a graph path that describes relationship from GC roots to a particular object (potential leak root).
 */
public abstract class PathNode implements Cloneable {

  public final ClassInfo classInfo;

  // Reference count while the node keeps its values locally (shallowSize >= 0); otherwise the
  // negated base index of this node's slots in the shared slot arrays of its ClassInfo.
  private int slotIndex;

  // the parent of this path, or null for a GCRootPath root node
  private PathNode parent;

  protected PathNode[] children;

  private static PathNode[] EMPTY_CHILDREN = new PathNode[0];

  /** One-time computed unique identifier for a path. */
  private int pathId;

  /** Accumulated shallow size, or -1 when sizes are kept in the shared slot arrays. */
  private long shallowSize;

  /**
   * Creates a new child PathNode
   * @param parent The parent for this PathNode.
   */
  protected PathNode(ClassInfo classInfo, PathNode parent) {
    
    this.classInfo = classInfo;
    this.parent = parent;

    // classInfo may be null; such a node uses a single slot
    int slots = (classInfo != null ? classInfo.pathSlots.lastSlot + 1 : 1);
    // With one slot, the node keeps shallowSize and the reference count (in slotIndex) in its own
    // fields, both starting at 0.
    if (slots > 1) {
      // With several slots the sizes and reference counts live in the shared arrays of the ClassInfo.
      this.shallowSize = -1L;

      // reserve the slots in the shared arrays
      synchronized (classInfo.pathSlots.sizes) {
        // Example: lastSlot 2 gives 3 slots; if nextIndex is 6, this node owns indexes 6 to 8 and
        // stores slotIndex -6.
        final int base = classInfo.pathSlots.nextIndex;
        classInfo.pathSlots.nextIndex += slots;

        // negative indicates multiple instances accumulating in slots
        this.slotIndex = -base;

        // Both arrays grow together under the lock on sizes, so index i means the same slot in
        // each.
        for (int i = 0; i < slots; ++i) {
          classInfo.pathSlots.sizes.add(0L);
          classInfo.pathSlots.counts.add(0);
        }
      }
    }
  }

  /**
   * Gets the PathNode for the next child in the graph as reached by classInfo.field[fieldIndex].
   * Will return an existing node that matches the description, or create a new one.
   *
   * @param classInfo The ClassInfo of the outgoing object.
   * @param fieldIndex The index of the field that this path is following
   * @return The child PathNode (existing or new).
   */
  public PathNode getFieldChild(ClassInfo classInfo, int fieldIndex) {
    // check for a small shortcut before going through the full lookup:
    // check if this is a field path we are extending by the child with identical field
    if (this instanceof FieldPath) {
      final FieldPath f = (FieldPath)this;
      // Identity comparison: only the same ClassInfo object takes the shortcut, while the lookup
      // below compares class names.
      if (f.classInfo == classInfo) {
        // the same field is followed again: mark this node as a chain of that field
        if (f.fieldIndex == fieldIndex) {
          f.markExpanded();

          // Returning this instead of a child keeps a long chain of one field to a single node.
          return this;
        }

        // if this is a Links class, we can still use a shortcut for the 'next' field
        // (if someone deeply chains 'next' fields)
        final LinkFieldIds linkFields = classInfo.linkFields;
        if (linkFields != null) {
          // Either of the two next-field ids may follow the other, so alternating links also
          // collapse into one node.
          if ((fieldIndex == linkFields.lastNextFieldId || fieldIndex == linkFields.nextFieldId) &&
              (f.fieldIndex == linkFields.lastNextFieldId || f.fieldIndex == linkFields.nextFieldId)) {

            f.markExpanded();

            return this;
          }
        }
      }
    }

    // This scan runs without the lock; the locked rescan below stops two threads from adding equal
    // children.
    PathNode child = findFieldChild(classInfo, fieldIndex);
    if (child != null) {
      return child;
    }

    synchronized (this) {
      child = findFieldChild(classInfo, fieldIndex);
      if (child != null) {
        return child;
      }

      child = new FieldPath(classInfo, this, fieldIndex);
      // addChild locks this again, which is allowed because the monitor is reentrant.
      return addChild(child);
    }
  }

  /**
   * Creates a new child path node to reflect that this object is an array (or other collection) and
   *        we generate a path describing the relationship.
   *
   * @param classInfo The class info of the array.
   * @return The child PathNode (existing or new).
   */
  public PathNode getArrayChild(ClassInfo classInfo) {
    PathNode child = findChildOfClass(ArrayElementsPath.class, classInfo);
    if (child != null) {
      return child;
    }

    synchronized (this) {
      child = findChildOfClass(ArrayElementsPath.class, classInfo);
      if (child != null) {
        return child;
      }

      child = new ArrayElementsPath(classInfo, this);
      return addChild(child);
    }
  }

  /**
   * Creates a new child path node to reflect that this object contains a list and
   *        we generate a path describing the relationship.
   *
   * @return The child PathNode (existing or new).
   */
  public PathNode getListChild(ClassInfo classInfo) {
    PathNode child = findChildOfClass(ListElementsPath.class, classInfo);
    if (child != null) {
      return child;
    }

    synchronized (this) {
      child = findChildOfClass(ListElementsPath.class, classInfo);
      if (child != null) {
        return child;
      }

      child = new ListElementsPath(classInfo, this);
      return addChild(child);
    }
  }

  /**
   * Creates a new child path node to reflect that this object contains a map and
   *        we generate a path describing the relationship.
   *
   * @return The child PathNode (existing or new).
   */
  public PathNode getMapChild(ClassInfo classInfo, boolean keys) {

    PathNode child = findMapChild(classInfo, keys);
    if (child != null) {
      return child;
    }

    synchronized (this) {
      child = findMapChild(classInfo, keys);
      if (child != null) {
        return child;
      }

      child = new MapEntriesPath(classInfo, this, keys);
      return addChild(child);
    }
  }

  /**
   * Creates a new child path node that accounts for the self size of the given class.
   *
   * @return The child PathNode (existing or new)
   */
  public PathNode getSelfChild(ClassInfo classInfo) {
    PathNode child = findChildOfClass(SelfPath.class, classInfo);
    if (child != null) {
      return child;
    }

    synchronized (this) {
      child = findChildOfClass(SelfPath.class, classInfo);
      if (child != null) {
        return child;
      }

      child = new SelfPath(classInfo, this);
      return addChild(child);
    }
  }

  /**
   * @return a read-only set of children for this path node
   */
  public final PathNode[] getChildren() {

    // The array may have trailing nulls; readers must stop at the first null.
    return (children != null ? children : EMPTY_CHILDREN);
  }

  public final int countChildren() {

    if (children == null) {
      return 0;
    }
    // Counts only the filled slots; the array length can be larger.
    int result = 0;
    for (int i = 0; i < children.length; ++i) {
      if (children[i] != null) {
        ++result;
      }
    }
    return result;
  }

  /**
   * @return the PathNode parent of this path node, or null if this is the GCRootPath
   */
  public final PathNode getParent() {

    return this.parent;
  }

  /**
   * Adds a shallow size and one reference to the given slot of this path node.
   *
   * @param shallowSize The size to add.
   * @param slotIndex 0 for the node's own totals, otherwise the slot number (starting at 1).
   */
  public final void addSize(long shallowSize, int slotIndex) {
    synchronized (this) {
      // Slot 0 updates the local fields, with slotIndex acting as the reference count. That
      // reading holds only while shallowSize >= 0.
      if (slotIndex == 0) {
        this.shallowSize += shallowSize;
        ++this.slotIndex;
      } else {
        // Slot k (counting from 1) lives at shared index -slotIndex + k - 1.
        accumulate(this, slotIndex, shallowSize);
      }
    }
  }

  /**
   * Adds size only, as opposed to also increasing the reference count of the slot.
   *
   * @param shallowSize the shallow size to add
   * @param slotIndex the slot in which to add it
   */
  public final void addSizeOnly(long shallowSize, int slotIndex) {
    synchronized (this) {
      if (slotIndex == 0) {
        this.shallowSize += shallowSize;
      } else {
        final LongArrayList sizes = this.classInfo.pathSlots.sizes;
        // Uses the same index as accumulate, but leaves the count unchanged.
        final int indx = -this.slotIndex + slotIndex - 1;
        synchronized (sizes) {
          sizes.set(indx, sizes.getLong(indx) + shallowSize);
        }
      }
    }
  }

  /** @return the shallow size accumulated for all identical paths over the heap. */
  public long getShallowSize() {
    // A non-negative value means local mode; -1 means the total is the sum of the node's shared
    // slots.
    if (this.shallowSize >= 0L) {
      return this.shallowSize;
    }

    return computeShallowSize();
  }

  private long computeShallowSize() {

    long result = 0;
    final LongArrayList sizes = this.classInfo.pathSlots.sizes;
    // Example: 3 slots at base 6 sum sizes[6], sizes[7] and sizes[8].
    final int size = this.classInfo.pathSlots.lastSlot + 1;
    final int base = -this.slotIndex;

    synchronized (sizes) {
      for (int index = 0; index < size; ++index) {
        result += sizes.getLong(base + index);
      }
    }

    return result;
  }

  /**
   * @return the shallow size accumulated in slot 2.
   * Synonymous with {@code getSizeAt(2)}.
   */
  public long getOldGenSize() {
    return this.getSizeAt(2);
  }

  /** @return the size accumulated for all paths at slot index {@code slotIndex} */
  public final long getSizeAt(int slotIndex) {
    if (slotIndex == 0) {
      return this.getShallowSize();
    }
    // Example: slotIndex -6 and slot 2 read index 7. Any slot other than 0 assumes shared mode.
    return this.classInfo.pathSlots.sizes.getLong(-this.slotIndex + slotIndex - 1);
  }

  /** @return the number of references to this leak path */
  public int getRefCount() {
    // In local mode, slotIndex holds the count itself.
    if (this.slotIndex >= 0) {
      return this.slotIndex;
    }

    return computeRefCount();
  }

  private int computeRefCount() {

    int result = 0;
    final IntArrayList counts = this.classInfo.pathSlots.counts;
    final int size = this.classInfo.pathSlots.lastSlot + 1;
    final int base = -this.slotIndex;
    // Locks sizes rather than counts, because every writer of counts holds the sizes lock.
    synchronized (this.classInfo.pathSlots.sizes) {
      for (int index = 0; index < size; ++index) {
        result += counts.getInt(base + index);
      }
    }

    return result;
  }

  /**
   * @return the reference count accumulated in slot 2.
   */
  public int getOldGenCount() {
    // Reads slot 2 directly, so like getSizeAt it assumes shared mode.
    return this.classInfo.pathSlots.counts.getInt(-this.slotIndex + 2 - 1);
  }

  /** @return the GCRootPath reached by traversing this path backwards toward its root. */
  public final GCRootPath getRoot() {
    PathNode current = this;
    // The chain must end in a GCRootPath; reaching a null parent first throws.
    while (!(current instanceof GCRootPath)) {
      current = current.getParent();
    }
    return (GCRootPath) current;
  }

  /**
   * Gets the unique identifier for this path.
   *
   * @return The unique identifier for this path.
   */
  public final int getIdentity() {
    // 0 means not yet computed; signedHash never yields 0.
    if (this.pathId != 0) {
      return this.pathId;
    }

    final ArrayList<PathNode> path = new ArrayList<>(40);
    PathNode p = this;

    // pathId is set on shared children nodes, so it will be overwritten by multiple threads,
    // but pathId always lead to the same result
    while (p.pathId == 0 && !(p instanceof GCRootPath)) {
      // Collects uncomputed nodes bottom-up, stopping at the first cached ancestor or at the root.
      path.add(p);
      p = p.parent;
    }

    // A root adds 0, not its own hash, so a descendant's identity depends only on the nodes below
    // the root and on the sign.
    int hash = (p instanceof GCRootPath ? 0 : p.pathId);

    // the sign of the identity is inherited from an already computed ancestor;
    // paths under a CachedRootPath get negative identities
    boolean underRealRoot = hash == 0
        ? !(p instanceof CachedRootPath)
        : hash > 0;

    if (path.size() > 0) {

      // From the root down, compute intermediate hash values
      for (int i = path.size() - 1; i >= 0; --i) {
        final PathNode p1 = path.get(i);
        // Each identity folds the parent's identity with the node's own hash, so equal chains from
        // equal starting points get equal ids.
        hash = signedHash(Murmur3.combine(p1.hashCode(), hash), underRealRoot);
        p1.pathId = hash;
      }
    } else {
      // The current node is the GCRootPath itself
      hash = signedHash(p.hashCode(), underRealRoot);
      // A root's own identity, unlike its descendants', uses its own hash.
      p.pathId = hash;
    }

    return hash;
  }

  /**
   * Creates a signed hash value from path info.
   *
   * @param pathHash The hash of the path.
   * @param isPositive Whether the sign should be positive.
   * @return The signed hash value from path info.
   */
  private static int signedHash(int pathHash, boolean isPositive) {
    // Zero is mapped to 1 so that a computed id is never mistaken for the unset 0.
    int signedHash = Math.abs(pathHash);
    signedHash = signedHash == 0 ? 1 : signedHash;

    return isPositive ? signedHash : -signedHash;
  }

  /** @return a human readable summary of the path node */
  public String describe(HeapSnapshot heap, MarkupFormatter fmt) {
    return fmt.classRef(this.classInfo.displayName);
  }

  /** @return a human readable summary of the path plus some reference counts */
  public final String describeRefs(HeapSnapshot heap, ReportHtmlFormatter fmt) {
    return this.describeWith(heap, fmt, fmt.downRightArrow(), "reference(s)");
  }

  /**
   * @return a {@link String} of short description of this path element, shallow size and reference count.
   */
  protected final String describeWith(
      HeapSnapshot heap, MarkupFormatter fmt, String arrowColumn, String refsCountName) {

    final long memorySize = this.getShallowSize();
    final int refCount = this.getRefCount();

    // %,d groups digits by the default locale, e.g. 1234 becomes 1,234 in English locales.
    return this.describeNested(heap, fmt) + " " + arrowColumn + " " + fmt.formatBytes(memorySize) + ", "
        + String.format("%,d", refCount) + ' ' + refsCountName;
  }

  /**
   * @return a short description of this path element that is re-used in a nested format with other describes.
   * Can be overridden to customize the formatting.
   */
  protected String describeNested(HeapSnapshot heap, MarkupFormatter fmt) {
    return this.describe(heap, fmt);
  }

  /** @return a plain text, short human readable summary of the path node */
  @Override
  public String toString() {

    // Passes a null heap, so describe implementations reached from here get no heap.
    return this.describe(null, MarkupFormatter.plain());
  }

  /** @return a list of descriptions of all containing PathNodes from this upwards to root. */
  public final ArrayList<String> describeChain(HeapSnapshot heap, MarkupFormatter fmt) {

    final ArrayList<String> result = new ArrayList<>();
    PathNode p = this;
    // Runs from this node up to the root, so the last entry describes the root.
    while (p != null) {
      result.add(p.describe(heap, fmt));
      p = p.getParent();
    }

    return result;
  }

  /**
   * Subclasses must compare all fields to make sure two paths are identical.
   *
   * @param o The object to compare this PathNode to.
   * @return {@code true} if both objects are equal.
   */
  @Override
  public abstract boolean equals(Object o);

  /**
   * Hashcode must be consistent with {@code equals()}.
   *
   * @return The hash code for this object
   */
  @Override
  public abstract int hashCode();

  @Override
  public Object clone() {
    return copy();
  }

  /**
   * Creates a shallow copy of this PathNode.
   *
   * @return a new copy of this PathNode
   */
  public final PathNode copy() {

    try {
      // PathNode implements Cloneable, so this catch cannot trigger. The copy shares children,
      // classInfo and slot index with the original, so a shared-mode copy adds into the same
      // slots.
      return (PathNode) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Creates a new copy of this PathNode, where all the nodes above it until the GCRootPath
   * node are also copies. For the copy of this node, the shallowSize and refCount are overwritten
   * with the provided new values. The GCRootPath of the copied chain is replaced by the
   * provided newRoot.
   *
   * @param newRoot the new root PathNode for this copy to be added to
   * @param slotIndex the slotIndex of the new PathNode
   * @param shallowSize the shallow size of the new PathNode
   * @return a new copy of this PathNode, rooted from the newRoot and with the requested slotIndex
   */
  public final PathNode rebaseToRoot(GCRootPath newRoot, int slotIndex, long shallowSize) {
    // A root is replaced, not copied.
    if (this instanceof GCRootPath) {
      return newRoot;
    } else {
      final PathNode result = this.copy();

      // With shallowSize >= 0, the copy switches to local mode and slotIndex is read as its
      // reference count.
      result.slotIndex = slotIndex;
      result.shallowSize = shallowSize;

      {
        PathNode current = result;

        while (true) {

          // The loop needs the chain to reach a GCRootPath; stopping just below it lets the root
          // itself be swapped.
          if (current.parent instanceof GCRootPath) {
            break;
          }

          // Ancestors are copied so that the original chain keeps its parent links; each copy
          // still shares slots, children and cached pathId with its original.
          current.parent = current.parent.copy();
          current = current.parent;
        }

        current.parent = newRoot;
      }

      return result;
    }
  }

  /**
   * Creates a copy of this PathNode whose parent is set to the provided newParent.
   *
   * @param newParent the new parent of this copy
   * @return a new copy of this PathNode, with the requested parent PathNode
   */
  public final PathNode withParent(PathNode newParent) {

    // Only the parent changes; children, sizes and slots stay shared with the original.
    final PathNode result = this.copy();
    result.parent = newParent;
    return result;
  }

  /**
   * Adds the sizes and reference counts of another path to this path, node by node up to the root.
   */
  public final void mergeFrom(PathNode other) {

    PathNode current = this;
    PathNode currentOther = other;

    // Walks both chains in step, so other needs at least as many ancestors as this node.
    while (current != null) {

      if (current.shallowSize >= 0L) {
        current.shallowSize += currentOther.getShallowSize();
        // Local mode: other's totals, whether local or summed from slots, are added.
        current.slotIndex += currentOther.getRefCount();
      } else if (currentOther.shallowSize >= 0L) {
        // Shared into local: the totals are read first, then the node switches to local mode and
        // no longer uses its per-slot split.
        final long tempSize = current.getShallowSize();
        final int tempCount = current.getRefCount();

        current.shallowSize = tempSize + currentOther.shallowSize;
        current.slotIndex = tempCount + currentOther.slotIndex;
      } else {
        final LongArrayList newsizes = current.classInfo.pathSlots.sizes;

        final IntArrayList newrefs = current.classInfo.pathSlots.counts;
        // Both bases index current's ClassInfo arrays, so other must use the same ClassInfo slot
        // arrays.
        final int newbase = -current.slotIndex;
        final int oldbase = -currentOther.slotIndex;
        final int size = current.classInfo.pathSlots.lastSlot + 1;

        for (int index = 0; index < size; ++index) {
          newsizes.set(newbase + index, newsizes.getLong(newbase + index) + newsizes.getLong(oldbase + index));
          newrefs.set(newbase + index, newrefs.getInt(newbase + index) + newrefs.getInt(oldbase + index));
        }
      }

      current = current.parent;
      currentOther = currentOther.parent;
    }
  }

  /**
   * Return a child if it exists for these characteristics.
   * @param classInfo the class info of the child
   * @param fieldIndex the index of the followed field
   * @return a child if it exists for these characteristics or null
   */
  private FieldPath findFieldChild(ClassInfo classInfo, int fieldIndex) {
    final PathNode[] nodes = getChildren();
    for (int i = 0; i < nodes.length; ++i) {
      // Stopping at the first null relies on addChild filling children from the front.
      if (nodes[i] == null) {
        break;
      }
      if (nodes[i] instanceof FieldPath) {
        final FieldPath node = (FieldPath) nodes[i];
        if (node.classInfo.name.equals(classInfo.name)
            && node.fieldIndex == fieldIndex) {
          return node;
        }
      }
    }

    return null;
  }

  /**
   * Finds a child of exactly the given PathNode type with a matching class name.
   *
   * @param pathNodeType the exact type of the child
   * @param classInfo to match className for.
   * @return null or a child node of correct type with matching className
   */
  private PathNode findChildOfClass(Class<?> pathNodeType, ClassInfo classInfo) {
    final PathNode[] nodes = getChildren();
    for (int i = 0; i < nodes.length; ++i) {
      if (nodes[i] == null) {
        break;
      }
      // Exact class match, so a subclass of the requested type is not found here.
      if (nodes[i].getClass() == pathNodeType) {
        final PathNode node = nodes[i];
        if (node.classInfo.name.equals(classInfo.name)) {
          return node;
        }
      }
    }

    return null;
  }

  private MapEntriesPath findMapChild(ClassInfo classInfo, boolean keysOnly) {
    final PathNode[] nodes = getChildren();
    for (int i = 0; i < nodes.length; ++i) {
      if (nodes[i] == null) {
        break;
      }
      if (nodes[i] instanceof MapEntriesPath) {
        final MapEntriesPath node = (MapEntriesPath) nodes[i];
        if (node.classInfo.name.equals(classInfo.name)
            && node.keysOnly == keysOnly) {
          return node;
        }
      }
    }

    return null;
  }

  /**
   * Appends the given child to the children of this node.
   *
   * @return the added child
   */
  protected final synchronized PathNode addChild(PathNode child) {

    // Starts with two slots and grows 2, 3, 4, 6, 9 as it fills.
    if (this.children == null) {
      this.children = new PathNode[2];
    }

    final int length = this.children.length;
    // A filled last slot means the array is full, since children always form a prefix.
    if (this.children[length - 1] != null) {
      // extend the array by factor 1.5
      final PathNode[] oldChildren = this.children;
      this.children = new PathNode[length * 3 / 2];
      System.arraycopy(oldChildren, 0, this.children, 0, length);
      this.children[length] = child; // first free slot of the grown array
    } else {
      // there is space, find next available slot
      int nextIndex = length - 1;
      // Scans back from the end to the last filled slot; the child goes just after it.
      while (nextIndex >= 0 && this.children[nextIndex] == null) {
        --nextIndex;
      }
      this.children[nextIndex + 1] = child;
    }

    return child;
  }

  /**
   * Adds a size and one reference to the given slot of the node in the shared slot arrays of its ClassInfo.
   *
   * @param node the node to accumulate in
   * @param slotIndex the slot number (starting at 1)
   * @param size the size to add to the accumulated size
   */
  private static void accumulate(PathNode node, int slotIndex, long size) {

    final LongArrayList sizes = node.classInfo.pathSlots.sizes;
    final IntArrayList references = node.classInfo.pathSlots.counts;
    // Example: slotIndex -6 and slot 1 use index 6.
    final int indx = -node.slotIndex + slotIndex - 1;
    // The count update also runs under the sizes lock, which every reader of counts takes.
    synchronized (sizes) {
      sizes.set(indx, sizes.getLong(indx) + size);
      references.set(indx, references.getInt(indx) + 1);
    }
  }
}
