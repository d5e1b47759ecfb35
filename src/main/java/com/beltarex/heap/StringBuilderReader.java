/*
 * Reads a preview of StringBuilder contents using the layout AbstractStringReader picks for that
 * class. The constructor also looks up StringBuffer's "toStringCache" field when that class
 * exists, and findCachedValue returns that field if it holds a primitive array. readString pairs
 * the decoded chars with the full count.
 */
package com.beltarex.heap;

import com.beltarex.license.LimitedText;

public final class StringBuilderReader extends AbstractStringReader {
	private final ClassInfo builderClass;
	private final ClassInfo bufferClass;
	private final int valueFieldId;
	private final int countFieldId;
	private final int cacheFieldId;

	StringBuilderReader(HeapSnapshot snapshot) {
		super(snapshot.findClass("java.lang.StringBuilder"));
		this.builderClass = this.classInfo;
		this.bufferClass = snapshot.findClass("java.lang.StringBuffer");
		this.valueFieldId = builderClass.fieldIndex("value");
		this.countFieldId = builderClass.fieldIndex("count");
		// cacheFieldId stays -1 when StringBuffer or its cache field is absent, which
		// findCachedValue reports as null.
		if (bufferClass != null) this.cacheFieldId = bufferClass.findFieldIndex("toStringCache").orElse(-1);
		else this.cacheFieldId = -1;
	}

	// Only a preview of at most 560 characters is decoded.
	public final LimitedText readString(InstanceRecord instance, int byteLimit) {
		HeapValue[] fields = instance.readFields();
		PrimitiveArrayRecord valueArray = this.findValueArray(fields);
		if (valueArray == null) return null;
		else {
			char[] chars;
			if (!this.isClassObject && this.compressed) {
				// Two bytes per UTF-16 char: 1120 bytes cover 560 chars.
				int bytesToRead = Math.min(valueArray.length, 1120);
				byte[] bytes = (byte[])valueArray.readFrom(bytesToRead);
				chars = this.decodeChars(bytes, fields, 560);
			} else {
				chars = readChars(valueArray, 560);
			}

			int length = ((IntValue)fields[countFieldId]).value;
			// The array may hold spare capacity past count, so text is cut to count; count 5 in a
			// 16-char array gives 5 chars.
			String text = new String(chars, 0, Math.min(chars.length, length));
			return new LimitedText(text, length);
		}
	}

	public final PrimitiveArrayRecord findValueArray(HeapValue[] fields) {
		HeapValue field = fields[valueFieldId];
		return field != null && field instanceof PrimitiveArrayRecord ? (PrimitiveArrayRecord)field : null;
	}

	public final PrimitiveArrayRecord findCachedValue(HeapValue[] fields) {
		if (cacheFieldId == -1) return null;
		else {
			HeapValue cacheValue = fields[cacheFieldId];
			return cacheValue != null && cacheValue instanceof PrimitiveArrayRecord ? (PrimitiveArrayRecord)cacheValue : null;
		}
	}
}
