/*
 * Keeps a static catalogue of restriction and roaming policy commands and runs one of them against
 * a device policy target. Construction stores the two targets and fills the catalogue on first
 * use; getAllPolicies exposes the query entries keyed by policy name and getAllCommands the setter
 * entries. executeCommand first checks the device SDK version string against the command's version
 * and optional extra version, skipping unsupported commands. It then picks a Check implementation
 * by command type and tests it against the target that matches the command's restriction type.
 */
package com.wellelix.android.athena.enterprise;

import android.util.Log;

import com.wellelix.android.athena.agent.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SamsungCommandManager {

    /**
     * Target handed to Check.test for every definition whose restriction type is Restriction; it
     * is stored as given and may be null.
     */
    public Object restrictionTarget = null;
    /**
     * Target used the same way for Roaming definitions.
     */
    public Object roamingTarget = null;


    //List of Restriction Policies commands that are generic
    private static final List<PolicyCommand> restrictionCommands = new ArrayList<>();
    /**
     * Getters are keyed by the agent's policy name, such as "AllowCamera". Setters are kept as a
     * plain list. All four collections are static, so every instance shares them, and the first
     * instance fills them.
     */
    private static final Map<String, PolicyCommand> restrictionPolicies = new HashMap<>();
    /**
     * Roaming setters, kept apart from the restriction setters until getAllCommands joins them.
     */
    private static final List<PolicyCommand> roamingCommands = new ArrayList<>();
    private static final Map<String, PolicyCommand> roamingPolicies = new HashMap<>();

    /**
     * Targets belong to each instance while the catalogue is shared; a later instance with other
     * targets neither refills nor changes it.
     */
    public SamsungCommandManager(Object restrictionTarget, Object roamingTarget) {
        this.restrictionTarget = restrictionTarget;
        this.roamingTarget = roamingTarget;
        // Checking emptiness inside the lock keeps two threads constructing at once from both
        // filling the collections and adding every entry twice.
        synchronized (restrictionCommands) {
            if (restrictionCommands.isEmpty()) populateDefinitions();
        }
    }


    /**
     * Registers every known command once. Query entries go into the maps under the agent's policy
     * name; setter entries go into the lists. The second argument is the version string that
     * checkSdkVersion compares with the device version, and the groups below follow those
     * versions.
     */
    private void populateDefinitions() {

        //Roaming Policies "Getters"
        roamingPolicies.put("AllowRoamingData", new PolicyCommand("isRoamingDataEnabled", "1.0", RestrictionType.Roaming, null));
        roamingPolicies.put("AllowRoamingPush", new PolicyCommand("isRoamingPushEnabled", "1.0", RestrictionType.Roaming, null));
        roamingPolicies.put("AllowRoamingSync", new PolicyCommand("isRoamingSyncEnabled", "1.0", RestrictionType.Roaming, null));

        //Roaming Policy "Setters"
        roamingCommands.add(new PolicyCommand("setRoamingData", "1.0", RestrictionType.Roaming, null));
        roamingCommands.add(new PolicyCommand("setRoamingPush", "1.0", RestrictionType.Roaming, null));
        roamingCommands.add(new PolicyCommand("setRoamingSync", "1.0", RestrictionType.Roaming, null));

        //Roaming Policies SDK Version 3
        roamingPolicies.put("AllowRoamingVoice", new PolicyCommand("isRoamingVoiceCallsEnabled", "3.0", RestrictionType.Roaming, null));
        // The version 3.0 roaming query and its setter carry the same version, so they pass or
        // fail the check together.
        roamingCommands.add(new PolicyCommand("setRoamingVoiceCalls", "3.0", RestrictionType.Roaming, null));

        //Restriction Policies "Getters"
        restrictionPolicies.put("AllowBackgroundData", new PolicyCommand("isBackgroundDataEnabled", "2.0", RestrictionType.Restriction, null));
        restrictionPolicies.put("AllowBackup", new PolicyCommand("isBackupAllowed", "2.0", RestrictionType.Restriction, false));
        restrictionPolicies.put("AllowBluetooth", new PolicyCommand("isBluetoothEnabled", "2.0", RestrictionType.Restriction, false));
        restrictionPolicies.put("AllowCamera", new PolicyCommand("isCameraEnabled", "2.0", RestrictionType.Restriction, false));
        restrictionPolicies.put("AllowCellularData", new PolicyCommand("isCellularDataAllowed", "2.0", RestrictionType.Restriction, null));
        restrictionPolicies.put("AllowClipboard", new PolicyCommand("isClipboardAllowed", "2.0", RestrictionType.Restriction, false));
        restrictionPolicies.put("AllowFactoryReset", new PolicyCommand("isFactoryResetAllowed", "2.0", RestrictionType.Restriction, null));
        restrictionPolicies.put("AllowHomeButton", new PolicyCommand("isHomeKeyEnabled", "2.0", RestrictionType.Restriction, null));
        restrictionPolicies.put("AllowMicrophone", new PolicyCommand("isMicrophoneEnabled", "2.0", RestrictionType.Restriction, false));
        restrictionPolicies.put("AllowMockLocation", new PolicyCommand("isMockLocationEnabled", "2.0", RestrictionType.Restriction, null));
        restrictionPolicies.put("AllowNFC", new PolicyCommand("isNFCEnabled", "2.0", RestrictionType.Restriction, null));
        restrictionPolicies.put("AllowScreenCapture", new PolicyCommand("isScreenCaptureEnabled", "2.0", RestrictionType.Restriction, false));
        restrictionPolicies.put("AllowSDCardWrite", new PolicyCommand("isSdCardEnabled", "2.0", RestrictionType.Restriction, null));
        restrictionPolicies.put("AllowSettingsChange", new PolicyCommand("isSettingsChangesAllowed", "2.0", RestrictionType.Restriction, false));
        restrictionPolicies.put("AllowTethering", new PolicyCommand("isTetheringEnabled", "2.0", RestrictionType.Restriction, null));
        restrictionPolicies.put("AllowTetheringBT", new PolicyCommand("isBluetoothTetheringEnabled", "2.0", RestrictionType.Restriction, null));
        restrictionPolicies.put("AllowTetheringUSB", new PolicyCommand("isUsbTetheringEnabled", "2.0", RestrictionType.Restriction, null));
        restrictionPolicies.put("AllowTetheringWiFi", new PolicyCommand("isWifiTetheringEnabled", "2.0", RestrictionType.Restriction, null));
        restrictionPolicies.put("AllowUnknownSources", new PolicyCommand("isNonMarketAppAllowed", "2.0", RestrictionType.Restriction, null));
        restrictionPolicies.put("AllowUSBDebugging", new PolicyCommand("isUsbDebuggingEnabled", "2.0", RestrictionType.Restriction, null));
        restrictionPolicies.put("AllowUSBMedia", new PolicyCommand("isUsbMediaPlayerAvailable", "2.0", RestrictionType.Restriction, false));
        // Uses the longer constructor, which also sets the command type and a trailing version
        // string; a non-null extra version makes checkSdkVersion skip the command once
        // Utilities.isVersionAtLeast(device version, extra) is true.
        restrictionPolicies.put("AllowUSBStorage", new PolicyCommand("isUsbMassStorageEnabled", "2.0", RestrictionType.Restriction, CommandType.SimpleCommand, false, "3.0"));
        restrictionPolicies.put("AllowVPN", new PolicyCommand("isVpnAllowed", "2.0", RestrictionType.Restriction, null));
        restrictionPolicies.put("AllowWiFi", new PolicyCommand("isWiFiEnabled", "2.0", RestrictionType.Restriction, false));


        //Restriction Policy "Setters"
        restrictionCommands.add(new PolicyCommand("setBackgroundData", "2.0", RestrictionType.Restriction, null));
        restrictionCommands.add(new PolicyCommand("setBackup", "2.0", RestrictionType.Restriction, null));
        restrictionCommands.add(new PolicyCommand("allowBluetooth", "2.0", RestrictionType.Restriction, null));
        restrictionCommands.add(new PolicyCommand("setCameraState", "2.0", RestrictionType.Restriction, null));
        restrictionCommands.add(new PolicyCommand("setCellularData", "2.0", RestrictionType.Restriction, null));
        restrictionCommands.add(new PolicyCommand("setClipboardEnabled", "2.0", RestrictionType.Restriction, null));
        restrictionCommands.add(new PolicyCommand("allowFactoryReset", "2.0", RestrictionType.Restriction, null));
        restrictionCommands.add(new PolicyCommand("setHomeKeyState", "2.0", RestrictionType.Restriction, null));
        restrictionCommands.add(new PolicyCommand("setMicrophoneState", "2.0", RestrictionType.Restriction, null));
        restrictionCommands.add(new PolicyCommand("setMockLocation", "2.0", RestrictionType.Restriction, null));
        restrictionCommands.add(new PolicyCommand("setEnableNFC", "2.0", RestrictionType.Restriction, null));
        restrictionCommands.add(new PolicyCommand("setScreenCapture", "2.0", RestrictionType.Restriction, null));
        restrictionCommands.add(new PolicyCommand("allowSettingsChanges", "2.0", RestrictionType.Restriction, null));
        restrictionCommands.add(new PolicyCommand("setTethering", "2.0", RestrictionType.Restriction, null));
        restrictionCommands.add(new PolicyCommand("setBluetoothTethering", "2.0", RestrictionType.Restriction, null));
        restrictionCommands.add(new PolicyCommand("setUsbTethering", "2.0", RestrictionType.Restriction, null));
        restrictionCommands.add(new PolicyCommand("setWifiTethering", "2.0", RestrictionType.Restriction, null));
        restrictionCommands.add(new PolicyCommand("setAllowNonMarketApps", "2.0", RestrictionType.Restriction, null));
        restrictionCommands.add(new PolicyCommand("setUsbDebuggingEnabled", "2.0", RestrictionType.Restriction, null));
        restrictionCommands.add(new PolicyCommand("setUsbMediaPlayerAvailability", "2.0", RestrictionType.Restriction, null));
        restrictionCommands.add(new PolicyCommand("setUsbMassStorage", "2.0", RestrictionType.Restriction, CommandType.SimpleCommand, false, "3.0"));
        restrictionCommands.add(new PolicyCommand("allowVpn", "2.0", RestrictionType.Restriction, null));
        restrictionCommands.add(new PolicyCommand("allowWiFi", "2.0", RestrictionType.Restriction, null));

        //Restriction Policies SDK Version 3
        restrictionPolicies.put("AllowCrashReports", new PolicyCommand("isGoogleCrashReportAllowed", "3.0", RestrictionType.Restriction, null));
        restrictionPolicies.put("AllowOTAUpgrade", new PolicyCommand("isOTAUpgradeAllowed", "3.0", RestrictionType.Restriction, null));
        restrictionPolicies.put("AllowPowerOff", new PolicyCommand("isPowerOffAllowed", "3.0", RestrictionType.Restriction, null));
        restrictionPolicies.put("AllowStatusExpansion", new PolicyCommand("isStatusBarExpansionAllowed", "3.0", RestrictionType.Restriction, null));
        restrictionPolicies.put("AllowWallpaperChange", new PolicyCommand("isWallpaperChangeAllowed", "3.0", RestrictionType.Restriction, null));

        restrictionCommands.add(new PolicyCommand("allowGoogleCrashReport", "3.0", RestrictionType.Restriction, null));
        restrictionCommands.add(new PolicyCommand("allowOTAUpgrade", "3.0", RestrictionType.Restriction, null));
        restrictionCommands.add(new PolicyCommand("allowPowerOff", "3.0", RestrictionType.Restriction, null));
        restrictionCommands.add(new PolicyCommand("allowSDCardWrite", "3.0", RestrictionType.Restriction, null));
        restrictionCommands.add(new PolicyCommand("allowStatusBarExpansion", "3.0", RestrictionType.Restriction, null));
        restrictionCommands.add(new PolicyCommand("allowWallpaperChange", "3.0", RestrictionType.Restriction, null));

        //Restriction Policies SDK Version 4
        restrictionPolicies.put("AllowLockScreenView", new PolicyCommand("isLockScreenViewAllowed", "4.0", RestrictionType.Restriction, CommandType.CustomCommand, null, null));
        restrictionPolicies.put("AllowSVoice", new PolicyCommand("isSVoiceAllowed", "4.0", RestrictionType.Restriction, null));
        restrictionPolicies.put("AllowSafeMode", new PolicyCommand("isSafeModeAllowed", "4.0", RestrictionType.Restriction, null));

        // The matching setter also goes through CustomCommandHandler, which calls
        // allowLockScreenView twice with the definition's payload.
        restrictionCommands.add(new PolicyCommand("allowLockScreenView", "4.0", RestrictionType.Restriction, CommandType.CustomCommand, null, null));
        restrictionCommands.add(new PolicyCommand("allowSVoice", "4.0", RestrictionType.Restriction, null));
        restrictionCommands.add(new PolicyCommand("allowSafeMode", "4.0", RestrictionType.Restriction, null));

        // Same name as the 2.0 setter above but with version 4.0; the list keeps both entries, so
        // getAllCommands returns the two in this order.
        restrictionCommands.add(new PolicyCommand("setBackgroundData", "4.0", RestrictionType.Restriction, null));

        //Restriction Policies SDK Version 5
        restrictionPolicies.put("AllowDeveloperMode", new PolicyCommand("isDeveloperModeAllowed", "5.0", RestrictionType.Restriction, null));
        // Registered last, so it is the final restriction setter returned by getAllCommands.
        restrictionCommands.add(new PolicyCommand("allowDeveloperMode", "5.0", RestrictionType.Restriction, null));
    }


    /**
     * Creates the correct type of SDK command based upon the enterprise definition of a command.
     *
     * @param definition The Definition of the Method to be Invoked
     * @return an instance of the matching command class, or null if no matching type is available.
     */
    private Check createCommand(PolicyCommand definition) {

        // Stays null for any CommandType the switch does not name, and executeCommand then logs
        // and returns false. A null type makes the switch throw NullPointerException, which
        // executeCommand also catches and turns into false.
        Check command = null;
        switch (definition.type) {
            case SimpleCommand:
                command = new RestrictionInvoker(definition);
                break;
            case CustomCommand:
                command = new CustomCommandHandler(definition);
                break;
        }
        return command;
    }

    /**
     * @return List of all Enterprise Restriction commands, such as those with the form "allowXXX() and setXXX()"
     */
    public static List<PolicyCommand> getAllCommands() {
        // Copies into a new list, so callers can change the result without touching the static
        // lists; restriction setters come first, then roaming setters.
        List<PolicyCommand> allCommands = new ArrayList<>(restrictionCommands);
        allCommands.addAll(roamingCommands);
        return allCommands;
    }

    public static Map<String, PolicyCommand> getAllPolicies() {
        // No copy is made: the roaming entries are written into the static restriction map itself
        // and that map is returned. After the first call it holds both sets, and changes a caller
        // makes to the result reach the shared catalogue.
        Map<String, PolicyCommand> all = restrictionPolicies;
        all.putAll(roamingPolicies);
        return all;

    }

    /**
     * false means the definition was null, no handler could be made or the handler's test returned
     * false; true means the test passed, the version check skipped the command, or its restriction
     * type matched neither target.
     */
    public boolean executeCommand(String sdkVersion, PolicyCommand definition)
    {

        if (definition == null)
        {
            Utilities.logSamsungException(new Exception("Unable to Execute Samsung Command. Command Definition Object is Null"));
            return false;
        }

        // Cleared only by UnsupportedOperationException; any other exception from the version
        // check, such as a NullPointerException from a null sdkVersion, is logged and the command
        // still runs.
        Boolean ExecuteTest = true;
        try
        {
            //Throws UnsupportedOperationException (Expected!)
            checkSdkVersion(sdkVersion, definition);
        }
        catch (UnsupportedOperationException e)
        {
            ExecuteTest = false;
            // A skipped command is logged at debug level and still reported as true, the same as
            // success.
            Log.d("EXAMPLE MDM: SamsungCommandManager", e.getMessage());
        }
        catch(Exception e)
        {
            Utilities.logSamsungException(e);
        }

        if (ExecuteTest)
        {
            Check command = null;
            try
            {
                command = createCommand(definition);
            }
            catch (Exception e)
            {
                Utilities.logSamsungException(e);
                // Any exception from building the handler is logged and reported as false instead
                // of being thrown.
                return false;
            }

            if (command == null)
            {
                Utilities.logSamsungException(new Exception("Unable to Create Samsung SDK Command from Definition"));
                return false;
            }
            else
            {
                boolean myResult = true;
                // Both ifs are checked, so a definition whose restriction is neither type keeps
                // myResult true without calling any handler.
                if (definition.restriction.equals(RestrictionType.Restriction))
                    myResult = command.test(restrictionTarget);
                if (definition.restriction.equals(RestrictionType.Roaming))
                    myResult = command.test(roamingTarget);
                return myResult;

            }

        } else
            return true;

    }

    /**
     * Every exit by exception is an UnsupportedOperationException, which executeCommand treats as
     * a skip; a normal return lets the command run.
     */
    private void checkSdkVersion(String sdkVersionMethod, PolicyCommand definition) {
        if (sdkVersionMethod.equals("ENTERPRISE_SDK_VERSION_NONE")) {
            throw new UnsupportedOperationException(String.format("SDK NONE %s not supported.", definition.name));
        }
        else if (sdkVersionMethod.length() > 23) {
            String sdkVersion = sdkVersionMethod.substring(23).replaceAll("_", ".");
            // Two gates in order: with version 2.0 and extra 3.0, a command runs only when
            // isVersionAtLeast(device, "2.0") is true and isVersionAtLeast(device, "3.0") is
            // false; with no extra, only the first gate applies.
            if (!Utilities.isVersionAtLeast(sdkVersion, definition.version)) {
                throw new UnsupportedOperationException(String.format("SDK %s %s not supported", sdkVersion, definition.name));
            }
            else if (definition.extra != null) {
                if (Utilities.isVersionAtLeast(sdkVersion, definition.extra)) {
                    throw new UnsupportedOperationException(String.format("%s deprecated in SDK %s", definition.name, definition.extra));
                }
            }
        }
    }


}
