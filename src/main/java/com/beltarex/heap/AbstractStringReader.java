/*
 * Decodes the text of heap string records for subclasses, picking a layout once from the class's
 * fields. With a "coder" field the layout is compressed: the backing bytes go through decodeChars
 * and getLength. Otherwise readChars takes the array as chars. A field whose name starts with
 * "$class$" marks a class object and sets neither flag.
 */
package com.beltarex.heap;

public abstract class AbstractStringReader {
	protected final ClassInfo classInfo;
	public final boolean uncompressed;
	public final boolean compressed;
	public final boolean isClassObject;
	private final int coderFieldId;
	/**
	 * Returned by readChars when the array read yields neither a char[] nor a byte[].
	 */
	private static final char[] CORRUPT_MARKER = "*** HEAPVIEW-DETECTED CORRUPT STRING ***".toCharArray();

	protected AbstractStringReader(ClassInfo classInfo) {
		super();
		this.classInfo = classInfo;
		FieldInfo[] fieldInfos;
		int fieldCount = (fieldInfos = this.classInfo.getFields()).length;

		for(int fieldIndex = 0; fieldIndex < fieldCount; ++fieldIndex) {
			FieldInfo fieldInfo;
			// The first such field ends the scan and returns early, leaving both layout flags
			// false and no coder field.
			if ((fieldInfo = fieldInfos[fieldIndex]).name.startsWith("$class$")) {
				this.isClassObject = true;
				this.uncompressed = false;
				this.compressed = false;
				this.coderFieldId = -1;
				return;
			}
		}

		this.isClassObject = false;
		this.coderFieldId = classInfo.findFieldIndex("coder").orElse(-1);
		this.compressed = this.coderFieldId != -1;
		this.uncompressed = !this.compressed;
	}

	// Coder 0 is Latin-1 (one byte per char), otherwise UTF-16 with the low byte first.
	protected final char[] decodeChars(byte[] bytes, HeapValue[] fields, int byteLimit) {
		ByteValue coderValue = (ByteValue)fields[coderFieldId];
		char[] resultChars;
		int charCount;
		int halfLength;
		if (coderValue.value == 0) {
			// A byteLimit of zero or less means no limit; with 10 bytes and a limit of 4, four
			// chars result.
			charCount = byteLimit > 0 ? Math.min(bytes.length, byteLimit) : bytes.length;
			resultChars = new char[charCount];

			for(int i = 0; i < charCount; ++i) {
				resultChars[i] = (char)(bytes[i] & 255);
			}
		} else {
			// An odd trailing byte is dropped; the bytes 0x41, 0x00 give 'A'.
			halfLength = bytes.length >> 1;
			charCount = byteLimit > 0 ? Math.min(halfLength, byteLimit) : halfLength;
			resultChars = new char[charCount];

			int byteIndex = 0;
			for(int charIndex = 0; charIndex < charCount; ++charIndex) {
				resultChars[charIndex] = (char)(bytes[byteIndex++] & 255 | (bytes[byteIndex++] & 255) << 8);
			}
		}

		return resultChars;
	}

	protected final int getLength(HeapValue[] fields, PrimitiveArrayRecord valueArray) {
		ByteValue coderValue = (ByteValue)fields[this.coderFieldId];
		// Length in chars: a 12-byte array is 12 Latin-1 chars or 6 UTF-16 chars.
		return coderValue.value == 0 ? valueArray.length : valueArray.length >> 1;
	}

	protected static char[] readChars(PrimitiveArrayRecord valueArray, int byteLimit) {
		if (valueArray.classInfo.fieldType == FieldType.CHAR_ARRAY) {
			return (char[])valueArray.readFrom(byteLimit);
		} else {
			Object raw;
			if ((raw = valueArray.readFrom(byteLimit)) instanceof byte[]) {
				byte[] arrayBytes = (byte[])raw;
				int arrayByteLength = arrayBytes.length;
				char[] arrayChars = new char[arrayByteLength];

				for(int i = 0; i < arrayByteLength; ++i) {
					arrayChars[i] = (char)(arrayBytes[i] & 255);
				}

				return arrayChars;
			} else {
				return CORRUPT_MARKER;
			}
		}
	}
}
