package com.wellelix.android.athena.agent;

/**
 * A running count plus the time elapsed since it was made.
 */
public class ByteCounter {
	private final long start = System.currentTimeMillis();
	private long count;

	public void increment() { count++; }
	public void add(long n) { count += n; }
	public long getCount() { return count; }
	public long elapsedMillis() { return System.currentTimeMillis() - start; }
}
