/*
 * Stream helpers that copy an input stream into an output stream in 4096-byte chunks and count the
 * bytes. They can also collect a whole stream into a byte array. A static initializer computes the
 * line separator that PrintWriter emits.
 */
package org.zalteno;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.zalteno.buffer.ByteArrayBuilder;
import org.zalteno.buffer.StringBuilderWriter;

public class StreamUtils {
	public static final char fileSeparator = File.separatorChar;
	public static final String lineSeparator;
	
	static {
		// Printing an empty line into an in-memory writer captures exactly the separator that
		// println writes on this platform.
		StringBuilderWriter buf = new StringBuilderWriter(4);
		PrintWriter out = new PrintWriter(buf);
		out.println();
		lineSeparator = buf.toString();
		out.close();
	}
	/**
	 * Stream to byte
	 */
	public static byte[] toByteArray(InputStream in) throws IOException {
		ByteArrayBuilder buf=new ByteArrayBuilder();
		copyCount(in, buf);
		return buf.toByteArray();
	}

	/**
	 * Copy stream to stream
	 */
	public static int copyCount(InputStream input, OutputStream output) throws IOException {
		long count = copyLong(input, output);
		// A total above Integer.MAX_VALUE is reported as -1 rather than a wrapped negative count,
		// but all bytes are still copied.
		return count > 0x7fffffff ? -1 : (int) count;
	}

	/**
	 * Copy stream to stream
	 */
	public static long copyLong(InputStream input, OutputStream output) throws IOException {
		return copyBuffered(input, output, new byte[4096]);
	}

	/**
	 * Copy stream to stream
	 */
	public static long copyBuffered(InputStream input, OutputStream output, byte[] buf) throws IOException {
		// Reads until end of stream and leaves both streams open; the caller closes them.
		long count = 0L;
		int chars;
		while (-1 != (chars = input.read(buf))) {
			output.write(buf, 0, chars);
			count += chars;
		}
		return count;
	}
	
	
}
