package org.b.b.b;

import java.security.cert.X509Certificate;

import org.jscep.client.verification.CertificateVerifier;
import org.jscep.client.verification.OptimisticCertificateVerifier;

/**
 * Stand-in for the obfuscated SCEP library's CA certificate verifier: jscep's optimistic verifier,
 * which accepts the CA certificate the server sends.
 */
public class b implements CertificateVerifier {
	private final CertificateVerifier verifier = new OptimisticCertificateVerifier();

	public boolean verify(X509Certificate cert) {
		return verifier.verify(cert);
	}
}
