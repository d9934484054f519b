/*
 * Connects a Collector to the agent host through agent commands in isSupported, SOAP calls in the
 * urn:Collector namespace in decode, and an HTML status page with Reset and Process form actions.
 * onEvent must run first, because it builds the CollectorConfig from the host's settings and the
 * Collector that every other entry point uses. onStart and onStop then start and stop that
 * collector. HTTP requests under /collector/ go either to the status page or, for the soap/ path,
 * to the host's transfer along with this object.
 */
package com.wellelix.android.athena.plugin.collector;

import com.wellelix.android.athena.AppResources;
import com.wellelix.android.athena.agent.ActionReporter;
import com.wellelix.android.athena.agent.AgentContext;
import com.wellelix.android.athena.agent.CommandResults;
import com.wellelix.android.athena.agent.SoapException;
import com.wellelix.android.athena.agent.ResultDecoder;
import com.wellelix.android.athena.agent.SoapRequest;
import com.wellelix.android.athena.agent.Utilities;
import com.wellelix.android.athena.agent.HttpRequest;
import com.wellelix.android.athena.agent.HttpResponse;
import com.wellelix.android.athena.agent.AbstractCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CollectorPlugin
	extends AbstractCallback
	implements ResultDecoder
{
	//plugin id
	private static String defaultName = "Collector";

	//plugin members
	private String name        = defaultName;
	private AgentContext host  = null;
	private CollectorConfig config = null;
	/**
	 * Null until onEvent runs; only onStart and onStop check for null before using it.
	 */
	private Collector collector = null;

	//begin plugin interface

	//get plugin id
	@Override
	public String getName()
	{
		return name;
	}

	//get plugin path
	@Override
	public String getVersion()
	{
		return "/collector/";
	}

	//get list of actions
	@Override
	public int[] getCodes()
	{
		return new int[] { AppResources.StringIds.collector_action_process };
	}

	//plugin initialization
	@Override
	public void onEvent(String name, AgentContext host)
	{
		// A null or empty name keeps the current name, which starts as Collector.
		if (name != null && name.length() > 0)
		{
			this.name = name;
		}
		this.host = host;
		this.config = new CollectorConfig(host.getContext(), host.getResponse());
		this.collector = new Collector(host, config);
	}
	
	//plugin start
	@Override
	public void onStart()
	{
		if (collector != null)
		{
			collector.start();
		}
	}
	
	//plugin stop
	@Override
	public void onStop()
	{
		if (collector != null)
		{
			collector.stop();
		}
	}
	
	//action notification
	@Override
	public boolean isEnabled(int action)
	{
		// The process action passes "*" to process; this method returns false for every action.
		if (action == AppResources.StringIds.collector_action_process)
		{
			collector.process("*");
		}
		return false;
	}

	//http request handler
	@Override
	public boolean canHandleOperation(HttpRequest request)
	{
		String path = Utilities.getPathFromUrl(request.getResource());
		// Accepts exactly three paths, /collector/, /collector/index.html and /collector/soap/,
		// and declines any other file under /collector/.
		return path.equals(getVersion())
			|| path.equals(getVersion() + "index.html")
			|| path.equals(getVersion() + "soap/");
	}

	//http request handler
	@Override
	public void handleOperation(HttpRequest request, InputStream in, OutputStream out)
		throws IOException
	{
		String path = Utilities.getPathFromUrl(request.getResource());
		if (path.equals(getVersion()))
		{
			handleIndexRequest(request, in, out);
		}
		else if (path.equals(getVersion() + "index.html"))
		{
			handleIndexRequest(request, in, out);
		}
		else if (path.equals(getVersion() + "soap/"))
		{
			host.transfer(request, in, out, this);
		}
		else
		{
			// Reached only when this is called for a path that canHandleOperation declines.
			host.writeInt(out, 404);
		}
	}

	//command handler
	@Override
	public boolean isSupported(String intent)
	{
		boolean accept = false;
		String[] args = Utilities.splitArgs(intent);
		// A subcommand must follow "collector", so a bare "collector" is not accepted. Every
		// subcommand, even an unknown one, is reported and accepted.
		if (args.length > 1 && args[0].equals("collector"))
		{
			ActionReporter.getInstance().report(args, "collector");
			if (args[1].equals("reset"))
			{
				collector.reset();
				ActionReporter.getInstance().actionName = "reset";
				ActionReporter.getInstance().actionCode = 1;
			}
			else if (args[1].equals("process"))
			{
				StringBuilder opr = new StringBuilder();
				// Joins the remaining words as the operation list and stops at the first CMDID:
				// token, so "collector process a b CMDID:7" gives "a b". If nothing comes before
				// that token, the empty list is reported as an error instead of being processed.
				for (int k = 2; k < args.length; k++)
				{
					if (args[k].trim().startsWith("CMDID:"))
					{
						break;
					}
					if (opr.length() > 0)
					{
						opr.append(' ');
					}
					opr.append(args[k]);
				}
				ActionReporter.getInstance().actionName = "process";
				if (opr.toString().isEmpty())
				{
					ActionReporter.getInstance().reportCode(ActionReporter.ErrorCode.COLLECTOR_PROCESSLIST_EMPTY, "");
				}
				else
				{
					collector.process(opr.toString());
				}
			}
			accept = true;
		}
		return accept;
	}

	//get property
	@Override
	public Object getProperty(String key)
	{
		Object value = null;
		if (key.equals("CollectorStatus"))
		{
			value = collector.getStatus();
		}
		return value;
	}
	
	//end plugin interface
	
	//begin soap interface

	//decode method call
	@Override
	public Object decode(SoapRequest request)
		throws SoapException
	{
		Object result;
		if (request.getNamespace().equals("urn:Collector"))
		{
			if (request.getMethodName().equals("GetCollectorStatus"))
			{
				result = collector.getStatus();
			}
			else if (request.getMethodName().equals("ResetSampleStore"))
			{
				// Methods that produce no result return void.class.
				collector.reset(); result = void.class;
			}
			else if (request.getMethodName().equals("ProcessOperations"))
			{
				String operations = null;
				// A missing or non-string operations parameter is swallowed, so null is passed to
				// process.
				try { operations = (String)request.getParams().get("operations"); } catch (Exception e) {}
				collector.process(operations); result = void.class;
			}
			else
			{
				throw new SoapException("Unsupported Method");
			}
		}
		else
		{
			throw new SoapException("Unsupported Method");
		}
		return result;
	}

	//end soap interface

	//begin private methods

	//handle html index page request
	private void handleIndexRequest(HttpRequest request, InputStream in, OutputStream out)
		throws IOException
	{
		String body = readPostBody(request, in);
		String reason = Utilities.getQueryParam(body, "reason");
		// A non-empty reason marks a form submission. Reset and Process act on the collector, any
		// other reason does nothing, and every case replies with a 301 redirect to index.html
		// instead of the page.
		if (reason.length() > 0)
		{
			//handle html index page actions
			if (reason.equals("Reset"))
			{
				collector.reset();
			}
			else if (reason.equals("Process"))
			{
				collector.process(Utilities.getQueryParam(body, "operation"));
			}
			redirect(out, "index.html");
		}
		else
		{
			//format the collector status for display
			CommandResults results = collector.getStatus();
			// Values are replaced in place with display strings: dates as text, the store size
			// with thousands separators, and each operation's intervals as durations.
			results.set("LocalTime", formatDate((Date)results.get("LocalTime")));
			results.set("StoreSize", Utilities.addThousandsSeparators(results.get("StoreSize").toString()));
			
			CommandResults entries = (CommandResults)results.get("Operations");
			for (int i = 0, n = entries.size(); i < n; i++)
			{
				CommandResults entry = (CommandResults)entries.getAt(i);
				entry.set("SampleInterval", formatInterval((Long)entry.get("SampleInterval")));
				entry.set("UploadInterval", formatInterval((Long)entry.get("UploadInterval")));
				entry.set("LastSampleTime", formatDate((Date)entry.get("LastSampleTime")));
				entry.set("LastUploadAttempt", formatDate((Date)entry.get("LastUploadAttempt")));
				entry.set("LastUploadSuccess", formatDate((Date)entry.get("LastUploadSuccess")));
			}

			CommandResults model = buildHostInfo();
			// CommandResults.put takes the value first and the key second.
			model.put(results, "CollectorStatus");

			// gzip is used only when Accept-Encoding lists it; otherwise null is passed.
			String encoding = Utilities.containsCsvValue(request.getHeader("Accept-Encoding"), "gzip") ? "gzip" : null;
			host.writeEntry(out, getVersion() + "index.html", model, encoding);
		}
	}

	//build host name, package version, device id, etc.
	private CommandResults buildHostInfo()
	{
		CommandResults results = new CommandResults();
		results.put(getName(), "PluginName");
		results.put(getVersion(), "PluginPath");

		results.put(config.getSetting("_app_name"), "HostName");
		results.put(config.getSetting("_app_package"), "HostPackage");
		results.put(config.getSetting("_app_version"), "HostVersion");
		
		results.put(config.getSetting("_device_id"), "DeviceID");
		results.put(config.getSetting("_device_phone"), "DevicePhone");
		results.put(config.getSetting("_device_serial"), "DeviceSerial");
		results.put(config.getSetting("_device_cpu"), "DeviceCPU");

		results.put(config.getSetting("_device_build"), "DeviceBuild");
		results.put(config.getSetting("_device_level"), "DeviceLevel");
		results.put(config.getSetting("_device_maker"), "DeviceMaker");
		results.put(config.getSetting("_device_model"), "DeviceModel");
		results.put(config.getSetting("_device_version"), "DeviceVersion");

		return results;
	}

	//format date as string
	private static String formatDate(Date time)
	{
		String result = "";
		// A time of 0 ms or less formats as an empty string. Other times use a US-locale month,
		// day, year, 12-hour clock and time-zone pattern.
		if (time.getTime() > 0) result = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss aa z", Locale.US).format(time);
		return result;
	}

	//format duration as string
	private static String formatInterval(long ms)
	{
		return Utilities.formatDuration(ms);
	}

	//read post body
	private static String readPostBody(HttpRequest request, InputStream in)
		throws IOException
	{
		String result;
		// A body is read only for a POST whose Content-Type is exactly
		// application/x-www-form-urlencoded. A type with a charset suffix, or any other method,
		// gives the empty string.
		if (!"POST".equals(request.getMethod()))
		{
			result = "";
		}
		else if (!"application/x-www-form-urlencoded".equals(request.getHeader("Content-Type")))
		{
			result = "";
		}
		else
		{
			int count = -1;
			// A missing or non-numeric Content-Length leaves count at -1, which fails with
			// IOException, as does any length above 8192 bytes.
			try { count = Integer.parseInt(request.getHeader("Content-Length")); } catch (NumberFormatException ignored) {}
			if ((count < 0) || (count > 8192)) throw new IOException();

			byte[] buffer = new byte[count];
			while (count > 0)
			{
				// Fills the unread tail until count bytes have arrived: with a length of 10 and a
				// first read of 6, the next read starts at offset 6 for 4 bytes. A read of 0, or
				// the end of the stream before then, throws.
				int n = in.read(buffer, buffer.length - count, count);
				if (n <= 0) throw new IOException();
				count -= n;
			}
			result = new String(buffer, "UTF-8");
		}
		return result;
	}

	//http redirect response
	private static void redirect(OutputStream out, String location)
		throws IOException
	{
		HttpResponse response = new HttpResponse();
		// Sends an HTTP/1.0 301 response whose Location is the given relative path.
		response.setStatus(301);
		response.setMessage(HttpResponse.statusText(301));
		response.setProtocol("HTTP/1.0");
		response.addHeader("Location", location);
		response.write(out);
	}

	//end private methods
}
