/*
 * Wraps another plugin configuration, passing key lookups straight through, and parses a fixed set
 * of policy keys into a PolicyOptions object built once in the constructor. Each key is
 * "plugin_policy_option" plus a suffix, read through the outer getValue. Apart from the permission
 * policy, numeric keys are checked block by block, and a bad value throws ConfigException naming
 * the full key, so the PolicyConfig is not built. Other boolean keys keep their field defaults
 * when the value is null or empty, and string keys are stored as read. The device admin flag falls
 * back to a stored preference and is written back through AgentPrefs.
 */
package com.wellelix.android.athena.plugin.policy;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.util.Log;

import com.wellelix.android.athena.agent.AgentPrefs;
import com.wellelix.android.athena.agent.ConfigException;
import com.wellelix.android.athena.agent.IPluginConfig;
import com.wellelix.android.athena.agent.Utilities;

/**
 * Both IPluginConfig methods delegate to the wrapped config unchanged; the only added behaviour is
 * the parsed options object returned by getOptions.
 */
class PolicyConfig implements IPluginConfig {

    /**
     * Created once in the constructor and never replaced, so options are not re-read after
     * construction.
     */
    private PolicyOptions mPolicyOptions;
    /**
     * The wrapped configuration that every lookup goes through; the constructor rejects null for
     * it.
     */
    private IPluginConfig mIPluginConfig;
    /**
     * Used only by PolicyOptions, to read and store the device admin flag in AgentPrefs.
     */
    private Context mContext;

    /**
     * Only config is checked for null; context is stored as given and passed to AgentPrefs while
     * the options are built. Any ConfigException from PolicyOptions propagates out of this
     * constructor.
     */
    public PolicyConfig(Context context, IPluginConfig config) {
        if (config == null) {
            throw new NullPointerException();
        }
        mContext = context;
        mIPluginConfig = config;
        // Must come after both assignments above. The PolicyOptions constructor reads every key
        // through getValue, which uses mIPluginConfig, and calls AgentPrefs with mContext. The id
        // becomes the prefix of each key, for example "plugin_policy_option_wifi_enabled".
        mPolicyOptions = new PolicyOptions("plugin_policy_option");
    }

    @Override
    public String getValue(String key) {
        // PolicyOptions declares no getValue of its own, so its unqualified calls resolve here,
        // and every option lookup reaches the wrapped config with the prefixed key.
        return mIPluginConfig.getValue(key);
    }

    @Override
    public String[] getValues(String key) {
        // Not called by PolicyOptions; multi-valued lookups go straight to the wrapped config.
        return mIPluginConfig.getValues(key);
    }

    /**
     * Return options for the policy engine.
     */
    public PolicyOptions getOptions() {
        // Returns the same instance on every call.
        return mPolicyOptions;
    }

    /**
     * PolicyOptions is container for various options
     */
    public class PolicyOptions {

        /* Interval to check activity with policy */
        private int passwordCheckInterval = 1;
        /* Minimum password quality on the device */
        private int minimumPasswordQuality = DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
        /* Minimum length of the password */
        private int minimumPasswordLength = 0;
        /* Maximum time that can be set to automatically lock the device */
        private long maximumInactivityTime = 0;
        /* The maximum number of times the user is allowed to fail at entering a password before
         * the device is wiped. */
        private int maximumFailedPasswords = 0;
        /* Expiration time of password in Milliseconds and default value is 0 i.e. never */
        private long maximumPasswordAge = 0;
        /* The number of past passwords that may not be reused */
        private int passwordHistoryLength = 0;
        /* Encryption level of the device */
        private int storageEncryptionLevel = DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED;
        /* Minimum number of letters in the password */
        private int minimumPasswordLetters = 0;
        /* Minimum number of numeric values in the password */
        private int minimumPasswordNumbers = 0;
        /* Minimum number of special symbols in the password */
        private int minimumPasswordSymbols = 0;
        /* Minimum number of non letters in the password */
        private int minimumPasswordNonletter = 0;
        /* Minimum number of uppercase letters in the password */
        private int minimumPasswordUppercase = 0;
        /* Minimum number of lowercase letters in the password */
        private int minimumPasswordLowercase = 0;
        /* List of application to be hidden on the device */
        private String applicationsHidden = null;
        /* It will disable all cameras on the device */
        private int deviceCamerasDisabled = 0;
        /* List of application to be hidden on the device */
        private String appListToHide = null;
        /* List of application to be unhidden on the device */
        private String appListToUnhide = null;
        /**
         * Kept as the raw configuration string, with no parsing and no empty check.
         */
        private String deviceOwnerEnabled = null;
        /**
         * Like deviceOwnerEnabled, kept as the raw string read from the configuration.
         */
        private String managedProfileEnabled = null;
        /* Value decides weather to activate or deactivate device admin */
        private boolean deviceAdminEnabled = true;
        /* Value is sent as part of notification message */
        private String notificationPushMessage = null;
        /* Url is called during notification feedback */
        private String notificationFeedbackUrl = null;

        /**
         * These flags default to true. Each is replaced only when its configured value is non-null
         * and non-empty, and true is also passed as the parseBooleanOrDefault fallback, matching
         * the field.
         */
        private boolean adbEnabled = true;
        private boolean bluetoothEnabled = true;
        private boolean dataRoamingEnabled = true;
        private boolean usbMassStorageEnabled = true;
        private boolean wifiEnabled = true;
        private boolean developmentSettingsEnabled = true;
        private boolean screenCaptureEnabled = true;
        /**
         * Unlike the other Disabled flags, this one defaults to true, both here and in its parse
         * fallback.
         */
        private boolean bluetoothContactSharingDisabled = true;
        /**
         * Defaults to false, and false is also its parse fallback, the same as statusBarDisabled.
         */
        private boolean lockScreenKeyguardDisabled = false;
        private boolean statusBarDisabled = false;

        /**
         * Kept when the configured value is missing or not an integer; any value that does parse
         * is stored without a range check.
         */
        private int setPermissionPolicy = DevicePolicyManager.PERMISSION_POLICY_PROMPT;
        /**
         * Every flag from here down defaults to false. Each is overwritten only by a non-empty
         * configured value, with false as the parse fallback.
         */
        private boolean disallowDebuggingFeatures = false;
        private boolean disallowInstallUnknownSources = false;
        private boolean disallowSafeBoot = false;
        private boolean installNonMarketApps = false;
        private boolean disallowConfigBluetooth= false;
        private boolean disallowConfigCellBroadcasts= false;
        private boolean disallowConfigMobileNetworks= false;
        private boolean disallowConfigTethering= false;
        private boolean disallowConfigWifi= false;
        private boolean disallowRemoveUser= false;
        private boolean disallowAddUser= false;
        private boolean disallowAdjustVolume= false;
        private boolean disallowFactoryReset= false;
        private boolean disallowNetworkReset= false;
        private boolean disallowCreateWindows= false;
        private boolean disallowFun= false;
        private boolean disallowOutgoingCalls= false;
        private boolean disallowSms= false;
        private boolean disallowUnmuteMicrophone= false;
        private boolean disallowUsbFileTransfer= false;
        private boolean disallowMountPhysicalMedia = false;
        private boolean allowParentProfileAppLinking = false;
        private boolean disallowCrossProfileCopyPaste = false;
        private boolean securityLoggingEnabled = false;

        /**
         * Reads in a fixed order: the feedback URL, the validated numeric keys, the raw string
         * keys and the admin flag, then the boolean flags with the permission policy among them.
         * Each numeric block catches IllegalArgumentException, which includes
         * NumberFormatException, and rethrows it as ConfigException naming the full key, so the
         * first bad value stops construction. Because the numeric blocks run first, such a failure
         * happens before setAdminFlagConfig writes anything to AgentPrefs.
         */
        private PolicyOptions(String id) {
            // Read without validation; no length check is applied here, unlike the numeric keys
            // that follow.
            notificationFeedbackUrl = getValue(id + "_notification_feedback_url");
            try {
                String val = getValue(id + "_password_check_interval");
                // An empty value keeps the default of 1 minute.
                if (val.length() > 0) {
                    // The parsed value is treated as minutes, as the log message below states.
                    passwordCheckInterval = Utilities.parseIntWithUnits(val);
                    // Zero or negative is not rejected like the other numeric keys. It is set to 1
                    // and only logged, so a configured 0 or -5 yields 1.
                    if (passwordCheckInterval <= 0) {
                        passwordCheckInterval = 1;
                        Log.d("ACME AGENT: PolicyConfig", "Invalid password check interval value. PasswordCheckInterval is set to 1 minute");
                    }
                }
            } catch (IllegalArgumentException iae) {
                // The message carries the full key, for example "Invalid Value:
                // plugin_policy_option_password_check_interval".
                throw new ConfigException("Invalid Value: " + id + "_password_check_interval");
            }

            try {
                String val = getValue(id + "_minimum_password_quality");
                // An empty value keeps PASSWORD_QUALITY_UNSPECIFIED.
                if (val.length() > 0) {
                    // The result is stored without a range check here; an IllegalArgumentException
                    // from parsePasswordQuality becomes the ConfigException below.
                    minimumPasswordQuality = PolicyManager.parsePasswordQuality(val);
                }
            } catch (IllegalArgumentException iae) {
                throw new ConfigException("Invalid Value: " + id + "_minimum_password_quality");
            }
            try {
                String val = getValue(id + "_minimum_password_length");
                if (val.length() > 0) {
                    // The parsed count is used as it is, with no upper bound and no check against
                    // the per-character minimums below.
                    minimumPasswordLength = Utilities.parseIntWithUnits(val);
                    // Zero is accepted and only negatives are refused. The NumberFormatException
                    // thrown here is a subclass of IllegalArgumentException, so the catch of this
                    // same block turns it into a ConfigException.
                    if (minimumPasswordLength < 0) {
                        throw new NumberFormatException();
                    }
                }
            } catch (IllegalArgumentException iae) {
                throw new ConfigException("Invalid Value: " + id + "_minimum_password_length");
            }
            try {
                //maximum inactivity time in milliseconds
                String val = getValue(id + "_maximum_inactivity_time");
                if (val.length() > 0) {
                    maximumInactivityTime = Utilities.parseIntWithUnits(val);
                    // The range check runs on the parsed number before scaling, so a configured 0
                    // stays 0 and -1 is refused.
                    if (maximumInactivityTime < 0) {
                        throw new NumberFormatException();
                    }
                    // Scaled by 1000 in long arithmetic, so a parsed 30 becomes 30000 and large
                    // values do not wrap at the int limit.
                    maximumInactivityTime *= 1000;
                }
            } catch (IllegalArgumentException iae) {
                throw new ConfigException("Invalid Value: " + id + "_maximum_inactivity_time");
            }
            try {
                String val = getValue(id + "_maximum_failed_passwords");
                if (val.length() > 0) {
                    // Same pattern as the other counts: empty keeps 0, and a negative value
                    // becomes a ConfigException.
                    maximumFailedPasswords = Utilities.parseIntWithUnits(val);
                    if (maximumFailedPasswords < 0) {
                        throw new NumberFormatException();
                    }
                }
            } catch (IllegalArgumentException iae) {
                throw new ConfigException("Invalid Value: " + id + "_maximum_failed_passwords");
            }
            try {
                String val = getValue(id + "_maximum_password_age");
                if (val.length() > 0) {
                    //maximum password age in milliseconds.
                    maximumPasswordAge = Utilities.parseIntWithUnits(val);
                    if (maximumPasswordAge < 0) {
                        throw new NumberFormatException();
                    }
                    // Example: a parsed 86400 becomes 86400000. A configured 0 stays 0, the same
                    // as the default.
                    maximumPasswordAge *= 1000;
                }
            } catch (IllegalArgumentException iae) {
                throw new ConfigException("Invalid Value: " + id + "_maximum_password_age");
            }
            try {
                String val = getValue(id + "_password_history_length");
                if (val.length() > 0) {
                    // 0 is both the default and an accepted value; negatives are refused.
                    passwordHistoryLength = Utilities.parseIntWithUnits(val);
                    if (passwordHistoryLength < 0) {
                        throw new NumberFormatException();
                    }
                }
            } catch (IllegalArgumentException iae) {
                throw new ConfigException("Invalid Value: " + id + "_password_history_length");
            }
            try {
                String val = getValue(id + "_storage_encryption_level");
                if (val.length() > 0) {
                    // Any non-negative integer is accepted and is not compared with the
                    // DevicePolicyManager encryption status constants; an empty value keeps
                    // ENCRYPTION_STATUS_UNSUPPORTED.
                    storageEncryptionLevel = Utilities.parseIntWithUnits(val);
                    if (storageEncryptionLevel < 0) {
                        throw new NumberFormatException();
                    }
                }
            } catch (IllegalArgumentException iae) {
                throw new ConfigException("Invalid Value: " + id + "_storage_encryption_level");
            }
            try {
                String val = getValue(id + "_minimum_password_letters");
                if (val.length() > 0) {
                    // This and the next five minimums follow the same rules: empty keeps 0, a
                    // negative becomes a ConfigException, and there is no upper bound or check
                    // against the minimum length.
                    minimumPasswordLetters = Utilities.parseIntWithUnits(val);
                    if (minimumPasswordLetters < 0) {
                        throw new NumberFormatException();
                    }
                }
            } catch (IllegalArgumentException iae) {
                throw new ConfigException("Invalid Value: " + id + "_minimum_password_letters");
            }
            try {
                String val = getValue(id + "_minimum_password_numbers");
                if (val.length() > 0) {
                    // Parsed independently of the nonletter minimum further down.
                    minimumPasswordNumbers = Utilities.parseIntWithUnits(val);
                    if (minimumPasswordNumbers < 0) {
                        throw new NumberFormatException();
                    }
                }
            } catch (IllegalArgumentException iae) {
                throw new ConfigException("Invalid Value: " + id + "_minimum_password_numbers");
            }
            try {
                String val = getValue(id + "_minimum_password_symbols");
                if (val.length() > 0) {
                    minimumPasswordSymbols = Utilities.parseIntWithUnits(val);
                    if (minimumPasswordSymbols < 0) {
                        throw new NumberFormatException();
                    }
                }
            } catch (IllegalArgumentException iae) {
                throw new ConfigException("Invalid Value: " + id + "_minimum_password_symbols");
            }
            try {
                String val = getValue(id + "_minimum_password_nonletter");
                if (val.length() > 0) {
                    // Checked on its own, with no comparison to the symbol or number counts.
                    minimumPasswordNonletter = Utilities.parseIntWithUnits(val);
                    if (minimumPasswordNonletter < 0) {
                        throw new NumberFormatException();
                    }
                }
            } catch (IllegalArgumentException iae) {
                throw new ConfigException("Invalid Value: " + id + "_minimum_password_nonletter");
            }
            try {
                String val = getValue(id + "_minimum_password_uppercase");
                if (val.length() > 0) {
                    // Uppercase and lowercase minimums are parsed independently; their sum is not
                    // compared with the length.
                    minimumPasswordUppercase = Utilities.parseIntWithUnits(val);
                    if (minimumPasswordUppercase < 0) {
                        throw new NumberFormatException();
                    }
                }
            } catch (IllegalArgumentException iae) {
                throw new ConfigException("Invalid Value: " + id + "_minimum_password_uppercase");
            }
            try {
                String val = getValue(id + "_minimum_password_lowercase");
                if (val.length() > 0) {
                    minimumPasswordLowercase = Utilities.parseIntWithUnits(val);
                    if (minimumPasswordLowercase < 0) {
                        throw new NumberFormatException();
                    }
                }
            } catch (IllegalArgumentException iae) {
                throw new ConfigException("Invalid Value: " + id + "_minimum_password_lowercase");
            }
             try {
                String val = getValue(id + "_device_cameras_disabled");
                if (val.length() > 0) {
                    // Stored as an int rather than a boolean; any non-negative value is accepted
                    // and empty keeps 0.
                    deviceCamerasDisabled = Utilities.parseIntWithUnits(val);
                    if (deviceCamerasDisabled < 0) {
                        throw new NumberFormatException();
                    }
                }
            } catch (IllegalArgumentException iae) {
                throw new ConfigException("Invalid Value: " + id + "_device_cameras_disabled");
            }


            // These four values are stored exactly as read, with no null or empty check and no
            // parsing; their list formats are not interpreted here.
            appListToHide = getValue(id + "_app_list_to_hide");
            appListToUnhide = getValue(id + "_app_list_to_unhide");
            deviceOwnerEnabled = getValue(id + "_device_owner_enabled");
            managedProfileEnabled = getValue(id + "_managed_profile_enabled");

            String adminFlag = getValue(id + "_device_admin_enabled");
            // An explicit non-empty value wins. Boolean.parseBoolean yields true only for "true"
            // in any letter case, so "yes" or "1" becomes false.
            if (adminFlag != null && !adminFlag.isEmpty()) {
                deviceAdminEnabled = Boolean.parseBoolean(adminFlag);
            } else {
                // With no configured value, the flag falls back to the value AgentPrefs returns
                // from getAdminFlagRefdata.
                deviceAdminEnabled = AgentPrefs.getAdminFlagRefdata(mContext);
            }

            // Runs on every construction, so the stored config flag matches the value just chosen,
            // whether it came from the key or from the fallback.
            AgentPrefs.setAdminFlagConfig(mContext, deviceAdminEnabled);

            // Read as raw strings, like the app lists above.
            applicationsHidden = getValue(id + "_applications_hidden");
            notificationPushMessage = getValue(id + "_notification_push_message");


            String adb = getValue(id + "_adb_enabled");
            // The null-and-empty check keeps the field default when the key is absent, and the
            // same default, true, is also passed to parseBooleanOrDefault.
            if (adb != null && !adb.isEmpty()) {
                adbEnabled = Utilities.parseBooleanOrDefault(adb, true);
            }

            String bluetooth = getValue(id + "_bluetooth_enabled");
            if(bluetooth != null && !bluetooth.isEmpty()) {
                bluetoothEnabled = Utilities.parseBooleanOrDefault(bluetooth, true);
            }

            String dataRoaming = getValue(id + "_data_roaming_enabled");
            if(dataRoaming != null && !dataRoaming.isEmpty()) {
                dataRoamingEnabled = Utilities.parseBooleanOrDefault(dataRoaming, true);
            }

            String usbMassStorage = getValue(id + "_usb_mass_storage_enabled");
            if(usbMassStorage != null && !usbMassStorage.isEmpty()) {
                usbMassStorageEnabled = Utilities.parseBooleanOrDefault(usbMassStorage, true);
            }

            String wifi = getValue(id + "_wifi_enabled");
            if(wifi != null && !wifi.isEmpty()) {
                wifiEnabled = Utilities.parseBooleanOrDefault(wifi, true);
            }

            String developmentSettings = getValue(id + "_development_settings_enabled");
            if(developmentSettings != null && !developmentSettings.isEmpty()) {
                developmentSettingsEnabled = Utilities.parseBooleanOrDefault(developmentSettings, true);
            }

            String screenCapture = getValue(id + "_screen_capture_enabled");
            if(screenCapture != null && !screenCapture.isEmpty()) {
                screenCaptureEnabled = Utilities.parseBooleanOrDefault(screenCapture, true);
            }

            String contactSharing = getValue(id + "_bluetooth_contact_sharing_disabled");
            // Both the field and the parse fallback are true for this Disabled flag, unlike
            // lockScreenKeyguardDisabled and statusBarDisabled.
            if(contactSharing != null && !contactSharing.isEmpty()) {
                bluetoothContactSharingDisabled = Utilities.parseBooleanOrDefault(contactSharing, true);
            }

            String lockScreen = getValue(id + "_lock_screen_keyguard_disabled");
            if(lockScreen != null && !lockScreen.isEmpty()) {
                // The false fallback here matches the field default.
                lockScreenKeyguardDisabled = Utilities.parseBooleanOrDefault(lockScreen, false);
            }

            String statusBar = getValue(id + "_status_bar_disabled");
            if(statusBar != null && !statusBar.isEmpty()) {
                statusBarDisabled = Utilities.parseBooleanOrDefault(statusBar, false);
            }
            try {
                // Not guarded by a null or empty check. Integer.parseInt throws
                // NumberFormatException for null, empty or non-numeric text, and the broad catch
                // logs it, leaving PERMISSION_POLICY_PROMPT. Unlike the validated numeric keys
                // above, a bad value here does not stop construction.
                setPermissionPolicy = Integer.parseInt(getValue(id + "_set_permission_policy"));
            } catch (Exception e) {
                Log.e("ACME AGENT: PolicyConfig", e.getMessage());
            }

            String disallowInstallUnknownSourcesValue = getValue(id + "_disallow_install_unknown_sources");
            // Each remaining flag uses the same null-and-empty guard as the true-default flags
            // above and differs only in its false default.
            if(disallowInstallUnknownSourcesValue != null && !disallowInstallUnknownSourcesValue.isEmpty()) {
                disallowInstallUnknownSources = Utilities.parseBooleanOrDefault(disallowInstallUnknownSourcesValue, false);
            }

            String disallowSafeBootValue = getValue(id + "_disallow_safe_boot");
            if(disallowSafeBootValue != null && !disallowSafeBootValue.isEmpty()) {
                disallowSafeBoot = Utilities.parseBooleanOrDefault(disallowSafeBootValue, false);
            }

            String disallowDebuggingFeaturesValue = getValue(id + "_disallow_debugging_features");
            if(disallowDebuggingFeaturesValue != null && !disallowDebuggingFeaturesValue.isEmpty()) {
                disallowDebuggingFeatures = Utilities.parseBooleanOrDefault(disallowDebuggingFeaturesValue, false);
            }

            String installNonMarketAppsValue = getValue(id + "_install_non_market_apps");
            // Although named like an allowance, this flag is parsed exactly like the disallow
            // flags around it.
            if(installNonMarketAppsValue != null && !installNonMarketAppsValue.isEmpty()) {
                installNonMarketApps = Utilities.parseBooleanOrDefault(installNonMarketAppsValue, false);
            }

            String disallowConfigBluetoothValue = getValue(id + "_disallow_config_bluetooth");
            if(disallowConfigBluetoothValue != null && !disallowConfigBluetoothValue.isEmpty()) {
                disallowConfigBluetooth = Utilities.parseBooleanOrDefault(disallowConfigBluetoothValue, false);
            }

            String disallowConfigCellBroadcastsValue = getValue(id + "_disallow_config_cell_broadcasts");
            if(disallowConfigCellBroadcastsValue != null && !disallowConfigCellBroadcastsValue.isEmpty()) {
                disallowConfigCellBroadcasts = Utilities.parseBooleanOrDefault(disallowConfigCellBroadcastsValue, false);
            }

            String disallowConfigMobileNetworksValue = getValue(id + "_disallow_config_mobile_networks");
            if(disallowConfigMobileNetworksValue != null && !disallowConfigMobileNetworksValue.isEmpty()) {
                disallowConfigMobileNetworks  = Utilities.parseBooleanOrDefault(disallowConfigMobileNetworksValue, false);
            }

            String disallowConfigTetheringValue = getValue(id + "_disallow_config_tethering");
            if(disallowConfigTetheringValue != null && !disallowConfigTetheringValue.isEmpty()) {
                disallowConfigTethering = Utilities.parseBooleanOrDefault(disallowConfigTetheringValue, false);
            }

            String disallowConfigWifiValue = getValue(id + "_disallow_config_wifi");
            if(disallowConfigWifiValue != null && !disallowConfigWifiValue.isEmpty()) {
                disallowConfigWifi = Utilities.parseBooleanOrDefault(disallowConfigWifiValue, false);
            }

            String disallowRemoveUserValue = getValue(id + "_disallow_remove_user");
            if(disallowRemoveUserValue != null && !disallowRemoveUserValue.isEmpty()) {
                disallowRemoveUser = Utilities.parseBooleanOrDefault(disallowRemoveUserValue, false);
            }

            String disallowAddUserValue = getValue(id + "_disallow_add_user");
            if(disallowAddUserValue != null && !disallowAddUserValue.isEmpty()) {
                disallowAddUser = Utilities.parseBooleanOrDefault(disallowAddUserValue, false);
            }

            String disallowAdjustVolumeValue = getValue(id + "_disallow_adjust_volume");
            if(disallowAdjustVolumeValue != null && !disallowAdjustVolumeValue.isEmpty()) {
                disallowAdjustVolume = Utilities.parseBooleanOrDefault(disallowAdjustVolumeValue, false);
            }

            String disallowFactoryResetValue = getValue(id + "_disallow_factory_reset");
            if(disallowFactoryResetValue != null && !disallowFactoryResetValue.isEmpty()) {
                disallowFactoryReset = Utilities.parseBooleanOrDefault(disallowFactoryResetValue, false);
            }

            String disallowNetworkResetValue = getValue(id + "_disallow_network_reset");
            if(disallowNetworkResetValue != null && !disallowNetworkResetValue.isEmpty()) {
                disallowNetworkReset = Utilities.parseBooleanOrDefault(disallowNetworkResetValue, false);
            }

            String disallowCreateWindowsValue = getValue(id + "_disallow_create_windows");
            if(disallowCreateWindowsValue != null && !disallowCreateWindowsValue.isEmpty()) {
                disallowCreateWindows = Utilities.parseBooleanOrDefault(disallowCreateWindowsValue, false);
            }

            String disallowFunValue = getValue(id + "_disallow_fun");
            if(disallowFunValue != null && !disallowFunValue.isEmpty()) {
                disallowFun = Utilities.parseBooleanOrDefault(disallowFunValue, false);
            }

            String disallowOutgoingCallsValue = getValue(id + "_disallow_outgoing_calls");
            if(disallowOutgoingCallsValue != null && !disallowOutgoingCallsValue.isEmpty()) {
                disallowOutgoingCalls = Utilities.parseBooleanOrDefault(disallowOutgoingCallsValue, false);
            }

            String disallowSmsValue = getValue(id + "_disallow_sms");
            if(disallowSmsValue != null && !disallowSmsValue.isEmpty()) {
                disallowSms = Utilities.parseBooleanOrDefault(disallowSmsValue, false);
            }

            String disallowUnmuteMicrophoneValue = getValue(id + "_disallow_unmute_microphone");
            if(disallowUnmuteMicrophoneValue != null && !disallowUnmuteMicrophoneValue.isEmpty()) {
                disallowUnmuteMicrophone = Utilities.parseBooleanOrDefault(disallowUnmuteMicrophoneValue, false);
            }

            String disallowUsbFileTransferValue = getValue(id + "_disallow_usb_file_transfer");
            if(disallowUsbFileTransferValue != null && !disallowUsbFileTransferValue.isEmpty()) {
                disallowUsbFileTransfer = Utilities.parseBooleanOrDefault(disallowUsbFileTransferValue, false);
            }

            String disallowMountPhysicalMediaValue = getValue(id + "_disallow_mount_physical_media");
            if(disallowMountPhysicalMediaValue != null && !disallowMountPhysicalMediaValue.isEmpty()) {
                disallowMountPhysicalMedia = Utilities.parseBooleanOrDefault(disallowMountPhysicalMediaValue, false);
            }

            String allowParentProfileAppLinkingValue = getValue(id + "_allow_parent_profile_app_linking");
            if(allowParentProfileAppLinkingValue != null && !allowParentProfileAppLinkingValue.isEmpty()) {
                // Named as an allowance rather than a restriction, yet it also defaults to false.
                allowParentProfileAppLinking = Utilities.parseBooleanOrDefault(allowParentProfileAppLinkingValue, false);
            }

            String disallowCrossProfileCopyPasteValue = getValue(id + "_disallow_cross_profile_copy_paste");
            if(disallowCrossProfileCopyPasteValue != null && !disallowCrossProfileCopyPasteValue.isEmpty()) {
                disallowCrossProfileCopyPaste = Utilities.parseBooleanOrDefault(disallowCrossProfileCopyPasteValue, false);
            }

            String securityLoggingEnabledValue = getValue(id + "_security_logging_enabled");
            if(securityLoggingEnabledValue != null && !securityLoggingEnabledValue.isEmpty()) {
                // Last read in the constructor; any value that gets here has already passed all
                // numeric validation.
                securityLoggingEnabled = Utilities.parseBooleanOrDefault(securityLoggingEnabledValue, false);
            }

        }

        /**
         * Get the list of packages that needs to be hidden
         *
         * @return List of package name
         */
        public String getAppListToHide() {
            // Returned as read from the configuration; the list is not split or validated here.
            return appListToHide;
        }

        /**
         * Get the list of packages that needs to be unhidden
         *
         * @return List of package name
         */
        public String getAppListToUnhide() {
            // Same raw string handling as getAppListToHide.
            return appListToUnhide;
        }


        /**
         * Minimum password quality required by the policy.
         *
         * @return Password Quality
         * @see DevicePolicyManager
         */
        public int getMinimumPasswordQuality() {
            // Either PASSWORD_QUALITY_UNSPECIFIED or whatever parsePasswordQuality returned for
            // the configured text.
            return minimumPasswordQuality;
        }

        public int getMinimumPasswordLength() {
            // Never negative; 0 when the key is empty.
            return minimumPasswordLength;
        }

        public long getMaximumInactivityTime() {
            // Milliseconds: the configured number times 1000, or 0 when unset.
            return maximumInactivityTime;
        }

        public int getMaximumFailedPasswords() {
            // Never negative; 0 when unset.
            return maximumFailedPasswords;
        }

        public long getMaximumPasswordAge() {
            // Milliseconds, scaled by 1000 from the configured number; 0 when unset.
            return maximumPasswordAge;
        }

        public int getPasswordCheckInterval() {
            // Minutes, always at least 1. A caller that needs milliseconds must multiply by 60000,
            // so 1 gives 60000.
            return passwordCheckInterval;
        }

        public int getPasswordHistoryLength() {
            // Never negative; 0 when unset.
            return passwordHistoryLength;
        }

        public int getStorageEncryptionLevel() {
            // Non-negative; ENCRYPTION_STATUS_UNSUPPORTED when unset.
            return storageEncryptionLevel;
        }

        public int getMinimumPasswordLetters() {
            return minimumPasswordLetters;
        }

        public int getMinimumPasswordNumbers() {
            return minimumPasswordNumbers;
        }

        public int getMinimumPasswordSymbols() {
            return minimumPasswordSymbols;
        }

        public int getMinimumPasswordNonletter() {
            return minimumPasswordNonletter;
        }

        public int getMinimumPasswordUppercase() {
            return minimumPasswordUppercase;
        }

        public int getMinimumPasswordLowercase() {
            return minimumPasswordLowercase;
        }

        public int getDeviceCamerasDisabled(){
            // An int flag, not a boolean; 0 when unset.
            return deviceCamerasDisabled;
        }
        public String getDeviceOwnerEnabled() {
            // Raw string, unparsed.
            return deviceOwnerEnabled;
        }

        public boolean isDeviceAdminEnabled() {
            // Either the configured flag or the AgentPrefs fallback, the same value written back
            // through setAdminFlagConfig.
            return deviceAdminEnabled;
        }

        public String getApplicationsHidden() {
            return applicationsHidden;
        }

        public String getNotificationPushMessage() {
            return notificationPushMessage;
        }

        public String getNotificationFeedbackUrl() {
            // Unvalidated string, read before any numeric parsing.
            return notificationFeedbackUrl;
        }

        public boolean isAdbEnabled() {
            return adbEnabled;
        }

        public boolean isBluetoothEnabled() {
            return bluetoothEnabled;
        }

        public boolean isDataRoamingEnabled() {
            return dataRoamingEnabled;
        }

        public boolean isUsbMassStorageEnabled() {
            return usbMassStorageEnabled;
        }

        public boolean isWifiEnabled() {
            return wifiEnabled;
        }

        public boolean isDevelopmentSettingsEnabled() {
            return developmentSettingsEnabled;
        }

        public boolean isScreenCaptureEnabled() {
            return screenCaptureEnabled;
        }

        public boolean isBluetoothContactSharingDisabled() {
            // Defaults to true, unlike the other Disabled getters.
            return bluetoothContactSharingDisabled;
        }

        public boolean isLockScreenKeyguardDisabled() {
            return lockScreenKeyguardDisabled;
        }

        public boolean isStatusBarDisabled() {
            // Defaults to false when the key is absent or empty.
            return statusBarDisabled;
        }
        public int getSetPermissionPolicy() {
            // PERMISSION_POLICY_PROMPT unless the configured text parsed as an integer; not
            // range-checked.
            return setPermissionPolicy;
        }

        public boolean isDisallowSafeBoot() {
            return disallowSafeBoot;
        }

        public boolean isDisallowInstallUnknownSources() {
            return disallowInstallUnknownSources;
        }

        public boolean isDisallowDebuggingFeatures() {
            return disallowDebuggingFeatures;
        }

        public boolean isInstallNonMarketApps() {
            // Returns the value parsed with false as both default and fallback.
            return installNonMarketApps;
        }

        /**
         * Each config restriction getter from here to isDisallowMountPhysicalMedia returns a flag
         * parsed with false as both default and fallback.
         */
        public boolean isDisallowConfigBluetooth(){ return disallowConfigBluetooth; }

        public boolean isDisallowConfigCellBroadcasts(){ return disallowConfigCellBroadcasts; }

        public boolean isDisallowConfigMobileNetworks(){ return disallowConfigMobileNetworks; }

        public boolean isDisallowConfigTethering(){ return disallowConfigTethering; }

        public boolean isDisallowConfigWifi(){ return disallowConfigWifi; }

        public boolean isDisallowRemoveUser(){ return disallowRemoveUser; }

        public boolean isDisallowAddUser(){ return disallowAddUser; }

        public boolean isDisallowAdjustVolume(){ return disallowAdjustVolume; }

        public boolean isDisallowFactoryReset(){ return disallowFactoryReset; }

        public boolean isDisallowNetworkReset(){ return disallowNetworkReset; }

        public boolean isDisallowCreateWindows(){ return disallowCreateWindows; }

        public boolean isDisallowFun(){ return disallowFun; }

        public boolean isDisallowOutgoingCalls(){ return disallowOutgoingCalls; }

        public boolean isDisallowSms(){ return disallowSms; }

        public boolean isDisallowUnmuteMicrophone(){ return disallowUnmuteMicrophone; }

        public boolean isDisallowUsbFileTransfer(){ return disallowUsbFileTransfer; }

        public boolean isDisallowMountPhysicalMedia(){ return disallowMountPhysicalMedia; }

        public boolean isAllowParentProfileAppLinking() { return allowParentProfileAppLinking; }

        public boolean isDisallowCrossProfileCopyPaste() { return disallowCrossProfileCopyPaste; }

        /**
         * false unless a non-empty configured value was given for the security logging key.
         */
        public boolean isSecurityLoggingEnabled() { return securityLoggingEnabled; }
    }
}
