package org.b.b;

import java.security.cert.CertStore;

import org.jscep.client.EnrollmentResponse;

/**
 * Stand-in for the obfuscated SCEP library's enrolment response: jscep's EnrollmentResponse.
 */
public class e {
	private final EnrollmentResponse response;

	e(EnrollmentResponse response) {
		this.response = response;
	}

	/** Failed. */
	public boolean a() { return response.isFailure(); }

	/** Succeeded. */
	public boolean b() { return response.isSuccess(); }

	/** The issued certificates. */
	public CertStore c() { return response.getCertStore(); }

	/** Why it failed. */
	public Object d() { return response.getFailInfo(); }
}
