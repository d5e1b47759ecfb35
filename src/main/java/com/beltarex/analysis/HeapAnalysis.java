/*
 * Aggregates per-class heap statistics from a HeapSnapshot into totals, per-index sums and derived
 * views for reporting. The constructor builds one stats entry per snapshot class and adds up
 * strong and weak savings. Most other views are built from classStats on first request and cached.
 * analyze hands each ProblemKind to the shared ReferenceClusters and advances progress. System
 * properties are read once from java.lang.System's static field and feed javaVersion and jvmInfo,
 * which is also cached.
 */
package com.beltarex.analysis;

import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.FieldInfo;
import com.beltarex.heap.FieldType;
import com.beltarex.heap.HeapRecord;
import com.beltarex.heap.HeapSnapshot;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;
import com.beltarex.heap.ReferenceValue;
import com.beltarex.heap.StringReader;
import com.beltarex.heap.ThreadRecord;
import com.beltarex.license.AnalysisConfig;
import com.beltarex.license.ClientIdentity;
import com.beltarex.license.MarkupFormatter;
import com.beltarex.traversal.CollectionRegistry;
import com.beltarex.traversal.PairWalker;
import com.beltarex.traversal.Walkable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public final class HeapAnalysis {

   public final CollectionRegistry collectionRegistry;

   /**
    * One entry per class in snapshot.classes, in the same order; every per-class sum and lazy view
    * here iterates this array.
    */
   public final HeapObject[] classStats;

   public final ReferenceClusters clusters = new ReferenceClusters();
   public final HeapSnapshot snapshot;
   public byte pointerSize;
   public byte headerSize;
   public byte bootFlag;
   public int objectCount;
   public long compressedOopsSize;
   public final ValueFormatter valueFormatter;

   /**
    * Position of the "referent" field in java.lang.ref.Finalizer, or -1 when that class or field
    * is absent from the snapshot.
    */
   public int referentFieldIndex;

   public long primitiveArrayCount;
   public long weakBytes;
   public long strongBytes;
   public long instanceCount;
   public long objectArrayCount;
   public long finalizableBytes;
   public long wideStringChars;
   public long liveCount;
   public long liveBytes;
   public long instanceBytes;
   public long finalizableCount;
   public long objectArrayBytes;
   public int longChainCount;
   public List rootPaths;
   public long primitiveArrayBytes;

   /**
    * Direct-buffer totals are atomic so concurrent recordDirectBuffer calls do not lose updates.
    */
   private AtomicLong directBufferCapacity = new AtomicLong();
   private AtomicLong directBufferSize = new AtomicLong();
   private AtomicInteger directBufferCount = new AtomicInteger();

   private final String defaultJvmArgs;
   private JvmInfo jvmInfo;
   private ThresholdSorter classGroupStats;
   private BoxedNumStats boxedNumStats;
   private TopClassStats topClassStats;
   public List objectsAwaitingFinalization;
   public ProblemStats dupStrings;
   public ClusterSummary dupPrimitiveArrays;
   public ClusterSummary dupObjectArrays;
   public ClusterSummary dupObjects;
   public ClusterSummary dupLists;

   private ClusterStats collectionStats;
   private ClusterStats objectArrayStats;
   private ClusterStats primitiveArrayStats;

   private Map systemProperties;

   /**
    * Counts of weak hash maps passed to recordBadWeakHashMap, with their summed pair counts and
    * bytes, updated atomically.
    */
   private AtomicInteger badWeakHashMaps = new AtomicInteger();
   private AtomicInteger badWeakHashMapPairs = new AtomicInteger();
   private AtomicLong badWeakHashMapBytes = new AtomicLong();

   private volatile int progress;
   /**
    * Integer division, so the steps may not reach 100; for example, seven kinds would give 14 per
    * step and 98 after all of them.
    */
   private final int percentPerStep = 100 / ProblemKind.values().length;

   public HeapAnalysis(final HeapSnapshot snapshot, final String defaultJvmArgs) {
      this.snapshot = snapshot;
      this.defaultJvmArgs = defaultJvmArgs;
      this.collectionRegistry = new CollectionRegistry(snapshot);
      this.classStats = Arrays.stream(snapshot.classes)
        .map(classInfo -> classInfo.getStats()).toArray(size -> new HeapObject[size]);
      final ClassInfo finalizerClass;
      if ((finalizerClass = snapshot.findClass("java.lang.ref.Finalizer")) != null) {
         this.referentFieldIndex = finalizerClass.findFieldIndex("referent").orElse(-1);
      } else {
         this.referentFieldIndex = -1;
      }

      final HeapObject[] stats = this.classStats;
      final int length = stats.length;

      for(int i = 0; i < length; ++i) {
         final HeapObject entry;
         final ClassInfo info;
         // Only tracked classes contribute, and each adds its savings to exactly one of
         // strongBytes or weakBytes depending on isStrong.
         if ((info = (entry = stats[i]).classInfo).isTracked()) {
            final long savings = entry.savings;
            if (info.isStrong()) {
               this.strongBytes += savings;
            } else {
               this.weakBytes += savings;
            }
         }
      }

      this.valueFormatter = new ValueFormatter(this);
   }

   /**
    * range[0] is added to capacity and range[1] to size; directBufferStats returns them in that
    * order, followed by the call count.
    */
   public final void recordDirectBuffer( final long[] range) {
      this.directBufferCount.incrementAndGet();
      this.directBufferCapacity.addAndGet(range[0]);
      this.directBufferSize.addAndGet(range[1]);
   }

   public final void recordBadWeakHashMap(final int pairs, final long bytes) {
      this.badWeakHashMaps.incrementAndGet();
      this.badWeakHashMapPairs.addAndGet(pairs);
      this.badWeakHashMapBytes.addAndGet(bytes);
   }

   public final long totalCount() {
      return this.instanceCount + this.primitiveArrayCount + this.objectArrayCount;
   }

   /**
    * Garbage is whatever part of the instance plus array total is not live, so liveCount must
    * already be filled for this to be meaningful.
    */
   public final long garbageCount() {
      return this.totalCount() - this.liveCount;
   }

   public final long totalBytes() {
      return this.instanceBytes + this.primitiveArrayBytes + this.objectArrayBytes;
   }

   public final long garbageBytes() {
      return this.totalBytes() - this.liveBytes;
   }

   /**
    * Sums one slot across all classes; index must be valid for every class's liveCounts array or
    * this throws.
    */
   public final int liveCountAt(final int index) {
      return Arrays.stream(this.classStats).mapToInt((entry) -> {
         return entry.liveCounts[index];
      }).sum();
   }

   public final int garbageCountAt(final int index) {
      return Arrays.stream(this.classStats).mapToInt((entry) -> {
         return entry.garbageCounts[index];
      }).sum();
   }

   public final long liveBytesAt(final int index) {
      return Arrays.stream(this.classStats).mapToLong((entry) -> {
         return entry.liveSizes[index];
      }).sum();
   }

   public final long garbageBytesAt(final int index) {
      return Arrays.stream(this.classStats).mapToLong((entry) -> {
         return entry.garbageSizes[index];
      }).sum();
   }

   public final long totalBytesAt(final int index) {
      return this.liveBytesAt(index) + this.garbageBytesAt(index);
   }

   /**
    * Built on the first call from classStats and reused afterwards, so later changes to the stats
    * are not reflected.
    */
   public final ThresholdSorter classGroupStats() {
      if (this.classGroupStats == null) {
         this.classGroupStats = new ThresholdSorter(this.classStats);
      }
      return this.classGroupStats;
   }

   public final BoxedNumStats boxedNumStats() {
      if (this.boxedNumStats == null) {
         this.boxedNumStats = new BoxedNumStats(this);
      }
      return this.boxedNumStats;
   }

   public final TopClassStats topClassStats() {
      if (this.topClassStats == null) {
         this.topClassStats = new TopClassStats(this);
      }
      return this.topClassStats;
   }

   public final long[] directBufferStats() {
      return new long[]{this.directBufferCapacity.get(), this.directBufferSize.get(), this.directBufferCount.get()};
   }

   public final ClusterStats collectionStats() {
      if (this.collectionStats == null) {
         this.collectionStats = new ClusterStats(this.classStats, ContainerKind.COLL);
      }
      return this.collectionStats;
   }

   public final ClusterStats objectArrayStats() {
      if (this.objectArrayStats == null) {
         this.objectArrayStats = new ClusterStats(this.classStats, ContainerKind.OBJ_ARRAY);
      }
      return this.objectArrayStats;
   }

   public final ClusterStats primitiveArrayStats() {
      if (this.primitiveArrayStats == null) {
         this.primitiveArrayStats = new ClusterStats(this.classStats, ContainerKind.PRIM_ARRAY);
      }
      return this.primitiveArrayStats;
   }

   /**
    * Returns map count, pair count and bytes, in the order recordBadWeakHashMap accumulates them.
    */
   public final long[] weakHashMapStats() {
      return new long[]{this.badWeakHashMaps.get(), this.badWeakHashMapPairs.get(), this.badWeakHashMapBytes.get()};
   }

   /**
    * Escaping is switched on only while ReferenceClusters runs this kind; if runAnalysis throws,
    * escaping stays on and progress is not advanced.
    */
   public final AnalysisResult analyze(
     final ProblemKind type,
     final AnalysisConfig config,
     final MarkupFormatter formatter) {
      formatter.setEscaping(true);
      final AnalysisResult result = this.clusters.runAnalysis(type, config, this, formatter);
      formatter.setEscaping(false);
      this.progress += this.percentPerStep;
      return result;
   }

   /**
    * Reads the properties table once and caches it, including the empty map produced on any
    * failure, so warnings print at most once.
    */
   public final Map loadSystemProperties() {
      if (this.systemProperties == null) {
         final HeapSnapshot snap = this.snapshot;
         final ClassInfo systemClass;
         final FieldInfo[] fields = (systemClass = snap.findClass("java.lang.System")).getStaticFields();
         InstanceRecord propsRecord = null;
         final HashMap map = new HashMap();
         int fieldIndex = 0;
         HashMap result;

         // Uses the first static field named "props" or "systemProperties"; failures only warn and yield an empty map
         while(true) {
            if (fieldIndex < fields.length) {
               final FieldInfo field;
               if (!(field = fields[fieldIndex]).name.equals("props") && !field.name.equals("systemProperties")) {
                  ++fieldIndex;
                  continue;
               }

               final HeapValue value;
               if (!((value = systemClass.getStaticValues()[fieldIndex]) instanceof InstanceRecord)) {
                  System.err.println("Warning: unresolvable object in java.lang.System.props");
                  result = map;
                  break;
               }

               propsRecord = (InstanceRecord)systemClass.getStaticValues()[fieldIndex];
            }

            if (propsRecord == null) {
               System.err.println("Warning: field 'props' in java.lang.System class not found");
               result = map;
            } else {
               Walkable walkable;
               if ((walkable = this.collectionRegistry.extractFromSuperclass(propsRecord, propsRecord.readFields())) == null) {
                  System.err.println("Warning: could not read java.lang.System.props contents");
                  result = map;
               } else {
                  // Marking is paused during the walk and switched back on afterwards, so reading
                  // the properties does not mark heap records.
                  snap.heapIndex.setMarkingEnabled(false);
                  final PairWalker w = (PairWalker)walkable;
                  final StringReader reader = snap.stringReader;
                  // Only pairs whose key and value are both String instances are copied; each
                  // callback returns true and the per-record consumer does nothing.
                  w.walk((key, value) -> {
                     if (key instanceof InstanceRecord && value instanceof InstanceRecord) {
                        final ClassInfo keyClass = ((HeapRecord)key).getClassInfo();
                        final ClassInfo valueClass = ((HeapRecord)value).getClassInfo();
                        if (keyClass.fieldType == FieldType.STRING && valueClass.fieldType == FieldType.STRING) {
                           map.put(reader.readStringValue((InstanceRecord)key), reader.readStringValue((InstanceRecord)value));
                        }

                     }
                     return true;
                  }, (Consumer<HeapRecord>) (e) -> {
                  });
                  snap.heapIndex.setMarkingEnabled(true);
                  result = map;
               }
            }
            break;
         }

         this.systemProperties = result;
      }

      return this.systemProperties;
   }

   /**
    * Falls back to "unknown" when java.version is missing or empty.
    */
   public final String javaVersion() {
      final Map props;
      if ((props = this.loadSystemProperties()) == null) {
         return "unknown";
      }
      final String version;
      return (version = (String)props.get("java.version")) != null && !version.isEmpty() ? version : "unknown";
   }

   private int javaFeatureVersion() {
      return ClientIdentity.parseFeatureVersion(this.javaVersion());
   }

   /**
    * JVM arguments come from java.vm.inputarguments, then the same key prefixed with "beltarex.",
    * then the constructor's defaultJvmArgs.
    */
   public final JvmInfo jvmInfo() {
      if (this.jvmInfo == null) {
         Map props;
         String jvmArguments;
         if ((props = this.loadSystemProperties()) != null) {
            final String key;
            if ((jvmArguments = (String)props.get(key = "java.vm.inputarguments")) == null) {
               if ((jvmArguments = (String)props.get("beltarex." + key)) == null) {
                  jvmArguments = this.defaultJvmArgs;
               }
            }
         } else {
            jvmArguments = null;
         }

         boolean oom = false;
         // An OutOfMemoryError is assumed when any thread's top frame class is
         // java.lang.OutOfMemoryError.
         final Iterator threads = this.snapshot.threads.values().iterator();

         while(threads.hasNext()) {
            final ThreadRecord it;
            if ((it = (ThreadRecord)threads.next()).frames[0].className.equals("java.lang.OutOfMemoryError")) {
               oom = true;
               break;
            }
         }

         this.jvmInfo = new JvmInfo(jvmArguments, this.totalBytes(), this.javaFeatureVersion(), oom);
      }

      return this.jvmInfo;
   }

   /**
    * Matches only 1.6, 1.7 and 1.8 prefixes: "1.8.0_292" is legacy, while "11.0.2" and null are
    * not.
    */
   public static boolean isLegacyJava(final String version) {
      return version != null && (version.startsWith("1.8") || version.startsWith("1.7") || version.startsWith("1.6"));
   }

   /**
    * Completed steps plus pending cluster work scaled down by the number of problem kinds.
    */
   public final synchronized int currentProgress() {
      return this.progress + this.clusters.pendingCount() / ProblemKind.values().length;
   }
}
