/*
 * Reads instances of the snapshot's string class as chars, Strings or previews. extractChars
 * handles each layout: class objects and char arrays without an offset go through readChars,
 * compressed arrays through decodeChars, and the offset layout reads count chars from offset. The
 * public methods differ only in how they get the record and wrap the result.
 */
package com.beltarex.heap;

import com.beltarex.license.LimitedText;

public final class StringReader extends AbstractStringReader {
	private final int valueFieldId;
	private final int offsetFieldId;
	private final int countFieldId;
	private final boolean noOffsetField;
	private final HeapIndex heapIndex;
	private static final CharsResult EMPTY = new CharsResult(null, null);

	StringReader(HeapSnapshot snapshot) {
		super(snapshot.stringClass);
		this.heapIndex = snapshot.heapIndex;
		this.valueFieldId = classInfo.fieldIndex("value");
		this.offsetFieldId = classInfo.findFieldIndex("offset").orElse(-1);
		this.countFieldId = classInfo.findFieldIndex("count").orElse(-1);
		this.noOffsetField = offsetFieldId == -1;
	}

	public final CharsResult readChars(InstanceRecord obj) {
		HeapValue[] fields = obj.readFields();
		PrimitiveArrayRecord valueArray = this.findValueArray(fields);
		// EMPTY is shared, with both fields null, so callers must not change it.
		if (valueArray == null) return EMPTY;
		else {
			char[] chars = this.extractChars(fields, valueArray, 0);
			return new CharsResult(chars, valueArray);
		}
	}

	public final String readStringValue(InstanceRecord obj) {
		HeapValue[] fields = obj.readFields();
		PrimitiveArrayRecord valueArray = this.findValueArray(fields);
		return valueArray == null ? null : new String(this.extractChars(fields, valueArray, 0));
	}

	public final char[] readCharsAt(int index) {
		// The index must name an instance record, or the cast fails.
		InstanceRecord obj = (InstanceRecord)heapIndex.getRecord(index);
		HeapValue[] fields = obj.readFields();
		PrimitiveArrayRecord valueArray = this.findValueArray(fields);
		return valueArray == null ? null : this.extractChars(fields, valueArray, 0);
	}

	// Only a preview of at most 560 characters is decoded; the length is that of the full string.
	public final LimitedText readValue(InstanceRecord obj, int limit) {
		HeapValue[] fields = obj.readFields();
		PrimitiveArrayRecord valueArray = this.findValueArray(fields);
		if (valueArray == null) return null;
		else {
			String text = new String(this.extractChars(fields, valueArray, 560));
			PrimitiveArrayRecord recordVar = null;
			int length;
			// The length is that of the whole string: array length for class objects and the
			// no-offset layout, chars per coder when compressed, else the count field.
			if (this.isClassObject) {
				recordVar = valueArray;
				length = valueArray.length;
			} else if (this.compressed) {
				length = getLength(fields, valueArray);
			} else if (this.noOffsetField) {
				length = valueArray.length;
			} else {
				length = ((IntValue)fields[countFieldId]).value;
			}

			return new LimitedText(text, length);
		}
	}

	public final PrimitiveArrayRecord findValueRecord(InstanceRecord obj) {
		HeapValue[] fields = obj.readFields();
		return this.findValueArray(fields);
	}

	private PrimitiveArrayRecord findValueArray(HeapValue[] fields) {
		HeapValue value = fields[valueFieldId];
		return value != null && value instanceof PrimitiveArrayRecord ? (PrimitiveArrayRecord)value : null;
	}

	private char[] extractChars(HeapValue[] fields, PrimitiveArrayRecord record, int byteLimit) {
		int bytesToRead = 0;
		int offset = -1;
		int count = -1;
		// offset and count are read together; a layout with offset is expected to have count too.
		if (offsetFieldId != -1) {
			offset = ((IntValue)fields[offsetFieldId]).value;
			count = ((IntValue)fields[countFieldId]).value;
		}

		// The limit counts chars: compressed reads at most twice that many bytes, and the offset
		// layout clips count, e.g. 900 to 560.
		if (byteLimit > 0) {
			if (compressed) bytesToRead = Math.min(record.length, byteLimit * 2);
			else if (offset != -1) count = Math.min(count, byteLimit);
		}

		if (isClassObject) {
			return readChars(record, byteLimit);
		} else if (compressed) {
			// With no limit bytesToRead stays 0, the same value readChars passes to readFrom when
			// unlimited.
			byte[] bytes = (byte[])record.readFrom(bytesToRead);
			return decodeChars(bytes, fields, byteLimit);
		} else if (noOffsetField) {
			return readChars(record, byteLimit);
		} else {
			return count == 0 ? new char[0] : (char[])record.readRange(offset, count); // a count of 0 would read to the end
		}
	}
}
