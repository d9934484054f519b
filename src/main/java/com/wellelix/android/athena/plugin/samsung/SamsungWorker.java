/*
 * Reconciles a managed device with a policy payload, again and again on a dedicated worker thread.
 * The constructor starts that thread, registers one receiver for policy-update broadcasts and for
 * package add and remove events, and posts the first message. apply checks that the management API
 * is present and that device admin is active. It then runs fixed sections in order: admin and
 * lock-screen settings, kiosk mode, package enable and uninstall states, install black and white
 * lists, uninstalls, restrictions, CA and user certificates, VPN profiles, Wi-Fi networks, email
 * accounts and Exchange accounts. Per-item versions are kept in the database under prefixed keys,
 * so unchanged items are skipped and items dropped from the policy are purged. A shared status
 * flag chooses between the regular apply interval and an escalating retry interval for the next
 * delayed message, and stop unregisters the receiver and quits the looper.
 */
package com.wellelix.android.athena.plugin.samsung;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.wellelix.android.athena.agent.AgentContext;
import com.wellelix.android.athena.agent.AgentPrefs;
import com.wellelix.android.athena.agent.Utilities;
import com.wellelix.android.athena.enterprise.ApplicationPolicy;
import com.wellelix.android.athena.enterprise.CertificateManager;
import com.wellelix.android.athena.enterprise.EmailAccount;
import com.wellelix.android.athena.enterprise.EmailAccountPolicy;
import com.wellelix.android.athena.enterprise.EnterpriseDeviceManagerWrapper;
import com.wellelix.android.athena.enterprise.ExchangeAccountWrapper;
import com.wellelix.android.athena.enterprise.KioskModeManager;
import com.wellelix.android.athena.enterprise.RestrictionManager;
import com.wellelix.android.athena.enterprise.VpnPolicyHelper;
import com.wellelix.android.athena.enterprise.WifiPolicyHelper;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Applies all policy payloads to a Samsung device.  If there is a failure then the application will
 * be retried later.
 */
class SamsungWorker
{
    
    /**
     * Source of everything this worker reads from outside the payload: it supplies the Android
     * context in the constructor and opens the certificate files named by certificate and Exchange
     * entries during apply.
     */
    private AgentContext policySource = null;
    
    /** Contains all of the plugin's configuration settings. */
    PolicyPayload policy = null;
    
    /**
     * This is the android.content.Context from the Android platform.  Application preferences,
     * attributes and methods can be used from this object.
     */
    Context context = null;
    
    /** The main application worker thread.  All of the work is processed from this thread. */
    Handler handler = null;
    
    /**
     * Receives policy update and package change notifications.  This will cause the apply handler
     * to run so that the local device will be reconfigured with the new policy.
     */
    private BroadcastReceiver updateReceiver = null;
    
    /** The database is used to hold persistent application attributes. */
    private SamsungDatabase store = null;
    
    /** Apply retry attempt */
    private int retryIndex = 0;
    
    /**
     * Initializes the worker, registers for policy and package change notifications and starts
     * the first apply.
     */
    public SamsungWorker(AgentContext policySource, PolicyPayload policy)
    {
        // Both arguments are checked before any field is set or any thread is started, so a null
        // argument leaves no handler thread or receiver registration behind.
        if (policySource == null) throw new NullPointerException();
        if (policy == null) throw new NullPointerException();
        
        this.policySource = policySource;
        this.policy = policy;
        // Every later receiver registration, log call, device manager and activity start in this
        // class uses this one context object.
        this.context = policySource.getContext();   
        // The database holds the version keys (vpn_version_, wifi_version_, email_version_,
        // exchange_version_), certificate records, lock-screen text, intervals and apply results
        // that apply reads and writes on every run.
        store = SamsungDatabase.getInstance(context);
        
        // Intialize the work queue and handler.
        HandlerThread thread = new HandlerThread("Samsung-Worker");
        // HandlerThread.getLooper returns null for a thread that has not been started, so the
        // thread must be started before the handler is built on its looper.
        thread.start();
        // All messages, including the first apply and the delayed re-applies scheduled at the end
        // of apply, are handled on this dedicated thread, which keeps the many multi-second sleeps
        // in apply off the caller's thread.
        this.handler = new SamsungWorkerHandler(this, thread.getLooper());
        
        // Register for policy change notifications.
        updateReceiver = new PolicyReceiver(this);
        IntentFilter packageFilter = new IntentFilter();
        // This action is the policy-update broadcast; it shares the receiver object with the
        // package events registered below.
        packageFilter.addAction("com.wellelix.android.athena.plugin.policy.PolicyEngine.ACTION_UPDATE");
        // The permission argument means only senders holding the permission built from this
        // package's name can deliver the policy-update action to the receiver.
        context.registerReceiver(updateReceiver, packageFilter, context.getPackageName() + ".permission.BROADCAST", null);
        
        // Register to receive notification of package changes.
        packageFilter = new IntentFilter();
        // The same receiver object is registered a second time under a separate filter, so the
        // single unregisterReceiver call in stop removes both registrations.
        packageFilter.addAction("android.intent.action.PACKAGE_ADDED");
        packageFilter.addAction("android.intent.action.PACKAGE_REMOVED");
        // Package broadcasts carry a package: data URI, and an IntentFilter with actions but no
        // data scheme does not match intents that have data, so without this line these events
        // would never arrive.
        packageFilter.addDataScheme("package");
        // Unlike the first registration, this one has no permission requirement, because the
        // package actions are sent by the system.
        context.registerReceiver(updateReceiver, packageFilter);
        
        // Start the apply handler.
        handler.sendEmptyMessage(0);
    }
    
    /**
     * May be called from outside and also from apply itself when the management API is missing.
     * Each step swallows its exception, so a second call still returns normally;
     * unregisterReceiver throws IllegalArgumentException for a receiver that is no longer
     * registered.
     */
    public synchronized void stop()
    {
        // Unregister for policy notifications.
        try
        {
            context.unregisterReceiver(updateReceiver);
        }
        catch(Exception ex){}
        
        // Shut down the worker handler thread.
        try
        {
            // Looper.quit discards every message still queued, including a pending delayed
            // re-apply, so no further apply runs. When stop is called from inside apply, the
            // current message finishes first and the loop ends afterwards.
            if(handler.getLooper().getThread().isAlive()) handler.getLooper().quit();
        }
        catch(Exception ex){}
    }
    
    /** Applies on-board settings.  Called on internal worker thread. */
    final void apply()
    {
        // We assume success.  An error will set the status flag to false.
        boolean status = true;
        // One stream variable is shared by both certificate loops; each iteration that opens a
        // file closes it in its own finally block.
        InputStream asset = null;

        // Establish device management interface.
        EnterpriseDeviceManagerWrapper manager = new EnterpriseDeviceManagerWrapper(context);
        
        // Check if the current device is compatible with this plugin
        String version = manager.getSdkVersion();
        // An empty SDK version means the management API is not available. The worker shuts itself
        // down and returns before any setting is applied and before the rescheduling code at the
        // end, so no later apply is queued.
        if (version.length() == 0)
        {
            // The message is logged and saved for the console only when the manufacturer string
            // contains the lowercase check value; on any other device the worker stops without a
            // message.
            if (Build.MANUFACTURER.toLowerCase().contains("samsung"))
            {
                Utilities.logToHost(context, Log.INFO, TAG,
                        "Samsung MDM is not available on this device.");
                store.setLastMessage("Samsung MDM is not available on this device.");
            }
            stop();
            return;
        }
        Utilities.logToHost(context, Log.INFO, TAG, "Samsung MDM Version: " + version);
        
        // Check whether device admin is active.
        boolean adminActive = manager.checkAdminActive();
        // Without an active device admin, status becomes false and every later section guarded by
        // adminActive is skipped, so the only remaining work is the final scheduling, which then
        // uses a retry interval.
        if (!adminActive)
        {
            Utilities.logToHost(context, Log.WARN, TAG, "Device admin is not active");
            status = false;
            
            // No other settings are applied without device admin.
        }
        else
        {
            // Allow or prevent removal of the device admin.
            try
            {
                // Any exception while building this debug line is swallowed so that it cannot
                // abort the apply.
                Utilities.logToHost(context, Log.DEBUG, TAG, "Admin removable settings:" + policy.getSettings().isAdminRemovable());
            }
            catch (Exception e)
            {
            }
            // A false return is only logged; it does not change status, so this failure alone does
            // not cause a retry interval to be used.
            if(!manager.setAdminRemovable(policy.getSettings().isAdminRemovable()))
            {
                Utilities.logToHost(context, Log.WARN, TAG, "SamsungDeviceManager.setAdminRemovable() failed");
            }
            
            // update lock screen text
            store.setProperty("LOCK_SCREEN_TEXT", (String) null);
            if (!manager.setLockScreenString(policy.getSettings().getLockScreenText()))
            {
                Utilities.logToHost(context, Log.WARN, TAG, "SamsungDeviceManager.setLockScreenText() failed");
            }
            else
            {
                store.setProperty("LOCK_SCREEN_TEXT", policy.getSettings().getLockScreenText());
            }
        }
        
        // Setup Samsung KIOSK mode if there are kiosk packages specified
        String packageName = null;
        // The whole kiosk section sits in one try. Any exception from it is logged and saved as
        // the last message but does not change status, and the package, certificate and account
        // sections below still run.
        try
        {
            if (adminActive)
            {
                KioskModeManager manageK = new KioskModeManager(context);

                List<String> packageList = policy.getSettings().getKioskPackages();
                // A non-empty kiosk package list turns kiosk mode on and configures it; an empty
                // list turns kiosk mode off, but only if it is currently on.
                if (packageList.size() > 0) 
                {
                    // Enable kiosk mode before attempting to start the package.
                    if (!manageK.isKioskModeEnabled())
                    {
                        Utilities.logToHost(context, Log.INFO, TAG, "Enabling kiosk mode");
                        manageK.enableKioskMode();
                        
                        // Polls at most 15 times with a one-second sleep between checks, so this
                        // can wait about 15 seconds for the mode change. If the mode never reports
                        // enabled, the code carries on and the home-package check below decides
                        // what happens; interrupts are ignored.
                        for (int i = 0; i < 15; i++)
                        {
                            if (manageK.isKioskModeEnabled())
                                break;
                            Utilities.logToHost(context, Log.DEBUG, TAG, "Waiting for kiosk mode");
                            try
                            {
                                Thread.sleep(1000);
                            }
                            catch (InterruptedException e)
                            {
                            }
                        }
                    }
                    
                    // Set up the kiosk package home screen.
                    packageName = manageK.getKioskHomePackage();
            
                    // packageName keeps the kiosk home package from here on, and the later package
                    // loops skip it so they do not disable, uninstall or list it. When it is null,
                    // kiosk mode is turned back off, and because equals(null) is false, no package
                    // is skipped later.
                    if (packageName != null)
                    {
                        Log.d(TAG, "Samsung Kiosk Mode is not null.  Starting Kiosk Intent.");
                        try
                        {
                            ApplicationPolicy paS = manager.getApplicationPolicy();
                            
                            // Remove the home shortcuts of all installed packages from the kiosk home screen.
                            List<String> installedLauncherShortcuts = SamsungPolicyHelper.getInstalledPackageNames(context, true);
                            for(String shortcutPackageName : installedLauncherShortcuts)
                            {
                                paS.deleteHomeShortcut(shortcutPackageName, packageName);
                            }
                            
                            // Add each of the specified kiosk packages to the kiosk package's home screen.
                            boolean hasKioskPackage = false;
                            List<String> kioskPackagesNotFound = new ArrayList<String>();
                            for(String kioskPackage : packageList)
                            {
                                try
                                {
                                    // Sleeps one second before each add, so configuring N kiosk
                                    // packages takes at least N seconds; an interrupt only cuts
                                    // the current pause short.
                                    Thread.sleep(1000);
                                }
                                catch (InterruptedException ex){}
                                // A failed add counts the package as not found. A single
                                // successful add is enough to keep kiosk mode on and to launch the
                                // home screen.
                                if(paS.addHomeShortcut(kioskPackage, packageName))
                                {
                                    hasKioskPackage = true;
                                    continue;
                                }
                                kioskPackagesNotFound.add(kioskPackage);
                            }
                            
                            // If a kiosk package was applied, then display the kiosk package launcher shortcut screen.
                            if(hasKioskPackage)
                            {
                                // Launches the HOME intent to bring up the kiosk home screen that
                                // now holds the shortcuts. FLAG_ACTIVITY_NEW_TASK lets the launch
                                // work from a context that is not an activity.
                                Intent i = new Intent(Intent.ACTION_MAIN);
                                i.addCategory(Intent.CATEGORY_HOME);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(i);
                                
                                // Configure kiosk mode options.
                                applyKioskSettings(manageK);
                            }
                            else
                            {
                                // Reached only when no package could be added at all; kiosk mode
                                // is turned off and the message names the whole requested list.
                                disableKioskMode(manageK, "Disabling kiosk mode.  No matching kiosk packages found on the device." + "Missing kiosk packages on device : " + packageList);
                            }
                            
                            // Partial success keeps kiosk mode on and reports only the packages
                            // that failed. For example, with the list [a, b, c] where only b fails
                            // to add, the warning names [b].
                            if(kioskPackagesNotFound.size() > 0 && hasKioskPackage)
                            {
                                String message = " Some kiosk packages are missing on device : " + kioskPackagesNotFound;
                                
                                // Log warning message.
                                Utilities.logToHost(context, Log.WARN, TAG, message);
                                
                                // Save warning message to show on the console.
                                store.setLastMessage(message);
                            }
                        }
                        catch (Exception ex)
                        {
                            // getMessage can return null, in which case the saved message ends in
                            // the text "null".
                            String message = String.format("Samsung Kiosk Mode Error - %s", ex.getMessage());
                
                            // Log warning message.
                            Utilities.logToHost(context, Log.WARN, TAG, message);
                            
                            // Save warning message to show on the console.
                            store.setLastMessage(message);
                        }
                    }
                    else
                    {
                        disableKioskMode(manageK, "Disabling kiosk mode.  Unable to retrieve the kiosk package after enabling kiosk mode.");
                    }
                }
                else
                {                
                    // Disable kiosk mode if the kiosk has been enabled.
                    if (manageK.isKioskModeEnabled())
                    {
                        // Disables kiosk mode only when it is currently enabled, so an empty kiosk
                        // list on a device that is not in kiosk mode changes nothing.
                        disableKioskMode(manageK, "Disabling kiosk mode.  No package names were supplied in the kiosk payload.");
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Log warning message
            String messageText = String.format("Samsung Kiosk Mode Error - %s", e.getMessage());
            Utilities.logToHost(context, Log.WARN, TAG, messageText);
            
            // Save warning message to show on the console.
            store.setLastMessage(messageText);
        }

        // Activate or deactivate packages/applications
        if (adminActive)
        {
            ApplicationPolicy pa = manager.getApplicationPolicy();
            List<String> whiteList = policy.getSettings().getAllowedPackages();
            List<String> blackList = policy.getSettings().getDeniedPackages();
            List<String> applications = SamsungPolicyHelper.getInstalledPackageNames(
                    context, true);
            // For each installed package except the kiosk home package, the wanted state req is
            // the inverse of matchesFilter against the denied and allowed lists. The device is
            // changed only when req differs from the current state cur, so packages that already
            // match cost no device call.
            for (String appPackage : applications)
            {
                if(appPackage.equals(packageName)) continue;
                boolean cur = SamsungPolicyHelper.isPackageEnabled(context, appPackage);
                if (cur == false)
                {
                    // The package manager reports the package as disabled, so query the
                    // application policy directly.
                    cur = pa.isApplicationStateEnabled(appPackage);
                }
                boolean req = !SamsungPolicyHelper.matchesFilter(appPackage, blackList,
                        whiteList);
                if (req != cur)
                {
                    Utilities.logToHost(context, Log.DEBUG, TAG, (req ? "Enabling" : "Disabling") + " " + appPackage);
                    // A failed change is only logged; status is not changed, so it does not
                    // trigger a retry interval.
                    if (pa.setApplicationEnabled(appPackage, req) == false)
                    {
                        Utilities.logToHost(context, Log.WARN, TAG,
                                "SamsungApplicationManager.setApplicationEnabled() failed");
                    }
                }
            }
        }
        
        
        // Activate or deactivate uninstall permissions for packages/applications
        if (adminActive)
        {
            ApplicationPolicy pa = manager.getApplicationPolicy();
            // The local names run against the getters: whiteList holds getUninstallBlacklist and
            // blackList holds getUninstallWhitelist. matchesFilter gets the uninstall blacklist as
            // its second argument and the whitelist as its third, and req is the inverse of the
            // match.
            List<String> whiteList = policy.getSettings().getUninstallBlacklist();
            List<String> blackList = policy.getSettings().getUninstallWhitelist();
            List<String> applications = SamsungPolicyHelper.getInstalledPackageNames(
                    context, false);
            for (String appPackage : applications)
            {
                if(appPackage.equals(packageName)) continue;
                
                // The current uninstall state comes straight from the application policy, and only
                // packages whose state differs from req are changed.
                boolean cur = pa.isUninstallationEnabled(appPackage);
                boolean req = !SamsungPolicyHelper.matchesFilter(appPackage, whiteList,
                        blackList);
                if (req != cur)
                {
                    Utilities.logToHost(context, Log.DEBUG, TAG, (req ? "Enabling" : "Disabling") + " uninstallation of " + appPackage);
                    if (pa.setUninstallationEnabled(appPackage, req) == false)
                    {
                        Utilities.logToHost(context, Log.WARN, TAG,
                                "SamsungApplicationManager.setApplicationUninstallable() failed");
                    }
                }
            }
        }
        
        // Add/remove packages from installable blacklist
        if (adminActive)
        {
            ApplicationPolicy pa = manager.getApplicationPolicy();
            // The policy's wildcard entries become regex strings before the comparison, so the
            // difference is taken between regex entries and the entries the device reports for
            // this agent's own package name.
            List<String> desired = SamsungPolicyHelper.wildcardsToRegexList(policy.getSettings().getBlacklist());
            List<String> current = pa.getBlackListEntries(context.getPackageName());
            // A null answer from the device counts as no entries, so every desired entry is added
            // and nothing is deleted.
            if (current == null) current = Collections.emptyList();
            
            // Both differences are taken on fresh copies, so desired and current stay intact for
            // the second difference: add is desired minus current, delete is current minus
            // desired. For example, desired [A, B] and current [B, C] give add [A] and delete [C],
            // and B is left alone.
            List<String> add = new ArrayList<String>(desired);
            add.removeAll(current);
            for (String appPackage : add)
            {
                // The entries here are regex strings, so this skip applies only when an entry is
                // exactly equal to the kiosk home package name.
                if(appPackage.equals(packageName)) continue;
                
                Utilities.logToHost(context, Log.DEBUG, TAG, "Adding " + appPackage +
                        " to installable blacklist");
                // A failed add is only logged, with no effect on status.
                if (pa.addPackageToBlackList(appPackage) == false)
                    Utilities.logToHost(
                            context,
                            Log.WARN, TAG,
                            "SamsungApplicationManager.addToInstallableBlacklist() failed");
            }
            List<String> delete = new ArrayList<String>(current);
            delete.removeAll(desired);
            for (String appPackage : delete)
            {
                if(appPackage.equals(packageName)) continue;
            
                Utilities.logToHost(context, Log.DEBUG, TAG, "Removing " + appPackage +
                        " from installable blacklist");
                // A failed removal is only logged; the entry stays on the device and appears again
                // in current on the next apply.
                if (pa.removePackageFromBlackList(appPackage) == false)
                    Utilities.logToHost(
                                     context,
                                     Log.WARN, TAG,
                                     "SamsungApplicationManager.removeFromInstallableBlacklist() failed");
            }
        }
        
        // Add/remove packages from installable whitelist
        if (adminActive)
        {
            ApplicationPolicy pa = manager.getApplicationPolicy();
            List<String> desired = SamsungPolicyHelper.wildcardsToRegexList(policy.getSettings().getWhitelist());
            // Same reconciliation as the blacklist above, against the whitelist entries the device
            // holds for this agent's package; a null answer again counts as empty.
            List<String> current = pa.getWhiteListEntries(context.getPackageName());
            if (current == null) current = Collections.emptyList();

            // As above, add is desired minus current and delete is current minus desired, each
            // computed on a copy.
            List<String> add = new ArrayList<String>(desired);
            add.removeAll(current);
            for (String appPackage : add)
            {
                if(appPackage.equals(packageName)) continue;
                
                Utilities.logToHost(context, Log.DEBUG, TAG, "Adding " + appPackage +
                        " to installable whitelist");
                if (pa.addPackageToWhiteList(appPackage) == false)
                    Utilities.logToHost(
                            context,
                            Log.WARN,
                            TAG,
                            "SamsungApplicationManager.addToInstallableWhitelist() failed");
            }
            List<String> delete = new ArrayList<String>(current);
            delete.removeAll(desired);
            for (String appPackage : delete)
            {
                if(appPackage.equals(packageName)) continue;
                
                Utilities.logToHost(context, Log.DEBUG, TAG, "Removing " + appPackage +
                        " from installable whitelist");
                if (pa.removePackageFromWhiteList(appPackage) == false)
                    Utilities.logToHost(
                                     context,
                                     Log.WARN,
                                     TAG,
                                     "SamsungApplicationManager.removeFromInstallableWhitelist() failed");
            }
        }
        
        // Uninstall packages/applications
        if (adminActive)
        {
            ApplicationPolicy pa = manager.getApplicationPolicy();
            // Unlike the installable lists, the raw policy lists, not yet turned into regex
            // strings, go to matchesFilter here. A package is uninstalled when it matches, and the
            // kiosk home package is never uninstalled by this loop.
            List<String> blackList = policy.getSettings().getBlacklist();
            List<String> whiteList = policy.getSettings().getWhitelist();
            List<String> applications = SamsungPolicyHelper.getInstalledPackageNames(
                    context, false);
            for (String appPackage : applications)
                if(appPackage.equals(packageName) == false && SamsungPolicyHelper.matchesFilter(appPackage, blackList, whiteList))
                {
                    Utilities.logToHost(context, Log.DEBUG, TAG, "Uninstalling " + appPackage);
                    // A failed uninstall is only logged and does not change status.
                    if (pa.uninstallApplication(appPackage) == false) Utilities.logToHost(
                            context,
                            Log.WARN,
                            TAG,
                            "SamsungApplicationManager.uninstallApplication() failed");
                }
        }

        // Apply Restriction Policy
        if (adminActive)
        {
            RestrictionManager paQ = manager.getRestrictionManager();
            // The SDK version string read at the start is passed along with the restriction list,
            // and the AllowCamera value is then read back to decide the camera flag below.
            paQ.applyRestrictions(policy.getRestrictionPolicy().getRestrictions(), version, context);
            boolean isRestrictionRequested = policy.getRestrictionPolicy().isEnabled();
            boolean isCameraEnabled = (Boolean) paQ.queryRestrictions(version, context, "AllowCamera").getValue("AllowCamera");
            // The agent records the camera restriction only when the restriction policy is enabled
            // and the query reports the camera disallowed. The cast assumes the query returns a
            // Boolean value for "AllowCamera".
            if (isRestrictionRequested && !isCameraEnabled)
            {
                // The agent preference is only ever set to true here; this method never clears it.
                AgentPrefs.setCameraRestrictedByAgent(context, true);
            }
        }
        
        // Validates / updates CA certificate via SamsungSecurityManager.
        if (adminActive)
        {
            CertificateManager pa = manager.getCertificateManager();
            // An entry with an empty path means remove the named CA certificate; any other path is
            // read from the policy source's files and installed.
            for (PolicyPayload.CertificateEntry cert : policy.getCaCertificates())
            {
                String name = cert.getName();
                String path = cert.getPath();
                
                if (path.length() == 0)
                {
                    pa.removeCaCertificate(name);
                }
                else
                {
                    try
                    {
                        asset = policySource.openAsset(path);
                        // A null stream is turned into FileNotFoundException so that it follows
                        // the IOException path below, which sets status to false and logs the
                        // error.
                        if (asset == null) throw new FileNotFoundException(path);
                        // The read is bounded by the limit passed to readLimited, and the same
                        // buffer is used both for parsing and for the install call.
                        byte[] buffer = Utilities.readLimited(asset, 0x10000);

                        // Parsing before installing means data that is not an X.509 certificate
                        // raises CertificateException before any install call, and the parsed
                        // certificate supplies the serial number that is recorded on success.
                        X509Certificate c = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(buffer));
                        // From API level 18 the typed install with the "CACERT_" prefix is used;
                        // earlier levels call installCertificate with the name and bytes.
                        if (Build.VERSION.SDK_INT >= 18 ? pa.installCertificateByType(buffer, name, "", "CACERT_") : pa.installCertificate(name, buffer))
                        {
                            Utilities.logToHost(context, Log.WARN, TAG,
                                                "SamsungSecurityManager.installCACertificate() Success");
                            // The record key is "ca_cert_" plus the entry name and the value is
                            // the serial number as decimal text, so an entry named corp is stored
                            // under ca_cert_corp.
                            store.setProperty("ca_cert_" + name, c.getSerialNumber()
                                                .toString());
                        }
                        else
                        {
                            status = false;
                            Utilities.logToHost(context, Log.WARN, TAG,
                                                "SamsungSecurityManager.installCACertificate() failed");
                        }
                    }
                    catch (CertificateException e)
                    {
                        // A parse failure marks the run as failed, so the next apply uses a retry
                        // interval and tries this certificate again.
                        status = false;
                        Utilities.logToHost(context, Log.ERROR, TAG, e.toString());
                        Log.d(TAG, "Certificate parsing failed", e);
                    }
                    catch (IOException ex)
                    {
                        status = false;
                        Utilities.logToHost(context, Log.WARN, TAG, ex.toString());
                    }
                    finally
                    {
                        try
                        {
                            // Closes the stream opened for this entry. Errors on close are ignored
                            // so that they cannot hide the install result.
                            if (asset != null) asset.close();
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                }
            }
        }
        
        // Validates / updates user certificate via SamsungSecurityManager.
        if (adminActive)
        {
            CertificateManager pa = manager.getCertificateManager();
            Utilities.logToHost(context, Log.DEBUG, TAG, "StorageStatus =" + pa.getCredentialStorageStatus());
            // Unlike the CA loop, user certificates are not parsed first, so malformed data shows
            // up as a false return from the install call and not as an exception.
            for (PolicyPayload.UserCertificateEntry cert : policy.getUserCertificates())
            {
                String name = cert.getName();
                String path = cert.getPath();
                String password = cert.getPassword();
                
                if (path.length() == 0)
                {
                    // An empty path removes the named user certificate; the result of the removal
                    // is not checked.
                    pa.removeUserCertificate(name);
                }
                else
                {
                    try
                    {
                        asset = policySource.openAsset(path);
                        if (asset == null) throw new FileNotFoundException(path);
                        Utilities.logToHost(context, Log.DEBUG, TAG, "StorageStatus=" + pa.getCredentialStorageStatus());
                        byte[] buffer = Utilities.readLimited(asset, 0x10000);
                        // From API level 18 the typed install with the "USRCERT_" prefix and the
                        // entry's password is used; earlier levels call
                        // installCertificateWithPassword.
                        if (Build.VERSION.SDK_INT >= 18 ? pa.installCertificateByType(buffer, name, password, "USRCERT_") : pa.installCertificateWithPassword(name, buffer, password))
                        {
                            Utilities.logToHost(context, Log.WARN, TAG,
                                                    "SamsungSecurityManager.installClientCertificate() Success");
                            // The record key is "user_cert_" plus the name, and the value is the
                            // name itself rather than a serial number.
                            store.setProperty("user_cert_" + name, name);
                        }
                        else
                        {
                            status = false;
                            Utilities.logToHost(context, Log.WARN, TAG,
                                                    "SamsungSecurityManager.installClientCertificate() failed");
                        }
                    }
                    catch (IOException ex)
                    {
                        status = false;
                        Utilities.logToHost(context, Log.WARN, TAG, ex.toString());
                    }
                    finally
                    {
                        try
                        {
                            if (asset != null) asset.close();
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                }
            }
        }

        // Validates / updates VPN profiles via SamsungVpnManager
        if (adminActive)
        {
            VpnPolicyHelper pa = manager.getVpnPolicyHelper();
            for (PolicyPayload.VpnEntry cert : policy.getVpnProfiles())
            {
                String name = cert.getName();
                String vers = cert.getVersion();
                String type = cert.getType();
                
                // An empty type means the profile should not exist: it is deleted and its stored
                // version is cleared.
                if (type.length() == 0)
                {
                    pa.deleteProfile(name);
                    store.setProperty("vpn_version_" + name, (String) null);
                }
                else
                {
                    // A null type from the device means the profile is missing, so the stored
                    // version is dropped and the profile is rebuilt even when the policy version
                    // has not changed.
                    if (pa.getProfileType(name) == null)
                        store.setProperty("vpn_version_" + name, (String) null);
                    // When the stored version equals the policy version, the whole entry is
                    // skipped; only changed or missing profiles are reconfigured.
                    if (store.getProperty("vpn_version_" + name).equals(vers) == false)
                    {
                        // The profile is deleted and recreated only when the device's type differs
                        // from the policy type; a profile of the same type is updated in place.
                        if (type.equals(pa.getProfileType(name)) == false)
                        {
                            pa.deleteProfile(name);
                            if (pa.createProfile(name, type) == false)
                            {
                                Utilities.logToHost(context, Log.WARN, TAG,
                                                    "SamsungVpnManager.createProfile() failed");
                                status = false;
                                continue;
                            }
                        }
                        // Failures of the server, user name and password setters mark the run as
                        // failed and move to the next entry without deleting the profile. Failures
                        // from the type-specific steps onward also delete it through
                        // removeVpnProfile. In every failure case the version is not stored, so
                        // the next apply retries the entry.
                        if (pa.setServerName(name, cert.getServer()) == false)
                        {
                            Utilities.logToHost(context, Log.WARN, TAG,
                                                "SamsungVpnManager.setServer() failed");
                            status = false;
                            continue;
                        }
                        if (pa.setUserName(name, cert.getUsername()) == false)
                        {
                            Utilities.logToHost(context, Log.WARN, TAG,
                                                "SamsungVpnManager.setUsername() failed");
                            status = false;
                            continue;
                        }
                        if (pa.setUserPassword(name, cert.getPassword()) == false)
                        {
                            Utilities.logToHost(context, Log.WARN, TAG,
                                                "SamsungVpnManager.setPassword() failed");
                            status = false;
                            continue;
                        }
                        if (type.equals("PPTP"))
                        {
                            // PPTP encryption is turned on exactly when the entry's encryption
                            // value equals "MPPE"; any other value turns it off.
                            if (pa.setPptpEncryptionEnabled(name, cert
                                                                .getPptpEncryption()
                                                                .equals("MPPE")) == false)
                            {
                                Utilities.logToHost(
                                                     context,
                                                     Log.WARN,
                                                     TAG,
                                                     "SamsungVpnManager.setPPPEncryption() failed");
                                removeVpnProfile(pa, name, type);
                                status = false;
                                continue;
                            }
                        }
                        // The type tests are independent prefix and suffix checks, so one type can
                        // trigger several steps. A type starting with "L2TP_" and ending with
                        // "_PSK" sets both the L2TP secret and the pre-shared key, while a type
                        // ending with "_RSA" sets both the CA and user certificates.
                        if (type.startsWith("L2TP_"))
                        {
                            if (pa.setL2tpSecret(name, cert.getL2tpSecret()) == false)
                            {
                                Utilities.logToHost(context, Log.WARN, TAG,
                                                    "SamsungVpnManager.setL2TPSecret() failed");
                                removeVpnProfile(pa, name, type);
                                status = false;
                                continue;
                            }
                        }
                        if (type.endsWith("_PSK"))
                        {
                            if (pa.setIpSecPreSharedKey(name, cert.getIpSecPreSharedKey()) == false)
                            {
                                Utilities.logToHost(context, Log.WARN, TAG,
                                                    "SamsungVpnManager.setIPSecPSK() failed");
                                removeVpnProfile(pa, name, type);
                                status = false;
                                continue;
                            }
                        }
                        if (type.endsWith("_RSA"))
                        {
                            if (pa.setIpSecCaCertificate(name, cert.getIpSecCaCertificate()) == false)
                            {
                                Utilities.logToHost(context, Log.WARN, TAG,
                                                    "SamsungVpnManager.setIPSecCACert() failed");
                                removeVpnProfile(pa, name, type);
                                status = false;
                                continue;
                            }
                        }
                        if (type.endsWith("_RSA"))
                        {
                            if (pa.setIpSecUserCertificate(name, cert
                                                               .getIpSecUserCertificate()) == false)
                            {
                                Utilities.logToHost(context, Log.WARN, TAG,
                                                    "SamsungVpnManager.setIPSecUserCert() failed");
                                removeVpnProfile(pa, name, type);
                                status = false;
                                continue;
                            }
                        }
                        // The identifier is set for every type, including PPTP, and its failure is
                        // logged at error level rather than as a warning.
                        if (pa.setIpSecIdentifier(name, cert.getIpSecIdentifier()) == false)
                        {
                            Utilities.logToHost(context, Log.ERROR, TAG,
                                                "SamsungVpnManager.setIPSecId() failed");
                            removeVpnProfile(pa, name, type);
                            status = false;
                            continue;
                        }
                        // The version is stored only after every step for this entry has
                        // succeeded, which is what lets the version check above skip the entry
                        // next time.
                        store.setProperty("vpn_version_" + name, vers);
                        Utilities.logToHost(context, Log.INFO, TAG, "Added VPN profile '" + name +
                                                "' version '" + vers + "'");
                    }
                }
            }
            // Purge any profiles defined in device store but not in policy.
            Set<String> profs = store.getPropertyNames("vpn_version_*");
            // Takes every stored VPN version key and removes the keys of profiles still in the
            // policy; the keys left over belong to profiles that were dropped from the policy.
            for (PolicyPayload.VpnEntry cert : policy.getVpnProfiles())
                profs.remove("vpn_version_" + cert.getName());
            for (String profid : profs)
            {
                // The stored key is cleared before the device profile is deleted, so a deletion
                // that fails is not tried again on later runs.
                store.setProperty(profid, (String) null);
                if (profid != null && profid.trim().length() > 0)
                    try
                    {
                        // The name is the key with its prefix stripped, so vpn_version_Office
                        // gives Office. A null type goes into any failure message, and exceptions
                        // are ignored.
                        removeVpnProfile(pa, profid.substring("vpn_version_".length()), null);
                    }
                    catch (Exception ex)
                    {
                    }
            }
        }

        // Validates / updates Wifi networks via SamsungWifiManager
        if (adminActive)
        {
            WifiPolicyHelper pa = manager.getWifiPolicyHelper();
            for (PolicyPayload.WifiEntry cert : policy.getWifiNetworks())
            {
                String name = cert.getName();
                String vers = cert.getVersion();
                String secu = cert.getSecurity();
                
                // An empty security value means the network should not exist: its configuration is
                // removed and its stored version is cleared.
                if (secu.length() == 0)
                {
                    pa.removeNetworkConfiguration(name);
                    store.setProperty("wifi_version_" + name, (String) null);
                }
                else
                {
                    // A null link security from the device means the network is missing, so the
                    // stored version is dropped to force a rebuild.
                    if (pa.getNetworkLinkSecurity(name) == null)
                        store.setProperty("wifi_version_" + name, (String) null);
                	
                    // Networks whose stored version equals the policy version are skipped
                    // entirely.
                    if (store.getProperty("wifi_version_" + name).equals(vers) == false)
                    {
                        // Failures of the SSID and link-security steps skip the entry without
                        // removing the network. Failures from the security-specific steps onward
                        // remove it through removeWifiProfile, and in every failure case the
                        // version stays unstored.
                        if (pa.setNetworkSsid(name) == false)
                        {
                            Utilities.logToHost(context, Log.WARN, TAG,
                                                "SamsungWifiManager.addNetwork() failed");
                            status = false;
                            continue;
                        }
                        if (pa.setNetworkLinkSecurity(name, secu) == false)
                        {
                            Utilities.logToHost(context, Log.WARN, TAG,
                                                "SamsungWifiManager.setNetworkSecurity() failed");
                            status = false;
                            continue;
                        }
                        // WEP and PSK networks use the entry's key as the key. Security values
                        // starting with "EAP" use it as the password and also set phase 2,
                        // identity, anonymous identity, CA certificate and client certificate, in
                        // that order; the first failure removes the network and skips the rest.
                        if (secu.equals("WEP"))
                        {
                            if (pa.setNetworkWepKey(name, cert.getKey()) == false)
                            {
                                Utilities.logToHost(context, Log.WARN, TAG,
                                                    "SamsungWifiManager.setNetworkWEP() failed");
                                removeWifiProfile(pa, name, secu);
                                status = false;
                                continue;
                            }
                        }
                        if (secu.equals("PSK"))
                        {
                            if (pa.setNetworkPsk(name, cert.getKey()) == false)
                            {
                                Utilities.logToHost(context, Log.WARN, TAG,
                                                    "SamsungWifiManager.setNetworkPSK() failed");
                                removeWifiProfile(pa, name, secu);
                                status = false;
                                continue;
                            }
                        }
                        if (secu.startsWith("EAP"))
                        {
                            if (pa.setNetworkPhase2(name, cert.getPhase2()) == false)
                            {
                                Utilities.logToHost(context, Log.WARN, TAG,
                                                    "SamsungWifiManager.setNetworkPhase2() failed");
                                removeWifiProfile(pa, name, secu);
                                status = false;
                                continue;
                            }
                        }
                        if (secu.startsWith("EAP"))
                        {
                            if (pa.setNetworkIdentityValue(name, cert.getIdentity()) == false)
                            {
                                Utilities.logToHost(context, Log.WARN, TAG,
                                                    "SamsungWifiManager.setNetworkUserID() failed");
                                removeWifiProfile(pa, name, secu);
                                status = false;
                                continue;
                            }
                        }
                        if (secu.startsWith("EAP"))
                        {
                            if (pa.setNetworkAnonymousIdValue(name, cert.getAnonymousId()) == false)
                            {
                                Utilities.logToHost(context, Log.WARN, TAG,
                                                    "SamsungWifiManager.setNetworkAnonID() failed");
                                removeWifiProfile(pa, name, secu);
                                status = false;
                                continue;
                            }
                        }
                        if (secu.startsWith("EAP"))
                        {
                            if (pa.setNetworkPassword(name, cert.getKey()) == false)
                            {
                                Utilities.logToHost(context, Log.WARN, TAG,
                                                    "SamsungWifiManager.setNetworkPassword() failed");
                                removeWifiProfile(pa, name, secu);
                                status = false;
                                continue;
                            }
                        }
                        if (secu.startsWith("EAP"))
                        {
                            if (pa.setNetworkCaCertificate(name, cert.getCaCertificate()) == false)
                            {
                                Utilities.logToHost(context, Log.WARN, TAG,
                                                    "SamsungWifiManager.setNetworkCACert() failed");
                                removeWifiProfile(pa, name, secu);
                                status = false;
                                continue;
                            }
                        }
                        if (secu.startsWith("EAP"))
                        {
                            if (pa.setNetworkClientCertificate(name, cert.getClientCertificate()) == false)
                            {
                                Utilities.logToHost(context, Log.WARN, TAG,
                                                    "SamsungWifiManager.setNetworkUserCert() failed");
                                removeWifiProfile(pa, name, secu);
                                status = false;
                                continue;
                            }
                        }
                        // Stored only after every step for this network has succeeded, so any
                        // failure above leads to a rebuild on the next apply.
                        store.setProperty("wifi_version_" + name, vers);
                        Utilities.logToHost(context, Log.INFO, TAG,
                                            "Added WiFi network '" + name + "' version '" + vers +
                                                    "'");
                    }
                }
            }
            
            // Purge any networks defined in device store but not in policy.
            Set<String> nets = store.getPropertyNames("wifi_version_*");
            // Same purge as for VPN: stored wifi_version_ keys minus those of networks still in
            // the policy are cleared, and the networks are removed by their stripped names.
            for (PolicyPayload.WifiEntry cert : policy.getWifiNetworks())
                nets.remove("wifi_version_" + cert.getName());
            for (String netid : nets)
            {
                store.setProperty(netid, (String) null);
                if (netid != null && netid.trim().length() > 0)
                    try
                    {
                        removeWifiProfile(pa, netid.substring("wifi_version_".length()), null);
                    }
                    catch (Exception ex)
                    {
                    }
            }
        }
        
        // Validates / updates email accounts via SamsungEmailManager
        if (adminActive)
        {
            EmailAccountPolicy pa = manager.getEmailAccountPolicy();
            for (PolicyPayload.EmailEntry cert : policy.getEmailAccounts())
            {
                String name = cert.getName();
                String vers = cert.getVersion();
                String addr = cert.getEmailAddress();                
                
                // Forget the stored version if the account no longer exists on the device.
                long account_id = pa.getAccountId(cert.getRecvLogin(), cert.getRecvAddress(), cert.getRecvProtocol());  
                // A negative id means the account is not on the device, so its stored version is
                // cleared and the account is added again below.
                if(account_id < 0){
                	store.setProperty("email_version_" + name + "|" + addr, (String) null);
                }

                // The key combines name and address, so a change to either one counts as a new
                // account. On a version mismatch, every account whose address equals the requested
                // one exactly, case included, is deleted before the new account is added.
                if (store.getProperty("email_version_" + name + "|" + addr).equals(vers) == false)
                {
                    // Remove all accounts that match the requested address.
                    for(EmailAccount account : pa.getAllAccounts())
                    {
                        if(cert.getEmailAddress().equals(account.getEmailAddress()))
                        {
                            pa.deleteAccount(account.getId());
                            try
                            {
                                // Pauses two seconds after each deletion, so deleting k matching
                                // accounts adds about 2k seconds to the apply; an interrupt only
                                // cuts a pause short.
                                Thread.sleep(2000);
                            }
                            catch(InterruptedException e)
                            {
                            }
                        }
                    }

                   
                    if (pa.addAccount(cert.getEmailAddress(), cert.getSignature(),
                                      cert.isDefaultAccount(), cert.getRecvProtocol(),
                                      cert.getRecvAddress(), cert.getRecvPort(),
                                      cert.getRecvLogin(), cert.getRecvPassword(),
                                      cert.isRecvUseSsl(), cert.isRecvUseTls(),
                                      cert.isRecvAcceptAllCertificates(), cert.getSendProtocol(),
                                      cert.getSendAddress(), cert.getSendPort(),
                                      cert.getSendLogin(), cert.getSendPassword(),
                                      cert.isSendUseSsl(), cert.isSendUseTls(),
                                      cert.isSendAcceptAllCertificates()) == false)
                    {
                        Utilities.logToHost(context, Log.WARN, TAG,
                                            "SamsungEmailManager.addAccount() failed");
                        // A failed add is logged and its version is not stored, so the account is
                        // tried again on the next run. status is not changed here, so this failure
                        // alone does not switch scheduling to a retry interval.
                        continue;
                    }
                    store.setProperty("email_version_" + name + "|" + addr, vers);
                    Utilities.logToHost(context, Log.INFO, TAG, "Added Email account '" + name +
                            "|" + addr + "' version '" + vers + "'");
                }
            }
            // Purge any accounts defined in device store but not in policy.
            Set<String> accts = store.getPropertyNames("email_version_*");                
            // Stored email keys minus the name|address keys still in the policy leave the accounts
            // that were dropped from the policy.
            for (PolicyPayload.EmailEntry cert : policy.getEmailAccounts())
                accts.remove("email_version_" + cert.getName() + "|" + cert.getEmailAddress());
            for (String acctid : accts)
            {
                // The stored key is cleared before the device accounts are deleted, so a deletion
                // that fails is not retried on later runs.
                store.setProperty(acctid, (String) null);
                try
                {
                    String sKey = acctid.substring(acctid.indexOf("|")+1);            
                    for(EmailAccount account : pa.getAllAccounts())
                    {
                        if(sKey.equalsIgnoreCase(account.getEmailAddress()))
                        {
                            pa.deleteAccount(account.getId());
                            try
                            {
                                Thread.sleep(2000);
                            }
                            catch(InterruptedException e)
                            {
                            }
                        }
                    }              
                }
                catch (Exception e)
                {

                }
            }
        }

        // Validates / updates exchange accounts via SamsungExchangeManager
        if (adminActive)
        {
            ExchangeAccountWrapper pa = manager.getExchangeAccountWrapper();
            for (PolicyPayload.ExchangeEntry cert : policy.getExchangeAccounts())
            {
                String name = cert.getName();
                String vers = cert.getVersion();
                String addr = cert.getEmailAddress();

                // Forget the stored version if the account no longer exists on the device.
                long account_id = pa.getAccountId(cert.getServer(), cert.getUsername(), cert.getDomain());
                // The device lookup uses server, user name and domain; a negative id means the
                // account is absent, so its stored version is cleared and the account is rebuilt.
                if (account_id < 0)
                {
                    store.setProperty("exchange_version_" + name + "|" + addr, (String) null);
                }

                // On a version mismatch, every account whose address matches ignoring case is
                // deleted first, with a two-second pause after each deletion.
                if (store.getProperty("exchange_version_" + name + "|" + addr).equals(vers) == false)
                {
                    // Remove all accounts that match the requested address.
                    for(EmailAccount account : pa.getAllAccounts())
                    {
                        if(cert.getEmailAddress().equalsIgnoreCase(account.getEmailAddress()))
                        {
                            pa.deleteAccount(account.getId());
                            try
                            {
                                Thread.sleep(2000);
                            }
                            catch(InterruptedException e)
                            {
                            }
                        }
                    }

                    // Read the client certificate, if one is configured.
                    byte[] certBytes = null;
                    String csPath = cert.getCertificatePath();
                    String csPass = cert.getCertificatePassword();
                    // The client certificate is read only when both its path and its password are
                    // non-empty; otherwise certBytes stays null and is passed to addAccount as
                    // null.
                    if (csPath.length() > 0 && csPass.length() > 0)
                    {
                        InputStream stream =  null; 
                        try
                        {
                            stream = policySource.openAsset(csPath);
                            if (stream == null) throw new FileNotFoundException(csPath);
                            certBytes = Utilities.readLimited(stream, 0x10000);
                        }
                        catch (IOException ex)
                        {
                            status = false;
                            Utilities.logToHost(context, Log.WARN, TAG, ex.toString());
                            // A read failure marks the run as failed and skips the account, after
                            // the accounts with a matching address have already been deleted
                            // above.
                            continue;
                        }
                        finally
                        {
                            try
                            {
                                if (stream != null) stream.close();
                            }
                            catch (Exception e)
                            {
            
                            }
                        }
                    }

                    // Adds exchange account and sets the password if one is defined in the policy.
                    if (pa.addAccount(cert.getName(), cert.getEmailAddress(),
                            cert.getDomain(), cert.getServer(),
                            cert.getUsername(), cert.getPassword(),
                            cert.getAccountName(), cert.getSenderName(),
                            cert.getSignature(), cert.isUseSsl(),
                            cert.isUseTls(), cert.isAcceptAllCertificates(),
                            cert.isSyncContacts(), cert.getSyncIntervalMinutes(),
                            cert.getMaxAttachmentSize(), cert.getAutoCompleteLimit(),
                            cert.getMaxSize(), cert.getDuration(), cert.getPolicyMode(),
                            cert.getDefaultDays(), cert.getMaxMessages(), certBytes, csPass) == false)
                   {
                    // As with email, a failed add is logged and its version is not stored, but
                    // status stays unchanged.
                    Utilities.logToHost(context, Log.WARN, TAG,
                                        "SamsungExchangeManager.addAccount() failed");
                    continue;
                   }

                    
                    // Stored only after addAccount succeeds, so the version check skips this
                    // account on the next run.
                    store.setProperty("exchange_version_" + name + "|" + addr, vers);
                    Utilities.logToHost(context, Log.INFO, TAG,
                                            "Added Exchange account '" + name + "' version '" +
                                                    vers + "'");
                    
                }
            }
            // Purge any accounts defined in device store but not in policy.
            Set<String> accts = store.getPropertyNames("exchange_version_*");                
            // Stored Exchange keys minus those still in the policy name the accounts to purge;
            // each key is cleared first, then matching device accounts are deleted by the address
            // after the first "|", ignoring case.
            for (PolicyPayload.ExchangeEntry cert : policy.getExchangeAccounts())
                accts.remove("exchange_version_" + cert.getName() + "|" + cert.getEmailAddress());
            for (String acctid : accts)
            {
                store.setProperty(acctid, (String) null);
                try
                {   
                    String sKey = acctid.substring(acctid.indexOf("|")+1);            
                    for(EmailAccount account : pa.getAllAccounts())
                    {

                        if(sKey.equalsIgnoreCase(account.getEmailAddress()))
                        {

                            pa.deleteAccount(account.getId());

                            try
                            {
                                Thread.sleep(2000);
                            }
                            catch(InterruptedException e)
                            {
                            }
                        }
                    }
                }
                catch (Exception e)
                {

                }
            }
        }

        
        // Save the apply interval in the database.
        store.setProperty("ApplyInterval", Long.toString(policy.getSettings().getApplyInterval()));
        
        // Save the first retry interval in the database.
        store.setProperty("RetryInterval", Long.toString(policy.getSettings().getRetryIntervals()[0]));
        
        // Calculate the next apply interval.
        long interval = policy.getSettings().getApplyInterval();
        
        // A successful run resets the retry index and keeps the regular apply interval. A failed
        // run uses the retry list, so the next attempt comes sooner or later depending on that
        // list, not on the apply interval.
        if (status)
        {
            // If successful, then reset the current apply retry index to the first value.
            retryIndex = 0;
            
            Utilities.logToHost(context, Log.INFO, TAG, "Application was successful");
        }
        else
        {
            // If unsuccessful, then use the current retry interval and advance the retry index if the
            // last item has not been reached.
            long[] retryList = policy.getSettings().getRetryIntervals();
            // Worked example with retry intervals {60000, 300000, 900000}: the first failure waits
            // 60000 ms and moves the index to 1, the second waits 300000 and moves it to 2, and
            // every further failure waits 900000 because the index stays at the last slot. One
            // success resets it to 0.
            interval = retryList[retryIndex];
            
            if (retryIndex < retryList.length - 1)
            {
                retryIndex++;
            }
        }
        
        // Submit the application work item with the next apply interval value.
        if(interval > 0){
            // Removing pending messages with code 1 first keeps at most one delayed re-apply of
            // that kind in the queue. An interval of zero or less schedules nothing, so the next
            // apply then depends on some other message arriving.
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, interval);
            Utilities.logToHost(context, Log.INFO, TAG, 
                                "Attempting next application in " + Utilities.formatDuration(interval));
        }
        
        // Record the result of this apply attempt.
        store.setProperty("last_apply_attempt", Long.toString(System.currentTimeMillis()));
        // The attempt time and result are recorded on every run that gets this far, whether or not
        // a next apply was scheduled; runs that stopped early for a missing management API record
        // nothing.
        store.setProperty("last_apply_result", status ? "Success" : "Failure");
        // last_apply_success changes only on success, so after a failure it shows an older time
        // than last_apply_attempt.
        if (status) store.setProperty("last_apply_success",
                Long.toString(System.currentTimeMillis()));
    }
    
    /** 
     * Sets the kiosk hardware keys, multi window setting, navigation and status bar.
     */
    private void applyKioskSettings(KioskModeManager manageK)
    {
        manageK.allowHardwareKeys(policy.getSettings().getAllowedHardwareKeys());
        manageK.allowHardwareKeys(policy.getSettings().getBlockedHardwareKeys());
        // The status bar, navigation bar and multi-window settings follow the policy flags
        // directly, applied each time kiosk mode is configured.
        manageK.setStatusBarHidden(policy.getSettings().isStatusBarHidden());
        manageK.setNavigationBarHidden(policy.getSettings().isNavigationBarHidden());
        manageK.setMultiWindowModeAllowed(policy.getSettings().isMultiWindowModeAllowed());
        
        // Notifications are cleared only when the policy asks for it; otherwise existing
        // notifications are left in place.
        if (policy.getSettings().shouldClearNotifications())
        {
            manageK.clearNotifications();
        }
    }
    
    /**
     * Saves the reason as the last console message before changing anything, then resets the kiosk
     * options and turns kiosk mode off as the final step.
     */
    private void disableKioskMode(KioskModeManager manageK, String message)
    {
        // Log warning message.
        Utilities.logToHost(context, Log.WARN, TAG, message);
        
        // Save warning message to show on the console.
        store.setLastMessage(message);
        
        manageK.setMultiWindowModeAllowed(false);
        manageK.allowHardwareKeys(null);
        manageK.setTaskManagerAllowed(false);
        
        // Show the status bar and navigation bar in displays.
        manageK.setStatusBarHidden(false);
        manageK.setNavigationBarHidden(false);
        manageK.setMultiWindowModeAllowed(false);
        
        // Disable Kiosk Mode
        manageK.disableKioskMode();
    }
    
    /**
     * Wraps the removal so that an exception is logged rather than aborting apply. The security
     * value appears only in the message, and the purge loop passes null, so its messages show
     * "null".
     */
    private void removeWifiProfile(WifiPolicyHelper pa, String name, String secu)
    {
        try
        {
            pa.removeNetworkConfiguration(name);
        }
        catch (Exception e)
        {
            Utilities.logToHost(context, Log.WARN, TAG, 
                                    "SamsungWifiManager.removeNetwork(name) failed" + name + ";" + secu);
        }
    }
    
    /**
     * Wraps deleteProfile so that an exception is logged rather than aborting apply. The type
     * appears only in the message, and the purge loop passes null for it.
     */
    private void removeVpnProfile(VpnPolicyHelper pa, String name, String type)
    {
        try
        {
            pa.deleteProfile(name);
        }
        catch (Exception e)
        {
            Utilities.logToHost(context, Log.WARN, TAG, 
                                    "SamsungVPNManager.deleteProfile(name) failed" + name + ";" + type);
            
        }
    }
    
    /**
     * The tag attached to every Android and host log call made by this class.
     */
    private static final String TAG = "ACME MDM: SamsungWorker";
}
