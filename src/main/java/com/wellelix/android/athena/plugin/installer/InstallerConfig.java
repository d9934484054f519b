package com.wellelix.android.athena.plugin.installer;

import android.content.Context;
import android.util.Log;

import com.wellelix.android.athena.AppResources;
import com.wellelix.android.athena.agent.AgentPrefs;
import com.wellelix.android.athena.agent.ConfigException;
import com.wellelix.android.athena.agent.ConfigProvider;
import com.wellelix.android.athena.agent.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Parses the installer plugin settings once, at construction, and fails with ConfigException on
 * the first missing or invalid key. The entry types read through the outer getString, so their
 * keys are resolved by the delegate.
 */
class InstallerConfig implements ConfigProvider
{
	/**
	 * Download settings read from keys under the given prefix. Building one also stores the
	 * uninstall-on-reset list in AgentPrefs as a side effect.
	 */
	public class DownloadOption
	{
		/**
		 * Default of one hour in milliseconds, kept when the delay key is empty.
		 */
		private long downloadDelay = 3600000L;

		private DownloadOption(String prefix)
		{
			Utilities.logToHost(context, Log.DEBUG, "EXAMPLECORP MDM: InstallerConfig", getString(prefix + "_app_uninstall_on_reset_list"));
			AgentPrefs.setUninstallResetList(context, getString(prefix + "_app_uninstall_on_reset_list"));

			try
			{
				String value = getString(prefix + "_download_delay");
				if (value.length() > 0)
				{
					// value is given in seconds and must lie between one minute and one day
					downloadDelay = Utilities.parseIntWithUnits(value);
					// The bounds are checked in seconds, before the conversion below.
					if ((downloadDelay < 60L) ||
						(downloadDelay > 86400L))
					{
						throw new NumberFormatException();
					}

					// Seconds to milliseconds, e.g. "300" becomes 300000 ms.
					downloadDelay *= 1000;
				}
			}
			catch (NumberFormatException ex)
			{
				throw new ConfigException("Invalid Value: " + prefix + "_download_delay");
			}
		}

		/**
		 * Obtains the delay before downloading a package, in milliseconds
		 *
		 * @return the download delay value
		 */
		public long getDownloadDelay()
		{
			return downloadDelay;
		}
	}

	/**
	 * One package to download. Name and location are required; a parse failure on version,
	 * upgrade-only or revision is reported as an invalid value naming the full key.
	 */
	public class PackageEntry
	{
		private String	name		= null;
		private int		version		= 0;
		private String	location	= null;
		private boolean	upgradeOnly	= false;
		private int revision        = 0;

		private PackageEntry(String prefix)
		{
			this.name = getString(prefix + "_name");
			if (this.name.length() == 0)
				throw new ConfigException("Missing Value: " + prefix + "_name");

			try
			{
				this.version = Utilities.parseIntWithUnits(getString(prefix + "_version"));
			}
			catch (IllegalArgumentException ex)
			{
				throw new ConfigException("Invalid Value: " + prefix + "_version");
			}

			this.location = getString(prefix + "_location");
			if (this.location.length() == 0)
				throw new ConfigException("Missing Value: " + prefix + "_location");

			try
			{
				this.upgradeOnly = Utilities.parseBoolean(getString(prefix + "_option_upgrade_only"));
			}
			catch (IllegalArgumentException ex)
			{
				throw new ConfigException("Invalid Value: " + prefix + "_option_upgrade_only");
			}

			try
			{
				this.revision = Utilities.parseIntWithUnits(getString(prefix + "_revision"));
			}
			catch (IllegalArgumentException ex)
			{
				throw new ConfigException("Invalid Value: " + prefix + "_revision");
			}

		}

		/**
		 * Obtains the name of the package to download
		 */
		public String getName()
		{
			return this.name;
		}

		/**
		 * Obtains the version of the package to download
		 */
		public int getVersion()
		{
			return this.version;
		}

		/**
		 * Obtains the location of the package to download
		 */
		public String getLocation()
		{
			return this.location;
		}

		/**
		 * Indicates whether the upgrade-only option is set for the package
		 */
		public boolean isUpgradeOnly()
		{
			return this.upgradeOnly;
		}

		/**
		 * Obtains the revision of the package
		 */
		public int getRevision()
		{
			return this.revision;
		}
	}
	
	/**
	 * One notification. Name and message must both be non-empty.
	 */
	public class NotifyEntry
	{
		private String	name		= null;
		private String	message		= null;
		private boolean	uninstall	= false;

		private NotifyEntry(String prefix)
		{
			this.name = getString(prefix + "_name");
			if (this.name.length() == 0)
				throw new ConfigException("Missing Value: " + prefix + "_name");

			this.message = getString(prefix + "_message");
			if (this.message.length() == 0)
				throw new ConfigException("Missing Value: " + prefix + "_message");

			try
			{
				this.uninstall = Utilities.parseBoolean(getString(prefix + "_uninstall"));
			}
			catch (IllegalArgumentException ex)
			{
				throw new ConfigException("Invalid Value: " + prefix + "_uninstall");
			}
		}

		/**
		 * Obtains the name of the package
		 */
		public String getName()
		{
			return this.name;
		}

		/**
		 * Obtains the notification message to display
		 */
		public String getMessage()
		{
			return this.message;
		}

		/**
		 * Specifies whether the package will be uninstalled
		 */
		public boolean isUninstall()
		{
			return this.uninstall;
		}
	}

	/**
	 * One package to remove. An empty prompted or automatic message falls back to the app's
	 * resource string, so neither message is ever empty.
	 */
	public class RemovalEntry
	{
		private String	name				= null;
		private String	promptedMessage		= null;
		private String	automaticMessage	= null;

		private RemovalEntry(String prefix)
		{
			this.name = getString(prefix + "_name");
			if (this.name.length() == 0)
				throw new ConfigException("Missing Value: " + prefix + "_name");

			this.promptedMessage = getString(prefix + "_prompted_message");
			if (this.promptedMessage.length() == 0)
				this.promptedMessage = context.getString(AppResources.string.app_removal_notification_message);

			this.automaticMessage = getString(prefix + "_automatic_message");
			if (this.automaticMessage.length() == 0)
				this.automaticMessage = context.getString(AppResources.string.app_removal_automatic_message);
		}

		/**
		 * Obtains the name of the package to remove
		 */
		public String getName()
		{
			return this.name;
		}

		/**
		 * Obtains the prompted uninstallation message to display
		 */
		public String getPromptedMessage()
		{
			return this.promptedMessage;
		}

		/**
		 * Obtains the automatic uninstallation message to display
		 */
		public String getAutomaticMessage()
		{
			return this.automaticMessage;
		}
	}

	private ConfigProvider			delegate			= null;
	private DownloadOption			options				= null;
	private List<PackageEntry>		packages			= null;
	private List<NotifyEntry>		notifications		= null;
	private List<RemovalEntry>		removals			= null;

	private Context context = null;
	
	/**
	 * Constructs a new installer configuration from the specified delegate
	 *
	 * @param context - the context to use
	 * @param delegate - the delegate to pass all lookups
	 */
	public InstallerConfig(Context context, ConfigProvider delegate)
	{
		// Only the delegate is checked; the context is stored as given.
		if (delegate == null)
			throw new NullPointerException();

		// Both fields must be set before any entry is built, because the entry constructors call
		// getString and use the context.
		this.context = context;
		this.delegate = delegate;
		this.options = new DownloadOption("plugin_installer_option");

		List<PackageEntry> entries = new ArrayList<PackageEntry>();
		// The list key holds ids. Each id forms a prefix for its own keys, e.g. id "a" reads
		// "plugin_installer_package_a_name".
		for (String value : Utilities.splitArgs(this.getString("plugin_installer_package")))
		{
			PackageEntry entry = new PackageEntry("plugin_installer_package_" + value);
			for (PackageEntry p : entries)
			{
				// Package names must be unique ignoring case, and a repeat aborts the whole
				// configuration. Repeats in the notify and removal lists are only logged, and the
				// first entry is kept.
				if (p.getName().equalsIgnoreCase(entry.getName()))
					throw new ConfigException("Duplicate Package Name: " + entry.getName());
			}

			entries.add(entry);
		}

		// The lists are read-only, so callers cannot change the parsed configuration.
		this.packages = Collections.unmodifiableList(entries);

		List<NotifyEntry> notifyentries = new ArrayList<NotifyEntry>();
		for (String value : Utilities.splitArgs(this.getString("plugin_installer_notify")))
		{
			NotifyEntry entry = new NotifyEntry("plugin_installer_notify_" + value);
			Boolean alreadyContains = false;
			for (NotifyEntry nEntry : notifyentries)
			{
				if (nEntry.getName().equalsIgnoreCase(entry.getName()))
				{
					Log.d("EXAMPLECORP MDM: InstallerConfig","Duplicate Package Name: " + entry.getName());
					alreadyContains = true;
				}
			}
			if(!alreadyContains) notifyentries.add(entry);
		}

		this.notifications = Collections.unmodifiableList(notifyentries);

		List<RemovalEntry> removalentries = new ArrayList<RemovalEntry>();
		for (String value : Utilities.splitArgs(this.getString("plugin_installer_removal")))
		{
			RemovalEntry entry = new RemovalEntry("plugin_installer_removal_" + value);
			Boolean alreadyContains = false;
			for (RemovalEntry rEntry : removalentries)
			{
				if (rEntry.getName().equalsIgnoreCase(entry.getName()))
				{
					Log.d("EXAMPLECORP MDM: InstallerConfig","Duplicate Package Name: " + entry.getName());
					alreadyContains = true;
				}
			}
			if(!alreadyContains) removalentries.add(entry);
		}

		this.removals = Collections.unmodifiableList(removalentries);
	}

	@Override
	public String getValue(String id)
	{
		return this.delegate.getString(id);
	}

	@Override
	public String[] matchKeys(String id)
	{
		return this.delegate.getStringArray(id);
	}

	/**
	 * Obtains the download options to use
	 *
	 * @return the download option object
	 */
	public DownloadOption getOptions()
	{
		return this.options;
	}

	/**
	 * Obtains the list of packages to download
	 *
	 * @return the list of packages
	 */
	public List<PackageEntry> getPackages()
	{
		return this.packages;
	}

	/**
	 * Obtains the list of notifications to display
	 *
	 * @return the list of notifications
	 */
	public List<NotifyEntry> getNotifications()
	{
		return this.notifications;
	}

	/**
	 * Obtains the list of packages to remove
	 *
	 * @return the list of removals
	 */
	public List<RemovalEntry> getRemovals()
	{
		return this.removals;
	}
}
