package com.beltarex.collect;

import java.util.Random;

public final class Sampler {

  /** Number of leading items that are always sampled. */
  private static final int THRESHOLD = 20;

  private static float [] randomTable = new float[10007];
  
  static {
    // The fixed seed makes the table, and so every sampling decision, the same on each run.
    Random random =  new Random(29);
    for (int i = 0; i < 10007; ++i) {
      randomTable[i] = random.nextFloat();
    }
  }

  /**
   * Decides on whether the current item should be sampled or ignored based on the current index.
   *
   * @param i The current index of the item to be sampled.
   * @return Whether or not the item passed sampling.
   */
  public static boolean shouldSample(long i) {

    return sampleWithin(i, THRESHOLD);
  }

  public static boolean sampleWithin(long i, int threshold) {
    boolean result;
    // Example with threshold 20: index 19 is always kept, and index 199 is kept with probability
    // 20/200.
    if (i < threshold) {
      result = true;
    } else {
      // check if we should take a random sample
      result = randomTable[(int) (i  % 10007L)] < (double) threshold / (i + 1);
    }

    return result;
  }
}
