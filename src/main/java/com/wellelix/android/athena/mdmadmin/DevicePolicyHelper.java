/*
 * Wraps DevicePolicyManager for this package. It reports device-owner and profile-owner status and
 * hides, unhides or lists hidden apps through the admin component from
 * Utilities.getAdminComponent. Below API 21 every method returns false or empty, or does nothing.
 * The package methods also need the app to be device or profile owner. Package lists are single
 * space-separated strings, so the output of getHiddenPackages can go straight into unhidePackages,
 * as clearDeviceOwner does.
 */
package com.wellelix.android.athena.mdmadmin;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.wellelix.android.athena.agent.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DevicePolicyHelper {
	private Context context = null;
	private DevicePolicyManager devicePolicyManager = null;;
	private PackageManager packageManager = null;
	private String packageName = null;
	private ComponentName adminComponent = null;
	
	private DevicePolicyHelper(Context context) {
		this.context = context; 
		devicePolicyManager = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		packageManager = context.getPackageManager();
		packageName = context.getPackageName();
		adminComponent = Utilities.getAdminComponent(context);
	}
	
	/**
	 * Each call builds a new helper and looks up the services again; nothing is cached.
	 */
	public static DevicePolicyHelper create(Context context) {
		return new DevicePolicyHelper(context);
	}
		
	public boolean isDeviceOwner() {
		boolean result = false;
		
		if(Build.VERSION.SDK_INT >= 21) {
			result = devicePolicyManager.isDeviceOwnerApp(packageName);
		}
		
		return result;
	}
	
	public void clearDeviceOwner() {
		
		if(Build.VERSION.SDK_INT >= 21 && isDeviceOwner() == true) {
			// Unhiding has to happen before ownership is cleared, because unhidePackages does
			// nothing once neither owner check passes.
			unhidePackages(getHiddenPackages());
			devicePolicyManager.clearDeviceOwnerApp(packageName);
		}
	}
	
	/** Gives up the device-owner hold, so the admin can be released when the device is unmanaged. */
	public void deactivate() {
		clearDeviceOwner();
	}

	public boolean isProfileOwner() {
		boolean result = false;
		
		if(Build.VERSION.SDK_INT >= 21) {
			result = devicePolicyManager.isProfileOwnerApp(packageName);
		}
		
		return result;
	}
	
	public String getHiddenPackages() {
		String result = "";
				
		if(Build.VERSION.SDK_INT >= 21) {			
			if(isDeviceOwner() == true || isProfileOwner() == true) {
				// GET_UNINSTALLED_PACKAGES also returns packages not installed for the current
				// user, which lets hidden apps appear in the list.
				List<PackageInfo> infoList = packageManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
				
				for(PackageInfo info : infoList) {
					if(devicePolicyManager.isApplicationHidden(adminComponent, info.packageName) == true) {
						// Example: with a.b and c.d hidden the result is "a.b c.d" after trim;
						// with none hidden it is "".
						result += info.packageName + " ";
					}
				}
			}
		}
		
		return result.trim();
	}
	
	public void hidePackages(String packageArray) {
		
		if(Build.VERSION.SDK_INT >= 21) {
			if(isDeviceOwner() == true || isProfileOwner() == true) {
				// Splits on single spaces, so "" or a double space gives an empty entry that
				// matches no package; a null argument throws.
				List<String> packages = new ArrayList<String>(Arrays.asList(packageArray.split(" ")));
				List<PackageInfo> infoList = packageManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
				
				for(PackageInfo info : infoList) {
					// Only visible packages named in the list are changed; names that are not
					// installed are skipped.
					if(devicePolicyManager.isApplicationHidden(adminComponent, info.packageName) == false && packages.contains(info.packageName) == true) {
						devicePolicyManager.setApplicationHidden(adminComponent, info.packageName, true);
					}
				}
			}
		}
	}

	public void unhidePackages(String packageArray) {
		
		if(Build.VERSION.SDK_INT >= 21) {
			if(isDeviceOwner() == true || isProfileOwner() == true) {
				List<String> packages = new ArrayList<String>(Arrays.asList(packageArray.split(" ")));
				List<PackageInfo> infoList = packageManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
				
				for(PackageInfo info : infoList) {
					if(devicePolicyManager.isApplicationHidden(adminComponent, info.packageName) == true && packages.contains(info.packageName) == true) {
						devicePolicyManager.setApplicationHidden(adminComponent, info.packageName, false);
					}
				}
			}
		}
	}
}
