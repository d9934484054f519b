/*
 * Reads the vendor policy from the host configuration through Keys, an inner helper that prepends
 * a fixed prefix to each key and reads it from the outer config. The constructor builds Settings,
 * the restriction map and one entry per id in each list, and the entry constructors check required
 * and enumerated fields, so a bad value among those fails construction with ConfigException. Most
 * getters read the configuration again on each call, so a malformed boolean or number in an
 * unchecked field throws only when that getter is used. Settings alone parses its intervals and
 * hardware keys up front.
 */
package com.wellelix.android.athena.plugin.samsung;

import android.content.Context;

import com.wellelix.android.athena.agent.ConfigException;
import com.wellelix.android.athena.agent.ConfigProvider;
import com.wellelix.android.athena.agent.Utilities;
import com.wellelix.android.athena.plugin.host.HostPluginConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The vendor policy the Samsung worker applies, read once from the host configuration. The CA and
 * user certificates ("plugin_samsung_ca_cert", "plugin_samsung_client_cert") are read by
 * HostPluginConfig. Settings are "plugin_samsung_option_*" keys, restrictions the
 * "plugin_samsung_restrictions" list of "sdkSetter=true|false" words, and VPN profiles, Wi-Fi
 * networks, e-mail and Exchange accounts are id lists ("plugin_samsung_vpn" ...) whose entries
 * are "<list>_<id>_<field>" keys, like the certificates. Lists are space separated. Intervals are
 * seconds. A bad value throws ConfigException.
 */
public class PolicyPayload extends HostPluginConfig {

	/**
	 * Built once in the constructor; the lists are returned directly, not copied.
	 */
	private final Settings settings;
	private final RestrictionPolicy restrictionPolicy;
	private final List<VpnEntry> vpnProfiles = new ArrayList<VpnEntry>();
	private final List<WifiEntry> wifiNetworks = new ArrayList<WifiEntry>();
	private final List<EmailEntry> emailAccounts = new ArrayList<EmailEntry>();
	private final List<ExchangeEntry> exchangeAccounts = new ArrayList<ExchangeEntry>();

	public PolicyPayload(Context context, ConfigProvider config) {
		super(context, config);
		settings = new Settings("plugin_samsung_option_");
		restrictionPolicy = new RestrictionPolicy(getValue("plugin_samsung_restrictions"));
		// Each id gives an entry prefix: an id office in the VPN list reads its name from the list
		// key followed by _office_name.
		for (String id : Utilities.splitArgs(getValue("plugin_samsung_vpn"))) vpnProfiles.add(new VpnEntry("plugin_samsung_vpn_" + id + "_"));
		for (String id : Utilities.splitArgs(getValue("plugin_samsung_wifi"))) wifiNetworks.add(new WifiEntry("plugin_samsung_wifi_" + id + "_"));
		for (String id : Utilities.splitArgs(getValue("plugin_samsung_email"))) emailAccounts.add(new EmailEntry("plugin_samsung_email_" + id + "_"));
		for (String id : Utilities.splitArgs(getValue("plugin_samsung_exchange"))) exchangeAccounts.add(new ExchangeEntry("plugin_samsung_exchange_" + id + "_"));
	}

	public Settings getSettings() { return settings; }
	public RestrictionPolicy getRestrictionPolicy() { return restrictionPolicy; }
	public List<VpnEntry> getVpnProfiles() { return vpnProfiles; }
	public List<WifiEntry> getWifiNetworks() { return wifiNetworks; }
	public List<EmailEntry> getEmailAccounts() { return emailAccounts; }
	public List<ExchangeEntry> getExchangeAccounts() { return exchangeAccounts; }

	/** Reads the keys that start with its prefix. */
	class Keys {
		/**
		 * Includes the trailing underscore, so key suffixes are appended directly.
		 */
		final String prefix;

		Keys(String prefix) { this.prefix = prefix; }

		String s(String key) { return getValue(prefix + key); }

		/**
		 * An empty value gives the default; any other value Utilities.parseBoolean rejects becomes
		 * ConfigException naming the full key.
		 */
		boolean b(String key, boolean dflt) {
			String v = s(key);
			if (v.length() == 0) return dflt;
			try {
				return Utilities.parseBoolean(v);
			} catch (IllegalArgumentException e) {
				throw new ConfigException("Invalid Value: " + prefix + key);
			}
		}

		/**
		 * Empty gives 0; a non-integer becomes ConfigException with the full key.
		 */
		int i(String key) {
			String v = s(key);
			try {
				return v.length() == 0 ? 0 : Integer.parseInt(v);
			} catch (NumberFormatException e) {
				throw new ConfigException("Invalid Value: " + prefix + key);
			}
		}

		/**
		 * Space-separated words as a fixed-size list; Arrays.asList rejects add and remove.
		 */
		List<String> list(String key) { return Arrays.asList(Utilities.splitArgs(s(key))); }

		/**
		 * Seconds to milliseconds per word: 10 60 gives 10000 and 60000; an empty value gives one
		 * element, the default times 1000, so with 300 it is 300000.
		 */
		long[] seconds(String key, long dflt) {
			String[] words = Utilities.splitArgs(s(key));
			// At least one slot, so element 0 always exists for callers that take only the first.
			long[] ms = new long[Math.max(words.length, 1)];
			ms[0] = dflt * 1000;
			try {
				for (int n = 0; n < words.length; n++) ms[n] = Long.parseLong(words[n]) * 1000;
			} catch (NumberFormatException e) {
				throw new ConfigException("Invalid Value: " + prefix + key);
			}
			return ms;
		}

		/** A required value, or one of the allowed values ("" allowed). */
		String check(String key, List<String> allowed) {
			// With allowed null the value is required; with a list, empty passes and anything else
			// must appear exactly in it.
			String v = s(key);
			if (allowed == null ? v.length() == 0 : v.length() > 0 && !allowed.contains(v))
				throw new ConfigException((allowed == null ? "Missing Value: " : "Invalid Value: ") + prefix + key);
			return v;
		}
	}

	/**
	 * Reads the option keys; intervals and hardware keys are fixed when the policy is built,
	 * everything else on demand.
	 */
	public class Settings extends Keys {
		private final long applyInterval;
		private final long[] retryIntervals;
		/**
		 * Parsed once here, so a bad key fails at construction rather than at the getter.
		 */
		private final List<Integer> allowedKeys = new ArrayList<Integer>(), blockedKeys = new ArrayList<Integer>();

		Settings(String prefix) {
			super(prefix);
			// Only the first word is kept, so apply_interval defaults to 0 and extra words are
			// ignored.
			applyInterval = seconds("apply_interval", 0)[0];
			retryIntervals = seconds("retry_intervals", 300);
			// Pass 0 fills the allowed list and pass 1 the blocked one; a non-numeric key fails
			// with the name of the list it was in.
			for (int n = 0; n < 2; n++) {
				String key = n == 0 ? "allowed_hardware_keys" : "blocked_hardware_keys";
				try {
					for (String k : list(key)) (n == 0 ? allowedKeys : blockedKeys).add(Integer.valueOf(k));
				} catch (NumberFormatException e) {
					throw new ConfigException("Invalid Value: " + prefix + key);
				}
			}
		}

		/**
		 * These getters reread the configuration on each call; defaults apply only to empty
		 * values.
		 */
		public boolean isAdminRemovable() { return b("admin_removable", true); }
		public String getLockScreenText() { return s("lock_screen_text"); }
		public String getLicenseKey() { return s("license_key"); }
		public List<String> getKioskPackages() { return list("kiosk_packages"); }
		public List<Integer> getAllowedHardwareKeys() { return allowedKeys; }
		public List<Integer> getBlockedHardwareKeys() { return blockedKeys; }
		public boolean isStatusBarHidden() { return b("status_bar_hidden", false); }
		public boolean isNavigationBarHidden() { return b("navigation_bar_hidden", false); }
		public boolean isMultiWindowModeAllowed() { return b("multi_window_allowed", true); }
		public boolean shouldClearNotifications() { return b("clear_notifications", false); }
		public List<String> getAllowedPackages() { return list("allowed_packages"); }
		public List<String> getDeniedPackages() { return list("denied_packages"); }
		public List<String> getUninstallBlacklist() { return list("uninstall_blacklist"); }
		public List<String> getUninstallWhitelist() { return list("uninstall_whitelist"); }
		public List<String> getBlacklist() { return list("blacklist"); }
		public List<String> getWhitelist() { return list("whitelist"); }
		public long getApplyInterval() { return applyInterval; }
		public long[] getRetryIntervals() { return retryIntervals; }
	}

	/**
	 * Static, as it reads only the words passed in and no other key.
	 */
	public static class RestrictionPolicy {
		/**
		 * Keeps config order; a repeated setter keeps its first position but takes the last value.
		 */
		private final Map<String, Object> restrictions = new LinkedHashMap<String, Object>();

		RestrictionPolicy(String words) {
			for (String word : Utilities.splitArgs(words)) {
				// A word without = gives -1 here, and the failing substring becomes the same
				// ConfigException as a bad boolean.
				int eq = word.indexOf('=');
				try {
					restrictions.put(word.substring(0, eq), Boolean.valueOf(Utilities.parseBoolean(word.substring(eq + 1))));
				} catch (RuntimeException e) {
					throw new ConfigException("Invalid Value: plugin_samsung_restrictions " + word);
				}
			}
		}

		/**
		 * Enabled only when at least one setter was given.
		 */
		public boolean isEnabled() { return !restrictions.isEmpty(); }
		/**
		 * Callers get a read-only view, not a copy.
		 */
		public Map<String, Object> getRestrictions() { return Collections.unmodifiableMap(restrictions); }
	}

	/** A named, versioned entry: the device is changed when the version differs from the one applied. */
	public class Entry extends Keys {
		Entry(String prefix) {
			super(prefix);
			// Every entry must have a name; the subclass checks run after this one.
			check("name", null);
		}

		public String getName() { return s("name"); }
		/**
		 * The value is read twice, so an empty version reads as 1 and any other is returned as
		 * stored.
		 */
		public String getVersion() { return s("version").length() == 0 ? "1" : s("version"); }
	}

	public class VpnEntry extends Entry {
		VpnEntry(String prefix) {
			super(prefix);
			// An empty type passes; otherwise it must be one of the helper's known VPN types.
			check("type", SamsungPolicyHelper.vpnTypes);
		}

		public String getType() { return s("type"); }
		public String getServer() { return s("server"); }
		public String getUsername() { return s("username"); }
		public String getPassword() { return s("password"); }
		public String getPptpEncryption() { return s("pptp_encryption"); }
		public String getL2tpSecret() { return s("l2tp_secret"); }
		public String getIpSecPreSharedKey() { return s("ipsec_psk"); }
		public String getIpSecCaCertificate() { return s("ipsec_ca_cert"); }
		public String getIpSecUserCertificate() { return s("ipsec_user_cert"); }
		public String getIpSecIdentifier() { return s("ipsec_identifier"); }
	}

	public class WifiEntry extends Entry {
		WifiEntry(String prefix) {
			super(prefix);
			// Same rule for security: empty or one of the helper's Wi-Fi security types.
			check("security", SamsungPolicyHelper.wifiSecurityTypes);
		}

		public String getSecurity() { return s("security"); }
		public String getKey() { return s("key"); }
		public String getPhase2() { return s("phase2"); }
		public String getIdentity() { return s("identity"); }
		public String getAnonymousId() { return s("anonymous_id"); }
		public String getCaCertificate() { return s("ca_cert"); }
		public String getClientCertificate() { return s("client_cert"); }
	}

	public class EmailEntry extends Entry {
		EmailEntry(String prefix) {
			super(prefix);
			// An e-mail entry also needs an address.
			check("address", null);
		}

		public String getEmailAddress() { return s("address"); }
		public String getSignature() { return s("signature"); }
		public boolean isDefaultAccount() { return b("default", false); }
		public String getRecvProtocol() { return s("recv_protocol"); }
		public String getRecvAddress() { return s("recv_address"); }
		/**
		 * Ports read as 0 when empty.
		 */
		public int getRecvPort() { return i("recv_port"); }
		public String getRecvLogin() { return s("recv_login"); }
		public String getRecvPassword() { return s("recv_password"); }
		public boolean isRecvUseSsl() { return b("recv_ssl", false); }
		public boolean isRecvUseTls() { return b("recv_tls", false); }
		public boolean isRecvAcceptAllCertificates() { return b("recv_accept_all", false); }
		public String getSendProtocol() { return s("send_protocol"); }
		public String getSendAddress() { return s("send_address"); }
		public int getSendPort() { return i("send_port"); }
		public String getSendLogin() { return s("send_login"); }
		public String getSendPassword() { return s("send_password"); }
		public boolean isSendUseSsl() { return b("send_ssl", false); }
		public boolean isSendUseTls() { return b("send_tls", false); }
		public boolean isSendAcceptAllCertificates() { return b("send_accept_all", false); }
	}

	public class ExchangeEntry extends Entry {
		ExchangeEntry(String prefix) {
			super(prefix);
			// Exchange entries need both address and server; the address check runs first, so its
			// error wins when both are missing.
			check("address", null);
			check("server", null);
		}

		public String getEmailAddress() { return s("address"); }
		public String getServer() { return s("server"); }
		public String getDomain() { return s("domain"); }
		public String getUsername() { return s("username"); }
		public String getPassword() { return s("password"); }
		public String getAccountName() { return s("account_name"); }
		public String getSenderName() { return s("sender_name"); }
		public String getSignature() { return s("signature"); }
		/**
		 * Unlike the e-mail entry, SSL and contact sync default to on.
		 */
		public boolean isUseSsl() { return b("ssl", true); }
		public boolean isUseTls() { return b("tls", false); }
		public boolean isAcceptAllCertificates() { return b("accept_all", false); }
		public boolean isSyncContacts() { return b("sync_contacts", true); }
		/**
		 * Plain integers, 0 when empty; the unit is only what the getter names, minutes for the
		 * sync interval.
		 */
		public int getSyncIntervalMinutes() { return i("sync_interval"); }
		public int getMaxAttachmentSize() { return i("max_attachment_size"); }
		public int getAutoCompleteLimit() { return i("auto_complete_limit"); }
		public int getMaxSize() { return i("max_size"); }
		public int getDuration() { return i("duration"); }
		public int getPolicyMode() { return i("policy_mode"); }
		public int getDefaultDays() { return i("default_days"); }
		public int getMaxMessages() { return i("max_messages"); }
		public String getCertificatePath() { return s("cert_file"); }
		public String getCertificatePassword() { return s("cert_password"); }
	}
}
