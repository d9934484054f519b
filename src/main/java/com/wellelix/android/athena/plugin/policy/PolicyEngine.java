/*
 * Turns a stored policy configuration into device-administrator settings and user restrictions,
 * reports requested values beside effective device values, and carries out password reset, wipe,
 * reboot and permission-grant actions. start() first runs stop(), then registers a
 * PolicyUpdateReceiver and calls applyPolicy. applyPolicy enforces nothing unless that receiver
 * exists, so policy is applied only between start() and stop(). Delayed follow-up work is posted
 * to a main-looper handler that stop() clears. Each public method except the constructor locks on
 * the engine, and compliance checks run inline while that lock is held.
 */
package com.wellelix.android.athena.plugin.policy;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;

import com.wellelix.android.athena.agent.AbstractCallback;
import com.wellelix.android.athena.agent.ActionReporter;
import com.wellelix.android.athena.agent.AgentContext;
import com.wellelix.android.athena.agent.AgentPrefs;
import com.wellelix.android.athena.agent.CommandResults;
import com.wellelix.android.athena.agent.LogScope;
import com.wellelix.android.athena.host.FeedbackSender;
import com.wellelix.android.athena.host.StubActivity;
import com.wellelix.android.athena.mdmadmin.AdminEnableConfirmationActivity;

import java.util.Date;
import java.util.List;

public class PolicyEngine {

	/**
	 * Source of the Context and of the module list that applyPolicy scans for push-notification
	 * handling.
	 */
	private AgentContext pluginHost;
	/**
	 * Holds both the raw key/value policy (read through getValue) and the typed options behind
	 * every "Requested" report entry and every setter call in applyPolicy.
	 */
	PolicyConfig policyStore;
	Context context;
	/**
	 * Bound to the main looper, so every delayed task posted here runs on the UI thread; stop()
	 * empties it with removeCallbacksAndMessages(null).
	 */
	Handler handler;
	/**
	 * Keeps the most recent ComplianceTask built by runComplianceCheck; it is run at once, not
	 * queued.
	 */
	Runnable pendingTask;
	PolicyManager policyAdmin;
	/**
	 * Non-null only between start() and stop(); applyPolicy uses it as the "engine is running"
	 * flag, so clearing it disables enforcement.
	 */
	private PolicyUpdateReceiver updateReceiver;
	/**
	 * Read and cleared in applyPolicy's last branch, so a StubActivity launch happens once per
	 * time this flag is set true.
	 */
	public static boolean stubLaunchPending;
	public static boolean statusBarRestrictable = false;

	private UserManager userManager;

	/**
	 * Both arguments are required: a null for either throws NullPointerException before any field
	 * is assigned from them.
	 */
	public PolicyEngine(AgentContext agentpluginhost,
			PolicyConfig policyConfig) {
		pluginHost = null;
		policyStore = null;
		context = null;
		handler = null;
		policyAdmin = null;
		updateReceiver = null;
		if (agentpluginhost == null)
			throw new NullPointerException();
		if (policyConfig == null) {
			throw new NullPointerException();
		} else {
			
				pluginHost = agentpluginhost;
				policyStore = policyConfig;
				context = pluginHost.getContext();
				// The handler uses the context's main looper rather than the constructing
				// thread's, so the engine can be built off the UI thread and still post to it.
				handler = new Handler(context.getMainLooper());
				policyAdmin = new PolicyManager(context);
				userManager = (UserManager) context
						.getSystemService(Context.USER_SERVICE);

				return;
			
		}
	}

	/**
	 * Calling stop() first means a repeated start() drops the old receiver and any pending delayed
	 * tasks instead of registering a second receiver.
	 */
	public synchronized void start() {
		stop();
		// Creating the receiver also registers it, and it must exist before applyPolicy runs, or
		// that call would enforce nothing.
		updateReceiver = new PolicyUpdateReceiver();
		// A "_start_type" of "soft" makes the first apply quiet, so a password or encryption
		// outcome does not set the new-policy flag in AgentPrefs.
		boolean quiet = policyStore.getValue("_start_type").equals("soft");
		applyPolicy(quiet);
		return;
	}

	/**
	 * Safe to call when never started: the receiver check skips unregistering and the handler
	 * removal is harmless on an empty queue.
	 */
	public synchronized void stop() {
		if (updateReceiver != null) {
			updateReceiver.unregister();
			updateReceiver = null;
		}
		// Passing null removes every callback and message this handler posted, including pending
		// password-change, setting, refresh and broadcast-update tasks; work posted through other
		// Handler objects, such as the one in wipeDevice, is not touched.
		handler.removeCallbacksAndMessages(null);
		// With updateReceiver now null, applyPolicy skips all enforcement and calls
		// notifyCompliance with a null outcome, which does nothing.
		applyPolicy(true);
		return;
	}

	/**
	 * Builds a flat list of named values; most settings appear twice, once as "Requested" from
	 * policyStore and once as "Effective" from the device, so a reader can compare the two.
	 */
	public synchronized CommandResults getPolicyReport() {
		CommandResults commandResults = new CommandResults();
		Date pTime = new Date();
		commandResults.add(pTime, "CurrentTime");
		// Boot time is derived by subtracting time since boot from the wall clock, e.g. a now of
		// 1,000,000 ms and an elapsedRealtime of 400,000 ms gives 600,000 ms.
		pTime = new Date(System.currentTimeMillis()
				- SystemClock.elapsedRealtime());
		commandResults.add(pTime, "LastRebootTime");
		commandResults.add(Boolean.valueOf(policyAdmin.isAdminActive()),
				"IsAdminActive");
		commandResults.add(
				Boolean.valueOf(policyAdmin.isActivePasswordSufficient()),
				"IsPasswordSufficient");
		commandResults
				.add(Integer.valueOf(policyAdmin.getFailedPasswordAttempts()),
						"FailedPasswordAttempts");
		commandResults.add(
				Integer.valueOf(policyStore.getOptions().getPasswordCheckInterval()),
				"PasswordCheckInterval");
		pTime = new Date(policyAdmin.getPasswordExpiration());
		commandResults.add(pTime, "PasswordExpirationTime");
		commandResults.add(Integer.valueOf(policyAdmin.getStorageEncryptionStatus()),
				"StorageEncryptionStatus");
		commandResults.add(Integer.valueOf(policyAdmin.getMinimumPasswordQuality()),
				"EffectiveMinimumPasswordQuality");
		commandResults.add(Integer.valueOf(policyAdmin.getMinimumPasswordLength()),
				"EffectiveMinimumPasswordLength");
		commandResults.add(Long.valueOf(policyAdmin.getMaximumTimeToLock()),
				"EffectiveMaximumInactivityTime");
		commandResults.add(Integer.valueOf(policyAdmin.getMaximumFailedPasswords()),
				"EffectiveMaximumFailedPasswords");
		commandResults.add(Long.valueOf(policyAdmin.getPasswordExpirationTimeout()),
				"EffectiveMaximumPasswordAge");
		commandResults.add(Integer.valueOf(policyAdmin.getPasswordHistoryLength()),
				"EffectivePasswordHistoryLength");
		commandResults.add(Integer.valueOf(policyAdmin.getStorageEncryption()),
				"EffectiveStorageEncryptionLevel");
		commandResults.add(Integer.valueOf(policyAdmin.getPasswordMinimumLetters()),
				"EffectiveMinimumPasswordLetters");
		commandResults.add(Integer.valueOf(policyAdmin.getPasswordMinimumNumeric()),
				"EffectiveMinimumPasswordNumbers");
		commandResults.add(Integer.valueOf(policyAdmin.getPasswordMinimumSymbols()),
				"EffectiveMinimumPasswordSymbols");
		commandResults.add(Integer.valueOf(policyAdmin.getPasswordMinimumNonLetter()),
				"EffectiveMinimumPasswordNonLetter");
		commandResults.add(Integer.valueOf(policyAdmin.getPasswordMinimumUpperCase()),
				"EffectiveMinimumPasswordUpperCase");
		commandResults.add(Integer.valueOf(policyAdmin.getPasswordMinimumLowerCase()),
				"EffectiveMinimumPasswordLowerCase");
		commandResults.add(Integer.valueOf(policyAdmin.getCameraDisabled()),
				"EffectiveDeviceCamerasDisabled");
		commandResults.add(
				Boolean.valueOf(policyAdmin.isDeviceOwner()),
				"DeviceOwnerEnabled");
		commandResults.add(
				Boolean.valueOf(policyAdmin
						.isManagedProfileEnabled()),
				"ManagedProfileEnabled");
		commandResults.add((Object) policyAdmin.getHiddenApps(),
				"HiddenAppList");
		commandResults.add(
				Integer.valueOf(policyStore.getOptions().getMinimumPasswordQuality()),
				"RequestedMinimumPasswordQuality");
		commandResults.add(
				Integer.valueOf(policyStore.getOptions().getMinimumPasswordLength()),
				"RequestedMinimumPasswordLength");
		commandResults.add(
				Long.valueOf(policyStore.getOptions().getMaximumInactivityTime()),
				"RequestedMaximumInactivityTime");
		commandResults.add(Integer.valueOf(policyStore.getOptions().getMaximumFailedPasswords()),
				"RequestedMaximumFailedPasswords");
		commandResults.add(
				Long.valueOf(policyStore.getOptions().getMaximumPasswordAge()),
				"RequestedMaximumPasswordAge");
		commandResults.add(
				Integer.valueOf(policyStore.getOptions().getPasswordHistoryLength()),
				"RequestedPasswordHistoryLength");
		commandResults.add(
				Integer.valueOf(policyStore.getOptions().getStorageEncryptionLevel()),
				"RequestedStorageEncryptionLevel");
		commandResults.add(
				Integer.valueOf(policyStore.getOptions().getMinimumPasswordLetters()),
				"RequestedMinimumPasswordLetters");
		commandResults.add(
				Integer.valueOf(policyStore.getOptions().getMinimumPasswordNumbers()),
				"RequestedMinimumPasswordNumbers");
		commandResults.add(
				Integer.valueOf(policyStore.getOptions().getMinimumPasswordSymbols()),
				"RequestedMinimumPasswordSymbols");
		commandResults.add(
				Integer.valueOf(policyStore.getOptions().getMinimumPasswordNonletter()),
				"RequestedMinimumPasswordNonLetter");
		commandResults.add(
				Integer.valueOf(policyStore.getOptions().getMinimumPasswordUppercase()),
				"RequestedMinimumPasswordUpperCase");
		commandResults.add(
				Integer.valueOf(policyStore.getOptions().getMinimumPasswordLowercase()),
				"RequestedMinimumPasswordLowerCase");
		commandResults.add(
				Integer.valueOf(policyStore.getOptions().getDeviceCamerasDisabled()),
				"RequestedDeviceCamerasDisabled");
		commandResults.add(
				Integer.valueOf(policyStore.getOptions().getSetPermissionPolicy()),
				"RequestedPermissionPolicy");
		commandResults.add(
				Integer.valueOf(policyAdmin.getPermissionPolicy()),
				"EffectivePermissionPolicy");
		commandResults.add(
				Boolean.valueOf(policyStore.getOptions().isAdbEnabled()),
				"RequestedRestrictionADBEnabled");
		commandResults.add(
				Boolean.valueOf(policyAdmin.getGlobalBoolean("adb_enabled")),
				"EffectiveRestrictionADBEnabled");
		commandResults
				.add(Boolean.valueOf(policyStore.getOptions().isBluetoothEnabled()),
						"RequestedRestrictionBluetoothEnabled");
		commandResults.add(Boolean
				.valueOf(policyAdmin.getGlobalBoolean("bluetooth_on")),
				"EffectiveRestrictionBluetoothEnabled");
		commandResults.add(
				Boolean.valueOf(policyStore.getOptions().isDataRoamingEnabled()),
				"RequestedRestrictionDataRoamingEnabled");
		commandResults.add(Boolean
				.valueOf(policyAdmin.getGlobalBoolean("data_roaming")),
				"EffectiveRestrictionDataRoamingEnabled");
		commandResults.add(
				Boolean.valueOf(policyStore.getOptions().isUsbMassStorageEnabled()),
				"RequestedRestrictionUSBStorageEnabled");
		commandResults.add(Boolean
				.valueOf(policyAdmin.getGlobalBoolean("usb_mass_storage_enabled")),
				"EffectiveRestrictionUSBStorageEnabled");
		commandResults
				.add(Boolean.valueOf(policyStore.getOptions().isWifiEnabled()),
						"RequestedRestrictionWifiEnabled");
		commandResults.add(
				Boolean.valueOf(policyAdmin.getGlobalBoolean("wifi_on")),
				"EffectiveRestrictionWifiEnabled");
		commandResults.add(
				Boolean.valueOf(policyStore.getOptions().isDevelopmentSettingsEnabled()),
				"RequestedRestrictionDevelopmentSettingsEnabled");
		commandResults.add(Boolean
				.valueOf(policyAdmin.getGlobalBoolean("development_settings_enabled")),
				"EffectiveRestrictionDevelopmentSettingsEnabled");
		commandResults.add(
				Boolean.valueOf(policyStore.getOptions().isScreenCaptureEnabled()),
				"RequestedRestrictionScreenCaptureEnabled");
		commandResults.add(
				Boolean.valueOf(policyAdmin.isScreenCaptureAllowed()),
				"EffectiveRestrictionScreenCaptureEnabled");
		
		// The whole UserManager restriction block is reported only on Lollipop (API 21) and later;
		// older devices get none of these entries.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			boolean disallowWithTrue = policyStore.getOptions().isDisallowDebuggingFeatures();

			commandResults.add(Boolean.valueOf(disallowWithTrue),
					"RequestedDisallowDebuggingFeatures");
			commandResults.add(
					Boolean.valueOf(userManager.hasUserRestriction(
							UserManager.DISALLOW_DEBUGGING_FEATURES)),
					"EffectiveDisallowDebuggingFeature");
			commandResults.add(
					Boolean.valueOf(policyStore.getOptions().isDisallowInstallUnknownSources()),
					"RequestedDisallowInstallUnknownSources");
			commandResults.add(
					Boolean.valueOf(userManager.hasUserRestriction(
							UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES)),
					"EffectiveDisallowInstallUnknownSources");
			commandResults.add(
					Boolean.valueOf(policyStore.getOptions().isDisallowSafeBoot()),
					"RequestedDisallowSafeBoot");
			commandResults.add(
					Boolean.valueOf(userManager.hasUserRestriction(
							UserManager.DISALLOW_SAFE_BOOT)),
					"EffectiveDisallowSafeBoot");
			commandResults.add(
					Boolean.valueOf(policyStore.getOptions().isInstallNonMarketApps()),
					"RequestedInstallNonMarketApps");
			// Reads the secure setting with a default of 0, so a missing setting reports false;
			// applyPolicy writes it as the strings "1" or "0".
			commandResults.add(
					Boolean.valueOf(Settings.Secure.getInt(context.getContentResolver(),
							"install_non_market_apps", 0) == 1),
					"EffectiveInstallNonMarketApps");

			commandResults.add(
					Boolean.valueOf(policyStore.getOptions().isDisallowConfigBluetooth()),
					"RequestedDisallowConfigBluetooth");
			commandResults.add(
					Boolean.valueOf(userManager.hasUserRestriction(
							UserManager.DISALLOW_CONFIG_BLUETOOTH)),
					"EffectiveDisallowConfigBluetooth");
			commandResults.add(
					Boolean.valueOf(policyStore.getOptions().isDisallowConfigCellBroadcasts()),
					"RequestedDisallowConfigCellBroadcasts");
			commandResults.add(
					Boolean.valueOf(userManager.hasUserRestriction(
							UserManager.DISALLOW_CONFIG_CELL_BROADCASTS)),
					"EffectiveDisallowConfigCellBroadcasts");
			commandResults.add(
					Boolean.valueOf(policyStore.getOptions().isDisallowConfigMobileNetworks()),
					"RequestedDisallowConfigMobileNetworks");
			commandResults.add(
					Boolean.valueOf(userManager.hasUserRestriction(
							UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS)),
					"EffectiveDisallowConfigMobileNetworks");
			commandResults.add(
					Boolean.valueOf(policyStore.getOptions().isDisallowConfigTethering()),
					"RequestedDisallowConfigTethering");
			commandResults.add(
					Boolean.valueOf(userManager.hasUserRestriction(
							UserManager.DISALLOW_CONFIG_TETHERING)),
					"EffectiveDisallowConfigTethering");
			commandResults.add(
					Boolean.valueOf(policyStore.getOptions().isDisallowConfigWifi()),
					"RequestedDisallowConfigWifi");
			commandResults.add(
					Boolean.valueOf(userManager.hasUserRestriction(
							UserManager.DISALLOW_CONFIG_WIFI)),
					"EffectiveDisallowConfigWifi");
			commandResults.add(
					Boolean.valueOf(policyStore.getOptions().isDisallowRemoveUser()),
					"RequestedDisallowRemoveUser");
			commandResults.add(
					Boolean.valueOf(userManager.hasUserRestriction(
							UserManager.DISALLOW_REMOVE_USER)),
					"EffectiveDisallowRemoveUser");
			commandResults.add(
					Boolean.valueOf(policyStore.getOptions().isDisallowAddUser()),
					"RequestedDisallowAddUser");
			commandResults.add(
					Boolean.valueOf(userManager.hasUserRestriction(
							UserManager.DISALLOW_ADD_USER)),
					"EffectiveDisallowAddUser");
			commandResults.add(
					Boolean.valueOf(policyStore.getOptions().isDisallowAdjustVolume()),
					"RequestedDisallowAdjustVolume");
			commandResults.add(
					Boolean.valueOf(userManager.hasUserRestriction(
							UserManager.DISALLOW_ADJUST_VOLUME)),
					"EffectiveDisallowAdjustVolume");
			commandResults.add(
					Boolean.valueOf(policyStore.getOptions().isDisallowFactoryReset()),
					"RequestedDisallowFactoryReset");
			commandResults.add(
					Boolean.valueOf(userManager.hasUserRestriction(
							UserManager.DISALLOW_FACTORY_RESET)),
					"EffectiveDisallowFactoryReset");
			commandResults.add(
					Boolean.valueOf(policyStore.getOptions().isDisallowNetworkReset()),
					"RequestedDisallowNetworkReset");
			commandResults.add(
					Boolean.valueOf(userManager.hasUserRestriction(
							UserManager.DISALLOW_NETWORK_RESET)),
					"EffectiveDisallowNetworkReset");
			commandResults.add(
					Boolean.valueOf(policyStore.getOptions().isDisallowCreateWindows()),
					"RequestedDisallowCreateWindows");
			commandResults.add(
					Boolean.valueOf(userManager.hasUserRestriction(
							UserManager.DISALLOW_CREATE_WINDOWS)),
					"EffectiveDisallowCreateWindows");
			commandResults.add(
					Boolean.valueOf(policyStore.getOptions().isDisallowFun()),
					"RequestedDisallowFun");
			commandResults.add(
					Boolean.valueOf(userManager.hasUserRestriction(UserManager.DISALLOW_FUN)),
					"EffectiveDisallowFun");
			commandResults.add(
					Boolean.valueOf(policyStore.getOptions().isDisallowOutgoingCalls()),
					"RequestedDisallowOutgoingCalls");
			commandResults.add(
					Boolean.valueOf(userManager.hasUserRestriction(
							UserManager.DISALLOW_OUTGOING_CALLS)),
					"EffectiveDisallowOutgoingCalls");
			commandResults.add(
					Boolean.valueOf(policyStore.getOptions().isDisallowSms()),
					"RequestedDisallowSMS");
			commandResults.add(
					Boolean.valueOf(userManager.hasUserRestriction(
							UserManager.DISALLOW_SMS)),
					"EffectiveDisallowSMS");
			commandResults.add(
					Boolean.valueOf(policyStore.getOptions().isDisallowUnmuteMicrophone()),
					"RequestedDisallowUnmuteMicrophone");
			commandResults.add(
					Boolean.valueOf(userManager.hasUserRestriction(
							UserManager.DISALLOW_UNMUTE_MICROPHONE)),
					"EffectiveDisallowUnmuteMicrophone");
			commandResults.add(
					Boolean.valueOf(policyStore.getOptions().isDisallowUsbFileTransfer()),
					"RequestedDisallowUSBFileTransfer");
			commandResults.add(
					Boolean.valueOf(userManager.hasUserRestriction(
							UserManager.DISALLOW_USB_FILE_TRANSFER)),
					"EffectiveDisallowUSBFileTransfer");
			commandResults.add(
					Boolean.valueOf(policyStore.getOptions().isDisallowMountPhysicalMedia()),
					"RequestedDisallowMountPhysicalMedia");
			commandResults.add(
					Boolean.valueOf(userManager.hasUserRestriction(
							UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA)),
					"EffectiveDisallowMountPhysicalMedia");
			commandResults.add(
					Boolean.valueOf(policyStore.getOptions().isAllowParentProfileAppLinking()),
					"RequestedAllowParentProfileAppLinking");
			commandResults.add(
					Boolean.valueOf(userManager.hasUserRestriction(
							UserManager.ALLOW_PARENT_PROFILE_APP_LINKING)),
					"EffectiveAllowParentProfileAppLinking");
			commandResults.add(
					Boolean.valueOf(policyStore.getOptions().isDisallowCrossProfileCopyPaste()),
					"RequestedDisallowCrossProfileCopyPaste");
			commandResults.add(
					Boolean.valueOf(userManager.hasUserRestriction(
							UserManager.DISALLOW_CROSS_PROFILE_COPY_PASTE)),
					"EffectiveDisallowCrossProfileCopyPaste");
		}
		commandResults
				.add(Boolean
						.valueOf(policyStore.getOptions().isBluetoothContactSharingDisabled()),
						"RequestedRestrictionBluetoothContactSharingDisabled");
		commandResults.add(Boolean
				.valueOf(policyAdmin.getBluetoothContactSharingDisabled()),
				"EffectiveRestrictionBluetoothContactSharingDisabled");
		commandResults.add(
				Boolean.valueOf(policyStore.getOptions().isLockScreenKeyguardDisabled()),
				"RequestedRestrictionLockScreenKeyguardDisabled");
		// The effective keyguard state is the requested value only when PolicyManager's static
		// flag says keyguard disabling took effect; otherwise it reports false whatever was
		// requested.
		commandResults.add(
				Boolean.valueOf((PolicyManager.keyguardDisabled ? policyStore
						.getOptions().isLockScreenKeyguardDisabled() : false)),
				"EffectiveRestrictionLockScreenKeyguardDisabled");
		commandResults
				.add(Boolean.valueOf(policyStore.getOptions().isStatusBarDisabled()),
						"RequestedRestrictionStatusBarDisabled");
		// Same rule as the keyguard entry: the requested status-bar value is echoed only while
		// PolicyManager.statusBarDisabled is true.
		commandResults
				.add(Boolean
						.valueOf((PolicyManager.statusBarDisabled ? policyStore
								.getOptions().isStatusBarDisabled() : false)),
						"EffectiveRestrictionStatusBarDisabled");
		commandResults.add(
				Boolean.valueOf(policyStore.getOptions().isSecurityLoggingEnabled()),
				"RequestedSecurityLoggingEnabled");
		// The effective security-logging entry is added only on API levels above 23 and only for a
		// device owner; a failure is logged and the entry is left out rather than aborting the
		// report.
		if (Build.VERSION.SDK_INT >= 23
				&& Build.VERSION.SDK_INT != 23
				&& policyAdmin.isDeviceOwner())
			try {
				commandResults.add(Boolean
						.valueOf(policyAdmin.isSecurityLoggingEnabled()),
						"EffectiveSecurityLoggingEnabled");
			} catch (Exception e) {
				Log.e("EXAMPLE MDM: PolicyEngine",
						(new StringBuilder()).append(
								"Exception Occured while getting value for isSecurityLoggingEnabled ").append(
								e.getMessage()).toString());
			}
		// Active admins go into a nested CommandResults, each entry under the key "string", which
		// is then added as a single "ActiveAdmins" value.
		CommandResults activeAdminResult = new CommandResults();
		// A null list from PolicyManager still yields an "ActiveAdmins" entry, just an empty one.
		List<ComponentName> list = policyAdmin.getActiveAdmins();
		if (list != null) {
			for (ComponentName cn : list) {
				String className = cn.getClassName();
				// Admins of this app are reported relative to its base package
				if (className.startsWith("com.wellelix.android.athena"))
					className = className.substring("com.wellelix.android.athena".length());
				// Each entry is "package/class". Classes under this app's base package lose that
				// prefix, so "com.wellelix.android.athena.mdmadmin.X" becomes
				// ".mdmadmin.X".
				activeAdminResult.add((Object) (cn.getPackageName() + "/" + className), "string");
			}
		}
		commandResults.add(activeAdminResult, "ActiveAdmins");
		return commandResults;
	}

	/**
	 * Returns whether the device accepted the new password; the outcome is also recorded on the
	 * ActionReporter singleton as a status or an error code.
	 */
	public synchronized boolean resetPassword(String newPass) {
		String newPassword = null;
		String newPassCode = null;
		newPassCode = newPass;
		// A null password becomes the empty string, and surrounding whitespace is trimmed before
		// it is passed on.
		newPassword = newPassCode == null ? "" : newPassCode.trim();
		boolean flg = false;
		try {
			flg = policyAdmin.resetPassword(newPassword);
			if (!flg) {
				// Relax the password constraints and try once more
				ActionReporter.getInstance().report(((ActionReporter.ErrorCode) null).PASSCODE_RESET_NON_CONFORMING, "");
				// The four relaxed limits are written to the device and stay at 0 after this
				// method returns; they are set back from the policy only when applyPolicy runs
				// again.
				policyAdmin.setMinimumPasswordQuality(0);
				policyAdmin.setMinimumPasswordLength(0);
				policyAdmin.setPasswordExpirationTimeout(0L);
				policyAdmin.setPasswordHistoryLength(0);
				flg = policyAdmin.resetPassword(newPassword);

			}
			if (flg) {
				ActionReporter.getInstance().status = 1;
			} else {
				ActionReporter.getInstance().report(
						((ActionReporter.ErrorCode) null).PASSCODE_RESET_FAILURE,
						"");
			}
			// Only a non-empty password locks the device and schedules the follow-up task;
			// clearing the password with "" skips both.
			if (flg && newPassword.length() > 0)
				onPasswordChanged();
		} catch (Exception e) {
			Log.d("EXAMPLE MDM: PolicyEngine",
					"Exception while trying to reset password", e);
			ActionReporter.getInstance().report(((ActionReporter.ErrorCode) null).PASSCODE_RESET_FAILURE,
				e.getMessage());
		}
		return flg;
	}

	/**
	 * Locks the device at once and runs PasswordChangeTask one second later on the main thread,
	 * unless stop() clears the handler first.
	 */
	public synchronized void onPasswordChanged() {
		policyAdmin.lockDevice();
		handler.postDelayed(new PasswordChangeTask(this), 1000L);
		return;
	}

	/**
	 * Failures from clearSettings are only logged; callers get no signal whether the removal
	 * worked.
	 */
	public synchronized void removeWorkProfile() {
		try {
			policyAdmin.clearSettings();
		} catch (Exception e) {
			Log.d("EXAMPLE MDM: PolicyEngine",
					"Exception occurred while removing work profile.", e);
		}
		return;

	}

	/**
	 * The WipeTask is posted through a new main-looper Handler, not the engine's handler, so
	 * stop() cannot cancel it; the WipeThread starts right away, so the two run with no fixed
	 * order between them.
	 */
	public synchronized void wipeDevice() {
		// Called before the wipe work starts, with the tag "WIPE" and a 15000 ms argument.
		LogScope.acquire(context, 1, "WIPE", 15000L);
		android.os.Handler handler1 = new Handler(Looper.getMainLooper());
		handler1.post(new WipeTask(this));

		WipeThread wipeThread = new WipeThread(this, "WIPE");
		wipeThread.start();
		return;
	}

	/**
	 * Enforces nothing unless the receiver is registered; otherwise it picks one of four cases
	 * from whether the admin is active and whether policy asks for it. From that it derives
	 * notifyType, which is null, "administrator", "password" or "encryption", and always ends by
	 * passing it to notifyCompliance.
	 */
	synchronized void applyPolicy(boolean quiet) {
		String notifyType = null;
		if (updateReceiver != null) {
			// Main case: the admin is active and policy asks for it, so every password,
			// encryption, camera and permission setting is pushed to the device.
			if (policyAdmin.isAdminActive()
					&& policyStore.getOptions().isDeviceAdminEnabled()) { 
				policyAdmin.setMinimumPasswordQuality(policyStore.getOptions().getMinimumPasswordQuality());
				policyAdmin.setMinimumPasswordLength(policyStore.getOptions().getMinimumPasswordLength());
				policyAdmin.setMaximumTimeToLock(policyStore.getOptions().getMaximumInactivityTime());
				policyAdmin.setMaximumFailedPasswords(policyStore.getOptions().getMaximumFailedPasswords());
				policyAdmin.setPasswordExpirationTimeout(policyStore.getOptions().getMaximumPasswordAge());
				policyAdmin.setPasswordHistoryLength(policyStore.getOptions().getPasswordHistoryLength());
				policyAdmin.setStorageEncryption(policyStore.getOptions().getStorageEncryptionLevel());
				policyAdmin.setPasswordMinimumLetters(policyStore.getOptions().getMinimumPasswordLetters());
				policyAdmin.setPasswordMinimumNumeric(policyStore.getOptions().getMinimumPasswordNumbers());
				policyAdmin.setPasswordMinimumSymbols(policyStore.getOptions().getMinimumPasswordSymbols());
				policyAdmin.setPasswordMinimumNonLetter(policyStore.getOptions().getMinimumPasswordNonletter());
				policyAdmin.setPasswordMinimumUpperCase(policyStore.getOptions().getMinimumPasswordUppercase());
				policyAdmin.setPasswordMinimumLowerCase(policyStore.getOptions().getMinimumPasswordLowercase());
				policyAdmin.setPermissionPolicy(policyStore.getOptions().getSetPermissionPolicy());
				// An empty hide list is skipped rather than passed on, so hidden apps are left as
				// they are.
				if (policyStore.getOptions().getAppListToHide().length() > 0) {
					policyAdmin.addHiddenApp(policyStore.getOptions().getAppListToHide());
				}
				// When there is nothing to unhide, the applications-hidden list from policy is
				// added to the hidden set instead.
				if (policyStore.getOptions().getAppListToUnhide().length() > 0) {
					policyAdmin.removeHiddenApp(policyStore.getOptions().getAppListToUnhide());
				}
				else {
					policyAdmin.addHiddenApp(policyStore.getOptions().getApplicationsHidden());
				}

				// Kept in a local because it is used again after the owner and profile blocks to
				// update the camera flag in AgentPrefs.
				int cameraDisabled  = policyStore.getOptions().getDeviceCamerasDisabled();
				policyAdmin.setCameraDisabled(cameraDisabled);



				// Global settings, screen capture, keyguard, status bar, security logging and
				// these user restrictions are set only when this app is device owner. Each
				// restriction is added when the policy flag is true and cleared otherwise, so
				// turning a flag off in policy undoes it.
				if (policyAdmin.isDeviceOwner()) {
					policyAdmin.setGlobalSetting("adb_enabled", policyStore.getOptions().isAdbEnabled());
					policyAdmin.setGlobalSetting("adb_enabled", policyStore.getOptions().isAdbEnabled());
					policyAdmin.setGlobalSetting("bluetooth_on", policyStore.getOptions().isBluetoothEnabled());
					policyAdmin.setGlobalSetting("data_roaming", policyStore.getOptions().isDataRoamingEnabled());
					policyAdmin.setGlobalSetting("usb_mass_storage_enabled", policyStore.getOptions().isUsbMassStorageEnabled());
					policyAdmin.setGlobalSetting("wifi_on", policyStore.getOptions().isWifiEnabled());
					policyAdmin.setGlobalSetting("development_settings_enabled", policyStore.getOptions().isDevelopmentSettingsEnabled());
					policyAdmin.setScreenCaptureDisabled(!policyStore.getOptions().isScreenCaptureEnabled());
					policyAdmin.setKeyguardDisabled(policyStore.getOptions().isLockScreenKeyguardDisabled());
					policyAdmin.setStatusBarDisabled(policyStore.getOptions().isStatusBarDisabled());
					policyAdmin.setSecurityLogging(policyStore.getOptions().isSecurityLoggingEnabled());
					if (policyStore.getOptions().isDisallowSafeBoot()) {
						policyAdmin
								.addUserRestriction(UserManager.DISALLOW_SAFE_BOOT);
					}
					else {
						policyAdmin
								.clearUserRestriction(UserManager.DISALLOW_SAFE_BOOT);
					}
					if (policyStore.getOptions().isDisallowConfigBluetooth()) {
						policyAdmin
								.addUserRestriction(UserManager.DISALLOW_CONFIG_BLUETOOTH);
					}
					else {
						policyAdmin
								.clearUserRestriction(UserManager.DISALLOW_CONFIG_BLUETOOTH);
					}
					if (policyStore.getOptions().isDisallowConfigWifi()) {
						policyAdmin
								.addUserRestriction(UserManager.DISALLOW_CONFIG_WIFI);
					}
					else {
						policyAdmin
								.clearUserRestriction(UserManager.DISALLOW_CONFIG_WIFI);
					}
					if (policyStore.getOptions().isDisallowRemoveUser()) {
						policyAdmin
								.addUserRestriction(UserManager.DISALLOW_REMOVE_USER);
					}
					else {
						policyAdmin
								.clearUserRestriction(UserManager.DISALLOW_REMOVE_USER);
					}
					if (policyStore.getOptions().isDisallowFun()) {
						policyAdmin
								.addUserRestriction(UserManager.DISALLOW_FUN);
					}
					else {
						policyAdmin
								.clearUserRestriction(UserManager.DISALLOW_FUN);
					}
					if (policyStore.getOptions().isDisallowOutgoingCalls()) {
						policyAdmin
								.addUserRestriction(UserManager.DISALLOW_OUTGOING_CALLS);
					}
					else {
						policyAdmin
								.clearUserRestriction(UserManager.DISALLOW_OUTGOING_CALLS);
					}
					if (policyStore.getOptions().isDisallowSms()) {
						policyAdmin
								.addUserRestriction(UserManager.DISALLOW_SMS);
					}
					else {
						policyAdmin
								.clearUserRestriction(UserManager.DISALLOW_SMS);
					}
					if (policyStore.getOptions().isDisallowConfigCellBroadcasts()) {
						policyAdmin
								.addUserRestriction(UserManager.DISALLOW_CONFIG_CELL_BROADCASTS);
					}
					else {
						policyAdmin
								.clearUserRestriction(UserManager.DISALLOW_CONFIG_CELL_BROADCASTS);
					}
					if (policyStore.getOptions().isDisallowConfigMobileNetworks()) {
						policyAdmin
								.addUserRestriction(UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS);
					}
					else {
						policyAdmin
								.clearUserRestriction(UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS);
					}
					if (policyStore.getOptions().isDisallowConfigTethering()) {
						policyAdmin
								.addUserRestriction(UserManager.DISALLOW_CONFIG_TETHERING);
					}
					else {
						policyAdmin
								.clearUserRestriction(UserManager.DISALLOW_CONFIG_TETHERING);
					}
					if (policyStore.getOptions().isDisallowAddUser()) {
						policyAdmin
								.addUserRestriction(UserManager.DISALLOW_ADD_USER);
					}
					else {
						policyAdmin
								.clearUserRestriction(UserManager.DISALLOW_ADD_USER);
					}
					if (policyStore.getOptions().isDisallowAdjustVolume()) {
						policyAdmin
								.addUserRestriction(UserManager.DISALLOW_ADJUST_VOLUME);
					}
					else {
						policyAdmin
								.clearUserRestriction(UserManager.DISALLOW_ADJUST_VOLUME);
					}
					if (policyStore.getOptions().isDisallowFactoryReset()) {
						policyAdmin
								.addUserRestriction(UserManager.DISALLOW_FACTORY_RESET);
					}
					else {
						policyAdmin
								.clearUserRestriction(UserManager.DISALLOW_FACTORY_RESET);
					}
					if (policyStore.getOptions().isDisallowNetworkReset()) {
						policyAdmin
								.addUserRestriction(UserManager.DISALLOW_NETWORK_RESET);
					}
					else {
						policyAdmin
								.clearUserRestriction(UserManager.DISALLOW_NETWORK_RESET);
					}
					if (policyStore.getOptions().isDisallowCreateWindows()) {
						policyAdmin
								.addUserRestriction(UserManager.DISALLOW_CREATE_WINDOWS);
					}
					else {
						policyAdmin
								.clearUserRestriction(UserManager.DISALLOW_CREATE_WINDOWS);
					}
					if (policyStore.getOptions().isDisallowUnmuteMicrophone()) {
						policyAdmin
								.addUserRestriction(UserManager.DISALLOW_UNMUTE_MICROPHONE);
					}
					else {
						policyAdmin
								.clearUserRestriction(UserManager.DISALLOW_UNMUTE_MICROPHONE);
					}
					if (policyStore.getOptions().isDisallowUsbFileTransfer()) {
						policyAdmin
								.addUserRestriction(UserManager.DISALLOW_USB_FILE_TRANSFER);
					}
					else {
						policyAdmin
								.clearUserRestriction(UserManager.DISALLOW_USB_FILE_TRANSFER);
					}
					if (policyStore.getOptions().isDisallowMountPhysicalMedia()) {
						policyAdmin
								.addUserRestriction(UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA);
					}
					else {
						policyAdmin
								.clearUserRestriction(UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA);
					}

				}
				// Profile-scoped settings: contact sharing is passed as 1 or 0, and the two
				// cross-profile restrictions follow the same add-or-clear pattern as the owner
				// block.
				if (policyAdmin.isManagedProfileEnabled()) {
					int disallowBluetoothContactSharing = policyStore.getOptions().isBluetoothContactSharingDisabled() ? 1 : 0;
					policyAdmin.setBluetoothContactSharingDisabled(disallowBluetoothContactSharing);
					if (policyStore.getOptions().isAllowParentProfileAppLinking()) {
						policyAdmin
								.addUserRestriction(UserManager.ALLOW_PARENT_PROFILE_APP_LINKING);
					} else {
						policyAdmin
								.clearUserRestriction(UserManager.ALLOW_PARENT_PROFILE_APP_LINKING);
					}
					if (policyStore.getOptions().isDisallowCrossProfileCopyPaste()) {
						policyAdmin
								.addUserRestriction(UserManager.DISALLOW_CROSS_PROFILE_COPY_PASTE);
					} else {
						policyAdmin
								.clearUserRestriction(UserManager.DISALLOW_CROSS_PROFILE_COPY_PASTE);
					}

				}
				// Runs for either a device owner or a managed profile, so a device owner has
				// hide/unhide lists and permission policy applied again here after the earlier
				// calls.
				if (policyAdmin.isDeviceOwner() || policyAdmin
						.isManagedProfileEnabled()) {
					if (policyStore.getOptions().getAppListToHide().length() > 0)
						policyAdmin.addHiddenApp(policyStore.getOptions().getAppListToHide());
					if (policyStore.getOptions().getAppListToUnhide().length() > 0)
						policyAdmin.removeHiddenApp(policyStore.getOptions().getAppListToUnhide());
					int permissionPolicy = policyStore.getOptions().getSetPermissionPolicy();
					policyAdmin.setPermissionPolicy(permissionPolicy);

					boolean disallowInstallUnknownSources = policyStore.getOptions().isDisallowInstallUnknownSources();

					// On API 22 and below the restriction is forced off, so the branch below
					// always clears it there.
					if (Build.VERSION.SDK_INT  <= Build.VERSION_CODES.LOLLIPOP_MR1)
					{
						Log.d("EXAMPLE MDM: PolicyEngine",
								"on and below android 5.1.1 you can not set DISALLOW_INSTALL_UNKNOWN_SOURCES");
						disallowInstallUnknownSources = false;
					}
					if (disallowInstallUnknownSources) {
						policyAdmin
								.addUserRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
					}
					else {
						policyAdmin
								.clearUserRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
					}
					if (policyStore.getOptions().isDisallowDebuggingFeatures())
						policyAdmin
								.addUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES);
					else
						policyAdmin
								.clearUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES);
					// The secure setting is written as the string "1" or "0" to match how
					// getPolicyReport reads it back as an int.
					String installNonMarketApps = "0";
					if (policyStore.getOptions().isInstallNonMarketApps())
						installNonMarketApps = "1";
					policyAdmin.setSecureSetting("install_non_market_apps",
							installNonMarketApps);
				}
				// Only a positive camera setting records that the agent restricted the camera; a
				// value of 0 leaves the preference unchanged.
				if (cameraDisabled > 0)
					AgentPrefs.setCameraRestrictedByAgent(context, true);
				// Compliance for the active-admin case: an insufficient password always yields
				// "password". With a sufficient password, requested encryption is checked before
				// expiry, so when encryption is requested expiry is not looked at.
				if (policyAdmin.isActivePasswordSufficient())
				{
					long l = policyAdmin.getPasswordExpiration();
					if (policyAdmin.getStorageEncryption() > 0)
						if (policyAdmin.getStorageEncryptionStatus() == 1) {
							notifyType = "encryption";
						} else {
							Log.d("EXAMPLE MDM: PolicyEngine",
									"update()::Calling doComplianceCheck(encryption) to finish PolicyActivity");
							runComplianceCheck("encryption");
							notifyType = null;
						}
					else if (l <= 0L || l >= System.currentTimeMillis())
					{
						Log.d("EXAMPLE MDM: PolicyEngine",
								"update()::Calling doComplianceCheck(password) to finish PolicyActivity");
						runComplianceCheck("password");
						notifyType = null;
					} else {
						notifyType = "password";
					}
				}
				else
				{
					notifyType = "password";
				}
			} else if (!policyAdmin.isAdminActive()
					&& policyStore.getOptions().isDeviceAdminEnabled())
				notifyType = "administrator";
			else if (policyAdmin.isAdminActive()
					&& !policyStore.getOptions().isDeviceAdminEnabled()) {
				policyAdmin.removeActiveAdmin();
				notifyType = null;
			}
			else
			{
				// Neither active nor requested: the only work is a one-time StubActivity launch if
				// one was flagged.
				if (stubLaunchPending) {
					context.startActivity(new Intent(context,
							StubActivity.class));
					stubLaunchPending = false;
				}
				notifyType = null;
			}
			// A non-empty push message name triggers a scan of the host's modules, whatever
			// compliance outcome was reached above.
			String sendPluginName = policyStore.getOptions().getNotificationPushMessage();
			if (sendPluginName.length() > 0) {
				String sendServerUrl = policyStore.getOptions().getNotificationFeedbackUrl();
				try {
					AbstractCallback modules[] = pluginHost.getModules();
					int k = modules.length;
					int l = 0;
					// The reporter is reset for each module checked; the first module that
					// supports the name stops the loop, and feedback is sent only when a feedback
					// URL is also set.
					while (l < k) {
						AbstractCallback module = modules[l];
						ActionReporter.getInstance().reset();
						if (module.isSupported(sendPluginName)) {
							if (sendServerUrl.length() > 0) {
								// Metadata is encoded as US-ASCII bytes, and a null metadata
								// string is passed on as null rather than as an empty array.
								String sendMetadata = FeedbackSender.buildMetaData();
								FeedbackSender feedbackSender = new FeedbackSender(
										"Policy", pluginHost,
										sendServerUrl,
										sendMetadata != null ? sendMetadata
												.getBytes("US-ASCII") : null);
								feedbackSender.start();
							}
							break;
						}
						l++;
					}
				} catch (Exception e) {
					Log.d("EXAMPLE MDM: PolicyEngine", "Exception", e);
				}
			}
		}
		notifyCompliance(notifyType, quiet);
		return;
	}

	

	/**
	 * A null outcome does nothing. "administrator" always opens the confirmation activity, even
	 * when quiet. Any other outcome sets the new-policy flag unless quiet, then runs the matching
	 * compliance check.
	 */
	private synchronized void notifyCompliance(String complianceCheck,
			boolean quiet) {
		if (complianceCheck != null) {
			if (complianceCheck.equals("administrator")) {
				Intent intent = new Intent(context,
						AdminEnableConfirmationActivity.class);
				// The activity is started from a non-activity context, so the flags passed here
				// are set as one combined integer.
				intent.setFlags(0x10800000);
				context.startActivity(intent);
			} else {
				if (!quiet)
					AgentPrefs.setNewPolicy(context, true);
				Log.d("EXAMPLE MDM: PolicyEngine",
						(new StringBuilder()).append(
								"notify()::Calling doComplianceCheck(").append(
								complianceCheck).append(")").toString());
				runComplianceCheck(complianceCheck);
			}
		}
	}

	/**
	 * Runs the task on the calling thread while the engine lock is held, so the check finishes
	 * before applyPolicy or notifyCompliance returns.
	 */
	private synchronized void runComplianceCheck(String complianceName) {
		pendingTask = new ComplianceTask(this, complianceName);
		pendingTask.run();
	}

	/**
	 * The grant state is set on the device at once; UpdateSettingTask then runs one second later
	 * with the same arguments, unless stop() removes it first.
	 */
	public synchronized void updateSetting(String packageName,
			String permission, int grantStatus) {
		policyAdmin.setPermissionGrantState(packageName,
				permission, grantStatus);
		handler.postDelayed(new UpdateSettingTask(this, packageName,
				permission, grantStatus), 1000L);
		return;
	}

	/**
	 * Asks PolicyManager to reboot and posts RefreshTask one second later; if the device restarts
	 * first, that task will not run.
	 */
	public synchronized void refreshPolicy() {
		policyAdmin.reboot();
		handler.postDelayed(new RefreshTask(this), 1000L);
		return;
	}

	/**
	 * Listens for the engine's update action and turns each broadcast into a delayed re-apply. It
	 * registers itself when built and is dropped by stop().
	 */
	class PolicyUpdateReceiver extends BroadcastReceiver {
		/**
		 * Points to the enclosing engine; the task posted in onReceive is built from this
		 * receiver.
		 */
		final PolicyEngine engine = PolicyEngine.this;

		@Override
		public void onReceive(Context context, Intent intent) {
			// Intents with any other action are ignored.
			String action = intent.getAction();
			if (action
					.equals("com.wellelix.android.athena.plugin.policy.PolicyEngine.ACTION_UPDATE")) {
				// A missing "quiet" extra counts as false, so an update without it may set the
				// new-policy flag.
				boolean quiet = intent.getBooleanExtra("quiet", false);
				// The work is posted one second later on the engine's handler, so a stop() in that
				// window removes it.
				handler.postDelayed(new UpdateReceiverTask(this, quiet), 1000L);
			}
		}

		/**
		 * Exceptions are swallowed so that unregistering twice, or after registration failed, does
		 * not propagate to stop().
		 */
		public void unregister() {
			try {
				context.unregisterReceiver(this);
			} catch (Exception exception) {
			}
		}

		/**
		 * Registration needs senders to hold the permission named from this app's package plus
		 * ".permission.BROADCAST"; the null scheduler means onReceive runs on the main thread.
		 */
		public PolicyUpdateReceiver() {
			IntentFilter intentFilter = new IntentFilter(
					"com.wellelix.android.athena.plugin.policy.PolicyEngine.ACTION_UPDATE");
			context.registerReceiver(this, intentFilter,
					(new StringBuilder()).append(context.getPackageName())
							.append(".permission.BROADCAST").toString(), null);
		}
	}
}
