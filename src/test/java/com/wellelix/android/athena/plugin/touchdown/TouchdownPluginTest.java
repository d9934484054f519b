/*
 * Checks that the wipe command sent to the host's mail-client plug-in reaches the mail client's
 * agent service and removes its account. The mail package is installed and its agent service
 * component is bound to a local MailAgentService, whose accounts live in shared preferences that
 * the test reads directly.
 */
package com.wellelix.android.athena.plugin.touchdown;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.wellelix.android.athena.host.PluginHost;

import mailclient.MailAgentService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchdownPluginTest {
	private PluginHost host;

	@After
	public void tearDown() {
		if (host != null) host.stop();
	}

	@Test
	public void wipeCommandReachesTheMailClientsAgentService() throws Exception {
		host = new PluginHost("host_plugin", "touchdown", "host_plugin_touchdown_code", TouchdownPlugin.class.getName());
		PackageInfo mail = new PackageInfo();
		mail.packageName = "com.nitrodesk.honey.nitroid";
		shadowOf(host.app.getPackageManager()).installPackage(mail);
		MailAgentService service = Robolectric.buildService(MailAgentService.class).create().get();
		// Binding to this component name returns the local service's binder, so the plug-in talks
		// to it in the same process.
		shadowOf(host.app).setComponentNameAndServiceForBindService(
			new ComponentName(mail.packageName, "com.mdm.android.aidl.MDMAgentService"), service.onBind(null));
		MailAgentService.addAccount(host.app, "ann@example.com");
		SharedPreferences accounts = host.app.getSharedPreferences("mailclient_accounts", Context.MODE_PRIVATE);

		host.push("touchdown wipe");
		PluginHost.await(() -> !accounts.contains("ann@example.com"));
		// After the wipe, the service has also recorded the calling client as this app's package
		// and ClientService class, joined by a slash.
		assertEquals(host.app.getPackageName() + "/" + ClientService.class.getName(), accounts.getString("_client", null));
	}
}
