/*
 * Value type for one stack trace frame, with equality and hashing over all four fields, rendered
 * as Class.method(File:line).
 */
package com.beltarex.heap;

import com.beltarex.license.MarkupFormatter;

public final class StackFrame {
	public final String className;
	public final String methodName;
	private String fileName;
	private int lineNumber;

	public StackFrame(String className, String methodName, String fileName, int lineNumber) {
		super();
		this.className = className;
		this.methodName = methodName;
		this.fileName = fileName;
		this.lineNumber = lineNumber;
	}

	@Override
	public final boolean equals(Object obj) {
		// fileName must be non-null here and in hashCode, since both call methods on it.
		if (!(obj instanceof StackFrame)) return false;
		else {
			StackFrame that = (StackFrame)obj;
			if (!className.equals(that.className)) return false;
			else if (!methodName.equals(that.methodName)) return false;
			else if (!fileName.equals(that.fileName)) return false;
			else return lineNumber == that.lineNumber;
		}
	}

	@Override
	public final int hashCode() {
		int hash = className.hashCode();
		hash = hash * 31 + methodName.hashCode();
		hash = hash * 31 + fileName.hashCode();
		return hash * 31 + lineNumber;
	}

	public final String format(MarkupFormatter formatter) {
		StringBuilder builder;
		(builder = new StringBuilder(100)).append(formatter.classRef(className)).append('.');
		builder.append(formatter.methodRef(methodName));
		builder.append("(");
		// A line of -3 reads as "Native method"; any other non-positive line keeps the file name
		// with "line not available".
		if (lineNumber > 0) {
			// Only class and method pass through the formatter; the file name is appended as is.
			builder.append(fileName).append(':').append(lineNumber);
		} else if (lineNumber == -3) {
			builder.append("Native method");
		} else {
			builder.append(fileName).append(", line not available");
		}

		builder.append(')');
		return builder.toString();
	}

	public final boolean isNativeMethod() {
		return lineNumber == -3;
	}

	@Override
	public final String toString() {
		return format(MarkupFormatter.plain());
	}
}
