/*
 * Serves a host-status web area and answers agent commands, property lookups and SOAP calls.
 * onEvent must run first, because it stores the AgentContext and builds the device-settings object
 * and identity renewer that every other method reads. HTTP requests pass through
 * canHandleOperation and then handleOperation, which sends each path either to a page filled from
 * CommandResults builders (host info, settings, log events) or to a buffered download (logcat
 * text, a zip of the app's data directory). getProperty and decode reuse the same builders, and
 * buildSandboxInventory lists the assets folder, matches names against filters and adds
 * certificate details read from matching files.
 */
package com.wellelix.android.athena.plugin.host;

import android.util.Log;

import com.wellelix.android.athena.agent.AgentContext;
import com.wellelix.android.athena.agent.ActionReporter;
import com.wellelix.android.athena.agent.AbstractCallback;
import com.wellelix.android.athena.agent.ChunkedOutputStream;
import com.wellelix.android.athena.agent.CommandResults;
import com.wellelix.android.athena.agent.FileDataProtector;
import com.wellelix.android.athena.agent.HttpRequest;
import com.wellelix.android.athena.agent.HttpResponse;
import com.wellelix.android.athena.agent.ItemProvider;
import com.wellelix.android.athena.agent.PackageMatcher;
import com.wellelix.android.athena.agent.ResultDecoder;
import com.wellelix.android.athena.agent.SoapException;
import com.wellelix.android.athena.agent.SoapRequest;
import com.wellelix.android.athena.agent.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/////////////////////////////////////////////////////////////////////////////
//
// The plugin class used throughout the product. Responds to requests,
// such as getting device information and listing sandbox certificates.
//
/////////////////////////////////////////////////////////////////////////////

public class HostPlugin extends AbstractCallback implements ResultDecoder
{
	/**
	 * Log tag passed both to android.util.Log and to Utilities.logToHost in logError.
	 */
	private static String TAG = "ACME MDM: HostPlugin";
	/**
	 * Name reported by getName until onEvent supplies a non-empty replacement.
	 */
	private static String defaultName = "Host Status";
	private String pluginName = defaultName;
	
	// The context describes our container; we get it during bootstrapping
	private AgentContext hostContext = null;
	
	/**
	 * Built in onEvent; buildHostInfo and buildConfigSettings read it, so they need onEvent to
	 * have run first.
	 */
	private HostPluginConfig deviceInfo = null;
	private HostPluginDatabase sandboxStore = null;
	/**
	 * Built in onEvent from the same context and settings; startRenewal hands renewidentity
	 * commands to it.
	 */
	private IdentityRenewer renewer = null;
	
	@Override
	public String getName()
	{
		return pluginName;
	}
	
	@Override
	public String getVersion()
	{
		// Doubles as the URL prefix shared by every path this plugin serves, and buildHostInfo
		// reports it as PluginPath.
		return "/host/";
	}
	
	@Override
	public void onEvent(String evt, AgentContext ctx)
	{
		// A null or empty event string keeps the current name, so an empty event never blanks the
		// plugin's name.
		if (evt != null && evt.length() > 0)
		{
			this.pluginName = evt;
		}

		// Save a reference to our context
		this.hostContext = ctx;
		
		// Get device info from the context and keep a reference
		deviceInfo = new HostPluginConfig(hostContext.getContext(), ctx.getResponse());
		
		// Fetched through getInstance rather than constructed, unlike the settings and renewer
		// objects built beside it.
		sandboxStore = HostPluginDatabase.getInstance(hostContext.getContext());
		renewer = new IdentityRenewer(hostContext, deviceInfo);
	}
	
	@Override
	public void onStart() {
		
		
		
		// See if the install cert feature is supported		
		String version = Utilities.getEnterpriseSdkVersion(hostContext.getContext());
		
		// Only logs when the enterprise SDK version is missing or empty; startup carries on either
		// way. This reads hostContext, so onEvent must have run before this.
		if (version == null || version.isEmpty())
		{
			Log.d(TAG, "Silent cert install option is not available on this device!");
		}
	}
	
	@Override
	public boolean canHandleOperation(HttpRequest req)
	{
		// Get the URL being requested
		String path = Utilities.getPathFromUrl(req.getResource());
		
		// Paths must match exactly. Every path accepted here needs a branch in handleOperation, or
		// the request falls through to its 404 reply.
		if (path.equals("/host/") ||
			path.equals("/host/diagnostics.html") ||
			path.equals("/host/configuration.html") ||
			path.equals("/host/log.html") ||
			path.equals("/host/logcat.txt") ||
			path.equals("/host/sandbox.zip") ||
			path.equals("/host/soap/") )
		{
			// Take care of those we know about
			return true;
		}
		
		// Otherwise, let someone else deal with it
		return false;
	}
	
	@Override
	public boolean isSupported(String cmd)
	{
		// Split the command into its components
		String[] parts = Utilities.splitArgs(cmd);
		
		// See if we should take care of the command
		if (parts.length > 1 && parts[0].equals("host"))
		{
			// Record the command
			ActionReporter.getInstance().recordCommand(parts, "host");
			
			// See what sub-command to perform
			if (parts[1].equals("renewidentity"))
			{
				// Record the command
				ActionReporter.getInstance().lastAction = "renewidentity";
				
				// renewidentity needs at least five parts: "host", the sub-command and three
				// tagged arguments. Extra parts past the fifth are ignored.
				if(parts.length > 4 )
				{
					String url = "";
					String cha =  "";
					String sub = "";
					
					// The three tags may come in any order, for example "host renewidentity SUB:s
					// URL:u CHA:c". The four-character prefix is stripped, a tag that doesn't
					// appear stays "", and a repeated tag keeps its last value.
					for( int i = 2; i < 5; ++i )
					{
						if( parts[i].startsWith("URL:"))
						{
							url = parts[i].substring(4);
						}
						else if( parts[i].startsWith("CHA:"))
						{
							cha = parts[i].substring(4);
						}
						else if( parts[i].startsWith("SUB:"))
						{
							sub = parts[i].substring(4);
						}
					}
					
					// Request a new identity
					startRenewal(url, sub,  cha);
				}
				else
				{
					// With too few arguments the renewal is not started; instead the reporter's
					// status is set to 2 and a RENEW_IDENTITY_FAILURE error is reported.
					ActionReporter.ErrorCode errorCode = null;
					ActionReporter.getInstance().status = 2;
					ActionReporter.getInstance().reportError(errorCode.RENEW_IDENTITY_FAILURE, "Incorrect arguments");
				}
			}

			// We took care of this command
			return true;
		}
		
		// Otherwise, let someone else deal with it
		return false;
	}
	
	/**
	 * Argument order here is url, sub, cha, which differs from the order the tags are parsed in
	 * isSupported.
	 */
	private void startRenewal(final String url, final String sub, final String cha)
	{
		renewer.renewIdentity(url, sub, cha);
	}
	
	@Override
	public void handleOperation(HttpRequest req, InputStream istr, OutputStream ostr) throws IOException
	{
		// Get the URL being requested
		String path = Utilities.getPathFromUrl(req.getResource());		
		
		// "/host/" and "/host/diagnostics.html" serve the same page.
		if (path.equals("/host/"))
		{
			// Send the HTML for the entry
			serveDiagnostics(req, istr, ostr);
		}
		else if (path.equals("/host/diagnostics.html"))
		{
			// Send the HTML for the entry
			serveDiagnostics(req, istr, ostr);
		}
		else if (path.equals("/host/configuration.html"))
		{
			// Send the HTML for the entry
			serveConfiguration(req, istr, ostr);
		}
		else if (path.equals("/host/log.html"))
		{
			// Send the HTML for the entry
			serveLog(req, istr, ostr);
		}
		else if (path.equals("/host/logcat.txt"))
		{
			// Send the device log as text
			serveLogcat(req, istr, ostr);
		}
		else if (path.equals("/host/sandbox.zip"))
		{
			// Send an archive of the sandbox
			serveSandboxZip(req, istr, ostr);
		}
		else if (path.equals("/host/soap/"))
		{
			// Pass the SOAP request on
			hostContext.transfer(req, istr, ostr, this);
		}
		else
		{
			// Report that the resource wasn't found
			hostContext.writeInt(ostr, 404);
		}
	}
	
	/**
	 * Property names are split like commands: "ConfigSettings", "LogEvents [limit]" or
	 * "SandboxInventory [filter]". Values come back unescaped, and any other name gives null.
	 */
	@Override
	public Object getProperty(String name)
	{
		Object value = null;
		
		// Split the property name into its parts
		String[] parts = Utilities.splitArgs(name);
		if (parts.length > 0)
		{
			if (parts[0].equals("ConfigSettings"))
			{
				// Grab a list of all our settings
				value = buildConfigSettings(false);
			}
			else if (parts[0].equals("LogEvents"))
			{
				// A missing or unparsable limit stays 0 and is passed to getItems unchanged.
				int limit = 0;
				
				// Parse the limit, if (any)
				if (parts.length > 1)
					limit = Utilities.parseIntOrDefault(parts[1], 0);
				
				value = buildLogEvents(limit, false);
			}
			else if (parts[0].equals("SandboxInventory"))
			{
				String filter = null;
				
				if (parts.length > 1)
				{
					filter = parts[1];
					value = filter;
				}
				
				// This overwrites the value set a few lines up, so the result is always the
				// inventory, or null.
				value = buildSandboxInventory(filter);
			}
		}

		return value;
	}
	
	/**
	 * Reached through hostContext.transfer for "/host/soap/". The method is chosen by namespace
	 * plus method name, and anything unmatched ends in a SoapException.
	 */
	@Override
	public Object decode(SoapRequest req) throws SoapException
	{
		// Compare with the expected namespace, and handle it accordingly
		if (req.getNamespace().equals("urn:Host"))
		{
			if (req.getMethodName().equals("GetConfigSettings"))
			{
				return buildConfigSettings(false);
			}
			else if (req.getMethodName().equals("GetLogEvents"))
			{
				int limit = 0;
				
				// See if a limit was specified
				try
				{
					// Any failure, whether the parameter is missing, is not a String or cannot be
					// parsed, leaves the limit at 0, because the catch discards it.
					limit = Utilities.parseIntWithUnits((String)req.getParams().get("limit"));
				}
				catch (Exception e)
				{}
				
				return buildLogEvents(limit, false);
			}
			else if (req.getMethodName().equals("GetCertInventoryList"))
			{
				String filter = null;

				// See if a filter was specified
				try
				{
					filter = (String)req.getParams().get("filter");
				}
				catch (Exception e)
				{}
				
				return buildSandboxInventory(filter);
			}
		}
		
		// The recorder namespace returns exactly the same inventory as GetCertInventoryList.
		if (req.getNamespace().equals("urn:Recorder"))
		{
			if (req.getMethodName().equals("RecordSandboxInventory"))
			{
				String filter = null;

				// See if a filter was specified
				try
				{
					filter = (String)req.getParams().get("filter");
				}
				catch (Exception e)
				{}
				
				return buildSandboxInventory(filter);
			}
		}
		
		throw new SoapException("Unsupported Method");
	}
	
	private void serveDiagnostics(HttpRequest req, InputStream istr, OutputStream ostr) throws IOException
	{
		// Get the result information
		CommandResults res = buildHostInfo();
		// The response is gzip-encoded only when the client's Accept-Encoding list contains gzip;
		// otherwise null asks writeEntry for plain output.
		String challenge = req.getHeader("Accept-Encoding");
		String encoding = (Utilities.containsCsvValue(challenge, "gzip")) ? "gzip" : null;
		
		// Write the status response
		hostContext.writeEntry(ostr, "/host/diagnostics.html", res, encoding);
	}
	
	private void serveConfiguration(HttpRequest req, InputStream istr, OutputStream ostr) throws IOException
	{
		// Get the result information
		CommandResults res = buildHostInfo();
		// Settings are HTML-escaped because they are placed into an HTML page, unlike the raw
		// values that getProperty and decode return.
		res.put(buildConfigSettings(true), "ConfigSettings");
		String challenge = req.getHeader("Accept-Encoding");
		String encoding = (Utilities.containsCsvValue(challenge, "gzip")) ? "gzip" : null;
		
		// Write the status response
		hostContext.writeEntry(ostr, "/host/configuration.html", res, encoding);
	}
	
	private void serveLog(HttpRequest req, InputStream istr, OutputStream ostr) throws IOException
	{
		// Figure out how many items we want, if (any)
		String query = Utilities.getQueryString(req.getResource());
		String limitStr = Utilities.getQueryParam(query, "limit");
		// A missing or non-numeric "limit" query value becomes 0, which is passed on to
		// buildLogEvents.
		int limit = Utilities.parseIntOrDefault(limitStr, 0);
		
		// Get the result information
		CommandResults res = buildHostInfo();
		res.put(buildLogEvents(limit, true), "LogEvents");
		String challenge = req.getHeader("Accept-Encoding");
		String encoding = (Utilities.containsCsvValue(challenge, "gzip")) ? "gzip" : null;
		
		// Write the status response
		hostContext.writeEntry(ostr, "/host/log.html", res, encoding);
	}
	
	private void serveLogcat(HttpRequest req, InputStream istr, OutputStream ostr) throws IOException
	{
		// Figure out how the user wants the end of the lines formatted
		String query = Utilities.getQueryString(req.getResource());
		// Lines end with "\n" unless the query has eol=crlf, compared without regard to case.
		String endOfLine = ("\n");
		String eol = Utilities.getQueryParam(query, "eol");
		if (eol.equalsIgnoreCase("crlf"))
			endOfLine = ("\r\n");
		
		// Create the response stream
		ChunkedOutputStream data = new ChunkedOutputStream();
		
		// The whole log is buffered in memory first so that Content-Length can be written before
		// the body. If logcat fails, the error is only printed and a 200 response is still sent
		// with whatever was collected, possibly nothing.
		try
		{
			// Create a process for listing the current log
			Process process = new ProcessBuilder("logcat", "-d", "-v", "time")
					.redirectErrorStream(true)
					.start();
			
			try
			{
				// Create a reader for the process output
				BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				
				// Copy all output to the response stream
				OutputStreamWriter writer = new OutputStreamWriter(data, "UTF-8");
				try
				{
					// logcat -d dumps the current buffer and exits, so this loop ends at end of
					// stream. stderr is merged in, so error text from logcat lands in the file
					// too.
					String line = reader.readLine();
					while (line != null)
					{
						writer.write(line);
						writer.write(endOfLine);
						line = reader.readLine();
					}
				}
				finally
				{
					// Flushing in finally pushes the writer's buffered characters into data even
					// when reading fails partway through.
					writer.flush();
				}
			}
			finally
			{
				// Destroy the process that's listing the log
				process.destroy();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Remember the current date and time
		Date now = new Date();
		
		// Create a cached date of yesterday
		long time = now.getTime() - (24 * 60 * 60 * 1000);
		// An Expires date one day before Date marks the response as already stale, so HTTP caches
		// should not reuse it.
		Date expires = new Date(time);
		
		// Send the status response
		HttpResponse resp = new HttpResponse();
		resp.setStatus(200);
		resp.setMessage(HttpResponse.statusText(200));
		resp.setProtocol("HTTP/1.0");
		resp.addHeader("Date", Utilities.formatHttpDate(now));
		resp.addHeader("Expires", Utilities.formatHttpDate(expires));
		resp.addHeader("Content-Type", "text/plain; charset=utf-8");
		// The size comes from the fully buffered body, which is why the body is collected before
		// any header is written.
		resp.addHeader("Content-Length", Integer.toString(data.getSize()));
		resp.addHeader("Content-Disposition", "attachment; filename=\"logcat.txt\"");
		
		// Send the response
		resp.write(ostr);
		data.writeTo(ostr);
		
		// Be sure the data gets flushed
		ostr.flush();
	}
	
	/**
	 * Archives every file under the parent of the app's files directory. The zip is built
	 * completely in memory before the response starts, so Content-Length is exact.
	 */
	private void serveSandboxZip(HttpRequest req, InputStream istr, OutputStream ostr) throws IOException
	{
		// Create the response stream
		ChunkedOutputStream data = new ChunkedOutputStream();
		ZipOutputStream zdata = new ZipOutputStream(data);
		
		try
		{
			// Build a list of files to add to the archive
			String root = hostContext.getContext().getFilesDir().getParent();
			// A trailing slash lets entry names be made relative by cutting root.length()
			// characters. For example, with root "/r/app/", the file "/r/app/files/a.txt" becomes
			// the entry "files/a.txt".
			if (!root.endsWith("/"))
				root += "/";
			
			// push and pop both work at the head of the list, so directories are walked
			// depth-first; the order of entries follows that walk.
			LinkedList<String> paths = new LinkedList<String>();
			paths.push(root);
			
			// Grab the contents of all the paths
			while (!paths.isEmpty())
			{
				String fileName = paths.pop();
				
				// Get a directory listing
				File[] files = new File(fileName).listFiles();
				// listFiles gives null for unreadable directories, which are then skipped without
				// adding any entry.
				if (files != null)
				{
					// Queue all items to be scanned, recursively
					for (File file : files)
					{
						// See if this is a directory
						if (file.isDirectory())
						{
							// Get the directory path
							String path = file.getAbsolutePath();
							// In a zip, a name ending in "/" marks a directory entry, so the slash
							// is added before the entry is written.
							if (!path.endsWith("/"))
								path += "/";
							
							// Queue it up for later processing
							paths.push(path);
							
							// Take the root dir off
							if (path.startsWith(root))
								path = path.substring(root.length());
							
							// Write it to the zip stream
							ZipEntry info = new ZipEntry(path);
							info.setTime(file.lastModified());
							zdata.putNextEntry(info);
							
							// We're done with this entry
							zdata.closeEntry();
						}
						else
						{
							// Remove the root dir
							fileName = file.getAbsolutePath();
							if (fileName.startsWith(root))
								fileName = fileName.substring(root.length());
							
							// Write it to the zip stream
							ZipEntry info = new ZipEntry(fileName);
							info.setTime(file.lastModified());
							zdata.putNextEntry(info);
							
							// Read it into the response stream
							try
							{
								FileInputStream fdata = new FileInputStream(file);
								try
								{
									byte[] raw = new byte[8192];
									
									// Copies in 8 KB blocks. A read of 0 or -1 ends the loop.
									for (int read = fdata.read(raw); read > 0; read = fdata.read(raw))
									{
										zdata.write(raw, 0, read);
									}
								}
								finally
								{
									// Don't forget to close the file
									fdata.close();
								}
							}
							catch (Exception e)
							{
								// Files that can't be read are left empty in the archive
							}
							finally
							{
								// We're done with this entry
								zdata.closeEntry();
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// If the walk fails, the error is only printed, and whatever was archived up to that
			// point is still sent.
			e.printStackTrace();
		}
		finally
		{
			// Don't forget to finish the archive
			zdata.close();
		}
		
		// Remember the current date and time
		Date now = new Date();
		
		// Create a cached date of yesterday
		long time = now.getTime() - (24 * 60 * 60 * 1000);
		Date expires = new Date(time);
		
		// Send the status response
		HttpResponse resp = new HttpResponse();
		resp.setStatus(200);
		resp.setMessage(HttpResponse.statusText(200));
		resp.setProtocol("HTTP/1.0");
		resp.addHeader("Date", Utilities.formatHttpDate(now));
		resp.addHeader("Expires", Utilities.formatHttpDate(expires));
		resp.addHeader("Content-Type", "application/zip");
		resp.addHeader("Content-Length", Integer.toString(data.getSize()));
		resp.addHeader("Content-Disposition", "attachment; filename=\"sandbox.zip\"");
		
		// Send the response
		resp.write(ostr);
		data.writeTo(ostr);
		
		// Be sure the data gets flushed
		ostr.flush();
	}
	
	/**
	 * Collects plugin identity plus app and device fields from deviceInfo; each of the three page
	 * handlers starts from this.
	 */
	private CommandResults buildHostInfo()
	{
		CommandResults res = new CommandResults();
		
		res.put((Object) getName(), "PluginName");
		res.put((Object) getVersion(), "PluginPath");
		res.put((Object) deviceInfo.getSetting("_app_name"), "HostName");
		res.put((Object) deviceInfo.getSetting("_app_package"), "HostPackage");
		res.put((Object) deviceInfo.getSetting("_app_version"), "HostVersion");
		res.put((Object) deviceInfo.getSetting("_device_id"), "DeviceID");
		res.put((Object) deviceInfo.getSetting("_device_phone"), "DevicePhone");
		res.put((Object) deviceInfo.getSetting("_device_serial"), "DeviceSerial");
		res.put((Object) deviceInfo.getSetting("_device_cpu"), "DeviceCPU");
		res.put((Object) deviceInfo.getSetting("_device_build"), "DeviceBuild");
		res.put((Object) deviceInfo.getSetting("_device_level"), "DeviceLevel");
		res.put((Object) deviceInfo.getSetting("_device_maker"), "DeviceMaker");
		res.put((Object) deviceInfo.getSetting("_device_model"), "DeviceModel");
		res.put((Object) deviceInfo.getSetting("_device_version"), "DeviceVersion");
		
		return res;
	}
	
	private CommandResults buildConfigSettings(boolean escapeHtml)
	{
		CommandResults configSettings = new CommandResults();
		
		// Grab the keys and iterate thru them
		String[] keys = deviceInfo.matchKeys(null);
		// Every key returned by matchKeys(null) becomes one ConfigSetting item, holding a Key and
		// a Value.
		for (String key : keys)
		{
			// Fill in an Item element
			CommandResults item = new CommandResults();
			item.put((Object) key, "Key");
			
			String value = deviceInfo.getSetting(key);
			
			// Any key containing "password" or "presharedkey" (case-sensitive) gets an empty
			// value. Blanking happens before escaping, so the secret never reaches the output.
			if( key.contains("password") || key.contains("presharedkey"))
			{
				value = "";
			}
			
			// See if we should escape the value
			if (escapeHtml)
				value = Utilities.escapeHtml(value);
			
			item.put((Object) value, "Value");
			configSettings.put(item, "ConfigSetting");
		}
		
		return configSettings;
	}
	
	private CommandResults buildLogEvents(int limit, boolean escapeHtml)
	{
		// No time zone is set, so log times use the device's default zone, unlike formatDate,
		// which uses UTC.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		// Grab the list of log items
		ItemProvider.Item[] items = hostContext.getAgentConfig().getItems(limit);
		
		// Fill in the basic response information
		CommandResults res = new CommandResults();
		for (ItemProvider.Item item : items)
		{
			// Fill in an Item element
			Date time = new Date(item.getId());
			int kind = item.getKind();
			String source = item.getTitle();
			String msg = item.getLink();
			
			// Create a results item
			CommandResults event = new CommandResults();
			
			// See if we should escape HTML chars
			if (escapeHtml)
			{
				event.put((Object) formatter.format(time), "Time");
				
				// For HTML output, kinds 3 to 6 become Debug, Notice, Warning and Error; any other
				// kind is shown as its number. Raw output keeps the number and the Date object.
				switch (kind)
				{
					case 3:
						event.put((Object) "Debug", "Level");
						break;
						
					case 4:
						event.put((Object) "Notice", "Level");
						break;
						
					case 5:
						event.put((Object) "Warning", "Level");
						break;

					case 6:
						event.put((Object) "Error", "Level");
						break;
						
					default:
						event.put(kind, "Level");
						break;
				}
				
				event.put((Object) Utilities.escapeHtml(source), "Source");
				event.put((Object) Utilities.escapeHtml(msg), "Message");
			}
			else
			{
				event.put(time, "Time");
				event.put(kind, "Level");
				event.put((Object) source, "Source");
				event.put((Object) msg, "Message");
			}
			
			res.put(event, "LogEvent");
		}
		
		return res;
	}
	
	/**
	 * Returns null when the assets folder cannot be listed or the filter splits into no parts;
	 * otherwise returns one SandboxInfo entry for each matching file that has an extension.
	 */
	private CommandResults buildSandboxInventory(String filter)
	{
		CommandResults response = null;

		File rootDir = hostContext.getContext().getFilesDir();
		File assetsDir = new File(rootDir,"assets");
		
		// Get list of all files in this directory
		String files[] = assetsDir.list();

		// If we have a file list to process
		if (files != null)
		{
			String[] filterList = Utilities.splitArgs(filter);
			if(filterList != null && filterList.length > 0 )
			{
				// This will hold itemized results
				ArrayList<CommandResults> resultsList = new ArrayList<CommandResults>();

				SandboxInventoryDb inventory = SandboxInventoryDb.getInstance(hostContext.getContext());

				for (String assetName : files)
				{
					if( assetName != null && assetName.trim().length() > 0)
					{
						int p = -1;
						String shortName =  assetName;

						// Matching uses the name without ".des". The end test ignores case but
						// indexOf is case-sensitive, so a name ending ".DES" keeps its full name
						// here.
						if( assetName.toLowerCase().endsWith(".des"))
						{
							 p = assetName.indexOf(".des");

							 if( p >= 0)
							 {
								 shortName = assetName.substring(0,p);
							 }
						}

						boolean isMatch = false;
						// One matching filter value is enough to include the file.
						for(String value: filterList)
						{
							if( PackageMatcher.matches(shortName, value))
							{
								isMatch = true;
								break;
							}
						}

						if( isMatch )
						{
							// Set the default value of preserve
							boolean preserve = false;
							
							// Check if the file has the preserve flag set
							if (inventory != null)
								preserve = inventory.isPreserved(assetName);

							// Create a file object for this asset
							File assetFile = new File(assetsDir,assetName);

							// Create a checksum for this file
							String crc32 = Crc32.getInstance().checksumFile(assetFile.getAbsolutePath());

							// ".des" extension checking
							boolean isEncrypted = false;
							InputStream inputStream = null;

							if( assetName.toLowerCase().endsWith(".des"))
							{
								FileDataProtector fdp = FileDataProtector.getInstance(hostContext.getContext());
								try {
									inputStream = fdp.openDecryptingStream(new FileInputStream(assetFile), assetFile.getName());
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}

								// Once decryption opens, ".des" is dropped from the name, so the
								// inner extension decides the type. For example, "corp.cer.des"
								// becomes "corp.cer", giving name "corp" and extension ".cer".
								if( inputStream != null )
								{
									isEncrypted = true;

									p = assetName.indexOf(".des");

									 if( p >= 0)
									 {
										 assetName = assetName.substring(0,p);
									 }
								}
							}

							// Look for a file type
							int pos = assetName.lastIndexOf(".");

							// Only process items with a file type
							if (pos >= 0)
							{
								// Pull out the name and extension
								String name = assetName.substring(0, pos);
								// The extension keeps its leading dot, for example ".cer".
								String ext = assetName.substring(pos);
								
								// Fill in the basic information about the file
								CommandResults sandboxInfoResults = buildFileInfo(name, ext, assetFile.length(), crc32, preserve);

								// If this file has a certificate extension, grab its properties
								if(assetName.toLowerCase().endsWith(".cer") || 
										assetName.toLowerCase().endsWith(".crt") ||
										assetName.toLowerCase().endsWith(".p7b") ||
										assetName.toLowerCase().endsWith(".pfx") ||
										assetName.toLowerCase().endsWith(".pem") ||
										assetName.toLowerCase().endsWith(".p12"))
								{
									// Build a stream pointing to the file
									if (inputStream == null)
									{
										try
										{
											inputStream   =  new FileInputStream(assetFile);
										}
										catch (FileNotFoundException fnfe)
										{
											String msg = assetName + "\n" + fnfe.getMessage();
											logError(msg);
											fnfe.printStackTrace();
										}
										catch (Exception ex)
										{
											String msg = assetName + "\n" + ex.getMessage();
											logError(msg);
											ex.printStackTrace();
										}
									}

									if (inputStream != null)
									{
										CommandResults certificateInfo;
										
										// Only ".p12" goes through the KeyStore path; every other
										// certificate extension, ".pfx" included, is parsed as a
										// single X.509 certificate.
										if(ext.equalsIgnoreCase(".p12"))
										{
											// The inventory keeps the password under the stored file name
											String basename = assetName;

											if( isEncrypted )
											{
												// Passwords are looked up under the stored file
												// name, so for an encrypted file ".des" is put back
												// on.
												basename += ".des";
											}

											String pw = inventory.getPassword(basename); 
											certificateInfo = parseP12Certificates(inputStream, pw);
										}
										else
										{
											certificateInfo = parseX509Certificate(inputStream);
										}

										//Add cert details to the enclosed info
										if (certificateInfo != null)
										{
											sandboxInfoResults.put(certificateInfo, "CertificateInfo");
										}
									}
									else
									{
										// Leave out certificate files that can't be opened
										continue;
									}
								}

								// Append this info to the list to be returned (to be only put at the very end.)
								resultsList.add(sandboxInfoResults);
							}
						}
					}
				}
				
				// The inventory database is closed only after every file has been checked, because
				// isPreserved and getPassword use it inside the loop.
				if (inventory != null)
					inventory.close();
				
				// The response is built only after the scan, so a match-filter pass that finds
				// nothing still returns an empty, non-null result.
				response = new CommandResults();
				for (CommandResults sr : resultsList)
				{
					response.put(sr, "SandboxInfo");
				}
			}
		}

		return response;
	}
	
	/**
	 * Holds the fields common to every listed file; certificate details are attached afterwards
	 * under CertificateInfo.
	 */
	private CommandResults buildFileInfo(String file, String ext, long size, String crc, boolean preserve)
	{
		CommandResults sandboxInfoResults = new CommandResults();
		sandboxInfoResults.put((Object) file, "Name");
		sandboxInfoResults.put((Object) ext, "Extension");
		sandboxInfoResults.put(size, "FileSizeInBytes");
		sandboxInfoResults.put((Object) crc, "CRC32");
		
		// "Preserve" hint
		sandboxInfoResults.put(preserve, "Preserve");
		
		return sandboxInfoResults;
	}
	
	private CommandResults fillCertificateFields(
			CommandResults certificateInfoResults,
			String subjectName,
			String publicKey,
			boolean hasPrivateKey,
			String issuedTo,
			String issuedBy,
			String validFrom,
			String expiresOn,
			String serialNumber,
			String sha1Thumbprint)
		{
			certificateInfoResults.put((Object) subjectName, "Subject");
			certificateInfoResults.put((Object) publicKey, "PublicKey");
			certificateInfoResults.put(hasPrivateKey, "HasPrivateKey");
			certificateInfoResults.put((Object) issuedTo, "IssuedTo");
			certificateInfoResults.put((Object) issuedBy, "IssuedBy");
			certificateInfoResults.put((Object) validFrom, "ValidFrom");
			certificateInfoResults.put((Object) expiresOn, "ExpiresOn");
			certificateInfoResults.put((Object) serialNumber, "SerialNumber");
			certificateInfoResults.put((Object) sha1Thumbprint, "SHA1Thumbprint");
			return certificateInfoResults;
		}
		
	/**
	 * The fields come straight from the certificate. HasPrivateKey is always false and IssuedTo
	 * always empty here, and the thumbprint stays null if hashing fails.
	 */
	private CommandResults buildCertificateInfo(X509Certificate cert)
	{
		String subjectName = cert.getSubjectDN().toString();
		String publicKey = cert.getPublicKey() != null ? cert.getPublicKey().toString() : null;
		boolean hasPrivateKey = false;
		String issuedTo = "";
		String issuedBy = cert.getIssuerDN().toString();
		String validFrom = formatDate(cert.getNotBefore());
		String expiresOn = formatDate(cert.getNotAfter());
		String serialNumber = cert.getSerialNumber().toString();
		String sha1Thumbprint = null;
		
		try
		{
			sha1Thumbprint = sha1Thumbprint(cert);
		}
		catch (CertificateEncodingException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		
		return fillCertificateFields(new CommandResults(), subjectName, publicKey, hasPrivateKey, issuedTo, issuedBy, validFrom, expiresOn, serialNumber, sha1Thumbprint);
	}
	
	private static String formatDate(java.util.Date date)
	{
		String result = "";

		// Gives "" for null dates and for dates at or before the epoch, since only a positive
		// millisecond value is formatted. The UTC output has no zone suffix.
		if (date != null && date.getTime() > 0)
		{
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			result = formatter.format(date);
		}
		return result;
	}
	
	/**
	 * Each alias's certificate becomes one Certificate entry. Any failure, including a wrong
	 * password or a null password, is only logged at debug level, so the entries read before the
	 * failure, possibly none, are returned.
	 */
	private CommandResults parseP12Certificates(InputStream istr, String password)
	{
		CommandResults p12s = new CommandResults();

		try
		{
			KeyStore ks = KeyStore.getInstance("pkcs12");
				
			ks.load(istr, password.toCharArray());
				
			for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();)
			{
				String alias = e.nextElement();
					
				X509Certificate cert = (X509Certificate)ks.getCertificate(alias);
					
				p12s.put(buildCertificateInfo(cert), "Certificate");
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "Failed to get P12 cert info. " + e.getMessage());
		}
		return p12s;
	}
	
	/**
	 * Reads one certificate from the stream. The result is null if the factory or parsing fails;
	 * otherwise it wraps a single Certificate entry.
	 */
	private CommandResults parseX509Certificate(InputStream istr)
	{
		CommandResults certificateInfo = null;

		CertificateFactory fact = null;
		X509Certificate cert = null;
		
		try
		{
			fact = CertificateFactory.getInstance("X509");
		}
		catch (CertificateException e)
		{
			e.printStackTrace();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		if( fact != null )
		{
			try
			{
				cert = (X509Certificate) fact.generateCertificate(istr);
			}
			catch (CertificateException e)
			{
				e.printStackTrace();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			if( cert != null )
			{
				certificateInfo = new CommandResults();
				certificateInfo.put(buildCertificateInfo(cert), "Certificate");
			}
		}
		return certificateInfo;
	}
	
	private static String sha1Thumbprint(X509Certificate cert)
			throws NoSuchAlgorithmException, CertificateEncodingException
	{
		// The SHA-1 digest of the DER encoding gives 20 bytes, which become 40 lowercase hex
		// characters.
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.update(cert.getEncoded());
		return toHex(md.digest());
	}
	
	public static String toHex(byte[] bytes)
	{
		char digits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f'};

		StringBuffer buffer = new StringBuffer(bytes.length * 2);

		for (int i = 0; i < bytes.length; i++)
		{
			// Masking after the int cast removes sign extension. For example, byte 0xA7 becomes
			// -89, and (-89 & 0xf0) >> 4 = 10 gives 'a', and -89 & 0xf = 7 gives '7', so the pair
			// is "a7".
			buffer.append(digits[((int)bytes[i] & 0xf0) >> 4]);
			buffer.append(digits[(int)bytes[i] & 0xf]);
		}

		return buffer.toString();
	}
	
	public void logError(String msg)
	{
		// Sends the message to the host's log at error level, tagged with this plugin's TAG; it
		// relies on hostContext set by onEvent.
		Utilities.logToHost(hostContext.getContext(), Log.ERROR, TAG, msg);
	}
}
