/*
 * When first created (not when restored), on API 21 or later this names the managed profile after
 * the app-name string and enables it through DevicePolicyManager for AdminReceiver's component. It
 * then finishes. Below API 21 it only finishes.
 */
package com.wellelix.android.athena.mdmadmin;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.wellelix.android.athena.AppResources;
import com.wellelix.android.athena.plugin.policy.AdminReceiver;

/**
 *  Activity for enabling profile 
 *  on Android 5.0+ devices.
 *  This activity launches and exits immediately.
 *
 */
public class EnableProfileActivity extends Activity {
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("ACME MDM: EnableProfileActivity", "in onCreate of EnableProfileActivity");
		// A recreated instance, for example after a configuration change, has saved state. It
		// neither repeats the enable call nor finishes here.
		if(savedInstanceState == null)
		{
			enableProfile();
		    finish();
		}
	}
	
	
	private void enableProfile() {
		if (Build.VERSION.SDK_INT >= 21) {
			Log.d("ACME MDM: EnableProfileActivity", "in enableProfile of EnableProfileActivity about to enable");
			DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
			ComponentName mAdminCN = AdminReceiver.getAdminComponent(this);
			mDPM.setProfileName(mAdminCN, getString(AppResources.StringIds.app_name));
        	mDPM.setProfileEnabled(mAdminCN);
		}
	}

}
