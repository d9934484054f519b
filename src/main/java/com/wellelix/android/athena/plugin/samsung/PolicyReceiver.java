/*
 * Turns every broadcast it is registered for into an empty message 0 on the worker's handler; the
 * intent's action and extras are ignored.
 */
package com.wellelix.android.athena.plugin.samsung;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Runs the worker's apply again on a policy update or a package change.
 */
class PolicyReceiver extends BroadcastReceiver {
	private final SamsungWorker worker;

	PolicyReceiver(SamsungWorker worker) {
		this.worker = worker;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only queues the work, so onReceive returns at once and the handler decides what message
		// 0 runs.
		worker.handler.sendEmptyMessage(0);
	}
}
