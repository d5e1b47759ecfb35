/*
 * Walks a Scala immutable HashMap trie recursively. Each node's elems array holds child tries,
 * leaf entries or collision nodes, told apart by comparing the child's class with the layout's
 * three classes. walk reports arrays, nodes and kv pairs to the consumer and adds them to
 * implSize. It offers each entry's key and value to the predicate and passes collision buckets to
 * a walker built from listMapLayout. getCapacity sums the elems lengths of every nested trie on a
 * separate pass and caches the total.
 */
package com.beltarex.traversal;

import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapIndex;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;
import com.beltarex.heap.ObjectArrayRecord;
import com.beltarex.heap.ReferenceValue;
import java.util.function.Consumer;

final class HashTrieMapWalker extends AbstractWalker implements SizeFieldReader, PairWalker {
    /**
     * A value of -1 means not yet computed; the first getCapacity call fills it in and later calls
     * reuse it.
     */
    private int cachedCapacity;

    private HashTrieMapLayout layout;

    HashTrieMapWalker(HashTrieMapLayout layout, InstanceRecord object, HeapValue[] fields) {
        super(object, fields, layout);
        this.cachedCapacity = -1;
        this.layout = layout;
    }

    @Override
    public final int getCapacity() {
        if (this.cachedCapacity >= 0) {
            return this.cachedCapacity;
        }

        this.cachedCapacity = 0;

        this.countSlots(this.fields);
        return this.cachedCapacity;
    }

    /**
     * Adds this node's elems length, then recurses only into children of the trie class; leaf and
     * collision children add nothing. An id of 0 is an empty slot. Example: a root elems of length
     * 4 whose one trie child has elems of length 2 gives a capacity of 6.
     */
    private void countSlots(HeapValue[] fields) {
        HeapValue elemsValue;
        if (!((elemsValue = fields[this.layout.elemsIndex]) instanceof ObjectArrayRecord)) {
            return;
        }
        ObjectArrayRecord elems = (ObjectArrayRecord)elemsValue;

        this.cachedCapacity += elems.length;

        int id;
        int[] ids = elems.readIds();
        HeapIndex manager = elems.heapIndex;
        int count = ids.length;
        for (int index = 0; index < count; index++) {
            if ((id = ids[index]) != 0) {
                InstanceRecord child = (InstanceRecord) manager.getRecord(id);

                if (this.layout.classDef.equals(child.getClassInfo())) {
                    this.countSlots(child.readFields());
                }
            }
        }
    }

    @Override
    public final void walk(PairPredicate predicate, Consumer consumer) {
        this.implSize = this.object.getSize();

        this.walkEntries(this.fields, predicate, consumer);
    }

    /**
     * Returns false once the predicate rejects an entry, and each recursive caller returns false
     * in turn, so the whole walk stops. A node with no elems array counts as a finished, empty
     * subtree and returns true.
     */
    private boolean walkEntries(HeapValue[] fields, PairPredicate predicate, Consumer consumer) {
        HeapValue elemsValue;
        if (!((elemsValue = fields[this.layout.elemsIndex]) instanceof ObjectArrayRecord)) {
            return true;
        }
        ObjectArrayRecord elems = (ObjectArrayRecord)elemsValue;

        // The elems array itself is counted and reported before any of its children.
        this.accumulate(elems);
        consumer.accept(elems);

        int id;
        int[] ids = elems.readIds();
        HeapIndex manager = elems.heapIndex;
        int index;
        int count = ids.length;
        for (index = 0; index < count; index++) {
            if ((id = ids[index]) != 0) {
                InstanceRecord child = (InstanceRecord) manager.getRecord(id);

                // Children already visited are skipped entirely, so shared subtrees are neither
                // counted nor reported twice.
                if (child.isVisited()) {
                    continue;
                }
                this.accumulate(child);
                consumer.accept(child);

                ClassInfo childClass = child.getClassInfo();
                HeapValue[] childFields;
                HeapValue fieldValue;
                if (this.layout.classDef.equals(childClass)) {
                    if (!this.walkEntries(child.readFields(), predicate, consumer)) {
                        return false;
                    }
                    continue;
                }
                if (this.layout.entryClass.equals(childClass)) {
                    childFields = child.readFields();
                    fieldValue = childFields[this.layout.kvIndex];
                    if (fieldValue instanceof InstanceRecord) {
                        InstanceRecord pair = (InstanceRecord) fieldValue;

                        this.accumulate(pair);
                        consumer.accept(pair);
                    }

                    fieldValue = childFields[this.layout.keyIndex]; ReferenceValue key = (fieldValue instanceof ReferenceValue) ? (ReferenceValue) fieldValue : null;
                    fieldValue = childFields[this.layout.valueIndex]; ReferenceValue value = (fieldValue instanceof ReferenceValue) ? (ReferenceValue) fieldValue : null;
                    // An entry whose key and value are both non-references is passed over without
                    // asking the predicate.
                    if ((key != null || value != null) && !predicate.accept(key, value)) {
                        return false;
                    }
                    continue;
                }
                if (this.layout.collisionClass.equals(childClass)) {
                    childFields = child.readFields();
                    fieldValue = childFields[this.layout.kvsIndex];
                    if (fieldValue instanceof InstanceRecord) {
                        InstanceRecord bucket = (InstanceRecord) fieldValue;

                        // The bucket is walked only when tryVisit succeeds and a list layout
                        // exists. The child walker's impl size is then added to this walker's
                        // total.
                        if (bucket.tryVisit() && this.layout.listMapLayout != null) {
                            this.walkChild(bucket, predicate, consumer);
                        }
                    }
                    continue;
                }
                // Any child class other than the trie, entry and collision classes aborts the walk
                // with an exception that names the class.
                throw new RuntimeException(new StringBuilder().append("Unknown object in scala.collection.immutable.HashMap$HashTrieMap: ").append(childClass).toString());
            }
        }
        return true;
    }

    private boolean walkChild(InstanceRecord object, PairPredicate predicate, Consumer consumer) {
        HeapValue[] objectFields = object.readFields();
        // The walker built by listMapLayout must implement PairWalker, or this cast throws
        // ClassCastException.
        PairWalker elementWalker = (PairWalker) this.layout.listMapLayout.createWalker(object, objectFields);
        elementWalker.walk(predicate, consumer);
        this.implSize += elementWalker.getImplSize();
        return true;
    }
}
