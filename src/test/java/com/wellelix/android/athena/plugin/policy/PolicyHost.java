package com.wellelix.android.athena.plugin.policy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.wellelix.android.athena.agent.AbstractCallback;
import com.wellelix.android.athena.agent.AgentContext;
import com.wellelix.android.athena.host.HostService;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.concurrent.BlockingQueue;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Starts the app's host service with the policy plug-in configured, as the tests' device does. */
public final class PolicyHost {
	final ServiceController<HostService> service;
	final AgentContext host;
	final PolicyPlugin plugin;

	public PolicyHost(Application app, String options) throws Exception {
		File dir = new File(app.getFilesDir(), "assets");
		dir.mkdirs();
		StringBuilder xml = new StringBuilder("<config><add key=\"host_plugin\">policy</add>");
		for (String option : options.split(";"))
			if (option.length() > 0) {
				String[] kv = option.split("=", 2);
				xml.append("<add key=\"plugin_policy_option_").append(kv[0]).append("\">").append(kv[1]).append("</add>");
			}
		FileOutputStream out = new FileOutputStream(new File(dir, "config.xml"));
		out.write(xml.append("</config>").toString().getBytes("UTF-8"));
		out.close();
		service = Robolectric.buildService(HostService.class).create();
		Method instance = Class.forName("com.wellelix.android.athena.host.HostManager").getDeclaredMethod("getInstance", android.content.Context.class);
		instance.setAccessible(true);
		host = (AgentContext) instance.invoke(null, app);
		// The engine announces itself once every plug-in has started.
		for (long end = System.currentTimeMillis() + 20000; !started(app) && System.currentTimeMillis() < end; )
			Thread.sleep(50);
		PolicyPlugin found = null;
		for (AbstractCallback module : host.getModules())
			if (module instanceof PolicyPlugin) found = (PolicyPlugin) module;
		plugin = found;
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean started(Application app) {
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if ("com.wellelix.android.athena.host.HostEngine.ACTION_UPDATE".equals(intent.getAction())
					&& intent.getBooleanExtra("host_active", false)) return true;
		return false;
	}

	/** A feedback server on 127.0.0.1 that queues each decoded POST body. */
	public static HttpServer feedbackServer(final BlockingQueue<String> posts) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/feedback", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			exchange.getRequestBody().transferTo(body);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
			posts.add(URLDecoder.decode(body.toString("US-ASCII"), "UTF-8"));
		});
		server.start();
		return server;
	}

	public static String feedbackUrl(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/feedback";
	}

	public void stop() {
		service.destroy();
	}
}
