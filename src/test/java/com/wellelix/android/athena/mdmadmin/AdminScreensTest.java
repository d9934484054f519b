/*
 * Tests the device-admin screens. Enabling sends the system's ACTION_ADD_DEVICE_ADMIN request and
 * broadcasts the outcome. Confirming disable broadcasts the cleanup start with an admin state of
 * 0. The cleanup activity deletes the app's files, posts a checkout to the feedback URL and leaves
 * a pending-cleanup flag. Each test reads what it caused from the broadcasts recorded on the
 * application, and before each test the static DisableMonitor instance is cleared through
 * reflection.
 */
package com.wellelix.android.athena.mdmadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.wellelix.android.athena.agent.AgentPrefs;
import com.wellelix.android.athena.host.PluginHost;
import com.wellelix.android.athena.plugin.policy.AdminReceiver;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDevicePolicyManager;

@RunWith(RobolectricTestRunner.class)
public class AdminScreensTest {
	/**
	 * JUnit makes a new instance for each test, so these fields are bound to that test's
	 * application and policy manager.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowDevicePolicyManager shadowDpm =
			shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE));
	private final ComponentName admin = new ComponentName(app, AdminReceiver.class);

	/**
	 * Keeps the order of getBroadcastIntents, so an index found here points at the same intent in
	 * that list.
	 */
	private List<String> sentActions() {
		List<String> actions = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) actions.add(i.getAction());
		return actions;
	}

	@Before
	public void forgetEarlierMonitor() throws Exception {
		// The monitor is a process singleton; an earlier test's one belongs to another application.
		Field instance = DisableMonitor.class.getDeclaredField("instance");
		// The field is private, so setAccessible is needed. The first null argument addresses the
		// static field, and the second clears it.
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Test
	public void enableAsksTheSystemAndAnnouncesTheResult() {
		Activity activity = Robolectric.buildActivity(AdminEnableConfirmationActivity.class).setup().get();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
		assertEquals(admin, request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		// The activity must ask for a result with request code 3.
		assertEquals(3, request.requestCode);

		// The admin is marked active before RESULT_OK arrives, so the system state agrees with the
		// result the activity receives.
		shadowDpm.setActiveAdmin(admin);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertTrue(sentActions().contains("com.lanretro.mobile.mdm.ENABLED_DEVICE_ADMIN"));
		assertTrue(sentActions().contains("com.wellelix.android.athena.plugin.policy.PolicyEngine.ACTION_UPDATE"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void disableConfirmationStartsCleanup() {
		Activity activity = Robolectric.buildActivity(AdminDisableConfirmationActivity.class).setup().get();
		android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// If the cleanup broadcast was never sent, indexOf gives -1 and get throws, so the test
		// fails here instead of at the assertion.
		Intent start = shadowOf(app).getBroadcastIntents().get(sentActions().indexOf("com.wellelix.android.athena.ACTION_START_CLEANUP"));
		// The default of 9 tells a missing extra apart from the expected 0.
		assertEquals(0, start.getByteExtra("ADMIN_STATE", (byte) 9));
	}

	@Test
	public void disabledAdminCleansUpAndPostsCheckout() throws Exception {
		PluginHost host = new PluginHost("host_plugin", "policy");
		// Points the feedback URL at the mock server's /checkout, so the checkout post is captured
		// there.
		AgentPrefs.setFeedbackUrl(app, host.server.url("/checkout"));
		File leftover = new File(app.getFilesDir(), "leftover");
		// A file the cleanup has to delete. createNewFile returns false if it already exists,
		// which fails the test early.
		assertTrue(leftover.createNewFile());
		try {
			Robolectric.buildActivity(AgentCleanUpActivity.class).setup();
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(15000); // the cleanup gives the checkout 15 s
			// The cleaned-up broadcast can still arrive after the fixed wait, so it is polled for.
			PluginHost.await(() -> sentActions().contains("com.lanretro.mobile.mdm.AGENT_CLEANED_UP"));
			assertEquals("data.data=CheckOut", host.server.posts("/checkout").get(0));
			assertFalse(leftover.exists());
			assertTrue(DisableMonitor.isCleanupPending(app));
		} finally {
			// Stops the mock server even when an assertion fails.
			host.stop();
		}
	}
}
