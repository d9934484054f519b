/*
 * Serves the root page ("/" or "/index.html"). It gathers host app and device properties from the
 * host's configuration, plus a name and path entry for each loaded module that reports both a name
 * and a version, into one CommandResults tree. The host then renders that tree through its
 * "/index.html" entry. onEvent must run before handleOperation, because it stores the host and the
 * property source that handleOperation reads. The response is marked gzip only when the request's
 * Accept-Encoding lists gzip.
 */
package com.wellelix.android.athena.plugin.index;

import com.wellelix.android.athena.agent.AbstractCallback;
import com.wellelix.android.athena.agent.AgentContext;
import com.wellelix.android.athena.agent.CommandResults;
import com.wellelix.android.athena.agent.ConfigProvider;
import com.wellelix.android.athena.agent.HttpRequest;
import com.wellelix.android.athena.agent.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IndexPlugin extends AbstractCallback
{
	/**
	 * Used until onEvent supplies a non-empty name.
	 */
	private static String DEFAULT_NAME = "Index";

	private String name = DEFAULT_NAME;
	private AgentContext host = null;
	private ConfigProvider properties = null;

	@Override
	public String getName()
	{
		return(name);
	}

	@Override
	public void onEvent(String name, AgentContext host)
	{
		// A null or empty name keeps the current one, so the plugin stays "Index".
		if ((name != null) && (name.length() > 0))
			this.name = name;

		this.host = host;
		// Every device and app value on the page is read from this object, so it must be set
		// before any request is handled.
		properties = host.getResponse();
	}

	@Override
	public boolean canHandleOperation(HttpRequest header)
	{
		String request = Utilities.getPathFromUrl(header.getResource());

		// Exact string comparison: "/index.htm" or "/Index.html" is not claimed by this plugin.
		return(request.equals("/") || request.equals("/index.html"));
	}

	@Override
	public void handleOperation(HttpRequest header, InputStream inStream, OutputStream outStream) throws IOException
	{
		CommandResults entries = new CommandResults();

		entries.putValue(properties.getProperty("_app_name"), "HostName");
		entries.putValue(properties.getProperty("_app_package"), "HostPackage");
		entries.putValue(properties.getProperty("_app_version"), "HostVersion");
		entries.putValue(properties.getProperty("_device_id"), "DeviceID");
		entries.putValue(properties.getProperty("_device_phone"), "DevicePhone");
		entries.putValue(properties.getProperty("_device_serial"), "DeviceSerial");
		entries.putValue(properties.getProperty("_device_cpu"), "DeviceCPU");
		entries.putValue(properties.getProperty("_device_build"), "DeviceBuild");
		entries.putValue(properties.getProperty("_device_level"), "DeviceLevel");
		entries.putValue(properties.getProperty("_device_maker"), "DeviceMaker");
		entries.putValue(properties.getProperty("_device_model"), "DeviceModel");
		entries.putValue(properties.getProperty("_device_version"), "DeviceVersion");

		CommandResults plugins = new CommandResults();

		// Each registered module is offered for the plugin list, including this one.
		for (AbstractCallback plugin : host.getModules())
		{
			String pluginName = plugin.getName();
			String pluginVersion = plugin.getVersion();

			if (pluginName == null)
				pluginName = "";
			if (pluginVersion == null)
				pluginVersion = "";

			// Modules missing either value are left off the page. InstallerPlugin, for example,
			// contributes Name "Installer" with Path "/installer/".
			if ((pluginName.length() > 0) && (pluginVersion.length() > 0))
			{
				CommandResults plugInfo = new CommandResults();

				plugInfo.putValue(pluginName, "Name");
				// The module's version string is stored under "Path" because modules here return
				// their URL prefix as the version.
				plugInfo.putValue(pluginVersion, "Path");

				plugins.addItem(plugInfo);
			}
		}

		entries.putValue(plugins, "Plugins");

		String encodings = null;
		String allowedEncodings = header.getHeader("Accept-Encoding");

		// encodings stays null, meaning no compression, unless gzip appears among the
		// comma-separated accepted encodings.
		if (Utilities.containsCsvValue(allowedEncodings, "gzip"))
			encodings = "gzip";

		host.writeEntry(outStream, "/index.html", entries, encodings);
	}
}
