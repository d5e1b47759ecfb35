package com.beltarex;

import com.sun.management.HotSpotDiagnosticMXBean;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Optional;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Known objects held in static fields, and the heap dump of the test JVM that holds them, written once per
 * test JVM. Unreachable objects stay in the dump (live = false).
 */
public final class HeapFixture {
    public static final class Item {
        final int number;

        Item(int number) {
            this.number = number;
        }
    }

    public static final int ITEM_COUNT = 50;
    public static final Item[] ITEMS = new Item[ITEM_COUNT];
    public static final String[] STRINGS = new String[1000]; // equal but distinct
    public static final String TEXT = "BeltaRex fixture text";
    public static final HashMap<String, Integer> MAP = new HashMap<>();
    public static final int[] INTS = new int[100];
    public static final ArrayList<String> LIST = new ArrayList<>();
    public static final LinkedList<String> LINKED_LIST = new LinkedList<>();
    public static final ConcurrentHashMap<String, Integer> CONCURRENT_MAP = new ConcurrentHashMap<>();
    public static final TreeMap<String, Integer> TREE_MAP = new TreeMap<>();
    public static final HashSet<String> SET = new HashSet<>();
    public static final WeakHashMap<String, Integer> WEAK_MAP = new WeakHashMap<>();
    public static final ArrayList<String> EMPTY_LIST = new ArrayList<>();
    public static final ArrayList<String> ONE_LIST = new ArrayList<>();
    public static final String[] MORE_STRINGS = new String[21]; // copies of the STRINGS value
    public static final Integer BOXED = Integer.valueOf(123456);
    public static final Date DATE = new Date(1234567890123L);
    public static final Optional<Class<?>> TYPE = Optional.of(Thread.class);
    public static final BigInteger BIG = new BigInteger("-123456789012345678901234567890");
    public static String dumpThreadName;
    private static File dumpFile;

    static {
        for (int i = 0; i < ITEM_COUNT; i++) {
            ITEMS[i] = new Item(i);
        }
        for (int i = 0; i < STRINGS.length; i++) {
            STRINGS[i] = new String("duplicated fixture string");
        }
        MAP.put("one", 1);
        MAP.put("two", 2);
        MAP.put("three", 3);
        for (int i = 0; i < INTS.length; i++) {
            INTS[i] = i * 7;
        }
        for (String s : new String[] {"red", "green", "blue", "cyan"}) {
            LIST.add(s);
            LINKED_LIST.add(s);
            CONCURRENT_MAP.put(s, s.length());
            TREE_MAP.put(s, s.length());
            SET.add(s);
            WEAK_MAP.put(s, s.length());
        }
        ONE_LIST.add("only");
        for (int i = 0; i < MORE_STRINGS.length; i++) {
            MORE_STRINGS[i] = new String("duplicated fixture string");
        }
    }

    private HeapFixture() {
    }

    public static synchronized File dump() {
        if (dumpFile == null) {
            try {
                File dir = Files.createTempDirectory("beltarex-test").toFile();
                dir.deleteOnExit();
                File file = new File(dir, "fixture.hprof");
                file.deleteOnExit();
                dumpThreadName = Thread.currentThread().getName();
                ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(file.getPath(), false);
                dumpFile = file;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return dumpFile;
    }
}
