package org.zalteno.buffer;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Grows by adding buffers rather than copying into a larger array, so bytes are copied only once,
 * in toByteArray. count - bufferStart is always the write position in currentBuffer.
 */
public class ByteArrayBuilder extends OutputStream {

	/**
	 * A byte array from which instances return zero bytes.
	 */
	private static final byte[] EMPTY_BYTES = {};

	/**
	 * The list of buffers, which grows and never reduces.
	 */
	private final List<byte[]> buffers = new ArrayList<byte[]>();

	/**
	 * The index of the current buffer.
	 */
	private int bufferIndex;

	/**
	 * The total number of bytes in all the previous buffers.
	 */
	private int bufferStart;

	/**
	 * The total count of bytes written.
	 */
	private int count;

	/**
	 * The current buffer.
	 */
	private byte[] currentBuffer;

	/**
	 * Creates a new byte array output stream, with a buffer capacity of the
	 * specified size, in bytes.
	 * 
	 * @param size
	 *            the initial size
	 * @throws IllegalArgumentException
	 *             if size is negative
	 */
	public ByteArrayBuilder(int size) {
		if (size < 0) {
			throw new IllegalArgumentException("Negative initial size: "
					+ size);
		}
		// Taking the lock makes the fields set here visible to threads that later synchronize on
		// this.
		synchronized (this) {
			needNewBuffer(size);
		}
	}

	/**
	 * Creates a new byte array output stream.
	 */
	public ByteArrayBuilder() {
		this(1024);
	}

	/**
	 * Makes a new buffer available either by allocating a new one or re-cycling
	 * an existing one.
	 * 
	 * @param newcount
	 *            the size of the buffer if one is created
	 */
	private void needNewBuffer(int newcount) {
		if (bufferIndex < buffers.size() - 1) {
			// Recycling old buffer
			bufferStart += currentBuffer.length;
			bufferIndex++;
			currentBuffer = buffers.get(bufferIndex);
		} else {
			// Creating new buffer
			int newBufferSize;
			// First call, from the constructor: the buffer gets exactly the requested size, which
			// may be 0.
			if (currentBuffer == null) {
				newBufferSize = newcount;
				bufferStart = 0;
			} else {
				// At least double the previous buffer, or more if the
				// remaining bytes need it
				newBufferSize = Math.max(
						currentBuffer.length << 1,
						newcount - bufferStart);
				bufferStart += currentBuffer.length;
			}
			bufferIndex++;
			currentBuffer = new byte[newBufferSize];
			buffers.add(currentBuffer);
		}
	}

	/**
	 * Writes the specified bytes to this byte array output stream.
	 * 
	 * @param buffer
	 *            the buffer to write
	 * @param offset
	 *            the index of the first byte to write
	 * @param len
	 *            the number of bytes to write
	 */
	public void write(byte buffer[], int offset, int len) {
		// The (offset + len) < 0 test catches int overflow of the sum.
		if ((offset < 0) || (offset > buffer.length) || (len < 0)
				|| ((offset + len) > buffer.length) || ((offset + len) < 0)) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return;
		}
		synchronized (this) {
			int newcount = count + len;
			int remaining = len;
			int inBufferPos = count - bufferStart;
			while (remaining > 0) {
				// Fill what is left of the current buffer, then move on. Passing newcount lets a
				// new buffer take the whole remainder at once.
				int part = Math.min(remaining, currentBuffer.length
						- inBufferPos);
				// offset + len - remaining is the first source byte not yet copied.
				System.arraycopy(buffer, offset + len - remaining,
						currentBuffer, inBufferPos, part);
				remaining -= part;
				if (remaining > 0) {
					needNewBuffer(newcount);
					inBufferPos = 0;
				}
			}
			// count advances only after every byte is placed.
			count = newcount;
		}
	}

	/**
	 * Writes the specified byte to this byte array output stream.
	 * 
	 * @param oneByte
	 *            the byte to be written
	 */
	public synchronized void write(int oneByte) {
		int inBufferPos = count - bufferStart;
		// A zero-size first buffer lands here too: max(0, count + 1) gives a 1-byte buffer.
		if (inBufferPos == currentBuffer.length) {
			needNewBuffer(count + 1);
			inBufferPos = 0;
		}
		currentBuffer[inBufferPos] = (byte) oneByte;
		count++;
	}

	/**
	 * Has no effect. The methods in this class can be called after the stream
	 * has been closed without generating an IOException.
	 */
	public void close() {
	}

	/**
	 * Returns a copy of all bytes written so far.
	 */
	public synchronized byte[] toByteArray() {
		// Every empty builder returns the same shared zero-length array.
		if (count == 0) {
			return EMPTY_BYTES;
		}
		byte[] newbuf = new byte[count];
		int remaining = count;
		int pos = 0;
		for (byte[] buf : buffers) {
			// Only the last buffer in use is partly filled, so taking the minimum with remaining
			// trims it.
			int c = Math.min(buf.length, remaining);
			System.arraycopy(buf, 0, newbuf, pos, c);
			pos += c;
			remaining -= c;
			if (remaining == 0) {
				break;
			}
		}
		return newbuf;
	}

	public String toString() {
		// Decodes with the platform default charset.
		return new String(toByteArray());
	}
}
