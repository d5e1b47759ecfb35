/*
 * Keeps one sample trace per pair of class name and shape kind, for a container group, as a singly
 * linked list in first-seen order. add folds one heap record into the matching trace or appends a
 * new trace. addEntry, and mergeFrom through it, do the same for whole traces. find looks up one
 * pair. entryList and sortedEntries return the traces in a new list, the latter with the largest
 * total size first.
 */
package com.beltarex.duplicates;

import com.beltarex.analysis.HeapTrace;
import com.beltarex.analysis.ShapeKind;
import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class EntryTable {
    private ChainedEntry head;

    final void add(HeapRecord o, ShapeKind mode, long sz) {
        ClassInfo t = o.getClassInfo();
        if (head == null) {
            head = new ChainedEntry(t, mode);
            head.addSample(o, sz);
        } else {
            ChainedEntry h = head;
            ChainedEntry lh = null;
            while (h != null) {
                // Matching compares class names rather than ClassInfo identity, so infos with
                // equal names share one entry.
                if (h.site.name.equals(t.name) && h.mode == mode) {
                    h.addSample(o, sz);
                    return;
                }
                lh = h;
                h = h.next;
            }
            // lh is the tail here, because the loop ran at least once on a non-null head and can
            // exit only at the end of the list.
            lh.next = new ChainedEntry(t, mode);
            lh.next.addSample(o, sz);
        }
    }

    final void mergeFrom(EntryTable that) {
        ChainedEntry e = that.head;
        while (e != null) {
            // Each trace of the other table is folded into a matching entry here or appended, one
            // at a time.
            this.addEntry(e);
            e = e.next;
        }
    }

    final List sortedEntries() {
        List l = entryList();
        // Sorts descending by totalSize. Long.signum turns the long difference into -1, 0 or 1 for
        // the int comparator.
        Collections.sort(l, (o1, o2) -> Long.signum(((HeapTrace) o2).totalSize - ((HeapTrace) o1).totalSize));
        return l;
    }

    final List entryList() {
        List l = new ArrayList();
        ChainedEntry e = head;
        while (e != null) {
            l.add(e);
            e = e.next;
        }
        return l;
    }

    /**
     * Returns the first entry whose class name and shape kind both match, or null.
     */
    final ChainedEntry find(ClassInfo site, ShapeKind mode) {
        if (head == null) return null;

        ChainedEntry h = head;
        while (h != null) {
            if (h.site.name.equals(site.name) && h.mode == mode) {
                return h;
            }
            h = h.next;
        }
        return null;
    }

    final void addEntry(HeapTrace s) {
        ClassInfo t = s.site;
        ShapeKind mode = s.mode;
        if (head != null) {
            ChainedEntry h = head;
            ChainedEntry lh = null;
            while (h != null) {
                if (h.site.name.equals(t.name) && h.mode == mode) {
                    h.merge(s);
                    return;
                }
                lh = h;
                h = h.next;
            }
            // A new key gets a new ChainedEntry built from s at the tail, so s itself, and its
            // next link, never enter this list.
            lh.next = new ChainedEntry(s);
        } else {
            head = new ChainedEntry(s);
        }
    }

}
