/*
 * Tests ScepWorker against a local ScepServer, which is started with a challenge password before
 * each test and stopped after it.
 */
package com.wellelix.android.athena.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.ScepServer;

@RunWith(RobolectricTestRunner.class)
public class ScepWorkerTest {
	private ScepServer server;

	@Before
	public void start() throws Exception {
		server = new ScepServer("s3cret");
		server.start();
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}

	@Test
	public void enrolsAndPacksPkcs12() throws Exception {
		// The arguments are the server URL, the subject, the challenge and the password that
		// protects the PKCS#12 result.
		byte[] p12 = new ScepWorker(server.getUrl(), "CN=device-1", "s3cret", "pw").getPkcs12();

		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new ByteArrayInputStream(p12), "pw".toCharArray());
		X509Certificate cert = (X509Certificate) store.getCertificate("ClientCert");
		assertEquals("CN=device-1", cert.getSubjectX500Principal().getName());
		// verify throws unless the server's CA key signed the issued certificate.
		cert.verify(server.getCaCertificate().getPublicKey());
	}

	@Test
	public void wrongChallengeGetsNoCertificate() {
		ScepWorker worker = new ScepWorker(server.getUrl(), "CN=device-2", "wrong", "pw");
		// A rejected challenge leaves both the certificate and the PKCS#12 bytes null rather than
		// throwing.
		assertNull(worker.getCertificate());
		assertNull(worker.getPkcs12());
	}
}
