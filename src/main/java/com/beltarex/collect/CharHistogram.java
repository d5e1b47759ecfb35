/*
 * Builds normalized histograms of element values from sampled heap arrays, along with an average
 * length and offset, and scores pairs of them out of 100. Both factories skip id 0, count each
 * value into a table and divide by the number counted, and the byte form also trims trailing zero
 * bytes. similarity compares the tables, lengthSimilarity compares the averages, and the static
 * helpers score array lengths without building a histogram.
 */
package com.beltarex.collect;

import com.beltarex.heap.HeapIndex;
import com.beltarex.heap.PrimitiveArrayRecord;
import com.beltarex.heap.StringReader;

public final class CharHistogram {
    
    private final double[] frequencies;       // maps char values to their frequencies as a fraction of
    // the total character count
    private final double averageLength;
    /**
     * Mean index just past the last nonzero byte. For char arrays it equals the mean length.
     */
    private final double averageOffset;
    
    public static CharHistogram fromByteArrays(int[] idArray, HeapIndex index) {
        double[] freq = new double[256];
        int nonNullTotalChars = 0;
        
        long off = 0, len = 0;
        int arrays = 0;
        
        for (int id : idArray) {
            if (id == 0) {
                continue;
            }
            // Only the first raw chunk of each record is measured. An empty or missing chunk skips
            // the id without counting it as an array.
            byte[][] chunks = ((PrimitiveArrayRecord) index.getRecord(id)).readRawChunks();
            byte[] data = chunks[0];     // only the first chunk is used
            if (data == null || data.length == 0) {
                continue;
            }
            len += data.length;
            arrays++;
            boolean onlyZeroesSoFar = true;
            // Scanning from the end drops trailing zero bytes. Once a nonzero byte appears, every
            // earlier byte, zeros included, is counted. For {65,0,66,0,0}, off grows by 3, three
            // values are counted and len grows by 5.
            for (int i = data.length - 1; i >= 0; i--) {
                byte b = data[i];
                if (b != 0 || !onlyZeroesSoFar) {
                    if (onlyZeroesSoFar) {
                        off += i + 1;
                    }
                    onlyZeroesSoFar = false;
                    freq[b & 0xFF]++;
                    nonNullTotalChars++;
                }
            }
        }
        
        for (int i = 0; i < freq.length; i++) {
            // Zero entries are skipped, so an input with no counted values keeps an all-zero table
            // instead of filling it with 0/0 NaNs.
            if (freq[i] != 0) {
                freq[i] /= nonNullTotalChars;
            }
        }
        
        return new CharHistogram(freq, (double) len / arrays, (double) off / arrays);
    }
    
    public static CharHistogram fromCharArrays(int[] idArray, StringReader stringReader) {
        ValueReader elementReader = stringReader::readCharsAt;
        double[] freq = new double[256];
        
        long totalChars = 0;
        int arrays = 0;
        
        for (int id : idArray) {
            if (id != 0) {
                char[] data = (char[]) elementReader.read(id);
                if (data == null) {
                    continue;
                }
                totalChars += data.length;
                arrays++;
                
                char maxChar = '\0';
                for (char c : data) {
                    if (c > maxChar) {
                        maxChar = c;
                    }
                }
                // The table grows to maxChar + 1 so every char of this array is a valid index, and
                // earlier counts are carried over.
                if (maxChar >= freq.length) {
                    double[] newArray = new double[maxChar + 1];
                    System.arraycopy(freq, 0, newArray, 0, freq.length);
                    freq = newArray;
                }
                
                for (char c : data) {
                    freq[c]++;
                }
            }
        }
        
        for (int i = 0; i < freq.length; i++) {
            if (freq[i] != 0) {
                freq[i] /= totalChars;
            }
        }
        
        // Char arrays get no trimming, so the offset equals the length.
        double avgLen = (double) totalChars / arrays;
        return new CharHistogram(freq, avgLen, avgLen);
    }
    
    public final int similarity(CharHistogram other) {
        double[] a = this.frequencies;
        double[] b = other.frequencies;
        
        double distance = 0;
        
        int length = Math.max(a.length, b.length);
        for (int i = 0; i < length; i++) {
            double valA = i < a.length ? a[i] : 0;
            double valB = i < b.length ? b[i] : 0;
            distance += Math.abs(valA - valB);
        }
        
        // Summed absolute differences of two normalized tables lie between 0 and 2, which maps to
        // 100 for identical tables and 0 for disjoint ones. For example, {x:0.5, y:0.5} against
        // {x:1} has distance 1 and scores 50.
        return (int) ((2 - distance) / 2 * 100);
    }
    
    public static int averageLength(int[] objectIds, HeapIndex index) {
        long total = 0;
        int realSize = 0;
        for (int objectId : objectIds) {
            if (objectId != 0) {
                total += index.getArrayLength(objectId);
                realSize++;
            }
        }
        return (int) (total / realSize);
    }
    
    public final int lengthSimilarity(CharHistogram other) {
        return (ratio(averageLength, other.averageLength) + ratio(averageOffset, other.averageOffset)) / 2;
    }
    
    public static int ratio(double a, double b) {
        // Smaller over larger as a percentage, so 30 and 40 give 75.
        return (int) (Math.min(a, b) / Math.max(a, b) * 100);
    }
    
    private CharHistogram(double[] frequencies, double averageLength, double averageOffset) {
        this.frequencies = frequencies;
        this.averageLength = averageLength;
        this.averageOffset = averageOffset;
    }
}
