/*
 * Requests device-admin activation for AdminReceiver and reports the outcome through broadcasts
 * that require a custom installer permission. If admin is already active, it broadcasts the
 * enabled action, finishes and launches StubActivity. Otherwise it opens the system
 * add-device-admin screen with an explanation and sets PolicyEngine.stubLaunchPending while
 * waiting. The answer is handled in onActivityResult. In addition, onResume re-checks admin state
 * once the activity has been paused.
 */
package com.wellelix.android.athena.mdmadmin;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.wellelix.android.athena.AppResources;
import com.wellelix.android.athena.agent.AgentPrefs;
import com.wellelix.android.athena.agent.Utilities;
import com.wellelix.android.athena.host.HostDatabase;
import com.wellelix.android.athena.host.StubActivity;
import com.wellelix.android.athena.plugin.policy.AdminReceiver;
import com.wellelix.android.athena.plugin.policy.PolicyEngine;

public class   AdminEnableConfirmationActivity extends Activity
{
    /**
     * Set in onPause. It lets onResume skip the first resume after onCreate and act only on a
     * return from another screen.
     */
    boolean wasPaused = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        if (Utilities.isAdminActive(this))
        {
        	sendBroadcast(new Intent("com.lanretro.mobile.mdm.ENABLED_DEVICE_ADMIN"), "com.brivefen.installer.permission.CUSTOM_PERMISSION");
   	    	
        	// finish only schedules closing, so startActivity on the following lines still runs
        	// from this context.
        	finish();
        	
        	Intent launchIntent = new Intent(this, StubActivity.class);
        	startActivity(launchIntent);
        	
        	return;
        }
        
        try
        {
        	
            String message = AgentPrefs.getStringSetItem(this, "policy_reason_administrator");
            // When no stored text is set, the bundled template is filled with the app label for
            // both of its format arguments.
            if( message == null || message.trim().length() <= 0 ) {
            	// Fallback to default message in the strings.xml
            	message = getString(AppResources.StringIds.policy_reason_administrator, Utilities.getAppLabel(this), Utilities.getAppLabel(this));
            }
            
	        Intent explicitIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
	        explicitIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(this, AdminReceiver.class));
	        explicitIntent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, message);
	
            Log.d("ACME MDM: AdminEnableConfirmationActivity", "In onCreate: Requesting device admin");
	        // Set before launching and cleared at the top of onActivityResult, whatever the
	        // request code or result.
	        PolicyEngine.stubLaunchPending = true;
	        // Request code 3 is the value checked in onActivityResult.
	        this.startActivityForResult(explicitIntent, 3);
        }
        catch (Exception e)
        {
        	// A failure while building or launching the request only finishes the activity; no
        	// outcome broadcast is sent.
        	finish();
        }
    }
    
    @Override
    protected void onResume() 
    {
        Log.d("ACME MDM: AdminEnableConfirmationActivity", "In onResume");	    
    	// After the system screen has paused this activity, an admin that is now active repeats
    	// the enabled broadcast and StubActivity launch from the already-active path in onCreate.
    	if (wasPaused)
    	{
    		if (Utilities.isAdminActive(this))
    		{
                Log.d("ACME MDM: AdminEnableConfirmationActivity", "In onResume: Starting SubActivity");
                sendBroadcast(new Intent("com.lanretro.mobile.mdm.ENABLED_DEVICE_ADMIN"), "com.brivefen.installer.permission.CUSTOM_PERMISSION");
    	    	
    			finish();
    			Intent launchIntent = new Intent(this, StubActivity.class);
    			startActivity(launchIntent);
    		}
    	}
    	
    	super.onResume();
    }
    
    @Override
    protected void onPause() 
    {
    	wasPaused = true;
    	
    	super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        Log.d("ACME MDM: AdminEnableConfirmationActivity", "In onActivityResult");
        PolicyEngine.stubLaunchPending = false;
        
        if (requestCode == 3)
        {
            if (resultCode == RESULT_CANCELED)
            {
                // On cancel the failure broadcast carries an ERROR extra. The toast appears only
                // while the host database's enroll_version property is empty.
                Log.d("ACME MDM: AdminEnableConfirmationActivity", "In onActivityResult: RESULT_CANCELED");
                Intent broadcast = new Intent("com.lanretro.mobile.mdm.DIABLED_DEVICE_ADMIN");
                broadcast.putExtra("ERROR", "Device Admin cancelled");
                sendBroadcast(broadcast, "com.brivefen.installer.permission.CUSTOM_PERMISSION");
                
                if (HostDatabase.getInstance(this).getProperty( "enroll_version").length() == 0)
                {
                    Toast.makeText(this, AppResources.StringIds.device_admin_warning, Toast.LENGTH_LONG).show();
                }
            }
            else if (resultCode == RESULT_OK)
            {
                // RESULT_OK alone is not trusted: admin state is re-checked, and an inactive admin
                // sends the unexpected-error broadcast instead.
                if (Utilities.isAdminActive(this))
                {
                    Log.d("ACME MDM: AdminEnableConfirmationActivity", "In onActivityResult: RESULT_OK");
                    sendBroadcast(new Intent("com.lanretro.mobile.mdm.ENABLED_DEVICE_ADMIN"), "com.brivefen.installer.permission.CUSTOM_PERMISSION");
    	    		
                	// Only package names containing one of these three substrings launch
                	// StubActivity. They return early and skip the update broadcast below. Every
                	// other package falls through to it.
                	if(getPackageName().contains("scsem") || getPackageName().contains("uem") || getPackageName().contains("endpoint")) 
                	{
                		finish();
                		
                		Log.d("ACME MDM: AdminEnableConfirmationActivity", "Requesting device admin for Acme agent");
                		Intent launchIntent = new Intent(this, StubActivity.class);
                		startActivity(launchIntent);
                		
               		    return;
                	}
                }
                else
                {
                    sendBroadcast(new Intent("com.lanretro.mobile.mdm.UNEXPECTED_ERROR_ENABLED_DEVICE_ADMIN"), "com.brivefen.installer.permission.CUSTOM_PERMISSION");
                }
            }
        }

        // Every other path, including an unmatched request code, ends here. It sends the policy
        // engine update without a permission requirement, then finishes.
        sendBroadcast(new Intent("com.wellelix.android.athena.plugin.policy.PolicyEngine.ACTION_UPDATE"));
    	finish();
    }
}
