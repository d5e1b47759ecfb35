/*
 * Derives JVM settings from a space-separated argument string: the -X flags, garbage collector,
 * heap and direct-memory limits, and the G1 region size. When a flag is missing, the collector and
 * region size are inferred from the Java version or heap size and marked with a lower Confidence.
 * Memory flags that are absent or unparsable yield -1. Arguments are scanned from last to first,
 * so the last occurrence of a flag wins.
 */
package com.beltarex.analysis;

import com.beltarex.license.ReportNode;
import java.util.ArrayList;
import java.util.List;

public final class JvmInfo {
    public final String jvmArguments;
    public final String xFlags;
    public final GcType gcType;
    private Confidence gcConfidence;
    public final long initialHeapSize;
    public final long maxHeapSize;
    public final boolean oomThrown;
    public final long maxDirectMemory;
    public final int regionSize;
    public final Confidence regionConfidence;
    public final int javaVersion;
    private final String[] jvmArgTokens;

    public JvmInfo(final String jvmArguments, final long totalMemory, final int javaVersion, final boolean oomThrown) {
        this.javaVersion = javaVersion;
        this.jvmArguments = jvmArguments != null ? jvmArguments : "";
        // Null arguments keep tokens null, which later selects the GUESSED collector and -1 for
        // every memory flag.
        this.jvmArgTokens = jvmArguments != null ? jvmArguments.split(" ") : null;
        ArrayList flagList;
        if (this.jvmArgTokens == null) {
            flagList = null;
        } else {
            final List xFlags = new ArrayList();
            // "-XX" options also start with "-X", so "-Xmx2g -XX:+UseG1GC -Dk=v" gives xFlags
            // "-Xmx2g -XX:+UseG1GC".
            for (final String arg : this.jvmArgTokens) {
                if (arg.startsWith("-X")) {
                    xFlags.add(arg);
                }
            }
            flagList = (ArrayList) xFlags;
        }
        this.xFlags = flagList != null ? String.join(" ", flagList) : "";
        this.oomThrown = oomThrown;
        final ReportNode nodeOfGcTypeAndConfidence;
        if (this.jvmArgTokens != null) {
            final String[] tokens = this.jvmArgTokens;
            GcType gc = null;
            // Scanning stops at the first match from the end, so "-XX:+UseSerialGC -XX:+UseG1GC"
            // selects G1.
            for (int i = tokens.length - 1; i >= 0 && gc == null; --i) {
                switch (tokens[i]) {
                    case "-XX:+UseSerialGC":
                        gc = GcType.SERIAL;
                        break;
                    case "-XX:+UseParallelGC":
                        gc = GcType.PARALLEL;
                        break;
                    case "-XX:+UseConcMarkSweepGC":
                        gc = GcType.CMS;
                        break;
                    case "-XX:+UseZGC":
                        gc = GcType.ZGC;
                        break;
                    case "-XX:+UseG1GC":
                        gc = GcType.G1;
                        break;
                    case "-XX:+UseShenandoahGC":
                        gc = GcType.SGC;
                        break;
                    default:
                        break;
                }
            }
            Confidence confidence;
            if (gc != null) {
                confidence = Confidence.EXACT;
            } else {
                confidence = Confidence.DEDUCED;
                // With arguments present but no collector flag, Parallel is assumed before Java 9
                // and G1 from Java 9 on.
                gc = (javaVersion < 9) ? GcType.PARALLEL : GcType.G1;
            }
            nodeOfGcTypeAndConfidence = new ReportNode(gc, confidence);
        } else {
            nodeOfGcTypeAndConfidence = new ReportNode(
              (javaVersion < 9) ? GcType.PARALLEL : GcType.G1,
              Confidence.GUESSED
            );
        }
        this.gcType = (GcType) nodeOfGcTypeAndConfidence.first;
        this.gcConfidence = (Confidence) nodeOfGcTypeAndConfidence.second;
        this.initialHeapSize = parseMemoryFlag("-Xms", this.jvmArgTokens);
        this.maxHeapSize = parseMemoryFlag("-Xmx", this.jvmArgTokens);
        this.maxDirectMemory = parseMemoryFlag("-XX:MaxDirectMemorySize=", this.jvmArgTokens);
        Confidence confidence = Confidence.EXACT;
        int regionSize = (int) parseMemoryFlag("-XX:G1HeapRegionSize=", this.jvmArgTokens);
        // Region size is inferred in MB, then converted to bytes. It uses -Xmx when present;
        // otherwise it uses the dump's total bytes, or 1.5 times that when no OOM was seen (400 MB
        // gives 600 MB).
        if (regionSize == -1) {
            long heapSize = this.maxHeapSize;
            if (heapSize >= 0L) {
                confidence = Confidence.DEDUCED;
            } else {
                heapSize = this.oomThrown ? totalMemory : totalMemory * 3L / 2L;
                confidence = Confidence.GUESSED;
            }
            regionSize = regionSizeFor(heapSize, javaVersion);
            // Without -Xmx, a computed 1 MB region is raised to 2 MB.
            if (this.maxHeapSize == -1L && regionSize == 1) {
                regionSize = 2;
            }
            regionSize = regionSize * 1048576;
        }
        this.regionSize = regionSize;
        this.regionConfidence = confidence;
    }


    /**
     * True only for an EXACT or DEDUCED collector that is Serial, Parallel, CMS or ZGC; G1 and
     * Shenandoah never qualify.
     */
    public final boolean isGcConfident() {
        return (this.gcConfidence == Confidence.EXACT || this.gcConfidence == Confidence.DEDUCED) && (this.gcType == GcType.SERIAL || this.gcType == GcType.PARALLEL || this.gcType == GcType.CMS || this.gcType == GcType.ZGC);
    }

    /**
     * Describes only Shenandoah and G1, qualifying G1 by its confidence; any other collector
     * yields null.
     */
    public final String gcDescription() {
        if (this.gcType == GcType.SGC) {
            return "uses Shenandoah Garbage Collector";
        } else if (this.gcType == GcType.G1) {
            final String description = "uses G1 Garbage Collector";
            if (this.gcConfidence == Confidence.DEDUCED) {
                return "most likely " + description;
            } else if (this.gcConfidence == Confidence.GUESSED) {
                return "quite possibly " + description;
            } else {
                return description;
            }
        } else {
            return null;
        }
    }

    /**
     * Takes the last argument starting with prefix: "-Xmx2g" strips 'g' and returns 2 × 1073741824
     * = 2147483648.
     */
    private static long parseMemoryFlag(final String prefix, final String[] args) {
        if (args == null) {
            return -1;
        } else {
            for (int i = args.length - 1; i >= 0; --i) {
                final String arg;
                if ((arg = args[i]).startsWith(prefix)) {
                    long multiplier = 1L;
                    int suffixLen = arg.length();
                    char suffix;
                    // Any trailing non-digit is dropped; letters other than K, M and G keep a
                    // multiplier of 1.
                    if (!Character.isDigit(suffix = arg.charAt(suffixLen - 1))) {
                        --suffixLen;
                        switch (suffix) {
                            case 'G':
                            case 'g': {
                                multiplier = 1073741824L;
                                break;
                            }
                            case 'K':
                            case 'k': {
                                multiplier = 1024L;
                                break;
                            }
                            case 'M':
                            case 'm': {
                                multiplier = 1048576L;
                                break;
                            }
                            default:
                                break;
                        }
                    }

                    try {
                        return Long.parseLong(arg.substring(prefix.length(), suffixLen)) * multiplier;
                    } catch (final NumberFormatException e) {
                        return -1L;
                    }
                }
            }

            return -1L;
        }
    }

    /**
     * Returns MB: heap MB divided by 2048 before Java 15 or 1024 after, rounded down to a power of
     * two, clamped to 1..32; 4096 MB gives 2 on Java 11 and 4 on Java 17.
     */
    public static int regionSizeFor(final long heapSize, final int javaVersion) {
        int v;
        v = (int) (heapSize / 1048576L);
        int result;
        if ((v = (int) Long.highestOneBit(v / (javaVersion < 15 ? 2048 : 1024))) <= 0) {
            result = 1;
        } else {
            v = Math.min(v, 32);
            result = v;
        }
        return result;

    }
}
