/*
 * Root node on a synthetic reference that finds its children through a long-keyed map of 1-based
 * child positions instead of PathNode's linear scan. Each getter packs the class index into the
 * high 32 bits and a field index or kind tag into the low bits; getOrCreate then returns the
 * mapped child or builds and appends a new one.
 */
package com.beltarex.collect;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapSnapshot;
import com.beltarex.heap.model.SyntheticReference;

import java.util.function.Supplier;

/** A root path with a synthetic root that finds its children through a key index instead
 * of scanning the children array. */
public final class CachedRootPath extends SingleRootPath {

  private Long2IntOpenHashMap cache = new Long2IntOpenHashMap(100);
  private int nextId = 1;

  public CachedRootPath(HeapSnapshot heap) {
    super(new SyntheticReference(), heap);
  }

  @Override
  public final PathNode getFieldChild(ClassInfo classInfo, int fieldIndex) {
    long key = ((long) classInfo.index << 32) | fieldIndex;
    return getOrCreate(key, () -> new FieldPath(classInfo, this,  fieldIndex));
  }

  @Override
  public final PathNode getArrayChild(ClassInfo classInfo) {
    // The kind tags stay apart from field keys only while field indexes stay below 0x4000000; for
    // example, class index 3 gives the array key 0x0000000340000000.
    final long key = ((long) classInfo.index << 32)
        | 0x40000000L;

    return getOrCreate(key, () -> new ArrayElementsPath(classInfo, this));
  }

  @Override
  public final PathNode getListChild(ClassInfo classInfo) {
    final long key = ((long) classInfo.index << 32)
        | 0x20000000L;

    return getOrCreate(key, () -> new ListElementsPath(classInfo, this));
  }

  @Override
  public final PathNode getMapChild(ClassInfo classInfo, boolean keys) {
    final long key = ((long) classInfo.index << 32) | 
        (keys
          ? 268435456
          : 134217728);

    return getOrCreate(key, () -> new MapEntriesPath(classInfo, this, keys));
  }

  @Override
  public final PathNode getSelfChild(ClassInfo classInfo) {
    final long key = ((long) classInfo.index << 32)
        | 0x4000000L;

    return getOrCreate(key, () -> new SelfPath(classInfo, this));
  }

  // ids are 1-based positions in the children array
  private synchronized PathNode getOrCreate(long key, Supplier<PathNode> supplier) {

    // A missing key yields fastutil's default value 0, which is why ids start at 1.
    final int id = cache.get(key);
    if (id != 0) {
      return children[id - 1];
    }
    // The nth id matches slot n-1 because addChild fills slots in order and this method holds the
    // lock throughout.
    cache.put(key, nextId++);

    final PathNode child = supplier.get();
    return addChild(child);
  }
}
