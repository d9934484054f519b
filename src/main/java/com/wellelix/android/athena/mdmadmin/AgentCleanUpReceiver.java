/*
 * Drives the cleanup steps and their dialogs in response to two broadcasts. All dialogs are shown
 * over the activity given to the constructor. A start broadcast sets WipeTiming from ADMIN_STATE.
 * If no DisableMonitor exists in this process, it makes admin removable and shows a failure alert.
 * Otherwise it broadcasts the device-admin-disabled action, which DisableMonitor turns into an
 * AdminDisabledCleanup, and shows a progress dialog. A finished broadcast makes admin removable,
 * persists the cleanup-pending flag, dismisses the progress dialog, notifies the installer, resets
 * device policies and shows a success alert. Each alert's OK button receives this receiver through
 * its listener.
 */
package com.wellelix.android.athena.mdmadmin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

import com.wellelix.android.athena.AppResources;
import com.wellelix.android.athena.agent.AgentPrefs;
import com.wellelix.android.athena.agent.Utilities;
import com.wellelix.android.athena.enterprise.EnterpriseDeviceManagerWrapper;

import java.util.Hashtable;

public class AgentCleanUpReceiver extends BroadcastReceiver
{
	/**
	 * Kept across broadcasts so a finished broadcast can dismiss the dialog that a start broadcast
	 * showed on the same receiver instance.
	 */
	private ProgressDialog progressDialog = null;
	Activity activity = null;
	/**
	 * Holds the context from the most recent broadcast. It stays null until one arrives, which is
	 * why restoreAndExit falls back to the activity.
	 */
	private Context context = null;
	
	public AgentCleanUpReceiver(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{		
		Log.d("ACME MDM: AgentCleanUpReceiver", "onReceive()::Action::" + intent.getAction());
		
		this.context = context;
		// A missing extra also reads as 0. StartCleanupListener sends 0 and gets 10000 ms; any
		// nonzero value, such as AgentCleanUpActivity's 1, gets 10 ms.
		byte adminState = intent.getByteExtra("ADMIN_STATE", (byte) 0);

		if ( intent.getAction().equalsIgnoreCase("com.wellelix.android.athena.ACTION_START_CLEANUP") )
		{
			// State 1 comes from AgentCleanUpActivity and uses the short delay
			if (adminState == 0)
			{
				WipeTiming.wipeDelayMillis = 10000L;
			}
			else 
			{
				WipeTiming.wipeDelayMillis = 10L;
			}
			
			// isActive is true only after DisableMonitor.getInstance has created the singleton in
			// this process. Without it nothing listens for the disabled action, so cleanup is
			// reported as failed.
			if(!DisableMonitor.isActive())
			{
		        EnterpriseDeviceManagerWrapper agentDeviceManager = new EnterpriseDeviceManagerWrapper(context);
		        if( null != agentDeviceManager ) {
		            agentDeviceManager.setAdminRemovable(true);
		        }
		        
				showCleanupFailedAlert();
			}
			else
			{
				Log.d("ACME MDM: AgentCleanUpReceiver", "Braodcast sent to start cleanup with action admin disabled");
				context.sendBroadcast(new Intent("com.wellelix.android.athena.ACTION_DEVICE_ADMIN_DISABLED"));
				
				// A repeated start broadcast reuses the same dialog and only updates its message,
				// so progress dialogs do not stack.
				if(progressDialog == null)
				{
					progressDialog = new ProgressDialog(context);
					progressDialog.setCancelable(false);
				}
				
				String progressMsg = AgentPrefs.getStringSetItem(context, "cleanup_progress");
				if( null == progressMsg || progressMsg.trim().length() <= 0 ) {
					progressMsg = context.getString(AppResources.StringIds.cleanup_progress);
				}
				
				progressDialog.setMessage(progressMsg);
			
				// show can throw if the activity's window is gone. The error is only printed, and
				// the cleanup broadcast has already been sent.
				try
				{
					progressDialog.show();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		else if( intent.getAction().equalsIgnoreCase("com.wellelix.android.athena.ACTION_FINISHED_CLEANUP") )
		{
	        EnterpriseDeviceManagerWrapper agentDeviceManager = new EnterpriseDeviceManagerWrapper(context);
	        if( null != agentDeviceManager ) {
	            agentDeviceManager.setAdminRemovable(true);
	        }
	        
	        // The persisted flag makes later launches of AdminDisableConfirmationActivity close
	        // immediately.
	        DisableMonitor.setCleanupPending(context, true);
	        
			// Null when no start broadcast reached this instance, so there is nothing to dismiss.
			if(progressDialog != null)
			{
				progressDialog.dismiss();
			}
			
			Log.d("ACME MDM: AgentCleanUpReceiver", "Braodcast sent to let agent know cleanp has been done successfully.");
			context.sendBroadcast(new Intent("com.lanretro.mobile.mdm.AGENT_CLEANED_UP"), "com.brivefen.installer.permission.CUSTOM_PERMISSION");

			/* Turn off restrictions */
			try {
				// A failing policy reset is only logged and does not stop the success alert.
				Log.d("ACME MDM: AgentCleanUpReceiver", "Cleaningup restriction policies");
				Utilities.resetDevicePolicies(context);
			} catch (Exception e) {
				Log.d("ACME MDM: AgentCleanUpReceiver", "Exception while cleaning up restriction policies." + e.getMessage());
				e.printStackTrace();
			}
			
			showCleanupSuccessfulAlert();
		}
	}
	
	private void showCleanupFailedAlert()
	{
		Log.d("ACME MDM: AgentCleanUpReceiver", "showCleanupFailedAlert()");
		
		try
		{
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
			dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
			dialogBuilder.setCancelable(false);
			dialogBuilder.setTitle(activity.getString(AppResources.StringIds.status_log_notice));
			dialogBuilder.setMessage(activity.getString(AppResources.StringIds.cleanup_status_failed));
			// With the dialog not cancelable, this button is the only exit, and
			// CleanupClickListener receives this receiver.
			dialogBuilder.setPositiveButton(activity.getString(AppResources.StringIds.button_ok), new CleanupClickListener(this));
			dialogBuilder.create().show();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			// If the alert cannot be shown, the process is ended directly rather than leaving the
			// activity open.
			finishAndExit();
		}
	}
	
	private void showCleanupSuccessfulAlert()
	{
		Log.d("ACME MDM: AgentCleanUpReceiver", "showCleanupSuccessfulAlert()");
		
		try
		{
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
			dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
			dialogBuilder.setCancelable(false);
			dialogBuilder.setTitle(activity.getString(AppResources.StringIds.status_log_notice));
			
	        String message = AgentPrefs.getStringSetItem(activity, "cleanup_status_confirmation");
	        if( null != message && message.trim().length() > 0 ) {
	        	dialogBuilder.setMessage(message);
	        } else {
        		dialogBuilder.setMessage(activity.getString(AppResources.StringIds.cleanup_status_confirmation));
	        }
			
			dialogBuilder.setPositiveButton(activity.getString(AppResources.StringIds.button_ok), new ResetClickListener(this));
			
			dialogBuilder.create().show();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			try
			{
				// When the success alert cannot be shown, the stored string set is reset to null,
				// then the app uninstalls itself and exits. Errors along this path are swallowed.
				AgentPrefs.setStringSet(context, (Hashtable) null);
				restoreAndExit();
			}
			catch ( Exception ex )
			{
				
			}
		}
	}

	
	final void restoreAndExit()
	{
		try
		{
            // Prefers the context from the last broadcast and uses the activity when none has
            // arrived.
            Context otherContext = (context != null) ? context : activity;
			Utilities.uninstallSelf(otherContext);
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		
		finishAndExit();
	}
	
	final void finishAndExit()
	{
		Log.d("ACME MDM: AgentCleanUpReceiver", "finishAndExit()");
		
		try
		{
			activity.finish();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		
		// Kills the app's own process after asking the activity to finish, which ends all of its
		// receivers and monitors too.
		Process.killProcess(Process.myPid());
		System.exit(0);
	}

}
