package com.wellelix.android.athena.agent;

import android.content.Context;

/**
 * scriptLog is LogScope's timed wake lock under the name its caller uses.
 */
public final class AgentLog {
	public static LogScope scriptLog(Context context, int flags, String tag, long timeout) {
		return LogScope.acquire(context, flags, tag, timeout);
	}
}
