package com.beltarex.collect;

import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapSnapshot;
import com.beltarex.license.MarkupFormatter;

/**
 * This path corresponds to all keys, or values of a map, depending on how it was constructed.
 */
public final class MapEntriesPath extends PathNode {

  /** True if this path corresponds to keys, false if it corresponds to values. */
  public final boolean keysOnly;

  protected MapEntriesPath(ClassInfo classInfo, PathNode parent, boolean keysOnly) {
    super(classInfo, parent);
    this.keysOnly = keysOnly;
  }

  /** @return a human readable summary of the object path */
  @Override
  public final String describe(HeapSnapshot heap, MarkupFormatter fmt) {
    // The full form names the map class and the side, e.g. {HashMap}.keys.
    return fmt.classRef("{" + this.classInfo.displayName + "}")
        + fmt.fieldRef(".".concat(this.keysOnly ? "keys" : "values"));
  }

  @Override
  protected final String describeNested(HeapSnapshot heap, MarkupFormatter fmt) {
    return fmt.fieldRef("{" + (this.keysOnly ? "keys" : "values") + "}");
  }

  @Override
  public final boolean equals(Object o) {
    if (!(o instanceof MapEntriesPath)) {
      return false;
    }
    final MapEntriesPath mapPath = (MapEntriesPath) o;
    // Keys and values of the same map class are separate nodes.
    return (this.classInfo.name.equals(mapPath.classInfo.name)) && (this.keysOnly == mapPath.keysOnly);
  }

  @Override
  public final int hashCode() {
    // Seeds 100003 and 100004 keep keys and values apart from each other and from the list seed
    // 100001.
    return Murmur3.combine(
        (this.keysOnly
            ? (100002 + 1)
            : (100002 + 2)),
        this.classInfo.name.hashCode());
  }

  @Override
  public final Object clone() {

    return super.copy();
  }

}
