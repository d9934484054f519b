/*
 * Positive-button handler of the disable dialog: it broadcasts the start-cleanup action with
 * ADMIN_STATE 0, which AgentCleanUpReceiver maps to the 10000 ms wipe delay. The activity stays
 * open to show the cleanup dialogs.
 */
package com.wellelix.android.athena.mdmadmin;

import android.content.DialogInterface;
import android.content.Intent;

class StartCleanupListener implements DialogInterface.OnClickListener
{
	final AdminDisableConfirmationActivity activity;
	
	StartCleanupListener(AdminDisableConfirmationActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		Intent broadcastIntent = new Intent("com.wellelix.android.athena.ACTION_START_CLEANUP");
		broadcastIntent.putExtra("ADMIN_STATE", (byte) 0);
		activity.sendBroadcast(broadcastIntent);
	}
}
