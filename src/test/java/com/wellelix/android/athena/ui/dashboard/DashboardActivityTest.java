/*
 * Robolectric tests of the dashboard. It is opened through the launcher StubActivity, driven by
 * broadcasts named like those of the host and the scan engine, and checked through view texts and
 * the progress view's content description. enrolledWithScanning stages an enrolled, scan-enabled
 * state, and pause().resume() makes the open dashboard read it. idle() advances the main looper by
 * 50 ms after each broadcast, because the choreographer is paused. The last test enrols against a
 * local ManagementServer and runs HostService by hand.
 */
package com.wellelix.android.athena.ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellelix.android.athena.AppResources;
import com.wellelix.android.athena.R;
import com.wellelix.android.athena.agent.AgentPrefs;
import com.wellelix.android.athena.host.HostDatabase;
import com.wellelix.android.athena.host.HostService;
import com.wellelix.android.athena.host.HostTestSupport;
import com.wellelix.android.athena.host.StubActivity;
import com.wellelix.android.athena.ui.about.AboutActivity;
import com.wellelix.android.athena.ui.activitylogs.LogActivity;
import com.wellelix.android.athena.ui.malwareitems.MalwareActivity;
import com.wellelix.android.athena.ui.settings.SettingsActivity;

import localserver.ManagementServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
    /**
     * Prefix of the scan engine's broadcast actions; the tests append SCAN, SCANPROGRESS,
     * SCANCOMPLETE and STOPSCAN.
     */
    private static final String SCAN = "com.wellelix.android.athena.plugin.malwarescan.MalwareScanEngine.";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<DashboardActivity> controller;
    private DashboardActivity dashboard;

    /**
     * The home page's progress view animates without end, so frames run only when the test moves
     * the clock. Robolectric keeps statics between tests; the host's singletons would hold an
     * earlier test's app.
     */
    @Before
    public void setUp() throws Exception {
        ShadowChoreographer.setPaused(true);
        HostTestSupport.resetSingletons();
    }

    /** Starts the launcher, which hands over to the dashboard. */
    private void open() {
        StubActivity launcher = Robolectric.buildActivity(StubActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // The launcher must hand over to the dashboard. Its intent is reused for the dashboard so
        // that any extras it carries arrive too.
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        controller = Robolectric.buildActivity(DashboardActivity.class, next).setup();
        dashboard = controller.get();
        idle();
    }

    /** Enrolled with a staged configuration that lists the malware scan (loading it turns scanning on), with this scan result. */
    private void enrolledWithScanning(String result) throws Exception {
        HostTestSupport.writeAsset(app, "config.xml", HostTestSupport.config("host_plugin", "antimalware"));
        Robolectric.buildActivity(StubActivity.class).setup(); // the launcher loads it
        // A non-empty enroll_version is what the enrollment test waits for as its sign of an
        // enrolled agent.
        HostDatabase.getInstance(app).setProperty("enroll_version", "1");
        AgentPrefs.setScanResult(app, result);
        // Pausing and resuming makes the already open dashboard show the staged state.
        controller.pause().resume();
    }

    private void send(String action) {
        app.sendBroadcast(new Intent(action));
        idle();
    }

    /** Runs what is due, and a few frames (the view traversals that hold other messages back). */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private String text(int id) {
        return ((TextView) dashboard.findViewById(id)).getText().toString();
    }

    private String home() {
        // The home page's state is read from the progress view's content description.
        return dashboard.findViewById(AppResources.ViewIds.view_circular_progress).getContentDescription().toString();
    }

    @Test
    public void homePageDrawsStateFromBroadcasts() throws Exception {
        open();
        assertEquals("Athena", dashboard.getActionBar().getTitle().toString());
        ViewGroup tabs = (ViewGroup) dashboard.findViewById(AppResources.ViewIds.tabs);
        assertEquals("Home", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("Settings", ((TextView) tabs.getChildAt(1)).getText().toString());
        // not enrolled, no scan engine: scan off, with the enrollment and host state
        assertEquals(View.VISIBLE, dashboard.findViewById(AppResources.ViewIds.layout_scan_off).getVisibility());
        assertEquals("No enrollment data found. Install the agent from your enrollment link.", text(AppResources.ViewIds.text_enrollment_status));
        // host_active=true is expected to turn the host line to "running", while push messaging
        // stays inactive.
        Intent update = new Intent("com.wellelix.android.athena.host.HostEngine.ACTION_UPDATE").putExtra("host_active", true);
        app.sendBroadcast(update);
        idle();
        assertEquals("Host service running", text(AppResources.ViewIds.text_host_service));
        assertEquals("Push messaging inactive", text(AppResources.ViewIds.text_push_client));

        // The status is set to the enrolling message, and the update broadcast is sent again so
        // that the home page is redrawn as "Enrolling".
        AgentPrefs.setEnrollmentStatus(app, app.getString(AppResources.StringIds.enroll_busy_message));
        app.sendBroadcast(update);
        idle();
        assertTrue(home(), home().startsWith("Enrolling"));

        enrolledWithScanning("clean");
        assertTrue(home(), home().contains("Device protected"));
        send(SCAN + "SCAN");
        assertTrue(home(), home().startsWith("Scanning"));
        // The progress broadcast is sent but nothing is asserted about it.
        app.sendBroadcast(new Intent(SCAN + "SCANPROGRESS").putExtra("progress_percent", 40));
        idle();
        // The result and the notification setting are changed before SCANCOMPLETE, so that the
        // completion finds malware and posts notification 101.
        AgentPrefs.setScanResult(app, "malware");
        AgentPrefs.setScanNotifications(app, true);
        send(SCAN + "SCANCOMPLETE");
        assertTrue(home(), home().contains("Device at risk"));
        Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
        assertEquals("Device at risk", shadowOf(done).getContentTitle().toString());
        assertEquals("Malware found on this device", text(AppResources.ViewIds.text_action_info));
    }

    @Test
    public void scanPageSendsScanBroadcastsAndFixNowResolvesMalware() throws Exception {
        open();
        enrolledWithScanning("malware");
        ((ViewGroup) dashboard.findViewById(AppResources.ViewIds.tabs)).getChildAt(1).performClick();
        dashboard.findViewById(AppResources.ViewIds.button_scan_now).performClick();
        assertEquals(View.VISIBLE, dashboard.findViewById(AppResources.ViewIds.button_stop_scan).getVisibility());
        dashboard.findViewById(AppResources.ViewIds.button_stop_scan).performClick();
        idle();
        List<String> sent = new ArrayList<>();
        // getBroadcastIntents lists every broadcast the app sent; filtering by the prefix keeps
        // only the dashboard's scan actions, in the order they were sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().startsWith(SCAN)) sent.add(intent.getAction());
        }
        assertEquals(Arrays.asList(SCAN + "SCAN", SCAN + "STOPSCAN"), sent);

        dashboard.findViewById(AppResources.ViewIds.button_fix_now).performClick();
        Intent fix = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(MalwareActivity.class.getName(), fix.getComponent().getClassName());
        // The malware item list is emptied before MalwareActivity starts, and the test then
        // expects the scan result to be clean.
        AgentPrefs.setMalwareItems(app, Collections.<String>emptySet());
        Robolectric.buildActivity(MalwareActivity.class, fix).setup();
        idle();
        assertEquals("clean", AgentPrefs.getScanResult(app));
        assertEquals("No malware detected", text(AppResources.ViewIds.text_action_info));
    }

    @Test
    public void optionsMenuOpensScreensAndNextScanFollowsSettings() throws Exception {
        open();
        enrolledWithScanning("clean");
        shadowOf(dashboard).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        Robolectric.buildActivity(SettingsActivity.class, settings).setup().get()
                .findViewById(R.id.settings_scan_daily).performClick();
        controller.pause().resume();
        // The expected text comes from the same format helper and the stored date, so the check
        // does not depend on the current time.
        assertEquals(app.getString(AppResources.StringIds.msg_next_scan_time, AgentPrefs.formatNextScanDate(app)),
                text(AppResources.ViewIds.text_next_scan_time));
        assertTrue(AgentPrefs.getNextScanDate(app) > 0);

        shadowOf(dashboard).clickMenuItem(R.id.action_activity_log);
        assertEquals(LogActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        shadowOf(dashboard).clickMenuItem(R.id.action_about);
        assertEquals(AboutActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void enrollingFromTheDashboardShowsProtectedWithBothTabs() throws Exception {
        ManagementServer server = new ManagementServer();
        server.putEnrollFile("config.xml", HostTestSupport.config("host_plugin", "antimalware").getBytes("UTF-8"));
        // The referrer JSON points enrollment at the local server's /enroll URL and does not
        // require device admin.
        AgentPrefs.setReferrerDataContent(app, "{\"enrollment_url\":\"" + server.url("/enroll") + "\",\"require_device_admin\":\"false\"}");
        open();
        // Robolectric does not run started services, so the test builds HostService from the
        // intent the dashboard started.
        ServiceController<HostService> host = Robolectric.buildService(HostService.class, shadowOf(app).getNextStartedService()).create();
        try {
            HostTestSupport.await(() -> HostDatabase.getInstance(app).getProperty("enroll_version").length() > 0);
            // enrollment stopped and started the host: Android runs it anew, over the staged configuration
            assertEquals(HostService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            host.destroy();
            host = Robolectric.buildService(HostService.class, shadowOf(app).getNextStartedService()).create();
            HostTestSupport.await(() -> home().contains("Device protected")
                    && dashboard.findViewById(AppResources.ViewIds.tabs).getVisibility() == View.VISIBLE);
            assertEquals("Enrolled", AgentPrefs.getEnrollmentStatus(app));
        } finally {
            // Destroys whichever service is current and stops the server even when the waits fail.
            host.destroy();
            server.stop();
        }
    }

    @Test
    public void deniedPermissionShowsWarningBox() {
        open();
        String[] asked = shadowOf(dashboard).getLastRequestedPermission().requestedPermissions;
        // The test answers the dashboard's last permission request, passing a single DENIED
        // result.
        dashboard.onRequestPermissionsResult(19, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, dashboard.findViewById(AppResources.ViewIds.layout_status_permission_box).getVisibility());
        assertEquals("Some permissions were denied. Grant them in Settings for full protection.",
                text(AppResources.ViewIds.text_status_permission_text));
    }
}
