package com.lanretro.gfs;

import java.security.PublicKey;

/**
 * <code>CertFields</code> provides a container for fields from a cryptographic X.509 certificate
 * and supports copying to another certificate, comparison, and resetting.
 */
public class CertFields {

    /**
     * Each field object is owned by this instance; setters copy into it rather than keep the
     * caller's object, so callers may reuse theirs.
     */
    private SerialNumber serial = new SerialNumber();
    private DistinguishedName subject = new DistinguishedName();
    private DistinguishedName issuer = new DistinguishedName();
    private BasicConstraintsExt basicConstraints = new BasicConstraintsExt();
    private KeyUsageSet keyUsage = new KeyUsageSet();
    private KeyIdentifierExt authorityKeyId = new KeyIdentifierExt();
    private KeyIdentifierExt subjectKeyId = new KeyIdentifierExt();

    /**
     * Makes a copy of this object from another CertFields object.
     * @param obj is the CertFields object from which to retrieve data for this obj.
     */
    public void copyFrom(CertFields obj) {
        this.serial.copyFrom(obj.serial);
        this.subject.copyFrom(obj.subject);
        this.issuer.copyFrom(obj.issuer);
        this.basicConstraints.copyFrom(obj.basicConstraints);
        this.keyUsage.copyFrom(obj.keyUsage);
        this.authorityKeyId.copyFrom(obj.authorityKeyId);
        this.subjectKeyId.copyFrom(obj.subjectKeyId);
    }

    public void setSerial(SerialNumber obj) {
        this.serial.copyFrom(obj);
    }

    /**
     * Holds the name of the certificate's issuer; see setIssuer.
     */
    public void setSubject(DistinguishedName obj) {
        this.subject.copyFrom(obj);
    }
    public DistinguishedName getSubject() {
        return this.subject;
    }

    /**
     * In loaded and trusted entries alike, this slot holds the certificate's own (subject) name.
     */
    public void setIssuer(DistinguishedName obj) {
        this.issuer.copyFrom(obj);
    }
    public DistinguishedName getIssuer() {
        return this.issuer;
    }

    public void setBasicConstraints(BasicConstraintsExt obj) {
        this.basicConstraints.copyFrom(obj);
    }
    public void setKeyUsage(KeyUsageSet obj) {
        this.keyUsage.copyFrom(obj);
    }
    public void setAuthorityKeyId(KeyIdentifierExt obj) {
        this.authorityKeyId.copyFrom(obj);
    }
    public void setSubjectKeyId(KeyIdentifierExt obj) {
        this.subjectKeyId.copyFrom(obj);
    }

    /**
     * This methods verifies this certificate against the argument CertFields instance and public keys.
     * This certificate must have the same serial number and must be covered by CertFields objects.
     * @param obj data to compare against.
     * @param issuerKey public key of the certificate that signed the obj certificate.
     * @param thisKey public key of this certificate.
     * @return true is this certificate whose set of data satisfies the conditions set by obj.
     * @throws GfsCertificateException thrown if this or obj objects are in bad state and can't be compared.
     */
    public boolean matches(CertFields obj, PublicKey issuerKey, PublicKey thisKey) throws GfsCertificateException {
        // obj is the trusted entry: each check asks whether this certificate satisfies what obj
        // sets. Unset basic constraints, key identifiers and empty names in obj impose nothing.
        // Checks stop at the first failure.
        boolean equal = true;

        if (!this.serial.matchesOrUnset(obj.serial)) {
            equal = false;
        }

        else if (!this.issuer.covers(obj.issuer)) {
            // This certificate's names may hold extra attributes; only obj's attributes must all
            // be present.
            equal = false;
        }

        else if (!this.subject.covers(obj.subject)) {
            equal = false;
        }

        else if (!this.basicConstraints.matches(obj.basicConstraints)) {
            equal = false;
        }

        else if (!this.keyUsage.matchesUsage(obj.keyUsage)) {
            equal = false;
        }


        else if (!this.authorityKeyId.matches(obj.authorityKeyId, issuerKey)) {
            // issuerKey checks the authority key identifier, thisKey the subject key identifier.
            equal = false;
        }

        else if (!this.subjectKeyId.matches(obj.subjectKeyId, thisKey)) {
            equal = false;
        }

        return equal;
    }

    /**
     * Resets the fields of this data structure to be in a free state.
     */
    public void reset() {
        this.serial.clear();
        this.basicConstraints.reset();
        this.keyUsage.reset();
        this.authorityKeyId.reset();
        this.subjectKeyId.reset();
    }
}
