/*
 * Caches the positions classInfo reports for the "prev" and "next" fields, with "next" looked up
 * by both fieldIndex and lastFieldIndex.
 */
package com.beltarex.heap;

public final class LinkFieldIds {
	public final int prevFieldId;
	public final int lastNextFieldId;
	public final int nextFieldId;

	LinkFieldIds(ClassInfo classInfo) {
		super();
		this.prevFieldId = classInfo.fieldIndex("prev");
		this.lastNextFieldId = classInfo.lastFieldIndex("next");
		this.nextFieldId = classInfo.fieldIndex("next");
	}
}
