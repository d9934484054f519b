/*
 * Connects the Samsung engine to the host agent: the host first calls onEvent, which stores the
 * host and builds the PolicyPayload and SamsungEngine that every later call uses, then onStart and
 * onStop activate and deactivate the engine. Requests under /samsung/ are either rendered as an
 * HTML status page built from the engine's status report or handed to the host's SOAP transfer
 * with this plugin as the decoder. Commands reach isSupported and lookups reach getProperty; both
 * read the engine too, so none of these calls may come before onEvent.
 */
package com.wellelix.android.athena.plugin.samsung;

import android.os.Build;

import com.wellelix.android.athena.agent.AbstractCallback;
import com.wellelix.android.athena.agent.ActionReporter;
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
import java.util.Date;
import java.util.Locale;

/**
 * Plugin entry point for Samsung EDM engine.
 */
public class SamsungPlugin extends AbstractCallback implements ResultDecoder {

	/**
	 * Initial default name for the plugin
	 */
	private static String defaultName = "Samsung MDM";
	
	/**
	 * Current name for the plugin.
	 */
	private String name = defaultName;

	/**
	 * Reference to the AMP host.
	 */
	private AgentContext host = null;
	
	/**
	 * Provides the host application and device values for the status report.
	 */
	private PolicyPayload deviceInfo = null;

	/**
	 * Current instance of the Samsung EDM engine.
	 */
	private SamsungEngine engine = null;

	/* (non-Javadoc)
	 * @see com.wellelix.android.athena.agent.AbstractCallback#getName()
	 */
	@Override
	public String getName() {
		return name;
	}

	/* (non-Javadoc)
	 * @see com.wellelix.android.athena.agent.AbstractCallback#getVersion()
	 */
	@Override
	public String getVersion() {
		// Returned as the version and also published as PluginPath on the status page, matching
		// the prefix of the resources this plugin serves.
		return "/samsung/";
	}

	/* (non-Javadoc)
	 * @see com.wellelix.android.athena.agent.AbstractCallback#onEvent(java.lang.String, com.wellelix.android.athena.agent.AgentContext)
	 */
	@Override
	public void onEvent(String name, AgentContext host) {
		// A null or empty name keeps the current one, which starts as defaultName.
		if (name != null && name.length() > 0) this.name = name;
		this.host = host;
		// A later event replaces both the payload and the engine with new instances.
		this.deviceInfo = new PolicyPayload(this.host.getContext(), host.getResponse());
		this.engine = new SamsungEngine(this.host, this.deviceInfo);
	}

	/* (non-Javadoc)
	 * @see com.wellelix.android.athena.agent.AbstractCallback#onStart()
	 */
	@Override
	public void onStart() {
		// Before onEvent the engine is null and start does nothing.
		if (this.engine != null) this.engine.activate();
	}

	/* (non-Javadoc)
	 * @see com.wellelix.android.athena.agent.AbstractCallback#onStop()
	 */
	@Override
	public void onStop() {
		if (this.engine != null) this.engine.deactivate();
	}
	
	/* (non-Javadoc)
	 * @see com.wellelix.android.athena.agent.AbstractCallback#canHandleOperation(com.wellelix.android.athena.agent.HttpRequest)
	 */
	@Override
	public boolean canHandleOperation(HttpRequest request) {
		// Matching is exact, so a path such as /samsung without the trailing slash is not claimed
		// by this plugin.
		String resource = Utilities.getPathFromUrl(request.getResource());
		return resource.equals("/samsung/") || resource.equals("/samsung/index.html") || resource.equals("/samsung/soap/");
	}

	/* (non-Javadoc)
	 * @see com.wellelix.android.athena.agent.AbstractCallback#handleOperation(com.wellelix.android.athena.agent.HttpRequest, java.io.InputStream, java.io.OutputStream)
	 */
	@Override
	public void handleOperation(HttpRequest request, InputStream inputStream, OutputStream outputStream) throws IOException {
		String resource = Utilities.getPathFromUrl(request.getResource());
		// /samsung/ and /samsung/index.html render the same page.
		if (resource.equals("/samsung/")) {
			writeStatusPage(request, inputStream, outputStream);
		} else if (resource.equals("/samsung/index.html")) {
			writeStatusPage(request, inputStream, outputStream);
		} else if (resource.equals("/samsung/soap/")) {
			// This plugin is passed as the ResultDecoder, so decode below supplies the reply to
			// the SOAP call.
			this.host.transfer(request, inputStream, outputStream, this);
		} else {
			// Reached only for paths outside the three accepted by canHandleOperation.
			this.host.writeInt(outputStream, 404);			
		}
	}

	/* (non-Javadoc)
	 * @see com.wellelix.android.athena.agent.AbstractCallback#isSupported(java.lang.String)
	 */
	@Override
	public boolean isSupported(String command) {
		// Any command whose split yields samsung followed by at least one more argument counts as
		// supported, but only wipe does any work; a bare samsung or any other first word gives
		// false. For example samsung wipe records the action and clears outdated entries, while
		// samsung status returns true and does nothing.
		boolean supported = true;
		String[] args = Utilities.splitArgs(command);
		if (args.length > 1 && args[0].equals("samsung") == true) {
			if (args[1].equals("wipe") == true) {
		  		// The action is reported and marked as wipe before the engine runs, so it is
		  		// recorded even if the wipe itself throws.
		  		ActionReporter.getInstance().report(args, "samsung");
	  			ActionReporter.getInstance().action = "wipe";
				this.engine.wipeOutdatedEntries();
			}
		} else {
			supported = false;
		}
		return supported;
	}

	/* (non-Javadoc)
	 * @see com.wellelix.android.athena.agent.AbstractCallback#getProperty(java.lang.String)
	 */
	@Override
	public Object getProperty(String name) {
		// Only the Status property is served, and only on devices whose manufacturer is Samsung,
		// compared ignoring case; anything else returns null.
		if (name.equals("Status") == true && Build.MANUFACTURER.equalsIgnoreCase("samsung") == true) {
			CommandResults results = this.engine.buildStatusReport();
			return results;
		} else {
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see com.wellelix.android.athena.agent.ResultDecoder#decode(com.wellelix.android.athena.agent.SoapRequest)
	 */

	@Override
	public Object decode(SoapRequest request) throws SoapException {
		CommandResults results = null;
		// Both the Samsung GetStatus call and the Recorder RecordSamsungStatus call return the
		// same freshly built status report; any other namespace or method fails with a
		// SoapException.
		if (request.getNamespace().equals("urn:Samsung") == true && request.getMethodName().equals("GetStatus") == true) {
			results = this.engine.buildStatusReport();
		} else if (request.getNamespace().equals("urn:Recorder") == true && request.getMethodName().equals("RecordSamsungStatus") == true) {
			results = this.engine.buildStatusReport();
		} else {
			throw new SoapException("Unsupported Method"); 
		}
		return results;
	}

	/**
	 * Writes the plugin status to the specified HTTP response stream.
	 * @param request    HTTP request
	 * @param inputStream  HTTP input stream (unused)
	 * @param outputStream HTTP response stream
	 * @throws IOException if the response cannot be written
	 */
	private void writeStatusPage(HttpRequest request, InputStream inputStream, OutputStream outputStream) throws IOException {
		// Turns the raw status report into display values in place: dates become formatted
		// strings, free text is HTML-escaped, and each list gains 1-based Index entries and a
		// count, before the report is nested under the device info and rendered through the
		// index.html entry.
		CommandResults statusReport = this.engine.buildStatusReport();

		// These fields must hold Date objects; they are replaced with strings, so after this point
		// the report only serves the page.
		statusReport.set("LocalTime", formatDateTime((Date) statusReport.get("LocalTime")));
		statusReport.set("LastApplyAttempt", formatDateTime((Date) statusReport.get("LastApplyAttempt")));
		statusReport.set("LastApplyResult", Utilities.escapeHtml((String) statusReport.get("LastApplyResult")));
		statusReport.set("LastApplySuccess", formatDateTime((Date) statusReport.get("LastApplySuccess")));
		
		// Settings must be present; only its two free-text fields are escaped, the other settings
		// pass through unchanged.
		CommandResults settings = (CommandResults) statusReport.get("Settings");
		settings.set("LockScreenText", Utilities.escapeHtml((String) settings.get("LockScreenText")));
		settings.set("ExchangeDeviceID", Utilities.escapeHtml((String) settings.get("ExchangeDeviceID")));

		CommandResults caCertificates = (CommandResults) statusReport.get("CACertificates");
		// Each entry is itself a CommandResults edited in place, so the changes show up in the
		// report handed to the template.
		for (int i=0; i < caCertificates.size(); i++) {
			CommandResults values = (CommandResults) caCertificates.getAt(i);
			
			values.set("Name", Utilities.escapeHtml((String) values.get("Name")));
			values.set("IssuedTo", Utilities.escapeHtml((String) values.get("IssuedTo")));
			values.set("IssuedBy", Utilities.escapeHtml((String) values.get("IssuedBy")));
			values.set("ValidFrom", formatDate((Date) values.get("ValidFrom")));
			values.set("ExpiresOn", formatDate((Date) values.get("ExpiresOn")));
			// Here put is given the value first and the name second, unlike set; the first
			// certificate gets Index 1, the second 2, and so on.
			values.put(Integer.valueOf(i + 1), "Index");
		}
		// The count tells the template how many entries follow; an empty list yields 0.
		statusReport.put(Integer.valueOf(caCertificates.size()), "CACertificatesCount");

		CommandResults clientCertificates = (CommandResults) statusReport.get("ClientCertificates");
		for (int i=0; i < clientCertificates.size(); i++) {
			CommandResults values = (CommandResults) clientCertificates.getAt(i);
			
			values.set("Name", Utilities.escapeHtml((String) values.get("Name")));
			values.set("IssuedTo", Utilities.escapeHtml((String) values.get("IssuedTo")));
			values.set("IssuedBy", Utilities.escapeHtml((String) values.get("IssuedBy")));
			values.set("ValidFrom", formatDate((Date) values.get("ValidFrom")));
			values.set("ExpiresOn", formatDate((Date) values.get("ExpiresOn")));
			values.put(Integer.valueOf(i + 1), "Index");
		}
		statusReport.put(Integer.valueOf(clientCertificates.size()), "ClientCertificatesCount");

		CommandResults vpnProfiles = (CommandResults) statusReport.get("VpnProfiles");
		for (int i=0; i < vpnProfiles.size(); i++) {
			CommandResults values = (CommandResults) vpnProfiles.getAt(i);
			
			values.set("Name", Utilities.escapeHtml((String) values.get("Name")));
			values.set("Server", Utilities.escapeHtml((String) values.get("Server")));
			values.set("Username", Utilities.escapeHtml((String) values.get("Username")));
			values.set("Password", Utilities.escapeHtml((String) values.get("Password")));
			values.set("L2TPSecret", Utilities.escapeHtml((String) values.get("L2TPSecret")));
			values.set("IPSecPSK", Utilities.escapeHtml((String) values.get("IPSecPSK")));
			values.set("IPSecCACert", Utilities.escapeHtml((String) values.get("IPSecCACert")));
			values.set("IPSecUserCert", Utilities.escapeHtml((String) values.get("IPSecUserCert")));
			values.set("IPSecIdentifier", Utilities.escapeHtml((String) values.get("IPSecIdentifier")));
			values.put(Integer.valueOf(i + 1), "Index");
		}
		statusReport.put(Integer.valueOf(vpnProfiles.size()), "VpnProfilesCount");

		CommandResults wifiNetworks = (CommandResults) statusReport.get("WifiNetworks");
		for (int i=0; i < wifiNetworks.size(); i++) {
			CommandResults values = (CommandResults) wifiNetworks.getAt(i);
			
			values.set("Name", Utilities.escapeHtml((String) values.get("Name")));
			values.set("EapUserID", Utilities.escapeHtml((String) values.get("EapUserID")));
			values.set("EapAnonID", Utilities.escapeHtml((String) values.get("EapAnonID")));
			values.set("EapCACert", Utilities.escapeHtml((String) values.get("EapCACert")));
			values.set("EapUserCert", Utilities.escapeHtml((String) values.get("EapUserCert")));
			values.put(Integer.valueOf(i + 1), "Index");
		}
		statusReport.put(Integer.valueOf(wifiNetworks.size()), "WifiNetworksCount");

		CommandResults emailAccounts = (CommandResults) statusReport.get("EmailAccounts");
		for (int i=0; i < emailAccounts.size(); i++) {
			CommandResults values = (CommandResults) emailAccounts.getAt(i);
			
			values.set("DisplayName", Utilities.escapeHtml((String) values.get("DisplayName")));
			values.set("EmailAddress", Utilities.escapeHtml((String) values.get("EmailAddress")));
			values.set("SenderName", Utilities.escapeHtml((String) values.get("SenderName")));
			// Escaping happens before newlines become <br>, so the inserted tags survive while any
			// markup typed into the signature is neutralized.
			values.set("SignatureText", Utilities.escapeHtml((String) values.get("SignatureText")).replace("\n", "<br>"));
			values.set("IncomingProtocol", Utilities.escapeHtml((String) values.get("IncomingProtocol")));
			values.set("IncomingServer", Utilities.escapeHtml((String) values.get("IncomingServer")));
			values.set("IncomingUsername", Utilities.escapeHtml((String) values.get("IncomingUsername")));
			values.set("OutgoingProtocol", Utilities.escapeHtml((String) values.get("OutgoingProtocol")));
			values.set("OutgoingServer", Utilities.escapeHtml((String) values.get("OutgoingServer")));
			values.set("OutgoingUsername", Utilities.escapeHtml((String) values.get("OutgoingUsername")));
			values.put(Integer.valueOf(i + 1), "Index");
		}
		statusReport.put(Integer.valueOf(emailAccounts.size()), "EmailAccountsCount");

		CommandResults exchangeAccounts = (CommandResults) statusReport.get("ExchangeAccounts");
		for (int i=0; i < exchangeAccounts.size(); i++) {
			CommandResults values = (CommandResults) exchangeAccounts.getAt(i);
			
			values.set("DisplayName", Utilities.escapeHtml((String) values.get("DisplayName")));
			values.set("EmailAddress", Utilities.escapeHtml((String) values.get("EmailAddress")));
			values.set("SenderName", Utilities.escapeHtml((String) values.get("SenderName")));
			values.set("SignatureText", Utilities.escapeHtml((String) values.get("SignatureText")).replace("\n", "<br>"));
			values.set("IncomingProtocol", Utilities.escapeHtml((String) values.get("IncomingProtocol")));
			values.set("IncomingServer", Utilities.escapeHtml((String) values.get("IncomingServer")));
			values.set("IncomingUsername", Utilities.escapeHtml((String) values.get("IncomingUsername")));
			values.set("OutgoingProtocol", Utilities.escapeHtml((String) values.get("OutgoingProtocol")));
			values.set("OutgoingServer", Utilities.escapeHtml((String) values.get("OutgoingServer")));
			values.set("OutgoingUsername", Utilities.escapeHtml((String) values.get("OutgoingUsername")));
			values.put(Integer.valueOf(i + 1), "Index");
		}
		statusReport.put(Integer.valueOf(exchangeAccounts.size()), "ExchangeAccountsCount");
		
		CommandResults deviceInfo = buildDeviceInfo();
		// The whole status report is nested under Status, so plugin, host and device fields sit at
		// the top level and the report beneath them.
		deviceInfo.put(statusReport, "Status");
		String encoding = null;
		// Gzip is chosen only if the client lists it in Accept-Encoding; otherwise encoding stays
		// null.
		if (Utilities.containsCsvValue(request.getHeader("Accept-Encoding"), "gzip") == true) {
			encoding = "gzip";
		}
		// The page is written under the index.html path whichever of the two status URLs was
		// requested.
		this.host.writeEntry(outputStream, "/samsung/index.html", deviceInfo, encoding);
	}
	
	/**
	 * Collects the mobile asset information to be included in the status report.
	 * @return Mobile device asset information
	 */
	private CommandResults buildDeviceInfo() {
		// Gathers the plugin identity plus host app and device values from the PolicyPayload built
		// in onEvent, each under its own display key.
		CommandResults results = new CommandResults();
		results.put(this.getName(), "PluginName");
		results.put(this.getVersion(), "PluginPath");
		
		results.put(this.deviceInfo.getValue("_app_name"), "HostName");
		results.put(this.deviceInfo.getValue("_app_package"), "HostPackage");
		results.put(this.deviceInfo.getValue("_app_version"), "HostVersion");
		
		results.put(this.deviceInfo.getValue("_device_id"), "DeviceID");
		results.put(this.deviceInfo.getValue("_device_phone"), "DevicePhone");
		results.put(this.deviceInfo.getValue("_device_serial"), "DeviceSerial");
		results.put(this.deviceInfo.getValue("_device_cpu"), "DeviceCPU");
		results.put(this.deviceInfo.getValue("_device_build"), "DeviceBuild");
		results.put(this.deviceInfo.getValue("_device_level"), "DeviceLevel");

		results.put(this.deviceInfo.getValue("_device_maker"), "DeviceMaker");
		results.put(this.deviceInfo.getValue("_device_model"), "DeviceModel");
		results.put(this.deviceInfo.getValue("_device_version"), "DeviceVersion");
		return results;
	}
	
	/**
	 * Formats date portion of the specified date for presentation purposes.
	 * @param value  Date to format
	 * @return Formatted date
	 */
	private static String formatDate(Date value) {
		// Times at or before the epoch are treated as unset and render as an empty string; other
		// dates get the full month name, a two-digit day and a four-digit year.
		if (value.getTime() <= 0) return "";
		// A new SimpleDateFormat is built per call, so no formatter is shared between threads.
		return new SimpleDateFormat("MMMM dd, yyyy", Locale.US).format(value);		
	}
	
	/**
	 * Formats date and time portions of the specified date for presentation
	 * purposes.
	 * @param value Date to format
	 * @return Formatted date and time
	 */
	private static String formatDateTime(Date value) {
		if (value.getTime() <= 0) return "";
		// Same unset rule; the pattern adds a 12-hour clock, an AM/PM marker and the default time
		// zone, with US month names.
		return new SimpleDateFormat("MMM dd, yyyy hh:mm:ss aa z", Locale.US).format(value);
	}
}
