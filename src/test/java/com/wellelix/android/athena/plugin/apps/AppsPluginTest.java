/*
 * Checks the apps plug-in's inventory of one installed package through its property, SOAP call,
 * HTML page and icon endpoint, and then its update path. The package's sourceDir points at a small
 * file whose SHA-256 is the expected AppHash. Rewriting that file and broadcasting
 * ACTION_PACKAGE_REPLACED must make the package receiver store the new hash in AppHashStore.
 */
package com.wellelix.android.athena.plugin.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;

import com.wellelix.android.athena.agent.CommandResults;
import com.wellelix.android.athena.host.PluginHost;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppsPluginTest {
	private PluginHost host;

	@After
	public void tearDown() {
		if (host != null) host.stop();
	}

	/**
	 * Two uppercase hex digits per byte, so a 32-byte digest gives 64 characters, the form AppHash
	 * is compared against.
	 */
	private static String sha256(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02X", b));
		return hex.toString();
	}

	@Test
	public void inventoryThroughPropertySoapAndPageWithHashKeptByReceiver() throws Exception {
		host = new PluginHost("host_plugin", "apps", "host_plugin_apps_code", AppsPlugin.class.getName(),
			"plugin_apps_option_params", "- - - true false false");
		// The "APK" is plain text; only its bytes matter, because the hash is taken over the file
		// at sourceDir.
		File apk = new File(host.app.getCacheDir(), "example.apk");
		Files.write(apk.toPath(), "first build".getBytes("UTF-8"));
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.mail";
		info.versionName = "2.1";
		info.signatures = new Signature[0];
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		info.applicationInfo.sourceDir = apk.getPath();
		info.applicationInfo.publicSourceDir = apk.getPath();
		shadowOf(host.app.getPackageManager()).installPackage(info);
		// The platform fills signatures for GET_SIGNATURES; Robolectric leaves the app's own null.
		shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).signatures = new Signature[0];

		// The name pattern com.example.* matches only the installed test package, so exactly one
		// entry comes back.
		CommandResults list = (CommandResults) host.module(AppsPlugin.class).getProperty("AppList name com.example.*");
		assertEquals(1, list.size());
		CommandResults app = (CommandResults) list.get(0);
		assertEquals("com.example.mail", app.get("PackageName"));
		assertEquals(sha256("first build".getBytes("UTF-8")), app.get("AppHash"));

		// Asks for the list ordered by package and filtered to the one name, and checks that the
		// version name is present.
		String soap = host.soap("/apps/soap/", "urn:Apps", "GetAppList", "<order>package</order><filter>com.example.mail</filter>");
		assertTrue(soap, soap.startsWith("HTTP/1.0 200") && soap.contains("<VersionName>2.1</VersionName>"));
		String page = host.get("/apps/?sort=package");
		assertTrue(page, page.startsWith("HTTP/1.0 200") && page.contains("<td>com.example.mail</td>"));

		// A 48-by-48 icon is set, and the request asks for size 200. The check covers only status
		// and content type.
		shadowOf(host.app.getPackageManager()).setApplicationIcon("com.example.mail", new android.graphics.drawable.BitmapDrawable(
			host.app.getResources(), android.graphics.Bitmap.createBitmap(48, 48, android.graphics.Bitmap.Config.ARGB_8888)));
		String icon = host.get("/apps/icon.png?name=com.example.mail&size=200");
		assertTrue(icon, icon.startsWith("HTTP/1.0 200") && icon.contains("Content-Type: image/png"));

		// An update reaches the package receiver, which hashes the new build into apps.db.
		Files.write(apk.toPath(), "second build".getBytes("UTF-8"));
		host.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.mail")));
		// Idling delivers the broadcast to the registered receiver on the main looper before the
		// hash is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(sha256("second build".getBytes("UTF-8")), AppHashStore.getInstance(host.app).getHash("com.example.mail"));
	}
}
