package com.beltarex.license;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** Helpers for the environment the client runs in: output file, debug log, CPUs, class origin. */
public final class ClientIdentity {

    /** An empty array means: show all class names. */
    public static final boolean[] NO_FLAGS = new boolean[0];

    private static boolean debug;

    private ClientIdentity() {
    }

    /**
     * Autoflush is off, so output shows only after a flush or close.
     */
    public static PrintStream openOutput(String file) {
        try {
            return new PrintStream(new FileOutputStream(file), false, StandardCharsets.UTF_8);
        } catch (FileNotFoundException e) {
            System.err.println("Cannot open report file " + file + ": " + e.getMessage());
            // Exits the JVM when the file can't be opened; the null return is never reached.
            System.exit(-1);
            return null;
        }
    }

    /** Bytes rounded up to whole gigabytes. */
    public static int toGigabytes(long bytes) {
        // Rounds up: 1 byte and exactly 2^30 bytes both give 1, and 2^30 + 1 gives 2.
        return (int) ((bytes + (1L << 30) - 1) >> 30);
    }

    public static void setDebug(boolean on) {
        debug = on;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void log(String message) {
        if (debug) {
            System.err.println(message);
        }
    }

    /** Percent-encodes all but [A-Za-z0-9@._-], so the email stays readable in the request. */
    public static String encodeEmail(String email) {
        StringBuilder sb = new StringBuilder(email.length() + 8);
        // Works on the UTF-8 bytes, so a non-ASCII character becomes several escapes, e.g. "é"
        // gives "%C3%A9".
        for (byte b : email.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "@._-".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append('%').append(String.format("%02X", b & 0xff));
            }
        }
        return sb.toString();
    }

    /** "1.8.0_292" gives 8, "11.0.2" gives 11, "21-ea" gives 21; 0 when there is no number. */
    public static int parseFeatureVersion(String version) {
        // An empty or non-numeric first part throws NumberFormatException and gives 0.
        String[] parts = version.split("[._+-]");
        try {
            int first = Integer.parseInt(parts[0]);
            // The old "1.x" form carries the feature number in its second part.
            return first == 1 && parts.length > 1 ? Integer.parseInt(parts[1]) : first;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int cpuCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /** All CPUs when the file cache holds the whole dump, else as many as the cached share of it allows. */
    public static int suggestThreads(int cpus, long bytes, long memory) {
        // E.g. 8 CPUs, a 10 GB dump and 4 GB of cache give 3; the result is never below 1.
        return bytes <= memory ? cpus : Math.max(1, (int) (cpus * memory / bytes));
    }

    public static RuntimeException failure() {
        return new LicenseException("No valid license: the analysis cannot run.");
    }

    /** False for the JDK's own classes, true for application and library classes. */
    public static boolean isUserClass(String className) {
        // Array class names start with '[' and count as the JDK's own.
        return !(className.startsWith("java.") || className.startsWith("javax.") || className.startsWith("jdk.")
                || className.startsWith("sun.") || className.startsWith("com.sun.") || className.startsWith("["));
    }
}
