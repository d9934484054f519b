/*
 * Runs the worker's apply step on the given looper's thread for each delivered message, whatever
 * its content.
 */
package com.wellelix.android.athena.plugin.samsung;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.wellelix.android.athena.agent.Utilities;

class SamsungWorkerHandler extends Handler {
	final SamsungWorker worker;

	SamsungWorkerHandler(SamsungWorker worker, Looper looper) {
		super(looper);
		this.worker = worker;
	}

	@Override
	public void handleMessage(Message message) {
		try {
			worker.apply();
		}
		catch (Exception e) {
			String msg = e.toString();
			Utilities.logToHost(worker.context, Log.ERROR, "EXAMPLECORP MDM: SamsungWorker", msg);
		}
	}
}
