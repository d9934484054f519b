package com.lanretro.gfs;

import java.io.ByteArrayInputStream;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.x500.X500Name;

/**
 * <code>GuardCertificate</code> encapsulates handling of certificates in support of
 * validation of guard files against a set of trusted roots.
 */
class GuardCertificate {

    /**
     * The loader caches fields parsed from certificate; it must be cleared whenever certificate
     * changes, as loadFromMemory does.
     */
    private X509Certificate certificate = null;
    private CertFieldLoader loader = new CertFieldLoader();
    private Provider provider = null;

    /**
     * Constructs a GuardCertificate object without a certificate.
     * @param provider is the security provider used for certificate path validation.
     */
    GuardCertificate(Provider provider) {
        this.provider = provider;
    }
    GuardCertificate(X509Certificate cert, Provider provider) {
        this.certificate = cert;
        this.provider = provider;
    }

    X509Certificate getCertificate() {
        return this.certificate;
    }

    /**
     * Loads the CA certificate from memory.
     * @param resource that holds the contents of the public key certificate.
     * @throws CertLoadException thrown when the certificate in memory seem to be in an invalid
     *           format.
     */
    void loadFromMemory(byte[] resource) throws CertLoadException {

        GfsUtil.logDebug("GfsCert::loadFromMemory(byte[])", "Loading CA from memory...");

        try {
            ByteArrayInputStream in = new ByteArrayInputStream(resource);
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            // Only one certificate is read from the bytes; any parse failure, including null
            // input, becomes CertLoadException with the stack trace.
            this.certificate = (X509Certificate) factory.generateCertificate(in);
        } catch (Exception ex) {
            throw new CertLoadException("GfsCert::loadFromMemory(byte[])",
                        "", GfsUtil.stackTraceToString(ex));
        }

        GfsUtil.logDebug("GfsCert::loadFromMemory(byte[])", "Complete loading CA.");

        // Drop fields parsed from any earlier certificate; they are reloaded on next access.
        this.loader.clear();
    }

    /**
     * Returns the subject distinguished name of this object's certificate.
     * @return the distinguished name as a String object.
     */
    String getIssuerString() throws GfsValidationException, GfsCertificateException {
        ensureReady("getLdapNameString()");
        // The issuer slot is filled by the loader with the certificate's subject name, so this is
        // the subject string.
        return this.loader.fields.getIssuer().getDnString();
    }

    /**
     * Tests whether the passed-in time and date is within the window of this X509Certificates validity
     * or not.
     * @param checkDate is a Date object containing a point in Date and time that specifies a range of time.
     * @return true if cert is expired or not yet valid at the time specified by checkDate; otherwise return false.
     * @throws GfsValidationException if the certificate hasn't been set or loaded.
     */
    boolean isExpired(Date checkDate) throws GfsValidationException {
        boolean result = false;

        if(this.certificate == null) {
            throw new GfsValidationException("isExpired(Date)", "certificate not set.");
        }

        try {
            // Both sides of the validity window count as expired, so a certificate not yet valid
            // also returns true.
            this.certificate.checkValidity(checkDate);
        } catch (CertificateExpiredException  e) {
            result = true;
        } catch (CertificateNotYetValidException e) {
            result = true;
        }

        return result;
    }

    /**
     * This method returns the public key contained in this object's certificate.
     * @return the public key of the certificate represented by this object on succcess.
     * @throws GfsValidationException throws if no certificate has been associated with this object.
     */
    PublicKey getPublicKey() throws GfsValidationException {
        if (null == this.certificate) {
            throw new GfsValidationException("GfsCert::getPublicKey()", "certificate not set.");
        }
        return this.certificate.getPublicKey();
    }

    /**
     * This method returns the subject distinguished name of this object's certificate.
     * @return the subject distinguished name
     * @throws GfsValidationException throws if no certificate has been set.
     */
    DistinguishedName getSubjectDN() throws GfsValidationException, GfsCertificateException {
        ensureReady("getSubjectDN()");
        // The loader stores the subject name in the issuer slot, so this returns the certificate's
        // subject.
        return this.loader.fields.getIssuer();
    }
    DistinguishedName getIssuerDN() throws GfsValidationException, GfsCertificateException {
        ensureReady("getIssuerDN()");
        // Mirror of getSubjectDN: the subject slot holds the certificate's issuer name.
        return this.loader.fields.getSubject();
    }

    SerialNumber getSerialNumber() {
        return new SerialNumber(getCertificate().getSerialNumber());
    }

    /**
     * This method returns fields within a x509 certificate that are of interest to GFS.
     * @return the fields extracted from this object's x509 certificate.
     * @throws GfsValidationException if this object has no certificate set.
     * @throws GfsCertificateException the load X509 cert certificate failed.
     */
    CertFields getCertFields() throws  GfsValidationException, GfsCertificateException {
        if (null == this.certificate) {
            throw new GfsValidationException("GfsCert::getCertFields()", "certificate not set.");
        }

        // Fields are parsed lazily once per certificate and reused until the loader is cleared.
        if (false == loader.loaded) {
            loader.load(this);
        }
        return loader.fields;
    }

    /**
     * This method verifies that this certificate was signed by the given CA and
     * uses the current system's clock as validation date.
     * @param caKey is the Java <code>PublicKey</code>  object of the CA.
     * @param ca is the CA certificate.
     * @throws GfsValidationException throws if the certificate hasn't been set.
     * @throws SignatureVerifyException throws if the signature cannot be verified.
     * @throws CertChainException throws if the certificate path cannot be validated.
     */
    void verifySignature(PublicKey caKey, GuardCertificate ca)
            throws CertChainException, SignatureVerifyException, GfsValidationException {
        verifySignature(caKey, ca, false, null);
    }

    void verifySignature(PublicKey caKey, GuardCertificate ca, Date date)
            throws CertChainException, SignatureVerifyException, GfsValidationException {
        verifySignature(caKey, ca, false, date);
    }

    /**
     * Checks that ca signed this certificate, then runs PKIX validation of a one-certificate path
     * anchored at ca. selfsigned skips only the explicit signature check; path validation always
     * runs.
     */
    void verifySignature(PublicKey caKey, GuardCertificate ca, boolean selfsigned, Date date)
            throws CertChainException, SignatureVerifyException, GfsValidationException {

        if(this.certificate == null) {
            throw new GfsValidationException("GfsCert::verifySignature(PublicKey, GfsCert, boolean, Date)",
                    "certificate not set.");
        }

        if (false == selfsigned) {
            GfsUtil.logDebug("GfsCert::verifySignature(PublicKey, GfsCert, boolean, Date)", "Verifying signature...");
            try {
                this.certificate.verify(ca.getPublicKey());
            }
            catch (Exception ex) {
                throw new SignatureVerifyException("GfsCert::verifySignature(PublicKey, GfsCert, boolean, Date)",
                        ex.getMessage());
            }
            GfsUtil.logDebug("GfsCert::verifySignature(PublicKey, GfsCert, boolean, Date)", "Complete verifying signature.");
        }

        // create a chain
        try {
            GfsUtil.logDebug("GfsCert::verifySignature(PublicKey, GfsCert, boolean, Date)", "Validating a certificate...");

            List<X509Certificate> list = new ArrayList<X509Certificate>();
            // The path holds only this certificate, so ca must be its direct issuer; no
            // intermediates are searched.
            list.add(this.certificate);

            CertStore cs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(list), this.provider);
            CertPath chain = CertificateFactory.getInstance("X.509", this.provider).generateCertPath(list);

            // The anchor carries no name constraints. A ca without a certificate makes TrustAnchor
            // throw, reported as CertChainException.
            Set<TrustAnchor> trusted = Collections.singleton(new  TrustAnchor(ca.getCertificate(), null));
            CertPathValidator pathValidator = CertPathValidator.getInstance("PKIX", this.provider);

            PKIXParameters param = new PKIXParameters(trusted);
            // No CRLs are supplied, so revocation checking is turned off; with it on, validation
            // would need revocation data.
            param.setRevocationEnabled(false);
            param.addCertStore(cs);
            // A null date makes PKIX validate at the current time.
            param.setDate(date);

            pathValidator.validate(chain, param);
        }
        catch (Exception ex)  {
            GfsUtil.logDebug("GfsCert::verifySignature(PublicKey, GfsCert, boolean, Date)", ex.getMessage());
            GfsUtil.logDebug("GfsCert::verifySignature(PublicKey, GfsCert, boolean, Date)", String.valueOf(ex.getCause()));
            // Every failure above, including an unknown algorithm or provider, is reported as a
            // chain failure with the cause's message.
            throw new CertChainException("GfsCert::verifySignature(PublicKey, GfsCert, boolean, Date)", ex.getMessage());
        }

        GfsUtil.logDebug("GfsCert::verifySignature(PublicKey, GfsCert, boolean, Date)", "Complete validating the certificate.");
    }

    private void ensureReady(String func) throws GfsValidationException, GfsCertificateException {
        // Name getters go through here so the fields are loaded before use.
        String location = "GfsVerify::" + func;

        if(certificate == null) {
            throw new GfsValidationException(location, "certificate not set.");
        }
        if (false == loader.loaded) {
            loader.load(this);
        }
    }

    private class CertFieldLoader {
        private boolean loaded = false;
        private CertFields fields = new CertFields();

        CertFieldLoader() { }

        /**
         * This member function loads certificate's X509 fields in order to initialize this Certificate object.
         * @param cert the GuardCertificate whose X509 fields will be loaded.
         * @throws  GfsCertificateException thrown if cert is not well-formed.
         */
        void load(GuardCertificate cert) throws GfsCertificateException{
            // Resets fields first so nothing from a previous certificate survives.
            clear();

            X509Certificate x509Cert = cert.getCertificate();

            // Retrieve the serial
            SerialNumber serial = new SerialNumber(x509Cert.getSerialNumber());
            this.fields.setSerial(serial);

            // Request the basic constraints
            BasicConstraintsExt basicConstraints = new BasicConstraintsExt(x509Cert);
            this.fields.setBasicConstraints(basicConstraints);

            // Request the key usage
            KeyUsageSet keyUsage = new KeyUsageSet(x509Cert);
            this.fields.setKeyUsage(keyUsage);

            // Request the authority key identifier
            KeyIdentifierExt authorityKeyIdentifier = new KeyIdentifierExt(x509Cert, true);
            this.fields.setAuthorityKeyId(authorityKeyIdentifier);

            // Request the subject key identifier
            KeyIdentifierExt subjectKeyIdentifier = new KeyIdentifierExt(x509Cert, false);
            this.fields.setSubjectKeyId(subjectKeyIdentifier);

            // Get subject
            X500Name subjectName = new X500Name(x509Cert.getSubjectDN().getName());
            DistinguishedName subjectObj = new DistinguishedName(subjectName);
            // This class keeps the subject name in the issuer slot and the issuer name in the
            // subject slot; TrustedCaStore entries and selectEntry use the same layout, so
            // swapping here alone would break matching.
            this.fields.setIssuer(subjectObj);

            // Get the issuer
            X500Name issuerName = new X500Name (x509Cert.getIssuerDN().getName());
            DistinguishedName issuerObj = new DistinguishedName(issuerName);
            this.fields.setSubject(issuerObj);

            // Set last: a GfsCertificateException from any extension leaves loaded false, so the
            // next access retries.
            this.loaded = true;
        }

        void clear() {
            this.loaded = false;
            this.fields.reset();
        }
    }
}
