/*
 * Receives the device-admin and managed-profile broadcasts for the agent and turns each into
 * follow-up work. Enabling clears the pending-disable state and announces the new state. Disabling
 * opens a cleanup screen at most once per disable cycle, and a disable request locks removal again
 * and either opens a confirmation screen or gives a warning to the system dialog. Profile
 * provisioning stores referrer data, grants the app its dangerous permissions and opens a profile
 * screen. Any other action goes to the policy engine as an update whose reason is the action. The
 * static disableCount links the disable-request and disabled branches.
 */
package com.wellelix.android.athena.plugin.policy;

import android.annotation.TargetApi;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

import com.wellelix.android.athena.AppResources;
import com.wellelix.android.athena.agent.AgentPrefs;
import com.wellelix.android.athena.agent.Utilities;
import com.wellelix.android.athena.enterprise.EnterpriseDeviceManagerWrapper;
import com.wellelix.android.athena.mdmadmin.AdminDisableConfirmationActivity;
import com.wellelix.android.athena.mdmadmin.AgentCleanUpActivity;
import com.wellelix.android.athena.mdmadmin.DisableMonitor;
import com.wellelix.android.athena.mdmadmin.EnableProfileActivity;

import java.util.ArrayList;
import java.util.List;

public class AdminReceiver extends DeviceAdminReceiver {
    /**
     * Counts DEVICE_ADMIN_DISABLED broadcasts since the last disable request. Being static, it
     * lasts across receiver instances for as long as the process lives.
     */
    private static byte disableCount = 0;

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d("SYMANTEC MDM: AdminReceiver", "Intent received: " + action);
        if (action.equalsIgnoreCase("android.app.action.DEVICE_ADMIN_ENABLED")) {
            Utilities.adminDisableRequested = false;
            DisableMonitor.setCleanupPending(context, false);
            // Only receivers holding the custom permission get this broadcast. The second
            // broadcast has no such restriction.
            context.sendBroadcast(new Intent("com.lanretro.mobile.mdm.ENABLED_DEVICE_ADMIN"), "com.brivefen.installer.permission.CUSTOM_PERMISSION");
            context.sendBroadcast(new Intent("com.wellelix.android.athena.host.AboutActivity.ACTION_ADMIN_STATE_CHANGED"));
        }
        // This begins a new if-chain, so an ENABLED action is also matched by the final else below
        // and sent on to the policy engine.
        if (action.equalsIgnoreCase("android.app.action.DEVICE_ADMIN_DISABLED")) {
            // When the admin flag config is off, the disable is accepted quietly: nothing is
            // broadcast, nothing is counted and no cleanup starts.
            if (!AgentPrefs.getAdminFlagConfig(context)) {
                Log.d("SYMANTEC MDM: AdminReceiver", "Device admin disabled based on config or referrer data");
                return;
            }
            context.sendBroadcast(new Intent("com.lanretro.mobile.mdm.DIABLED_DEVICE_ADMIN"), "com.brivefen.installer.permission.CUSTOM_PERMISSION");
            context.sendBroadcast(new Intent("com.wellelix.android.athena.host.AboutActivity.ACTION_ADMIN_STATE_CHANGED"));
            disableCount++;
            // The first disable after a request moves the count from 0 to 1 and goes on to
            // cleanup. A second one reaches 2 and returns here. Cleanup is also skipped when one
            // is already pending.
            if (disableCount > 1 || DisableMonitor.isCleanupPending(context))
                return;
            Intent intent1 = new Intent(context, AgentCleanUpActivity.class);
            // Starting an activity from a BroadcastReceiver requires a new task.
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent1);
        }
        else if (action.equalsIgnoreCase("android.app.action.DEVICE_ADMIN_DISABLE_REQUESTED")) {
            Log.d("SYMANTEC MDM: AdminReceiver", intent.getAction());
            Utilities.adminDisableRequested = true;
            disableCount = 0;
            EnterpriseDeviceManagerWrapper enterpriseDeviceManagerWrapper = new EnterpriseDeviceManagerWrapper(context);
            // Make the admin non-removable again.
            if (enterpriseDeviceManagerWrapper != null && enterpriseDeviceManagerWrapper.isAdminRemovable())
                enterpriseDeviceManagerWrapper.setAdminRemovable(false);

            // The confirmation screen is shown only while the admin is still active and no cleanup
            // is pending. Otherwise the warning path below runs instead.
            if (!DisableMonitor.isCleanupPending(context) && enterpriseDeviceManagerWrapper != null && enterpriseDeviceManagerWrapper.checkAdminActive()) {
                Intent intent1 = new Intent(context, AdminDisableConfirmationActivity.class);
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent1);
            }
            // Otherwise show a warning in the system's disable dialog.
            else {
                // A non-blank warning stored in prefs takes priority. A null or whitespace-only
                // value falls back to the bundled policy_warning string.
                String disableWarning = AgentPrefs.getStringSetItem(context, "policy_warning");
                if (null == disableWarning || disableWarning.trim().length() <= 0)
                    disableWarning = context.getString(AppResources.StringIds.policy_warning);

                // Passing true creates the result bundle if none exists. The system reads
                // EXTRA_DISABLE_WARNING from this ordered broadcast's result extras and shows it
                // in the disable dialog.
                Bundle extras = getResultExtras(true);
                extras.putString(DeviceAdminReceiver.EXTRA_DISABLE_WARNING, disableWarning);
            }

        }
        else if (action.equalsIgnoreCase("android.app.action.PROFILE_PROVISIONING_COMPLETE")) {

            // grant all "dangerous" permissions requested by this app to itself
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // setPermissionGrantState exists only from API 23, so older devices skip
                // self-granting.
                autoGrantPermissions(context);
            }

            Bundle extras = intent.getExtras();
            if (extras != null) {
                // This bundle comes from whoever started provisioning. Either utm value may be
                // null and is stored as-is.
                PersistableBundle bundle = (PersistableBundle) extras.get(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
                if (bundle != null) {
                    String referrerSource = bundle.getString("utm_source");
                    String referrerDataContent = bundle.getString("utm_content");

                    AgentPrefs.setReferrerSource(context, referrerSource);
                    AgentPrefs.setReferrerDataContent(context, referrerDataContent);
                    Log.d("SYMANTEC MDM: AdminReceiver", "Received referrer data from the personal profile");
                }
            }
            // The profile screen opens whether or not extras or a referrer bundle were present.
            Intent intent2 = new Intent(context, EnableProfileActivity.class);
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent2);
        }
        else {
            // Lets the policy engine re-evaluate, with the raw action string as the reason.
            Intent intent1 = new Intent("com.wellelix.android.athena.plugin.policy.PolicyEngine.ACTION_UPDATE");
            intent1.putExtra("reason", action);
            context.sendBroadcast(intent1);
        }
    }

    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        // The provisioning work is done in onReceive's PROFILE_PROVISIONING_COMPLETE branch; this
        // override only logs.
        Log.d("SYMANTEC MDM: AdminReceiver", "in onProfileProvisioningComplete of DeviceAdminReceiver");
    }


    public static ComponentName getAdminComponent(Context context) {
        // Names this receiver as the admin component passed to DevicePolicyManager.
        return new ComponentName(context.getApplicationContext(), AdminReceiver.class);
    }


    @TargetApi(Build.VERSION_CODES.M)
    private void autoGrantPermissions(Context context) {
        // please note: operation currently only works for Android 6+

        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        String packageName = context.getPackageName();

        ComponentName componentName = getAdminComponent(context);

        // Each requested dangerous permission is granted separately. A false return is only
        // logged, so the remaining permissions are still attempted.
        for (String permission : getDangerousPermissions(context.getPackageManager(), packageName)) {

            // .setPermissionGrantState() will also revoke permissions if you pass
            // PERMISSION_GRANT_STATE_DENIED instead
            boolean success = devicePolicyManager.setPermissionGrantState(componentName, packageName, permission,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);

            if (!success)
                Log.e("SYMANTEC MDM: AdminReceiver", "Failed to auto grant permission to self: " + permission);
        }
    }

    /**
     * @param packageManager package manager
     * @param packageName    package
     * @return List of dangerous permissions app is requesting
     */
    public List<String> getDangerousPermissions(PackageManager packageManager, String packageName) {

        // This list is returned empty when the package lookup fails or the package requests no
        // permissions.
        List<String> permissionsInGroup = new ArrayList<>();

        PackageInfo info;
        try {
            info = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("SYMANTEC MDM: AdminReceiver", "Could not retrieve info about the package: " + packageName, e);
            return permissionsInGroup;
        }

        if (info != null && info.requestedPermissions != null) {
            for (String permission : info.requestedPermissions) {
                if (isDangerousPermission(packageManager, permission)) {
                    permissionsInGroup.add(permission);
                }
            }
        }

        return permissionsInGroup;

    }

    private boolean isDangerousPermission(PackageManager packageManager, String permissionName) {
        PermissionInfo permissionInfo;
        try {
            permissionInfo = packageManager.getPermissionInfo(permissionName, 0);

            // Masking keeps only the base protection level, so a level that is dangerous plus
            // extra flag bits still matches PROTECTION_DANGEROUS. Unknown permissions and every
            // other base level give false.
            if (permissionInfo != null && (permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE)
                    == PermissionInfo.PROTECTION_DANGEROUS)
                return true;
        } catch (PackageManager.NameNotFoundException e) {
            // happens for permissions that are not defined on the device
            Log.i("SYMANTEC MDM: AdminReceiver", "Could not retrieve info about the permission: " + permissionName);
            return false;
        }

        return false;

    }
}
