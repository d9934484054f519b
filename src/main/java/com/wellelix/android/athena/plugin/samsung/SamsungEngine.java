/*
 * Owns at most one SamsungWorker and wraps its lifecycle: activate submits a non-empty licence key
 * and creates the worker once, and deactivate stops and drops it. Cleanup walks the property names
 * kept in the SamsungDatabase singleton, reads each name's prefix to pick the device object to
 * remove, then clears that record. The status report combines stored apply times and licence state
 * with live queries through EnterpriseDeviceManagerWrapper, nested as CommandResults. The three
 * methods that touch the worker field are synchronized on the engine, while buildStatusReport is
 * not and reads only the store and the device.
 */
package com.wellelix.android.athena.plugin.samsung;

import android.content.Context;

import com.wellelix.android.athena.agent.AgentContext;
import com.wellelix.android.athena.agent.CommandResults;
import com.wellelix.android.athena.enterprise.AdminCertificate;
import com.wellelix.android.athena.enterprise.CertificateManager;
import com.wellelix.android.athena.enterprise.EmailAccount;
import com.wellelix.android.athena.enterprise.EmailAccountPolicy;
import com.wellelix.android.athena.enterprise.EnterpriseDeviceManagerWrapper;
import com.wellelix.android.athena.enterprise.ExchangeAccountWrapper;
import com.wellelix.android.athena.enterprise.LicenseManagerWrapper;
import com.wellelix.android.athena.enterprise.VpnPolicyHelper;
import com.wellelix.android.athena.enterprise.WifiPolicyHelper;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

/**
 * Runs the Samsung worker while the plugin is active, asks for the ELM licence, removes what the
 * worker applied, and reports the device's state.
 */
class SamsungEngine {

	private final AgentContext host;
	private final PolicyPayload policy;
	private final Context context;
	/**
	 * Null until activate and again after deactivate; repeated activate calls reuse the existing
	 * worker.
	 */
	private SamsungWorker worker = null;

	SamsungEngine(AgentContext host, PolicyPayload policy) {
		this.host = host;
		this.policy = policy;
		this.context = host.getContext();
	}

	/**
	 * The key is submitted on every call when non-empty, even if a worker already runs; an empty
	 * key skips licensing but still creates the worker.
	 */
	synchronized void activate() {
		String key = policy.getSettings().getLicenseKey();
		if (key.length() > 0) new LicenseManagerWrapper(context).activateLicense(key);
		if (worker == null) worker = new SamsungWorker(host, policy);
	}

	/**
	 * A second call finds worker null and only reassigns null.
	 */
	synchronized void deactivate() {
		if (worker != null) worker.stop();
		worker = null;
	}

	/**
	 * Stops applying, then removes from the device every certificate, VPN profile, Wi-Fi network
	 * and account the worker recorded in samsung.db, and the lock-screen text, with their records.
	 */
	synchronized void wipeOutdatedEntries() {
		// Stops the worker first so it cannot apply again while records are removed; the engine
		// stays inactive until activate is called again.
		deactivate();
		SamsungDatabase store = SamsungDatabase.getInstance(context);
		EnterpriseDeviceManagerWrapper manager = new EnterpriseDeviceManagerWrapper(context);
		CertificateManager certs = manager.getCertificateManager();
		EmailAccountPolicy email = manager.getEmailAccountPolicy();
		ExchangeAccountWrapper exchange = manager.getExchangeAccountWrapper();
		// Each name that matches a known prefix has its device object removed and its record
		// cleared; any other name reaches continue and keeps its record.
		for (String key : store.getPropertyNames("*")) {
			// Text after the second underscore: "wifi_version_Home" has underscores at 4 and 12,
			// so name is "Home". With no underscore both indexOf calls give -1 and name is the
			// whole key.
			String name = key.substring(key.indexOf('_', key.indexOf('_') + 1) + 1);
			// Text after '|', so "x|y" gives "y"; without '|' indexOf is -1 and address is the
			// whole key.
			String address = key.substring(key.indexOf('|') + 1);
			// 8 and 10 are the lengths of "ca_cert_" and "user_cert_", so the rest of the key is
			// the alias passed on.
			if (key.startsWith("ca_cert_")) certs.removeCaCertificate(key.substring(8));
			else if (key.startsWith("user_cert_")) certs.removeUserCertificate(key.substring(10));
			else if (key.startsWith("vpn_version_")) manager.getVpnPolicyHelper().deleteProfile(name);
			else if (key.startsWith("wifi_version_")) manager.getWifiPolicyHelper().removeNetworkConfiguration(name);
			else if (key.startsWith("email_version_")) {
				// Matched case-insensitively, and every matching account is deleted, not just the
				// first.
				for (EmailAccount account : email.getAllAccounts())
					if (address.equalsIgnoreCase(account.getEmailAddress())) email.deleteAccount(account.getId());
			} else if (key.startsWith("exchange_version_")) {
				for (EmailAccount account : exchange.getAllAccounts())
					if (address.equalsIgnoreCase(account.getEmailAddress())) exchange.deleteAccount(account.getId());
			} else if (key.equals("LOCK_SCREEN_TEXT")) manager.setLockScreenString("");
			else continue;
			// The cast selects the String overload of setProperty for the null argument.
			store.setProperty(key, (String) null);
		}
	}

	/**
	 * Values are dates, strings or nested CommandResults, each put under the name given as the
	 * second argument; string fields from the device pass through text or masked, so none is null.
	 */
	CommandResults buildStatusReport() {
		SamsungDatabase store = SamsungDatabase.getInstance(context);
		EnterpriseDeviceManagerWrapper manager = new EnterpriseDeviceManagerWrapper(context);
		CommandResults report = new CommandResults();
		report.put(new Date(), "LocalTime");
		// date turns the stored millisecond text into a Date, with an empty value giving the
		// epoch.
		report.put(date(store.getProperty("last_apply_attempt")), "LastApplyAttempt");
		report.put(store.getProperty("last_apply_result"), "LastApplyResult");
		report.put(date(store.getProperty("last_apply_success")), "LastApplySuccess");
		report.put(store.getLastMessage(), "LastMessage");
		report.put(store.getProperty("elmStatus"), "LicenseStatus");
		report.put(store.getProperty("elmErrorMessage"), "LicenseMessage");

		CommandResults settings = new CommandResults();
		settings.put(text(manager.getLockScreenString()), "LockScreenText");
		settings.put(text(manager.getExchangeAccountWrapper().getDeviceId()), "ExchangeDeviceID");
		report.put(settings, "Settings");

		CertificateManager certs = manager.getCertificateManager();
		report.put(certificates(certs.getKeystoreCertificates(1)), "CACertificates");
		report.put(certificates(certs.getKeystoreCertificates(6)), "ClientCertificates");

		CommandResults vpns = new CommandResults();
		VpnPolicyHelper vpn = manager.getVpnPolicyHelper();
		// Each profile becomes one "VpnProfile" child; passwords, L2TP secret and PSK go through
		// masked so only whether they are set is reported.
		for (String name : vpn.listProfiles()) {
			CommandResults v = new CommandResults();
			v.put(name, "Name");
			v.put(text(vpn.getProfileType(name)), "Type");
			v.put(text(vpn.getServerName(name)), "Server");
			v.put(text(vpn.getUserName(name)), "Username");
			v.put(masked(vpn.getUserPassword(name)), "Password");
			v.put(masked(vpn.getL2tpSecret(name)), "L2TPSecret");
			v.put(masked(vpn.getIpSecPreSharedKey(name)), "IPSecPSK");
			v.put(text(vpn.getIpSecCaCertificate(name)), "IPSecCACert");
			v.put(text(vpn.getIpSecUserCertificate(name)), "IPSecUserCert");
			v.put(text(vpn.getIpSecIdentifier(name)), "IPSecIdentifier");
			vpns.put(v, "VpnProfile");
		}
		report.put(vpns, "VpnProfiles");

		CommandResults nets = new CommandResults();
		WifiPolicyHelper wifi = manager.getWifiPolicyHelper();
		for (String ssid : wifi.listNetworkSsids()) {
			CommandResults w = new CommandResults();
			w.put(ssid, "Name");
			w.put(text(wifi.getNetworkLinkSecurity(ssid)), "Security");
			w.put(text(wifi.getNetworkIdentityValue(ssid)), "EapUserID");
			w.put(text(wifi.getNetworkAnonymousIdValue(ssid)), "EapAnonID");
			w.put(text(wifi.getNetworkCaCertificate(ssid)), "EapCACert");
			w.put(text(wifi.getNetworkClientCertificate(ssid)), "EapUserCert");
			nets.put(w, "WifiNetwork");
		}
		report.put(nets, "WifiNetworks");

		report.put(accounts(manager.getEmailAccountPolicy().getAllAccounts()), "EmailAccounts");
		report.put(accounts(manager.getExchangeAccountWrapper().getAllAccounts()), "ExchangeAccounts");
		return report;
	}

	/**
	 * The cast means every certificate returned must be X.509, or a ClassCastException ends the
	 * whole report; the thumbprint is a SHA-1 digest.
	 */
	private static CommandResults certificates(List<AdminCertificate> list) {
		CommandResults results = new CommandResults();
		for (AdminCertificate cert : list) {
			X509Certificate x509 = (X509Certificate) cert.getCertificate();
			CommandResults c = new CommandResults();
			c.put(text(cert.getAlias()), "Name");
			c.put(SamsungPolicyHelper.principalToSafeString(x509.getSubjectX500Principal()), "IssuedTo");
			c.put(SamsungPolicyHelper.principalToSafeString(x509.getIssuerX500Principal()), "IssuedBy");
			c.put(x509.getNotBefore(), "ValidFrom");
			c.put(x509.getNotAfter(), "ExpiresOn");
			c.put(SamsungPolicyHelper.getSerialNumberHex(x509), "SerialNumber");
			c.put(SamsungPolicyHelper.getCertificateDigest(x509, "SHA-1"), "Thumbprint");
			results.put(c, "Certificate");
		}
		return results;
	}

	private static CommandResults accounts(List<EmailAccount> list) {
		CommandResults results = new CommandResults();
		for (EmailAccount account : list) {
			CommandResults a = new CommandResults();
			a.put(text(account.getDisplayName()), "DisplayName");
			a.put(text(account.getEmailAddress()), "EmailAddress");
			a.put(text(account.getSenderName()), "SenderName");
			a.put(text(account.getSignature()), "SignatureText");
			a.put(text(account.getRecvProtocol()), "IncomingProtocol");
			a.put(text(account.getRecvAddress()), "IncomingServer");
			a.put(text(account.getRecvLogin()), "IncomingUsername");
			a.put(text(account.getSendProtocol()), "OutgoingProtocol");
			a.put(text(account.getSendAddress()), "OutgoingServer");
			a.put(text(account.getSendLogin()), "OutgoingUsername");
			results.put(a, "Account");
		}
		return results;
	}

	/**
	 * Maps a missing value to "" so report fields are always strings.
	 */
	private static String text(String value) {
		return value == null ? "" : value;
	}

	/** Shows only whether a secret is set, never its value. */
	private static String masked(String value) {
		// An empty string counts as unset, the same as null.
		return value == null || value.length() == 0 ? "" : "********";
	}

	/** A stored time in milliseconds; 0 when none is stored. */
	private static Date date(String millis) {
		// Expects decimal milliseconds, so "1500" gives 1.5 seconds after the epoch; a non-numeric
		// value throws NumberFormatException.
		return new Date(millis.length() == 0 ? 0 : Long.parseLong(millis));
	}
}
