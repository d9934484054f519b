/*
 * Holds the nine key usage flags of an X.509 certificate, plus whether that extension was marked
 * critical, and compares two such sets. Flags come either from load, which decodes the
 * certificate's key usage extension with Bouncy Castle, or from setUsage, and both clear the unset
 * flag. While a set is unset its flags carry no meaning, and matchesUsage decides by the unset
 * state instead of comparing bits. copyFrom and reset let one instance be reused.
 */
package com.lanretro.gfs;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Set;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.x509.KeyUsage;

/**
 * Cached values of an x.509 cert's key usage extension.
 * For ease-of-use, the key usage information is cached
 * in member variables using a simple interface.
 */
public class KeyUsageSet
{
    /** True while no key usage has been loaded or set */
    private boolean unset = true;
    /**
     * Set only by load, when the certificate lists the key usage OID among its critical
     * extensions.
     */
    private boolean critical = false;

    /**
     * Nine flags indexed 0 to 8. Every instance creates its array with length 9, which copyFrom
     * and matchesUsage rely on when indexing the other instance's array.
     */
    private boolean usageBits[];

    public KeyUsageSet()
    {
        usageBits = new boolean[9];
    }

    public KeyUsageSet(X509Certificate x509) throws GfsCertificateException
    {
        usageBits = new boolean[9];
        load(x509);
    }

    /**
     * Copies the unset state, the critical flag and all nine bits from the source; copying an
     * instance onto itself does nothing.
     */
    public void copyFrom(KeyUsageSet _src)
    {
        if (this != _src)
        {
            reset();

            unset = _src.unset;
            critical = _src.critical;

            System.arraycopy(
                _src.usageBits, 0, usageBits, 0, usageBits.length);
        }
    }

    /**
     * Only indices of 9 or more are rejected. Setting any single flag marks the whole set as
     * loaded.
     */
    public void setUsage(int _usageType, boolean _value) throws CertLoadException
    {
        if (_usageType >= usageBits.length)
            throw new CertLoadException(
                "GfsKeyUsage::set(int, boolean)",
                "Unsupported key usage type");

        usageBits[_usageType] = _value;
        unset = false;
    }

    public boolean isUnset()
    {
        return unset;
    }

    /**
     * Returns true when the other set is unset. It returns false when this set is unset or the two
     * critical flags differ, and otherwise true only if all nine flags are equal. The local's
     * final value is the result, so true means the sets are compatible.
     */
    public boolean matchesUsage(KeyUsageSet _other)
    {
        boolean mismatch = false;

        if (true == _other.isUnset())
        {
            // if other is not set, then whether cached is set or not doesn't matter,
            // the check would always be "matches"
            mismatch = true;
        }
        else if (true == isUnset())
        {
            // if this one is unset, its bit flags are ignored and nothing matches
            mismatch = false;
        }
        else if (critical != _other.critical)
        {
            mismatch = false;
        }
        else
        {
            for ( int i = 0; i < usageBits.length; ++i)
            {
                if (usageBits[i] != _other.usageBits[i] )
                    return mismatch;
            }
            mismatch = true;
        }

        return mismatch;
    }

    public void reset()
    {
        unset = true;
        critical = false;

        // the class has a separate boolean for "reset" so zero isn't
        // necessarily synonymous with "off."
        for ( int i = 0; i < usageBits.length; ++i)
        {
            usageBits[i] = false;
        }
    }

    /**
     * Leaves the set untouched when the certificate has no key usage extension. Otherwise the
     * extension value is unwrapped from its OCTET STRING and parsed as a BIT STRING.
     */
    private void load(X509Certificate x509) throws GfsCertificateException
    {
        // OID of the key usage extension
        final String strOID = "2.5.29.15";
        byte[] extBytes = x509.getExtensionValue(strOID);

        if (extBytes != null)
        {
            reset();
            try
            {
                org.bouncycastle.asn1.x509.KeyUsage keyUsage =
                    org.bouncycastle.asn1.x509.KeyUsage.getInstance(
                        ASN1Primitive.fromByteArray(
                            ((ASN1OctetString)ASN1Primitive.fromByteArray(extBytes)).getOctets()));

                if (keyUsage != null)
                {
                    final DERBitString b =
                        (DERBitString)(keyUsage.toASN1Primitive());

                    Set<String> criticalExtsOIDs = x509.getCriticalExtensionOIDs();
                    if(criticalExtsOIDs.contains(strOID))
                    {
                        critical = true;
                    }

                    // Flags 0 to 7 come from the low eight bits of the bit string's int value, and
                    // flag 8 comes from bit 15 (1 << 0xF). If the extension decodes to null, the
                    // set stays in its reset state with unset true.
                    usageBits[0] = (0 != (b.intValue() & (1 << 0)));
                    usageBits[1] = (0 != (b.intValue() & (1 << 1)));
                    usageBits[2] = (0 != (b.intValue() & (1 << 2)));
                    usageBits[3] = (0 != (b.intValue() & (1 << 3)));
                    usageBits[4] = (0 != (b.intValue() & (1 << 4)));
                    usageBits[5] = (0 != (b.intValue() & (1 << 5)));
                    usageBits[6] = (0 != (b.intValue() & (1 << 6)));
                    usageBits[7] = (0 != (b.intValue() & (1 << 7)));
                    usageBits[8] = (0 != (b.intValue() & (1 << 0xF)));

                    unset = false;
                }
            }
            catch (IOException e)
            {
                // decoding problem.
                throw new GfsCertificateException(
                    "GfsKeyUsage::load()", "", GfsUtil.stackTraceToString(e));
            }
        }
    }
}
