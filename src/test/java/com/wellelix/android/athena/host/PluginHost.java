/*
 * Fixture for plug-in tests. It resets host and plug-in singletons, writes config.xml from the
 * test's keys plus push keys pointing at a local ManagementServer, and creates HostService. It
 * then waits until the host reports itself active and its engine thread is parked. Tests talk to
 * the running host through request, get, post and soap, which run raw HTTP on a separate thread as
 * the tunnel would. push delivers a push message, module and host look up parts of the host, and
 * clientKeystore reads stored certificates. stop must be called at the end to destroy the service
 * and the server.
 */
package com.wellelix.android.athena.host;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.wellelix.android.athena.agent.AbstractCallback;
import com.wellelix.android.athena.agent.HttpRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import localserver.ManagementServer;
import localserver.PushService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Plug-in tests: runs the host service over a staged config.xml and hands it requests and push commands. */
public final class PluginHost {
	public final Application app = RuntimeEnvironment.getApplication();
	public final ManagementServer server;
	private final ServiceController<HostService> service;

	/** Starts the host with the given config keys and values ("@server" stands for the local server's URL); waits until it runs. */
	public PluginHost(String... keyValues) throws Exception {
		this(new ManagementServer(), keyValues);
	}

	/** The same over a server the test has already given its files. */
	public PluginHost(ManagementServer server, String... keyValues) throws Exception {
		HostTestSupport.resetSingletons();
		// Plug-in singletons are cleared by the same reflection; each name must match an existing
		// static field or construction throws.
		HostTestSupport.clearStatics("plugin.collector.SampleStore.instance", "plugin.apps.AppHashStore.instance",
				"plugin.system.WifiHelper.instance", "plugin.touchdown.AgentServiceClient.instance",
				"plugin.host.HostPluginDatabase.instance", "plugin.host.SandboxInventoryDb.instance",
				"plugin.samsung.SamsungDatabase.instance", "plugin.installer.InstallerDatabase.instance",
				"plugin.updater.UpdaterDatabase.instance");
		this.server = server;
		// Four extra slots hold the two push key/value pairs, which are appended after the
		// caller's.
		String[] all = new String[keyValues.length + 4];
		// Every "@server" is replaced, so "@server/files" becomes server.url("") followed by
		// "/files".
		for (int i = 0; i < keyValues.length; i++) all[i] = keyValues[i].replace("@server", server.url(""));
		System.arraycopy(new String[] { "host_option_c2dm_sender_email", "sender@example.com",
			"host_option_c2dm_register_url", server.url("/announce") }, 0, all, keyValues.length, 4);
		HostTestSupport.writeAsset(app, "config.xml", HostTestSupport.config(all));
		service = Robolectric.buildService(HostService.class).create();
		// First wait: an ACTION_UPDATE broadcast with host_active true.
		await(() -> {
			for (Intent sent : HostTestSupport.broadcasts(app)) {
				if (sent.getAction().endsWith("HostEngine.ACTION_UPDATE") && sent.getBooleanExtra("host_active", false)) return true;
			}
			return false;
		});
		// Stopped before its engine thread sleeps, the host may miss the interrupt: wait for it.
		await(() -> {
			// Second wait: a thread named HostEngine in TIMED_WAITING.
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if ("HostEngine".equals(thread.getName()) && thread.getState() == Thread.State.TIMED_WAITING) return true;
			}
			return false;
		});
	}

	/** The broadcasts sent so far, copied safely while the host's threads keep sending. */
	public static java.util.List<android.content.Intent> broadcasts(android.content.Context context) {
		return HostTestSupport.broadcasts(context);
	}

	/** Runs the main looper until the condition holds (30 s at most). */
	public static void await(Callable<Boolean> condition) throws Exception {
		HostTestSupport.await(condition);
	}

	public HostManager host() {
		return HostManager.getInstance(app);
	}

	@SuppressWarnings("unchecked")
	public <T extends AbstractCallback> T module(Class<T> type) {
		// The first module of the given type, in getModules order, or null if there is none.
		for (AbstractCallback module : host().getModules()) if (type.isInstance(module)) return (T) module;
		return null;
	}

	/** Hands a raw HTTP request to the host on a thread of its own, as its tunnel does; returns the raw response (ISO-8859-1). */
	public String request(String raw) throws Exception {
		ByteArrayInputStream in = new ByteArrayInputStream(raw.getBytes("UTF-8"));
		HttpRequest request = new HttpRequest();
		// parse reads the request line and headers from the stream. The same stream is passed on,
		// so handleRequest reads from wherever parse stopped, for example a POST body.
		request.parse(in);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		HostManager manager = host();
		// A failure on the worker is stored and rethrown on the calling thread.
		Exception[] failure = new Exception[1];
		Thread worker = new Thread(() -> {
			try { manager.handleRequest(request, in, out); } catch (Exception e) { failure[0] = e; }
		}, "tunnel");
		worker.start();
		// await keeps running the main looper while the worker is alive, so handler work posted to
		// the main thread can complete.
		await(() -> !worker.isAlive());
		if (failure[0] != null) throw failure[0];
		// ISO-8859-1 maps each response byte to one char, so binary bodies survive.
		return out.toString("ISO-8859-1");
	}

	public String get(String path) throws Exception {
		return request("GET " + path + " HTTP/1.0\r\n\r\n");
	}

	public String post(String path, String type, String body) throws Exception {
		// Content-Length counts UTF-8 bytes, not chars, so non-ASCII bodies are announced
		// correctly.
		return request("POST " + path + " HTTP/1.0\r\nContent-Type: " + type + "\r\nContent-Length: "
			+ body.getBytes("UTF-8").length + "\r\n\r\n" + body);
	}

	/** A SOAP call: the method element with its parameter elements as given. */
	public String soap(String path, String namespace, String method, String params) throws Exception {
		// params are inserted as they are, so they must already be well-formed XML in the method's
		// namespace.
		return post(path, "text/xml", "<?xml version=\"1.0\"?><env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\">"
			+ "<env:Body><" + method + " xmlns=\"" + namespace + "\">" + params + "</" + method + "></env:Body></env:Envelope>");
	}

	/** Delivers the command as a push message; the host's push worker offers it to the modules. */
	public void push(String command) {
		Bundle message = new Bundle();
		message.putString("data", command);
		PushService.send(app, app.getPackageName(), message);
	}

	/** The client certificate store the host keeps for its connections (SCEP enrollment), or null. */
	public byte[] clientKeystore() {
		// Only the row whose patterns column is exactly "*" is read; with no such row the result
		// is null.
		android.database.Cursor row = HttpDatabase.getInstance(app).queryWithArgs("SELECT keystore FROM client_certs WHERE patterns = ?", "*");
		// The cursor is closed even when it holds no row.
		try { return row.moveToFirst() ? row.getBlob(0) : null; } finally { row.close(); }
	}

	public void stop() {
		service.destroy();
		server.stop();
	}
}
