/*
 * Asks the user to confirm turning off device admin before the agent cleanup starts. If the
 * persisted cleanup-pending flag is already set, the activity closes at once. Otherwise it
 * registers a close receiver and an AgentCleanUpReceiver bound to itself, then shows a dialog that
 * cannot be cancelled. The positive button broadcasts the start-cleanup action through
 * StartCleanupListener; that broadcast comes back to the registered receiver, which shows progress
 * and result dialogs over this activity. The negative button goes through CancelCleanupListener to
 * disableAdminAndFinish, and onDestroy unregisters both receivers.
 */
package com.wellelix.android.athena.mdmadmin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.wellelix.android.athena.AppResources;
import com.wellelix.android.athena.agent.AgentPrefs;
import com.wellelix.android.athena.agent.Utilities;
import com.wellelix.android.athena.enterprise.EnterpriseDeviceManagerWrapper;

public class AdminDisableConfirmationActivity extends Activity
{
	private AdminDisableCloseReceiver closeReceiver = null;
	private AgentCleanUpReceiver cleanUpReceiver = null;
    
    private AlertDialog.Builder dialogBuilder = null;
    private AlertDialog dialog = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Returning here leaves both receivers null. onDestroy tolerates that: the cleanup
        // unregister sits in a try block and the close receiver is null-checked.
        if (DisableMonitor.isCleanupPending(this))
        {
        	finish();
        	return;
        }
        
        // Lets other components close this activity by broadcasting its ACTION_CLOSE action.
        closeReceiver = new AdminDisableCloseReceiver();
        closeReceiver.register();
        
        setTitle(Utilities.getAppLabel(this));
        
        // The receiver keeps this activity so it can show its dialogs over it. Because it is
        // registered for the start action, the positive button's broadcast reaches it here.
        cleanUpReceiver = new AgentCleanUpReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.wellelix.android.athena.ACTION_START_CLEANUP");
        intentFilter.addAction("com.wellelix.android.athena.ACTION_FINISHED_CLEANUP");
        // Only senders holding the package's BROADCAST permission are delivered. A null handler
        // runs onReceive on the main thread, which the dialogs need.
        registerReceiver(cleanUpReceiver, intentFilter, getPackageName() + ".permission.BROADCAST", null);
        
        showConfirmationDialog();
    }

	private void showConfirmationDialog() 
	{
		// Dismissing an earlier dialog first keeps at most one confirmation on screen. Errors,
		// such as a window that is already gone, are ignored.
		if(dialog != null)
		{
			try
			{
				dialog.dismiss();
			}
			catch ( Exception e )
			{
				
			}
		}
		
		try
		{
			dialog = null;
			dialogBuilder = null;
			dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
			dialogBuilder.setTitle(getString(AppResources.StringIds.status_log_warning));
			// Not cancelable, so back cannot close the dialog. One of the two buttons must be
			// chosen.
			dialogBuilder.setCancelable(false);
			
			// A stored text wins. If it is null, empty or whitespace only, the bundled string
			// resource is used.
			String dialogText = AgentPrefs.getStringSetItem(this, "mdm_deactivate_confirmation"); 
	        if(null == dialogText || dialogText.trim().length() <= 0) {
	        	dialogText = getString(AppResources.StringIds.mdm_deactivate_confirmation);
	        }
	        
			dialogBuilder.setMessage(dialogText);
			dialogBuilder.setPositiveButton(getString(AppResources.StringIds.button_yes), new StartCleanupListener(this));
			dialogBuilder.setNegativeButton(getString(AppResources.StringIds.button_no), new CancelCleanupListener(this));
			
			try
			{
				// If creating or showing the dialog throws, the activity acts as if the user
				// declined: admin becomes removable and the activity finishes, so it is never left
				// open without a dialog.
				dialog = dialogBuilder.create();
				dialog.show();
			}
			catch ( Exception e )
			{
				Log.d("ACME MDM: AdminDisableConfirmationActivity", "Cannot show dialog : " + e.getMessage());
				e.printStackTrace();
				disableAdminAndFinish();
			}
		}
		catch ( Exception e )
		{
			Log.d("ACME MDM: AdminDisableConfirmationActivity", "Cannot show dialog : " + e.getMessage());
			e.printStackTrace();
			disableAdminAndFinish();
		}			
	}
	
	/**
	 * Clears Utilities.unmanaging and makes the admin removable. A failure there is only logged, and
	 * the activity closes either way.
	 */
	final void disableAdminAndFinish()
	{
		Utilities.unmanaging = false;

        try 
		{
            EnterpriseDeviceManagerWrapper agentDeviceManager = new EnterpriseDeviceManagerWrapper(this);
            if( null != agentDeviceManager ) {
                agentDeviceManager.setAdminRemovable(true);
            }
        } 
        catch (Exception e) 
        {
        	Log.d("ACME MDM: AdminDisableConfirmationActivity", e.getMessage() + "");
        	e.printStackTrace();
        }
		
		finish();
	}

	@Override
    protected void onDestroy() 
	{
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
	
	private class AdminDisableCloseReceiver extends BroadcastReceiver
	{

	    /**
	     * Unregistering first means a repeated register call never leaves the receiver registered
	     * twice. unregister swallows the error for a receiver that is not registered.
	     */
	    public void register()
	    {
	    	unregister();
	    	
	        IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction("com.wellelix.android.athena.mdmadmin.AdminDisableConfirmationActivity.ACTION_CLOSE");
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

	    	// Finishes the enclosing activity, which in turn triggers onDestroy's unregistering.
	    	if (action.equals("com.wellelix.android.athena.mdmadmin.AdminDisableConfirmationActivity.ACTION_CLOSE"))
	    	{
	    		Log.d("ACME MDM: AdminDisableConfirmationActivity", action);
	    		finish();
	    	}
		}

	}
}
