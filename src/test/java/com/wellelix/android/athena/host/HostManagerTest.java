package com.wellelix.android.athena.host;

import static com.wellelix.android.athena.host.HostTestSupport.await;
import static com.wellelix.android.athena.host.HostTestSupport.config;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.wellelix.android.athena.agent.ItemProvider;

import org.robolectric.RuntimeEnvironment;

import java.util.Base64;

import localserver.ManagementServer;
import localserver.PushService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class HostManagerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ManagementServer server;
	private ServiceController<HostService> service;

	@Before
	public void setUp() throws Exception {
		HostTestSupport.resetSingletons();
		TestPlugin.last = null;
		server = new ManagementServer();
	}

	@After
	public void tearDown() {
		if (service != null) service.destroy();
		server.stop();
	}

	private TestPlugin startHost(String... keyValues) throws Exception {
		String[] all = new String[keyValues.length + 6];
		System.arraycopy(new String[] { "host_plugin", "test",
			"host_plugin_test_code", TestPlugin.class.getName(), "host_plugin_test_name", "Tester" }, 0, all, 0, 6);
		System.arraycopy(keyValues, 0, all, 6, keyValues.length);
		HostTestSupport.writeAsset(app, "config.xml", config(all));
		service = Robolectric.buildService(HostService.class).create();
		await(() -> TestPlugin.last != null && TestPlugin.last.started);
		return TestPlugin.last;
	}

	@Test
	public void configuredPluginIsLoadedStartedAskedAndStopped() throws Exception {
		TestPlugin plugin = startHost();
		assertEquals("Tester", plugin.name);
		assertSame(plugin, plugin.host.getModules()[0]);
		await(() -> {
			for (Intent sent : HostTestSupport.broadcasts(app)) {
				if (sent.getAction().endsWith("HostEngine.ACTION_UPDATE") && sent.getBooleanExtra("host_active", false)) {
					assertArrayEquals(new int[] { 7 }, sent.getIntArrayExtra("plugin_actions"));
					return true;
				}
			}
			return false;
		});
		app.sendBroadcast(new Intent("com.wellelix.android.athena.host.HostEngine.ACTION_PLUGIN").putExtra("id", 7));
		await(() -> plugin.enabledCode == 7);
		service.destroy();
		service = null;
		assertTrue(plugin.stopped);
	}

	/** A stop that comes while the host is still starting (enrollment restarts it at once) ends it. */
	@Test
	public void hostDestroyedWhileStartingStops() throws Exception {
		HostTestSupport.writeAsset(app, "config.xml", config("host_plugin", "test", "host_plugin_test_code", TestPlugin.class.getName()));
		Robolectric.buildService(HostService.class).create().destroy();
		assertTrue(TestPlugin.last == null || TestPlugin.last.stopped);
	}

	@Test
	public void bootStartsTheHostService() throws Exception {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		await(() -> {
			Intent started = shadowOf(app).getNextStartedService();
			return started != null && HostService.class.getName().equals(started.getComponent().getClassName());
		});
	}

	@Test
	public void hostLoggerAnswersTheLogQuery() throws Exception {
		startHost();
		app.sendBroadcast(new Intent("com.wellelix.android.athena.host.HostLogger.ACTION_QUERY").putExtra("Limit", 1));
		await(() -> {
			for (Intent sent : HostTestSupport.broadcasts(app)) {
				Parcelable[] events = sent.getParcelableArrayExtra("Events");
				if (events != null) {
					assertEquals(1, events.length);
					assertEquals("Host started with 1 plugin(s)", ((ItemProvider.Item) events[0]).getLink());
					return true;
				}
			}
			return false;
		});
	}

	@Test
	public void pushCommandReachesItsModuleAndFeedbackIsPosted() throws Exception {
		TestPlugin plugin = startHost("host_option_c2dm_sender_email", "sender@example.com",
			"host_option_c2dm_register_url", server.url("/announce"),
			"host_option_c2dm_feedback_url", server.url("/feedback"));
		Intent[] register = new Intent[1];
		await(() -> {
			for (Intent started : shadowOf(app).getAllStartedServices()) {
				if ("com.google.android.c2dm.intent.REGISTER".equals(started.getAction())) register[0] = started;
			}
			return register[0] != null;
		});
		String id = PushService.register(app, register[0]);
		await(() -> !server.posts("/announce").isEmpty());
		assertEquals("registration_id=" + id, server.posts("/announce").get(0));

		Bundle message = new Bundle();
		message.putString("data", "test ping");
		PushService.send(app, app.getPackageName(), message);
		await(() -> !server.posts("/feedback").isEmpty());
		assertEquals("test ping", plugin.command);
		assertTrue(server.posts("/feedback").get(0).startsWith("data.data=test"));
	}

	@Test
	public void tunnelServesPagesAndSoapOnlyWithValidCredentials() throws Exception {
		HostTestSupport.writeAsset(app, "test/index.html", "<p>${Name}</p>");
		startHost("host_tunnel_server_host", "127.0.0.1",
			"host_tunnel_server_port", Integer.toString(server.getTunnelPort()),
			"host_tunnel_server_options", "0", "host_tunnel_client_info", "device-1",
			"host_tunnel_retry_delay", "1",
			"host_tunnel_max_sessions", "1", "host_tunnel_idle_timeout", "60", "host_tunnel_active_timeout", "30",
			"host_user", "admin", "host_user_admin_name", "admin", "host_user_admin_password", "secret",
			"host_user_admin_level", "5", "host_level", "console", "host_level_console_token", "/*",
			"host_level_console_value", "1");
		String good = "Authorization: Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes()) + "\r\n";
		String bad = "Authorization: Basic " + Base64.getEncoder().encodeToString("admin:wrong".getBytes()) + "\r\n";

		assertTrue(relay("GET /test/index.html HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 401"));
		assertTrue(relay("GET /test/index.html HTTP/1.0\r\n" + bad + "\r\n").startsWith("HTTP/1.0 401"));
		String page = relay("GET /test/index.html HTTP/1.0\r\n" + good + "\r\n");
		assertTrue(page, page.startsWith("HTTP/1.0 200") && page.endsWith("<p>Tester</p>"));
		assertTrue(relay("GET /missing HTTP/1.0\r\n" + good + "\r\n").startsWith("HTTP/1.0 404"));

		String envelope = "<?xml version=\"1.0\"?><env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\">"
			+ "<env:Body><Ping xmlns=\"urn:Test\"/></env:Body></env:Envelope>";
		String call = "POST /test/soap HTTP/1.0\r\nContent-Type: text/xml\r\nContent-Length: " + envelope.length() + "\r\n";
		assertTrue(relay(call + "\r\n" + envelope).startsWith("HTTP/1.0 401"));
		String soap = relay(call + good + "\r\n" + envelope);
		assertTrue(soap, soap.startsWith("HTTP/1.0 200") && soap.contains("<PingResult>pong Ping</PingResult>"));
	}

	private String relay(String request) throws Exception {
		return new String(server.relay(request.getBytes("UTF-8"), 10000), "UTF-8");
	}
}
