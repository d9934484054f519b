/*
 * Keeps a configured set of Android packages downloaded and installed, reports their state, and
 * prompts the user about notify and removal entries. start registers a receiver and calls
 * updateNotification. That call scans the packages directory through findPackages: it installs
 * silently when the enterprise admin is active, and otherwise collects archives to offer through
 * the installer notification. updateNotification then calls startDownload, which picks one package
 * to fetch. The downloader reports back through onFinished, which moves and validates the file,
 * records the outcome in the downloads table, and on success calls updateNotification again, so
 * packages are fetched one at a time. The receiver and downloader fields and the download_result
 * strings in the downloads table are the shared state that gates every step, and broadcasts
 * re-enter through EngineReceiver on its own handler thread.
 */
package com.wellelix.android.athena.plugin.installer;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.wellelix.android.athena.AppResources;
import com.wellelix.android.athena.agent.AgentContext;
import com.wellelix.android.athena.agent.CommandResults;
import com.wellelix.android.athena.agent.Utilities;
import com.wellelix.android.athena.enterprise.EnterpriseDeviceManagerWrapper;
import com.wellelix.android.athena.plugin.installer.InstallerConfig.NotifyEntry;
import com.wellelix.android.athena.plugin.installer.InstallerConfig.PackageEntry;
import com.wellelix.android.athena.plugin.installer.InstallerConfig.RemovalEntry;
import com.wellelix.android.athena.plugin.installer.InstallerDownloader.DownloadListener;
import com.wellelix.android.athena.plugin.installer.InstallerDownloader.DownloadState;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Implements DownloadListener so that each InstallerDownloader it creates reports back through
 * onFinished.
 */
class InstallerEngine implements DownloadListener
{
    private static final String TAG = "EXAMPLECORP MDM: InstallerEngine";

    /**
     * Passed to each InstallerDownloader and used to obtain the Context.
     */
    private AgentContext host = null;

    private InstallerConfig config = null;

    private Context context = null;

    /**
     * Shared instance from InstallerDatabase.getInstance; its downloads and removals tables are
     * keyed by package name.
     */
    private InstallerDatabase database = null;

    /**
     * Non-null only between start and stop; findPackages and startDownload treat null as stopped
     * and do nothing.
     */
    private EngineReceiver receiver = null;

    /**
     * The single in-flight download, if any; startDownload refuses to begin another while it is
     * set, and onFinished or stop clears it.
     */
    private InstallerDownloader downloader = null;

    /**
     * Both arguments are required; either one being null throws NullPointerException before any
     * field is set.
     */
    public InstallerEngine(AgentContext agent, InstallerConfig config)
    {
        if (agent == null)
            throw new NullPointerException();
        
        if (config == null)
            throw new NullPointerException();
        
        this.host = agent;
        this.config = config;
        this.context = this.host.getContext();
        this.database = InstallerDatabase.getInstance(this.context);

        // Runs before any start, so rows for packages that were dropped from or changed in the
        // configuration cannot steer startDownload's decisions.
        removeStaleDownloads();
    }

    /**
     * Calls stop() first, so a second start() neither registers a second receiver nor leaves an
     * older downloader running. The receiver must exist before updateNotification, because
     * findPackages and startDownload return early while it is null.
     */
    public synchronized void start()
    {
        stop();

        // No download runs at this point, so a leftover start marker is turned into a retryable failure.
        this.database.execute("UPDATE downloads SET download_result = ? WHERE download_result = ?", "Failure:  Download interrupted", "Starting download");

        this.receiver = new EngineReceiver();

        // A "soft" start passes quiet=true, so the installer notification is posted without sound
        // or lights; any other value alerts.
        updateNotification(config.getSetting("_start_type").equals("soft"));
       
        // Passes quiet=true for the removal prompts; the notify prompt that
        // showRemovalNotifications may post is built with its own non-quiet flag.
        showRemovalNotifications(true);

    }

    public synchronized void stop()
    {
        // Cancels the download before unregistering, so a late onFinished from it fails the
        // identity check and is ignored.
        if (this.downloader != null)
        {
            this.downloader.cancel();
            this.downloader = null;
        }

        if (this.receiver != null)
        {
            this.receiver.unregister();
            this.receiver = null;
        }

        // With receiver now null, findPackages returns an empty list, so this cancels the
        // installer notification and broadcasts an empty package list; startDownload only cancels
        // the DOWNLOAD alarm and returns.
        updateNotification(true);
    }

    /**
     * Builds three groups: configured packages with install and download state, notify entries
     * with install state, and removal entries with install state and removal time.
     */
    public synchronized CommandResults getReport()
    {
        PackageManager pm = this.context.getPackageManager();

        CommandResults pkgresults = new CommandResults();

        for (PackageEntry pkg : this.config.getPackages())
        {
            String installedVersion = "";
            long firstInstallTime = 0;
            long lastUpdateTime = 0;
            // A package that is not installed (or any lookup error) leaves the version as "" and
            // both times at 0, so FirstInstallTime and LastUpdateTime are left out below.
            try
            {
                PackageInfo pinfo = pm.getPackageInfo(pkg.getName(), 0);
                installedVersion = Integer.toString(pinfo.versionCode);

                firstInstallTime = pinfo.firstInstallTime;
                lastUpdateTime = pinfo.lastUpdateTime;
            }
            catch (Exception e)
            {
            }

            CommandResults pktresults = new CommandResults();
            pktresults.add((Object) pkg.getName(), "PackageName");
            pktresults.add((Object) Integer.toString(pkg.getVersion()), "PackageVersion");
            pktresults.add((Object) Integer.toString(pkg.getRevision()), "PackageRevision");
            pktresults.add((Object) pkg.getLocation(), "PackageLocation");
            pktresults.add(Boolean.valueOf(pkg.isUpgradeOnly()), "IsOptional");
            pktresults.add((Object) installedVersion, "InstalledVersion");
            
            // Always present; with no downloads row getDownloadTime returns 0, which becomes the
            // epoch date.
            pktresults.add(new Date(getDownloadTime(pkg.getName())), "DownloadTime");

            if (firstInstallTime > 0) 
            {
                pktresults.add(new Date(firstInstallTime), "FirstInstallTime");
            }
            
            if (lastUpdateTime > 0) 
            {
                pktresults.add(new Date(lastUpdateTime), "LastUpdateTime");
            }

            // Empty string when the package has no downloads row.
            pktresults.add((Object) getDownloadResult(pkg.getName()), "DownloadResult");

            pkgresults.add(pktresults, "InstallerPackage");
        }

        CommandResults notifyresults = new CommandResults();

        for ( NotifyEntry notification : this.config.getNotifications()) 
        {
            // Notify entries report "0" for a missing install, unlike the "" used for configured
            // packages above.
            String installedVersion = "0";
            Boolean isInstalled = false;
            try
            {
                PackageInfo pinfo = pm.getPackageInfo(notification.getName(), 0);
                installedVersion = Integer.toString(pinfo.versionCode);
                isInstalled = true;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                Log.d(TAG , "Application not installed");
            }
            CommandResults notificationResults = new CommandResults();
            notificationResults.add((Object) notification.getName(), "PackageName");
            notificationResults.add(isInstalled , "PackageInstalled");
            notificationResults.add((Object) installedVersion, "InstalledVersion");
            notifyresults.add(notificationResults, "NotifyPackage");
        }
        
        CommandResults removalresults = new CommandResults();
        
        for ( RemovalEntry removal : this.config.getRemovals())
        {
            Boolean isInstalled = false;
            String removedTime = "0";
            String installedVersion = "0";
            // Stays 0 while the app is installed, because the stored removal time is read only on
            // the not-installed path.
            long timeremoved = 0;
            
            try
            {
                PackageInfo pinfo = pm.getPackageInfo(removal.getName(), 0);
                installedVersion = Integer.toString(pinfo.versionCode);
                isInstalled = true;
            } 
            catch (PackageManager.NameNotFoundException e) 
            {
                Log.d(TAG , "Application not installed");
                // Reads the time saved by saveRemoval when the package-removed broadcast arrived;
                // with no row, 0 leaves RemovedTime as "0".
                timeremoved = database.getRemovalTime(removal.getName());
                installedVersion = database.getRemovedVersion(removal.getName());
            }
            
            if(timeremoved > 0)
            {
                // The 'Z' is literal text in the pattern. The formatter is set to UTC to match it.
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Example: a stored time of 86400000 ms formats as "1970-01-02T00:00:00Z".
                removedTime = fmt.format(timeremoved);
            }
            
            CommandResults removalResults = new CommandResults();
            removalResults.add((Object) removal.getName(), "PackageName");
            removalResults.add(isInstalled , "PackageInstalled"); 
            removalResults.add((Object) installedVersion , "InstalledVersion"); 
            removalResults.add((Object) removedTime , "RemovedTime"); 
            removalresults.add(removalResults, "RemovalPackage");
            
        }
        
        CommandResults results = new CommandResults();
        results.add(pkgresults, "Packages");
        results.add(notifyresults, "Notifications");
        results.add(removalresults, "Removals");

        return results;
    }

    /**
     * Callback from the downloader. A callback from a downloader that is no longer current
     * (cancelled or replaced) is ignored. The body runs only while Utilities.unmanaging is false.
     */
    @Override
    public synchronized void onFinished(InstallerDownloader downloader)
    {
        if (!Utilities.unmanaging)
        {
            // Cancelled or replaced downloaders may still call back; only the current one is
            // processed.
            if(downloader != this.downloader)
                return;

            Exception error = null;

            // Cleared before processing so that updateNotification, called below, can start the
            // next download through startDownload.
            this.downloader = null;
            DownloadState state = downloader.getState();
            error = state.getError();

            // The tag is the PackageEntry that startDownload passed to downloader.start.
            PackageEntry pkg = (PackageEntry)state.getTag();
            

            if (error == null)
            {
                // Moves the archive from the downloads directory to the packages directory under
                // the same hashed name. findPackages scans only the packages directory.
                File src = new File(state.getLocation());
                // Same hashed name as the download file, so cleanStaleFiles keeps it while the
                // name and version stay configured.
                File name = getPackageFile (pkg.getName(), pkg.getVersion());

                if (!src.renameTo(name))
                {
                    error = new IOException("Cannot Rename File");
                }
                
                // Checks the moved archive's own package name and versionCode against the
                // configuration.
                String validation = validateDownload(name);
                if (validation != null)
                    error = new Exception(validation);
            }

            if (error == null)
                Utilities.logToHost(context, Log.INFO, TAG , "Download succeeded: " + pkg.getName());
            else
                Utilities.logToHost(context, Log.WARN, TAG , "Either Download or install failed: " + pkg.getName() + " - " + error.toString());

            // Note the two spaces after "Failure:", matching the string start() writes for
            // interrupted downloads.
            String downloadResult = (error != null) ? "Failure:  " + error.toString() : "Download success";
            Log.d(TAG, "onDownloadComplete()::Insert app download details in database");

            int isOptional = pkg.isUpgradeOnly() ? 1 : 0;

            // The row already exists from startDownload's "Starting download" insert, so only
            // download_result changes; the time passed here is not stored in that case.
            saveDownloadResult(pkg.getName(), pkg.getVersion(), pkg.getRevision(), pkg.getLocation(), isOptional, System.currentTimeMillis(), downloadResult);
            // Success rescans, which offers or silently installs the new archive and starts the
            // next download; failure only asks for a report, and the next attempt waits for
            // another trigger such as the DOWNLOAD alarm or a broadcast.
            if (error == null) 
                updateNotification(false);
			else
				Utilities.sendCollectorBroadcast(context);
        }
    }

    /**
     * Returns null when some configured entry has the archive's package name (case-insensitive)
     * and the same version; otherwise it returns a message. A null archive info gives the
     * package-name message. Example: archive com.a with versionCode 5 against a configured com.a
     * version 6 gives the version message.
     */
    private String validateDownload(File file)
    {
        PackageManager pm = this.context.getPackageManager();
        PackageInfo features = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0);

        boolean foundPackageMatch = false;
        boolean foundVersionMatch = false;
        for (PackageEntry pkg : this.config.getPackages())
        {
            if (features != null
                    && features.packageName.equalsIgnoreCase(pkg.getName()))
            {
                foundPackageMatch = true;

                if (file != null)
                {
                    if (features.versionCode == pkg.getVersion())
                        foundVersionMatch = true;
                }
            }
        }

        // The package-name check wins, so a wrong name never reports a version mismatch.
        if (!foundPackageMatch)
            return "Package name in Configuration does not match what was downloaded";
        if (!foundVersionMatch)
            return "Version in Configuration does not match what was downloaded";

        return null;
    }

    /**
     * The order matters: the scan may install and delete files first, the notification reflects
     * what remains, the broadcast carries that list, and only then is a new download considered.
     */
    private synchronized void updateNotification(boolean quiet)
    {
        
        ArrayList<PackageInfo> packages = findPackages();
        Log.d(TAG , "update():: Show/hide notification: Package Count=" + packages.size() + " quiet?" +quiet);
         
        // An empty list cancels the notification, so it is shown only while at least one archive
        // awaits a manual install.
        if (packages.size() > 0)
            showInstallerNotification(quiet);
        else
            cancelInstallerNotification();

        // The "packages" extra marks this as the engine's own broadcast, which EngineReceiver
        // ignores, so it does not loop.
        Intent intent = new Intent("com.wellelix.android.athena.plugin.installer.InstallerEngine.UPDATE");
        intent.putParcelableArrayListExtra("packages", packages);
        this.context.sendBroadcast(intent);

        Log.d(TAG , "update():: Kicking off the download process");
      
        startDownload();
    }


    /**
     * Posts the notify prompt when any notify entry is installed, then handles each installed
     * removal entry, either removing it directly or posting a prompt.
     */
    private synchronized void showRemovalNotifications(boolean quiet)
    { 
        Intent intent = null;

        if(!getNotifyPackages().isEmpty())
            showPackageNotification(false);

        // Only removal entries whose app is currently installed.
        ArrayList<String> removalnotify = getRemovalPackages();

        if(removalnotify.isEmpty())
            return;
        
        intent = new Intent(context, RemovalActivity.class);
        for(String removal : removalnotify)
        {   
            // Matches by exact name; the entry supplies the prompt message and its index in the
            // list.
            List<RemovalEntry> removals = config.getRemovals();
            for(RemovalEntry removalentry : removals)
            {
                if(removalentry.getName().equals(removal))
                {

                    EnterpriseDeviceManagerWrapper dpm = new EnterpriseDeviceManagerWrapper(this.context);

                    // Packages are removed directly when the device manager is available
                    if(dpm!= null && (dpm == null || dpm.checkAdminActive()))
                    {
                        // Hands the single name to showNotifiedPackages, which passes it to
                        // Utilities.removePackages with no prompt.
                        ArrayList<String> notifyPackage=new ArrayList<String>();
                        notifyPackage.add(removalentry.getName());
                        showNotifiedPackages(notifyPackage);
                    }
                    else
                    {
                        NotificationManager notify = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE); 
                        String mtitle = context.getString(AppResources.StringIds.app_name);

                        intent = new Intent(context, RemovalActivity.class);           	
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        intent.putExtra("packageName", removal);
                        intent.putExtra("promptMessage", removalentry.getPromptedMessage());	

                        // Uses the entry's index as request code; PendingIntents differing only in
                        // extras would otherwise be the same one, and FLAG_UPDATE_CURRENT would
                        // overwrite earlier entries' package names.
                        PendingIntent pintent = PendingIntent.getActivity(context, removals.indexOf(removalentry), intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        Notification noty = new Notification();
                        noty.flags = Notification.FLAG_AUTO_CANCEL; 

                        if (!quiet)
                            noty.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;

                        Notification.Builder builder = new Notification.Builder(context);
                        builder.setContentIntent(pintent);
                        builder.setTicker("App Removal Notification");
                        builder.setAutoCancel(true);
                        builder.setContentTitle(mtitle);
                        builder.setContentText("App Removal Notification");
                        builder.setSmallIcon(AppResources.DrawableIds.icon);
                        Notification notification = builder.build();

                        // Tag "removal" with the same index gives each entry its own notification,
                        // and reposting for an entry replaces it.
                        notify.notify("removal", removals.indexOf(removalentry) , notification);

                    }
                }
            }
        }
    }


    /**
     * Picks at most one package to fetch, records a status string for every configured package
     * along the way, and starts the downloader for the chosen one.
     */
    private synchronized void startDownload()
    {
        // Clears any pending alarm first; a new one is set only when a package is chosen, so at
        // most one DOWNLOAD alarm is pending.
        cancelAlarm("com.wellelix.android.athena.plugin.installer.InstallerEngine.DOWNLOAD");

        if (this.receiver == null)
            return;

        if (this.downloader != null)
            return;

        File directory = getDownloadsDir();
        // Also removes partial files left by downloads of names or versions no longer configured.
        cleanStaleFiles(directory);

        long callback = 0;

        long now = System.currentTimeMillis();

        long mintime = 0;

        PackageEntry pkg = null;

        PackageManager pm = this.context.getPackageManager();

        for (PackageEntry p : this.config.getPackages())
        {
            PackageInfo pinfo = null;
            
            int isOptional = p.isUpgradeOnly() ? 1 : 0;
            
            try
            {
                pinfo = pm.getPackageInfo(p.getName(), 0);

                // An installed versionCode above the configured one is left alone.
                if (pinfo.versionCode > p.getVersion())
                {                    
                    saveDownloadResult(p.getName(), p.getVersion(), p.getRevision(), p.getLocation(), isOptional, now, "Higher version installed on device");
                    continue;
                }
                else if (pinfo.versionCode == p.getVersion())
                {
                    // The stored revision, which the package-added handler sets to the config
                    // revision after an install; 0 when there is no row.
                    int installedPkgRevision = getInstalledRevision(p.getName());

                    Log.d(TAG , "download():: determining if package needs to be downloaded. " +
                            "packagename=" + p.getName() + " installedVer=" + pinfo.versionCode +  
                            " ConfigVer=" + p.getVersion() + " installedRev=" + 
                            installedPkgRevision + " configRev=" + p.getRevision());

                    // When the installed revision is below the configured one, neither branch
                    // matches and the same version is fetched again.
                    if (p.getRevision() == installedPkgRevision)
                    {
                        saveDownloadResult(p.getName(), p.getVersion(), p.getRevision(), p.getLocation(), isOptional, now, "Installed on device");
                        continue;
                    }
                    else if (p.getRevision() < installedPkgRevision)
                    {
                        String downloadResult = "Higher wrapped package revision installed on device. Installed revision: " + 
                                                installedPkgRevision;
                        saveDownloadResult(p.getName(), p.getVersion(), p.getRevision(), p.getLocation(), isOptional, now, downloadResult);
                        continue;
                    }
                }

            } 
            catch (PackageManager.NameNotFoundException e)
            {
                
                // Upgrade-only packages are fetched only when already installed; required packages
                // are recorded as failed and still go on to be downloaded.
                if (p.isUpgradeOnly())
                {
                    saveDownloadResult(p.getName(), p.getVersion(), p.getRevision(), p.getLocation(), isOptional, now, "Optional package not installed on device");
                    continue;
                }
                else
                {
                    // For a package with no prior row this inserts one with download_time now, so
                    // the delay below pushes its slot to now + delay.
                    saveDownloadResult(p.getName(), p.getVersion(), p.getRevision(), p.getLocation(),isOptional,now, "Failed to install package on device.");
                }
            }

            String downloadResult = getDownloadResult(p.getName());

            // "Download success" means the archive is waiting in the packages directory; "Starting
            // download" means a fetch is in progress or was interrupted (start() resets the
            // latter).
            if(downloadResult != null && (downloadResult.equals("Download success") || downloadResult.equals("Starting download")))
            {
                Log.d(TAG, "download():: Stopping agent from downloading the same app again. Install activity is in progress..");
                continue;
            }

            // An archive already waiting to be installed needs no second download.
            boolean exists = getPackageFile (p.getName(), p.getVersion()).exists();
            if (exists)
                continue;

            // Candidates are ranked by slot. Example: a row stored at 1000 with delay 60000 and a
            // nonempty result ranks at 61000, while a package with no row ranks at now; the
            // smallest slot wins, and the chosen one starts at once either way.
            long cbtime = getDownloadTime(p.getName());

            if (cbtime <= 0)
                cbtime = now;
            else if (downloadResult.length() > 0)
                cbtime += config.getOptions().getDownloadDelay();

            if (mintime == 0 || cbtime < mintime)
            {
                mintime = cbtime;
                pkg = p;
            }
        }

        if (pkg != null)
        {
            // The alarm re-runs startDownload after the delay; if the download is still running
            // then, that call returns at the downloader check and sets no further alarm.
            callback = now + this.config.getOptions().getDownloadDelay();
            scheduleAlarm("com.wellelix.android.athena.plugin.installer.InstallerEngine.DOWNLOAD", callback);

            Log.d(TAG, "download()::Insert app download details in database");
            
            int isOptional = pkg.isUpgradeOnly() ? 1 : 0;
            // Stores the currently recorded revision rather than the configured one; this only
            // matters when no row exists yet, since an existing row has just its result updated.
            saveDownloadResult(pkg.getName(), pkg.getVersion(), getInstalledRevision(pkg.getName()), pkg.getLocation(), isOptional, now, "Starting download");
            

            String url = pkg.getLocation();
            // Fetches into the downloads directory; onFinished moves the file into the packages
            // directory, which findPackages scans.
            String dest = getDownloadFile(pkg.getName(), pkg.getVersion()).getAbsolutePath();

            this.downloader = new InstallerDownloader(this.host, this);
            this.downloader.start(url, dest, pkg);

            Utilities.logToHost(context, Log.INFO, TAG , "Starting download: " + pkg.getName());
        }
    }
    
    /**
     * Upsert keyed by name. An existing row gets only its download_result changed, keeping the
     * version, revision, location and time from its first insert. Exceptions are logged and
     * swallowed, so a failed write never stops the caller.
     */
    private void saveDownloadResult(String appname, int appVersion, int appRevision, String location, int isOptional,long downloadTime, String downloadResult)
    {
        try 
        {
            Cursor cursor = database.queryWithArgs("SELECT * from downloads WHERE name = ?", new String[] { appname });
            boolean exists = cursor != null && cursor.getCount() > 0;
            if (cursor != null)
                cursor.close();

            if (exists)
                database.execute("UPDATE downloads SET download_result = ? WHERE name = ?", new Object[] { downloadResult, appname });    
            else
                database.execute("INSERT OR REPLACE INTO downloads (name, version, revision, location, is_optional, download_time, download_result) VALUES (?, ?, ?, ?, ?, ?, ?)", 
                            appname, appVersion, appRevision, location, isOptional, downloadTime, downloadResult);
        }
        catch(Exception e)
        {
            Log.d(TAG, "addOrUpdateResultInDB()::Exception while updating download_result in  downloads database: " + e.getMessage());
            e.printStackTrace();        
        }
    }
    
    /**
     * Same pattern for the removals table; an update changes is_installed and version but keeps
     * the first removal_time.
     */
    private void saveRemoval(String appname, int appversion, int isInstalled,long removalTime)
    {
        try 
        {
            Cursor cursor = database.queryWithArgs("SELECT * from removals WHERE name = ?", new String[] { appname });
            boolean exists = cursor != null && cursor.getCount() > 0;
            if (cursor != null)
                cursor.close();

            if (exists)
                database.execute("UPDATE removals SET is_installed = ?,version = ? WHERE name = ?", isInstalled,appversion,appname);
            else
                database.execute("INSERT OR REPLACE INTO removals (name, version, is_installed, removal_time) VALUES (?, ?, ?, ?)", 
                            appname, appversion, isInstalled,removalTime);
        }
        catch(Exception e)
        {
            Log.d(TAG, "addOrUpdateResultInDB()::Exception while updating download_result in  downloads database: " + e.getMessage());
            e.printStackTrace();        
        }
        
    }

    /**
     * Ongoing notification that cannot be swiped away and alerts only once; opens
     * InstallerActivity.
     */
    private synchronized void showInstallerNotification(boolean quiet)
    {
          NotificationManager nmgr = (NotificationManager)
            this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        String title = this.context.getString(
                AppResources.StringIds.app_name);
        String text = this.context.getString(
                AppResources.StringIds.installer_title);

        Intent action = new Intent(this.context, InstallerActivity.class);
        action.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent actionPI = PendingIntent.getActivity(this.context,
                0,
                action,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification n = new Notification();
        n.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONLY_ALERT_ONCE;

        if (!quiet)
            n.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;

        Notification.Builder b1 = null;
        b1 = new Notification.Builder(context);
        b1.setContentIntent(actionPI);
        b1.setTicker(text);
        b1.setContentTitle(title);
        b1.setContentText(text);
        b1.setSmallIcon(AppResources.DrawableIds.icon);
        Notification notification = b1.build();


        // Tag "installer" and id 1 must match cancelInstallerNotification.
        nmgr.notify("installer", 1, notification);					  
    }

    /**
     * Posts a dismissable prompt that opens NotificationActivity with the current notify list.
     */
    private synchronized void showPackageNotification(boolean quiet)
    {
        NotificationManager nmgr = (NotificationManager)
            this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        String title = this.context.getString(
                AppResources.StringIds.app_name);

        Intent action = new Intent(this.context, NotificationActivity.class);
        action.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Recomputed here, so the activity receives only notify entries whose apps are installed
        // at the moment of posting.
        ArrayList<String> list = getNotifyPackages();

        action.putStringArrayListExtra("notifyPackages", list);

        PendingIntent actionPI = PendingIntent.getActivity(this.context,
                0,
                action,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification n = new Notification();
        n.flags = Notification.FLAG_AUTO_CANCEL; 

        if (!quiet)
            n.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;

        Notification.Builder builder = new Notification.Builder( this.context );
        builder.setContentIntent(actionPI);
        builder.setTicker("App Notifications");
        builder.setAutoCancel(true);
        builder.setContentTitle(title);
        builder.setContentText("App Notifications");
        builder.setSmallIcon(AppResources.DrawableIds.icon);
        Notification notification = builder.build();

        // A different tag from the installer's, so the two notifications coexist even though both
        // use id 1.
        nmgr.notify("messenger" , 1 , notification);
    }

    private synchronized void cancelInstallerNotification()
    {
        NotificationManager nmgr = (NotificationManager)
                this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        nmgr.cancel("installer", 1);
    }

    /**
     * RTC alarm, so it does not wake the device; a later call with an equal PendingIntent replaces
     * the earlier alarm.
     */
    private synchronized void scheduleAlarm(String action, long triggerTime)
    {
        AlarmManager alarms = (AlarmManager)
            this.context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(action);
        PendingIntent pi = PendingIntent.getBroadcast(this.context,
                0,
                intent,
                0);
        alarms.set(AlarmManager.RTC, triggerTime, pi);
    }

    private synchronized void cancelAlarm(String action)
    {
        AlarmManager alarms = (AlarmManager)
            this.context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(action);
        // Built exactly as in scheduleAlarm (same action, request code 0, flags 0), so it matches
        // and cancels the alarm that call set.
        PendingIntent pi = PendingIntent.getBroadcast(this.context,
                0,
                intent,
                0);
        alarms.cancel(pi);
    }

    /**
     * Returns the archives that still need a manual install. On the way it deletes unreadable,
     * obsolete and invalid files and silently installs any it can when the admin is active.
     */
    private synchronized ArrayList<PackageInfo> findPackages()
    {
        ArrayList<PackageInfo> packages = new ArrayList<PackageInfo>();

        if (this.receiver == null)
            return packages;

        File directory = getPackagesDir();
        
        // After cleaning, only files named for a configured name and version remain.
        cleanStaleFiles(directory);
        
        File files[] = getPackagesDir().listFiles();

        if (files == null || files.length == 0)
            return packages;

        Log.d(TAG , "findPackages():: found " + files.length + " packages to install.");
        
        PackageManager pm = this.context.getPackageManager();

        EnterpriseDeviceManagerWrapper dpmAdapter = new EnterpriseDeviceManagerWrapper(context);

        // An inactive admin clears the wrapper, which switches off the silent-install step below.
        if(dpmAdapter != null && !dpmAdapter.checkAdminActive())
            dpmAdapter = null;


        for (int i = 0; i < files.length ; i++)
        {
            File  file = files[i];

            String path = file.getAbsolutePath();
            
            PackageInfo features = pm.getPackageArchiveInfo(path, 0);

            // Unreadable archives are deleted so they are not retried on every scan.
            if(features == null || features.applicationInfo == null)
            {
                Utilities.logToHost(context, Log.WARN, TAG , "Invalid package: " + file.getName());
                file.delete();
                continue;
            }
            
            // Case-insensitive match against the configuration; 0 when no entry matches.
            int configRevision = getConfigRevision(features.packageName);
            Log.d(TAG , "findPackages():: configPackageRevision=" + configRevision);

            try {
                
                PackageInfo pinfo = pm.getPackageInfo(features.packageName, 0);
                int installedPkgRevision = getInstalledRevision(features.packageName);

                Log.d(TAG , "findPackages():: installedPackageRevision=" + installedPkgRevision);

                // Example: installed and archive versionCode both 5 with a stored revision of 2: a
                // config revision of 2 deletes the file as done, while 3 keeps it for reinstall.
                if (pinfo.versionCode > features.versionCode ||
                    (pinfo.versionCode == features.versionCode && installedPkgRevision == configRevision))
                {                          
                    Utilities.logToHost(context, Log.INFO, TAG , "Package installed: " + features.packageName);
                    file.delete();
                    continue;
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {           
                Log.d(TAG , "Package not installed: " + features.packageName);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            String error = validateDownload(file);
            if (error != null)
            {
                Utilities.logToHost(context, Log.ERROR, TAG , error);
                file.delete();
                Utilities.sendCollectorBroadcast(context);
                continue;
            }

            if (dpmAdapter != null)
            {
                Utilities.logToHost(context, Log.INFO, TAG , "Attempting silent install: " + features.packageName);

                // On success the file is deleted; on failure it falls through and is offered for
                // manual install.
                if (dpmAdapter.getApplicationPolicy().installApplication(path))
                {
                    Utilities.logToHost(context, Log.INFO, TAG , "Silent install succeeded: " + features.packageName);
                    file.delete();
                    continue;
                }

                Utilities.logToHost(context, Log.WARN, TAG , "Silent install failed: " + features.packageName);
            }
            
            // Points the ApplicationInfo at the archive path, which is how receivers of the UPDATE
            // broadcast locate each file.
            features.applicationInfo.sourceDir = path;
            features.applicationInfo.publicSourceDir = path;
            packages.add(features);
        }

        return packages;
    }
    
    /**
     * One "name:message:uninstall" string per configured notify entry whose app is installed.
     */
    private synchronized ArrayList <String> getNotifyPackages()
    {
        ArrayList<String> packageinfo = new ArrayList<String>();

        PackageManager pm = this.context.getPackageManager();

        Log.d(TAG , "addNotificationPackages(): fetching list of installed packages.");

        List <NotifyEntry> renotify = this.config.getNotifications();

        for(NotifyEntry application : renotify)
        {
            if(Utilities.isPackageInstalled(context , application.getName()))
            {
                String string = application.getName() + ":" + application.getMessage() + ":"
                        + application.isUninstall();
                packageinfo.add(string);
            }
        }
        
        return packageinfo;
    }
    
    /**
     * Names of configured removal entries whose apps are currently installed, in configuration
     * order.
     */
    private synchronized ArrayList <String> getRemovalPackages()
    {
        ArrayList<String> packagename = new ArrayList<String>();

        PackageManager pm = this.context.getPackageManager();
        
        Log.d(TAG , "addermovalPackages(): fetching list of installed packages.");

        List<RemovalEntry> removalapplication = this.config.getRemovals();

        for(RemovalEntry app : removalapplication)
        {

            if (Utilities.isPackageInstalled(context , app.getName()))
            {
                packagename.add(app.getName());

            }
        }
 
        return packagename;
    }
    

    /**
     * Deletes downloads rows whose name and version no longer match a configured entry. A matching
     * row is kept when its location is unchanged or the entry's revision is above 0. Example: a
     * row for com.a version 3 at an old URL survives only if com.a version 3 is configured with a
     * revision of 1 or more.
     */
    private synchronized void removeStaleDownloads()
    {
        List<String> staleDownloads = new ArrayList<String>();

        Cursor cursor = this.database.query("SELECT name, version, location FROM downloads ORDER BY name");

        if (cursor != null)
        {
            try
            {
                while (cursor.moveToNext())
                {
                    String name = cursor.getString(0);
                    int version = cursor.getInt(1);
                    String url = cursor.getString(2);

                    for (PackageEntry entry : this.config.getPackages())
                    {
                        if (name.equals(entry.getName()) &&
                                version == entry.getVersion())
                        {
                            if (url.equals(entry.getLocation())
                                    || entry.getRevision() > 0)
                            {
                                // A null name marks the row as still valid; the break ends the
                                // search over entries.
                                name = null;
                                break;
                            }
                        }
                    }

                    if (name != null)
                        staleDownloads.add(name);
                }
            }
            finally
            {
                cursor.close();
            }
        }

        // Deletes only after the cursor is closed, so the table is not changed while being read.
        for (String staleDownload : staleDownloads)
            this.database.execute("DELETE FROM downloads WHERE name = ?", new Object[] { staleDownload });
    }

    /**
     * Keeps only regular files named md5(name+version)+".apk" for configured entries; everything
     * else, directories included, is deleted.
     */
    private synchronized void cleanStaleFiles(File directory)
    {
        File files[] = directory.listFiles();

        if (files == null || files.length == 0)
            return;

        Set<String> allowed = new LinkedHashSet<String>();

        for (PackageEntry pkg : this.config.getPackages())
        {
            String basename = computeFileName (pkg.getName(), pkg.getVersion());

            allowed.add(basename + ".apk");
        }

        for (File file : files)
        {
            if (!(file.isFile() && allowed.contains(file.getName())))
            	deleteRecursively(file);
        }
    }

    /**
     * Children go first because File.delete does not remove a non-empty directory.
     */
    private synchronized void deleteRecursively(File rec)
    {
        if (rec.isDirectory())
        {
            for (File f : rec.listFiles())
            {
                deleteRecursively(f);
            }
        }

        rec.delete();
    }

    private synchronized File getBaseDir()
    {
        File dir;
        
        // Below Android N the base is an "installer" folder in the app data dir; from N on it is
        // an "Android" folder under getFilesDir.
        if(android.os.Build.VERSION.SDK_INT  < android.os.Build.VERSION_CODES.N)
        {
            dir = new File(Utilities.getAppDataDir(this.context), "installer");
        }
        
        else 
        {
            dir = new File(this.context.getFilesDir(), "Android");
            
        }
        
        // mkdirs runs on each call, so callers can use the directory without checking that it
        // exists.
        dir.mkdirs();

        return dir;
    }

    private synchronized File getPackagesDir()
    {
        File dir = new File(getBaseDir(), "packages");
        dir.mkdirs();

        return dir;
    }

    private synchronized File getDownloadsDir()
    {
        File dir = new File(getBaseDir(), "downloads");
        dir.mkdirs();

        return dir;
    }

    private synchronized File getPackageFile(String packagename, int version)
    {
        String name = computeFileName(packagename, version);

        return new File(getPackagesDir(), name + ".apk");
    }

    private synchronized File getDownloadFile(String packagename, int version)
    {
        String name = computeFileName(packagename, version);

        return new File(getDownloadsDir(), name + ".apk");
    }

    /**
     * Hex MD5 of the UTF-8 name followed by the decimal version; for example "com.a" and 12 hash
     * the text "com.a12". Download and package files share this base name.
     */
    private synchronized String computeFileName(String packagename, int version)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(packagename.getBytes("UTF-8"));
            md.update(Integer.toString(version).getBytes("UTF-8"));

            return Utilities.toHex(md.digest());
        }
        catch (Exception e)
        {
            // MD5 and UTF-8 are standard on the platform; any failure is rethrown unchecked rather
            // than returned as a bad name.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The download_time stored when the row was first inserted, or 0 when there is no row.
     */
    private synchronized long getDownloadTime(String packageName)
    {
        long ts = 0;

        Cursor cursor = this.database.queryWithArgs("SELECT download_time FROM downloads WHERE name = ?", packageName);
        if (cursor != null)
        {
            try
            {
                if (cursor.moveToNext())
                    ts = cursor.getLong(0);
            }
            finally
            {
                cursor.close();
            }
        }

        return ts;
    }
    
    /**
     * First case-insensitive name match wins; 0 when the package is not configured.
     */
    private synchronized int getConfigRevision(String packageName)
    {
        for (PackageEntry pte : config.getPackages())
            if (packageName.equalsIgnoreCase(pte.getName()))
                return pte.getRevision();
        
        return 0;
    }
    
    /**
     * The revision saved in the package's downloads row, or 0 when there is none.
     */
    private synchronized int getInstalledRevision(String packageName)
    {
        int rev = 0;

        Cursor cursor = this.database.queryWithArgs("SELECT revision FROM downloads WHERE name = ?", packageName);

        if (cursor != null)
        {
            try
            {
                if (cursor.moveToNext())
                    rev = cursor.getInt(0);
            }
            finally
            {
                cursor.close();
            }
        }

        return rev;
    }
    
    /**
     * Updates only an existing row; with no downloads row nothing changes.
     */
    private synchronized void updatePackageRevision(String packageName, int revision)
    {
        try 
        {
            database.execute("UPDATE downloads SET revision = ? WHERE name = ?", revision, packageName);              
        }
        catch(Exception e)
        {
            Log.d(TAG, "updatePackageRevision()::Exception while updating package revision in  downloads database: " + e.getMessage());
            e.printStackTrace();        
        }
    }

    /**
     * Returns "" when no row exists; callers compare against fixed status strings.
     */
    private synchronized String getDownloadResult(String packageName)
    {
        String downloadResult = "";

        Cursor cursor = this.database.queryWithArgs("SELECT download_result FROM downloads WHERE name = ?", packageName);

        if (cursor != null)
        {
            try
            {
                if (cursor.moveToNext())
                    downloadResult = cursor.getString(0);
            }
            finally
            {
                cursor.close();
            }
        }

        return downloadResult;
    }
    
    /**
     * Public entry point that delegates the given names to Utilities.removePackages.
     */
    public synchronized void showNotifiedPackages(ArrayList<String> packagename)
    {
        Utilities.removePackages(context, packagename);
    }

    /**
     * One receiver registered under three filters, all delivered on a private handler thread, so
     * onReceive runs off the main thread; the engine's synchronized methods serialize it with
     * other callers.
     */
    private class EngineReceiver extends BroadcastReceiver
    {
        private HandlerThread handlerThread = null;

        public EngineReceiver()
        {
            this.handlerThread = new HandlerThread("Installer-Engine");
            this.handlerThread.start();
            Handler handler = new Handler(this.handlerThread.getLooper());

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.wellelix.android.athena.plugin.installer.InstallerEngine.UPDATE");
            filter.addAction("com.wellelix.android.athena.plugin.installer.InstallerEngine.DOWNLOAD");
            filter.addAction("com.wellelix.android.athena.plugin.policy.PolicyEngine.ACTION_UPDATE");

            // Engine and policy broadcasts are accepted only from senders holding the app's
            // ".permission.BROADCAST" permission.
            context.registerReceiver(this,
                                     filter,
                                     context.getPackageName() + ".permission.BROADCAST",
                                     handler);

            filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            // Package broadcasts carry "package:" data URIs, so the filter needs this scheme to
            // match them.
            filter.addDataScheme("package");

            context.registerReceiver(this, filter, null, handler);

            filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            // Media broadcasts carry "file:" URIs and need this scheme likewise.
            filter.addDataScheme("file");

            context.registerReceiver(this, filter, null, handler);
        }

        public void unregister()
        {
            try
            {
                // A single unregister removes all three registrations; errors such as double
                // unregistering are ignored.
                context.unregisterReceiver(this);
            }
            catch (Exception e)
            {
            }

            try
            {
                // Ends the handler thread so a later start can create a fresh one.
                this.handlerThread.getLooper().quit();
            }
            catch (Exception e)
            {
            }
        }

        @Override
        public void onReceive(Context receiverContext, Intent intent)
        {
            Log.d(TAG , "onReceive():: Action=" + intent.getAction());

            if (intent.getAction().equals("com.wellelix.android.athena.plugin.installer.InstallerEngine.UPDATE"))
            {            	
                // Broadcasts carrying a package list are sent by this engine itself
                if (!intent.hasExtra("packages"))
                {	
            		updateNotification(false);
                }
            }
            else if (intent.getAction().equals("com.wellelix.android.athena.plugin.installer.InstallerEngine.DOWNLOAD"))
            {
                startDownload();
            }
            else if (intent.getAction().equals("com.wellelix.android.athena.plugin.policy.PolicyEngine.ACTION_UPDATE"))
            {
                updateNotification(false);
            }
            else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED))
            {
                // The data URI looks like "package:com.a"; stripping the prefix leaves the plain
                // name.
                String name = intent.getData().toString();
                if (name != null)
                {
                    name = name.replace("package:", "").trim();
                    
                    for (PackageEntry p : config.getPackages())
                    {

                        // Rescans, then copies the configured revision into the row so later
                        // comparisons treat that revision as installed, then asks for a report.
                        if (p.getName().equals(name))
                        {
                            updateNotification(false);

                            int pkgRevision = getConfigRevision(name);
                            updatePackageRevision(name, pkgRevision);
			                
                            Utilities.sendCollectorBroadcast(context);
                        }
                    }
                }
            }
            else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED))
            {
               // Skipped while unmanaging, so removals during that process do not start new
               // downloads.
               if (!Utilities.unmanaging)
                    updateNotification(false);

                String name = intent.getData().toString();
                if (name != null)
                {
                    name = name.replace("package:", "").trim();

                    for (PackageEntry p : config.getPackages())
                    {
                        // Removing an upgrade-only package changes its reported state, so a report
                        // is requested.
                        if ((p.getName().equals(name)) &&  (p.isUpgradeOnly()))
                        {
                            Utilities.sendCollectorBroadcast(context);
                        }
                    }

                    for( RemovalEntry e : config.getRemovals())
                    {
                        if (e.getName().equals(name))
                        {
                            // Records the removal time read back by getReport.
                            saveRemoval(e.getName(), 0, 0, System.currentTimeMillis());
                            EnterpriseDeviceManagerWrapper dpm = new EnterpriseDeviceManagerWrapper(context);

                            // The automatic removal message is shown only when the device manager is available
                            if(dpm != null && (dpm == null || dpm.checkAdminActive()))
                            {
                                NotificationManager notify = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                                String mtitle = context.getString(AppResources.StringIds.app_name);

                                Intent intent1 = new Intent(context, RemovalActivity.class); 
                                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent1.putExtra("packageName", name);
                                intent1.putExtra("automaticMessage", e.getAutomaticMessage());

                                // Same index-based request code and tag as
                                // showRemovalNotifications, so this replaces that entry's prompt.
                                PendingIntent pintent = PendingIntent.getActivity(context, config.getRemovals().indexOf(e), intent1, PendingIntent.FLAG_UPDATE_CURRENT);

                                Notification noty = new Notification();
                                noty.flags = Notification.FLAG_AUTO_CANCEL; 

                                Notification.Builder builder = new Notification.Builder(context);
                                builder.setContentIntent(pintent);
                                builder.setTicker("App Removal Notification");
                                builder.setAutoCancel(true);
                                builder.setContentTitle(mtitle);
                                builder.setContentText("App Removal Notification");
                                builder.setSmallIcon(AppResources.DrawableIds.icon);
                                Notification notification = builder.build();

                                notify.notify("removal", config.getRemovals().indexOf(e) , notification);
                            }

                        }
                    }
                }
            }
            else if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED))
            {
                // Mount and unmount both trigger a full rescan and download check.
                updateNotification(false);
            }
            else if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED))
            {
                updateNotification(false);
            }
       }
    }      
}
