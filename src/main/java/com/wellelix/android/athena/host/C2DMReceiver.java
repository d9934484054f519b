/*
 * Queues each incoming push intent in the shared IntentQueue and starts HostService to process it,
 * then logs a "C2DM" event.
 */
package com.wellelix.android.athena.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wellelix.android.athena.agent.LogScope;

public class C2DMReceiver extends BroadcastReceiver {

	/*
	 * Queue C2DM messages and start the host service to process them
	 * 
	 */
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Queued before startService so the message is already waiting when the service runs.
		IntentQueue.getInstance().enqueue(intent);
		context.startService(new Intent(context, HostService.class));
		LogScope.logEvent(context, 1, "C2DM", 10000L);
	}
}
