package servers;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jscep.server.ScepServlet;
import org.jscep.transaction.FailInfo;
import org.jscep.transaction.OperationFailureException;
import org.jscep.transaction.TransactionId;
import org.jscep.transport.response.Capability;

/**
 * Stand-in for the SCEP server the agent enrols against: jscep's server side (ScepServlet) in Jetty
 * on 127.0.0.1. It makes its own CA at start and issues a certificate for each CSR whose
 * challengePassword equals the one it was given; any other gets a badRequest failure.
 * new ScepServer(challenge).start(); point the SCEP URL at getUrl().
 */
public class ScepServer extends ScepServlet {
	private final String challenge;
	private final KeyPair caKeys;
	private final X509Certificate caCert;
	private Server server;
	private long serial = 1;

	public ScepServer(String challenge) throws Exception {
		this.challenge = challenge;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		caKeys = generator.generateKeyPair();
		X500Name name = new X500Name("CN=Local SCEP CA");
		caCert = sign(name, SubjectPublicKeyInfo.getInstance(caKeys.getPublic().getEncoded()), true);
	}

	private synchronized X509Certificate sign(X500Name subject, SubjectPublicKeyInfo key, boolean ca) throws Exception {
		long now = System.currentTimeMillis();
		X509v3CertificateBuilder builder = new X509v3CertificateBuilder(new X500Name("CN=Local SCEP CA"),
				BigInteger.valueOf(serial++), new Date(now - 86400000L), new Date(now + 365 * 86400000L), subject, key);
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		return new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
	}

	public void start() throws Exception {
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(this), "/scep");
		server.setHandler(context);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getURI().getPort() + "/scep";
	}

	public X509Certificate getCaCertificate() {
		return caCert;
	}

	public void stop() throws Exception {
		server.stop();
	}

	@Override
	protected Set<Capability> doCapabilities(String identifier) {
		return EnumSet.of(Capability.SHA_256, Capability.TRIPLE_DES, Capability.POST_PKI_OPERATION);
	}

	@Override
	protected List<X509Certificate> doGetCaCertificate(String identifier) {
		return Collections.singletonList(caCert);
	}

	@Override
	protected List<X509Certificate> getNextCaCertificate(String identifier) {
		return Collections.emptyList();
	}

	@Override
	protected List<X509Certificate> doEnrol(PKCS10CertificationRequest csr, TransactionId id) throws Exception {
		Attribute[] attributes = csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_challengePassword);
		ASN1Encodable password = attributes.length == 1 ? attributes[0].getAttrValues().getObjectAt(0) : null;
		if (password == null || !challenge.equals(password.toString()))
			throw new OperationFailureException(FailInfo.badRequest);
		return Collections.singletonList(sign(csr.getSubject(), csr.getSubjectPublicKeyInfo(), false));
	}

	@Override
	protected List<X509Certificate> doGetCert(X500Name issuer, BigInteger serial) throws Exception {
		throw new OperationFailureException(FailInfo.badCertId);
	}

	@Override
	protected List<X509Certificate> doGetCertInitial(X500Name issuer, X500Name subject, TransactionId id) throws Exception {
		throw new OperationFailureException(FailInfo.badCertId);
	}

	@Override
	protected X509CRL doGetCrl(X500Name issuer, BigInteger serial) throws Exception {
		throw new OperationFailureException(FailInfo.badCertId);
	}

	@Override
	protected PrivateKey getRecipientKey() { return caKeys.getPrivate(); }

	@Override
	protected X509Certificate getRecipient() { return caCert; }

	@Override
	protected PrivateKey getSignerKey() { return caKeys.getPrivate(); }

	@Override
	protected X509Certificate getSigner() { return caCert; }
}
