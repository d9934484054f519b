/*
 * Starts HostService and logs a "Boot" event whenever this receiver is triggered. After a package
 * replacement it also marks the agent config as needing an update.
 */
package com.wellelix.android.athena.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.wellelix.android.athena.agent.AgentPrefs;
import com.wellelix.android.athena.agent.LogScope;

public class BootReceiver extends BroadcastReceiver {

	/*
	 * Starts the host service on boot and flags a config update after the package was replaced.
	 * 
	 */
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Returns early on a missing intent or action; without this check, the equals call below
		// would throw.
		if (intent == null || intent.getAction() == null) {
			Log.e("DEVICE AGENT: BootReceiver", "Null intent received!");
			return;
		}
		String intentAction = intent.getAction();
		
		// Started for every delivered action, not only for boot.
		context.startService(new Intent(context, HostService.class));
		
		LogScope.logEvent(context, 1, "Boot", 10000L);
		
		// Only the package-replaced action sets the config-update flag; boot alone does not.
		if (intentAction.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
			AgentPrefs.setAgentConfigUpdateState(context, true);
		}
				
	}
}
