/*
 * Tests the installer plug-in against a local ManagementServer that serves a small test archive of
 * versionCode 3. It covers resuming a partial download and handing the package to the system
 * installer through a content URI, reoffering a new revision, refusing a version mismatch, and
 * notice and removal prompts ending in ACTION_DELETE requests. It also covers the status page and
 * SOAP call, and silent install and removal when the device admin and enterprise permission are
 * present. Helpers install fake packages into the shadow package manager and poll for the
 * uninstall screen.
 */
package com.wellelix.android.athena.plugin.installer;

import static com.wellelix.android.athena.host.PluginHost.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.wellelix.android.athena.AppResources;
import com.wellelix.android.athena.agent.CommandResults;
import com.wellelix.android.athena.agent.Utilities;
import com.wellelix.android.athena.host.PluginHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import localserver.ManagementServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InstallerPluginTest {
	private PluginHost host;

	@After
	public void tearDown() {
		if (host != null) host.stop();
	}

	/** The test package com.example.managed, versionCode 3 (a resource-only archive made by aapt). */
	static byte[] archive() throws Exception {
		// The resource holds the archive as base64 text, and the MIME decoder accepts its line
		// breaks.
		try (InputStream in = InstallerPluginTest.class.getResourceAsStream("/installer/managed-3.apk.b64")) {
			return Base64.getMimeDecoder().decode(Utilities.readLimited(in, 65536));
		}
	}

	/** Runs the host with the installer plug-in; "@server/apps/managed.apk" serves the test package. */
	private PluginHost startHost(String... keyValues) throws Exception {
		// The first four slots name the installer plug-in and its class, and the caller's pairs
		// follow. A call with two pairs therefore builds an array of 8.
		String[] all = new String[keyValues.length + 4];
		System.arraycopy(new String[] { "host_plugin", "installer", "host_plugin_installer_code", InstallerPlugin.class.getName() }, 0, all, 0, 4);
		System.arraycopy(keyValues, 0, all, 4, keyValues.length);
		ManagementServer server = new ManagementServer();
		// Each call makes a new server serving the archive at /apps/managed.apk, the path that
		// "@server/apps/managed.apk" refers to.
		server.putFile("/apps/managed.apk", archive());
		// Also stored in the field, so tearDown stops the host.
		return host = new PluginHost(server, all);
	}

	private static String[] managedPackage(String version) {
		// Package p1: the name, the given version, the mock server location, upgrade_only off and
		// revision 1.
		return new String[] { "plugin_installer_package", "p1", "plugin_installer_package_p1_name", "com.example.managed",
			"plugin_installer_package_p1_version", version, "plugin_installer_package_p1_location", "@server/apps/managed.apk",
			"plugin_installer_package_p1_option_upgrade_only", "no", "plugin_installer_package_p1_revision", "1" };
	}

	private static CommandResults packageStatus(InstallerPlugin plugin) {
		// Status holds Packages, and the only configured package is its first item.
		return (CommandResults) ((CommandResults) ((CommandResults) plugin.getProperty("Status")).getValue("Packages")).getItem(0);
	}

	static void installApp(String name) {
		installApp(name, 0);
	}

	static void installApp(String name, int versionCode) {
		// The package has only a name and a versionCode (0 by default), which is enough for it to
		// count as installed.
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** Waits for the system's uninstall screen to be asked for the package. */
	static void awaitUninstallOf(String name) throws Exception {
		await(() -> {
			// Each poll idles the main looper so posted work can start the delete screen. Each
			// poll also pops one recorded intent, so unrelated intents are used up while waiting.
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return next != null && Intent.ACTION_DELETE.equals(next.getAction()) && ("package:" + name).equals(next.getDataString());
		});
	}

	@Test
	public void resumesDownloadChecksPackageAndOffersItForInstall() throws Exception {
		byte[] apk = archive();
		// A partial download left from before: only the rest is fetched (Range).
		File partial = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Android/downloads/" + Utilities.toHex(
			MessageDigest.getInstance("MD5").digest("com.example.managed3".getBytes("UTF-8"))) + ".apk");
		partial.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(partial)) { out.write(apk, 0, 100); }
		startHost(managedPackage("3"));

		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		await(() -> shadowOf(notifications).getNotification("installer", 1) != null);
		CommandResults entry = packageStatus(host.module(InstallerPlugin.class));
		// Downloaded and waiting for the user: not installed yet.
		assertEquals("Failed to install package on device.", entry.getValue("DownloadResult"));
		// A positive time shows the download itself finished.
		assertTrue(((Date) entry.getValue("DownloadTime")).getTime() > 0);

		// The install notification carries tag "installer" and id 1.
		Intent open = shadowOf(shadowOf(notifications).getNotification("installer", 1).contentIntent).getSavedIntent();
		ActivityController<InstallerActivity> screen = Robolectric.buildActivity(InstallerActivity.class, open).setup();
		ListView list = (ListView) screen.get().findViewById(AppResources.ViewIds.installer_list);
		// The list fills in the background, so its count is polled.
		await(() -> list.getAdapter().getCount() == 1);
		shadowOf(list).performItemClick(0);
		Intent install = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		Uri uri = install.getData();
		// Dropping the last path segment leaves the provider's packages/ prefix. The served file,
		// found under filesDir/Android plus the URI path, must equal the archive byte for byte.
		assertEquals("content://com.wellelix.android.athena/packages/", uri.toString().replaceAll("[^/]*$", ""));
		assertArrayEquals(apk, Files.readAllBytes(new File(host.app.getFilesDir(), "Android" + uri.getPath()).toPath()));
		screen.destroy();
	}

	@Test
	public void newRevisionOfTheInstalledVersionIsOfferedForInstall() throws Exception {
		// Installed at versionCode 3, the same version as configured, so only the configured
		// revision can cause the offer.
		installApp("com.example.managed", 3);
		startHost(managedPackage("3"));
		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		await(() -> shadowOf(notifications).getNotification("installer", 1) != null);
	}

	@Test
	public void archiveOfAnotherVersionIsRefused() throws Exception {
		// The configuration asks for version 4, but the served archive is version 3, so the
		// download result must be a failure naming the mismatch.
		InstallerPlugin plugin = startHost(managedPackage("4")).module(InstallerPlugin.class);
		await(() -> String.valueOf(packageStatus(plugin).getValue("DownloadResult")).startsWith("Failure:"));
		assertTrue(String.valueOf(packageStatus(plugin).getValue("DownloadResult")).contains("Version in Configuration does not match"));
	}

	@Test
	public void noticeAndRemovalPromptTheUserAndRemovalIsRecorded() throws Exception {
		installApp("com.example.noticed");
		installApp("com.example.unwanted");
		// Notice n1 carries a message with uninstall set to yes. Removal r1 carries a prompted
		// message.
		startHost("plugin_installer_notify", "n1", "plugin_installer_notify_n1_name", "com.example.noticed",
			"plugin_installer_notify_n1_message", "Please update", "plugin_installer_notify_n1_uninstall", "yes",
			"plugin_installer_removal", "r1", "plugin_installer_removal_r1_name", "com.example.unwanted",
			"plugin_installer_removal_r1_prompted_message", "Remove it");
		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notice uses tag "messenger" with id 1, and the removal uses tag "removal" with id 0.
		await(() -> shadowOf(notifications).getNotification("messenger", 1) != null
			&& shadowOf(notifications).getNotification("removal", 0) != null);

		Intent open = shadowOf(shadowOf(notifications).getNotification("messenger", 1).contentIntent).getSavedIntent();
		ActivityController<NotificationActivity> notice = Robolectric.buildActivity(NotificationActivity.class, open).setup();
		shadowOf((ListView) notice.get().findViewById(AppResources.ViewIds.list_notification)).performItemClick(0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Please update", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitUninstallOf("com.example.noticed");

		open = shadowOf(shadowOf(notifications).getNotification("removal", 0).contentIntent).getSavedIntent();
		Robolectric.buildActivity(RemovalActivity.class, open).setup();
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The removal dialog shows the package name, a blank line, then the prompted message.
		assertEquals("com.example.unwanted\n\nRemove it", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitUninstallOf("com.example.unwanted");

		// The package is removed before the broadcast, as the platform would do, so the plug-in
		// finds the package gone when it records RemovedTime.
		shadowOf(host.app.getPackageManager()).removePackage("com.example.unwanted");
		host.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.unwanted")));
		InstallerPlugin plugin = host.module(InstallerPlugin.class);
		await(() -> {
			CommandResults removals = (CommandResults) ((CommandResults) plugin.getProperty("Status")).getValue("Removals");
			// "0" is the unset value, so any other value means the removal was recorded.
			return !"0".equals(((CommandResults) removals.getItem(0)).getValue("RemovedTime"));
		});
	}

	@Test
	public void statusPageAndSoap() throws Exception {
		startHost(managedPackage("3"));
		String page = host.get("/installer/");
		assertTrue(page, page.startsWith("HTTP/1.0 200") && page.contains("<td>com.example.managed</td><td>3</td><td>1</td>")
			&& page.contains("<td>false</td>"));
		String soap = host.soap("/installer/soap/", "urn:Installer", "GetStatus", "");
		assertTrue(soap, soap.startsWith("HTTP/1.0 200") && soap.contains("com.example.managed"));
	}

	@Test
	public void withTheDeviceApiPackagesInstallAndRemoveSilently() throws Exception {
		DevicePolicyManager dpm = (DevicePolicyManager) RuntimeEnvironment.getApplication().getSystemService(Context.DEVICE_POLICY_SERVICE);
		// With the admin active and the enterprise permission granted, the plug-in takes the
		// device API path instead of user prompts.
		shadowOf(dpm).setActiveAdmin(Utilities.getAdminComponent(RuntimeEnvironment.getApplication()));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.sec.ENTERPRISE_DEVICE_ADMIN");
		installApp("com.example.unwanted");
		String[] keys = managedPackage("3");
		// Copies the package keys into a longer array and appends the removal pair for
		// com.example.unwanted at the end.
		String[] all = Arrays.copyOf(keys, keys.length + 4);
		System.arraycopy(new String[] { "plugin_installer_removal", "r1", "plugin_installer_removal_r1_name", "com.example.unwanted" }, 0, all, keys.length, 4);
		startHost(all);
		EnterpriseDeviceManager.ApplicationPolicy device = new EnterpriseDeviceManager(host.app).getApplicationPolicy();
		// The application policy keeps what it was asked to install and uninstall. The test waits
		// for the install, then checks the removal.
		await(() -> device.installedArchives.contains("com.example.managed"));
		assertTrue(device.uninstalled.contains("com.example.unwanted"));
	}
}
