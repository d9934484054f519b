/*
 * Keeps one process-wide monitor that listens for the device-admin-disabled broadcast and starts
 * an AdminDisabledCleanup for it. getInstance creates the monitor, and creation registers the
 * receiver. isActive only reports whether the monitor exists, which AgentCleanUpReceiver checks
 * before starting cleanup. The static cleanup-pending methods store a flag in the MDM_SETTINGS
 * preferences and work without an instance. startMonitoring, stopMonitoring and onReceive all lock
 * the instance, so the receiver and the cleanup object are replaced atomically.
 */
package com.wellelix.android.athena.mdmadmin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import com.wellelix.android.athena.agent.AgentContext;
import com.wellelix.android.athena.agent.AgentLog;

public class DisableMonitor
{
	
	private Context context;
	private AgentContext contextSource;
	
	private DisableMonitor.DisableReceiver disableReceiver;
	private AdminDisabledCleanup updateThread;
	
	private static DisableMonitor instance = null;

	// a private constructor to prevent instantiation
	private DisableMonitor(AgentContext contextSource)
	{
		this.contextSource = contextSource;
		this.context = contextSource.getContext();
		
		// Monitoring begins as soon as the singleton is built, so getInstance alone is enough to
		// start listening.
		startMonitoring();
	}

	/**
	 * Only the first caller's context source is used; arguments passed by later calls are ignored.
	 */
	public static synchronized DisableMonitor getInstance(AgentContext contextSource)
	{
		if (instance == null)
		{
			instance = new DisableMonitor(contextSource);
		}
		
		return instance;
	}
	
	public static boolean isActive()
	{
		return instance != null;
	}

	public synchronized void startMonitoring()
	{
		// Stopping first means a restart replaces the old receiver instead of adding a second one.
		// The new receiver registers itself in its constructor.
		stopMonitoring();

		disableReceiver = new DisableMonitor.DisableReceiver();
	}
	
	public synchronized void stopMonitoring()
	{
	    if(null != updateThread)
	    {
	        // Marks the running cleanup finished and drops it, so the next broadcast can start a
	        // fresh one.
	        updateThread.markUpdateFinished();
	    	updateThread = null;
	    }
	    
		if (disableReceiver != null)
		{
			disableReceiver.unregister();
			disableReceiver = null;
		}	    
	}
	
	public static void setCleanupPending(Context context, boolean pending)
	{
        SharedPreferences settings = context.getSharedPreferences("MDM_SETTINGS", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("key_cleanup", pending);
        // commit writes synchronously, so isCleanupPending sees the new value as soon as this
        // returns.
        editor.commit();
	}
	
	public static boolean isCleanupPending(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences("MDM_SETTINGS", 0);
    	// Defaults to false when the flag has never been written.
    	return settings.getBoolean("key_cleanup", false);
	}
	
	private class DisableReceiver extends BroadcastReceiver
	{
		
		public DisableReceiver()
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.wellelix.android.athena.ACTION_DEVICE_ADMIN_DISABLED");
			try 
			{
			    // A registration failure is swallowed, in which case the receiver never fires.
			    context.registerReceiver(this, filter, context.getPackageName() + ".permission.BROADCAST", null);
			} 
			catch (Exception e) 
			{
				
			}
		}
		
		public void unregister()
	    {
	        try
	        {
	            context.unregisterReceiver(this);
	        }
	        catch (Exception e)
	        {
	        }
	    }

	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    	synchronized (DisableMonitor.this)
	    	{
	    	    Log.d("ACME MDM: AdminDisabledUpdateEngine", "onReceive.Action::" + intent.getAction());
	    	    // The identity check ignores broadcasts reaching a receiver that stopMonitoring
	    	    // has already replaced.
	    	    if (disableReceiver != this || !intent.getAction().equals("com.wellelix.android.athena.ACTION_DEVICE_ADMIN_DISABLED"))
	    		{
	    	    	return;
	    		}

	    	    AgentLog.scriptLog(context, 1, "MDMDisableUpdateEngine", 10000L);
	    		Log.d("ACME MDM: AdminDisabledUpdateEngine", "onReceive. Within Action " + intent.getAction());
	    		
    			// Only one cleanup runs at a time. Repeated broadcasts while one is still
    			// unfinished are only logged.
    			if (updateThread == null || updateThread.isUpdateFinished())
    			{
    			    Log.d("ACME MDM: AdminDisabledUpdateEngine", "onReceive AdminDisabledUpdateThread started");
    		        updateThread = new AdminDisabledCleanup(contextSource);
    			}
	    	}	    	
	    }
	}
}
