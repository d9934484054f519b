/*
 * Wraps an input stream and keeps a running total of the bytes its reads return, readable through
 * getBytesRead. Reads are serialized on one lock, while close, available and the open check share
 * a second lock, so close can run while a read is blocked in the delegate. Once closed, the
 * delegate is set to null and any later read or available call fails with an IOException.
 */
package com.wellelix.android.athena.agent;

import java.io.IOException;
import java.io.InputStream;

public final class CountingInputStream extends InputStream {
	private final Object readLock = new Object();
	private final Object closeLock = new Object();

	private final ByteCounter counter = new ByteCounter();

	private InputStream is = null;

	public CountingInputStream(InputStream is) {
		super();

		if (is == null)
			throw new NullPointerException();

		this.is = is;
	}

	public int available() throws IOException {
		synchronized (closeLock) {
			return getOpenStream().available();
		}
	}

	public void close() throws IOException {
		synchronized (closeLock) {
			try {
				if (is != null)
					is.close();
			} finally {
				is = null;
			}
		}
	}

	public int read() throws IOException {
		synchronized (readLock) {
			int value = getOpenStream().read();
			// A result of -1 marks end of stream and is not counted.
			if (value >= 0)
				counter.increment();
			return value;
		}
	}

	public int read(byte[] b, int off, int len) throws IOException {
		synchronized (readLock) {
			int value = getOpenStream().read(b, off, len);
			// A return of 0 or -1 adds nothing to the total.
			if (value > 0)
				counter.add(value);
			return value;
		}
	}

	public long getBytesRead() {
		return counter.getCount();
	}

	private InputStream getOpenStream() throws IOException {
		synchronized (closeLock) {
			if (is == null)
				throw new IOException("Connection Closed");
			return is;
		}
	}
}
