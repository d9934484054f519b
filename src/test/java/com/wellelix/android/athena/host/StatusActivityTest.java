/*
 * Checks StatusActivity in two tests. The first covers its log list following HostLogger entries,
 * the host, push and tunnel state drawn from an ACTION_UPDATE broadcast, and the plugin action
 * submenu and restart item. It also covers the hand-over to MainActivity once a library manifest
 * URL exists. The second covers enrollment started from stored referrer data against a local
 * server. Each change is followed by idling the main looper, so receivers and adapters have
 * updated before the assertions run.
 */
package com.wellelix.android.athena.host;

import static com.wellelix.android.athena.host.HostTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wellelix.android.athena.R;
import com.wellelix.android.athena.agent.AgentPrefs;
import com.wellelix.android.athena.agent.Utilities;
import com.wellelix.android.athena.plugin.policy.AdminReceiver;

import localserver.ManagementServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatusActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		HostTestSupport.resetSingletons();
		StubActivity.started = true;
	}

	private String text(StatusActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsHostStateLogAndPluginActions() throws Exception {
		// An entry logged before the activity exists must already be listed when it opens.
		HostLogger.getInstance(app).update(4, "Source", "first entry");
		StatusActivity activity = Robolectric.buildActivity(StatusActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView log = activity.findViewById(R.id.status_log);
		int shown = log.getAdapter().getCount();
		assertTrue(shown > 0);
		HostLogger.getInstance(app).update(5, "Source", "second entry");
		shadowOf(Looper.getMainLooper()).idle();
		// An entry logged later adds exactly one row, at index "shown", the end of the list.
		assertEquals(shown + 1, log.getAdapter().getCount());
		View row = log.getAdapter().getView(shown, null, log);
		assertEquals("second entry", ((TextView) row.findViewById(R.id.log_message)).getText().toString());

		// The update says the host is active and push is enabled but inactive. It offers one
		// plugin action whose id is a string resource id.
		Intent update = new Intent("com.wellelix.android.athena.host.HostEngine.ACTION_UPDATE")
			.putExtra("host_active", true).putExtra("push_enabled", true).putExtra("push_active", false)
			.putExtra("plugin_actions", new int[] { R.string.collector_action_process });
		app.sendBroadcast(update);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.status_host_active), text(activity, R.id.status_host_text));
		assertEquals(app.getString(R.string.status_push_inactive), text(activity, R.id.status_push_text));
		// The broadcast carries no tunnel extras, and the tunnel box is expected to be hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.status_tunnel_box).getVisibility());
		// The device state text must hold an IP line equal to Utilities.getIpAddresses().
		assertTrue(text(activity, R.id.status_device_state).contains("\nIP: " + Utilities.getIpAddresses() + "\n"));

		Menu menu = shadowOf(activity).getOptionsMenu();
		// The submenu item's id is the action's id, and its title is the string with that id.
		MenuItem action = menu.findItem(R.id.status_menu_actions).getSubMenu().findItem(R.string.collector_action_process);
		assertEquals(app.getString(R.string.collector_action_process), action.getTitle().toString());
		activity.onOptionsItemSelected(action);
		// The most recent broadcast must be the ACTION_PLUGIN the menu item sent, carrying the
		// action id.
		Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("com.wellelix.android.athena.host.HostEngine.ACTION_PLUGIN", sent.getAction());
		assertEquals(R.string.collector_action_process, sent.getIntExtra("id", 0));

		// Clearing the started services makes the next started service the one the restart
		// started.
		shadowOf(app).clearStartedServices();
		activity.onOptionsItemSelected(menu.findItem(R.id.status_menu_restart));
		// Restart must stop HostService and then start it again.
		assertEquals(HostService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(HostService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// a library manifest URL appearing hands over to the content library
		HostDatabase.getInstance(app).setProperty("library_manifest_url", "http://127.0.0.1:1/manifest.xml");
		// The same update, resent once a manifest URL is stored, must start MainActivity and
		// finish this activity.
		app.sendBroadcast(update);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void enrollsFromReferrerData() throws Exception {
		ManagementServer server = new ManagementServer();
		try {
			// Unlike CatalystServiceTest, the enroll file is given without a third argument.
			server.putEnrollFile("config.xml", HostTestSupport.config("host_plugin", "").getBytes("UTF-8"));
			DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
			shadowOf(dpm).setActiveAdmin(new ComponentName(app, AdminReceiver.class));
			// The referrer JSON carries the enrollment URL and the challenge "c1". The activity
			// starts enrollment from it without any further input.
			AgentPrefs.setReferrerDataContent(app, "{\"enrollment_url\":\"" + server.url("/enroll") + "\",\"challenge\":\"c1\"}");
			StatusActivity activity = Robolectric.buildActivity(StatusActivity.class).setup().get();
			String success = app.getString(R.string.enroll_status_success);
			// Enrollment runs in the background, so the test polls until the state view shows the
			// success string.
			await(() -> success.equals(text(activity, R.id.status_enroll_state)));
			// The enrollment post must carry the referrer's challenge, and the enrolled version
			// must be stored.
			assertTrue(server.posts("/enroll").get(0).contains("challenge=c1"));
			assertTrue(HostDatabase.getInstance(app).getProperty("enroll_version").length() > 0);
		} finally {
			server.stop();
		}
	}
}
