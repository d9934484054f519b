package com.lanretro.gfs;

import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * <code>KeyIdentifierExt</code> provides representation and methods to validate X.509 key identifiers
 * (authority key identifier or subject key identifier).
 */
public class KeyIdentifierExt {

    /**
     * When true the object carries no identifier bytes of its own; matching then requires the
     * other side's identifier to equal the SHA-1 of the public key passed to matches.
     */
    private boolean explicit = false;
    /**
     * Stays true until load finds identifier bytes, setExplicit is called, or copyFrom copies a
     * set object.
     */
    private boolean unset = true;
    private boolean critical = false;
    private byte[] keyIdentifier = null;

    public KeyIdentifierExt() { }

    /**
     * <code>KeyIdentifierExt</code> constructor created an object from a X.509 certificate.
     * @param cert is the raw X.509 certificate
     * @param isAuthority notifies the constructor to choose the authority key identified
     *          (<code>true</code>) or the subject key identifier (<code>false</code>) from the
     *           X.509 certificate.
     * @throws GfsCertificateException thrown if certificate cannot be loaded.
     */
    public KeyIdentifierExt(X509Certificate cert, boolean isAuthority) throws GfsCertificateException {
        load(cert, isAuthority);
    }

    public void copyFrom(KeyIdentifierExt obj) {
        // Self-copy returns early because reset would otherwise clear the source before its fields
        // are read.
        if (this == obj) {
            return;
        }
        reset();
        this.unset = obj.unset;
        this.critical = obj.critical;
        this.explicit = obj.explicit;
        if (null != obj.keyIdentifier) {
            // The array is copied rather than shared, so the two objects never alias the same
            // identifier bytes.
            this.keyIdentifier = new byte[obj.keyIdentifier.length];
            System.arraycopy(obj.keyIdentifier, 0, this.keyIdentifier, 0, this.keyIdentifier.length);
        }
    }

    public void setExplicit(boolean explicit) {
        this.explicit = explicit;
        this.unset = false;
    }

    public boolean isUnset() {
        return this.unset;
    }

    public boolean matches(KeyIdentifierExt obj, PublicKey key) throws GfsCertificateException {
        boolean equal = true;

        if (false == obj.isUnset()) {
            if (true == this.isUnset()) {
                equal = false;
            }
            else if (false == this.explicit && false == obj.explicit) {
                if ((null != this.keyIdentifier && null != obj.keyIdentifier)
                        && (this.keyIdentifier.length == obj.keyIdentifier.length)) {
                    if (0 != GfsUtil.compareBytes(
                                this.keyIdentifier, obj.keyIdentifier, this.keyIdentifier.length)) {
                        equal = false;
                    }
                }
                else {
                    equal = false;
                }
            }
            else if ((true != this.explicit) || (true != obj.explicit)) {
                byte[] obtainedBytes;
                Sha1Digest keySha1;
                Sha1Digest temp;

                // The bytes come from whichever side is not explicit.
                obtainedBytes = (false == this.explicit ? this.keyIdentifier : obj.keyIdentifier);

                keySha1 = computeKeySha1(key);

                // A SHA-1 value is 20 bytes, so an 8-byte identifier, for example, fails here
                // whatever the digest comparison would give.
                if (20 != obtainedBytes.length) {
                    equal = false;
                }
                temp = new Sha1Digest(obtainedBytes);

                if (true == equal) {
                    equal = keySha1.equalsDigest(temp);
                }
            }
        }

        return equal;
    }

    public void reset() {
        this.unset = true;
        this.critical = false;
        this.explicit = false;
        this.keyIdentifier = null;
    }

    private void load(X509Certificate cert, boolean isAuthority) throws GfsCertificateException {
        String oidStr;
        byte[] encoded;

        // authority key identifier or subject key identifier extension
        oidStr = (true == isAuthority) ? "2.5.29.35" : "2.5.29.14";

        encoded = cert.getExtensionValue(oidStr);

        if (null != encoded) {
            reset();

            try {
                ASN1Primitive ais = ASN1Primitive.fromByteArray(encoded);
                // getExtensionValue returns the value wrapped in a DER OCTET STRING, so the first
                // parse yields that wrapper and the second decodes the identifier structure inside
                // it.
                ais = ASN1Primitive.fromByteArray(((ASN1OctetString) ais).getOctets());
                if (true == isAuthority) {
                    encoded = AuthorityKeyIdentifier.getInstance(ais).getKeyIdentifier();
                }
                else {
                    encoded = SubjectKeyIdentifier.getInstance(ais).getKeyIdentifier();
                }
            }
            catch (IOException ex) {
                throw new GfsCertificateException("GfsKeyIdentifier::load(X509Certificate, boolean)",
                        "", GfsUtil.stackTraceToString(ex));
            }
        }

        // Still null when the extension is absent or carries no key identifier field, which leaves
        // the object unset.
        if (null != encoded) {
            this.keyIdentifier = new byte[encoded.length];
            System.arraycopy(encoded, 0, this.keyIdentifier, 0, encoded.length);

            if (true == cert.getCriticalExtensionOIDs().contains(oidStr)) {
                this.critical = true;
            }

            this.unset = false;
        }
    }

    private Sha1Digest computeKeySha1(PublicKey key) throws GfsCertificateException {
        byte[] checksumBytes = null;

        try {
            key.getEncoded();
            SubjectPublicKeyInfo spi = SubjectPublicKeyInfo.getInstance(ASN1Primitive.fromByteArray(key.getEncoded()));

            if (null == spi) {
                throw new GfsCertificateException("GfsKeyIdentifier::calGfsSha1OfKey(PublicKey)",
                        "", "Cannot decode public key data." );
            }

            // Only the subjectPublicKey BIT STRING contents are hashed, not the whole encoded key,
            // as in the SHA-1 key identifier method of RFC 5280.
            checksumBytes = spi.getPublicKeyData().getBytes();
        }
        catch (IOException ex) {
            throw new GfsCertificateException("GfsKeyIdentifier::calGfsSha1OfKey(PublicKey)",
                    "", GfsUtil.stackTraceToString(ex));
        }

        Sha1Digest sha1 = new Sha1Digest();
        sha1.calcBytes(checksumBytes);
        return sha1;
    }
}
