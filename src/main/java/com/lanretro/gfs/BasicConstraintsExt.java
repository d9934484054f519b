package com.lanretro.gfs;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.BasicConstraints;

/**
 * <code>BasicConstraintsExt</code> representation of a X.509 certificate's basic constraints, and
 * a set of functions for loading, verifying, and reseting this structure..
 */
public class BasicConstraintsExt {

    /** BigInteger reflecting a negative one value.  Used to represent omitted path length constraints. */
    public static final BigInteger NEGATIVE_ONE = BigInteger.ONE.negate();

    /** BigInteger reflecting a positive one value. Used to set path length constraints. */
    public static final BigInteger ONE = BigInteger.ONE;

    /**
     * A new object starts unset, CA true and path length zero; reset() instead sets path length to
     * NEGATIVE_ONE, so the two empty states differ in path length.
     */
    private boolean unset = true;
    private boolean critical = false;
    private boolean ca = true;
    private BigInteger pathLenConstraint = BigInteger.ZERO;

    public BasicConstraintsExt() { }

    /**
     * Construct a BasicConstraintsExt object from the basic constraints of a X.509 certificate.
     * @param cert a standard Java <code>X509Certificate</code> object.
     * @throws GfsCertificateException Throws an <code>GfsCertificateException</code> exception when
     *                                  the cert does not have valid basic constraint.
     */
    public BasicConstraintsExt(X509Certificate cert) throws GfsCertificateException {
        loadFromCertificate(cert);
    }

    /**
     * Assigns this object's attributes from another <code>BasicConstraintsExt</code> instance.
     * @param obj from which this object's attributes are assigned.
     */
    public void copyFrom(BasicConstraintsExt obj) {
        if (this == obj) {
            return;
        }
        reset();
        this.unset = obj.unset;
        this.critical = obj.critical;
        // BigInteger is immutable, so sharing pathLenConstraint with obj is enough.
        this.ca = obj.ca;
        this.pathLenConstraint = obj.pathLenConstraint;
    }
    /**
     * Marks the object set. For a non-CA the given path length is dropped and NEGATIVE_ONE stored,
     * e.g. set(false, false, ONE) keeps -1.
     */
    public void set(boolean crit, boolean ca, BigInteger pathLen) {
        this.unset = false;
        this.critical = crit;
        this.ca = ca;
        if (true == this.ca) {
            this.pathLenConstraint = pathLen;
        }
        else {
            this.pathLenConstraint = NEGATIVE_ONE;
        }
    }
    public void set(boolean crit, boolean ca, int pathLen) {
        set(crit, ca, BigInteger.valueOf(pathLen));
    }

    public boolean isUnset() {
        return this.unset;
    }

    /**
     * <code>matches</code> method compares the basic constraints extension of this object with another
     * object (passed as method's argument) and returns true when this object covers all of the basic
     * constraints conditions of set by the argument object.
     *
     * @param obj <code>BasicConstraintsExt</code> with which the certificate represented by this  object
     *                must match or cover.
     * @return true if this object matches of covers the argument object's basic constraints;
     *         otherwise return false.
     */
    public boolean matches(BasicConstraintsExt obj) {
        boolean equal = true;

        // An unset expected value imposes no constraint and always matches. A set one needs this
        // object set, with equal criticality and CA flag.
        if (true != obj.isUnset()) {
            if (true == this.isUnset()) {
                equal = false;
            }
            else {
                boolean same = false;
                if (this.critical == obj.critical
                        && this.ca == obj.ca) {
                    same = true;
                }
                if (true != same) {
                    equal = false;
                }
                else if (true == this.ca) {
                    // Path lengths must be equal, not merely within bounds: 1 does not match 0,
                    // and an omitted length (-1) matches only another omitted one. Non-CA objects
                    // skip this test.
                    if (this.pathLenConstraint.compareTo(obj.pathLenConstraint) != 0) {
                        equal = false;
                    }
                }
            }
        }

        return equal;
    }

    public void reset() {
        this.unset = true;
        this.critical = false;
        this.ca = true;
        this.pathLenConstraint = NEGATIVE_ONE;
    }

    private void loadFromCertificate(X509Certificate cert) throws GfsCertificateException {
        // getExtensionValue returns the DER OCTET STRING wrapping the extension, hence the double
        // decode below. An absent extension leaves this object as it was.
        byte[] encoded = cert.getExtensionValue("2.5.29.19");

        if (null != encoded) {
            BasicConstraints bcObj = null;
            reset();

            try {
                bcObj = BasicConstraints.getInstance(ASN1Primitive.fromByteArray(
                        ((ASN1OctetString) ASN1Primitive.fromByteArray(encoded)).getOctets()));

                // An omitted path length is stored as NEGATIVE_ONE, so matches() compares it like
                // any other value.
                this.pathLenConstraint = bcObj.getPathLenConstraint() == null ?
                        NEGATIVE_ONE : bcObj.getPathLenConstraint();
                this.ca = bcObj.isCA();

                if (true == cert.getCriticalExtensionOIDs().contains("2.5.29.19")) {
                    this.critical = true;
                }

                // Set last, so a decode failure leaves the object unset.
                this.unset = false;
            }
            catch (IOException ex) {
                throw new GfsCertificateException("GfsBasicConstraints::load(X509Certificate)",
                        "", GfsUtil.stackTraceToString(ex));
            }
        }
    }
}
