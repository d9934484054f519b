/*
 * Drives the agent's status screen: on creation it builds a two-tab layout (about and log), starts
 * HostService, and starts referrer-based enrollment when the database holds no enroll_version. A
 * nested BroadcastReceiver listens for host, logger, connectivity, close and scan-complete
 * broadcasts, copies the host's extras into statusFlags, and feeds log events to a capped list
 * adapter. refreshStatus reads statusFlags, the host database and AgentPrefs to repaint every
 * label and to keep the plugin actions submenu in step with the host's plugin ids. Enrollment runs
 * through EnrollWorker under a cancellable progress dialog, and only the result of the current
 * worker is applied. Menu items post delayed runnables on the shared Handler, which onDestroy
 * clears.
 */
package com.wellelix.android.athena.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.wellelix.android.athena.AppResources;
import com.wellelix.android.athena.mdmadmin.AdminEnableConfirmationActivity;
import com.wellelix.android.athena.mdmadmin.DisableMonitor;
import com.wellelix.android.athena.plugin.policy.AdminReceiver;
import com.wellelix.android.athena.agent.AgentPrefs;
import com.wellelix.android.athena.agent.ItemProvider.Item;
import com.wellelix.android.athena.agent.Utilities;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything here runs on the main thread: lifecycle callbacks, menu callbacks and the receiver's
 * onReceive, since the receiver is registered without a scheduler Handler.
 */
public class StatusActivity extends Activity {
    /**
     * Static, so every instance of this activity shares one enrollment label text; onCreate resets
     * it, and checkEnrollment and onEnrollResult overwrite it.
     */
    private static String enrollStatus = "";


    /**
     * Latest copy of the extras from the host engine's update broadcast. Bundle.getBoolean returns
     * false for absent keys, so before the first update the host shows as inactive and the push
     * and tunnel boxes stay hidden.
     */
    private Bundle statusFlags = null;

    /**
     * Created lazily, only when the first full event list arrives from the logger.
     */
    private LogAdapter logAdapter = null;
    private ListView logList = null;

    private Handler handler = null;

    private StatusReceiver statusReceiver = null;

    /**
     * Manifest URL as last seen. A change from empty to non-empty during an engine update sends
     * the user to MainActivity.
     */
    private String manifestUrl = null;

    private Menu optionsMenu = null;

    private TextView enrollStateText = null;
    private TextView scanEnabledText = null;
    private TextView scanStateText = null;
    private TextView scanDateText = null;
    private TextView scanResultText = null;
    private HostSettings enrollParams = null;
    /**
     * The worker whose result is still wanted. It is nulled on cancel, so a late result from an
     * older worker fails the identity check in onEnrollResult.
     */
    private EnrollWorker enrollTask = null;
    private ProgressDialog busyDialog = null;
    /**
     * Set only in onCreate, when the database already holds an enroll_version.
     */
    private boolean enrolled = false;
    /**
     * Used only to list the package's dangerous permissions in requestMissingPermissions.
     */
    AdminReceiver adminReceiver = new AdminReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When StubActivity has not run, the activity closes at once and no view, receiver or
        // handler is set up; onDestroy's null checks allow for that.
        if (StubActivity.started == false) {
            finish();

        } else {

            // The returned instance is not kept; the call is made only for its effect.
            HostLogger.getInstance(this);

            String activityTitle = getString(AppResources.StringIds.activity_title,
                    getString(AppResources.StringIds.app_name),
                    getString(AppResources.StringIds.txt_status));
            setTitle(activityTitle);
            setContentView(AppResources.LayoutIds.status);

            TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
            tabHost.setup();

            TabSpec aboutSpec = tabHost.newTabSpec("about");
            aboutSpec.setContent(AppResources.ViewIds.status_about);
            aboutSpec.setIndicator(
                    getString(AppResources.StringIds.status_about),
                    getResources().getDrawable(AppResources.DrawableIds.tab_about));
            tabHost.addTab(aboutSpec);

            TabSpec logSpec = tabHost.newTabSpec("log");
            logSpec.setContent(AppResources.ViewIds.status_log);
            logSpec.setIndicator(
                    getString(AppResources.StringIds.status_log),
                    getResources().getDrawable(AppResources.DrawableIds.tab_log));
            tabHost.addTab(logSpec);

            statusFlags = new Bundle();

            // Transcript mode with stack-from-bottom pins the log view to its last row as entries
            // are appended.
            logList = (ListView) findViewById(AppResources.ViewIds.status_log);
            logList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            logList.setStackFromBottom(true);
            logList.setOnScrollListener(new LogScrollListener(this));

            enrollStateText = (TextView) findViewById(AppResources.ViewIds.status_enroll_state);
            // Default label, replaced further down when enrollment is found or attempted.
            enrollStatus = getString(AppResources.StringIds.enroll_status);
            scanEnabledText = (TextView) findViewById(AppResources.ViewIds.status_scan_enabled_label);
            scanStateText = (TextView) findViewById(AppResources.ViewIds.status_scan_state_label);
            scanDateText = (TextView) findViewById(AppResources.ViewIds.status_scan_date_label);
           scanResultText = (TextView) findViewById(AppResources.ViewIds.status_scan_result_label);

            enrollParams = new HostSettings();
            handler = new Handler();
            statusReceiver = new StatusReceiver();
            // Registering here also sends the query broadcasts, so the first host state and log
            // list can arrive soon after the activity opens.
            statusReceiver.registerReceivers();

            // Kept as the baseline for the empty to non-empty comparison in the receiver. length()
            // is later called on this value, so the code relies on getProperty never returning
            // null.
            manifestUrl = HostDatabase.getInstance(this).getProperty("library_manifest_url");

            Intent serviceIntent = new Intent(this, HostService.class);
            startService(serviceIntent);

            String enroll_version = HostDatabase.getInstance(this).getProperty("enroll_version");
            // An empty enroll_version means no enrollment has completed, so the admin and referrer
            // check runs. Otherwise the success label is used directly.
            if (enroll_version.length() == 0) {
                Utilities.logToHost(this, Log.DEBUG, "EXAMPLECO MDM: StatusActivity", "enroll_version not found in the database, starting enrollment");
                checkEnrollment();
            } else {
                Log.d("EXAMPLECO MDM: StatusActivity", "enroll_version was found in the database.");
                enrolled = true;
                enrollStatus = getString(AppResources.StringIds.enroll_status_success);
            }

            // The first paint uses the fresh, empty statusFlags, so all flag-driven rows show
            // their off state until the host answers.
            refreshStatus();

            // Runtime permission requests are made only when device admin is active and the
            // platform is at least API 23, where runtime permissions exist.
            if (Utilities.isAdminActive(this)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestMissingPermissions();
                }
            }
        }
    }

    /**
     * Without active device admin it opens the admin confirmation screen, shows the admin warning
     * and stops; referrer data is not read in that case. With admin active it sets the label from
     * whether any referrer data is stored, and when the device is not enrolled and referrer
     * content exists, it parses that content as JSON and starts enrollment from it.
     */
    private void checkEnrollment() {
        String referrerData;
        String referrerCampaignSource;
        boolean admin = Utilities.isAdminActive(getApplicationContext());
        if (!admin) {
            launchAdminEnable();
            enrollStatus = getString(AppResources.StringIds.device_admin_warning);
            enrollStateText.setText(enrollStatus);
        } else {
            if (enrolled) {
                Log.d("EXAMPLECO MDM: StatusActivity", "Referrer check: device IS enrolled");
                //Already enrolled
                enrollStatus = getString(AppResources.StringIds.enroll_status_success);
            } else {
                Log.d("EXAMPLECO MDM: StatusActivity","Referrer check: device NOT enrolled");
            }

            // Only when both the content and the source are missing is the "not found" text shown;
            // either one present gives the busy message.
            if ((AgentPrefs.getReferrerDataContent(getApplicationContext()) == null && AgentPrefs.getReferrerSource(getApplicationContext()) == null)) {
                enrollStatus = getString(AppResources.StringIds.enroll_referrer_not_found);
                Log.d("EXAMPLECO MDM: StatusActivity", "Referrer check: referrer data NOT found");
            } else {
                Log.d("EXAMPLECO MDM: StatusActivity","Referrer check: referrer data found");
                enrollStatus = getString(AppResources.StringIds.enroll_busy_message);
            }

            // Enrollment needs the content string. The source may be null, and org.json's put with
            // a null value removes the utm_source key rather than storing null.
            if (!enrolled && AgentPrefs.getReferrerDataContent(getApplicationContext()) != null) {
                referrerData = AgentPrefs.getReferrerDataContent(getApplicationContext());
                referrerCampaignSource = AgentPrefs.getReferrerSource(getApplicationContext());
                Log.d("EXAMPLECO MDM: StatusActivity","Referrer data retrieved");
                try {
                    JSONObject json = new JSONObject(referrerData);
                    json.put("utm_source",referrerCampaignSource);
                    enrollFromReferrer(json);
                } catch (JSONException e) {
                    Log.d("EXAMPLECO MDM: StatusActivity","JSON is invalid. Please check the json passed as Campaign Content (utm_content)");
                    e.printStackTrace();
                }
            }
            enrollStateText.setText(enrollStatus);
        }
    }

    /**
     * Reads the enrollment fields from the referrer JSON and hands them to startEnrollment. Any
     * running worker and dialog are dismissed first, so only one enrollment is active. optString
     * gives "" and optBoolean gives false for missing keys, so an absent enrollment_url becomes an
     * empty path rather than an exception.
     */
    private void enrollFromReferrer(JSONObject json) {
        dismissBusyState();
        String enrollUrl = json.optString("enrollment_url");
        String challenge = json.optString("challenge");
        // The challenge is saved to AgentPrefs before the worker is created, so the worker can
        // read it from prefs; an absent key saves "".
        AgentPrefs.setChallenge(getApplicationContext(), challenge);
        boolean requireSSL = json.optBoolean("require_ssl");
        boolean acceptSSLCerts = json.optBoolean("accept_ssl_certs");
        startEnrollment(enrollUrl,requireSSL,acceptSSLCerts);
    }

    /**
     * Cancels and forgets the current worker, then closes the progress dialog. Clearing enrollTask
     * is what makes any later callback from that worker be ignored. Both steps check for null, so
     * repeated calls do nothing.
     */
    final void dismissBusyState() {
        if (enrollTask != null) {
            enrollTask.cancel();
            enrollTask = null;
        }
        if (busyDialog != null) {
            busyDialog.dismiss();
            busyDialog = null;
        }
    }

    /**
     * Stores the three values on the shared enrollParams (the two booleans go into setEnabled and
     * setReadOnly as written), shows an indeterminate, cancelable dialog that ignores outside
     * touches, and then creates the worker with a callback that leads back to onEnrollResult. The
     * dialog is shown before the worker is created, so a fast result finds it there to dismiss.
     */
    private void startEnrollment(String path, boolean requireSSL, boolean acceptSSLCerts) {
        enrollParams.setPath(path);
        enrollParams.setEnabled(requireSSL);
        enrollParams.setReadOnly(acceptSSLCerts);

        busyDialog = new ProgressDialog(this);
        busyDialog.setTitle(getString(AppResources.StringIds.enroll_busy_title));
        busyDialog.setMessage(getString(AppResources.StringIds.enroll_busy_message));
        busyDialog.setCancelable(true);
        busyDialog.setIndeterminate(true);
        busyDialog.setCanceledOnTouchOutside(false);
        busyDialog.setOnDismissListener(new StatusDismissListener(this));
        busyDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getString(AppResources.StringIds.button_cancel),
                        new StatusClickListener(this));
        busyDialog.show();

        enrollTask = EnrollWorker.create(this, enrollParams, new StatusUpdateCallback(this));
    }

    /**
     * Applies a worker's result only when it comes from the current worker. A null name clears the
     * cleanup flag, the ADA enrollment flag, the customer name and the string set, marks RESULT_OK
     * and shows success. A non-empty name is treated as an error text: it is shown in an alert and
     * becomes the label. An empty name leaves the label as it was, though the dialog is still
     * closed and the settings are still replaced.
     */
    final void onEnrollResult(EnrollWorker worker, HostSettings settings) {
        if (worker == enrollTask) {
            dismissBusyState();

            // The returned settings replace the request parameters, so a later startEnrollment
            // writes into this object.
            enrollParams = settings;

            String message = enrollParams.getName();

            if (message == null) {
                DisableMonitor.setCleanupPending(this, false);
                AgentPrefs.setEnrolledFromAda(this,false);
                AgentPrefs.setCustomerName(this,null);
                AgentPrefs.setStringSet(this,null);
                setResult(Activity.RESULT_OK);
                enrollStatus = getString(AppResources.StringIds.enroll_status_success);
                enrollStateText.setText(enrollStatus);
            } else if (message.length() > 0) {
                showAlert(message);
                enrollStatus = message;
                enrollStateText.setText(enrollStatus);
            }

        }
    }

    /**
     * Simple alert with one OK button and no listener; closing it has no side effect.
     */
    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(AppResources.StringIds.alert_title);
        builder.setMessage(message);
        builder.setPositiveButton(AppResources.StringIds.button_ok, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The new-task flag allows the start from contexts that may not be a task, and the exclude
     * flag keeps the confirmation screen out of the recents list.
     */
    private void launchAdminEnable() {
        Intent enableIntent = new Intent(this, AdminEnableConfirmationActivity.class);
        enableIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(enableIntent);
    }

    /**
     * Collects the dangerous permissions from adminReceiver that are not granted, leaving out any
     * whose name contains READ_EXTERNAL_STORAGE, and requests them with code 19, the code
     * onRequestPermissionsResult checks. Nothing is requested when the list is empty.
     */
    private void requestMissingPermissions() {
        List<String> requestPermissionsResult = new ArrayList<String>();
        List<String> missingPermissions = new ArrayList<String>();
        String packageName = getPackageName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PackageManager pm = getPackageManager();
            for (String permission : adminReceiver.getDangerousPermissions(pm, packageName)) {
                // Any permission that is granted, or is the excluded storage permission, hides the
                // warning box during the loop.
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED && !permission.contains("READ_EXTERNAL_STORAGE")) {
                    missingPermissions.add(permission);
                } else
                    findViewById(AppResources.ViewIds.status_permission_box).setVisibility(View.GONE);
            }

            if (missingPermissions.size() > 0) {
                requestPermissions(missingPermissions.toArray(new String[missingPermissions.size()]), 19);
            }
        }
    }

    /**
     * Handles only request code 19. The warning box is shown if any result is a denial, and an
     * empty result array (for example, a cancelled request) changes nothing. Exceptions from the
     * view lookups are logged and swallowed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 19) {
            try {
                for (int i : grantResults)
                {
                    if (i == PackageManager.PERMISSION_DENIED)
                    {
                        findViewById(AppResources.ViewIds.status_permission_box).setVisibility(View.VISIBLE);
                        ImageView imgView = (ImageView) findViewById(AppResources.ViewIds.status_permission_icon);
                        imgView.setImageResource(AppResources.DrawableIds.icon_warning);
                        TextView textView = (TextView) findViewById(AppResources.ViewIds.status_permission_text);
                        textView.setText(getString(AppResources.StringIds.missing_permissions_warning));
                    }
                }
            }
            catch (Exception e)
            {
                Log.e("EXAMPLECO MDM: StatusActivity", "Exception occurred in onRequestPermissionResult " + e.getMessage() + e.getLocalizedMessage());
            }
        }
    }


    /**
     * Unregisters the receivers and drops every pending runnable on the handler, so the delayed
     * menu re-enable posts cannot run against a destroyed activity.
     */
    @Override
    public void onDestroy() {

        if (statusReceiver != null) {
            statusReceiver.unregisterReceivers();
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(AppResources.MenuIds.status, menu);

        // Packages listed by Utilities.isWhitelistedPackage do not get the enroll entry.
        if (Utilities.isWhitelistedPackage(this)) {
            MenuItem item = menu.findItem(AppResources.ViewIds.status_menu_enroll);
            item.setVisible(false);
        }

        Configuration config = getResources().getConfiguration();
        int screenSize = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize > Configuration.SCREENLAYOUT_SIZE_NORMAL) {

        }

        // Every item, including the actions item that holds the plugin submenu, is forced into the
        // overflow menu.
        for (int i = 0; i < menu.size(); ++i) {
            MenuItem mi = menu.getItem(i);

            // setShowAsAction is looked up by reflection so older platforms without it are skipped
            try {
                Method setShowAsAction = mi.getClass().getMethod("setShowAsAction", Integer.TYPE);
                setShowAsAction.invoke(mi, MenuItem.SHOW_AS_ACTION_NEVER);
            } catch (Exception e) {
            }
        }

        optionsMenu = menu;
        // refreshStatus needs optionsMenu in order to fill the plugin submenu, so it runs again
        // once the menu exists.
        refreshStatus();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Enroll opens a fresh instance of this screen. Restart disables its item for 10000 ms and
        // stops and starts HostService. Items in group 1 are the plugin entries that refreshStatus
        // adds; each is disabled for 10000 ms and its id is broadcast to the host engine as the
        // "id" extra.
        boolean result = true;
        int itemId = item.getItemId();
        int groupId = item.getGroupId();

        if (itemId == AppResources.ViewIds.status_menu_enroll) {
            Intent intent = new Intent(this, StatusActivity.class);
            startActivity(intent);

        } else if (itemId == AppResources.ViewIds.status_menu_restart) {

            // The delayed runnable holds the item so it can be re-enabled later; disabling it
            // stops repeated restarts inside that window.
            item.setEnabled(false);
            handler.postDelayed(new MenuEnableRunnable(this, item), 10000);

            // Stop then start, so the service's start path runs again from a clean state.
            stopService(new Intent(this, HostService.class));
            startService(new Intent(this, HostService.class));

        } else if (groupId == 1) {
            item.setEnabled(false);
            handler.postDelayed(new MenuEnableRunnableAlt(this, item), 10000);

            Intent intent = new Intent("com.wellelix.android.athena.host.HostEngine.ACTION_PLUGIN");
            intent.putExtra("id", itemId);
            sendBroadcast(intent);

        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Repaints the whole screen from current state: title and version, host, push and tunnel rows
     * from statusFlags, the device state line, the enrollment label, the scan section from
     * AgentPrefs, and the plugin submenu. It is called from onCreate, onCreateOptionsMenu and the
     * receiver, so it must cope with an empty statusFlags and a null optionsMenu.
     */
    private void refreshStatus() {
        String text = "";
        TextView textView = null;

        text = Utilities.getAppLabel(this) + " " + Utilities.getVersionName(this);
        textView = (TextView) findViewById(AppResources.ViewIds.status_title);
        textView.setText(text);

        // Each row pairs an icon with a text: icon_ok with the active string, icon_warning with
        // the inactive one.
        if (statusFlags.getBoolean("host_active")) {
            ImageView imgView = (ImageView) findViewById(AppResources.ViewIds.status_host_icon);
            imgView.setImageResource(AppResources.DrawableIds.icon_ok);

            textView = (TextView) findViewById(AppResources.ViewIds.status_host_text);
            text = getString(AppResources.StringIds.status_host_active);
            textView.setText(text);
        } else {
            ImageView imgView = (ImageView) findViewById(AppResources.ViewIds.status_host_icon);
            imgView.setImageResource(AppResources.DrawableIds.icon_warning);

            textView = (TextView) findViewById(AppResources.ViewIds.status_host_text);
            text = getString(AppResources.StringIds.status_host_inactive);
            textView.setText(text);
        }

        // The push and tunnel rows are shown only when their *_enabled flag is true; otherwise the
        // whole box is hidden, whatever the *_active flag says.
        if (statusFlags.getBoolean("push_enabled")) {
            if (statusFlags.getBoolean("push_active")) {
                ImageView imgView = (ImageView) findViewById(AppResources.ViewIds.status_push_icon);
                imgView.setImageResource(AppResources.DrawableIds.icon_ok);

                textView = (TextView) findViewById(AppResources.ViewIds.status_push_text);
                text = getString(AppResources.StringIds.status_push_active);
                textView.setText(text);

                // Shows the enrolled alert once per success: the flag is cleared right after the
                // alert, so later refreshes do not show it again.
                boolean enrollSuccess = AgentPrefs.getEnrollmentSuccess(getApplicationContext());
                if(enrollSuccess) {
                    showAlert("Device is enrolled");
                    AgentPrefs.setEnrollmentSuccess(getApplicationContext(),false);
                }
            } else {
                ImageView imgView = (ImageView) findViewById(AppResources.ViewIds.status_push_icon);
                imgView.setImageResource(AppResources.DrawableIds.icon_warning);

                textView = (TextView) findViewById(AppResources.ViewIds.status_push_text);
                text = getString(AppResources.StringIds.status_push_inactive);
                textView.setText(text);
            }

            findViewById(AppResources.ViewIds.status_push_box).setVisibility(View.VISIBLE);
        } else {
            findViewById(AppResources.ViewIds.status_push_box).setVisibility(View.GONE);
        }

        if (statusFlags.getBoolean("tunnel_enabled")) {
            if (statusFlags.getBoolean("tunnel_active")) {
                ImageView imgView = (ImageView) findViewById(AppResources.ViewIds.status_tunnel_icon);
                imgView.setImageResource(AppResources.DrawableIds.icon_ok);

                textView = (TextView) findViewById(AppResources.ViewIds.status_tunnel_text);
                text = getString(AppResources.StringIds.status_tunnel_active);
                textView.setText(text);
            } else {
                ImageView imgView = (ImageView) findViewById(AppResources.ViewIds.status_tunnel_icon);
                imgView.setImageResource(AppResources.DrawableIds.icon_warning);

                textView = (TextView) findViewById(AppResources.ViewIds.status_tunnel_text);
                text = getString(AppResources.StringIds.status_tunnel_inactive);
                textView.setText(text);
            }

            findViewById(AppResources.ViewIds.status_tunnel_box).setVisibility(View.VISIBLE);
        } else {
            findViewById(AppResources.ViewIds.status_tunnel_box).setVisibility(View.GONE);
        }

        // Fills the four slots of status_device_state with the device id, the IP address text, the
        // Wi-Fi summary and the mobile summary.
        text = getString(
                AppResources.StringIds.status_device_state,
                getDeviceInfo(),
                getOsInfo(),
                getWifiStatus(),
                getMobileStatus());

        textView = (TextView) findViewById(AppResources.ViewIds.status_device_state);
        textView.setText(text);

        // A stored enroll_version always wins over the in-memory enrollStatus text.
        String enroll_version = HostDatabase.getInstance(this).getProperty("enroll_version");
        if(enroll_version.length() > 0) {
            enrollStateText.setText(AppResources.StringIds.enroll_status_success);
        } else {
            enrollStateText.setText(enrollStatus);
        }

        // With scanning enabled, the state, date and result lines are made visible and filled from
        // AgentPrefs. With it disabled they are hidden, but only the enabled line is rewritten, so
        // their old text comes back the next time they are shown.
        boolean malwareScanEnable = AgentPrefs.getScanEnabled(this);
        if(malwareScanEnable) {
            String wifiState = getString(AppResources.StringIds.status_state_wifi_enabled);
            scanEnabledText.setText(getString(AppResources.StringIds.scan_status_enabled_text, wifiState));

            if (scanStateText.getVisibility() == View.INVISIBLE) {
                scanStateText.setVisibility(View.VISIBLE);
            }

            String scanState = AgentPrefs.getScanState(this);
            scanStateText.setText(getString(AppResources.StringIds.scan_status_state_text, scanState));

            if (scanDateText.getVisibility() == View.INVISIBLE) {
                scanDateText.setVisibility(View.VISIBLE);
            }

            String scanDate = AgentPrefs.formatScanDate(this);
            scanDateText.setText(getString(AppResources.StringIds.scan_status_date_text, scanDate));

            if (scanResultText.getVisibility() == View.INVISIBLE) {
                scanResultText.setVisibility(View.VISIBLE);
            }

            String scanResult = AgentPrefs.getScanResult(this);
            scanResultText.setText(getString(AppResources.StringIds.scan_status_result_text, scanResult));


        } else {
            String wifiState = getString(AppResources.StringIds.status_state_wifi_disabled);
            scanEnabledText.setText(getString(AppResources.StringIds.scan_status_enabled_text, wifiState));

            scanStateText.setVisibility(View.INVISIBLE);
            scanDateText.setVisibility(View.INVISIBLE);
            scanResultText.setVisibility(View.INVISIBLE);

        }

        if (optionsMenu != null) {
            MenuItem actionsItem = optionsMenu.findItem(AppResources.ViewIds.status_menu_actions);

            if (actionsItem != null) {
                Menu actionsMenu = actionsItem.getSubMenu();

                if (actionsMenu != null) {
                    // The submenu's current item ids are compared with the plugin ids the host
                    // last sent. It is rebuilt only on a mismatch, so unchanged refreshes leave it
                    // alone.
                    int[] menuIds = new int[actionsMenu.size()];

                    for (int i = 0; i < menuIds.length; ++i) {
                        menuIds[i] = actionsMenu.getItem(i).getItemId();
                    }

                    // A missing plugin_actions extra counts as no plugins.
                    int[] pluginIds = statusFlags.getIntArray("plugin_actions");

                    if (pluginIds == null) {
                        pluginIds = new int[0];
                    }

                    // The comparison is ordered. For example, a menu of [7, 9] against plugins [9,
                    // 7] is unequal and triggers a rebuild, while [7, 9] against [7, 9] does not.
                    if (!Arrays.equals(menuIds, pluginIds)) {
                        actionsMenu.removeGroup(1);

                        for (int id : pluginIds) {
                            // Group 1 is what onOptionsItemSelected uses to recognise plugin
                            // entries. The fourth argument is a title resource id, so each plugin
                            // id is also used as the string resource for its own title.
                            actionsMenu.add(1, id, 0, id);
                        }
                    }

                    // The actions entry is hidden whenever the submenu ends up empty.
                    boolean visible = (actionsMenu.size() > 0);
                    actionsItem.setVisible(visible);
                }
            }
        }
    }

    private String getDeviceInfo() {
        return Utilities.getDeviceId(this);
    }

    /**
     * Supplies the IP address text that fills the second slot of the device-state string.
     */
    private String getOsInfo() {
        return Utilities.getIpAddresses();
    }

    /**
     * Builds "SSID / state" from WifiManager, leaving out whichever part is empty. For example,
     * SSID lab with Wi-Fi enabled gives "lab / " followed by the enabled string, no SSID gives
     * just the state string, and an unknown state with no SSID gives "".
     */
    private String getWifiStatus() {
        String wifiSsid = null;
        String wifiState = null;

        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

        if (wifiManager != null) {
            // Reading the connection info can throw SecurityException without location permission;
            // the SSID is then treated as empty.
            try {
                wifiSsid = wifiManager.getConnectionInfo().getSSID();
            } catch (SecurityException e) {
            }
        }

        if (wifiSsid == null) {
            wifiSsid = "";
        }

        if (wifiManager != null) {
            int state = wifiManager.getWifiState();
            // States outside these four, such as WIFI_STATE_UNKNOWN, leave wifiState null, which
            // becomes "" below.
            switch (state) {
                case WifiManager.WIFI_STATE_DISABLING:
                    wifiState = getString(AppResources.StringIds.status_state_wifi_disabling);
                    break;
                case WifiManager.WIFI_STATE_DISABLED:
                    wifiState = getString(AppResources.StringIds.status_state_wifi_disabled);
                    break;
                case WifiManager.WIFI_STATE_ENABLING:
                    wifiState = getString(AppResources.StringIds.status_state_wifi_enabling);
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    wifiState = getString(AppResources.StringIds.status_state_wifi_enabled);
                    break;
            }
        }

        if (wifiState == null) {
            wifiState = "";
        }

        StringBuilder result = new StringBuilder();

        if (wifiSsid.length() > 0) {
            result.append(wifiSsid);
        }

        if (wifiState.length() > 0) {
            if (result.length() > 0) {
                result.append(" / ");
            }

            result.append(wifiState);
        }

        return result.toString();
    }

    /**
     * Builds "network type / data state" from TelephonyManager in the same way as getWifiStatus,
     * leaving out empty parts. For example, UMTS while connected gives "UMTS / " followed by the
     * connected string.
     */
    private String getMobileStatus() {
        String mobileStandard = null;
        String mobileState = null;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            int standard = telephonyManager.getNetworkType();
            // Only the listed network types get a name; any other type, LTE for example, gives an
            // empty standard, so only the data state is shown.
            switch (standard) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    mobileStandard = "1xRTT";
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    mobileStandard = "CDMA";
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    mobileStandard = "EDGE";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    mobileStandard = "EVDO_0";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    mobileStandard = "EVDO_A";
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    mobileStandard = "GPRS";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    mobileStandard = "HSDPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    mobileStandard = "HSPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    mobileStandard = "HSUPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    mobileStandard = "UMTS";
                    break;
            }
        }

        if (mobileStandard == null) {
            mobileStandard = "";
        }

        if (telephonyManager != null) {
            int state = telephonyManager.getDataState();
            switch (state) {
                case TelephonyManager.DATA_CONNECTED:
                    mobileState = getString(AppResources.StringIds.status_state_mobile_connected);
                    break;
                case TelephonyManager.DATA_CONNECTING:
                    mobileState = getString(AppResources.StringIds.status_state_mobile_connecting);
                    break;
                case TelephonyManager.DATA_DISCONNECTED:
                    mobileState = getString(AppResources.StringIds.status_state_mobile_disconnected);
                    break;
                case TelephonyManager.DATA_SUSPENDED:
                    mobileState = getString(AppResources.StringIds.status_state_mobile_suspended);
                    break;
            }
        }

        if (mobileState == null) {
            mobileState = "";
        }

        StringBuilder result = new StringBuilder();

        if (mobileStandard.length() > 0) {
            result.append(mobileStandard);
        }

        if (mobileState.length() > 0) {
            if (result.length() > 0) {
                result.append(" / ");
            }

            result.append(mobileState);
        }

        return result.toString();
    }

    /**
     * Handles every broadcast this screen reacts to. It is the same receiver object for both
     * filters, so one unregisterReceiver call removes both registrations.
     */
    private class StatusReceiver extends BroadcastReceiver {
        /**
         * Unregisters first, so calling this again does not leave duplicate registrations. App
         * broadcasts are accepted only from senders holding the package's ".permission.BROADCAST"
         * permission; connectivity changes are accepted without one.
         */
        public void registerReceivers() {
            unregisterReceivers();

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.wellelix.android.athena.host.HostEngine.ACTION_UPDATE");
            intentFilter.addAction("com.wellelix.android.athena.host.HostLogger.ACTION_UPDATE");
            intentFilter.addAction("com.wellelix.android.athena.host.StatusActivity.ACTION_CLOSE");
            intentFilter.addAction("com.wellelix.android.athena.plugin.malwarescan.MalwareScanEngine.SCANCOMPLETE");
            registerReceiver(this, intentFilter, getPackageName() + ".permission.BROADCAST", null);

            intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(this, intentFilter);

            // The queries are sent only after both filters are registered, so any update sent in
            // response can reach this receiver. The Limit of 50 matches the adapter's cap of 50
            // entries.
            Intent intent = new Intent("com.wellelix.android.athena.host.HostEngine.ACTION_QUERY");
            sendBroadcast(intent);

            intent = new Intent("com.wellelix.android.athena.host.HostLogger.ACTION_QUERY");
            intent.putExtra("Limit", 50);
            sendBroadcast(intent);
        }

        /**
         * unregisterReceiver throws when the receiver is not registered; that exception is
         * ignored, which lets this run on the first registration and in onDestroy.
         */
        public void unregisterReceivers() {
            try {
                unregisterReceiver(this);
            } catch (Exception ex) {
            }
        }

        /**
         * The action string is compared without a null check, so every delivered intent is
         * expected to carry an action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("com.wellelix.android.athena.host.HostEngine.ACTION_UPDATE")) {
                Bundle bundleExtra = intent.getExtras();

                if (bundleExtra != null) {
                    // The extras are copied into a new Bundle. When there are no extras the
                    // previous flags stay, and the screen is still refreshed.
                    statusFlags = new Bundle(bundleExtra);
                }

                refreshStatus();

                Intent nextIntent = null;

                String manifestUrlString = HostDatabase.getInstance(context).getProperty("library_manifest_url");

                // The move to MainActivity happens only on the change from empty to non-empty;
                // once recorded, later updates with the same URL do not trigger it again.
                if ((manifestUrlString.length() > 0) && (manifestUrl.length() == 0)) {
                    nextIntent = new Intent(context, MainActivity.class);
                }

                manifestUrl = manifestUrlString;

                if (nextIntent != null) {
                    nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(nextIntent);
                    finish();
                }
            } else if (action.equals("com.wellelix.android.athena.host.HostLogger.ACTION_UPDATE")) {
                // A full list ("Events") replaces the adapter's contents, and a single event
                // ("Event") is appended. A single event that arrives before any full list is
                // dropped, because the adapter does not exist yet.
                Parcelable[] parcelableArray = intent.getParcelableArrayExtra("Events");
                Item item = intent.getParcelableExtra("Event");

                if (parcelableArray != null) {
                    if (logAdapter == null) {
                        logAdapter = new LogAdapter();
                        logList.setAdapter(logAdapter);
                    }

                    logAdapter.replaceEntries(parcelableArray);
                } else if ((item != null) && (logAdapter != null)) {
                    logAdapter.addEntry(item);
                }
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                refreshStatus();
            } else if (action.equals("com.wellelix.android.athena.host.StatusActivity.ACTION_CLOSE")) {
                finish();
            } else if (action.equals("com.wellelix.android.athena.plugin.malwarescan.MalwareScanEngine.SCANCOMPLETE")) {
                    refreshStatus();
            }
        }
    }

    /**
     * Backs the log ListView with at most 50 LogEntry rows. It is an inner class of the activity
     * so that rows can use getString and getLayoutInflater. The list is only changed on the main
     * thread, from the receiver.
     */
    private class LogAdapter extends BaseAdapter {
        private List<LogEntry> entries = null;

        public LogAdapter() {
            entries = new ArrayList();
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }

        /**
         * Rebuilds the list from the array in reverse order and removes from the front once 50
         * rows are held. For example, with 60 items the loop adds items[59] down to items[10],
         * then drops one row per further item, ending with items[49] first and items[0] last,
         * which is the bottom row on screen.
         */
        public void replaceEntries(Object[] items) {
            entries.clear();

            for (int i = items.length - 1; i >= 0; --i) {
                while (entries.size() >= 50) {
                    entries.remove(0);
                }

                entries.add(new LogEntry((Item) items[i]));
            }

            notifyDataSetChanged();
        }

        /**
         * Appends to the end, the bottom of the stack-from-bottom list, and drops the oldest row
         * first when 50 are already held.
         */
        public void addEntry(Item item) {
            while (entries.size() >= 50) {
                entries.remove(0);
            }

            entries.add(new LogEntry(item));

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they shift when rows are removed from the front.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // Reuses the recycled row view when one is given and inflates the log layout only
            // otherwise; all four text fields are reset every time, so no stale text survives
            // recycling.
            if (view == null) {
                view = getLayoutInflater().inflate(AppResources.LayoutIds.log, parent, false);
            }

            LogEntry entry = entries.get(position);
            TextView textView = null;

            textView = (TextView) view.findViewById(AppResources.ViewIds.log_time);
            textView.setText(entry.getTime());

            textView = (TextView) view.findViewById(AppResources.ViewIds.log_level);
            textView.setText(entry.getLevel());

            textView = (TextView) view.findViewById(AppResources.ViewIds.log_source);
            textView.setText(entry.getSource());

            textView = (TextView) view.findViewById(AppResources.ViewIds.log_message);
            textView.setText(entry.getMessage());

            return view;
        }

        private SimpleDateFormat dateFormat = null;

        /**
         * Turns an Item into four display strings once, at insert time, so getView only copies
         * text.
         */
        private class LogEntry {

            private String time = null;
            private String level = null;
            private String source = null;
            private String message = null;

            public LogEntry(Item item) {
                // DateFormat.format(Object) accepts a Number as milliseconds since the epoch, so
                // the item's id is shown as its time stamp.
                time = dateFormat.format(item.getId());

                // Kinds 3 to 6 map to the localised debug, notice, warning and error labels; any
                // other kind is shown as its raw number.
                switch (item.getKind()) {
                    case 3:
                        level = getString(AppResources.StringIds.status_log_debug);
                        break;
                    case 4:
                        level = getString(AppResources.StringIds.status_log_notice);
                        break;
                    case 5:
                        level = getString(AppResources.StringIds.status_log_warning);
                        break;
                    case 6:
                        level = getString(AppResources.StringIds.status_log_error);
                        break;
                    default:
                        level = Integer.toString(item.getKind());
                        break;
                }

                // The item's title fills the source column and its link fills the message column.
                source = item.getTitle();
                message = item.getLink();
            }

            public String getTime() {
                return time;
            }

            public String getLevel() {
                return level;
            }

            public String getSource() {
                return source;
            }

            public String getMessage() {
                return message;
            }
        }
    }
}
