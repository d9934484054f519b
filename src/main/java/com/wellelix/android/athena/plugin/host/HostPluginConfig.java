/*
 * Wraps another ConfigProvider, forwards value lookups to it, and builds two read-only lists of
 * certificate entries from config at construction. Each list key holds tokens split by
 * Utilities.splitArgs. Each token becomes a prefix from which an entry reads its _name and _file
 * properties, plus _password for client entries. The lists are built once, so later config changes
 * do not reach them.
 */
package com.wellelix.android.athena.plugin.host;

import android.content.Context;
import android.util.Log;

import com.wellelix.android.athena.agent.ConfigException;
import com.wellelix.android.athena.agent.ConfigProvider;
import com.wellelix.android.athena.agent.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Config provider that reads values through an underlying config provider
 * and loads the plugin's certificate entries from it.
 */
public class HostPluginConfig implements ConfigProvider {

	private static final String TAG = "ACME MDM: HostPluginConfig";
	
	/**
	 * Holds the name and file shared by both entry kinds; the subclasses are non-static inner
	 * classes so their constructors can read through the enclosing getProperty, and their private
	 * constructors leave creation to HostPluginConfig.
	 */
	public abstract class CertificateEntry {
		protected String name = null;
		protected String file = null;

		public String getName() { return name; }
		public String getPath() { return file; }
	}

	public class CaCertEntry extends CertificateEntry {

		private CaCertEntry(String cardinal) {
			super();
			name = getProperty(cardinal + "_name");
			// An empty _name aborts construction with ConfigException, which propagates out of the
			// loader and the HostPluginConfig constructor; an empty _file is accepted.
			if (name.length() == 0) {
				throw new ConfigException("Missing Value: " + cardinal + "_name");
			}
			file = getProperty(cardinal + "_file");
		} 
	}
	
	public class UserCertificateEntry extends CertificateEntry {
		private String password = null;

		public String getPassword() { return password; }

		private UserCertificateEntry(String cardinal) {
			super();
			name = getProperty(cardinal + "_name");
			if (name.length() == 0) {
				throw new ConfigException("Missing Value: " + cardinal + "_name");
			}
			file = getProperty(cardinal + "_file");
			password = getProperty(cardinal + "_password");
		}
	}

	private ConfigProvider delegate = null;
	private List<CertificateEntry> caCerts = null;
	private List<UserCertificateEntry> clientCerts = null;
	private Context context = null;

	
	/**
	 * Constructor.
	 * 
	 * @param context
	 *            Context.
	 * @param config
	 *            Underlying config provider.
	 */
	public HostPluginConfig(Context context, ConfigProvider config) {
		if (config == null) throw new NullPointerException();
		this.context = context;
		this.delegate = config;
		// CA entries load before client entries, so a bad CA entry fails construction before any
		// client entry is read.
		this.caCerts = loadCaCerts("plugin_samsung_ca_cert");
		this.clientCerts = loadClientCerts("plugin_samsung_client_cert");
	}

	public List<CertificateEntry> getCaCertificates() {
		return caCerts;
	}

	public List<UserCertificateEntry> getUserCertificates() {
		return clientCerts;
	}

	@Override
	public String getValue(String name) {
			return delegate.getProperty(name);
	}

	@Override
	public String[] matchKeys(String name) {
			return delegate.getValues(name);
	}

	private List<CertificateEntry> loadCaCerts(String name) 
	{
		Log.d(TAG, "loading CA certs from config");
		List<CertificateEntry> certs = new ArrayList<CertificateEntry>();	
		// Example: if plugin_samsung_ca_cert splits into tokens 1 and 2, the entries read
		// plugin_samsung_ca_cert_1_name and plugin_samsung_ca_cert_1_file, then the same two keys
		// with _2.
		String[] values = Utilities.splitArgs(getProperty(name));
		for (String cardinal : values) {
			certs.add(new CaCertEntry(name + "_" + cardinal));
		}
		Log.d(TAG, "Found " + certs.size() + " CA certs in config.");
		// The list is unmodifiable, so callers of getCaCertificates and getUserCertificates cannot
		// add or remove entries.
		return Collections.unmodifiableList(certs);
	}

	private List<UserCertificateEntry> loadClientCerts(String name) 
	{
		Log.d(TAG, "loading client certs from config");
		List<UserCertificateEntry> certs = new ArrayList<UserCertificateEntry>();	
		// Uses the same prefix scheme as loadCaCerts, with each entry also reading its _password
		// property.
		String[] values = Utilities.splitArgs(getProperty(name));
		for (String cardinal : values) {
			certs.add(new UserCertificateEntry(name + "_" + cardinal));
		}
		Log.d(TAG, "Found " + certs.size() + " CA certs in config.");
		return Collections.unmodifiableList(certs);
	}

}
