/*
 * Flattens a tree of GC root paths into an ordered list of indented ReportLine entries, depth
 * first, and flags nodes that match leak heuristics. buildReport picks old-generation or shallow
 * size and count accessors, then recurses from the root at depth -1, which adds no line but
 * records whether the root is real and static. At each level sortChildren folds a node's children
 * into candidates, one for each self path with its same-class paths attached, ordered by retained
 * size. Candidates and attached paths are shown while they reach the configured threshold, and the
 * remainder collapses into one summary line. A problem found below a line expands the enclosing
 * lines and is returned as the boolean result.
 */
package com.beltarex.report;

import com.beltarex.analysis.HeapAnalysis;
import com.beltarex.collect.GCRootPath;
import com.beltarex.collect.PathNode;
import com.beltarex.collect.ProblemType;
import com.beltarex.collect.SelfPath;
import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.ObjectKind;
import com.beltarex.license.AnalysisConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public final class RetainerTreeBuilder {
    private final HeapAnalysis analysis;
    private final ReportHtmlFormatter formatter;
    private final AnalysisConfig settings;
    private final boolean oldGenOnly;
    private final long significantSize;
    private final long smallThreshold;
    private final long largeThreshold;
    private final int maxDepth;
    private boolean realRoot;
    private boolean staticRoot;

    public RetainerTreeBuilder(HeapAnalysis analysis, ReportHtmlFormatter formatter, AnalysisConfig settings, boolean oldGenOnly) {
        this.analysis = analysis;
        this.formatter = formatter;
        this.settings = settings;
        this.oldGenOnly = oldGenOnly;
        // All three limits are fractions of settings.overhead: one seventh for shallow size, and
        // 5% and 50% for retained size. An overhead of 1,400,000 gives 200,000, 70,000 and
        // 700,000.
        this.significantSize = settings.overhead / 7L;
        this.smallThreshold = settings.overhead * 5L / 100L;
        this.largeThreshold = settings.overhead * 50L / 100L;
        this.maxDepth = 200;
    }

    public final boolean buildReport(GCRootPath root, List lines) {
        // The accessors chosen here drive sorting, threshold tests and the remainder totals in
        // every level of the recursion.
        Function<PathNode, Long> sizeFunction = this.oldGenOnly ? PathNode::getOldGenSize : PathNode::getShallowSize;
        Function<PathNode, Integer> countFunction = this.oldGenOnly ? PathNode::getOldGenCount : PathNode::getRefCount;
        return this.addTree(root, -1, -1L, sizeFunction, countFunction, lines);
    }

    /**
     * retained is the grouped size when a candidate's self path is visited, and -1 for the root
     * and for attached paths; the sign selects how the line text is built.
     */
    private boolean addTree(PathNode node, int depth, long retained, Function<PathNode, Long> sizeFunction, Function<PathNode, Integer> countFunction, List lines) {
        boolean found = false;
        ReportLine line = null;
        // realRoot and staticRoot are instance state set only here, so the heuristics below read
        // the values of the tree currently being built.
        if(depth == -1) {
            GCRootPath root = (GCRootPath)node;
            this.realRoot = root.isRealRoot();
            this.staticRoot = root.getPrimaryRoot().kind == ObjectKind.JAVA_STATIC;
        } else {
            ProblemType problem = null;
            boolean isSelf = node instanceof SelfPath;
            String text;
            // leak candidate heuristics
            if(this.realRoot && !this.oldGenOnly) {
                long size = node.getShallowSize();
                if(isSelf) {
                    // A self path counts as a big-object problem when it is its parent's only
                    // child, its grouped size exceeds half the overhead and its reference count is
                    // at most 200.
                    if(node.getParent().countChildren() == 1 && retained > this.largeThreshold && node.getRefCount() <= this.maxDepth) {
                        found = true;
                        problem = ProblemType.BIG_OBJS;
                    } else if(retained > this.smallThreshold && this.staticRoot) {
                        // Under a static root with a grouped size above 5% of the overhead, inner
                        // classes whose names contain "$$Lambda$" or end in "Builder" are flagged.
                        SelfPath selfPath = (SelfPath)node;
                        ClassInfo classInfo;
                        if((classInfo = selfPath.classInfo).isInnerClass() && classInfo.name.contains("$$Lambda$")) {
                            found = true;
                            problem = ProblemType.LAMBDA_INNER_CLASS;
                        } else if(classInfo.isInnerClass() && classInfo.name.endsWith("Builder")) {
                            found = true;
                            problem = ProblemType.BUILDER_NESTED_CLASS;
                        }
                    }
                } else if(size > this.significantSize) {
                    // A non-self path whose shallow size exceeds one seventh of the overhead is
                    // flagged when its count is more than 1500 times its parent's; a parent count
                    // of 2 needs more than 3000.
                    int parentCount = node.getParent().getRefCount();
                    if(node.getRefCount() > parentCount * 1500L) {
                        found = true;
                        problem = ProblemType.HIGH_NUM_OBJS;
                    }
                }
            }

            // A positive retained value means the node came in as a candidate, so it is a self
            // path and is described with its grouped size; other nodes describe their references.
            text = retained > 0L?((SelfPath)node).describeSelf(this.analysis.snapshot, this.formatter, retained):node.describeRefs(this.analysis.snapshot, this.formatter);
            if(problem != null) {
                text = text + this.formatter.leakCandidateLabel(problem);
            }

            line = new ReportLine(text, depth, problem);
            // Self path lines always start expanded, whether or not a problem was found.
            if(isSelf) {
                line.expanded = true;
            }

            lines.add(line);
        }

        List candidates = sortChildren(node.getChildren(), sizeFunction);
        int index = 0;

        while(index < candidates.size()) {
            CandidateNode candidate = (CandidateNode)candidates.get(index);
            // Candidates arrive in descending retained order, so the first one under the threshold
            // ends the loop and it and the rest are summarized, unless it is the last candidate,
            // which is shown. At depth maxDepth or deeper every candidate falls to the summary.
            if(depth < this.maxDepth && (candidate.retained >= this.settings.threshold || index == candidates.size() - 1)) {
                // Remembers where the candidate's own line will land so it can be expanded once a
                // problem turns up below it.
                int candidateLine = lines.size();
                boolean childFound = this.addTree(candidate.selfPath, depth + 1, candidate.retained, sizeFunction, countFunction, lines);
                found |= childFound;
                if(childFound) {
                    ((ReportLine)lines.get(candidateLine)).expanded = true;
                    if(line != null) {
                        line.expanded = true;
                    }
                }

                // Attached same-class paths are listed two levels down, under the candidate's
                // line, with the same cut-off rule; they are in descending size order because
                // sortChildren attaches them from its sorted array.
                List children = candidate.children;
                int childCount = children.size();
                int childIndex = 0;

                while(true) {
                    if(childIndex < childCount) {
                        PathNode child = (PathNode)children.get(childIndex);
                        if(sizeFunction.apply(child) >= this.settings.threshold || childIndex == childCount - 1) {
                            boolean grandchildFound = this.addTree(child, depth + 2, -1L, sizeFunction, countFunction, lines);
                            found |= grandchildFound;
                            if(grandchildFound) {
                                ((ReportLine)lines.get(candidateLine)).expanded = true;
                                if(line != null) {
                                    line.expanded = true;
                                }
                            }

                            ++childIndex;
                            continue;
                        }

                        // "more" is added only when earlier siblings were shown, giving for
                        // example "... 12 more referenced objects retaining" followed by the
                        // formatted size.
                        String more = childIndex == 0?"":" more";
                        int restCount = 0;
                        long restSize = 0L;

                        for(int restIndex = childIndex; restIndex < childCount; ++restIndex) {
                            PathNode rest = (PathNode)children.get(restIndex);
                            restCount += countFunction.apply(rest);
                            restSize += sizeFunction.apply(rest);
                        }

                        lines.add(new ReportLine("... " + restCount + more + " referenced objects retaining " + this.formatter.formatBytes(restSize), depth + 2, null));
                    }
                    break;
                }

                ++index;
            } else {
                String more = index == 0?"":" more";
                int restCount = 0;
                long restSize = 0L;

                for(int restIndex = index; restIndex < candidates.size(); ++restIndex) {
                    CandidateNode rest = (CandidateNode)candidates.get(restIndex);
                    restCount += countFunction.apply(rest.selfPath);
                    restSize += rest.retained;
                }

                lines.add(new ReportLine("... " + restCount + more + " referenced objects retaining " + this.formatter.formatBytes(restSize), depth + 1, null));
                break;
            }
        }

        return found;
    }

    /**
     * Each self path becomes one candidate, and every other path of non-zero size joins the first
     * candidate whose ClassInfo is the same object, adding its size to that retained total. Paths
     * of zero size, or with no matching self path, drop out of the tree. A 100-byte self path of
     * class A plus a 50-byte path of A gives one candidate retaining 150.
     */
    private static List sortChildren(PathNode[] children, Function<PathNode, Long> sizeFunction) {
        if(children.length == 0) {
            // Callers only read the returned list, so the shared immutable empty list is enough
            // here.
            return Collections.EMPTY_LIST;
        } else {
            int length;
            // skip unused trailing slots
            for(length = children.length; children[length - 1] == null; --length) {
            }

            PathNode[] sorted = new PathNode[length];
            System.arraycopy(children, 0, sorted, 0, length);
            // Sorting by descending size means same-class paths are later attached largest first.
            Arrays.sort(sorted, (first, second) -> Long.signum(sizeFunction.apply(second) - sizeFunction.apply(first)));
            ArrayList result = new ArrayList(4);

            int index;
            PathNode child;
            for(index = 0; index < sorted.length; ++index) {
                if((child = sorted[index]) instanceof SelfPath) {
                    result.add(new CandidateNode((SelfPath)child, sizeFunction.apply(child)));
                    // Clearing the self paths leaves only the other paths for the attach pass.
                    sorted[index] = null;
                }
            }

            // attach the remaining paths to the self path of the same class
            for(index = 0; index < sorted.length; ++index) {
                long size;
                if((child = sorted[index]) != null && (size = sizeFunction.apply(child)) != 0L) {
                    ClassInfo classInfo = child.classInfo;
                    for(int candidateIndex = 0; candidateIndex < result.size(); ++candidateIndex) {
                        CandidateNode candidate = (CandidateNode)result.get(candidateIndex);
                        if(candidate.selfPath.classInfo == classInfo) {
                            candidate.addChild(child, size);
                            break;
                        }
                    }
                }
            }

            // Sorted again because the attached sizes can change the order of the candidates.
            Collections.sort(result, (first, second) -> Long.signum(((CandidateNode)second).retained - ((CandidateNode)first).retained));
            return result;
        }
    }
}
