/*
 * Robolectric tests for the updater plugin running in a PluginHost, with a local ManagementServer
 * that serves the update manifest and collects feedback posts. The first test fires a scheduled
 * poll that stages files, hands a push to the installer and restarts the host. The second triggers
 * polls by push command, web form and SOAP, and reads LastPollTime back from the plugin's status.
 * The third serves a manifest flag that makes the agent unmanage itself and exit. Every test keeps
 * its host in the host field so that tearDown stops it even after a failed assertion.
 */
package com.wellelix.android.athena.plugin.updater;

import static com.wellelix.android.athena.host.PluginHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.wellelix.android.athena.agent.CommandResults;
import com.wellelix.android.athena.agent.FileDataProtector;
import com.wellelix.android.athena.agent.Utilities;
import com.wellelix.android.athena.host.HostService;
import com.wellelix.android.athena.host.PluginHost;
import com.wellelix.android.athena.mdmadmin.DisableMonitor;
import com.wellelix.android.athena.plugin.installer.InstallerPlugin;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Date;

import localserver.ManagementServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdaterPluginTest {
	private PluginHost host;

	@After
	public void tearDown() {
		// host is null when a test has already stopped the host itself, as the unmanage test does,
		// or when construction failed.
		if (host != null) host.stop();
	}

	private static long lastPoll(PluginHost host) {
		// LastPollTime is a Date inside the UpdaterStatus property; the poll tests compare
		// successive millisecond values, so a poll that does not update it fails them.
		return ((Date) ((CommandResults) host.module(UpdaterPlugin.class).getProperty("UpdaterStatus")).getValue("LastPollTime")).getTime();
	}

	@Test
	public void scheduledPollStagesFilesRestartsHostAndOffersPushes() throws Exception {
		PackageInfo old = new PackageInfo();
		old.packageName = "com.example.old";
		old.applicationInfo = new ApplicationInfo();
		old.applicationInfo.packageName = old.packageName;
		// Puts com.example.old into the shadow package manager so that the manifest's push names a
		// package that is present on the device.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(old);
		ManagementServer server = new ManagementServer();
		server.putFile("/update/files/readme.txt", "hello".getBytes("UTF-8"));
		// The manifest has one file fetched from the server by its source path into
		// docs/readme.txt, one inline Base64 body marked protection="DES", and a push command for
		// the installer plugin.
		server.putFile("/update/manifest.xml", ("<update><file name=\"docs/readme.txt\" source=\"files/readme.txt\"/>"
			+ "<file name=\"secret.txt\" protection=\"DES\">" + Base64.getEncoder().encodeToString("top secret".getBytes("UTF-8"))
			+ "</file><push>installer remove com.example.old</push></update>").getBytes("UTF-8"));
		// The remaining arguments are configuration key/value pairs; the Query test shows that
		// "@server" comes back as the local server's own URL.
		host = new PluginHost(server, "host_plugin", "installer updater",
			"host_plugin_installer_code", InstallerPlugin.class.getName(), "host_plugin_updater_code", UpdaterPlugin.class.getName(),
			"plugin_updater_option_server_url", "@server/update/manifest.xml",
			"plugin_updater_option_notification_feedback_url", "@server/feedback", "plugin_updater_option_poll_interval", "3600");
		AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
		// Sends the next scheduled alarm's PendingIntent by hand, so the test never waits out the
		// poll interval.
		shadowOf(alarms).peekNextScheduledAlarm().operation.send();

		// The push reached the installer, which asks the user to remove the app; feedback is posted.
		await(() -> {
			Intent next = shadowOf(host.app).getNextStartedActivity();
			return next != null && Intent.ACTION_DELETE.equals(next.getAction()) && "package:com.example.old".equals(next.getDataString());
		});
		await(() -> !server.posts("/feedback").isEmpty());
		assertTrue(server.posts("/feedback").get(0).startsWith("data.meta="));

		// Staged, then (10 s later) the host is restarted and swaps the new assets in.
		Thread.sleep(8000);
		await(() -> {
			Intent started = shadowOf(host.app).getNextStartedService();
			return started != null && started.getComponent() != null && HostService.class.getName().equals(started.getComponent().getClassName());
		});
		host.stop();
		// A new host is built before the file checks, because the staged files are expected in
		// files/assets only after a host starts again.
		host = new PluginHost("host_plugin", "");
		assertEquals("hello", new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "assets/docs/readme.txt").toPath()), "UTF-8"));
		// The protected file is stored with a .des suffix. ISO-8859-1 maps each byte to one char,
		// so the search covers every stored byte.
		File secret = new File(RuntimeEnvironment.getApplication().getFilesDir(), "assets/secret.txt.des");
		assertFalse(new String(Files.readAllBytes(secret.toPath()), "ISO-8859-1").contains("top secret"));
		// Read through FileDataProtector under the name without the suffix, the file must give
		// back the original text.
		assertEquals("top secret", new String(Utilities.readLimited(FileDataProtector.getInstance(RuntimeEnvironment.getApplication()).openAssetStream("secret.txt"), 100), "UTF-8"));
	}

	@Test
	public void commandWebFormAndSoapPollAndReportStatus() throws Exception {
		host = new PluginHost("host_plugin", "updater", "host_plugin_updater_code", UpdaterPlugin.class.getName(),
			"plugin_updater_option_server_url", "@server/update/manifest.xml");
		// An empty update element gives the polls nothing to stage; they only move the poll time.
		host.server.putFile("/update/manifest.xml", "<update/>".getBytes("UTF-8"));
		String page = host.get("/updater/");
		// Before any poll the status page's Last poll cell is empty.
		assertTrue(page, page.startsWith("HTTP/1.0 200") && page.contains("<td>Last poll</td><td></td>"));

		host.push("updater poll");
		await(() -> lastPoll(host) > 0);
		// Waits 5 ms so that the next poll's millisecond timestamp must be strictly greater than
		// this one.
		Thread.sleep(5);
		long first = lastPoll(host);
		// No await follows this post, so the poll must already have run when the 301 response
		// returns.
		assertTrue(host.post("/updater/index.html", "application/x-www-form-urlencoded", "reason=Poll").startsWith("HTTP/1.0 301"));
		assertTrue(lastPoll(host) > first);
		Thread.sleep(5);
		first = lastPoll(host);
		assertTrue(host.soap("/updater/soap/", "urn:Updater", "Poll", "").startsWith("HTTP/1.0 200"));
		assertTrue(lastPoll(host) > first);

		String query = host.soap("/updater/soap/", "urn:Updater", "Query", "");
		// Query must report the configured manifest URL, with "@server" resolved to the local
		// server's address.
		assertTrue(query, query.startsWith("HTTP/1.0 200") && query.contains(host.server.url("/update/manifest.xml")));
	}

	@Test
	public void unmanageFlagCleansUpChecksOutAndEndsTheProcess() throws Exception {
		ManagementServer feedback = new ManagementServer();
		host = new PluginHost("host_plugin", "updater", "host_plugin_updater_code", UpdaterPlugin.class.getName(),
			"plugin_updater_option_server_url", "@server/update/manifest.xml",
			"plugin_updater_option_notification_feedback_url", feedback.url("/feedback"));
		// flags="1" is the manifest setting this test uses to start unmanaging.
		host.server.putFile("/update/manifest.xml", "<update flags=\"1\"/>".getBytes("UTF-8"));
		File assets = new File(host.app.getFilesDir(), "assets");
		// The clean-up ends with System.exit; the test's JVM refuses it and records the call.
		SecurityManager exit = new SecurityManager() {
			@Override public void checkPermission(java.security.Permission permission) { }
			@Override public void checkExit(int status) { exited = true; throw new SecurityException("exit"); }
		};
		System.setSecurityManager(exit);
		try {
			host.push("updater poll");
			await(() -> Utilities.unmanaging);
			host.stop(); // ends the updater's waits at once
			host = null;
			PluginHost.await(() -> exited);
			PluginHost.await(() -> !feedback.posts("/feedback").isEmpty());
			assertEquals("data.data=CheckOut", feedback.posts("/feedback").get(0));
		} finally {
			// Done in finally because the security manager and Utilities.unmanaging are static and
			// would otherwise carry over into later tests.
			System.setSecurityManager(null);
			Utilities.unmanaging = false;
			feedback.stop();
		}
		// After the clean-up the assets folder must be gone and a clean-up must be pending.
		assertFalse(assets.exists());
		assertTrue(DisableMonitor.isCleanupPending(RuntimeEnvironment.getApplication()));
		boolean cleanedUp = false;
		for (Intent sent : PluginHost.broadcasts(RuntimeEnvironment.getApplication())) {
			// The |= keeps cleanedUp true once any one broadcast has the AGENT_CLEANED_UP action.
			cleanedUp |= "com.lanretro.mobile.mdm.AGENT_CLEANED_UP".equals(sent.getAction());
		}
		assertTrue(cleanedUp);
	}

	/**
	 * volatile because the thread that called System.exit sets it and the test thread reads it
	 * inside await.
	 */
	private static volatile boolean exited;
}
