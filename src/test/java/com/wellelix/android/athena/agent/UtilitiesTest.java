/*
 * Tests Utilities helpers under Robolectric: the device id, package removal with its per-package
 * report, and the collector broadcast.
 */
package com.wellelix.android.athena.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.wellelix.android.athena.R;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void deviceIdIsComputedOnceAndKept() {
		String id = Utilities.getDeviceId(app);
		// The id is 0501 followed by 36 hex digits, 40 characters in all, and a second call must
		// return the same value.
		assertTrue(id, id.matches("0501[0-9A-Fa-f]{36}"));
		assertEquals(id, Utilities.getDeviceId(app));
	}

	@Test
	public void removePackagesReportsEachPackage() throws Exception {
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.present";
		shadowOf(app.getPackageManager()).installPackage(installed);
		// Clears the shared reporter so its items hold only this call's results.
		ActionReporter.getInstance().reset();

		Utilities.removePackages(app, new ArrayList<String>(Arrays.asList("com.example.absent", "com.example.present")));

		// Only the installed package gets a delete request; the absent one is reported without a
		// request.
		Intent delete = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.example.present", delete.getDataString());
		JSONArray items = ActionReporter.getInstance().getItems();
		// Items follow the input order: the absent package first as NOT_INSTALLED, the present one
		// second as DELIVERED.
		assertEquals("NOT_INSTALLED", items.getJSONObject(0).getString("Status"));
		assertEquals("DELIVERED", items.getJSONObject(1).getString("Status"));
	}

	@Test
	public void collectorBroadcastCarriesTheAction() {
		Utilities.sendCollectorBroadcast(app);
		Intent sent = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.wellelix.android.athena.host.HostEngine.ACTION_PLUGIN", sent.getAction());
		// The id extra carries the string's resource id, not its text.
		assertEquals(R.string.collector_action_process, sent.getIntExtra("id", 0));
	}
}
