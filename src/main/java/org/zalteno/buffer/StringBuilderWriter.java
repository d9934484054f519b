/*
 * Writer that appends everything to an in-memory StringBuilder, whose text toString returns.
 */
package org.zalteno.buffer;

import java.io.Serializable;
import java.io.Writer;

public class StringBuilderWriter extends Writer implements Serializable {
	private final StringBuilder builder;

	public StringBuilderWriter() {
		this.builder = new StringBuilder();
	}

	public StringBuilderWriter(int capacity) {
		this.builder = new StringBuilder(capacity);
	}

	public Writer append(char value) {
		builder.append(value);
		return this;
	}

	public Writer append(CharSequence value) {
		builder.append(value);
		return this;
	}

	public Writer append(CharSequence value, int start, int end) {
		builder.append(value, start, end);
		return this;
	}

	/**
	 * close and flush do nothing, so the writer can still be written to and read after close.
	 */
	public void close() {
	}

	public void flush() {
	}

	public void write(String value) {
		// A null string or array is silently ignored rather than throwing.
		if (value != null) {
			builder.append(value);
		}
	}

	public void write(char[] value, int offset, int length) {
		if (value != null) {
			builder.append(value, offset, length);
		}
	}

	public String toString() {
		return builder.toString();
	}
}
