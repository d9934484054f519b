/*
 * Wraps another ConfigProvider and answers getValue and matchKeys from its getSetting and
 * getSettingArray. It also builds one Options object from the plugin_apps option string when
 * constructed. The constructor rejects a null provider before anything is read.
 */
package com.wellelix.android.athena.plugin.apps;

import com.wellelix.android.athena.agent.ConfigException;
import com.wellelix.android.athena.agent.ConfigProvider;

public class AppsSettings
	implements ConfigProvider
{
	private ConfigProvider settings = null;
	private Options options         = null;

	public class Options
	{
		private boolean enabledFlag = false;
		private boolean cacheFlag   = true;
		private boolean verboseFlag = false;

		/**
		 * Reads space-separated values from "<prefix>_option_params". Only positions 3, 4 and 5
		 * are used, for the app hash (cached in apps.db), system-app hashing and signature
		 * details; a flag whose position is absent keeps its default.
		 */
		private Options(String prefix)
		{
			try
			{
				String optionParams = getSetting(prefix + "_option_params");
				String[] params     = null;
				if (optionParams != null || !optionParams.equals("")) params = optionParams.split(" ");
				// Example: "a b c true false" splits into five items, so the sixth-position check
				// is skipped, enabledFlag becomes false and cacheFlag becomes true.
				// Boolean.parseBoolean gives true only for "true" in any case, so other text gives
				// false rather than an error.
				if (params.length >= 6) verboseFlag = Boolean.parseBoolean(params[5]);
				if (params.length >= 5) enabledFlag = Boolean.parseBoolean(params[4]);
				if (params.length >= 4) cacheFlag   = Boolean.parseBoolean(params[3]);
			}
			catch(IllegalArgumentException nfe)
			{
				throw new ConfigException("Invalid Value: " + prefix + "_option_params");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		public boolean isSystemAppHashEnabled()
		{
			return enabledFlag;
		}

		public boolean isHashEnabled()
		{
			return cacheFlag;
		}

		public boolean isSignatureInfoEnabled()
		{
			return verboseFlag;
		}
	}

	public AppsSettings(ConfigProvider config)
	{
		if (config == null) throw new NullPointerException();
		this.settings = config;
		// Options is built only once here, so getOptions keeps returning the flags seen at
		// construction.
		options = new Options("plugin_apps");
	}

	@Override
	public String getValue(String key)
	{
		return settings.getSetting(key);
	}

	@Override
	public String[] matchKeys(String key)
	{
		return settings.getSettingArray(key);
	}

	public Options getOptions()
	{
		return options;
	}
}
