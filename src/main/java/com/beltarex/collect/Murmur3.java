/*
 * Murmur3-style 32-bit hashes of byte arrays, char arrays and arrays of byte arrays. They share
 * the block mixing of mixK and mixH and a final avalanche step that folds in the length.
 */
package com.beltarex.collect;

public final class Murmur3 {

  public static int hashBytes(byte[] arr) {
    int h = 0;
    int end = arr.length - 3;
    int i = 0;
    // Takes 4 bytes per block, little-endian, while at least 4 remain, then mixes each leftover
    // byte as its own block; 6 bytes give one 4-byte block and two 1-byte blocks.
    while (i < end) {
      h = mixH(h,
          mixK((arr[i++] & 255) | (arr[i++] & 255) << 8 | (arr[i++] & 255) << 16 | (arr[i++] & 255) << 24));
    }
    while (i < arr.length) {
      h = mixH(h, mixK(arr[i++]));
    }
    return fmix(h, arr.length);
  }

  public static int hashChars(char[] arr) {
    int h = 0;
    for (int i = 1; i < arr.length; i += 2) {
      // Packs each pair of chars into one int with the first char in the low 16 bits; the length
      // passed to fmix is in bytes.
      h = combine(arr[i - 1] | arr[i] << 16, h);
    }
    if ((arr.length & 1) == 1) {
      h ^= mixK(arr[arr.length - 1]);
    }
    return fmix(h, arr.length << 1);
  }

  public static int hashNested(byte[][] data) {
    if (data.length == 1) {
      return hashBytes(data[0]);
    }
    // Chains the per-array hashes with combine and applies no final fmix.
    int hc = 0;
    for (int i = 0; i < data.length; i++) {
      hc = combine(hashBytes(data[i]), hc);
    }
    return hc;
  }

  // Used by hashChars/hashNested
  public static int combine(int hash, int hash2) {
    // The first argument is the new value and the second is the running hash.
    return mixH(hash2, mixK(hash));
  }

  private static int mixK(int k) {
    return Integer.rotateLeft(k * 0xcc9e2d51, 15) * 0x1b873593;
  }

  private static int mixH(int h, int k) {
    return Integer.rotateLeft(h ^ k, 13) * 5 - 0x19ab949c;
  }

  private static int fmix(int h, int len) {
    h ^= len;
    // Finalization mix - force all bits of a hash block to avalanche
    h ^= (h >>> 16);
    h *= 0x85ebca6b;
    h ^= (h >>> 13);
    h *= 0xc2b2ae35;
    h ^= (h >>> 16);
    return h;
  }
}
