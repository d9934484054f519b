/*
 * Exposes device-policy actions (password reset, lock, wipe, permission grants, work-profile
 * removal and a status report) through three entry points: agent command strings via isSupported,
 * HTML pages under /policy/, and SOAP calls in urn:Policy that the agent context hands back to
 * decode. onEvent must run first, because it builds the PolicyConfig and PolicyEngine that every
 * later call uses. All three entry points end in the same private helpers, which delegate to one
 * shared PolicyEngine. Pages are rendered by the context's writeEntry from a CommandResults of
 * host details plus page-specific values.
 */
package com.wellelix.android.athena.plugin.policy;

import android.text.TextUtils;

import com.wellelix.android.athena.agent.AbstractCallback;
import com.wellelix.android.athena.agent.ActionReporter;
import com.wellelix.android.athena.agent.AgentContext;
import com.wellelix.android.athena.agent.CommandResults;
import com.wellelix.android.athena.agent.ResultDecoder;
import com.wellelix.android.athena.agent.SoapException;
import com.wellelix.android.athena.agent.SoapRequest;
import com.wellelix.android.athena.agent.HttpRequest;
import com.wellelix.android.athena.agent.HttpResponse;
import com.wellelix.android.athena.agent.Utilities;
import com.wellelix.android.athena.mdmadmin.DisableMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PolicyPlugin extends AbstractCallback implements ResultDecoder  {

	/**
	 * Used as the plugin name until onEvent receives a non-empty mode.
	 */
	private static String defaultName = "Policy Manager";

	// Data
	private String pluginName = defaultName;
	/**
	 * These stay null until onEvent; only onStart and onStop check for that, so every other method
	 * needs onEvent to have run.
	 */
	private AgentContext server = null;
	private PolicyConfig deviceInfo = null;
	private PolicyEngine controller = null;

	@Override
	public String getName() {
		return pluginName;
	}

	@Override
	public String getVersion() {
		return "/policy/";
	}

	@Override
	public void onEvent(String mode, AgentContext context) {
		// Store the name
		if (mode != null && mode.length() > 0)
			pluginName = mode;

		// Store the server context object
		server = context;

		// Load device settings
		deviceInfo = new PolicyConfig(server.getContext(), server.getResponse());
		controller = new PolicyEngine(server, deviceInfo);
		// Listens for the admin-disabled cleanup request (AgentCleanUpReceiver).
		DisableMonitor.getInstance(server);
	}

	@Override
	public void onStart() {
		if (controller != null)
			controller.start();
	}

	@Override
	public void onStop() {
		if (controller != null)
			controller.stop();
	}

	@Override
	public boolean canHandleOperation(HttpRequest req) {
		String path = Utilities.getPathFromUrl(req.getResource());
		// Must accept exactly the paths handleOperation dispatches; matching is literal, so
		// "/policy" without the trailing slash is not claimed.
		return path.equals("/policy/")
				|| path.equals("/policy/index.html")
				|| path.equals("/policy/reset.html")
				|| path.equals("/policy/lock.html")
				|| path.equals("/policy/wipe.html")
				|| path.equals("/policy/soap/");
	}

	@Override
	public void handleOperation(HttpRequest req, InputStream in,
			OutputStream out) throws IOException {
		// The soap path passes this object to the agent context as the ResultDecoder, which is how
		// decode receives parsed SOAP requests.
		String path = Utilities.getPathFromUrl(req.getResource());
		if (path.equals("/policy/"))
			renderStatusPage(req, in, out);
		else if (path.equals("/policy/index.html"))
			renderStatusPage(req, in, out);
		else if (path.equals("/policy/reset.html"))
			handleResetPage(req, in, out);
		else if (path.equals("/policy/lock.html"))
			handleLockPage(req, in, out);
		else if (path.equals("/policy/wipe.html"))
			handleWipePage(req, in, out);
		else if (path.equals("/policy/soap/"))
			server.transfer(req, in, out, this);
		else
			server.writeInt(out, 404);
	}

	@Override
	public boolean isSupported(String options) {
		// Split the arguments into an array of parameters
		String[] params = Utilities.splitArgs(options);
		// A command needs a verb after "policy", e.g. "policy lock"; anything shorter or with
		// another first word is declined. Any verb returns true, even one no branch below matches.
		if (params.length <= 1 || !params[0].equals("policy"))
			return false;

		// Record the command
		ActionReporter.getInstance().report(params, "policy");

		// Perform any processing now
		if (params[1].equals("pass")) {
			ActionReporter.getInstance().action = "pass";
			String password = "";
			// A third argument starting with "CMDID:" is not taken as a password, so "policy pass
			// CMDID:7" reports PASSCODE_RESET_EMPTY and resets with "".
			if (params.length > 2 && params[2] != null && !params[2].startsWith("CMDID:"))
				password = params[2];
			if (TextUtils.isEmpty(password))
				ActionReporter.getInstance().reportError(ActionReporter.ErrorCode.PASSCODE_RESET_EMPTY, "");
			// The empty-password error is only reported; the reset is still attempted.
			checkPassword(password);
		} else if (params[1].equals("lock")) {
			ActionReporter.getInstance().action = "lock";
			lockDevice();
		} else if (params[1].equals("reboot")) {
			ActionReporter.getInstance().action = "reboot";
			rebootDevice();
		} else if (params[1].equals("setPermissionGrantState")) {
			ActionReporter.getInstance().action = "setPermissionGrantState";
			if (params.length > 2) {
				// params[2] is a comma-separated list of "package permission state" entries, e.g.
				// "com.a android.permission.CAMERA 1" gives setPermissionGrant("com.a",
				// "android.permission.CAMERA", 1); each entry needs all three space-separated
				// parts and a numeric state.
				String[] policies = params[2].split(",");
				for (int i = 0; i < policies.length; i++) {
					String[] policy = policies[i].split(" ");
					setPermissionGrant(policy[0], policy[1], Integer.parseInt(policy[2]));
				}
			}
		} else if (params[1].equals("wipe")) {
			ActionReporter.getInstance().action = "wipe";
			wipeDevice();
		} else if (params[1].equals("unmanage")) {
			ActionReporter.getInstance().action = "unmanage";
			// Work-profile removal is only attempted on API 21 and above, but state is set to 1
			// either way.
			if (android.os.Build.VERSION.SDK_INT >= 21) {
				unmanageDevice();
			}
			ActionReporter.getInstance().state = 1;
		}

		return true;
	}

	@Override
	public Object getProperty(String name) {
		return name.equals("PolicyStatus") ? getPolicyStatus() : null;
	}

	@Override
	public Object decode(SoapRequest req) throws SoapException {
		// Only the four urn:Policy methods are handled; any other namespace or method name ends in
		// the SoapException below.
		if (req.getNamespace().equals("urn:Policy")) {
			if (req.getMethodName().equals("GetPolicyStatus")) {
				return getPolicyStatus();
			} else if (req.getMethodName().equals("ResetPassword")) {
				String password = null;
				// A missing or non-string password parameter leaves password null, and null is
				// still passed to checkPassword.
				try {
					password = (String) req.getParams().get("password");
				} catch (Exception ignored) {}
				return checkPassword(password);
			} else if (req.getMethodName().equals("LockDevice")) {
				lockDevice();
				// void.class is returned for methods that have no result value.
				return void.class;
			} else if (req.getMethodName().equals("WipeDevice")) {
				wipeDevice();
				return void.class;
			}
		}
		throw new SoapException("Unsupported Method");
	}

	private void renderStatusPage(HttpRequest req, InputStream in,
			OutputStream out) throws IOException {
		CommandResults result = buildHostInfo();
		CommandResults data = getPolicyStatus();

		// The raw report values are replaced in place with display strings before rendering; the
		// casts require Date, Integer and Long values under these keys.
		data.set("CurrentTime", formatDate((Date) data.get("CurrentTime")));
		data.set("PasswordExpirationTime", formatDate((Date) data
				.get("PasswordExpirationTime")));
		// Int codes are shown with their name, e.g. status 3 becomes "3 - " followed by
		// PolicyManager.deviceStateName(3).
		int status = (Integer) data.get("StorageEncryptionStatus");
		data.set("StorageEncryptionStatus", status + " - "
				+ PolicyManager.deviceStateName(status));
		data.set("EffectiveMaximumPasswordAge", Utilities
				.formatDuration((Long) data.get("EffectiveMaximumPasswordAge")));
		data.set("RequestedMaximumPasswordAge", Utilities
				.formatDuration((Long) data.get("RequestedMaximumPasswordAge")));
		int effectiveQuality = (Integer) data.get("EffectiveMinimumPasswordQuality");
		data.set("EffectiveMinimumPasswordQuality", effectiveQuality + " - "
				+ PolicyManager.passwordQualityName(effectiveQuality));
		int requestedQuality = (Integer) data.get("RequestedMinimumPasswordQuality");
		data.set("RequestedMinimumPasswordQuality", requestedQuality + " - "
				+ PolicyManager.passwordQualityName(requestedQuality));
		data.set("EffectiveMaximumInactivityTime", Utilities
				.formatDuration((Long) data.get("EffectiveMaximumInactivityTime")));
		data.set("RequestedMaximumInactivityTime", Utilities.formatDuration((Long) data
				.get("RequestedMaximumInactivityTime")));
		result.add(data, "PolicyStatus");

		// "gzip" is passed only when the client's Accept-Encoding list contains gzip; otherwise
		// null is passed.
		String content =
			Utilities.containsCsvValue(req.getHeader("Accept-Encoding"), "gzip") ? "gzip" : null;
		server.writeEntry(out, "/policy/index.html", result, content);
	}

	private void handleResetPage(HttpRequest req, InputStream in,
			OutputStream out) throws IOException {
		boolean err = false;
		String params = readFormBody(req, in);
		String reason = Utilities.getQueryParam(params, "reason");
		String password = Utilities.getQueryParam(params, "password");
		// An empty reason means a plain visit or a non-form request, so the form is shown.
		// "Submit" with a rejected password re-renders it with Failed set; a successful reset or
		// any other reason redirects to the status page.
		if (reason.length() > 0) {
			if (reason.equals("Submit")) {
				if (!checkPassword(password))
					err = true;
			}
			if (!err) {
				sendRedirect(out, "index.html");
				return;
			}
		}
		CommandResults result = buildHostInfo();
		result.add(Boolean.valueOf(err), "Failed");
		// The submitted password is HTML-escaped before being echoed back into the form.
		result.add(Utilities.escapeHtml(password), "Password");
		String content =
			Utilities.containsCsvValue(req.getHeader("Accept-Encoding"), "gzip") ? "gzip" : null;
		server.writeEntry(out, "/policy/reset.html", result, content);
	}

	private void handleLockPage(HttpRequest req, InputStream in,
			OutputStream out) throws IOException {
		String params = readFormBody(req, in);
		String reason = Utilities.getQueryParam(params, "reason");
		// Only the reason "Lock" locks; any other non-empty reason just redirects.
		if (reason.length() > 0) {
			if (reason.equals("Lock"))
				lockDevice();
			sendRedirect(out, "index.html");
		} else {
			CommandResults result = buildHostInfo();
			String content =
				Utilities.containsCsvValue(req.getHeader("Accept-Encoding"), "gzip") ? "gzip" : null;
			server.writeEntry(out, "/policy/lock.html", result, content);
		}
	}

	private void handleWipePage(HttpRequest req, InputStream in,
			OutputStream out) throws IOException {
		String params = readFormBody(req, in);
		String reason = Utilities.getQueryParam(params, "reason");
		// Same flow as the lock page: only "Wipe" wipes, and any other non-empty reason just
		// redirects.
		if (reason.length() > 0) {
			if (reason.equals("Wipe"))
				wipeDevice();
			sendRedirect(out, "index.html");
		} else {
			CommandResults result = buildHostInfo();
			String content =
				Utilities.containsCsvValue(req.getHeader("Accept-Encoding"), "gzip") ? "gzip" : null;
			server.writeEntry(out, "/policy/wipe.html", result, content);
		}
	}

	/**
	 * Common template values for every page: the plugin name and path plus host app and device
	 * details from PolicyConfig.
	 */
	private CommandResults buildHostInfo() {
		CommandResults result = new CommandResults();
		result.add(getName(), "PluginName");
		result.add(getVersion(), "PluginPath");
		result.add(deviceInfo.getValue("_app_name"), "HostName");
		result.add(deviceInfo.getValue("_app_package"), "HostPackage");
		result.add(deviceInfo.getValue("_app_version"), "HostVersion");
		result.add(deviceInfo.getValue("_device_id"), "DeviceID");
		result.add(deviceInfo.getValue("_device_phone"), "DevicePhone");
		result.add(deviceInfo.getValue("_device_serial"), "DeviceSerial");
		result.add(deviceInfo.getValue("_device_cpu"), "DeviceCPU");
		result.add(deviceInfo.getValue("_device_build"), "DeviceBuild");
		result.add(deviceInfo.getValue("_device_level"), "DeviceLevel");
		result.add(deviceInfo.getValue("_device_maker"), "DeviceMaker");
		result.add(deviceInfo.getValue("_device_model"), "DeviceModel");
		result.add(deviceInfo.getValue("_device_version"), "DeviceVersion");
		return result;
	}

	private CommandResults getPolicyStatus() {
		return controller.getPolicyReport();
	}

	private boolean checkPassword(String pass) {
		return controller.resetPassword(pass);
	}

	private void lockDevice() {
		controller.onPasswordChanged();
	}

	private void rebootDevice() {
		controller.refreshPolicy();
	}

	private void setPermissionGrant(String packageName, String permission, int grantState) {
		controller.updateSetting(packageName, permission, grantState);
	}

	private void wipeDevice() {
		controller.wipeDevice();
	}

	private void unmanageDevice() {
		controller.removeWorkProfile();
	}

	private static String formatDate(Date date) {
		// A non-positive time counts as never set and renders empty, e.g. a Date of 0 ms gives "";
		// other dates use US locale and the default time zone.
		if (date.getTime() <= 0) // check to see if date was ever set
			return "";
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss aa z", Locale.US);
		return dateFormat.format(date);
	}

	private static String readFormBody(HttpRequest req, InputStream in) throws IOException {
		// Only a urlencoded POST has a body to read; anything else yields "" so callers see no
		// parameters.
		if (!"POST".equals(req.getMethod()))
			return "";
		String type = req.getHeader("Content-Type");
		if (!"application/x-www-form-urlencoded".equals(type))
			return "";
		int nread = 0;
		int sz = -1;
		try {
			// A missing or non-numeric Content-Length leaves sz at -1, which is rejected like a
			// body over 8192 bytes.
			sz = Integer.parseInt(req.getHeader("Content-Length"));
		} catch (NumberFormatException ignored) {}
		if (sz < 0 || sz > 8192)
			throw new IOException();
		byte[] buf = new byte[sz];
		// read may return fewer bytes than asked, so this loops until sz bytes arrive, e.g. 20
		// bytes read as 12 then 8; end of stream before that raises IOException.
		while (nread < sz) {
			int n = in.read(buf, nread, sz - nread);
			if (n <= 0)
				throw new IOException();
			nread += n;
		}
		return new String(buf, "UTF-8");
	}

	private static void sendRedirect(OutputStream out, String path) throws IOException {
		HttpResponse resp = new HttpResponse();
		// A 301 with the relative Location "index.html" sends the browser back to the status page
		// in the same /policy/ directory.
		resp.setStatus(301);
		resp.setMessage(HttpResponse.statusText(301));
		resp.setProtocol("HTTP/1.0");
		resp.addHeader("Location", path);
		resp.write(out);
	}

}
