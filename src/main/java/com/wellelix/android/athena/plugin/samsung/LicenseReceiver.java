/*
 * Handles the license status broadcast: it logs the extras, turns the error code into a readable
 * message, reports that message to the host, stores the status and message as properties in
 * SamsungDatabase, and then broadcasts either an activation notice or a plugin action. Any other
 * action is logged and ignored.
 */
package com.wellelix.android.athena.plugin.samsung;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.wellelix.android.athena.AppResources;
import com.wellelix.android.athena.agent.Utilities;

/**
 * Receives Samsung ELM license status broadcasts and records the result.
 */
public class LicenseReceiver extends BroadcastReceiver {
	
    /**
     * Plugin action name.
     */
    private final String pluginAction = "com.wellelix.android.athena.host.HostEngine.ACTION_PLUGIN";
    
	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
        // A missing intent or action ends processing before any property is written or any
        // broadcast is sent.
        if (intent == null || intent.getAction() == null) {
        	Log.e("EXAMPLECO MDM: LicenseReceiver", "Null intent received!");
        	return;
        }

		String action = intent.getAction();
		Intent samsungIntent;
		Log.d("EXAMPLECO MDM: LicenseReceiver", "Received " + action);
		if (action.equals("edm.intent.action.license.status") == true) {
			String logMessage = "";
			String license_status = intent.getStringExtra("edm.intent.extra.license.status");
			// A missing error code reads as -1, which the switch below maps to its own message.
			int errorCode = intent.getIntExtra("edm.intent.extra.license.errorcode", -1);
			Log.d("EXAMPLECO MDM: LicenseReceiver", "status: " + license_status);
			Log.d("EXAMPLECO MDM: LicenseReceiver", "result_type: " + intent.getIntExtra("edm.intent.extra.license.result_type", -1));
			Log.d("EXAMPLECO MDM: LicenseReceiver", "perm_group: " + intent.getStringExtra("edm.intent.extra.license.perm_group"));
			Log.d("EXAMPLECO MDM: LicenseReceiver", "errorcode: " + intent.getIntExtra("edm.intent.extra.license.errorcode", -1));
			// Codes not listed here leave logMessage as the empty string, which is then logged and
			// stored as is.
			switch (errorCode) {
			case 0:
				logMessage = "ELM license activation successful";	
				break;
			case 101:
				logMessage = "Null parameter.";
				break;
			case 102:
				logMessage = "Unknown error.";
				break;
			case 201:
				logMessage = "Invalid license.";
				break;
			case 202:
				logMessage = "No more registration with this license.";
				break;
			case 203:
				logMessage = "License terminated.";
				break;
			case 204:
				logMessage = "Invalid package name.";
				break;
			case 205:
				logMessage = "Not current date.";
				break;
			case 301:
				logMessage = "Internal error.";
				break;
			case 401:
				logMessage = "Internal server error.";
				break;
			case 501:
				logMessage = "Network disconnected.";
				break;
			case 502:
				logMessage = "General network error.";
				break;
			case 601:
				logMessage = "User cancelled out of ELM license agreement.";
				break;
			case -1:
				logMessage = "Unknown exception. Default errorCode value returned.";
				break;

			}
			Utilities.logToHost(context, 3, "EXAMPLECO MDM: LicenseReceiver", logMessage);
			
			SamsungDatabase database = SamsungDatabase.getInstance(context);
			// license_status is null when the extra is absent; setProperty then deletes the
			// elmStatus row instead of storing a value.
			database.setProperty("elmStatus", license_status);
			database.setProperty("elmErrorMessage", logMessage);
			
			// Only code 0 sends the activation broadcast; every other code, including -1 and
			// unlisted ones, sends the plugin action carrying collector_action_process as its id.
			if (errorCode == 0) {
				samsungIntent = new Intent("com.wellelix.android.athena.plugin.samsung.SamsungEngine.ELM_ACTIVATED");
			} else {
				samsungIntent = new Intent(pluginAction);
				samsungIntent.putExtra("id", AppResources.StringIds.collector_action_process);
			}
			context.sendBroadcast(samsungIntent);
		} 
	}
}
