/*
 * Exposes an installer engine through the host. onEvent builds an InstallerConfig and an
 * InstallerEngine from the host, and onStart and onStop start and stop the engine. Requests to
 * "/installer/" or "/installer/index.html" get a status page rendered from engine.getReport().
 * "/installer/soap/" is handed to host.transfer with this object as ResultDecoder, whose decode
 * answers only urn:Installer GetStatus. isSupported recognises "installer remove <packages...>"
 * command messages, records them with ActionReporter and hands the package list to
 * engine.showNotifiedPackages. Members that use engine or properties assume onEvent has already
 * run.
 */
package com.wellelix.android.athena.plugin.installer;

import com.wellelix.android.athena.agent.ActionReporter;
import com.wellelix.android.athena.agent.AbstractCallback;
import com.wellelix.android.athena.agent.AgentContext;
import com.wellelix.android.athena.agent.CommandResults;
import com.wellelix.android.athena.agent.HttpRequest;
import com.wellelix.android.athena.agent.ResultDecoder;
import com.wellelix.android.athena.agent.SoapException;
import com.wellelix.android.athena.agent.SoapRequest;
import com.wellelix.android.athena.agent.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class InstallerPlugin extends AbstractCallback implements ResultDecoder
{
	private static String DEFAULT_NAME = "Installer";

	private String name = DEFAULT_NAME;
	private AgentContext host = null;
	private InstallerConfig properties = null;
	private InstallerEngine engine = null;

	// Public Interfaces

	@Override
	public String getName()
	{
		return(name);
	}

	@Override
	public String getVersion()
	{
		// The version doubles as this plugin's URL prefix; IndexPlugin lists it as the plugin's
		// Path.
		return("/installer/");
	}

	@Override
	public void onEvent(String name, AgentContext host)
	{
		if ((name != null) && (name.length() > 0))
			this.name = name;

		this.host = host;
		// The config combines the Android context with the host's response properties;
		// createPageData reads the device values from it.
		properties = new InstallerConfig(this.host.getContext(), this.host.getResponse());

		engine = new InstallerEngine(this.host, properties);
	}

	@Override
	public void onStart()
	{
		// Before onEvent, engine is null and start and stop do nothing.
		if (engine != null)
			engine.start();
	}

	@Override
	public void onStop()
	{
		if (engine != null)
			engine.stop();
	}

	@Override
	public boolean canHandleOperation(HttpRequest req)
	{
		String request = Utilities.getPathFromUrl(req.getResource());

		// Only these three exact paths are claimed. handleOperation answers 404 for any other path
		// it is given.
		return(request.equals("/installer/") || request.equals("/installer/index.html") || request.equals("/installer/soap/"));
	}

	@Override
	public void handleOperation(HttpRequest req, InputStream inStream, OutputStream outStream) throws IOException
	{
		String request = Utilities.getPathFromUrl(req.getResource());

		// Both page paths render the same template.
		if (request.equals("/installer/"))
			serveInstallerPage(req, inStream, outStream);
		else if (request.equals("/installer/index.html"))
			serveInstallerPage(req, inStream, outStream);
		else if (request.equals("/installer/soap/"))
			host.transfer(req, inStream, outStream, this);
		else
			host.writeInt(outStream, 404);
	}


	@Override
	public boolean isSupported(String message)
	{
		boolean handled = false;

		String[] arguments = Utilities.splitArgs(message);

		// At least "installer" and a sub-command are needed; shorter messages return false.
		if (arguments.length > 1)
		{
			if (arguments[0].equals("installer"))
			{
				// Check if the request is an installer request.

				if (arguments[1].equals("remove"))
				{
					// Remove the installed application

					handled = true;

					// Record the command for reporting

					ActionReporter.getInstance().recordCommand(arguments, "installer");

					// Set the reason phrase to 'remove'.

					ActionReporter.getInstance().reason = "remove";

					// Get the package list

					if(arguments.length > 2 && !(arguments[2].startsWith("CMDID:")))
					{
						// Packages are taken from the third argument onward, trimmed, until an
						// argument starting with "CMDID:". For example, "installer", "remove",
						// "com.a.b", " com.c.d", "CMDID:7" gives ["com.a.b", "com.c.d"].
						ArrayList<String> packageName = new ArrayList<String>();
						for (int i=2; i<(arguments.length); i++)
						{
							String packageItem = arguments[i];
							// An argument starting with CMDID: ends the package list
							if(packageItem.trim().startsWith("CMDID:")){
								break;
							}
							packageName.add(packageItem.trim());
						}

						// Check the package list

						if (packageName.size() <= 0)
						{
							// This branch is reached when the first package argument, once
							// trimmed, starts with "CMDID:", for example " CMDID:7". The outer
							// check does not trim, so it lets that argument through, but the loop
							// breaks on it at once.
							ActionReporter.getInstance().reportError(ActionReporter.ErrorCode.APPS_LIST_EMPTY, "");
						}
						else if (engine != null)
						{
							// Hand the package list to the engine.

							engine.showNotifiedPackages(packageName);
						}
						else
							ActionReporter.getInstance().reportError(ActionReporter.ErrorCode.PLUGIN_NOT_INITIALIZED, "installer");
					}
					else
					{
						// Report an empty package list

						ActionReporter.getInstance().reportError(ActionReporter.ErrorCode.APPS_LIST_EMPTY, "");
					}
				}
			}
		}

		// Any "installer remove" message counts as handled, even when an error was reported; every
		// other message returns false.
		return handled;
	}

	@Override
	public Object getProperty(String name)
	{
		// "Status" is the only property answered; every other name yields null.
		return(name.equals("Status") ? engine.getReport() : null);
	}

	@Override
	public Object decode(SoapRequest request) throws SoapException
	{
		Object response = null;

		// Any other namespace or method name raises SoapException, which the host's transfer
		// receives.
		if (!request.getNamespace().equals("urn:Installer") || !request.getMethodName().equals("GetStatus"))
			throw(new SoapException("Unsupported Method"));
		else
			response = engine.getReport();

		return(response);
	}

	// Internal Services

	private void serveInstallerPage(HttpRequest req, InputStream inStream, OutputStream outStream) throws IOException
	{
		// The report holds a "Packages" list of per-package entries, and each entry is rewritten
		// below before rendering.
		CommandResults status = engine.getReport();
		CommandResults packages = (CommandResults)status.getValue("Packages");

		// Encode all package strings to escape HTML sequences

		for (int i = 0; i < packages.getCount(); i++)
		{
			CommandResults entry = (CommandResults)packages.getItem(i);

			entry.setValue("PackageName", Utilities.escapeHtml((String)entry.getValue("PackageName")));
			entry.setValue("PackageVersion", Utilities.escapeHtml((String)entry.getValue("PackageVersion")));
			entry.setValue("PackageRevision", Utilities.escapeHtml((String)entry.getValue("PackageRevision")));
			entry.setValue("PackageLocation", Utilities.escapeHtml((String)entry.getValue("PackageLocation")));
			// IsOptional goes through String.valueOf first because it is not read as a String; a
			// null value becomes the text "null".
			entry.setValue("IsOptional", Utilities.escapeHtml(String.valueOf(entry.getValue("IsOptional"))));
			entry.setValue("InstalledVersion", Utilities.escapeHtml((String)entry.getValue("InstalledVersion")));
			// DownloadTime is formatted rather than escaped, because formatDate only emits digits,
			// letters and punctuation from a fixed pattern.
			entry.setValue("DownloadTime", formatDate((Date)entry.getValue("DownloadTime")));
			entry.setValue("DownloadResult", Utilities.escapeHtml((String)entry.getValue("DownloadResult")));
		}

		// Pass result to inflater to send to browser

		CommandResults values = createPageData();

		// The whole status tree, escaped package entries included, is nested under "Status" next
		// to the device values.
		values.putValue(status, "Status");

		String encodings = null;
		String allowedEncodings = req.getHeader("Accept-Encoding");

		if (Utilities.containsCsvValue(allowedEncodings, "gzip"))
			encodings = "gzip";

		host.writeEntry(outStream, "/installer/index.html", values, encodings);
	}

	private CommandResults createPageData()
	{
		CommandResults entries = new CommandResults();

		// The plugin name and its URL prefix come first, so the page can refer to its own path.
		entries.putValue(getName(), "PluginName");
		entries.putValue(getVersion(), "PluginPath");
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

		return(entries);
	}

    private static String formatDate(Date value)
    {
    	// A time at or before the epoch renders as an empty string. Any later time gets the month
    	// abbreviation, day, year, 12-hour clock with AM/PM, and time zone, in US locale.
    	return(value.getTime() <= 0 ? "" : new SimpleDateFormat("MMM dd, yyyy hh:mm:ss aa z", Locale.US).format(value));
    }
}
