package com.wellelix.android.athena.agent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One-shot signal that other threads can wait for with a timeout.
 */
public class CancelFlag {
	private final CountDownLatch latch = new CountDownLatch(1);

	public void setSignaled(boolean signaled) {
		if (signaled) latch.countDown();
	}

	public void set(boolean signaled) { setSignaled(signaled); }

	public boolean isSignaled() {
		return latch.getCount() == 0;
	}

	/** Waits up to millis; true when the flag was signaled. */
	public boolean waitFor(long millis) throws InterruptedException {
		return latch.await(millis, TimeUnit.MILLISECONDS);
	}

	public boolean await(int millis) throws InterruptedException { return waitFor(millis); }
}
