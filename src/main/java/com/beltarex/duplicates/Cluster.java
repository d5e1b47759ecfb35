/*
 * Groups heap objects reached through one path node, tracking byte and object totals plus a sample
 * of object ids, and turns the group into a report. A cluster holds either one class or, once a
 * second class arrives through addObject or mergeWith, a map from class to one leaf cluster per
 * class. In that case the parent keeps the summed totals while each leaf keeps its own totals and
 * samples. Samples are either sorted ids labelled as biggest objects or random ones: twenty slots
 * filled through Sampler, or chunked id arrays in leaf and copied clusters. similarity scores two
 * clusters by shared classes and content histograms, and split hands the leaves back as separate
 * results.
 */
package com.beltarex.duplicates;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.analysis.Report;
import com.beltarex.collect.CharHistogram;
import com.beltarex.collect.IntArrayChunks;
import com.beltarex.collect.PathNode;
import com.beltarex.collect.Sampler;
import com.beltarex.collect.SortedIdList;
import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.FieldType;
import com.beltarex.heap.HeapIndex;
import com.beltarex.heap.HeapRecord;
import com.beltarex.license.AnalysisConfig;
import com.beltarex.license.MarkupFormatter;
import com.beltarex.license.SimilarityCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class Cluster extends DupStats {
    
    /**
     * When set, split keeps a live multi-class cluster whole.
     */
    private final boolean mergeable;
    private final boolean summable;
    
    private Object content;     // Either a ClassInfo or, if there are more than one class in
                                // a cluster, Map<ClassInfo, Cluster>
    
    private final Object objectIds;     // Either a SortedIdList or, if sampling,
                                        // an int[] or an IntArrayChunks
    
    public Cluster(PathNode node, boolean mergeable, boolean summable) {
        // Random-sample form with twenty fixed sample slots.
        this(node, mergeable, summable, false, true);
    }

    public Cluster(PathNode node, boolean mergeable, boolean subCluster, boolean summable) {
        // Keeps its ids in a SortedIdList, passing subCluster and summable into the matching slots
        // of the private constructor.
        this(node, mergeable, summable, subCluster, false);
    }
    
    private Cluster(PathNode node, boolean mergeable, boolean summable,
                    boolean subCluster, boolean randomSample) {
        super(node);
        this.mergeable = mergeable;
        this.summable = summable;
        if (randomSample) {
            // Random-mode sub-clusters use IntArrayChunks, which can absorb other clusters'
            // samples. Top-level ones start with twenty slots.
            objectIds = subCluster ? new IntArrayChunks() : new int[20];
        } else {
            objectIds = new SortedIdList();
        }
    }

    /**
     * Leaf constructor that copies the flags and sample mode from the parent. The caller sets the
     * leaf's totals.
     */
    private Cluster(PathNode node, ClassInfo content, Cluster master, boolean subCluster) {
        super(node);
        this.content = content;
        
        mergeable = master.mergeable;
        summable = master.summable;
        
        
        if (master.isRandomSample()) {
            this.objectIds = subCluster ? new IntArrayChunks() : new int[20];
        } else {
            this.objectIds = new SortedIdList();
        }
    }
    
    /**
     * Totals rise before any branch, so the parent counts the object whichever leaf receives it.
     */
    public final void addObject(HeapRecord rec, long objectSize) {
        ClassInfo ci = rec.getClassInfo();
        bytes += objectSize;
        count++;
        
        // Same class as the single current one, so only the sample is updated.
        if (ci.equals(content)) {
            addSample(rec);
            return;
        }
        
        if (content == null) {
            content = ci;
            addSample(rec);
            return;
        }

        // A second class has arrived: the single-class state moves into a leaf, and content
        // becomes a map of leaves.
        if (content instanceof ClassInfo) {
            ClassInfo oldContent = (ClassInfo) content;
            content = new Object2ObjectOpenHashMap(4);
            
            Cluster oldCluster = new Cluster(node, oldContent, this, false);
            // The new object is already in the totals, so the old leaf gets them minus that
            // object. After ten A objects of 400 bytes, a 50-byte B leaves totals of 450 bytes and
            // 11 objects, the A leaf at 400 and 10, and the B leaf at 50 and 1.
            oldCluster.bytes = bytes - objectSize;
            oldCluster.count = count - 1;

            // The twenty sample slots are copied into the old leaf's own array; otherwise the
            // sorted ids are copied.
            if (objectIds instanceof int[]) {
                System.arraycopy(objectIds, 0,
                                 oldCluster.objectIds, 0, ((int[]) oldCluster.objectIds).length);
            } else {
                ((SortedIdList) oldCluster.objectIds).copyFrom((SortedIdList) objectIds);
            }
            
            ((Map) content).put(oldContent, oldCluster);
            
            Cluster newCluster = new Cluster(node, ci, this, false);
            newCluster.bytes = objectSize;
            newCluster.count = 1;
            
            ((Map) content).put(ci, newCluster);
            newCluster.addSample(rec);

        } else {
            // Content is already a map: the object's leaf, created the first time its class is
            // seen, takes the totals and the sample.
            Cluster cluster = ((Map<ClassInfo, Cluster>) content).get(ci);
            if (cluster == null) {
                cluster = new Cluster(node, ci, this, false);
                ((Map<ClassInfo, Cluster>) content).put(ci, cluster);
            }
            cluster.bytes += objectSize;
            cluster.count++;
            cluster.addSample(rec);
        }
    }

    /**
     * Relies on count already including the record, so count - 1 is its zero-based number. Object
     * number 45, if sampled, lands in slot 5.
     */
    private void addSample(HeapRecord rec) {
        if (objectIds instanceof int[]) {
            // the sampler decides whether this object goes into one of the 20 sample slots
            long heapObjectNum = count - 1;
            if (Sampler.shouldSample(heapObjectNum)) {
                ((int[]) objectIds)[(int) (heapObjectNum % 20L)] = rec.flagIndex;
            }
        } else {
            ((SortedIdList) objectIds).add(rec);
        }
    }

    public final String getClassName() {
        return content instanceof ClassInfo ? ((ClassInfo) content).name : null;
    }
    
    public final int[] getObjectIds() {
        return objectIds instanceof int[] ? (int[]) objectIds : null;
    }
    
    @Override
    public final Report report(AnalysisConfig config, List trace, HeapAnalysis analysis,
                               MarkupFormatter format) {
        StringBuilder summary = new StringBuilder(100).append(format.formatSize(bytes)).append(": ");
        
        // Several leaves produce a per-class breakdown, with leaves ordered by bytes, largest
        // first.
        List<Cluster> leaves = getLeaves();
        boolean detailedSummary = leaves.size() > 1;
        boolean useReservoirSampling = isRandomSample();
        
        IntArrayChunks chunks = null;
        SortedIdList biggest = null;
        if (detailedSummary) {
            // Long.signum keeps the long byte difference from overflowing an int comparator
            // result.
            Collections.sort(leaves, (c1, c2) -> Long.signum(c2.bytes - c1.bytes));
            chunks = new IntArrayChunks();
            biggest = new SortedIdList();
        }
        
        for (Cluster cl : leaves) {
            summary.append(format.classRef(((ClassInfo) cl.content).name)).append(": ");
            summary.append(format.formatCount(cl.count)).append(" objects");
            if (detailedSummary) {
                // The percentage is the share of the node's reference count, and it is shown only
                // for a leaf with fewer objects than that count. It is held below 100.
                int percent = (int) (cl.count * 100. / node.getRefCount());
                if (cl.count < node.getRefCount()) {
                    if (percent == 100) {
                        percent = 99;
                    }
                    summary.append(" (").append(percent).append("% of all objects referenced here)");
                }
                summary.append(' ').append(format.formatSize(cl.bytes)).append(", ");
                
                // Each leaf's sample goes into one pool, either random chunks or merged sorted
                // ids, from which the shown objects are picked.
                if (useReservoirSampling) {
                    if (cl.objectIds instanceof IntArrayChunks) {
                        chunks.addAll((IntArrayChunks) cl.objectIds);  
                    } else {
                        chunks.add((int[]) cl.objectIds, cl.count);
                    }
                } else {
                    biggest.merge((SortedIdList) cl.objectIds);
                }
            }
        }

        int[] objIds;

        if (detailedSummary) {
            // Removes the ", " left after the last leaf.
            summary.setLength(summary.length() - 2);
        }
        if (useReservoirSampling) {
            if (detailedSummary) {
                objIds = chunks.sample();
            } else {
                // A single random-mode cluster shows its twenty slots directly or samples its
                // chunks.
                objIds = objectIds instanceof int[] ? (int[]) objectIds
                                                    : ((IntArrayChunks) objectIds).sample();
            }
        } else {
            objIds = (detailedSummary ? biggest : (SortedIdList) objectIds).toArray();
        }
        // The label follows the sample mode, and the last flag tells whether all objects share one
        // class.
        ArrayList<String[]> sample =
            analysis.valueFormatter.describeEach(objIds, format,
                                                   useReservoirSampling ? "Random sample"
                                                                        : "Biggest objects",
                                                   content instanceof ClassInfo);

        // No single class name is given when several classes are reported.
        String className = detailedSummary ? null : ((ClassInfo) content).name;
        return new Report(bytes, count, summary.toString(), sample, node, trace, className);

    }

    public final List<Cluster> getLeaves() {
        return content instanceof ClassInfo ? Collections.singletonList(this)
                : new ArrayList<>(((Map<ClassInfo, Cluster>) content).values());
    }
    
    @Override
    public final boolean isSummable() {
        return summable;
    }
    
    @Override
    public final int similarity(DupStats otherStats, HeapAnalysis analysis, SimilarityCache cache) {
        Cluster other = (Cluster) otherStats;
        List<ClassInfo> thisClasses = getClasses();
        List<ClassInfo> otherClasses = other.getClasses();

        // presence counts the other cluster's classes that are also found here. homogeneity adds
        // content scores only when both sides hold exactly one class.
        int presence = 0;
        int homogeneity = 0;
        
        for (ClassInfo ci : otherClasses) {
            if (thisClasses.contains(ci)) {
                presence++;
                if (thisClasses.size() == 1 && otherClasses.size() == 1) {
                    ClassInfo thisClass = thisClasses.get(0);
                    // For strings, length and offset agreement is scored first, and the character
                    // histogram score is added only at 50 or more, so the total can reach 200.
                    if (thisClass.fieldType == FieldType.STRING) {
                        CharHistogram h1 = CharHistogram.fromCharArrays(sampleIds(objectIds),
                                analysis.snapshot.stringReader);
                        CharHistogram h2;
                        // Any histogram already in the cache is taken as the other side's without
                        // checking, and a newly built one is stored there for later calls.
                        if (cache.cachedHistogram == null) {
                            h2 = CharHistogram.fromCharArrays(sampleIds(other.objectIds),
                                    analysis.snapshot.stringReader);
                            cache.cachedHistogram = h2;
                        } else {
                            h2 = (CharHistogram) cache.cachedHistogram;
                        }
                        homogeneity += h2.lengthSimilarity(h1); 
                        if (homogeneity >= 50) {
                            homogeneity += h2.similarity(h1);
                        }
                        
                    } else if (thisClass.isArray()) {
                        HeapIndex index = analysis.snapshot.heapIndex;
                        int[] sample1 = sampleIds(objectIds);
                        int[] sample2 = sampleIds(other.objectIds);

                        // For arrays, the mean element counts are compared as a ratio. Primitive
                        // arrays scoring 95 or more also add a byte histogram score.
                        homogeneity += CharHistogram.ratio(CharHistogram.averageLength(sample1, index),
                                                           CharHistogram.averageLength(sample2, index));
                        if (homogeneity >= 95) {
                            if (thisClass.isPrimitiveArray()) {
                                CharHistogram h1 = CharHistogram.fromByteArrays(sample1, index);
                                CharHistogram h2;
                                if (cache.cachedHistogram != null) {
                                    h2 = (CharHistogram) cache.cachedHistogram;
                                } else {
                                    h2 = CharHistogram.fromByteArrays(sample2, index);
                                    cache.cachedHistogram = h2;
                                }
                                homogeneity += h2.similarity(h1);
                            }
                        }
                    }
                }
            }
        }
        
        // No shared class gives -100. Otherwise the result is the shared percentage of this
        // cluster's classes plus homogeneity; for example, 1 of 2 classes with no homogeneity
        // gives 50.
        return presence == 0 ? -100 : (presence * 100) / thisClasses.size() + homogeneity;
    }
    
    // The sampled object ids, whichever of the three forms holds them
    private static int[] sampleIds(Object objectIds) {
        if (objectIds instanceof IntArrayChunks) {
            return ((IntArrayChunks) objectIds).sample();
        }
        return objectIds instanceof int[] ? (int[]) objectIds : ((SortedIdList) objectIds).toArray();
    }

    private List<ClassInfo> getClasses() {
        return content instanceof ClassInfo ? Collections.singletonList(
                (ClassInfo) content)
                : new ArrayList<>(((Map<ClassInfo, Cluster>) content).keySet());
    }

    @Override
    public final List<? extends DupStats> split(HeapAnalysis analysis) {
        // A single-class cluster has nothing to split, and a mergeable live one stays whole; both
        // cases return null.
        if (content instanceof ClassInfo) {
            return null;
        }

        if (mergeable && isLive()) {
            return null;
        }
        
        ArrayList<Cluster> leaves = new ArrayList<>(((Map<?, Cluster>) content).values());
        for (Cluster leaf : leaves) {
            // Each leaf is pointed at this cluster's current node before being returned as a
            // result of its own.
            leaf.node = node;
        }
        return leaves;
    }
    
    @Override
    public final String toString() {
        if (content instanceof ClassInfo) {
            return ((ClassInfo) content).name + ": num = " + count + ", size = " + bytes;
        } else {
            // Multi-class clusters list each leaf inside braces.
            StringBuilder sb = new StringBuilder().append("Multi-subcluster: ");
            for (Cluster leaf : ((Map<ClassInfo, Cluster>) content).values()) {
                sb.append('{').append(leaf.toString()).append('}');
            }
            return sb.toString();
        }
    }
    
    @Override
    public final void mergeWith(DupStats otherStats) {
        Cluster other = (Cluster) otherStats;
        
        Map<ClassInfo, Cluster> children;
        
        // An empty cluster meeting a single-class one, or two clusters with equal content, only
        // adds totals and samples without building leaves.
        if (content == null) {
            if (other.content instanceof ClassInfo) {
                accumulate(other);
                content = other.content;
                mergeSamples(other);
                return;
            }
        } else if (content.equals(other.content)) {
            accumulate(other);
            mergeSamples(other);
            return;
        }
        
        // Becoming multi-class: the current single class moves into a leaf, which takes over this
        // cluster's totals and samples.
        if (content instanceof ClassInfo) {
            ClassInfo ci = (ClassInfo) content;
            children = new Object2ObjectOpenHashMap(4);
            content = children;

            // Leaves are built in sub-cluster form, so random-mode leaves hold IntArrayChunks able
            // to take in other samples.
            Cluster leaf = new Cluster(node, ci, this, true);
            leaf.accumulate(this);
            leaf.mergeSamples(this);

            children.put(ci, leaf);

        } else if (content == null) {
            children = new Object2ObjectOpenHashMap(4);
            content = children;
        } else {
            children = (Map<ClassInfo, Cluster>) content;
        }

        // A single-class other joins or creates its leaf. This cluster's totals grow as well, so
        // they stay the sum of the leaves.
        if (other.content instanceof ClassInfo) {
            ClassInfo ci = (ClassInfo) other.content;

            Cluster leaf = children.get(ci);
            if (leaf == null) {
                leaf = new Cluster(node, ci, this, true);
                children.put(ci, leaf);
            }
            leaf.mergeSamples(other);
            leaf.accumulate(other);
            accumulate(other);
            return;
        }
        
        // A multi-class other is merged leaf by leaf, matched by class.
        for (Cluster leaf : ((Map<ClassInfo, Cluster>) other.content).values()) {
            ClassInfo ci = (ClassInfo) leaf.content;
            Cluster myLeaf = children.get(ci);
            if (myLeaf == null) {
                myLeaf = new Cluster(node, ci, this, true);
                children.put(ci, myLeaf);
            }
            myLeaf.mergeSamples(leaf);
            myLeaf.accumulate(leaf);
            accumulate(leaf);
        }
    }

    /**
     * Random mode expects this side to hold IntArrayChunks, and a twenty-slot array from the other
     * side is added together with its object count. Sorted mode merges the two id lists.
     */
    private void mergeSamples(Cluster other) {
        if (isRandomSample()) {
            IntArrayChunks chunks = (IntArrayChunks) objectIds;
            if (other.objectIds instanceof IntArrayChunks) {
                chunks.addAll((IntArrayChunks) other.objectIds);
            } else {
                chunks.add((int[]) other.objectIds, other.count);
            }
        } else {
            ((SortedIdList) objectIds).merge((SortedIdList) other.objectIds);
        }
    }
    
    private boolean isRandomSample() {
        return objectIds instanceof int[] || objectIds instanceof IntArrayChunks;
    }

    @Override
    public final DupStats copy() {
        // An empty sub-cluster-form cluster of the same sample mode, filled by merging this one
        // in, so copying follows the same path as any merge.
        Cluster copy = new Cluster(node, mergeable, summable, true, isRandomSample());
        copy.mergeWith(this);
        return copy;
    }
}
