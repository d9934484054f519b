package org.b.b;

import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.jscep.client.Client;

/**
 * Stand-in for the obfuscated SCEP client library that agent.ScepClient calls: it hands each call
 * on to the served jscep client (org.jscep.client.Client).
 */
public class b_2 {
	private final Client client;

	public b_2(URL url, org.b.b.b.b verifier) {
		client = new Client(url, verifier);
	}

	/** Enrols the CSR, signing the request with the given certificate and key. */
	public e a(X509Certificate identity, PrivateKey key, org.spongycastle.pkcs.PKCS10CertificationRequest csr)
			throws Exception {
		return new e(client.enrol(identity, key, new org.bouncycastle.pkcs.PKCS10CertificationRequest(csr.getEncoded())));
	}

	/** The CA's capabilities. */
	public Capabilities a() {
		return new Capabilities(client.getCaCapabilities());
	}

	public static final class Capabilities {
		private final org.jscep.transport.response.Capabilities caps;

		Capabilities(org.jscep.transport.response.Capabilities caps) {
			this.caps = caps;
		}

		/** The strongest signature algorithm the CA supports. */
		public String d() {
			return caps.getStrongestSignatureAlgorithm();
		}
	}
}
