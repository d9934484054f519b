package com.wellelix.android.athena.plugin.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;

import com.lanretro.gfs.TestPki;
import com.wellelix.android.athena.agent.CommandResults;
import com.wellelix.android.athena.host.PluginHost;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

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

	private static String hex(String algorithm, byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance(algorithm).digest(data)) hex.append(String.format("%02X", b));
		return hex.toString();
	}

	/** Installs the package with its APK in the cache folder holding the given text. */
	private File installApp(String packageName, String apkText, int flags, Signature... signatures) throws Exception {
		File apk = new File(host.app.getCacheDir(), packageName + ".apk");
		Files.write(apk.toPath(), apkText.getBytes("UTF-8"));
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = "2.1";
		info.signatures = signatures;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		info.applicationInfo.flags = flags;
		info.applicationInfo.sourceDir = apk.getPath();
		info.applicationInfo.publicSourceDir = apk.getPath();
		shadowOf(host.app.getPackageManager()).installPackage(info);
		// The platform fills signatures for GET_SIGNATURES; Robolectric leaves the app's own null.
		shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).signatures = new Signature[0];
		return apk;
	}

	@Test
	public void inventoryThroughPropertySoapAndPageWithHashKeptByReceiver() throws Exception {
		host = new PluginHost("host_plugin", "apps", "host_plugin_apps_code", AppsPlugin.class.getName(),
			"plugin_apps_option_params", "- - - true false false");
		File apk = installApp("com.example.mail", "first build", 0);

		CommandResults list = (CommandResults) host.module(AppsPlugin.class).getProperty("AppList name com.example.*");
		assertEquals(1, list.size());
		CommandResults app = (CommandResults) list.get(0);
		assertEquals("com.example.mail", app.get("PackageName"));
		assertEquals(hex("SHA-256", "first build".getBytes("UTF-8")), app.get("AppHash"));

		String soap = host.soap("/apps/soap/", "urn:Apps", "GetAppList", "<order>package</order><filter>com.example.mail</filter>");
		assertTrue(soap, soap.startsWith("HTTP/1.0 200") && soap.contains("<VersionName>2.1</VersionName>"));
		String page = host.get("/apps/?sort=package");
		assertTrue(page, page.startsWith("HTTP/1.0 200") && page.contains("<td>com.example.mail</td>"));

		shadowOf(host.app.getPackageManager()).setApplicationIcon("com.example.mail", new android.graphics.drawable.BitmapDrawable(
			host.app.getResources(), android.graphics.Bitmap.createBitmap(48, 48, android.graphics.Bitmap.Config.ARGB_8888)));
		String icon = host.get("/apps/icon.png?name=com.example.mail&size=200");
		assertTrue(icon, icon.startsWith("HTTP/1.0 200") && icon.contains("Content-Type: image/png"));

		// An update reaches the package receiver, which hashes the new build into apps.db.
		Files.write(apk.toPath(), "second build".getBytes("UTF-8"));
		host.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.mail")));
		String second = hex("SHA-256", "second build".getBytes("UTF-8"));
		PluginHost.await(() -> second.equals(AppHashStore.getInstance(host.app).getHash("com.example.mail")));
	}

	@Test
	public void systemAppIsListedUnhashedWithItsSignerThumbprintAndItsNonBitmapIconDrawn() throws Exception {
		host = new PluginHost("host_plugin", "apps", "host_plugin_apps_code", AppsPlugin.class.getName(),
			"plugin_apps_option_params", "- - - true false true");
		X509Certificate signer = new TestPki("CN=Root", "CN=Vendor CA", "CN=Vendor").signer;
		installApp("com.example.settings", "system build", ApplicationInfo.FLAG_SYSTEM, new Signature(signer.getEncoded()));

		CommandResults app = (CommandResults) ((CommandResults) host.module(AppsPlugin.class).getProperty("AppList name com.example.* true")).get(0);
		assertEquals(Boolean.TRUE, app.get("SystemApp"));
		assertEquals("", app.get("AppHash"));
		assertEquals(hex("SHA-1", signer.getEncoded()).toLowerCase(), app.get("SignatureThumbprint"));

		shadowOf(host.app.getPackageManager()).setApplicationIcon("com.example.settings", new ColorDrawable(Color.BLUE));
		String icon = host.get("/apps/icon.png?name=com.example.settings&size=48");
		assertTrue(icon, icon.startsWith("HTTP/1.0 200") && icon.contains("Content-Type: image/png"));
	}
}
