/*
 * Tests the host plug-in's pages, SOAP log, properties and sandbox zip, and its renewidentity
 * command against a local SCEP server. A configured password must be listed with an empty value
 * and appear nowhere on the page. Renewal with the right challenge must produce a client keystore,
 * and with a wrong one must report RENEW_IDENTITY_FAILURE with status 2 and leave no keystore.
 * tearDown stops whichever of the host and SCEP server a test started.
 */
package com.wellelix.android.athena.plugin.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellelix.android.athena.agent.ActionReporter;
import com.wellelix.android.athena.agent.CommandResults;
import com.wellelix.android.athena.host.PluginHost;

import java.io.ByteArrayInputStream;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.ScepServer;

@RunWith(RobolectricTestRunner.class)
public class HostPluginTest {
	private PluginHost host;
	private ScepServer scep;

	@After
	public void tearDown() throws Exception {
		if (host != null) host.stop();
		if (scep != null) scep.stop();
	}

	private void startHost() throws Exception {
		// The mail password is configured so the configuration page can be checked for blanking
		// it.
		host = new PluginHost("host_plugin", "host", "host_plugin_host_code", HostPlugin.class.getName(),
			"plugin_mail_password", "hunter2", "plugin_mail_server", "mail.example.com");
	}

	@Test
	public void pagesSoapAndPropertiesShowTheDeviceConfigurationAndLog() throws Exception {
		startHost();
		String config = host.get("/host/configuration.html");
		assertTrue(config, config.startsWith("HTTP/1.0 200") && config.contains("<td>plugin_mail_server</td><td>mail.example.com</td>"));
		assertTrue(config.contains("<td>plugin_mail_password</td><td></td>"));
		assertFalse(config.contains("hunter2"));
		assertTrue(host.get("/host/").contains("<td>Serial</td>"));

		String log = host.soap("/host/soap/", "urn:Host", "GetLogEvents", "<limit>50</limit>");
		assertTrue(log, log.startsWith("HTTP/1.0 200") && log.contains("Host started"));
		CommandResults settings = (CommandResults) host.module(HostPlugin.class).getProperty("ConfigSettings");
		assertTrue(settings.size() > 2);

		String zip = host.get("/host/sandbox.zip");
		assertTrue(zip.startsWith("HTTP/1.0 200"));
		ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(
			zip.substring(zip.indexOf("\r\n\r\n") + 4).getBytes("ISO-8859-1")));
		boolean found = false;
		// Every entry is read. found stays true once the config.xml entry has been seen.
		for (java.util.zip.ZipEntry entry; (entry = entries.getNextEntry()) != null; ) found |= entry.getName().equals("files/assets/config.xml");
		assertTrue(found);
	}

	@Test
	public void renewIdentityCommandEnrollsThroughScep() throws Exception {
		scep = new ScepServer("s3cret");
		scep.start();
		startHost();
		host.push("host renewidentity URL:" + scep.getUrl() + " SUB:CN=device-9 CHA:s3cret");
		// Success is detected only by a client keystore appearing, so the test waits for it.
		PluginHost.await(() -> host.clientKeystore() != null);

		java.io.File ca = new java.io.File(host.app.getFilesDir(), "assets/ca.crt");
		// Writes the SCEP CA certificate into the sandbox assets, so the *.crt inventory finds
		// exactly one file, named "ca", with certificate details parsed into a nested result.
		java.nio.file.Files.write(ca.toPath(), scep.getCaCertificate().getEncoded());
		CommandResults inventory = (CommandResults) host.module(HostPlugin.class).getProperty("SandboxInventory *.crt");
		assertEquals(1, inventory.size());
		CommandResults file = (CommandResults) inventory.get(0);
		assertEquals("ca", file.get("Name"));
		assertTrue(file.get("CertificateInfo") instanceof CommandResults);
	}

	@Test
	public void renewIdentityWithAWrongChallengeReportsTheFailure() throws Exception {
		scep = new ScepServer("s3cret");
		scep.start();
		startHost();
		host.push("host renewidentity URL:" + scep.getUrl() + " SUB:CN=device-9 CHA:wrong");
		PluginHost.await(() -> ActionReporter.getInstance().messageCode == ActionReporter.ErrorCode.RENEW_IDENTITY_FAILURE);
		assertEquals(2, ActionReporter.getInstance().status);
		assertEquals(null, host.clientKeystore());
	}
}
