package com.wellelix.android.athena.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** "https.naive:" URLs (enrollment that accepts any certificate) reach a self-signed server; plain https ones don't. */
@RunWith(RobolectricTestRunner.class)
public class HttpConnectorTest {
	@Test
	public void naiveHttpsAcceptsASelfSignedServerAndHttpsRefusesIt() throws Exception {
		HostTestSupport.resetSingletons();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		X500Name name = new X500Name("CN=self-signed");
		Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
			BigInteger.ONE, new Date(System.currentTimeMillis() - 3600000L), new Date(System.currentTimeMillis() + 3600000L),
			name, pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(null, null);
		keys.setKeyEntry("server", pair.getPrivate(), "pw".toCharArray(), new Certificate[] { cert });
		KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		managers.init(keys, "pw".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(managers.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", exchange -> { exchange.sendResponseHeaders(200, -1); exchange.close(); });
		server.start();
		try {
			String address = "//127.0.0.1:" + server.getAddress().getPort() + "/enroll";
			HttpConnector connector = HttpConnector.getInstance(RuntimeEnvironment.getApplication());
			assertEquals(200, ((HttpURLConnection) connector.openConnection2("https.naive:" + address)).getResponseCode());
			try {
				((HttpURLConnection) connector.openConnection2("https:" + address)).getResponseCode();
				fail("self-signed certificate taken");
			} catch (SSLException expected) { }
		} finally {
			server.stop(0);
		}
	}
}
