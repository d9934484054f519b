/*
 * Started-only service: each start logs the intent's extras to the host log, then stops itself for
 * that start id and asks not to be restarted.
 */
package com.wellelix.android.athena.plugin.touchdown;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.wellelix.android.athena.agent.Utilities;

/**
 * The endpoint this agent registers with the mail client: what the client sends back is logged
 * to the host log.
 */
public class ClientService extends Service
{
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && intent.getExtras() != null)
		{
			Utilities.logToHost(this, Log.INFO, "ACME MDM: ClientService", intent.getExtras().toString());
		}
		// stopSelf(startId) stops the service only when no later start has arrived.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding is refused by returning null.
		return null;
	}
}
