/*
 * Walks a Scala immutable HashSet trie recursively. Each node's elems array holds child tries,
 * leaf entries or collision nodes, told apart by class. walk reports arrays and nodes to the
 * consumer, adds them to implSize and offers each leaf key to the predicate. Collision nodes are
 * handed to a walker built from listSetLayout, and that walker's impl size is added. getCapacity
 * sums elems lengths across nested tries and caches the result.
 */
package com.beltarex.traversal;

import com.beltarex.heap.ClassInfo;
import com.beltarex.heap.HeapIndex;
import com.beltarex.heap.HeapValue;
import com.beltarex.heap.InstanceRecord;
import com.beltarex.heap.ObjectArrayRecord;
import com.beltarex.heap.ReferenceValue;
import java.util.function.Consumer;

final class HashTrieSetWalker extends AbstractWalker implements SizeFieldReader, FilteringWalker {
    /**
     * A value of -1 means not yet computed; the first getCapacity call sets it and later calls
     * return it unchanged.
     */
    private int cachedCapacity;

    private HashTrieSetLayout layout;

    HashTrieSetWalker(HashTrieSetLayout layout, InstanceRecord object, HeapValue[] fields) {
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
     * Adds this node's elems length, then recurses only into trie-class children; empty slots (id
     * 0), leaves and collision nodes add nothing. Example: a root elems of length 8 with two trie
     * children whose elems have lengths 2 and 3 gives a capacity of 13.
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
    public final void walk(ObjectPredicate predicate, Consumer consumer) {
        this.implSize = this.object.getSize();

        this.walkEntries(this.fields, predicate, consumer);
    }

    /**
     * A node with no elems array has nothing to walk. Otherwise the elems array is counted and
     * reported before its children.
     */
    private void walkEntries(HeapValue[] fields, ObjectPredicate predicate, Consumer consumer) {
        HeapValue elemsValue;
        if (!((elemsValue = fields[this.layout.elemsIndex]) instanceof ObjectArrayRecord)) {
            return;
        }
        ObjectArrayRecord elems = (ObjectArrayRecord)elemsValue;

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

                // Children already visited are skipped, so a shared subtree is not counted or
                // reported twice.
                if (child.isVisited()) {
                    continue;
                }
                this.accumulate(child);
                consumer.accept(child);

                ClassInfo childClass = child.getClassInfo();
                HeapValue[] childFields;
                HeapValue fieldValue;
                ReferenceValue key;
                if (this.layout.classDef.equals(childClass)) {
                    this.walkEntries(child.readFields(), predicate, consumer);
                    continue;
                }
                if (this.layout.entryClass.equals(childClass)) {
                    childFields = child.readFields();
                    // A key slot that is not a reference becomes null and is skipped without
                    // asking the predicate; a rejected key returns from this level's loop.
                    fieldValue = childFields[this.layout.keyIndex]; key = (fieldValue instanceof ReferenceValue) ? (ReferenceValue) fieldValue : null;
                    if ((key != null) && !predicate.accept(key)) {
                        return;
                    }
                    continue;
                }
                if (this.layout.collisionClass.equals(childClass)) {
                    childFields = child.readFields();
                    fieldValue = childFields[this.layout.ksIndex];
                    if (fieldValue instanceof InstanceRecord) {
                        InstanceRecord nested = (InstanceRecord) fieldValue;

                        // The nested node is walked only when tryVisit succeeds and a list layout
                        // exists.
                        if (nested.tryVisit() && this.layout.listSetLayout != null) {
                            this.walkChild(nested, predicate, consumer);
                        }
                    }
                    continue;
                }
                // Any child class other than the trie, leaf and collision classes aborts the walk
                // with an exception that names the class.
                throw new RuntimeException(new StringBuilder().append("Unknown object in scala.collection.immutable.HashSet$HashTrieSet: ").append(childClass).toString());
            }
        }
    }

    private void walkChild(InstanceRecord object, ObjectPredicate predicate, Consumer consumer) {
        HeapValue[] objectFields = object.readFields();
        // The walker built by listSetLayout must implement FilteringWalker, or this cast throws
        // ClassCastException.
        FilteringWalker elementWalker = (FilteringWalker) this.layout.listSetLayout.createWalker(object, objectFields);
        elementWalker.walk(predicate, consumer);
        this.implSize += elementWalker.getImplSize();
    }
}
