/*
 * Drives the device-admin receiver through the framework's admin broadcasts under Robolectric and
 * checks what each broadcast leaves behind. Every broadcast goes through deliver, which addresses
 * it to the admin component and runs the main looper so the receiver has finished before the
 * assertions. sentActions then reads back every broadcast the application has sent so far. One
 * test walks enable, disable-request and disable in that order, and the other checks that profile
 * provisioning stores the referrer and starts the profile-enabling screen.
 */
package com.wellelix.android.athena.plugin.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;

import com.wellelix.android.athena.agent.AgentPrefs;
import com.wellelix.android.athena.agent.Utilities;
import com.wellelix.android.athena.mdmadmin.AgentCleanUpActivity;
import com.wellelix.android.athena.mdmadmin.DisableMonitor;
import com.wellelix.android.athena.mdmadmin.EnableProfileActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdminReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private List<String> sentActions() {
		List<String> actions = new ArrayList<>();
		// The shadow keeps every broadcast sent since the test began, so later contains checks
		// also see actions from earlier steps.
		for (Intent i : shadowOf(app).getBroadcastIntents()) actions.add(i.getAction());
		return actions;
	}

	private void deliver(String action, Bundle extras, BroadcastReceiver result) {
		// Setting the component makes the broadcast explicit, so only the admin receiver gets it.
		Intent intent = new Intent(action).setComponent(Utilities.getAdminComponent(app));
		if (extras != null) intent.putExtras(extras);
		// An ordered broadcast lets a result receiver read the result extras that the admin
		// receiver sets. Idling the main looper afterwards runs both receivers before deliver
		// returns.
		app.sendOrderedBroadcast(intent, null, result, null, 0, null, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void enableAnnouncesAndReappliesDisableAsksThenCleansUp() {
		assertEquals(new ComponentName(app, AdminReceiver.class), Utilities.getAdminComponent(app));
		// Setting the flag first lets the test check that the enabled broadcast clears it.
		DisableMonitor.setCleanupPending(app, true);
		deliver(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED, null, null);
		assertTrue(!DisableMonitor.isCleanupPending(app));
		assertTrue(sentActions().contains("com.lanretro.mobile.mdm.ENABLED_DEVICE_ADMIN"));
		assertTrue(sentActions().contains("com.wellelix.android.athena.plugin.policy.PolicyEngine.ACTION_UPDATE"));

		final Bundle[] resultExtras = new Bundle[1];
		deliver(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Passing false reads the extras without creating an empty bundle, so the later
				// lookup fails if the receiver set none.
				resultExtras[0] = getResultExtras(false);
			}
		});
		assertEquals(app.getString(com.wellelix.android.athena.R.string.policy_warning),
				resultExtras[0].getString(DeviceAdminReceiver.EXTRA_DISABLE_WARNING));

		deliver(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED, null, null);
		assertTrue(sentActions().contains("com.lanretro.mobile.mdm.DIABLED_DEVICE_ADMIN"));
		// Reading the next started activity removes it from the shadow's queue.
		assertEquals(AgentCleanUpActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void profileProvisioningStoresReferrerAndEnablesProfile() {
		shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
				.setProfileOwner(new ComponentName(app, AdminReceiver.class));
		PersistableBundle adminExtras = new PersistableBundle();
		adminExtras.putString("utm_source", "work");
		adminExtras.putString("utm_content", "a=1");
		Bundle extras = new Bundle();
		extras.putParcelable(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, adminExtras);
		// provisioning completes with the app as profile owner, which may grant itself permissions
		shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
				.setProfileOwner(new ComponentName(app, AdminReceiver.class));
		deliver(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE, extras, null);
		assertEquals("work", AgentPrefs.getReferrerSource(app));
		Intent enable = shadowOf(app).getNextStartedActivity();
		assertEquals(EnableProfileActivity.class.getName(), enable.getComponent().getClassName());
		assertTrue(Robolectric.buildActivity(EnableProfileActivity.class, enable).setup().get().isFinishing());
	}
}
