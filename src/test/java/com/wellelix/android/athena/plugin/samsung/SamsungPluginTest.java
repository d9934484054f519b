/*
 * Runs the plug-in host with the vendor enterprise plug-in on a Robolectric device whose
 * enterprise API keeps what the plug-in sets. It checks that a full policy reaches the device,
 * comes back after a policy update, shows in status, is removed by wipe, and is held back without
 * device admin. startHost grants the vendor permission, optionally activates the admin, installs
 * three packages and writes a CA certificate before creating the host. awaitApply then waits for
 * the plug-in to record an apply attempt in its database.
 */
package com.wellelix.android.athena.plugin.samsung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.kioskmode.KioskMode;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.lanretro.gfs.TestPki;
import com.wellelix.android.athena.agent.AgentPrefs;
import com.wellelix.android.athena.agent.CommandResults;
import com.wellelix.android.athena.host.PluginHost;
import com.wellelix.android.athena.plugin.policy.AdminReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class SamsungPluginTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private PluginHost host;
	/**
	 * Read by startHost; the no-admin test sets it to false before starting.
	 */
	private boolean admin = true;

	@After
	public void tearDown() {
		if (host != null) host.stop();
	}

	/** A device with the vendor API, this app as its admin, a few packages and the policy's CA file. */
	private void startHost(String... policy) throws Exception {
		// The permission is granted before the host starts so it is already held when the first
		// apply runs.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.sec.ENTERPRISE_DEVICE_ADMIN");
		if (admin) shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
			.setActiveAdmin(new ComponentName(app, AdminReceiver.class));
		// The mail package goes to the kiosk, the game package is denied, and bad.app matches the
		// blacklist pattern; all three start enabled.
		for (String pkg : new String[] { "com.example.mail", "com.example.game", "com.bad.app" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = pkg;
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = pkg;
			info.applicationInfo.enabled = true;
			shadowOf(app.getPackageManager()).installPackage(info);
		}
		// The ca_cert file value certs/root.crt is resolved under an assets folder in the files
		// directory, so the certificate is written there.
		File cert = new File(app.getFilesDir(), "assets/certs/root.crt");
		cert.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(cert)) {
			// Only the root of a freshly made test hierarchy is written, in encoded form. Its
			// subject, CN=Corp Root, is what the status page later shows.
			out.write(new TestPki("CN=Corp Root", "CN=Corp CA", "CN=Signer").root.getEncoded());
		}
		List<String> config = new ArrayList<String>(Arrays.asList("host_plugin", "samsung",
			"host_plugin_samsung_code", SamsungPlugin.class.getName()));
		// The caller's keys follow the plug-in selection and alternate key and value.
		config.addAll(Arrays.asList(policy));
		host = new PluginHost(config.toArray(new String[0]));
	}

	private void startFullPolicy() throws Exception {
		// Named sections use indirection. A list key such as plugin_samsung_vpn names an id, and
		// that id's fields use keys built from the list key, the id and the field name, as in
		// plugin_samsung_vpn_office_server.
		startHost("plugin_samsung_option_lock_screen_text", "Property of Corp",
			"plugin_samsung_option_kiosk_packages", "com.example.mail",
			"plugin_samsung_option_blocked_hardware_keys", "3 187",
			"plugin_samsung_option_status_bar_hidden", "true",
			"plugin_samsung_option_denied_packages", "com.example.game",
			"plugin_samsung_option_uninstall_blacklist", "com.example.*",
			"plugin_samsung_option_blacklist", "com.bad.*",
			"plugin_samsung_option_apply_interval", "3600",
			"plugin_samsung_restrictions", "setCameraState=false setRoamingVoiceCalls=false",
			"plugin_samsung_ca_cert", "corp", "plugin_samsung_ca_cert_corp_name", "CorpRoot",
			"plugin_samsung_ca_cert_corp_file", "certs/root.crt",
			"plugin_samsung_vpn", "office", "plugin_samsung_vpn_office_name", "Office",
			"plugin_samsung_vpn_office_type", "L2TP_IPSEC_PSK", "plugin_samsung_vpn_office_server", "vpn.example.com",
			"plugin_samsung_vpn_office_username", "jo", "plugin_samsung_vpn_office_ipsec_psk", "s3cret",
			"plugin_samsung_wifi", "corp", "plugin_samsung_wifi_corp_name", "CorpNet",
			"plugin_samsung_wifi_corp_security", "PSK", "plugin_samsung_wifi_corp_key", "wifi-pass",
			"plugin_samsung_email", "work", "plugin_samsung_email_work_name", "Work",
			"plugin_samsung_email_work_address", "jo@example.com", "plugin_samsung_email_work_signature", "Jo",
			"plugin_samsung_email_work_recv_protocol", "imap", "plugin_samsung_email_work_recv_address", "imap.example.com",
			"plugin_samsung_email_work_recv_login", "jo", "plugin_samsung_email_work_recv_password", "imap-pass",
			"plugin_samsung_email_work_recv_ssl", "true",
			"plugin_samsung_email_work_send_protocol", "smtp", "plugin_samsung_email_work_send_address", "smtp.example.com",
			"plugin_samsung_email_work_send_login", "jo", "plugin_samsung_email_work_send_password", "smtp-pass",
			"plugin_samsung_exchange", "eas", "plugin_samsung_exchange_eas_name", "Corp Mail",
			"plugin_samsung_exchange_eas_address", "jo@corp.example.com", "plugin_samsung_exchange_eas_server", "eas.corp.example.com",
			"plugin_samsung_exchange_eas_username", "jo", "plugin_samsung_exchange_eas_domain", "CORP",
			"plugin_samsung_exchange_eas_password", "eas-pass");
		awaitApply();
	}

	private void awaitApply() throws Exception {
		// Polls until last_apply_attempt is non-empty, so a value left over from an earlier apply
		// makes it return at once.
		PluginHost.await(() -> SamsungDatabase.getInstance(app).getProperty("last_apply_attempt").length() > 0);
	}

	@Test
	public void applyPutsThePolicyOnTheDeviceAndReappliesOnUpdate() throws Exception {
		startFullPolicy();
		SamsungDatabase store = SamsungDatabase.getInstance(app);
		assertEquals("Success", store.getProperty("last_apply_result"));
		EnterpriseDeviceManager device = new EnterpriseDeviceManager(app);
		assertEquals("Property of Corp", device.getMiscPolicy().getCurrentLockScreenString());

		KioskMode kiosk = KioskMode.getInstance(app);
		assertTrue(kiosk.isKioskModeEnabled() && kiosk.isStatusBarHidden());
		// The blocked keys are given as the space-separated string 3 187 and come back as the
		// integer list 3, 187.
		assertEquals(Arrays.asList(3, 187), kiosk.getAllBlockedHardwareKeys());
		EnterpriseDeviceManager.ApplicationPolicy apps = device.getApplicationPolicy();
		assertEquals(Arrays.asList("com.example.mail"), new ArrayList<String>(apps.homeShortcuts.get(KioskMode.KIOSK_HOME)));
		// The denied package is disabled and, under the com.example.* uninstall blacklist, cannot
		// be uninstalled.
		assertFalse(apps.getApplicationStateEnabled("com.example.game"));
		// Matching the blacklist leaves bad.app enabled; it is uninstalled instead, as checked
		// below.
		assertTrue(apps.getApplicationStateEnabled("com.bad.app"));
		assertFalse(apps.getApplicationUninstallationEnabled("com.example.game"));
		// The wildcard blacklist is stored as an anchored regular expression: com.bad.* becomes
		// ^com\.bad\..*$, with the dots escaped and the star turned into .*.
		assertEquals(Arrays.asList("^com\\.bad\\..*$"), apps.getAppPackageNamesAllBlackLists().get(0).entries);
		assertEquals(Arrays.asList("com.bad.app"), new ArrayList<String>(apps.uninstalled));

		// The restrictions string holds space-separated setter=value pairs. Both false values land
		// on their policies, and the agent records that it restricted the camera.
		assertFalse(device.getRestrictionPolicy().isCameraEnabled(false));
		assertFalse(device.getRoamingPolicy().isRoamingVoiceCallsEnabled());
		assertTrue(AgentPrefs.getCameraRestrictedByAgent(app));

		// The certificate is stored under the configured name, not under its file name.
		assertEquals("CorpRoot", device.getSecurityPolicy().getCertificatesFromKeystore(1).get(0).getAlias());
		assertEquals("L2TP_IPSEC_PSK", device.getVpnPolicy().getType("Office"));
		assertEquals("s3cret", device.getVpnPolicy().getIPSecPreSharedKey("Office"));
		assertEquals("wifi-pass", device.getWifiPolicy().networks.get("CorpNet").get("psk"));
		EnterpriseDeviceManager.Account mail = device.getEmailAccountPolicy().getAllEmailAccounts()[0];
		assertEquals("imap-pass", mail.mHostAuthRecv.mPassword);
		assertEquals("smtp-pass", mail.mHostAuthSend.mPassword);
		assertEquals("Jo", mail.mSignature);
		assertTrue(mail.mHostAuthRecv.mUseSSL);
		EnterpriseDeviceManager.Account eas = device.getExchangeAccountPolicy().getAllEASAccounts()[0];
		assertEquals("jo", eas.mHostAuthRecv.mLogin);
		assertEquals("CORP", eas.mHostAuthRecv.mDomain);
		assertEquals("eas-pass", eas.mHostAuthRecv.mPassword);
		// Each applied Wi-Fi network gets a version property, 1 after the first apply; wipe later
		// clears all such properties.
		assertEquals("1", store.getProperty("wifi_version_CorpNet"));

		// A network removed on the device comes back on the next policy update.
		device.getWifiPolicy().removeNetworkConfiguration("CorpNet");
		// Clearing the attempt makes awaitApply wait for the apply that the broadcast triggers,
		// instead of returning on the old value.
		store.setProperty("last_apply_attempt", (String) null);
		// Naming the app's own broadcast permission means only receivers holding that permission
		// get the update.
		app.sendBroadcast(new Intent("com.wellelix.android.athena.plugin.policy.PolicyEngine.ACTION_UPDATE"),
			app.getPackageName() + ".permission.BROADCAST");
		awaitApply();
		assertEquals("wifi-pass", device.getWifiPolicy().networks.get("CorpNet").get("psk"));
		// Reapplying restores the removed network but still leaves one e-mail account, so an
		// existing account is not added twice.
		assertEquals(1, device.getEmailAccountPolicy().getAllEmailAccounts().length);
	}

	@Test
	public void statusReportsTheDeviceByPageSoapAndProperty() throws Exception {
		startFullPolicy();
		// The status page, the SOAP GetStatus reply and the Status property all draw on the
		// applied state: certificate alias with subject, VPN type, Wi-Fi security, and the receive
		// account shown as protocol login@server.
		String page = host.get("/samsung/");
		assertTrue(page, page.startsWith("HTTP/1.0 200") && page.contains("Lock screen text: Property of Corp"));
		assertTrue(page, page.contains("<td>CorpRoot</td><td>CN=Corp Root</td>") && page.contains("<td>Office</td><td>L2TP_IPSEC_PSK</td>")
			&& page.contains("<td>CorpNet</td><td>PSK</td>") && page.contains("imap jo@imap.example.com"));
		String soap = host.soap("/samsung/soap/", "urn:Samsung", "GetStatus", "");
		assertTrue(soap, soap.startsWith("HTTP/1.0 200") && soap.contains("eas.corp.example.com") && soap.contains("Success"));

		ShadowBuild.setManufacturer("samsung");
		CommandResults status = (CommandResults) host.module(SamsungPlugin.class).getProperty("Status");
		assertEquals(1, ((CommandResults) status.get("ExchangeAccounts")).size());
	}

	@Test
	public void wipeCommandRemovesWhatWasApplied() throws Exception {
		startFullPolicy();
		// host.push does not wait, so the test polls until the VPN list is empty and then checks
		// the rest.
		host.push("samsung wipe");
		EnterpriseDeviceManager device = new EnterpriseDeviceManager(app);
		PluginHost.await(() -> device.getVpnPolicy().getVpnList().length == 0);
		assertTrue(device.getWifiPolicy().getNetworkSSIDList().isEmpty());
		assertTrue(device.getSecurityPolicy().getCertificatesFromKeystore(1).isEmpty());
		assertEquals(0, device.getEmailAccountPolicy().getAllEmailAccounts().length);
		assertEquals(0, device.getExchangeAccountPolicy().getAllEASAccounts().length);
		// Wipe leaves the lock-screen text empty, whereas a device where nothing was ever applied
		// reports null, as the no-admin test shows.
		assertEquals("", device.getMiscPolicy().getCurrentLockScreenString());
		assertTrue(SamsungDatabase.getInstance(app).getPropertyNames("*_version_*").isEmpty());
	}

	@Test
	public void licenceActivationIsRefusedAndItsStatusRecorded() throws Exception {
		startHost("plugin_samsung_option_license_key", "KEY-FROM-CONSOLE");
		SamsungDatabase store = SamsungDatabase.getInstance(app);
		// The licence key is sent for activation at startup. The test waits for any elmStatus,
		// which here is fail with an error message.
		PluginHost.await(() -> store.getProperty("elmStatus").length() > 0);
		assertEquals("fail", store.getProperty("elmStatus"));
		assertEquals("Invalid license.", store.getProperty("elmErrorMessage"));
		boolean collect = false;
		// A refused licence still leads to a collection request through the host's plug-in action.
		for (Intent sent : PluginHost.broadcasts(RuntimeEnvironment.getApplication()))
			collect |= sent.getAction().endsWith("HostEngine.ACTION_PLUGIN")
				&& sent.getIntExtra("id", 0) == com.wellelix.android.athena.R.string.collector_action_process;
		assertTrue(collect);
	}

	@Test
	public void withoutDeviceAdminNothingIsAppliedAndTheRetryIntervalIsUsed() throws Exception {
		// Without an active admin, the apply is recorded as a failure and nothing reaches the
		// device.
		admin = false;
		startHost("plugin_samsung_option_lock_screen_text", "Property of Corp",
			"plugin_samsung_option_retry_intervals", "60 600");
		awaitApply();
		SamsungDatabase store = SamsungDatabase.getInstance(app);
		assertEquals("Failure", store.getProperty("last_apply_result"));
		// Retry intervals are in seconds and RetryInterval is in milliseconds, so after the first
		// failure the first entry, 60, gives 60000.
		assertEquals("60000", store.getProperty("RetryInterval"));
		assertEquals(null, new EnterpriseDeviceManager(app).getMiscPolicy().getCurrentLockScreenString());
	}
}
