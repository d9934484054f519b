/*
 * Wraps the platform DevicePolicyManager for one device-admin component so the agent can read and
 * apply password rules, lock, wipe, reboot, restrictions, settings and permission policy. The
 * constructor resolves the admin component and, when one exists, stores the policy service in a
 * static field that every instance shares; until some instance has found a component that handle
 * is null. Most getters catch any failure, log it and return a neutral default such as 0, false,
 * null or an empty string, while most plain value setters let exceptions reach the caller. Lock,
 * wipe, reboot and grant changes report their outcome through the ActionReporter singleton instead
 * of returning a value. Password quality is exchanged as a 0 to 5 scale that the static helpers
 * parse and name.
 */
package com.wellelix.android.athena.plugin.policy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.wellelix.android.athena.agent.ActionReporter;
import com.wellelix.android.athena.agent.Utilities;
import com.wellelix.android.athena.mdmadmin.DevicePolicyHelper;

import java.io.File;
import java.util.List;

/**
 * Package-private; instances differ only in context, helper and component, because the policy
 * service handle and the two disable flags are static.
 */
class PolicyManager
{
    /**
     * Written only by setStatusBarDisabled with the boolean the platform call returns; static, so
     * every instance sees the last result, and it stays false below Android M or when the call
     * throws.
     */
    public static boolean statusBarDisabled = false;
    /**
     * Same as statusBarDisabled but for setKeyguardDisabled.
     */
    public static boolean keyguardDisabled = false;
	private Context context = null;
	private DevicePolicyHelper adminController = null;
	private ComponentName adminComponent = null;
	/**
	 * Set to 1 by the constructor and not changed elsewhere in this class; wipeDevice compares it
	 * with 0 before deleting external storage and passes it as the wipeData flags.
	 */
	private int adminState = 0;
	
	/**
	 * Assigned by any constructor that finds an admin component, so a later instance replaces the
	 * handle for all; while it is null, methods without a try block throw NullPointerException to
	 * their caller.
	 */
	public static DevicePolicyManager devicePolicyManager = null;
		
	/**
	 * Initializes an instance of the PolicyManager class.
	 */
	public PolicyManager(Context context)
	{
		// A null context is logged and rejected with NullPointerException before any field is set.
		if(context == null)
		{
			Log.e("ACME MDM: PolicyManager", "Context is null!");
			throw new NullPointerException();
		}
		
		this.context = context;
		// The helper does device-owner, profile-owner and hidden-package work; isDeviceOwner,
		// releaseDeviceOwner, isManagedProfileEnabled and the hidden-app methods forward to it.
		this.adminController = DevicePolicyHelper.create(context);
		adminComponent = Utilities.getAdminComponent(context);
		// Without a component the static handle keeps whatever value it already had, so policy
		// calls use an earlier instance's handle or fail on null.
		if(adminComponent != null)
		    devicePolicyManager = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		adminState = 1;
	}
	
	/**
	 * Any failure, including a null service, reads as not active.
	 */
	public boolean isAdminActive()
	{
		try 
		{
			return devicePolicyManager.isAdminActive(adminComponent);
		} 
		catch(Exception e) 
		{
			Log.e("ACME MDM: PolicyManager", "Error calling isAdminActive:", e);
		}
		
		return false;
	}

	/**
	 * Passes the password with a fixed flags value of 1; false covers both a platform refusal and
	 * a thrown exception.
	 */
	public boolean resetPassword(String password)
	{
		try 
		{
			return devicePolicyManager.resetPassword(password, 1);
		} 
		catch(Exception e) 
		{
			Log.e("ACME MDM: PolicyManager", "Error calling resetPassword:", e);
		}
		
		return false;
	}

	/**
	 * Returns null on failure, so callers must handle a null result rather than expect a list.
	 */
	public List<ComponentName> getActiveAdmins()
	{
		try 
		{
			return devicePolicyManager.getActiveAdmins();
		} 
		catch(Exception e) 
		{
			Log.e("ACME MDM: PolicyManager", "Error calling getActiveAdmins:", e);
		}
			
		return null;
	}

	public boolean isActivePasswordSufficient()
	{	
		try 
		{
			return devicePolicyManager.isActivePasswordSufficient();
		} 
		catch(Exception e) 
		{
			Log.e("ACME MDM: PolicyManager", "Error calling isPasswordSufficient:", e);
		}
		
		return false;
    }
	
    /**
     * A failure returns 0, the same value as no failed attempts.
     */
    public int getFailedPasswordAttempts()
    {
    	try 
    	{
    		return devicePolicyManager.getCurrentFailedPasswordAttempts();
    	} 
		catch(Exception e) 
    	{
    		Log.e("ACME MDM: PolicyManager", "Error calling getFailedPasswordAttempts:", e);
    	}
    	
    	return 0;
    }
	
	/**
	 * Translates the platform quality constant into the 0 to 5 scale used by parsePasswordQuality
	 * and passwordQualityName, e.g. PASSWORD_QUALITY_ALPHABETIC becomes 3.
	 */
	public int getMinimumPasswordQuality()
	{
		// Stays 0 if the read throws, so a failed read is reported as the lowest level.
		int minimumQuality = 0;
		
		try 
		{
			minimumQuality = devicePolicyManager.getPasswordQuality(adminComponent);
		} 
		catch(Exception e) 
		{
			Log.e("ACME MDM: PolicyManager", "Error calling getMinimumPasswordQuality:", e);
		}
		
		switch(minimumQuality)
		{
		case DevicePolicyManager.PASSWORD_QUALITY_COMPLEX:
			minimumQuality = 5;
			break;
		
		case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC:
			minimumQuality = 4;
			break;
		
		case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC:
			minimumQuality = 3;
			break;
		
		case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC:
			minimumQuality = 2;
			break;
		
		case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING:
			minimumQuality = 1;
			break;
		
		// UNSPECIFIED and any constant not listed above leave the value exactly as read from the
		// platform.
		case DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED:
		default:
			break;
		}
		
		return minimumQuality;
	}
	
	/**
	 * Reverse of getMinimumPasswordQuality: 3 becomes PASSWORD_QUALITY_ALPHABETIC, while 0,
	 * negatives and anything above 5 become UNSPECIFIED; the parameter is reused to hold the
	 * platform constant that the catch block compares.
	 */
	public void setMinimumPasswordQuality(int minimumQuality)
	{
		switch(minimumQuality)
		{
		case 5:
			minimumQuality = DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
			break;
		
		case 4:
			minimumQuality = DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
			break;
		
		case 3:
			minimumQuality = DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
			break;
		
		case 2:
			minimumQuality = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
			break;
		
		case 1:
			minimumQuality = DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
			break;
		
		case 0:
		default:
			minimumQuality = DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
			break;
		}
		
		// Only an IllegalArgumentException, or an exception caused by one, thrown while setting
		// COMPLEX, triggers one retry with 4. That retry cannot recurse again because it never maps
		// to COMPLEX. Every other failure is logged.
		try 
		{
			devicePolicyManager.setPasswordQuality(adminComponent, minimumQuality);
		} 
		catch(Exception e) 
		{
			//if COMPLEX is rejected, falls back to ALPHANUMERIC
			if ((e instanceof IllegalArgumentException || e.getCause() instanceof IllegalArgumentException)
					&& minimumQuality == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX)
				setMinimumPasswordQuality(4);
			else
				Log.e("ACME MDM: PolicyManager", "Error calling setMinimumPasswordQuality:", e);
		}
	}
	
	public int getMinimumPasswordLength()
	{
		try 
		{
			return devicePolicyManager.getPasswordMinimumLength(adminComponent);
		} 
		catch(Exception e) 
		{
			Log.e("ACME MDM: PolicyManager", "Error calling getMinimumPasswordLength:", e);
		}
		
		return 0;
	}
	
	/**
	 * No try block here or in the other plain setters: a null service or a rejected call surfaces
	 * to the caller as an exception.
	 */
	public void setMinimumPasswordLength(int length)
	{
		devicePolicyManager.setPasswordMinimumLength(adminComponent, length);
	}
	
	
	/**
	 * Returns 0 on failure, the value the platform uses for no time limit.
	 */
	public long getMaximumTimeToLock()
	{
		try 
		{
			return devicePolicyManager.getMaximumTimeToLock(adminComponent);
		} 
		catch(Exception e) 
		{
			Log.e("ACME MDM: PolicyManager", "Error calling getMaximumInactivityTime:", e);
		}
			
		return 0; 
	}

	/**
	 * The time is passed to the platform unchanged, in the unit the platform API defines.
	 */
	public void setMaximumTimeToLock(long time)
	{
		devicePolicyManager.setMaximumTimeToLock(adminComponent, time);
	}
	
	
	/**
	 * Returns 0 on failure, the value the platform uses when no wipe threshold is set.
	 */
	public int getMaximumFailedPasswords()
	{
		try 
		{
			return devicePolicyManager.getMaximumFailedPasswordsForWipe(adminComponent);
		} 
		catch(Exception e) 
		{
			Log.e("ACME MDM: PolicyManager", "Error calling getMaximumFailedPasswords:", e);
		}
		
		return 0;
	}
	
	public void setMaximumFailedPasswords(int count)
	{
		devicePolicyManager.setMaximumFailedPasswordsForWipe(adminComponent, count);
	}
	
    /**
     * Success sets the shared reporter's state to 1; any exception becomes a LOCK_FAILURE report
     * with its message, so nothing is thrown to the caller.
     */
    public void lockDevice()
    {
    	try 
    	{
    		devicePolicyManager.lockNow();
    		ActionReporter.getInstance().state = 1;
    	}
    	catch (Exception e) 
    	{
    		ActionReporter.getInstance().reportError(ActionReporter.ErrorCode.LOCK_FAILURE, e.getMessage());
    	}    	
    }

    /**
     * Below Lollipop the request is only logged; at Lollipop or above, failures propagate.
     */
    public void addUserRestriction(String userRestriction)
    {
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    		devicePolicyManager.addUserRestriction(adminComponent, userRestriction);
    	else
    		Log.d("ACME MDM: PolicyManager", "User restrictions are only applicable to android version L and above.");
    }
    
    public void clearUserRestriction(String userRestriction)
    {
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    		devicePolicyManager.clearUserRestriction(adminComponent, userRestriction);
    	else
    		Log.d("ACME MDM: PolicyManager", "User restrictions are only applicable to android version L and above.");
    }
    
    /**
     * Shares the user-restriction log text for the pre-Lollipop case; setting name and value
     * string go to the platform unchanged.
     */
    public void setSecureSetting(String setting, String flag)
    {
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    		devicePolicyManager.setSecureSetting(adminComponent, setting, flag);
    	else
    		Log.d("ACME MDM: PolicyManager", "User restrictions are only applicable to android version L and above.");
    }

    /**
     * Below Android N this neither calls the platform nor logs anything.
     */
    public void setSecurityLogging(boolean enabled)
    {
    	try {
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
	        	devicePolicyManager.setSecurityLoggingEnabled(adminComponent, enabled);
	        }
    	} catch (Exception e) {
    		Log.e("ACME MDM: PolicyManager", "Exception occured while setting security logging" + e.getMessage());
    	}
    }
    
    /**
     * Returns false below Android N or when the read fails.
     */
    public boolean isSecurityLoggingEnabled()
    {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
	    	try {
	    		return devicePolicyManager.isSecurityLoggingEnabled(adminComponent);
	    	} catch(Exception e) {
	    		Log.e("ACME MDM: PolicyManager", "Error calling isSecurityLoggingEnabled:", e);
	    	}
    	}
    	return false;
    }

	/**
	 * Returns 0 below Android M or when the read fails.
	 */
	public int getPermissionPolicy()
	{
		int permissionPolicy = 0;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			try
			{
				permissionPolicy = devicePolicyManager.getPermissionPolicy(adminComponent);
			}
			catch(Exception e)
			{
				Log.e("ACME MDM: PolicyManager", "Error calling getEffectivePermissionPolicy:", e);
			}
		}
		return permissionPolicy;
	}

	/**
	 * Delegates the wipe to Utilities with the stored context rather than calling the policy
	 * service.
	 */
	public void clearSettings()
    {
			Utilities.wipeDeviceData(this.context);
    }

    /**
     * Any exception, including that SecurityException, is only logged, and below Android M the
     * call is skipped.
     */
    public void setPermissionPolicy(int permissionPolicy)
	{
		// Only a device or profile owner may set it; a plain admin gets SecurityException.
		try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				devicePolicyManager.setPermissionPolicy(adminComponent, permissionPolicy);
		} catch(Exception e) {
			Log.e("ACME MDM: PolicyManager", "Error calling setPermissionPolicy:", e);
		}
	}

	/**
	 * The reporter's state is set to 1 whether or not the SDK check let the platform call run;
	 * exceptions become SET_PERMISSION_GRANT_STATE_FAILURE reports.
	 */
	public void setPermissionGrantState(String packageName, String permission, int grantState)
    {
    	try {
    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    			devicePolicyManager.setPermissionGrantState(adminComponent, packageName, permission, grantState);
			ActionReporter.getInstance().state = 1;
    	}
    	catch (Exception e) 
    	{
    		ActionReporter.getInstance().reportError(ActionReporter.ErrorCode.SET_PERMISSION_GRANT_STATE_FAILURE, e.getMessage());
    	}
    }

    /**
     * Three outcomes: Android N or later as device owner sets state 1 and reboots; not device
     * owner, or below N, reports REBOOT_FAILURE with a fixed message; an exception reports
     * REBOOT_FAILURE with its message.
     */
    public void reboot()
    {
    	try {
    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
    			if(isDeviceOwner()){
    				// State is set before the reboot call, so if that call throws, the catch files
    				// a failure while state is already 1.
    				ActionReporter.getInstance().state = 1;
        			devicePolicyManager.reboot(adminComponent);
    			}
    			else{
    				ActionReporter.getInstance().reportError(ActionReporter.ErrorCode.REBOOT_FAILURE, "Agent must be a device owner to reboot a device");
    			}
    		}

    		else{
    			ActionReporter.getInstance().reportError(ActionReporter.ErrorCode.REBOOT_FAILURE, "Reboot command not supported below android N");
    		}
    	}
    	catch (Exception e) 
    	{
    		ActionReporter.getInstance().reportError(ActionReporter.ErrorCode.REBOOT_FAILURE, e.getMessage());
    	}
    }
	
    /**
     * Runs in two separately guarded stages, so a failure while deleting files never blocks the
     * platform wipe that follows.
     */
    public void wipeDevice()
    {	
    	try
    	{
    		// Files on external storage are deleted only when the admin is active and adminState
    		// is 0; errors in this stage are swallowed.
    		if( isAdminActive() && adminState == 0 )
    		{
    			File rootFolder = Environment.getExternalStorageDirectory();
    			deleteRecursively(rootFolder);
    		}
    	}
    	catch(Exception e)
    	{
    		
    	}
    	
    	try 
    	{   
            // The flags start from adminState and are forced to 0 for the one model and
            // manufacturer pair checked below, both compared after lower-casing.
            int flag = adminState;
            String model = Build.MODEL.toLowerCase();
            String manufacturer = Build.MANUFACTURER.toLowerCase();

            // this model is wiped without flags
            if( model.equals("gt-s7562") && manufacturer.equals("samsung") )
            	flag = 0;
            
    		devicePolicyManager.wipeData(flag);
    		// Reached only when wipeData returns normally; any exception becomes a WIPE_FAILURE
    		// report.
    		ActionReporter.getInstance().state = 1;
    	} 
    	catch(Exception e) 
    	{
    		ActionReporter.getInstance().reportError(ActionReporter.ErrorCode.WIPE_FAILURE, e.getMessage());
    	}
    }

	public long getPasswordExpirationTimeout()
	{
		try 
		{
			return devicePolicyManager.getPasswordExpirationTimeout(adminComponent);
		} 
		catch(Exception e) 
		{
			Log.e("ACME MDM: PolicyManager", "Error calling getMaximumPasswordAge:", e);
		}
			
		return 0;
	}
	
	public void setPasswordExpirationTimeout(long timeout)
	{
		devicePolicyManager.setPasswordExpirationTimeout(adminComponent, timeout);
	}
	
	public int getPasswordHistoryLength()
	{
		try 
		{
			return devicePolicyManager.getPasswordHistoryLength(adminComponent);
		} 
		catch(Exception e) 
		{
			Log.e("ACME MDM: PolicyManager", "Error calling getPasswordHistoryLength:", e);
		}
		
		return 0;
	}
	
	public void setPasswordHistoryLength(int length)
	{
		devicePolicyManager.setPasswordHistoryLength(adminComponent, length);
	}
	
	/**
	 * Returns 0 on failure, as do the expiration timeout and history length getters.
	 */
	public long getPasswordExpiration()
	{
		try 
		{
			return devicePolicyManager.getPasswordExpiration(adminComponent);
		} 
		catch(Exception e) 
		{
			Log.e("ACME MDM: PolicyManager", "Error calling getPasswordExpirationTime:", e);
		}
			
		return 0;
	}
	
	/**
	 * Maps the boolean to 1 or 0 to match the int taken by setStorageEncryption; failure also
	 * yields 0.
	 */
	public int getStorageEncryption()
	{
		try 
		{
			boolean encryptStorage = devicePolicyManager.getStorageEncryption(adminComponent);

			if ( encryptStorage )
			    return 1;
			else
			    return 0;
		} 
		catch(Exception e) 
		{
			Log.e("ACME MDM: PolicyManager", "Error calling getStorageEncryptionLevel:", e);
		}
		
		return 0;
    }

    public void setStorageEncryption(int level)
    {
    	// Any positive level requests encryption; 0 and negatives request none, e.g. 2 becomes
    	// true.
    	devicePolicyManager.setStorageEncryption(adminComponent, (level > 0));
    }

    /**
     * Failure reports ENCRYPTION_STATUS_UNSUPPORTED rather than 0.
     */
    public int getStorageEncryptionStatus()
    {
		try 
		{
			return devicePolicyManager.getStorageEncryptionStatus();
		} 
		catch(Exception e) 
		{
			Log.e("ACME MDM: PolicyManager", "Error calling getStorageEncryptionStatus:", e);
		}
		
		return DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED;
    }

    /**
     * Like the other minimum-count getters below, returns 0 on any failure, so a read error looks
     * the same as no requirement.
     */
    public int getPasswordMinimumLetters()
    {
		try 
		{
			return devicePolicyManager.getPasswordMinimumLetters(adminComponent);
		} 
		catch(Exception e) 
		{
			Log.e("ACME MDM: PolicyManager", "Error calling getMinimumPasswordLetters:", e);
		}
		
		return 0;
    }
    
	public void setPasswordMinimumLetters(int length)
	{
		devicePolicyManager.setPasswordMinimumLetters(adminComponent, length);
	}

	public int getPasswordMinimumNumeric()
    {
		try 
		{
			return devicePolicyManager.getPasswordMinimumNumeric(adminComponent);
		} 
		catch(Exception e) 
		{
			Log.e("ACME MDM: PolicyManager", "Error calling getMinimumPasswordNumbers:", e);
		}
		
		return 0;
    }
    
	public void setPasswordMinimumNumeric(int length)
	{
		devicePolicyManager.setPasswordMinimumNumeric(adminComponent, length);
	}
	
	public int getPasswordMinimumSymbols()
    {
		try 
		{
			return devicePolicyManager.getPasswordMinimumSymbols(adminComponent);
		} 
		catch(Exception e) 
		{
			Log.e("ACME MDM: PolicyManager", "Error calling getMinimumPasswordSymbols:", e);
		}
		
		return 0;
    }
    
	public void setPasswordMinimumSymbols(int length)
	{
		devicePolicyManager.setPasswordMinimumSymbols(adminComponent, length);
	}	

	public int getPasswordMinimumNonLetter()
    {
		try 
		{
			return devicePolicyManager.getPasswordMinimumNonLetter(adminComponent);
		} 
		catch(Exception e) 
		{
			Log.e("ACME MDM: PolicyManager", "Error calling getMinimumPasswordNonLetter:", e);
		}
		
		return 0;
    }
    
	public void setPasswordMinimumNonLetter(int length)
	{
		devicePolicyManager.setPasswordMinimumNonLetter(adminComponent, length);
	}	

	public int getPasswordMinimumUpperCase()
    {
		try 
		{
			return devicePolicyManager.getPasswordMinimumUpperCase(adminComponent);
		} 
		catch(Exception e) 
		{
			Log.e("ACME MDM: PolicyManager", "Error calling getMinimumPasswordUpperCase:", e);
		}
		
		return 0;
    }
    
	public void setPasswordMinimumUpperCase(int length)
	{
		devicePolicyManager.setPasswordMinimumUpperCase(adminComponent, length);
	}	

	public int getPasswordMinimumLowerCase()
    {
		try 
		{
			return devicePolicyManager.getPasswordMinimumLowerCase(adminComponent);
		} 
		catch(Exception e) 
		{
			Log.e("ACME MDM: PolicyManager", "Error calling getMinimumPasswordLowerCase:", e);
		}
		
		return 0;
    }
    
	public void setPasswordMinimumLowerCase(int length)
	{
		devicePolicyManager.setPasswordMinimumLowerCase(adminComponent, length);
	}

    /**
     * Same 1 or 0 mapping as getStorageEncryption, with 0 on failure.
     */
    public int getCameraDisabled()
    {    
		try 
		{
			boolean disabled = devicePolicyManager.getCameraDisabled(adminComponent);
			
			if ( disabled )
				return 1;
			else
				return 0;
		} 
		catch(Exception e) 
		{
			Log.e("ACME MDM: PolicyManager", "Error calling getDeviceCamerasDisabled:", e);
		}
		
    	return 0;
    }

    /**
     * Positive values disable the cameras; 0 or negative values enable them.
     */
    public void setCameraDisabled(int disableCameras)
    {
    	devicePolicyManager.setCameraDisabled(adminComponent, (disableCameras > 0) );
    }
    
    /**
     * An exception from the helper reads as not device owner, which makes reboot report a failure
     * instead of rebooting.
     */
    public boolean isDeviceOwner()
    {
    	try
    	{
    		return adminController.isDeviceOwner();
    	}
    	catch(Exception e)
    	{
    		Log.e("ACME MDM: PolicyManager", "Error calling getDeviceOwnerEnabled:", e);	
    	}
    	
    	return false;
    }

    /**
     * Only the exact strings true or false, in any case, matter on Lollipop and up: true keeps the
     * device owner, false clears it through the helper; null or any other text does nothing.
     */
    public void releaseDeviceOwner(String admin)
    {
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    	{
    		if("true".equalsIgnoreCase(admin) )
    		{
    			// Do Nothing. So that Device Owner Remains Set.
    		}
    		else if("false".equalsIgnoreCase(admin))
    		{
    			adminController.clearDeviceOwner();
    		}
    	}
    }

    /**
     * Answers from the helper's profile-owner check; an exception reads as false.
     */
    public boolean isManagedProfileEnabled()
    {
    	try
    	{
    		return adminController.isProfileOwner();
    	}
    	catch(Exception e)
    	{
    		Log.e("ACME MDM: PolicyManager", "Error calling getManagedProfileEnabled:", e);	
    	}
    	
    	return false;
    }

    /**
     * Returns the helper's package string, or an empty string when it throws.
     */
    public String getHiddenApps()
    {
    	try
    	{
    		return adminController.getHiddenPackages();
    	}
    	catch(Exception e)
    	{
    		Log.e("ACME MDM: PolicyManager", "Error calling getHiddenApps:", e);
    	}
    	
    	return "";
    }

    /**
     * The string goes straight to the helper with no catch, so its exceptions reach the caller;
     * removeHiddenApp behaves the same.
     */
    public void addHiddenApp(String packages)
    {
    		adminController.hidePackages(packages);
    }

    public void removeHiddenApp(String packages)
    {
    		adminController.unhidePackages(packages);
    }

    /**
     * Writes the boolean as "1" or "0", e.g. true becomes "1"; below Lollipop nothing is written,
     * and exceptions are only logged.
     */
    public void setGlobalSetting(String setting, boolean value)
    {
    	try
    	{
	    	if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
	    	{
	    		String settingValue = "0";
	    		if( value )
	    			settingValue = "1";
	    		devicePolicyManager.setGlobalSetting(adminComponent, setting, settingValue);
	    	}
    	}
    	catch(Exception e)
    	{
    		Log.e("ACME MDM: PolicyManager", e.getMessage(), e);
    	}
    }

    /**
     * Hands the raw string to Utilities with true as the default; below Lollipop or on error the
     * method itself returns true.
     */
    public boolean getGlobalBoolean(String setting)
    {
    	try
    	{
	    	if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
	    	{
	    		String v = Settings.Global.getString(context.getContentResolver(), setting);
	        	return Utilities.parseBooleanOrDefault(v, true);
	    	}
    	}
    	catch(Exception e)
    	{
    		Log.e("ACME MDM: PolicyManager", e.getMessage(), e);
    	}
    	return true;
    }

    public void setScreenCaptureDisabled(boolean isDisabled)
    {
    	try {
		    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
		    {
		    	devicePolicyManager.setScreenCaptureDisabled(adminComponent, isDisabled);
		    }
	    }
	    catch(Exception e) 
		{
	    	Log.e("ACME MDM: PolicyManager", e.getMessage(), e);
		}
    }

    /**
     * Inverts the platform's disabled flag, so true means capture is allowed; below Lollipop or on
     * error it also returns true.
     */
    public boolean isScreenCaptureAllowed()
    {
    	try
	    {
		    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
			    return !devicePolicyManager.getScreenCaptureDisabled(adminComponent);
	    }
	    catch(Exception e)
	    {
		    Log.e("ACME MDM: PolicyManager", e.getMessage(), e);
	    }
	    return true;
    }

    ////////////////////////////////////////
	//public static routines
	////////////////////////////////////////
    
	public static int parsePasswordQuality(String pwQuality)
	{
		// Accepts a level name in any case or its digit, after trimming: " numeric " and "2" both
		// give 2; null or blank gives 0; anything else, e.g. "6", throws IllegalArgumentException.
		String valuePwQuality = pwQuality;
		if( valuePwQuality == null )
			valuePwQuality = "";
		valuePwQuality = valuePwQuality.trim();
		
		int minimumPasswordQuality = 0;
		
		if (valuePwQuality.length() == 0)
		{
			minimumPasswordQuality = 0;
		}
		else if ( (valuePwQuality.equalsIgnoreCase("UNSPECIFIED")) || 
				  (valuePwQuality.equals("0")) )
		{
			minimumPasswordQuality = 0;
		}
		else if ( (valuePwQuality.equalsIgnoreCase("SOMETHING")) || 
				  (valuePwQuality.equals("1")) )
		{
			minimumPasswordQuality = 1;
		}
		else if ( (valuePwQuality.equalsIgnoreCase("NUMERIC")) || 
				  (valuePwQuality.equals("2")) )
		{
			minimumPasswordQuality = 2;
		}
		else if ( (valuePwQuality.equalsIgnoreCase("ALPHABETIC")) || 
				  (valuePwQuality.equals("3")) )
		{
			minimumPasswordQuality = 3;
		}
		else if ( (valuePwQuality.equalsIgnoreCase("ALPHANUMERIC")) || 
				  (valuePwQuality.equals("4")) )
		{
			minimumPasswordQuality = 4;
		}
		else if ( (valuePwQuality.equalsIgnoreCase("COMPLEX")) || 
				  (valuePwQuality.equals("5")) )
		{
			minimumPasswordQuality = 5;
		}
		else
		{
			throw new IllegalArgumentException();
		}
		
		return minimumPasswordQuality;
	}
	
	
	/**
	 * Reverse of parsePasswordQuality for names: 4 gives ALPHANUMERIC, while 0 and every value
	 * outside 1 to 5 give UNSPECIFIED, so the result is never null.
	 */
	public static String passwordQualityName(int currentQuality)
	{
		String currentQualityName = null;
		
		switch(currentQuality)
		{
		case 5:
			currentQualityName = "COMPLEX";
			break;
		
		case 4:
			currentQualityName = "ALPHANUMERIC";
			break;
		
		case 3:
			currentQualityName = "ALPHABETIC";
			break;
		
		case 2:
			currentQualityName = "NUMERIC";
			break;
		
		case 1:
			currentQualityName = "SOMETHING";
			break;
			
		case 0:
		default:
			currentQualityName = "UNSPECIFIED";
			break;
		}
		
		return currentQualityName;
	}
	
	/**
	 * Names only the codes 1 to 3; 0, negatives and anything larger give UNSUPPORTED.
	 */
	public static String deviceStateName(int adminCurrentState)
	{
		String currentAdminStateName = null;
		
		switch(adminCurrentState)
		{
		case 3:
			currentAdminStateName = "ACTIVE";
			break;
			
		case 1:
			currentAdminStateName = "INACTIVE";
			break;
			
		case 2:
			currentAdminStateName = "ACTIVATING";
			break;
			
		default:
			currentAdminStateName = "UNSUPPORTED";
			break;
				
		}
		
		return currentAdminStateName;
	}
	
	/**
	 * Deletes children before the directory itself, since a non-empty directory cannot be deleted;
	 * child results are ignored, so the return value reflects only the top file, and a null or
	 * missing file counts as done.
	 */
	private static boolean deleteRecursively( File file )
	{
		if ( file == null || !file.exists() )
			return true;

		if(file.isDirectory())
		{
			File[] children = file.listFiles();
			// listFiles returns null when the directory cannot be read; then only the final delete
			// is tried.
			if (children != null)
			{
				for (File child : children) 
				{
					deleteRecursively(child);
				}
			}
		}
		
		return file.delete();
	}

	/**
	 * Returns true below Android M or on failure, unlike most getters here, which default to false
	 * or 0.
	 */
	public boolean getBluetoothContactSharingDisabled()
	{
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				return devicePolicyManager.getBluetoothContactSharingDisabled(adminComponent);
			}
		}
		catch(Exception e) {
			Log.e("ACME MDM: PolicyManager", e.getMessage(), e);
		}
    	return true;
	}

	/**
	 * Positive means disabled; below Android M nothing happens, and failures propagate.
	 */
	public void setBluetoothContactSharingDisabled(int disabled)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			devicePolicyManager.setBluetoothContactSharingDisabled(adminComponent, (disabled > 0));
	}

	/**
	 * The parameter is passed as the platform's disabled flag; the static field receives the
	 * boolean the platform returns, not the requested value, and keeps its old value below Android
	 * M or on error.
	 */
	public void setKeyguardDisabled(boolean enableKeyguard) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				keyguardDisabled =  devicePolicyManager.setKeyguardDisabled(adminComponent, enableKeyguard);
			}
		}
		catch(Exception e) {
			Log.e("ACME MDM: PolicyManager", e.getMessage(), e);
		}
	}

	/**
	 * Same pattern as setKeyguardDisabled, storing the platform's returned boolean in
	 * statusBarDisabled.
	 */
	public void setStatusBarDisabled(boolean enableStatusBar) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				statusBarDisabled = devicePolicyManager.setStatusBarDisabled(adminComponent, enableStatusBar);
			}
		}
		catch(Exception e) {
			Log.e("ACME MDM: PolicyManager", e.getMessage(), e);
		}
	}

    /**
     * No try block, so a null service or a failed removal throws to the caller.
     */
    protected void removeActiveAdmin() {
        devicePolicyManager.removeActiveAdmin(adminComponent);
    }
}
