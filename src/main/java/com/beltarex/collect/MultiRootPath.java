/*
 * Root node shared by several GC roots. The constructor sorts the given list in place and keeps
 * it, so the primary root, equality and hashing all follow that sorted order. describe folds the
 * roots into one line: it groups static fields by kind, counts identical local descriptions and
 * lists other roots once, then appends the number of distinct threads.
 */
package com.beltarex.collect;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import com.beltarex.heap.HeapSnapshot;
import com.beltarex.heap.ObjectKind;
import com.beltarex.heap.ObjectReference;
import com.beltarex.heap.Reference;
import com.beltarex.heap.model.StaticFieldReference;
import com.beltarex.license.Counter;
import com.beltarex.license.MarkupFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The GC root path descriptor for several GC roots.
 */
public final class MultiRootPath extends GCRootPath {

  public final ArrayList<Reference> roots;

  protected MultiRootPath(ArrayList<Reference> roots, HeapSnapshot heap) {
  
    // The list must hold at least one root; the class info is read from its first element before
    // sorting.
    super(roots.get(0).getClassInfo(heap));
    // Sort by kind (descending), then by id
    Collections.sort(roots, (a, b) -> {
        // Higher kind ordinals come first, for example ordinal 3 before 1; roots of equal kind are
        // ordered by ascending id.
        int cmp = b.kind.ordinal() - a.kind.ordinal();
        if (cmp != 0) {
          return cmp;
        }
        return Long.signum(a.id - b.id);
    });
    this.roots = roots;
  }

  @Override
  public final Reference getPrimaryRoot() {

    return this.roots.get(0);
  }

  @Override
  public final List<Reference> getRoots() {

    return this.roots;
  }

  @Override
  public final void collectRefs(ArrayList<Reference> result) {

    result.addAll(this.roots);
  }

  /**
   * @return a human readable summary of the path. If the roots
   * contain thread ids, the number of distinct threads is appended to the description.
   */
  @Override
  public final String describe(HeapSnapshot heap, MarkupFormatter fmt) {
    // Set of distinct thread ids
    final IntOpenHashSet threadIds = new IntOpenHashSet();
    for (Reference r : this.roots) {
      if (r instanceof ObjectReference) {
        threadIds.add(((ObjectReference) r).threadSerial);
      }
    }
    // Only ObjectReference roots contribute thread serials, so the thread suffix is left off when
    // there are none.
    final int threadCount = threadIds.size();
    // Insertion order is kept so that groups print in the order their first root appears.
    final LinkedHashMap<String, Object> typeMap = new LinkedHashMap<>(4);
    for (Reference r : this.roots) {
      String typeName = r.kind.toString();
      if (r.kind == ObjectKind.JAVA_STATIC) {
        StaticFieldReference staticRef = (StaticFieldReference)r;
        final String formatFieldName =
            fmt.classRef(staticRef.className) + '.' + fmt.fieldRef(staticRef.fieldName);
        Object obj = typeMap.get(typeName);
        if (obj == null) {
          typeMap.put(typeName, new StringBuilder(formatFieldName));
        } else {
          ((StringBuilder) obj).append(',').append(formatFieldName);
        }
      } else {
        final String rootStr = r.describe(heap, fmt);
        // java locals with the same description are counted
        if (r.kind == ObjectKind.JAVA_LOCAL) {
          Object obj = typeMap.get(rootStr);
          if (obj == null) {
            typeMap.put(rootStr, new Counter(1));
          } else {
            ((Counter)obj).count++;
          }
        } else {
          // Other roots are keyed by their description with no extra value, so duplicates print
          // once.
          typeMap.put(rootStr, null);
        }
      }
    }

    final StringBuilder result = new StringBuilder(100);
    for (Map.Entry<String, Object> entry : typeMap.entrySet()) {
      result.append(entry.getKey());
      Object extra = entry.getValue();
      if (extra instanceof Counter) {
        final int num = ((Counter)extra).count;
        result.append(" [").append(num).append(" object(s)], ");
      } else if (extra instanceof StringBuilder) {
        result.append(" [").append(extra).append("], ");
      } else {
        result.append(", ");
      }
    }

    final String threadName = threadCount > 0 ? new StringBuilder(" (").append(threadCount).append(" thread(s))").toString() : "";
    // Each entry ends with a comma and space, which are cut from the last one; for example, two
    // locals described X and one static root A.f print as X [2 object(s)], then the static kind's
    // name followed by [A.f].
    return result.substring(0, result.length() - 2) + threadName;
  }

  @Override
  public final boolean equals(Object o) {
    if (this.getClass() != o.getClass()) {
      return false;
    }

    final MultiRootPath key = (MultiRootPath) o;
    return this.roots.equals(key.roots);
  }

  @Override
  public final int hashCode() {
    int result = 0;
    for (Reference r : this.roots) {
      // Folds the root hashes in list order, which stays consistent because both sides were sorted
      // the same way.
      result = Murmur3.combine(r.hashCode(), result);
    }
    return result;
  }
}
