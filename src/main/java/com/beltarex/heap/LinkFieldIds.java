package com.beltarex.heap;

public final class LinkFieldIds {
	public final int prevFieldId;
	public final int nextFieldOffset;
	public final int nextFieldId;

	LinkFieldIds(ClassInfo heap) {
		super();
		this.prevFieldId = heap.fieldIndex("prev");
		this.nextFieldOffset = heap.getFieldOffset("next");
		this.nextFieldId = heap.fieldIndex("next");
	}
}
