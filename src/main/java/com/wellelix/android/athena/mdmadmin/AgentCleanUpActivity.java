/*
 * Starts agent cleanup at once, without asking the user. onCreate registers a close receiver and
 * an AgentCleanUpReceiver bound to this activity, then broadcasts the start-cleanup action with
 * ADMIN_STATE 1. The receiver maps that value to the short wipe delay and shows its progress and
 * result dialogs over this activity. onDestroy unregisters both receivers.
 */
package com.wellelix.android.athena.mdmadmin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

public class AgentCleanUpActivity extends Activity
{
	private AgentCleanUpCloseReceiver closeReceiver = null;
	private AgentCleanUpReceiver cleanUpReceiver = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        Log.d("ACME MDM: AgentCleanUpActivity", "onCreate()");
        
        closeReceiver = new AgentCleanUpCloseReceiver();
        closeReceiver.register();
        
        // The receiver is registered before the broadcast is sent, so this activity's own receiver
        // can receive the start action.
        cleanUpReceiver = new AgentCleanUpReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.wellelix.android.athena.ACTION_START_CLEANUP");
        intentFilter.addAction("com.wellelix.android.athena.ACTION_FINISHED_CLEANUP");
        registerReceiver(cleanUpReceiver, intentFilter, getPackageName() + ".permission.BROADCAST", null);
        
        Intent broadcastIntent = new Intent("com.wellelix.android.athena.ACTION_START_CLEANUP");
        // The byte cast matters: the receiver reads the value with getByteExtra, which returns its
        // default of 0 for an int extra and so would pick the long delay.
        broadcastIntent.putExtra("ADMIN_STATE", (byte) 1);
        sendBroadcast(broadcastIntent);
        
        Log.d("ACME MDM: AgentCleanUpActivity", "broadcast sent to start cleanup");
    }
    
    @Override
    protected void onDestroy() 
	{    
    	Log.d("ACME MDM: AgentCleanUpActivity", "onDestroy()");
    	
    	// Unregistering fails if registration never happened; the try block ignores that.
    	try
		{
			unregisterReceiver(cleanUpReceiver);
		}
		catch ( Exception e )
		{
			
		}
		
		if (null != closeReceiver)
		{
			closeReceiver.unregister();
		}
		
		super.onDestroy();
	}
	
	private class AgentCleanUpCloseReceiver extends BroadcastReceiver
	{

	    public void register()
	    {
	    	// Unregistering first means repeated register calls never leave a double registration.
	    	unregister();
	    	
	        IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction("com.wellelix.android.athena.mdmadmin.AgentCleanUpActivity.ACTION_CLOSE");
	        registerReceiver(this, intentFilter, getPackageName() + ".permission.BROADCAST", null);
	    }

	    public void unregister()
	    {
	        try
	        {
	            unregisterReceiver(this);
	        }
	        catch (Exception e)
	        {
	        }
	    }

	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
			String action = intent.getAction();

	    	// Finishing the activity triggers onDestroy, which removes both receivers.
	    	if (action.equals("com.wellelix.android.athena.mdmadmin.AgentCleanUpActivity.ACTION_CLOSE"))
	    	{
	    		finish();
	    	}
		}

	}
}
