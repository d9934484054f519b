/*
 * Ties the host engine's life to the service: one manager is created per service instance and
 * stopped in onDestroy.
 */
package com.wellelix.android.athena.host;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The long-running host service: swaps in staged assets, then runs the host engine until it is
 * stopped.
 */
public class HostService extends Service
{
	private HostManager manager = null;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Assets are swapped before the manager exists, so the engine starts on the updated set.
		AssetUpdater.updateAssets(this);
		manager = new HostManager(this);
		manager.start(true);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		manager.stop();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
