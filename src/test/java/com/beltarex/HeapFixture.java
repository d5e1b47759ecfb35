/*
 * Builds a fixed heap for the tests. The static initializer fills static fields with equal
 * strings, objects and arrays, collections of several kinds, a deep chain, parked threads, direct
 * buffers and library objects made by reflection. dump writes a heap dump of this JVM once and
 * caches its file, and staticRoot finds the static root of a named field in a snapshot read from
 * that dump. Tests rely on the counts and sizes set here, so changing a constant changes what they
 * see.
 */
package com.beltarex;

import com.beltarex.heap.HeapSnapshot;
import com.beltarex.heap.model.StaticFieldReference;
import com.sun.management.HotSpotDiagnosticMXBean;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.ref.WeakReference;
import java.lang.management.ManagementFactory;
import java.lang.ref.Reference;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.locks.LockSupport;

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

    /**
     * Each Item is also the target of WEAK_REFS and OPTIONALS, which cycle through all 50.
     */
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
    public static final class Point {
        final int x;
        final int y;

        Point(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    public static final class Link {
        Link next;
    }

    public static final Point[] POINTS = new Point[5000]; // equal objects
    public static final char[][] CHAR_COPIES = new char[50][];
    public static final int[][] INT_COPIES = new int[50][];
    public static final HashMap<?, ?>[] EMPTY_MAPS = new HashMap<?, ?>[50];
    public static final ArrayList<?>[] ONE_LISTS = new ArrayList<?>[50];
    /**
     * Of the 5000 slots, only index 7 is set.
     */
    public static final Object[] MOSTLY_NULL = new Object[5000];
    public static final int[][] TRAILING_ZEROES = new int[20][];
    public static final Integer[] BOXED_NUMBERS = new Integer[2000];
    public static final ByteBuffer DIRECT = ByteBuffer.allocateDirect(123456);
    public static final WeakHashMap<String, Object[]> SELF_WEAK_MAP = new WeakHashMap<>();
    public static final Link CHAIN = new Link();
    public static final String[] MORE_STRINGS = new String[21]; // copies of the STRINGS value
    public static final Integer BOXED = Integer.valueOf(123456);
    public static final Date DATE = new Date(1234567890123L);
    public static final Optional<Class<?>> TYPE = Optional.of(Thread.class);
    public static final BigInteger BIG = new BigInteger("-123456789012345678901234567890");
    // for the problem checks: the JDK and library classes they look for
    public static final String[] STACK_TRACES = new String[300];
    public static final WeakReference<?>[] WEAK_REFS = new WeakReference<?>[20000];
    public static final Optional<?>[] OPTIONALS = new Optional<?>[30000];
    public static final Thread[] RX_THREADS = new Thread[200];
    public static final Object[] NETTY_CHUNK = new Object[1];
    public static final Object[] JETTY_TRIES = new Object[12];
    public static final ArrayList<?>[] EMPTY_LISTS = new ArrayList<?>[5000];
    // the walk takes the last element first: the second buffer's cleaner leads to the JDK's Cleaner list,
    // whose referents include the first buffer, before the wrapper that holds it
    public static final Object[] LIVE_BUFFERS = {new Object[] {ByteBuffer.allocateDirect(200_000)}, ByteBuffer.allocateDirect(1000)};
    // a nested builder class under a static root that retains over 5% of the heap: a leak candidate
    public static final class CacheBuilder {
        /**
         * 384 << 10 longs is 393216 elements of 8 bytes, or 3 MiB of data.
         */
        final long[] entries = new long[384 << 10];
    }

    public static final CacheBuilder BUILDER = new CacheBuilder();
    /**
     * This field is not final because dump clears it just before dumping, which leaves the buffer
     * and the two int arrays of 1,100,000 elements unreachable.
     */
    private static Object[] unreachable = {ByteBuffer.allocateDirect(4 << 20), new int[1_100_000], new int[1_100_000]};
    /**
     * The name of the thread that called dump, set just before the dump is written.
     */
    public static String dumpThreadName;
    private static File dumpFile;
    public static final StringBuilder BUILDER_TEXT = new StringBuilder("BeltaRex fixture builder"); // spare capacity
    public static final ConcurrentSkipListMap<String, Integer> SKIP_MAP = new ConcurrentSkipListMap<>();

    static {
        for (int i = 0; i < ITEM_COUNT; i++) {
            ITEMS[i] = new Item(i);
        }
        for (int i = 0; i < STRINGS.length; i++) {
            // new String gives a distinct object for each slot, so there are 1000 equal strings.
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
        for (int i = 0; i < POINTS.length; i++) {
            // 5000 distinct Points, all with x 3 and y 4.
            POINTS[i] = new Point(3, 4);
        }
        for (int i = 0; i < CHAR_COPIES.length; i++) {
            CHAR_COPIES[i] = new char[1000];
            INT_COPIES[i] = new int[1000];
            // Every char array holds 1000 'c' and every int array 1000 times 77, so each group has
            // 50 equal arrays.
            Arrays.fill(CHAR_COPIES[i], 'c');
            Arrays.fill(INT_COPIES[i], 77);
            EMPTY_MAPS[i] = new HashMap<>();
            // Each list holds one value, and the value differs from list to list.
            ONE_LISTS[i] = new ArrayList<>(List.of(i));
        }
        MOSTLY_NULL[7] = TEXT;
        for (int i = 0; i < TRAILING_ZEROES.length; i++) {
            TRAILING_ZEROES[i] = new int[1000]; // 60 % trailing zeroes
            for (int j = 0; j < 400; j++) {
                // Only the first 400 of 1000 elements are set; the offset i * 1000 keeps the 20
                // arrays distinct.
                TRAILING_ZEROES[i][j] = 0x7fff0000 + i * 1000 + j;
            }
        }
        for (int i = 0; i < BOXED_NUMBERS.length; i++) {
            // Values from 1000 up lie outside the default Integer cache of -128 to 127, so
            // autoboxing makes 2000 separate objects.
            BOXED_NUMBERS[i] = 1000 + i;
        }
        for (int i = 0; i < 300; i++) {
            String key = new String("weak key " + i);
            // Each value array holds its own key, so every key stays strongly reachable from the
            // map's values.
            SELF_WEAK_MAP.put(key, new Object[] {key});
        }
        Link link = CHAIN;
        for (int i = 0; i < 1500; i++) {
            // Adds 1500 links after CHAIN, for a list 1501 objects deep.
            link = link.next = new Link();
        }
        for (int i = 0; i < MORE_STRINGS.length; i++) {
            MORE_STRINGS[i] = new String("duplicated fixture string");
        }
        for (int i = 0; i < STACK_TRACES.length; i++) {
            StringBuilder trace = new StringBuilder("java.lang.IllegalStateException: fixture failure " + i);
            for (int j = 0; j < 60; j++) {
                // Each trace has a header plus 60 frame lines with distinct numbers, so no two
                // traces are equal.
                trace.append("\n\tat com.example.fixture.Service.handle(Service.java:").append(i * 100 + j).append(')');
            }
            STACK_TRACES[i] = trace.toString();
        }
        for (int i = 0; i < WEAK_REFS.length; i++) {
            // i % ITEM_COUNT spreads 20000 weak references over 50 targets, 400 each.
            WEAK_REFS[i] = new WeakReference<>(ITEMS[i % ITEM_COUNT]);
        }
        for (int i = 0; i < OPTIONALS.length; i++) {
            OPTIONALS[i] = Optional.of(ITEMS[i % ITEM_COUNT]);
        }
        for (int i = 0; i < RX_THREADS.length; i++) {
            RX_THREADS[i] = new Thread(LockSupport::park, "RxCachedThreadScheduler-" + (i + 1));
            RX_THREADS[i].setDaemon(true);
            RX_THREADS[i].start();
        }
        for (Thread thread : RX_THREADS) {
            // Waits until each thread is parked, so the dump sees all 200 in the same state.
            while (thread.getState() != Thread.State.WAITING) {
                Thread.yield(); // until parked: all with one stack
            }
        }
        ((int[]) unreachable[2])[0] = 1; // not a duplicate of the other
        for (int i = 0; i < EMPTY_LISTS.length; i++) {
            // A capacity of 10 allocates a backing array even though each list stays empty.
            EMPTY_LISTS[i] = new ArrayList<>(10);
        }
        try {
            // Jetty's HTTP header cache: a few keys in a big trie
            java.lang.reflect.Constructor<?> trie = Class.forName("org.eclipse.jetty.util.ArrayTernaryTrie")
                .getDeclaredConstructor(boolean.class, int.class);
            trie.setAccessible(true);
            for (int i = 0; i < JETTY_TRIES.length; i++) {
                JETTY_TRIES[i] = trie.newInstance(false, 32767);
                for (String header : new String[] {"Host", "Accept", "X-Fixture-" + i}) { // no two alike
                    ((org.eclipse.jetty.util.Index.Mutable<Object>) JETTY_TRIES[i]).put(header, header);
                }
            }
            // Netty's 4M PoolChunk with 600K in use, made without its pool: the pool's static empty direct
            // buffer would be a root ahead of DIRECT that reaches every direct buffer through the JDK's Cleaner list
            java.lang.reflect.Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafe.setAccessible(true);
            // allocateInstance creates a PoolChunk without running any constructor; only the
            // memory field is set below.
            NETTY_CHUNK[0] = unsafe.getType().getMethod("allocateInstance", Class.class)
                .invoke(unsafe.get(null), Class.forName("io.netty.buffer.PoolChunk"));
            byte[] memory = new byte[4 << 20];
            // The first 600 KiB of the 4 MiB are set to 1 and the rest stay zero.
            Arrays.fill(memory, 0, 600 << 10, (byte) 1);
            java.lang.reflect.Field field = NETTY_CHUNK[0].getClass().getDeclaredField("memory");
            field.setAccessible(true);
            field.set(NETTY_CHUNK[0], memory);
            // DELETE_ON_CLOSE removes the temporary file when the channel closes.
            try (FileChannel channel = FileChannel.open(Files.createTempFile("beltarex-fixture", ".tmp"),
                    StandardOpenOption.WRITE, StandardOpenOption.DELETE_ON_CLOSE)) {
                channel.write(ByteBuffer.wrap(memory)); // a 4M temporary direct buffer, cached for this thread by NIO
            }
        } catch (ReflectiveOperationException | IOException e) {
            // Any reflective or IO failure aborts class initialization.
            throw new IllegalStateException(e);
        }
        // Gets the same four entries as TREE_MAP.
        SKIP_MAP.putAll(TREE_MAP);
    }

    private HeapFixture() {
    }

    /** The JAVA_STATIC root of one of this class's static fields in a snapshot of the dump. */
    public static com.beltarex.heap.Reference staticRoot(HeapSnapshot snapshot, String field) {
        // get throws NoSuchElementException when no such root exists.
        return Arrays.stream(snapshot.references).filter(r -> r instanceof StaticFieldReference
                && ((StaticFieldReference) r).className.equals(HeapFixture.class.getName())
                && ((StaticFieldReference) r).fieldName.equals(field)).findFirst().get();
    }

    public static synchronized File dump() {
        // Because the method is synchronized and the file is cached, only the first call writes a
        // dump and later calls return the same file.
        if (dumpFile == null) {
            try {
                File dir = Files.createTempDirectory("beltarex-test").toFile();
                // deleteOnExit deletes in reverse order of registration, so the file goes before
                // its directory.
                dir.deleteOnExit();
                File file = new File(dir, "fixture.hprof");
                file.deleteOnExit();
                dumpThreadName = Thread.currentThread().getName();
                HotSpotDiagnosticMXBean bean = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
                long[] local = new long[100000]; // held by this frame only: a Java local GC root
                unreachable = null; // garbage in the dump: nothing is allocated from here to the dump, so no GC takes it
                // Passing false as the live flag dumps all objects, reachable or not.
                bean.dumpHeap(file.getPath(), false);
                // reachabilityFence keeps local reachable until after the dump, so it is still a
                // local root of this frame when the dump is written.
                Reference.reachabilityFence(local);
                dumpFile = file;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return dumpFile;
    }
}
