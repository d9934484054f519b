/*
 * Obtains a certificate through ScepClient enrollment and packages it with its private key as
 * PKCS#12 bytes. getCertificate lazily runs fetchCertificate, which connects, makes a key pair and
 * a short-lived self-signed certificate, then a second key pair and a CSR that carries the
 * challenge, and keeps the first certificate the enrollment returns. getPkcs12 lazily calls
 * getCertificate and stores the CSR private key with that certificate under the password. Failures
 * are logged and leave the cached field null, so a later call repeats the whole step.
 */
package com.wellelix.android.athena.agent;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.security.auth.x500.X500Principal;

import org.spongycastle.asn1.DERPrintableString;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class ScepWorker {

	private String url = "";
	private String subject = "";
	private String challenge = "";
	private String password = "";
	private ScepClient scepClient = null;
	/**
	 * Key pair of the self-signed certificate; its private key is passed to enroll alongside that
	 * certificate.
	 */
	private KeyPair certKeyPair = null;
	/**
	 * Key pair whose public key is in the CSR; its private key is the one stored in the PKCS#12
	 * entry.
	 */
	private KeyPair csrKeyPair = null;
	/**
	 * Cached result; null means not yet fetched or the last attempt failed.
	 */
	private Certificate certificate = null;
	/**
	 * Cached result; null means not yet built or the last attempt failed.
	 */
	private byte[] pkcs12Bytes = null;

	public ScepWorker(String url, String subject, String challenge, String password) {
		// Only url and subject are logged; challenge and password are not.
		Log.d("SYMANTEC MDM: ScepWorker", "Creating Scep Worker. url - " + url + ", subject - " + subject);
		this.url = url;
		this.subject = subject;
		this.challenge = challenge;
		this.password = password;
	}

	public Certificate getCertificate() {
		if (certificate == null) {
			fetchCertificate();
		}
		return certificate;
	}

	public byte[] getPkcs12() {
		if (pkcs12Bytes == null) {
			buildPkcs12();
		}
		return pkcs12Bytes;
	}

	private void fetchCertificate() {
		// A new client is created on each attempt, replacing any earlier one.
		scepClient = new ScepClient(url);

		if (!scepClient.connect()) {
			Log.d("SYMANTEC MDM: ScepWorker", "Could not connect to SCEP server at " + url);
		} else {

			// The same algorithm signs both the self-signed certificate and the CSR.
			final String signatureAlgorithm = scepClient.getSignatureAlgorithm();
			// X500Principal throws IllegalArgumentException for a malformed name; it is not caught
			// here, so it leaves getCertificate, while buildPkcs12 catches it.
			final X500Principal subjectName = new X500Principal(subject);

			// Must run before createSelfSignedCertificate, which reads certKeyPair for both the
			// public key and the signer.
			certKeyPair = this.generateKeyPair();
			final X509Certificate selfSignedCertificate = this.createSelfSignedCertificate(subjectName, signatureAlgorithm);
			if (selfSignedCertificate == null) {
				Log.d("SYMANTEC MDM: ScepWorker", "Cert was not generated. Aborting.");
			} else {
				final PKCS10CertificationRequest csr = this.createCsr(subjectName, challenge, signatureAlgorithm);
				if (csr == null) {
					Log.d("SYMANTEC MDM: ScepWorker", "Csr was not generated. Aborting.");
				} else {
					// A null store means the enrollment produced nothing and is logged below.
					final CertStore certStore = scepClient.enroll(selfSignedCertificate, certKeyPair.getPrivate(), csr);
					if (certStore != null) {
						try {
							// A null selector matches every certificate in the store; only the
							// first one iterated is kept, and an empty store leaves certificate
							// null.
							final Collection<? extends Certificate> col = certStore.getCertificates(null);
							final Iterator<? extends Certificate> iter = col.iterator();
							if (iter.hasNext()) {
								certificate = iter.next();
							}
						} catch (final Exception ex) {
							Log.d("SYMANTEC MDM: ScepWorker", "Failed to get SCEP certificate. " + ex.getMessage());
						}
					} else {
						Log.d("SYMANTEC MDM: ScepWorker", "SCEP server failed to return certificate.");
					}
				}
			}
		}
	}

	private void buildPkcs12() {
		try {
			// May trigger enrollment, which also sets csrKeyPair for the entry below and registers
			// the "SC" provider (ScepClient). Any exception here leaves pkcs12Bytes null.
			final Certificate certificates[] = { getCertificate() };

			final KeyStore store = KeyStore.getInstance("PKCS12", "SC");
			store.load(null, null);

			// The key entry gets no password of its own; the store password passed to store()
			// protects the output. The chain holds only the enrolled certificate.
			store.setKeyEntry("ClientCert", csrKeyPair.getPrivate(), null, certificates);
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			store.store(bos, password.toCharArray());

			pkcs12Bytes = bos.toByteArray();

		} catch (final Exception ex) {
			Log.d("SYMANTEC MDM: ScepWorker", "Failed to get SCEP certificate.");
		}
	}

	/*
	 * Generate an asymmetric key pair
	 */
	private KeyPair generateKeyPair() {
		KeyPair kp = null;

		try {
			// Each call yields a fresh 2048-bit RSA pair; if RSA is unavailable the result is
			// null.
			final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			kp = generator.genKeyPair();
		} catch (final NoSuchAlgorithmException ex) {
			Log.d("SYMANTEC MDM: ScepWorker", "Failed to generate key pair");
		}

		return kp;
	}

	/*
	 * Create a self-signed X.509 Certificate, valid from one day ago until one day from now
	 * 
	 * @param subject
	 *            the X.509 principal, used as both subject and issuer
	 * @param algorithm
	 *            the signing algorithm
	 */
	private X509Certificate createSelfSignedCertificate(final X500Principal subject, final String algorithm) {
		// Start is one day back, then two days are added for the end, e.g. called on the 10th it
		// is valid from the 9th to the 11th at the same time of day.
		final Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -1);
		final Date startDate = cal.getTime();
		cal.add(Calendar.DATE, 2);
		final Date endDate = cal.getTime();

		// The serial number is fixed at 1 and issuer equals subject, making the certificate
		// self-signed.
		final JcaX509v3CertificateBuilder certGen = new JcaX509v3CertificateBuilder(
				subject,
				BigInteger.ONE,
				startDate,
				endDate,
				subject,
				certKeyPair.getPublic());

		X509CertificateHolder holder = null;
		try {
			final JcaContentSignerBuilder builder = new JcaContentSignerBuilder(algorithm);
			holder = certGen.build(builder.build(certKeyPair.getPrivate()));
		} catch (final OperatorCreationException ex) {
			Log.d("SYMANTEC MDM: ScepWorker", "Failed to assign signer");
		}

		X509Certificate cert = null;
		try {
			final JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
			cert = converter.getCertificate(holder);
		} catch (final CertificateException ex) {
			Log.d("SYMANTEC MDM: ScepWorker", "Failed to get self-signed certificate");
		}

		return cert;
	}

	/*
	 * Create a CSR
	 * 
	 * @param subject
	 *            the X.509 principal of the request
	 * @param challenge
	 *            the challenge password added to the request
	 * @param algorithm
	 *            the signing algorithm
	 */
	private PKCS10CertificationRequest createCsr(final X500Principal subject, final String challenge, final String algorithm) {
		// Replaces csrKeyPair on each call; this is the key later packed into the PKCS#12 store.
		csrKeyPair = this.generateKeyPair();
		final JcaPKCS10CertificationRequestBuilder certificationRequestBuilder =
				new JcaPKCS10CertificationRequestBuilder(subject, csrKeyPair.getPublic());

		final DERPrintableString password = new DERPrintableString(challenge);
		// The challenge goes in as a PrintableString under the PKCS#9 challengePassword attribute.
		certificationRequestBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, password);

		final JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder(algorithm);

		PKCS10CertificationRequest csr = null;

		try {
			csr = certificationRequestBuilder.build(csBuilder.build(csrKeyPair.getPrivate()));
		} catch (final OperatorCreationException ex) {
			Log.d("SYMANTEC MDM: ScepWorker", "Failed to generate CSR");
		}

		return csr;
	}

}
