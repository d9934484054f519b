package com.wellelix.android.athena.agent;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds a wake lock (flags as PowerManager's, e.g. 1 = PARTIAL_WAKE_LOCK) while background work runs:
 * acquire/open until release/close, or acquire/logEvent with a timeout after which it lets go.
 */
public class LogScope {
	private final PowerManager.WakeLock lock;

	private LogScope(Context context, int flags, String tag, long timeout) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		lock = pm.newWakeLock(flags, tag);
		if (timeout > 0) lock.acquire(timeout);
		else lock.acquire();
	}

	public static LogScope acquire(Context context, int flags, String tag) {
		return new LogScope(context, flags, tag, 0);
	}

	public static LogScope acquire(Context context, int flags, String tag, long timeout) {
		return new LogScope(context, flags, tag, timeout);
	}

	public static LogScope open(Context context, int flags, String tag) { return acquire(context, flags, tag); }

	public static LogScope logEvent(Context context, int flags, String tag, long timeout) {
		return acquire(context, flags, tag, timeout);
	}

	public void release() {
		if (lock.isHeld()) lock.release();
	}

	public void close() { release(); }
}
