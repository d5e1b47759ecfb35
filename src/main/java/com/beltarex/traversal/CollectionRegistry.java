/*
 * Builds, at construction, a table from class name to walker layout for the collection classes
 * present in one heap snapshot, then uses it to turn instances into walkable containers. Each
 * register method looks up the container class and its node or backing class, builds a layout
 * whose constructor reads field positions, and stores it through addHandler. A missing class means
 * that type is skipped; a missing field also skips it, with a warning on standard error. extract
 * matches only the exact class, while extractFromSuperclass also accepts an inherited layout.
 * Backed sets and maps pass this registry into their layouts.
 */
package com.beltarex.traversal;

import com.beltarex.analysis.ArrayHeapObject;
import com.beltarex.analysis.ContainerKind;
import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.FieldNotFoundException;
import com.beltarex.heap.HeapSnapshot;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;
import java.util.HashMap;

/**
 * Registry of known Java and Scala collection types.
 * Registers walker layouts for the supported collection types,
 * handling the branching logic for different Java versions.
 */
public final class CollectionRegistry {

    /**
     * Source of every class lookup; all registration happens in the constructor, and later calls
     * only read handlers.
     */
    private final HeapSnapshot snapshot;
    /**
     * Keyed by exact class name; putting a name a second time replaces the earlier layout, so the
     * last registration for a name wins.
     */
    private final HashMap<String, WalkerLayout> handlers = new HashMap<>();

    /**
     * Constructs the registry and registers all known collection type layouts.
     */
    public CollectionRegistry(HeapSnapshot snapshot) {
        this.snapshot = snapshot;

        // Pipe-separated strings list alternative names. For class names, findClass takes the
        // first one present, so one call covers several library layouts. Field name strings are
        // passed through as written to the layout constructors.
        registerArrayList("java.util.ArrayList", "size", "elementData|array", 10);
        registerArrayList("java.util.Vector", "elementCount", "elementData", 10);
        registerArrayList("java.util.Stack", "elementCount", "elementData", 10);

        // Each chained map names its node class alternatives and its link field; the key
        // alternatives key|referent and the value name are fixed inside registerChained for all of
        // them.
        registerChained("java.util.HashMap", "size", "table", 16,
                "java.util.HashMap$Entry|java.util.HashMap$Node|java.util.HashMap$HashMapEntry",
                "next");
        registerChained("java.util.Hashtable", "count|size", "table", 1,
                "java.util.Hashtable$Entry|java.util.Hashtable$HashtableEntry", "next");
        registerChained("java.lang.System$PropertiesWithNonOverrideableDefaults",
                "count|size", "table", 1,
                "java.util.Hashtable$Entry|java.util.Hashtable$HashtableEntry", "next");

        // A null next field name is passed for ThreadLocalMap entries, so no link field is named
        // for them.
        registerChained("java.lang.ThreadLocal$ThreadLocalMap",
                "size", "table", 16,
                "java.lang.ThreadLocal$ThreadLocalMap$Entry", null);

        registerLinkedHashMap();
        registerConcurrentHashMap();
        // Properties chooses between a Hashtable-like and a wrapper layout, depending on whether
        // its class has a map field.
        registerProperties();

        // Backed sets flag their backing map class through usedAsBacking and receive this registry
        // for delegation.
        registerBackedSet("java.util.HashSet", "map|backingMap", "java.util.HashMap");
        registerBackedSet("java.util.LinkedHashSet", "map|backingMap", "java.util.LinkedHashMap");

        // The terminator class name is null for LinkedList and LinkedBlockingDeque, while
        // ListBuffer below names Nil$.
        registerGenericChain("java.util.LinkedList", "size", "first|header|voidLink",
                "java.util.LinkedList$Node|java.util.LinkedList$Entry|java.util.LinkedList$Link", "item|element|data",
                "next", null);

        registerLinkedBlockingQueue();

        registerGenericChain("java.util.concurrent.LinkedBlockingDeque", "count", "first",
                "java.util.concurrent.LinkedBlockingDeque$Node", "item", "next", null);

        // TreeMap submaps are registered only when TreeMap itself was, since registerTreeMap
        // returns null otherwise; TreeSet below is registered regardless.
        if (registerTreeMap() != null) {
            registerBackedMap("java.util.TreeMap$AscendingSubMap", "m", "java.util.TreeMap");
            registerBackedMap("java.util.TreeMap$DescendingSubMap", "m", "java.util.TreeMap");
        }
        registerBackedSet("java.util.TreeSet", "m|backingMap", "java.util.TreeMap");

        registerWeakHashMap();
        registerConcurrentSkipListMap();
        registerIdentity("java.util.IdentityHashMap", "size", "table|elementData", 32);

        registerArrayList("scala.collection.mutable.ArrayBuffer",
                "size0|scala$collection$mutable$ResizableArray$$size1", "array", 16);
        registerChained("scala.collection.mutable.HashMap", "tableSize", "table", 16,
                "scala.collection.mutable.DefaultEntry", "next");

        // The ListMap layout, possibly null, is handed to the HashTrieMap layout, and the ListSet
        // layout goes to the set trie in the same way, so each pair must be registered in this
        // order.
        WalkerLayout listMapLayout = registerListMap();
        registerHashTrie(listMapLayout);

        WalkerLayout listSetLayout = registerListSet();
        registerHashSetTrie(listSetLayout);

        registerScalaList();
        registerGenericChain("scala.collection.mutable.ListBuffer", "len",
                "scala$collection$mutable$ListBuffer$$start|first",
                "scala.collection.immutable.$colon$colon",
                "scala$collection$immutable$$colon$colon$$hd|head",
                "tl|next",
                "scala.collection.immutable.Nil$");
        registerRegularImmutableMap();
    }

    /**
     * Extracts a walkable container from an instance if it matches a registered collection type.
     */
    public final Walkable extract(InstanceRecord inst, HeapValue[] values) {
        // Only the exact runtime class name is matched, so a subclass of a registered type yields
        // null here. The layout builds a new walker on each call from the instance and the
        // caller's field values.
        WalkerLayout ext = handlers.get(inst.getClassInfo().name);
        if (ext != null) {
            return ext.createWalker(inst, values);
        }
        return null;
    }

    /**
     * Extracts a walkable container by checking the superclass chain.
     */
    public final Walkable extractFromSuperclass(InstanceRecord inst, HeapValue[] values) {
        ClassInfo cls = inst.getClassInfo();
        WalkerLayout ext = handlers.get(cls.name);
        // Climbs superclasses until a layout is found or the chain ends at a null superclass, so
        // the nearest registered ancestor wins. For example, an instance of a class extending
        // java.util.HashMap gets the HashMap layout, still applied to the subclass instance and
        // its values.
        while (ext == null) {
            cls = cls.superClass;
            if (cls == null) {
                break;
            }
            ext = handlers.get(cls.name);
        }
        if (ext != null) {
            return ext.createWalker(inst, values);
        }
        return null;
    }

    /**
     * Builds a HashSetLayout for array-backed lists. Returns the stored layout, or null if the
     * class is absent or a field is missing; a missing field is also reported through warnProblem.
     */
    private WalkerLayout registerArrayList(String className, String sizeField, String elementsField, int defaultSize) {
        ClassInfo cls = this.snapshot.findClass(className);
        if (cls == null) {
            return null;
        }
        try {
            HashSetLayout ext = new HashSetLayout(cls, sizeField, elementsField, defaultSize);
            return addHandler(ext);
        } catch (FieldNotFoundException e) {
            warnProblem(className, e.getMessage());
            return null;
        }
    }

    /**
     * Registers a map built from a table of linked nodes. Both the container class and one of the
     * node classes must exist, otherwise the result is null.
     */
    private WalkerLayout registerChained(String className, String sizeField, String arrayField, int defaultArraySize, String nodeTypeName, String nextFieldName) {
        CollectionClassPair pair = findClassPair(className, nodeTypeName);
        if (pair == null) {
            return null;
        }
        try {
            HashMapLayout ext = new HashMapLayout(pair.collectionClass, sizeField, arrayField, defaultArraySize, pair.implClass, nextFieldName, "key|referent", "value");
            return addHandler(ext);
        } catch (FieldNotFoundException e) {
            warnProblem(className, e.getMessage());
            return null;
        }
    }

    /**
     * Needs only the container class, since no node class is looked up; a PairTableLayout reads
     * the named array field.
     */
    private WalkerLayout registerIdentity(String className, String sizeField, String arrayField, int defaultSize) {
        ClassInfo cls = this.snapshot.findClass(className);
        if (cls == null) {
            return null;
        }
        try {
            PairTableLayout ext = new PairTableLayout(cls, sizeField, arrayField, defaultSize);
            return addHandler(ext);
        } catch (FieldNotFoundException e) {
            warnProblem(className, e.getMessage());
            return null;
        }
    }

    /**
     * LinkedHashMap gets a MapSetLayout built from the map class and whichever of the three entry
     * class names is found first.
     */
    private WalkerLayout registerLinkedHashMap() {
        CollectionClassPair pair = findClassPair("java.util.LinkedHashMap", "java.util.LinkedHashMap$Entry|java.util.LinkedHashMap$LinkedHashMapEntry|java.util.LinkedHashMap$LinkedEntry");
        if (pair == null) {
            return null;
        }
        try {
            MapSetLayout ext = new MapSetLayout(pair.collectionClass, pair.implClass);
            return addHandler(ext);
        } catch (FieldNotFoundException e) {
            warnProblem("java.util.LinkedHashMap", e.getMessage());
            return null;
        }
    }

    private WalkerLayout registerProperties() {
        ClassInfo cls = this.snapshot.findClass("java.util.Properties");
        if (cls == null) {
            return null;
        }
        // Without a map field, Properties is laid out like a Hashtable. With one, it is registered
        // as a wrapper whose map field is backed by ConcurrentHashMap.
        int mapFieldIdx = cls.findFieldIndex("map").orElse(-1);
        try {
            if (mapFieldIdx == -1) {
                return registerChained("java.util.Properties", "count|size", "table", 1, "java.util.Hashtable$Entry|java.util.Hashtable$HashtableEntry", "next");
            }
            return registerBackedMap("java.util.Properties", "map", "java.util.concurrent.ConcurrentHashMap");
        } catch (FieldNotFoundException e) {
            warnProblem("java.util.Properties", e.getMessage());
            return null;
        }
    }

    private WalkerLayout registerConcurrentHashMap() {
        // The presence of ConcurrentHashMap$Node selects the node-based layout; otherwise the
        // segment-based layout is tried.
        ClassInfo nodeCls = this.snapshot.findClass("java.util.concurrent.ConcurrentHashMap$Node");
        if (nodeCls != null) {
            CollectionClassPair pair = findClassPair("java.util.concurrent.ConcurrentHashMap", "java.util.concurrent.ConcurrentHashMap$Node");
            if (pair == null) {
                return null;
            }
            // These helper classes may be absent. The extractor then keeps -1 for their field
            // indices instead of failing.
            ClassInfo forwardingCls = this.snapshot.findClass("java.util.concurrent.ConcurrentHashMap$ForwardingNode");
            ClassInfo treeNodeCls = this.snapshot.findClass("java.util.concurrent.ConcurrentHashMap$TreeNode");
            ClassInfo treeBinCls = this.snapshot.findClass("java.util.concurrent.ConcurrentHashMap$TreeBin");
            ClassInfo counterCellCls = this.snapshot.findClass("java.util.concurrent.ConcurrentHashMap$CounterCell");
            try {
                ConcurrentHashMapExtractor ext = new ConcurrentHashMapExtractor(pair.collectionClass, pair.implClass, forwardingCls, treeNodeCls, treeBinCls, counterCellCls);
                return addHandler(ext);
            } catch (FieldNotFoundException e) {
                warnProblem("java.util.concurrent.ConcurrentHashMap", e.getMessage());
                return null;
            }
        }

        // In the segment-based form, the map class is paired with its Segment class.
        CollectionClassPair pair = findClassPair("java.util.concurrent.ConcurrentHashMap", "java.util.concurrent.ConcurrentHashMap$Segment");
        if (pair == null) {
            return null;
        }
        ClassInfo entryCls = this.snapshot.findClass("java.util.concurrent.ConcurrentHashMap$HashEntry");
        // In this branch nodeCls is already null, so without a HashEntry class nothing is
        // registered.
        if (entryCls == null) {
            entryCls = nodeCls;
            if (entryCls == null) {
                return null;
            }
        }
        try {
            SegmentedHashMapExtractor ext = new SegmentedHashMapExtractor(pair.collectionClass, pair.implClass, entryCls);
            return addHandler(ext);
        } catch (FieldNotFoundException e) {
            warnProblem("java.util.concurrent.ConcurrentHashMap", e.getMessage());
            return null;
        }
    }

    private WalkerLayout registerLinkedBlockingQueue() {
        CollectionClassPair pair = findClassPair("java.util.concurrent.LinkedBlockingQueue", "java.util.concurrent.LinkedBlockingQueue$Node");
        if (pair == null) {
            return null;
        }
        // The AtomicInteger class must also be in the snapshot, or the queue is not registered.
        ClassInfo countCls = this.snapshot.findClass("java.util.concurrent.atomic.AtomicInteger");
        if (countCls == null) {
            return null;
        }
        try {
            ListLayout ext = new ListLayout(pair.collectionClass, pair.implClass, countCls);
            return addHandler(ext);
        } catch (FieldNotFoundException e) {
            warnProblem("java.util.concurrent.LinkedBlockingQueue", e.getMessage());
            return null;
        }
    }

    private WalkerLayout registerTreeMap() {
        CollectionClassPair pair = findClassPair("java.util.TreeMap", "java.util.TreeMap$Entry|java.util.TreeMap$TreeMapEntry|java.util.TreeMap$Node");
        if (pair == null) {
            return null;
        }
        try {
            TreeMapLayout ext = new TreeMapLayout(pair.collectionClass, pair.implClass);
            return addHandler(ext);
        } catch (FieldNotFoundException e) {
            warnProblem("java.util.TreeMap", e.getMessage());
            return null;
        }
    }

    private WalkerLayout registerWeakHashMap() {
        CollectionClassPair pair = findClassPair("java.util.WeakHashMap", "java.util.WeakHashMap$Entry");
        if (pair == null) {
            return null;
        }
        // A missing ReferenceQueue class is passed on as null rather than stopping registration.
        ClassInfo queueCls = this.snapshot.findClass("java.lang.ref.ReferenceQueue");
        try {
            ReferenceQueueLayout ext = new ReferenceQueueLayout(pair.collectionClass, pair.implClass, queueCls);
            return addHandler(ext);
        } catch (FieldNotFoundException e) {
            warnProblem("java.util.WeakHashMap", e.getMessage());
            return null;
        }
    }

    private WalkerLayout registerConcurrentSkipListMap() {
        CollectionClassPair pair = findClassPair("java.util.concurrent.ConcurrentSkipListMap", "java.util.concurrent.ConcurrentSkipListMap$Node");
        if (pair == null) {
            return null;
        }
        // Unlike the queue class for WeakHashMap, a missing Index class stops registration.
        ClassInfo indexCls = this.snapshot.findClass("java.util.concurrent.ConcurrentSkipListMap$Index");
        if (indexCls == null) {
            return null;
        }
        try {
            SkipListLayout ext = new SkipListLayout(pair.collectionClass, pair.implClass, indexCls);
            return addHandler(ext);
        } catch (WalkException | FieldNotFoundException e) {
            warnProblem("java.util.concurrent.ConcurrentSkipListMap", e.getMessage());
            return null;
        }
    }

    private WalkerLayout registerListMap() {
        // Here the node class is the registered container, and the empty-map object class is the
        // second class of the pair.
        CollectionClassPair pair = findClassPair("scala.collection.immutable.ListMap$Node", "scala.collection.immutable.ListMap$EmptyListMap$");
        if (pair == null) {
            return null;
        }
        try {
            OuterChainLayout ext = new OuterChainLayout(pair.collectionClass, pair.implClass);
            return addHandler(ext);
        } catch (FieldNotFoundException e) {
            warnProblem("scala.collection.immutable.ListMap$Node", e.getMessage());
            return null;
        }
    }

    private WalkerLayout registerHashTrie(WalkerLayout listMapLayout) {
        CollectionClassPair pair = findClassPair("scala.collection.immutable.HashMap$HashTrieMap", "scala.collection.immutable.HashMap$HashMap1");
        if (pair == null) {
            return null;
        }
        // The collision class may be null; it is passed on without a check.
        ClassInfo collisionCls = this.snapshot.findClass("scala.collection.immutable.HashMap$HashMapCollision1");
        try {
            HashTrieMapLayout ext = new HashTrieMapLayout(pair.collectionClass, pair.implClass, collisionCls, listMapLayout);
            return addHandler(ext);
        } catch (FieldNotFoundException e) {
            warnProblem("scala.collection.immutable.HashMap$HashTrieMap", e.getMessage());
            return null;
        }
    }

    private WalkerLayout registerListSet() {
        // Checking the empty class first means a snapshot without it is skipped silently, before
        // findClassPair could print its warning.
        ClassInfo emptyCls = this.snapshot.findClass("scala.collection.immutable.ListSet$EmptyListSet$");
        if (emptyCls == null) {
            return null;
        }
        CollectionClassPair pair = findClassPair("scala.collection.immutable.ListSet$Node", "scala.collection.immutable.ListSet$EmptyListSet$");
        if (pair == null) {
            return null;
        }
        try {
            // Each node keeps its value in head or elem and its link in $outer, and the empty
            // object class is passed as the second class.
            PairLayout ext = new PairLayout(pair.collectionClass, "head|elem", "$outer", pair.implClass);
            return addHandler(ext);
        } catch (FieldNotFoundException e) {
            warnProblem("scala.collection.immutable.ListSet$Node", e.getMessage());
            return null;
        }
    }

    private WalkerLayout registerHashSetTrie(WalkerLayout listSetLayout) {
        CollectionClassPair pair = findClassPair("scala.collection.immutable.HashSet$HashTrieSet", "scala.collection.immutable.HashSet$HashSet1");
        if (pair == null) {
            return null;
        }
        ClassInfo collisionCls = this.snapshot.findClass("scala.collection.immutable.HashSet$HashSetCollision1");
        try {
            HashTrieSetLayout ext = new HashTrieSetLayout(pair.collectionClass, pair.implClass, collisionCls, listSetLayout);
            return addHandler(ext);
        } catch (FieldNotFoundException e) {
            warnProblem("scala.collection.immutable.HashSet$HashTrieSet", e.getMessage());
            return null;
        }
    }

    private WalkerLayout registerScalaList() {
        CollectionClassPair pair = findClassPair("scala.collection.immutable.$colon$colon", "scala.collection.immutable.Nil$");
        if (pair == null) {
            return null;
        }
        try {
            // Cons cells store the element in hd or head and the tail in tl or next; Nil$ is
            // passed as the second class.
            PairLayout ext = new PairLayout(pair.collectionClass, "scala$collection$immutable$$colon$colon$$hd|head", "tl|next", pair.implClass);
            return addHandler(ext);
        } catch (FieldNotFoundException e) {
            warnProblem("scala.collection.immutable.$colon$colon", e.getMessage());
            return null;
        }
    }

    /**
     * Shared by linked lists and queues. The container's head field leads to nodes of the found
     * node class, and each node names a value field and a next field.
     */
    private WalkerLayout registerGenericChain(String containerName, String sizeField, String headField, String nodeTypeName, String valueField, String nextFieldName, String terminatorClassName) {
        CollectionClassPair pair = findClassPair(containerName, nodeTypeName);
        if (pair == null) {
            return null;
        }
        // Unlike the node class, the terminator class may be missing; its lookup result is passed
        // on as is.
        ClassInfo terminatorCls = this.snapshot.findClass(terminatorClassName);
        try {
            ChainLayout ext = new ChainLayout(pair.collectionClass, sizeField, headField, pair.implClass, valueField, nextFieldName, terminatorCls);
            return addHandler(ext);
        } catch (FieldNotFoundException e) {
            warnProblem(containerName, e.getMessage());
            return null;
        }
    }

    private WalkerLayout registerRegularImmutableMap() {
        ClassInfo collCls = this.snapshot.findClass("com.google.common.collect.RegularImmutableMap");
        if (collCls == null) {
            return null;
        }
        // Prefers the NonTerminalEntry class and falls back to TerminalEntry when only that class
        // exists.
        ClassInfo nodeCls = this.snapshot.findClass("com.google.common.collect.RegularImmutableMap$NonTerminalEntry");
        if (nodeCls == null) {
            nodeCls = this.snapshot.findClass("com.google.common.collect.RegularImmutableMap$TerminalEntry");
            if (nodeCls == null) {
                return null;
            }
        }
        try {
            MapLayout ext = new MapLayout(collCls, nodeCls);
            return addHandler(ext);
        } catch (FieldNotFoundException e) {
            warnProblem("com.google.common.collect.RegularImmutableMap", e.getMessage());
            return null;
        }
    }

    private WalkerLayout registerBackedSet(String className, String backingFieldNames, String backingClassName) {
        ClassInfo cls = this.snapshot.findClass(className);
        if (cls == null) {
            return null;
        }
        ClassInfo backingClass = this.snapshot.findClass(backingClassName);
        // The backing class is flagged only when the set class itself is present, because of the
        // early return above.
        if (backingClass != null) {
            backingClass.usedAsBacking = true;
        }
        try {
            // The layout receives this registry, which is still being filled at this point, rather
            // than a fixed backing layout.
            IndirectWalkerFactory ext = new IndirectWalkerFactory(cls, backingFieldNames, this);
            return addHandler(ext);
        } catch (FieldNotFoundException e) {
            warnProblem(className, e.getMessage());
            return null;
        }
    }

    private WalkerLayout registerBackedMap(String className, String backingFieldNames, String backingClassName) {
        ClassInfo cls = this.snapshot.findClass(className);
        // Unlike registerBackedSet, the backing class is flagged before the presence check, so it
        // is marked even when className is absent.
        ClassInfo backingClass = this.snapshot.findClass(backingClassName);
        if (backingClass != null) {
            backingClass.usedAsBacking = true;
        }
        if (cls == null) {
            return null;
        }
        try {
            ReferenceLayout ext = new ReferenceLayout(cls, backingFieldNames, this);
            return addHandler(ext);
        } catch (FieldNotFoundException e) {
            warnProblem(className, e.getMessage());
            return null;
        }
    }

    /**
     * Returns null quietly when the collection class is absent. When the collection class exists
     * but none of its implementation classes does, it also prints a warning on standard error.
     */
    private CollectionClassPair findClassPair(String collectionClassName, String implClassNames) {
        ClassInfo collCls = this.snapshot.findClass(collectionClassName);
        if (collCls == null) {
            return null;
        }
        ClassInfo implCls = findClass(implClassNames);
        if (implCls == null) {
            System.err.println("Warning: collection class " + collectionClassName + " found in heap dump, but its implementation class " + implClassNames + " is not");
            return null;
        }
        return new CollectionClassPair(collCls, implCls);
    }

    private WalkerLayout addHandler(WalkerLayout ext) {
        // The COLL container object is attached to the class before the name is stored. A second
        // registration under the same name attaches again and replaces the map entry.
        ext.classDef.attachContainer(new ArrayHeapObject(ext.classDef, ContainerKind.COLL));
        this.handlers.put(ext.classDef.name, ext);
        return ext;
    }

    private ClassInfo findClass(String namesSeparatedByPipes) {
        // A name without a pipe is looked up directly. Otherwise the alternatives are tried left
        // to right and the first one present wins. For example, with
        // java.util.TreeMap$Entry|java.util.TreeMap$TreeMapEntry|java.util.TreeMap$Node, a
        // snapshot that has only the Node class returns it after two misses.
        if (namesSeparatedByPipes.indexOf('|') == -1) {
            return this.snapshot.findClass(namesSeparatedByPipes);
        }
        for (String name : namesSeparatedByPipes.split("\\|")) {
            ClassInfo cls = this.snapshot.findClass(name);
            if (cls != null) {
                return cls;
            }
        }
        // Null when none of the names is present.
        return null;
    }

    private static void warnProblem(String collectionClassName, String problem) {
        System.err.println("Warning: collection class " + collectionClassName + " in this heap dump has a problem. " + problem);
    }
}
