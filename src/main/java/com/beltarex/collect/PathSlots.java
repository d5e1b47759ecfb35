package com.beltarex.collect;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;

/**
 * Shared size and count slots of the path nodes of one class, one slot per generation.
 */
public final class PathSlots {
  public final LongArrayList sizes = new LongArrayList();
  public final IntArrayList counts = new IntArrayList();
  public int lastSlot;
  /**
   * Starts at 1 to match the reserved slot 0.
   */
  public int nextIndex = 1;

  public PathSlots() {
    // slot 0 is never handed out: a slot index of 0 means local mode
    sizes.add(0L);
    counts.add(0);
  }
}
