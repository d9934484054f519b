/*
 * Handles an enrollment result from EnrollWorker. It sets the shared CancelFlag first, on every
 * result. Only for interactive enrollments does it go on to report the outcome, reading a non-null
 * settings name as the failure reason. On success it closes the status and clean-up screens by
 * broadcast, records the enrollment in preferences and clears the pending clean-up flag. It then
 * broadcasts registration under a custom permission, and either reports that device admin is
 * enabled or launches the admin confirmation activity.
 */
package com.wellelix.android.athena.host;

import android.content.Intent;
import android.util.Log;

import com.wellelix.android.athena.agent.AgentPrefs;
import com.wellelix.android.athena.agent.CancelFlag;
import com.wellelix.android.athena.agent.Utilities;
import com.wellelix.android.athena.mdmadmin.AdminEnableConfirmationActivity;
import com.wellelix.android.athena.mdmadmin.DisableMonitor;

/**
 * Handles the result of an enrollment.
 */
class EnrollmentListener implements EnrollWorker.EnrollListener {
  final CatalystService service;
  final CancelFlag progress;
  final boolean interactive;
  
  EnrollmentListener(CatalystService svc, CancelFlag prog, boolean inter) {
    service = svc;
    progress = prog;
    interactive = inter;
  }

  @Override
  public void onEnrolled(EnrollWorker worker, HostSettings settings) {
    // The settings name doubles as the error text: null means success, while any non-null value,
    // even an empty one, takes the failure branch.
    String enrollError = settings.getName();
    
    // Set before the interactive check, so the flag is raised for non-interactive and failed
    // enrollments alike.
    progress.set(true);
    
    if (interactive) {
      if (enrollError != null) {
        Utilities.logToHost(service, Log.ERROR, "SYMANTEC MDM: CatalystService", "Enrollment Failure: Reason ::" + enrollError);
        Intent intent = new Intent("com.lanretro.mobile.mdm.UNREGISTERED");
        intent.putExtra("ERROR", enrollError);
        service.sendBroadcast(intent, "com.brivefen.installer.permission.CUSTOM_PERMISSION");
      }
       else {
         Utilities.logToHost(service, Log.INFO, "SYMANTEC MDM: CatalystService", "Enrollment Completed");

         // Close any running Status activity.
         service.sendBroadcast(new Intent("com.wellelix.android.athena.host.StatusActivity.ACTION_CLOSE"));

         // Close any running clean-up activities as well.
         service.sendBroadcast(new Intent("com.wellelix.android.athena.mdmadmin.AgentCleanUpActivity.ACTION_CLOSE"));
         service.sendBroadcast(new Intent("com.wellelix.android.athena.mdmadmin.AdminDisableConfirmationActivity.ACTION_CLOSE"));

         // Only reached inside the interactive branch, so this always stores true.
         AgentPrefs.setEnrolledFromAda(service, interactive);
         // Clear the pending clean-up flag.
         DisableMonitor.setCleanupPending(service, false);
         
         // Send an intent with custom permission 
         Intent enrollSuccessIntent = new Intent("com.lanretro.mobile.mdm.REGISTERED");
         service.sendBroadcast(enrollSuccessIntent, "com.brivefen.installer.permission.CUSTOM_PERMISSION");
         
         boolean enabled = Utilities.isAdminActive(service);
         
         if (enabled) {
           Utilities.logToHost(service, Log.INFO, "SYMANTEC MDM: CatalystService", "Device admin is enabled.");
           
           service.sendBroadcast(new Intent("com.lanretro.mobile.mdm.ENABLED_DEVICE_ADMIN"),
                                            "com.brivefen.installer.permission.CUSTOM_PERMISSION");
           
         } else {
           Intent adminIntent = new Intent(service, AdminEnableConfirmationActivity.class);
           // NEW_TASK lets the activity start from this non-activity context.
           adminIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
           service.startActivity(adminIntent);
         }
       }
    }
  }  
}
