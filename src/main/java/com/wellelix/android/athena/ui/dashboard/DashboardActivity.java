/*
 * Hosts the two-page dashboard of home and security-action pages, starts HostService, and runs
 * first enrollment from stored referrer data. onCreate checks the enroll_version database
 * property; when it is empty, checkReferrer parses the referrer JSON and either opens the
 * device-admin confirmation or calls enrollFromReferrer. That starts an EnrollWorker behind a
 * cancellable progress dialog, and its result comes back through EnrollCallback and
 * EnrollResultRunnable to onEnrollmentResult. ScanStatusReceiver pushes host and malware-scan
 * broadcasts into the two fragments the pager adapter creates, and turns tabs and paging on or off
 * depending on whether scanning is enabled. The enrollment status string kept in AgentPrefs is the
 * shared signal: the receiver compares it with resource strings to tell enrolling from enrolled.
 */
package com.wellelix.android.athena.ui.dashboard;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ad;
import android.support.v4.app.at;
import android.support.v4.app.bk;
import android.support.v4.app.o;
import android.support.v4.app.v;
import android.support.v7.a.m;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wellelix.android.athena.AppResources;
import com.wellelix.android.athena.agent.AgentPrefs;
import com.wellelix.android.athena.agent.Utilities;
import com.wellelix.android.athena.host.EnrollWorker;
import com.wellelix.android.athena.host.HostDatabase;
import com.wellelix.android.athena.host.HostService;
import com.wellelix.android.athena.host.HostSettings;
import com.wellelix.android.athena.host.StubActivity;
import com.wellelix.android.athena.mdmadmin.AdminEnableConfirmationActivity;
import com.wellelix.android.athena.mdmadmin.DisableMonitor;
import com.wellelix.android.athena.plugin.policy.AdminReceiver;
import com.wellelix.android.athena.ui.a.HomeFragment;
import com.wellelix.android.athena.ui.about.AboutActivity;
import com.wellelix.android.athena.ui.activitylogs.LogActivity;
import com.wellelix.android.athena.ui.activitylogs.LogRecordFragment;
import com.wellelix.android.athena.ui.activitylogs.model.LogEntry;
import com.wellelix.android.athena.ui.security.SecurityActionFragment;
import com.wellelix.android.athena.ui.settings.SettingsActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardActivity extends m implements SecurityActionFragment.SecurityActionListener, LogRecordFragment.LogRecordInteractionListener {

    private static final String LOGTAG = "NORTHWIND MDM: DashboardActivity";

    v fragmentManager;
    LinearLayout fragmentContainer;
    TabLayout tabLayout;
    Toolbar toolbar;
    /**
     * Pager page restored from saved state under the key viewPagerItem, 0 by default; the receiver
     * reapplies it when it turns paging off.
     */
    int currentPage;

    private CustomViewPager viewPager;
    private DashboardPagerAdapter pagerAdapter;
    private HomeFragment homeFragment;
    private SecurityActionFragment settingsFragment;
    private LinearLayout permissionStatusBox;
    private TextView permissionStatusText;
    private ScanStatusReceiver scanReceiver;
    /**
     * Copy of the latest ACTION_UPDATE extras, read for the host_active and push_enabled flags.
     */
    private Bundle scanExtras;
    /**
     * Set true when enroll_version exists in HostDatabase or when an ACTION_UPDATE finds the
     * success status string; both this and scan-enabled are needed to show the second page.
     */
    private boolean enrolled = false;
    /**
     * The worker whose result is still wanted; cancelEnrollment clears it, and onEnrollmentResult
     * drops results from any other worker.
     */
    private EnrollWorker enrollment = null;
    /**
     * Non-null only between startEnrollment and the next cancelEnrollment.
     */
    private ProgressDialog busyDialog = null;
    /**
     * Settings handed to EnrollWorker; onEnrollmentResult replaces it with the settings the worker
     * returns.
     */
    private HostSettings enrollConfig = null;
    private Handler handler = null;
    /**
     * Created only on Android M and later, where checkPermissions asks it for the package's
     * dangerous permissions.
     */
    private AdminReceiver adminReceiver;
    private ImageView permissionStatusIcon;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Without StubActivity.started the activity closes before any setup, leaving handler and
        // scanReceiver null; the null checks in onDestroy cover this path.
        if (!StubActivity.started) {
            finish();
            return;
        }

        setContentView(AppResources.LayoutIds.activity_dashboard);
        // Default status, overwritten by the enrollment check at the end of onCreate.
        AgentPrefs.setEnrollmentStatus(this, getString(AppResources.StringIds.enroll_status));

        enrollConfig = new HostSettings();
        handler = new Handler();
        toolbar = (Toolbar) findViewById(AppResources.ViewIds.toolbar);
        a(toolbar);
        g().a(true);

        pagerAdapter = new DashboardPagerAdapter(f());

        // set up the ViewPager with the sections adapter
        viewPager = (CustomViewPager) findViewById(AppResources.ViewIds.container);
        // A limit of 2 keeps both pages alive, so the adapter creates homeFragment and
        // settingsFragment, which ScanStatusReceiver waits for.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);

        // set up the tab layout with the ViewPager - tabs are added by the TabLayout
        tabLayout = (TabLayout) findViewById(AppResources.ViewIds.tabs);
        tabLayout.setupWithViewPager(viewPager);

        fragmentManager = f();
        fragmentContainer = (LinearLayout) findViewById(AppResources.ViewIds.fragmentContainer);

        viewPager.setCurrentItem(currentPage);

        permissionStatusBox = (LinearLayout) findViewById(AppResources.ViewIds.layout_status_permission_box);
        permissionStatusIcon = (ImageView) findViewById(AppResources.ViewIds.image_status_permission_icon);
        permissionStatusText = (TextView) findViewById(AppResources.ViewIds.text_status_permission_text);
        // Constructing the receiver also registers it and asks the host for an immediate status
        // broadcast.
        scanReceiver = new ScanStatusReceiver();

        startService(new Intent(DashboardActivity.this, HostService.class));

        // Runtime permissions exist only from M on; adminReceiver must exist before
        // checkPermissions uses it.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (adminReceiver == null) {
                adminReceiver = new AdminReceiver();
            }
            checkPermissions();
        }

        // An empty enroll_version property means the device has not enrolled yet, so referrer data
        // decides the next step.
        if (HostDatabase.getInstance(this).getProperty("enroll_version").length() == 0) {
            com.wellelix.android.athena.agent.Utilities.logToHost(DashboardActivity.this, Log.DEBUG,
                    LOGTAG, "enroll_version not found in the database, starting enrollment");
            checkReferrer();
        } else {
            Log.d(LOGTAG, "enroll_version was found in the database.");
            // Already enrolled, so referrer processing is skipped and the status is set to
            // success.
            enrolled = true;
            AgentPrefs.setEnrollmentStatus(this, getString(AppResources.StringIds.enroll_status_success));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (scanReceiver == null)
            scanReceiver = new ScanStatusReceiver();

        // These fragments stay null until the pager adapter builds them.
        if (homeFragment != null) {
            homeFragment.loadEnrollmentState();
            homeFragment.refreshStatus();
        }
        if (settingsFragment != null) {
            settingsFragment.refreshStatus();
        }
    }

    private void checkReferrer() {

        // Referrer enrollment runs only while not enrolled and only when referrer data was stored.
        if (!enrolled && !(AgentPrefs.getReferrerDataContent(getApplicationContext()) == null)) {
            Log.d(LOGTAG, "Referrer check: referrer data found");
            AgentPrefs.setEnrollmentStatus(this, getString(AppResources.StringIds.enroll_busy_message));
            // read the application preferences and attempt enrollment if
            // necessary.
            String referrerData = AgentPrefs.getReferrerDataContent(getApplicationContext());
            String referrerSource = AgentPrefs.getReferrerSource(getApplicationContext());
            Log.d(LOGTAG, "Referrer data retrieved");

            try {
                JSONObject referrerDataJson = new JSONObject(referrerData);
                // utm_source comes from the separately stored referrer source and is merged into
                // the same JSON.
                referrerDataJson.put("utm_source", referrerSource);
                // default to true when the flag is missing
                String requiredAdminString = referrerDataJson.optString("require_device_admin");
                // For example "false" gives false, "TRUE" gives true, and any other text such as
                // "yes" gives false, because Boolean.parseBoolean accepts only "true" in any
                // letter case.
                boolean requiredAdmin = requiredAdminString == null || requiredAdminString.isEmpty() ? true : Boolean.parseBoolean(requiredAdminString);
                AgentPrefs.setAdminFlagRefdata(this, requiredAdmin);

                // When admin is required but inactive, enrollFromReferrer is not called on this
                // pass; the confirmation screen opens and the status records the warning instead.
                if (!Utilities.isAdminActive(getApplicationContext()) && requiredAdmin) {
                    // Request device management
                    requestDeviceAdmin();
                    AgentPrefs.setEnrollmentStatus(this, getString(AppResources.StringIds.device_admin_warning));
                } else {
                    enrollFromReferrer(referrerDataJson);
                }
            } catch (JSONException e) {
                Log.d(LOGTAG, "JSON is invalid. Please check the json passed as Campaign Content (utm_content)");
                e.printStackTrace();
            }

        } else if (enrolled) {
            Log.d(LOGTAG, "Referrer check: device IS enrolled");

            // There is no referrer data, but we are enrolled. We just set the
            // status according to this fact.
            AgentPrefs.setEnrollmentStatus(this, getString(AppResources.StringIds.enroll_status_success));
        } else {
            Log.d(LOGTAG, "Referrer check: referrer data NOT found");
            // There is no referrer data, and we are not enrolled. Since
            // enrollment status is "undefined" at this time, we will set the
            // status to something more friendly so users can know what is
            // happening.
            AgentPrefs.setEnrollmentStatus(this, getString(AppResources.StringIds.enroll_referrer_not_found));
        }
    }

    /**
     * optString and optBoolean give empty text or false for missing keys instead of throwing; the
     * challenge is stored in AgentPrefs before the worker starts.
     */
    private void enrollFromReferrer(JSONObject referrerData) {
        // make sure to cancel any previously running tasks
        cancelEnrollment();

        // start configuration from the referral data
        String path = referrerData.optString("enrollment_url");
        String challenge = referrerData.optString("challenge");
        AgentPrefs.setChallenge(getApplicationContext(), challenge);
        startEnrollment(path, referrerData.optBoolean("require_ssl"),
                referrerData.optBoolean("accept_ssl_certs"));
    }

    /**
     * Fills enrollConfig and shows the progress dialog before creating the worker, so the dialog
     * is already up when any result arrives.
     */
    private void startEnrollment(
            String path, boolean ssl, boolean readOnly) {

        enrollConfig.setPath(path);
        enrollConfig.setEnabled(ssl);
        enrollConfig.setReadOnly(readOnly);

        // display busy message box until cancelled or task is complete
        busyDialog = new ProgressDialog(this);
        busyDialog.setTitle(getString(AppResources.StringIds.enroll_busy_title));
        busyDialog.setMessage(getString(AppResources.StringIds.enroll_busy_message));
        // The back key cancels the dialog, which dismisses it and so cancels enrollment through
        // DismissListener; touches outside the dialog are ignored.
        busyDialog.setCancelable(true);
        busyDialog.setIndeterminate(true);
        busyDialog.setCanceledOnTouchOutside(false);
        busyDialog.setOnDismissListener(new DismissListener(this));
        // The positive button carries the cancel label and stops enrollment through
        // CancelClickListener.
        busyDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(AppResources.StringIds.button_cancel), new CancelClickListener(this));
        busyDialog.show();

        // start the enrollment and wait for results
        enrollment = EnrollWorker.create(this, enrollConfig, new EnrollCallback(this));
    }

    /**
     * Runs on the UI thread with a finished worker's settings. A null name marks success, a
     * non-empty name is a server message shown to the user and stored as the status, and an empty
     * name changes no status.
     */
    void onEnrollmentResult(EnrollWorker enrollment,
                            HostSettings enrollData) {

        // make sure this is the current enrollment
        if (enrollment != this.enrollment) {
            return;
        }

        // stop the enrollment thread & dismiss busy dialog
        cancelEnrollment();

        // save the configuration to use in callback
        this.enrollConfig = enrollData;

        // check if there is a reason to show a status or error
        String message = enrollConfig.getName();
        if (message == null) {
            // Success clears the cleanup flag and the enrolled-from-Ada, customer name and
            // string-set preferences, then reports RESULT_OK.
            DisableMonitor.setCleanupPending(this, false);
            AgentPrefs.setEnrolledFromAda(this, false);
            AgentPrefs.setCustomerName(this, null);
            AgentPrefs.setStringSet(this, null);
            setResult(RESULT_OK);
            AgentPrefs.setEnrollmentStatus(this, getString(AppResources.StringIds.enroll_status_success));
        } else {
            if (message.length() > 0) {
                // show the response from the server
                showAlert(message);
                AgentPrefs.setEnrollmentStatus(this, message);
            }
        }

        // Both fragments must exist; before the pager builds them, onResume and the receiver
        // refresh the pages later.
        if (homeFragment != null && settingsFragment != null) {
            homeFragment.loadEnrollmentState();
            settingsFragment.refreshStatus();
        }
    }

    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(AppResources.StringIds.alert_title);
        builder.setMessage(message);
        builder.setPositiveButton(AppResources.StringIds.button_ok, null);
        builder.create().show();
    }

    /**
     * Can be called repeatedly: the worker is nulled before the dialog is dismissed, so the second
     * call that DismissListener makes when the dialog closes does not cancel the worker again.
     */
    final void cancelEnrollment() {
        // kill the enrollment process if it is running
        if (enrollment != null) {
            enrollment.cancel();
            enrollment = null;
        }

        // dismiss the busy dialog box
        if (busyDialog != null) {
            busyDialog.dismiss();
            busyDialog = null;
        }
    }

    private void requestDeviceAdmin() {
        // Opens the admin confirmation screen in a new task that stays out of the recent-apps
        // list.
        Intent i = new Intent(DashboardActivity.this, AdminEnableConfirmationActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(i);
    }

    /**
     * Collects dangerous permissions not yet granted, skipping any that contain
     * READ_EXTERNAL_STORAGE, and requests them in one batch; nothing is requested when the list is
     * empty. Each permission that is not queued hides the warning box.
     */
    private void checkPermissions() {
        List<String> permissionsToRequest = new ArrayList<>();
        List<String> permissions = new ArrayList<>();
        String packageName = getPackageName();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PackageManager pm = getPackageManager();
            permissions = adminReceiver.getDangerousPermissions(pm, packageName);
            for (String permission : permissions ) {
                // READ_EXTERNAL_STORAGE is never requested from here
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
                        && !permission.contains("READ_EXTERNAL_STORAGE")) {
                    permissionsToRequest.add(permission);
                } else {
                    permissionStatusBox.setVisibility(View.GONE);
                }
            }
            if (permissionsToRequest.size() > 0) {
                String[] array = permissionsToRequest.toArray(new String[permissionsToRequest.size()]);
                // Request code 19 must match the check in onRequestPermissionsResult.
                requestPermissions(array, 19);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        try {
            if (requestCode == 19) {
                for (final int result : grantResults) {
                    if (result == PackageManager.PERMISSION_DENIED) {
                        permissionStatusBox.setVisibility(View.VISIBLE);
                        permissionStatusIcon.setImageResource(AppResources.DrawableIds.ic_notify_warning);
                        permissionStatusText.setText(getString(AppResources.StringIds.missing_permissions_warning));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOGTAG, "Exception occurred in onRequestPermissionResult " + e.getMessage() + e.getLocalizedMessage());
        }
    }

    @Override
    public void onDestroy() {
        // Enrollment is cancelled and the receiver unregistered, so neither calls back into the
        // destroyed activity.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        cancelEnrollment();
        if (scanReceiver != null) {
            scanReceiver.unregister();
            scanReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The key must match the one read in onRestoreInstanceState.
        savedInstanceState.putInt("viewPagerItem", viewPager.getCurrentItem());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A missing key gives page 0.
        currentPage = savedInstanceState.getInt("viewPagerItem", 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(AppResources.MenuIds.menu_dashboard, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // Handled items return true; any other item goes to the superclass.
        if (itemId == AppResources.ViewIds.action_settings) {
            openSettings();
        } else if (itemId == AppResources.ViewIds.action_activity_log) {
            openActivityLog();
        } else if (itemId == AppResources.ViewIds.action_about) {
            openAbout();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    void openSettings() {
        Intent settingsIntent = new Intent(this, SettingsActivity.class);
        startActivity(settingsIntent);
    }

    void openActivityLog() {
        Intent logIntent = new Intent(this, LogActivity.class);
        startActivity(logIntent);
    }

    void openAbout() {
        Intent aboutIntent = new Intent(this, AboutActivity.class);
        startActivity(aboutIntent);
    }

    @Override
    public void onLogRecordSelected(LogEntry entry) {

    }

    /**
     * Builds the two dashboard pages and their tab titles. a creates the page for a position and
     * stores it in homeFragment or settingsFragment, which is how onResume, onEnrollmentResult and
     * ScanStatusReceiver reach the fragments. b reports 2 pages, matching the two cases in a and
     * c.
     */
    public class DashboardPagerAdapter extends ad {

        public DashboardPagerAdapter(v fm) {
            super(fm);
        }

        @Override
        public o a(int position) {
            o fragment;
            switch (position) {
                case 0:
                    Bundle bundle = new Bundle();
                    // Each call creates a new fragment and overwrites the stored reference.
                    homeFragment = HomeFragment.newInstance(bundle);
                    fragment = homeFragment;
                    break;
                case 1:
                    settingsFragment = SecurityActionFragment.newInstance();
                    fragment = settingsFragment;
                    break;
                // Positions above 1 lie outside the count from b; the toast flags it and null is
                // returned.
                default:
                    Toast.makeText(DashboardActivity.this, "ERROR", Toast.LENGTH_SHORT).show();
                    fragment = null;
            }
            return fragment;
        }

        @Override
        public int b() {
            return 2;
        }

        @Override
        public CharSequence c(int position) {
            // Positions other than 0 and 1 get a null title.
            String title = null;
            switch (position) {
                case 0:
                    title = getString(AppResources.StringIds.tab_title_home);
                    break;
                case 1:
                    title = getString(AppResources.StringIds.tab_title_settings);
                    break;
            }
            return title;
        }
    }

    /**
     * Registers itself in its constructor and listens for the activity's lifetime; unregister must
     * be called exactly once, which onDestroy does.
     */
    private class ScanStatusReceiver extends BroadcastReceiver {
        public ScanStatusReceiver() {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.wellelix.android.athena.plugin.malwarescan.MalwareScanEngine.SCANCOMPLETE");
            filter.addAction("com.wellelix.android.athena.plugin.malwarescan.MalwareScanEngine.SCAN");
            filter.addAction("com.wellelix.android.athena.plugin.malwarescan.MalwareScanEngine.SCANPROGRESS");
            filter.addAction("com.wellelix.android.athena.plugin.malwarescan.MalwareScanEngine.STOPSCAN");
            filter.addAction("com.wellelix.android.athena.plugin.malwarescan.MalwareScanEngine.SCANCONDITIONSNOTMET");
            filter.addAction("com.wellelix.android.athena.ui.malwareitems.MalwareActivity.BroadcastReceiver");
            filter.addAction("com.wellelix.android.athena.host.HostEngine.ACTION_UPDATE");

            // Only senders holding the package's .permission.BROADCAST permission can reach this
            // receiver.
            registerReceiver(ScanStatusReceiver.this, filter,
                    getPackageName() + ".permission.BROADCAST", null);

            // ask for immediate update broadcast for status
            sendBroadcast(new Intent("com.wellelix.android.athena.host.HostEngine.ACTION_QUERY"));
        }

        public void unregister() {
            unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // the pager builds the pages; until then there is nothing to show the state on
            if (homeFragment == null || settingsFragment == null)
                return;
            switch (intent.getAction()) {

                case "com.wellelix.android.athena.host.HostEngine.ACTION_UPDATE":
                    // A status matching the success string marks the device enrolled.
                    if (AgentPrefs.getEnrollmentStatus(getApplicationContext()).equals(getString(AppResources.StringIds.enroll_status_success))) {
                        enrolled = true;
                    }
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        // Missing flags read as false and select the inactive status strings.
                        scanExtras = new Bundle(intent.getExtras());

                        if (scanExtras.getBoolean("host_active")) {
                            AgentPrefs.setHostServiceStatus(context, getString(AppResources.StringIds.status_host_active));
                        } else {
                            AgentPrefs.setHostServiceStatus(context, getString(AppResources.StringIds.status_host_inactive));
                        }
                        if (scanExtras.getBoolean("push_enabled")) {
                            AgentPrefs.setGcmMessagingStatus(context, getString(AppResources.StringIds.status_push_active));
                        } else {
                            AgentPrefs.setGcmMessagingStatus(context, getString(AppResources.StringIds.status_push_inactive));
                        }
                    }
                    // While the status still equals the busy message, the home page shows
                    // ENROLLING.
                    if (AgentPrefs.getEnrollmentStatus(context).equals(context.getString(AppResources.StringIds.enroll_busy_message))) {
                        homeFragment.state = HomeFragment.ScanState.ENROLLING;
                    }
                    // Scanning must be enabled and the device enrolled to show the second page;
                    // otherwise the tabs are hidden and swiping is disabled, so only the current
                    // page stays reachable.
                    if (AgentPrefs.getScanEnabled(getApplicationContext()) && enrolled) {
                        Log.d(LOGTAG, "Antimalware scanning enabled");
                        tabLayout.setVisibility(View.VISIBLE);
                        viewPager.setOffscreenPageLimit(2);
                        viewPager.setPagingEnabled(true);
                        settingsFragment.refreshStatus();
                    } else {
                        Log.d(LOGTAG, "Antimalware scanning disabled");
                        // while enrolling the home page keeps showing that
                        if (!AgentPrefs.getEnrollmentStatus(context).equals(context.getString(AppResources.StringIds.enroll_busy_message)))
                            homeFragment.state = HomeFragment.ScanState.ENROLLED_SCAN_DISABLED;
                        viewPager.setCurrentItem(currentPage);
                        tabLayout.setVisibility(View.GONE);
                        viewPager.setOffscreenPageLimit(1);
                        viewPager.setPagingEnabled(false);
                    }

                    break;
                case "com.wellelix.android.athena.plugin.malwarescan.MalwareScanEngine.SCAN":
                    homeFragment.scanPercentage = 0;
                    homeFragment.state = HomeFragment.ScanState.SCANNING;
                    settingsFragment.updateScanningState();
                    break;
                case "com.wellelix.android.athena.plugin.malwarescan.MalwareScanEngine.SCANPROGRESS":
                    // A missing progress_percent reads as 0.
                    int progress = intent.getIntExtra("progress_percent", 0);
                    homeFragment.scanPercentage = progress;
                    homeFragment.state = HomeFragment.ScanState.SCANNING_PROGRESS_UPDATE;
                    break;
                case "com.wellelix.android.athena.plugin.malwarescan.MalwareScanEngine.SCANCOMPLETE":
                    // set state to proper state of covered or at risk
                    homeFragment.loadEnrollmentState();
                    settingsFragment.showIdleState();
                    settingsFragment.refreshStatus();

                    // A notification is posted only when the user enabled scan notifications.
                    if (AgentPrefs.getScanNotifications(context)) {

                        Notification agentNotification;
                        at.d agentBuilder = new at.d(context);
                        bk stackBuilder = bk.a(context);

                        // The AT_RISK check reads the state loaded above: AT_RISK picks the
                        // malware-found text and LogActivity for stackBuilder, and any other state
                        // picks the protected text and DashboardActivity.
                        if (homeFragment.state == HomeFragment.ScanState.AT_RISK) {
                            agentBuilder.c(context.getString(AppResources.StringIds.device_at_risk));
                            agentBuilder.b(context.getString(AppResources.StringIds.malware_found));
                            stackBuilder.a(LogActivity.class);
                        } else {
                            agentBuilder.c(context.getString(AppResources.StringIds.device_protected));
                            agentBuilder.b(context.getString(AppResources.StringIds.no_malware_detected));
                            stackBuilder.a(DashboardActivity.class);
                        }

                        Intent resultIntent = new Intent(context, DashboardActivity.class);
                        stackBuilder.a(resultIntent);

                        // FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent and
                        // replaces its extras.
                        PendingIntent pI = stackBuilder.a(0,
                                PendingIntent.FLAG_UPDATE_CURRENT);

                        agentBuilder.a(pI);
                        agentBuilder.a(context.getString(AppResources.StringIds.app_name)
                                + context.getString(AppResources.StringIds.scan_finished));
                        agentBuilder.a(AppResources.DrawableIds.icon);
                        NotificationManager notificationManager = (NotificationManager) context
                                .getSystemService(NOTIFICATION_SERVICE);
                        agentNotification = agentBuilder.a();
                        // The fixed id 101 makes each scan-complete notification replace the
                        // previous one.
                        notificationManager.notify(101, agentNotification);
                    }
                    break;
                case "com.wellelix.android.athena.plugin.malwarescan.MalwareScanEngine.SCANCONDITIONSNOTMET":

                    String statusReason = intent.getStringExtra("scan_conditions");
                    // The toast shows the scan_conditions text supplied by the sender.
                    Toast.makeText(context, statusReason, Toast.LENGTH_LONG).show();

                    homeFragment.loadEnrollmentState();
                    settingsFragment.showIdleState();
                    break;
                case "com.wellelix.android.athena.plugin.malwarescan.MalwareScanEngine.STOPSCAN":
                    homeFragment.loadEnrollmentState();
                    break;
                case "com.wellelix.android.athena.ui.malwareitems.MalwareActivity.BroadcastReceiver":
                    // This broadcast records the scan result as clean before the state is
                    // reloaded.
                    AgentPrefs.setScanResult(context, "clean");
                    homeFragment.loadEnrollmentState();
                    settingsFragment.refreshStatus();
                    break;
            }

            // Runs for every action, unknown ones included, after the state above has been
            // changed.
            homeFragment.refreshStatus();
        }
    }

}
