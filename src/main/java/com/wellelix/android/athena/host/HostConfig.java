/*
 * Loads key/value configuration from XML in the app assets and then from a config file in the
 * private files directory, adds device and app facts under underscore keys, expands {name}
 * references, and serves the result through getValue and matchKeys plus typed views. The
 * constructor drives everything in a fixed order. First, both XML sources feed parseConfig, which
 * stores entries through putValue into a shared sorted map and queues include names in
 * includeFiles. Next, loadDeviceInfo adds device values and every value is expanded. Only
 * afterwards are the nested config objects built, each reading its keys from the expanded map by a
 * common prefix. Some results are also pushed to AgentPrefs and HostDatabase.
 */
package com.wellelix.android.athena.host;

import android.content.Context;
import android.util.Log;

import com.wellelix.android.athena.agent.AgentPrefs;
import com.wellelix.android.athena.agent.ConfigException;
import com.wellelix.android.athena.agent.ConfigProvider;
import com.wellelix.android.athena.agent.FileDataProtector;
import com.wellelix.android.athena.agent.ItemProvider;
import com.wellelix.android.athena.agent.PackageMatcher;
import com.wellelix.android.athena.agent.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Provides access to configuration items. It reads key/value pairs from XML
 * files named <code>config.xml</code>.
 * <p>
 * The file is read first from the application assets, then from the
 * <code>files/assets</code> directory. In that directory the file may be
 * stored encrypted with <code>FileDataProtector</code> and saved with a
 * <code>.des</code> file extension.
 * <p>
 * A file may name further files in <code>&lt;include&gt;</code> elements.
 * Included files are looked up in the same directory with a <code>.des</code>
 * file extension.
 * <p>
 * Keys are trimmed of white space and converted to lower case. The case of
 * the values is preserved. Keys must match the regular expression
 * <code>[a-zA-Z][a-zA-Z0-9_]*</code>.
 * <p>
 * Values may refer to other values, including device values, as {name}.
 * {u:name} inserts the value passed through <code>Utilities.urlEncode</code>,
 * and {{ inserts a literal brace. If a name is not defined when expanding
 * such a variable, an exception is thrown.
 */
class HostConfig implements ConfigProvider
{
	// Public Class(es)

	/**
	 * General options such as the wake interval and the library settings.
	 * Missing values keep their defaults; invalid values throw an exception.
	 */
	public class OptionConfig
	{
		// Attribute(s)
		private int wakeInterval = 0;
		private int wakeDuration = 0;
		private String trustedCerts = null;
		private String libraryManifestUrl = null;
		private int iconCacheDays = 7;
		private String senderEmail = null;
		private String registerUrl = null;
		private String feedbackUrl = null;
		private boolean restrictPhonenumber = false;

		// Private Constructor(s)
		private OptionConfig(String name)
		{
			// The interval must lie in 0..86400 (24*60*60), and an empty value keeps 0; a parse
			// failure or range miss is rethrown as a ConfigException naming the key.
			try
			{
				String value = getValue(name + "_wake_interval");
				if (value.length() > 0) {
					wakeInterval = Utilities.parseIntWithUnits(value);
					if ((wakeInterval < 0)
						|| (wakeInterval > 24 * 60 * 60)) {
						throw new NumberFormatException();
					}
				}
			}
			catch (NumberFormatException e) {
				throw new ConfigException("Invalid Value: " + name +
					"_wake_interval");
			}

			// The duration is checked against the interval parsed above, so these blocks must stay
			// in this order; with no interval set (0), any positive duration such as 60 is
			// rejected.
			try
			{
				String value = getValue(name + "_wake_duration");
				if (value.length() > 0) {
					wakeDuration = Utilities.parseIntWithUnits(value);
					if ((wakeDuration < 0)
						|| (wakeDuration > wakeInterval)) {
						throw new NumberFormatException();
					}
				}
			}
			catch (NumberFormatException e) {
				throw new ConfigException("Invalid Value: " + name +
					"_wake_duration");
			}

			trustedCerts = getValue(name + "_trusted_certs");

			libraryManifestUrl
				= getValue(name + "_library_manifest_url");

			// An empty value keeps the default of 7, and any non-negative number is accepted; the
			// outer constructor later writes the result to HostDatabase.
			try
			{
				String value
					= getValue(name + "_library_icon_cache_days");
				if (value.length() > 0) {
					iconCacheDays = Utilities.parseIntWithUnits(value);
					if (iconCacheDays < 0) throw new NumberFormatException();
				}
			}
			catch (NumberFormatException e) {
				throw new ConfigException("Invalid Value: " + name
					+ "_library_icon_cache_days");
			}

			senderEmail = getValue(name + "_c2dm_sender_email");
			registerUrl = getValue(name + "_c2dm_register_url");
			feedbackUrl = getValue(name + "_c2dm_feedback_url");
		
			// Boolean.parseBoolean gives true only for the text true in any letter case, so an
			// empty or other value yields false.
			try
			{
				String value
					= getValue(name + "_restrict_phonenumber");
				restrictPhonenumber = Boolean.parseBoolean(value);
			}
			catch (Exception e) {
				restrictPhonenumber = false;
			}
		}

		// Public Method(s)
		public int getWakeInterval() { return wakeInterval; }
		public int getWakeDuration() { return wakeDuration; }
		public String getTrustedCerts() { return trustedCerts; }
		public String getLibraryManifestUrl() { return libraryManifestUrl; }
		public int getIconCacheDays() { return iconCacheDays; }
		public String getSenderEmail() { return senderEmail; }
		public String getRegisterUrl() { return registerUrl; }
		public String getFeedbackUrl() { return feedbackUrl; }
		
	}

	/**
	 * Tunnel server settings. When no server host is configured, the host is
	 * null and the other values are not read; otherwise invalid or missing
	 * values throw an exception.
	 */
	public class TunnelConfig
	{
		// Attribute(s)
		private String serverHost = null;
		private int serverPort = 0;
		private int serverOptions = 0;
		private String clientInfo = null;
		private int[] retryDelays = null;
		private int maxSessions = 0;
		private int idleTimeout = 0;
		private int activeTimeout = 0;
		private String clientCert = null;
		private String trustedCerts = null;

		// Private Constructor(s)
		private TunnelConfig(String name)
		{
			// An empty host turns the tunnel off: the host becomes null and every other field
			// keeps its zero or null default.
			serverHost = getValue(name + "_server_host");
			if (serverHost.length() == 0)
			{
				serverHost = null;
			}
			else
			{
				// Once a host is set, the port must parse to 1..65535.
				try
				{
					serverPort = Utilities.parseIntWithUnits(
						getValue(name + "_server_port"));
					if ((serverPort < 1) || (serverPort > 65535)) throw
						new NumberFormatException();
				}
				catch (NumberFormatException e) {
					throw new ConfigException("Invalid Value: " + name +
						"_server_port");
				}

				// The options must parse to a non-negative number.
				try {
					serverOptions = Utilities.parseIntWithUnits(
						getValue(name + "_server_options"));
					if (serverOptions < 0) throw
						new NumberFormatException();
				}
				catch (NumberFormatException e) {
					throw new ConfigException("Invalid Value: " +
						name + "_server_options");
				}

				clientInfo = getValue(name + "_client_info");
				if (clientInfo.length() == 0) {
					throw new ConfigException("Missing Value: " + name +
						"_client_info");
				}

				// At least one retry entry is required, and each must be 1..3600 before it is
				// scaled by 1000, so entries 5 and 30 give {5000, 30000}.
				try
				{
					String[] temp = Utilities.splitArgs(
						getValue(name + "_retry_delay"));
					if (temp.length == 0) throw new NumberFormatException();
					retryDelays = new int[temp.length];
					for (int i = 0; i < temp.length; ++i)
					{
						retryDelays[i] = Utilities.parseIntWithUnits(temp[i]);
						if ((retryDelays[i] < 1)
							|| (retryDelays[i] > 60 * 60)) {
							throw new NumberFormatException();
						}
						retryDelays[i] *= 1000;
					}
				}
				catch (NumberFormatException e) {
					throw new ConfigException("Invalid Value: " + name +
						"_retry_delay");
				}

				// Sessions must be between 1 and 8 inclusive.
				try
				{
					maxSessions = Utilities.parseIntWithUnits(
						getValue(name + "_max_sessions"));
					if ((maxSessions < 1) || (maxSessions > 8)) {
						throw new NumberFormatException();
					}
				}
				catch (NumberFormatException e) {
					throw new ConfigException("Invalid Value: " + name +
						"_max_sessions");
				}

				// The idle timeout must be 1..3600 and is stored scaled by 1000, so 60 becomes
				// 60000.
				try
				{
					idleTimeout = Utilities.parseIntWithUnits(
						getValue(name + "_idle_timeout"));
					if ((idleTimeout < 1) || (idleTimeout > 60 * 60)) {
						throw new NumberFormatException();
					}
					idleTimeout *= 1000;
				}
				catch (NumberFormatException e) {
					throw new ConfigException("Invalid Value: " + name +
						"_idle_timeout");
				}

				// Unlike the idle timeout, the active timeout may be 0; it is also scaled by 1000.
				try
				{
					activeTimeout = Utilities.parseIntWithUnits(
						getValue(name + "_active_timeout"));
					if ((activeTimeout < 0) || (activeTimeout > 60 * 60)) {
						throw new NumberFormatException();
					}
					activeTimeout *= 1000;
				}
				catch (NumberFormatException e) {
					throw new ConfigException("Invalid Value: " + name +
						"_active_timeout");
				}

				clientCert = getValue(name + "_client_cert");
				trustedCerts = getValue(name + "_trusted_certs");
			}
		}

		// Public Method(s)
		public String getServerHost() { return serverHost; }
		public int getServerPort() { return serverPort; }
		public int getServerOptions() { return serverOptions; }
		public String getClientInfo() { return clientInfo; }
		/**
		 * Returns a copy so that callers cannot change the stored delays.
		 */
		public int[] getRetryDelays() { return retryDelays.clone(); }
		public int getMaxSessions() { return maxSessions; }
		public int getIdleTimeout() { return idleTimeout; }
		public int getActiveTimeout() { return activeTimeout; }
		public String getClientCert() { return clientCert; }
		public String getTrustedCerts() { return trustedCerts; }
	}

	
	/**
	 * SCEP settings. They are enabled when a URL is configured.
	 */
	public class ScepConfig
	{
		// Attribute(s)
	    private String url = "";
		private String subject = "";
		private String challenge = "";
		private int keySize = 2048;

		/**
		 * The field defaults are overwritten from getValue, which returns an empty string for
		 * unset keys, so isEnabled depends only on whether host_scep_url was set.
		 */
		private ScepConfig(String name)
		{
			url = getValue(name + "_url");
			subject = getValue(name + "_subject");
			challenge = getValue(name + "_challenge");
		}

		// Public Method(s)
		public String getUrl() { return url; }
		public String getSubject() { return subject; }
		public String getChallenge() { return challenge; }
		public boolean isEnabled() { return url.length() != 0; }
	}
	
	
	
	/**
	 * A plugin entry. The code is required.
	 */
	public class Plugin
	{
		// Attribute(s)
		private String code = null;
		private String name = null;

		// Private Constructor(s)
		private Plugin(String item)
		{
			// An empty code throws here; the outer constructor catches that exception for plugins
			// only and skips the entry.
			code = getValue(item + "_code");
			if (code.length() == 0)
			{
				throw new ConfigException("Missing Value: " + item +
					"_code");
			}

			name = getValue(item + "_name");
		}

		// Public Method(s)
		public String getCode() { return code; }
		public String getName() { return name; }
	}

	/**
	 * A certificate rule. The patterns and the keystore are required.
	 */
	public class CertRule
	{
		// Attribute(s)
		private String patterns = null;
		private String keystore = null;

		// Private Constructor(s)
		private CertRule(String item)
		{
			// Both keys are required; a missing one throws a ConfigException that the outer
			// constructor does not catch, so the whole load aborts.
			patterns = getValue(item + "_patterns");
			if (patterns.length() == 0)
			{
				throw new ConfigException("Missing Value: " + item +
					"_patterns");
			}

			keystore = getValue(item + "_keystore");
			if (keystore.length() == 0)
			{
				throw new ConfigException("Missing Value: " + item +
					"_keystore");
			}
		}

		// Public Method(s)
		public String getPatterns() { return patterns; }
		public String getKeystore() { return keystore; }
	}

	/**
	 * A header rule. The patterns, the field and the value are required.
	 */
	public class HeaderRule
	{
		// Attribute(s)
		private String patterns = null;
		private String field = null;
		private String value = null;

		// Private Constructor(s)
		private HeaderRule(String item)
		{
			// The outer method is called through HostConfig.this because this class declares its
			// own no-argument getValue, which hides the outer method of the same name.
			patterns = HostConfig.this.getValue(item + "_patterns");
			if (patterns.length() == 0)
			{
				throw new ConfigException("Missing Value: " + item +
					"_patterns");
			}

			field = HostConfig.this.getValue(item + "_field");
			if (field.length() == 0)
			{
				throw new ConfigException("Missing Value: " + item +
					"_field");
			}

			value = HostConfig.this.getValue(item + "_value");
			if (value.length() == 0)
			{
				throw new ConfigException("Missing Value: " + item +
					"_value");
			}
		}

		// Public Method(s)
		public String getPatterns() { return patterns; }
		public String getField() { return field; }
		public String getValue() { return value; }
	}

	/**
	 * A user entry. The name is required and the level must not be negative.
	 */
	public class UserConfig
	{
		// Attribute(s)
		private String name = null;
		private int level = 0;
		private String password = null;

		// Private Constructor(s)
		private UserConfig(String item)
		{
			name = getValue(item + "_name");
			if (name.length() == 0)
			{
				throw new ConfigException("Missing Value: " + item +
					"_name");
			}

			// The level must parse to a non-negative number; an empty password is accepted.
			try
			{
				level = Utilities.parseIntWithUnits(
					getValue(item + "_level"));
				if (level < 0) throw new NumberFormatException();
			}
			catch (NumberFormatException e) {
				throw new ConfigException("Invalid Value: " + item +
					"_level");
			}

			password = getValue(item + "_password");
		}

		// Public Method(s)
		public String getName() { return name; }
		public int getLevel() { return level; }
		public String getPassword() { return password; }
	}

	/**
	 * A level token. The token is required and the value must not be
	 * negative.
	 */
	public class LevelConfig
	{
		// Attribute(s)
		private String token = null;
		private int level = 0;

		// Private Constructor(s)
		private LevelConfig(String item)
		{
			token = getValue(item + "_token");
			if (token.length() == 0)
			{
				throw new ConfigException("Missing Value: " + item +
					"_token");
			}

			// The value must parse to a non-negative number.
			try
			{
				level = Utilities.parseIntWithUnits(
					getValue(item + "_value"));
				if (level < 0) throw new NumberFormatException();
			}
			catch (NumberFormatException e) {
				throw new ConfigException("Invalid Value: " + item +
					"_value");
			}
		}

		// Public Method(s)
		public String getToken() { return token; }
		public int getLevel() { return level; }
	}

	/**
	 * A resource entry. The name is required.
	 */
	public class Resource
	{
		// Attribute(s)
		private String name = null;
		private String type = null;

		// Private Constructor(s)
		private Resource(String item)
		{
			name = getValue(item + "_name");
			if (name.length() == 0)
			{
				throw new ConfigException("Missing Value: " + item +
					"_name");
			}

			type = getValue(item + "_type");
		}

		// Public Method(s)
		public String getName() { return name; }
		public String getType() { return type; }
	}



	// Private Class Attribute(s)
	private static Context appContext = null;

	
	// Private Attribute(s)
	private ItemProvider settings = null;
	/**
	 * Sorted map of lower-case keys to values, shared by all loaders and by expansion; keys
	 * beginning with an underscore hold device and app values.
	 */
	private Map<String, String> values = null;
	private OptionConfig option = null;
	private TunnelConfig tunnel = null;
	private ScepConfig  scep = null;
	private List<Plugin> plugins = null;
	private List<CertRule> certs = null;
	private List<HeaderRule> headers = null;
	private List<UserConfig> users = null;
	private List<LevelConfig> levels = null;
	private List<Resource> resources = null;
	/**
	 * Holds the names queued by <include> elements during parsing; it is cleared before each
	 * source is read and drained by loadIncludes.
	 */
	private List<String> includeFiles = new ArrayList<String>();
	
	// Constructor(s)
	public HostConfig(Context context)
	{
		if (context == null)
		{
			throw new NullPointerException();
		}

		// This logger is used here only to warn about include files that cannot be found.
		this.settings = HostLogger.getInstance(context);
		this.values = new TreeMap<String, String>();
		// Stored statically because putValue and the plugin loop read it; it must be set before
		// loading, since putValue already runs while parsing.
		appContext = context;

		// Order matters: entries from the files directory are parsed after the asset file and
		// replace any key of the same name. Device values come last, so the restrict_phonenumber
		// option is already loaded when loadDeviceInfo reads it.
		loadAssetConfig(context);
		loadFilesConfig(context);
		loadDeviceInfo(context);

		// Expand Values Defined by User
		Map<String, String> expanded = new TreeMap<String, String>();
		for (String key : this.values.keySet())
		{
			// Expansion runs only after every source is loaded, so a value may refer to keys
			// defined in later files or to device values. Results are collected separately, so
			// every reference is expanded from the raw loaded text.
			expanded.put(key, expand(this.values.get(key), 1));
		}
		// Because expanded holds every key, putAll replaces them all; an expansion error such as
		// an unknown name, a missing } or deep nesting throws before any value is replaced.
		this.values.putAll(expanded);

		// Extract the values for the Agent Prefs data.
		Hashtable<String, String> prefsTemp = new Hashtable<String, String>();
		// Only non-blank values are copied, trimmed and stored without the host_ prefix;
		// AgentPrefs is called only when at least one is present.
		String item = this.getValue("host_policy_reason_administrator");
		if ((null != item) && (0 < item.trim().length()))
		{
			prefsTemp.put("policy_reason_administrator", item.trim());
		}
		item = this.getValue("host_policy_warning");
		if ((null != item) && (0 < item.trim().length()))
		{
			prefsTemp.put("policy_warning", item.trim());
		}
		item = this.getValue("host_cleanup_status_confirmation");
		if ((null != item) && (0 < item.trim().length()))
		{
			prefsTemp.put("cleanup_status_confirmation", item.trim());
		}
		item = this.getValue("host_cleanup_progress");
		if ((null != item) && (0 < item.trim().length()))
		{
			prefsTemp.put("cleanup_progress", item.trim());
		}
		if (0 < prefsTemp.size())
		{
			AgentPrefs.setStringSet(context, prefsTemp);
		}

		// Cache Configuration Values in Typed Structs

		this.option = new OptionConfig("host_option");
		this.tunnel = new TunnelConfig("host_tunnel");
		this.scep = new ScepConfig("host_scep");

		List<Plugin> pluginTemp = new ArrayList<Plugin>();
		boolean isScanEnabled = false;
		item = this.getValue("host_plugin");
		for (String plugin : Utilities.splitArgs(item))
		{
			try {
				// Scanning is enabled when the antimalware plugin is listed
				if (plugin.equals("antimalware")) { isScanEnabled = true; }
				// isScanEnabled is set before the entry is checked, so an antimalware entry with
				// no code still turns scanning on even though the entry itself is skipped.
				Plugin value = new Plugin("host_plugin_" + plugin);
				pluginTemp.add(value);
			}
			catch (ConfigException e) {
				// A plugin with no code is logged and skipped instead of aborting, unlike the
				// cert, header, user, level and resource lists below.
				Utilities.logToHost(HostConfig.appContext,
					6, "NORTHWIND MDM: HostConfig",
					"Invalid plugin name sent as value of PluginsList in config: " + plugin);
			}
		}
		AgentPrefs.setScanEnabled(HostConfig.appContext, isScanEnabled);
		// The list is wrapped as unmodifiable, so getPlugins can hand it out directly.
		this.plugins = Collections.unmodifiableList(pluginTemp);

		List<CertRule> certTemp = new ArrayList<CertRule>();
		item = this.getValue("host_cert");
		// Each name in host_cert selects the keys host_cert_<name>_patterns and _keystore; one bad
		// entry throws and stops the constructor.
		for (String cert : Utilities.splitArgs(item))
		{
			CertRule value = new CertRule("host_cert_" + cert);
			certTemp.add(value);
		}
		this.certs = Collections.unmodifiableList(certTemp);

		List<HeaderRule> headerTemp = new ArrayList<HeaderRule>();
		item = this.getValue("host_header");
		for (String header : Utilities.splitArgs(item))
		{
			HeaderRule value = new HeaderRule("host_header_" + header);
			headerTemp.add(value);
		}
		this.headers = Collections.unmodifiableList(headerTemp);

		List<UserConfig> userTemp = new ArrayList<UserConfig>();
		item = this.getValue("host_user");
		for (String user : Utilities.splitArgs(item))
		{
			UserConfig value = new UserConfig("host_user_" + user);
			userTemp.add(value);
		}
		this.users = Collections.unmodifiableList(userTemp);

		List<LevelConfig> levelTemp = new ArrayList<LevelConfig>();
		item = this.getValue("host_level");
		for (String level : Utilities.splitArgs(item))
		{
			LevelConfig value = new LevelConfig("host_level_" + level);
			levelTemp.add(value);
		}
		this.levels = Collections.unmodifiableList(levelTemp);

		List<Resource> resTemp = new ArrayList<Resource>();
		item = this.getValue("host_resource");
		for (String res : Utilities.splitArgs(item))
		{
			Resource value = new Resource("host_resource_" + res);
			resTemp.add(value);
		}
		this.resources = Collections.unmodifiableList(resTemp);

		// Load properties in the database.
		HostDatabase database = HostDatabase.getInstance(context);
		// The manifest URL is stored even when it is empty; the icon cache days are stored as a
		// decimal string, "7" by default.
		database.setProperty("library_manifest_url",
			this.option.getLibraryManifestUrl());
		database.setProperty("library_icon_cache_days",
			Integer.toString(this.option.getIconCacheDays()));
	}

	// Implementation: ConfigProvider

	@Override
	public String getValue(String key)
	{
		// Keys are stored lower-cased, so lookups ignore case and surrounding spaces: "
		// Host_Option_X " finds host_option_x. A null, blank or missing key yields "" and never
		// null.
		String trimmedKey = (key == null) ? "" : key;
		trimmedKey = trimmedKey.trim().toLowerCase();

		String value = null;
		if (0 < trimmedKey.length()) {
			value = this.values.get(trimmedKey);
		}
		return (value == null) ? "" : value;
	}

	@Override
	public String[] matchKeys(String filter)
	{
		// An empty filter is replaced by "*" before matching; the map is a TreeMap, so matching
		// keys come back in sorted order.
		String trimmedFilter = (filter == null) ? "" : filter;
		trimmedFilter = trimmedFilter.trim().toLowerCase();
		if (trimmedFilter.length() == 0) trimmedFilter = "*";
		List<String> keys = new ArrayList<String>();

		for (String key : this.values.keySet())
		{
			if (PackageMatcher.matches(key, trimmedFilter)) {
				keys.add(key);
			}
		}

		String[] array = new String[keys.size()];
		return keys.toArray(array);
	}

	// Public Method(s)
	public OptionConfig getOption() { return this.option; }
	public TunnelConfig getTunnel() { return this.tunnel; }
	/**
	 * Returns null when no SCEP URL is configured, so callers must check for null.
	 */
	public ScepConfig  getScep() { return scep.isEnabled()?scep:null; }
	public List<Plugin> getPlugins() { return this.plugins; }
	public List<CertRule> getCerts() { return this.certs; }
	public List<HeaderRule> getHeaders() { return this.headers; }
	public List<UserConfig> getUsers() { return this.users; }
	public List<LevelConfig> getLevels() { return this.levels; }
	public List<Resource> getResources() { return this.resources; }

	// Private Method(s)

	private void putValue(String key, String value)
	{
		// Keys are normalized as in getValue and must then pass isValidKey; because that check
		// rejects a leading underscore, config files can never set the device keys.
		String trimmedKey = (key == null) ? "" : key;
		trimmedKey = trimmedKey.trim().toLowerCase();
		if (!isValidKey(trimmedKey))
		{
			throw new ConfigException("Invalid Key: " + trimmedKey);
		}

		// A null value removes the key, which is how <remove> elements take effect.
		if (value != null)
		{
			// When a referrer source is present, any key containing one of these names gets
			// "utm_source=..." appended to its query at load time. This happens before {name} expansion, so
			// the suffix is itself subject to expansion.
			String referrerSource = Utilities.urlEncode(AgentPrefs.getReferrerSource(HostConfig.appContext));
			if (referrerSource != null)
			{
				if (trimmedKey.contains("feedback_url") ||
					trimmedKey.contains("register_url") ||
					trimmedKey.contains("plugin_updater_option_server_url"))
				{
					// A value without '?' gains "?utm_source=" plus the encoded source and the
					// referrer query; a value that already has a query gains "&utm_source="
					// instead.
					value += (value.indexOf('?') < 0 ? "?" : "&") + "utm_source=" + referrerSource + AgentPrefs.buildReferrerQuery(HostConfig.appContext);
				}
			}
			// A later <add> for the same key, in this file or a later one, replaces the earlier
			// value.
			this.values.put(trimmedKey, value);
		}
		else
		{
			this.values.remove(trimmedKey);
		}
	}

	private void parseConfig(InputStream in)
	{
		if (in == null) throw new NullPointerException();

		XmlPullParserFactory factory = null;
		XmlPullParser xpp = null;
		try
		{
			factory = XmlPullParserFactory.newInstance();
			xpp = factory.newPullParser();
			xpp.setInput(in, null);
			// The first element must be <config>; anything else aborts the file with a
			// ConfigException.
			String group = (xpp.nextTag() == XmlPullParser.START_TAG) ?
				xpp.getName() : null;
			if (!"config".equals(group))
			{
				throw new XmlPullParserException("Expected <config>", xpp, null);
			}
			// The loop walks the children of <config> until its end tag; nextTag skips whitespace
			// but fails on other text, which also ends as a ConfigException.
			while (xpp.nextTag() != XmlPullParser.END_TAG)
			{
				String name = xpp.getName();
				if ("add".equals(name) ||
					"remove".equals(name) ||
					"include".equals(name))
				{
					String key = xpp.getAttributeValue(null, "key");
					key = (key == null) ? "" : key.trim();
					// Only <include> may omit the key attribute, because its file name comes from
					// the element text.
					if ((key.length() == 0) &&
						(!"include".equals(name)))
					{
						throw new XmlPullParserException("Missing Key",
							xpp, null);
					}
					if ("add".equals(name))
					{
						String value = xpp.nextText();
						putValue(key, value);
					}
					else if ("include".equals(name))
					{
						String fileName = xpp.nextText();
						// The name is only queued here; loadIncludes opens it after the current
						// file is done, and names found inside included files join the same queue.
						includeFiles.add(fileName);
					}
					else
					{
						// The key is used as a match pattern over the keys loaded so far, and
						// matching keys that begin with an underscore are skipped; entries added
						// later in this or later files are unaffected.
						for (String item : matchKeys(key))
						{
							if (!item.startsWith("_"))
							{
								putValue(item, null);
							}
						}
						// A <remove> element has no text, so the parser steps to its end tag; for
						// add and include, nextText already leaves it there, and require confirms
						// that position.
						xpp.nextTag();
					}
					xpp.require(XmlPullParser.END_TAG, null, null);
				}
				else
				{
					throw new XmlPullParserException(
						"Expected <add> or <remove> or <include>", xpp, null);
				}
			}
		}
		catch (IOException e) {
			// Both I/O and XML errors raised while parsing become ConfigException, so the
			// IOException handler in loadConfigFile does not catch them.
			throw new ConfigException(e);
		}
		catch (XmlPullParserException e) {
			throw new ConfigException(e);
		}
	}

	private void loadDeviceInfo(Context context)
	{
		if (context == null) throw new NullPointerException();
		
		// Reads the raw, still unexpanded option straight from the map; only the text true in any
		// letter case turns the restriction on.
		boolean restrict = false;
		try
		{
			String value
				= getValue("host_option_restrict_phonenumber");
			restrict = Boolean.parseBoolean(value);
		}
		catch (Exception e) {
		}
		
		HostDatabase database = HostDatabase.getInstance(context);
		// These puts bypass putValue, so the underscore keys skip key validation and the referrer
		// suffix; because they are written after all files load, they are available to {name}
		// expansion.
		values.put("_app_name",
			Utilities.getAppName(context));
		values.put("_app_package",
			Utilities.getPackageName(context));
		values.put("_app_version",
			Utilities.getVersionName(context));
		values.put("_app_signers",
			Utilities.getSignatureHash(context));
		values.put("_device_id",
			Utilities.getDeviceId(context));
		if (!restrict)
		{
			values.put("_device_phone",
				Utilities.getPhoneNumber(context));
		}
		else
		{
			// With the restriction on, the phone key still exists but is empty, so a
			// {_device_phone} reference expands to nothing instead of failing as an unknown token.
			values.put("_device_phone", "");
		}
		values.put("_device_serial",
			Utilities.getSerialNumber());
		values.put("_device_cpu",
			Utilities.getCpuAbi());
		values.put("_device_build",
			Utilities.getBuildDisplay());
		values.put("_device_level",
			Utilities.getSdkVersion());
		values.put("_device_maker",
			Utilities.getManufacturer());
		values.put("_device_model",
			Utilities.getModel());
		values.put("_device_version",
			Utilities.getOsRelease());
		values.put("_device_name",
			Utilities.getBluetoothName());
		values.put("_device_flags",
			Integer.toString(
				Utilities.getRootDetectionFlags(context)));
		values.put("_android_id",
			Utilities.getAndroidId(context));
		values.put("_management_api",
			Utilities.getEnterpriseSdkVersion(context));
		values.put("_user_locale",
			Locale.getDefault().toString());
		values.put("_inet_addresses",
			Utilities.getIpAddresses());
		values.put("_enroll_success",
			database.getProperty("enroll_success"));
		values.put("_enroll_version",
			database.getProperty("enroll_version"));
		values.put("_start_hard",
			database.getProperty("start_hard"));
		values.put("_start_soft",
			database.getProperty("start_soft"));
		values.put("_start_type",
			database.getProperty("start_type"));
	}
	
	/**
	 * Loads the <code>config.xml</code> file from the application assets.
	 */
	private void loadAssetConfig(Context context)
	{
		// Opening the asset must succeed; a missing config.xml asset raises an IOException, which
		// becomes a ConfigException and makes the constructor throw.
		if (context == null) throw new NullPointerException();

		// Include names queued by the asset file are cleared again by loadFilesConfig before any
		// are read, so <include> takes effect only for the files directory.
		this.includeFiles.clear();
		InputStream in = null;
		try
		{
			in = context.getAssets().open("config.xml");
			parseConfig(in);
		}
		catch (IOException e) {
			throw new ConfigException(e);
		}
		finally
		{
			if (in != null)
			{
				try { in.close(); } catch (IOException e) {}
			}
		}
	}

	private void loadFilesConfig(Context context)
	{
		if (context == null) throw new NullPointerException();

		this.includeFiles.clear();

		// Looks in <files dir>/assets; if neither config.xml.des nor config.xml exists there,
		// nothing is loaded and no error is raised.
		File dir = new File(context.getFilesDir(), "assets");
		loadFileConfig(dir, context);
	}

	private void loadFileConfig(File dir, Context context)
	{
		File encryptedFile = new File(dir, "config.xml.des");
		// The encrypted form wins when both exist; the plain file is read only when no .des file
		// is present.
		if (encryptedFile.isFile())
		{
			FileDataProtector protector
				= FileDataProtector.getInstance(context);
			loadConfigFile(encryptedFile, protector);
			loadIncludes(dir, protector);
		}
		else
		{
			File plainFile = new File(encryptedFile.getParentFile(),
				"config.xml");
			if (plainFile.isFile())
			{
				loadConfigFile(plainFile, null);
				// Included files are still looked up with the .des extension, but they are read
				// without decryption when protector is null.
				loadIncludes(dir, null);
			}
		}
	}

	
	private void loadIncludes(File dir, FileDataProtector protector)
	{
		// The loaded list records each name read in this pass, so a file named twice or an include
		// cycle (a includes b includes a) is read only once; names queued while parsing are picked
		// up by the same loop.
		List<String> loaded = new ArrayList<String>();
		while (!includeFiles.isEmpty())
		{
			String fileName = includeFiles.remove(0);
			if (loaded.contains(fileName)) continue;
			loaded.add(fileName);
			File encryptedFile = new File(dir, fileName + ".des");
			if (encryptedFile.isFile())
			{
				loadConfigFile(encryptedFile, protector);
			}
			else
			{
				// A missing include is logged as a warning and skipped rather than failing the
				// load.
				settings.update(Log.WARN, "NORTHWIND MDM: HostConfig",
						"Unable to find config include file: " + fileName);
			}
		}
	}
	
	// Read errors are ignored; parse errors are thrown.
	private void loadConfigFile(File file, FileDataProtector protector)
	{
		// A file that is missing or not a regular file is skipped silently.
		if ((file != null) && file.isFile())
		{
			InputStream in = null;
			try
			{
				in = new FileInputStream(file);
				if (protector != null)
				{
					in = protector.openDecryptingStream(in, file.getName());
				}
				parseConfig(in);
			}
			catch (IOException e) {
			}
			finally
			{
				if (in != null)
				{
					try { in.close(); } catch (IOException e) {}
				}
			}
		}
	}

	private String expand(String value, int level)
	{
		if (value == null) throw new NullPointerException();

		String result = value;
		if (value.indexOf('{') >= 0)
		{
			// level starts at 1 and rises by one for each nested reference, so a value reached at
			// depth 5 that still holds a brace throws. With a="{b}", b="{c}", c="{d}", d="{e}",
			// e="{f}", expansion fails at e, while e="x" succeeds. A self-reference such as
			// a="{a}" fails the same way.
			if (level > 4)
			{
				throw new ConfigException("Cyclical Expansion Detected");
			}

			int length = value.length();
			StringBuilder result2 = new StringBuilder(length);
			int pos = 0;
			while (pos < length)
			{
				char ch = value.charAt(pos);
				++pos;
				// Characters other than '{' are copied unchanged, including a lone '}'.
				if (ch != '{')
				{
					result2.append(ch);
				}
				else if ((pos < length) && (value.charAt(pos) == ch))
				{
					// {{ becomes a single {, and scanning resumes after the pair.
					++pos;
					result2.append(ch);
				}
				else
				{
					// The name runs to the next }, so a name cannot contain braces; a missing }
					// throws.
					int end = value.indexOf('}', pos);
					if (end < 0) throw new ConfigException("Expected: }");
					String item = value.substring(pos, end);
					boolean[] flags = new boolean[1];
					// The u: prefix is matched case-insensitively before trimming, so "{U:host}"
					// is encoded, but "{ u:host}" looks up a key named "u:host" and throws.
					if (item.regionMatches(true, 0, "u:", 0, 2))
					{
						item = item.substring(2);
						flags[0] = true;
					}
					item = item.trim().toLowerCase();
					// Lookups read the map as loaded, so each referenced value is expanded here
					// from its raw text; URL encoding is applied after that nested expansion.
					String text2 = values.get(item);
					if (text2 == null)
					{
						throw new ConfigException("Invalid Token: " + item);
					}
					text2 = expand(text2, level + 1);
					if (flags[0]) text2 = Utilities.urlEncode(text2);
					result2.append(text2);
					pos = end + 1;
				}
			}
			result = result2.toString();
		}
		return result;
	}

	/**
	 * Letters are allowed anywhere, while digits and underscores are allowed only after the first
	 * character; any other character, or an empty key, gives false. For example, "host_1" passes,
	 * while "_x", "1a" and "a-b" fail.
	 */
	private static boolean isValidKey(String key)
	{
		int length = (key != null) ? key.length() : 0;
		boolean result = false;
		for (int i = 0; i < length; ++i)
		{
			char ch = key.charAt(i);
			if ((ch >= 'A') && (ch <= 'Z'))
			{
				result = true;
			}
			else if ((ch >= 'a') && (ch <= 'z'))
			{
				result = true;
			}
			else if ((ch >= '0') && (ch <= '9'))
			{
				result = (i > 0);
			}
			else if (ch == '_')
			{
				result = (i > 0);
			}
			else
			{
				result = false;
			}
			if (!result) break;
		}
		return result;
	}

}
