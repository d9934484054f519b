/*
 * Runs CatalystService's enrollment as an installer app would ask for it, against a local
 * ManagementServer that serves an enrollment config.xml. setUp clears singletons, stages the
 * server's file and marks AdminReceiver as an active device admin; enroll then hands the service
 * one config intent and polls the broadcast log for the outcome. An empty string means REGISTERED
 * was seen; otherwise the UNREGISTERED ERROR text is returned. The tests then check what
 * enrollment left behind: the stored config file, values read back through HostConfig and
 * HostDatabase, and which posts the server did or did not receive.
 */
package com.wellelix.android.athena.host;

import static com.wellelix.android.athena.host.HostTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.wellelix.android.athena.agent.AgentPrefs;
import com.wellelix.android.athena.plugin.policy.AdminReceiver;

import java.io.File;
import java.nio.file.Files;
import java.util.Scanner;

import localserver.ManagementServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Enrollment asked for by the installer app, behind its assertion check (test root in test assets). */
@RunWith(RobolectricTestRunner.class)
public class CatalystServiceTest {
	/**
	 * The config the server hands out: one user "admin" whose name value "enrolled" is read back
	 * through HostConfig to show the file was applied.
	 */
	private static final String CONFIG = HostTestSupport.config("host_plugin", "", "host_user", "admin",
		"host_user_admin_name", "enrolled", "host_user_admin_level", "1");
	private final Application app = RuntimeEnvironment.getApplication();
	private ManagementServer server;

	@Before
	public void setUp() throws Exception {
		// Robolectric keeps statics between tests, so without this the singletons would still hold
		// an earlier test's app and database.
		HostTestSupport.resetSingletons();
		server = new ManagementServer();
		server.putEnrollFile("config.xml", CONFIG.getBytes("UTF-8"), "DES");
		DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// The shadow DevicePolicyManager reports AdminReceiver as active before any enrollment
		// runs, here and in StatusActivityTest alike.
		shadowOf(dpm).setActiveAdmin(new ComponentName(app, AdminReceiver.class));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Plain http is allowed here; only requiredSslRefusesPlainUrl passes true.
	 */
	private String enroll(String assertionFile) throws Exception {
		return enroll(assertionFile, false);
	}

	/**
	 * Returns "" on REGISTERED and the ERROR extra on UNREGISTERED. If both are in the log, the
	 * later one in the list wins because every match overwrites result[0]. An UNREGISTERED without
	 * ERROR leaves result[0] null, so await keeps polling and fails after 30 s.
	 */
	private String enroll(String assertionFile, boolean forceSsl) throws Exception {
		JSONObject cfg = new JSONObject();
		cfg.put("enroll_force_ssl", forceSsl);
		cfg.put("enrollment_requested_from_ada", true);
		cfg.put("force_enrollment", true);
		cfg.put("enroll_input", server.url("/enroll"));
		cfg.put("ada_name", "com.example.installer");
		// Scanner.next returns the first whitespace-delimited token, so a trailing newline in the
		// base64 asset is dropped.
		cfg.put("assertion", new Scanner(getClass().getResourceAsStream("/assertion/" + assertionFile)).next());
		// The outcome is read from broadcasts rather than from this call, so the loop below polls
		// for it.
		Robolectric.buildIntentService(CatalystService.class, new Intent().putExtra("config", cfg.toString())).handleIntent();
		// A one-element array lets the lambda store its finding.
		String[] result = new String[1];
		await(() -> {
			for (Intent sent : HostTestSupport.broadcasts(app)) {
				if (sent.getAction().equals("com.lanretro.mobile.mdm.REGISTERED")) result[0] = "";
				if (sent.getAction().equals("com.lanretro.mobile.mdm.UNREGISTERED")) result[0] = sent.getStringExtra("ERROR");
			}
			return result[0] != null;
		});
		return result[0];
	}

	@Test
	public void assertionUnderTestRootEnrollsAgainstLocalServer() throws Exception {
		assertEquals("", enroll("test-root.b64"));
		File config = new File(app.getFilesDir(), "assets/config.xml.des");
		// The stored bytes are decoded as ISO-8859-1 so that every byte maps to one char. The key
		// "host_user" from the served XML must not appear as plain text in them.
		assertFalse(new String(Files.readAllBytes(config.toPath()), "ISO-8859-1").contains("host_user"));
		// HostConfig reading the same stored file still yields the served value.
		assertEquals("enrolled", new HostConfig(app).getValue("host_user_admin_name"));
		assertFalse(HostDatabase.getInstance(app).getProperty("enroll_version").isEmpty());
		assertTrue(server.posts("/enroll").get(0).contains("device_id="));
	}

	@Test
	public void enrollmentFailureCarriesServerMessage() throws Exception {
		server.setChallenge("expected");
		AgentPrefs.setChallenge(app, "wrong");
		// The server expects "expected" but the device sends "wrong". The server's message comes
		// back as the ERROR extra, and no config file is stored.
		assertEquals("Invalid enrollment challenge", enroll("test-root.b64"));
		assertFalse(new File(app.getFilesDir(), "assets/config.xml.des").exists());
	}

	@Test
	public void requiredSslRefusesPlainUrl() throws Exception {
		// The server URL is plain http, so with SSL required the request is refused before
		// anything is posted.
		assertTrue(enroll("test-root.b64", true).startsWith("HTTPS required"));
		assertTrue(server.posts("/enroll").isEmpty());
	}

	@Test
	public void assertionUnderAnotherRootIsRefused() throws Exception {
		// A valid-looking assertion under a different root is rejected before any enrollment post
		// is made.
		assertEquals("Assertion Failed.", enroll("other-root.b64"));
		assertTrue(server.posts("/enroll").isEmpty());
	}
}
