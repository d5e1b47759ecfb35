package com.beltarex.heap;

public final class LinkFieldIds {
	public final int prevFieldId;
	public final int nextFieldOffset;
	public final int nextFieldId;

	LinkFieldIds(ClassInfo classInfo) {
		super();
		this.prevFieldId = classInfo.fieldIndex("prev");
		this.nextFieldOffset = classInfo.getFieldOffset("next");
		this.nextFieldId = classInfo.fieldIndex("next");
	}
}
