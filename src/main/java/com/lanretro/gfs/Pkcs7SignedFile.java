/*
 * Verifies a PKCS#7 (CMS) signature file, optionally detached from a separate content file, in
 * three stages run by verify. First it parses the data. Then it checks every signer's signature
 * with the matching certificate embedded in the message. Finally it builds and checks a
 * certificate path from each signer to one of the supplied trusted CA certificates. Paths are
 * checked as of the signer's signing-time attribute, or the current time when there is none, with
 * revocation disabled. Each certificate on a path must be unexpired at that date, signed by the
 * certificate above it, and match its restrictions in the TrustedCaStore.
 */
package com.lanretro.gfs;

import java.io.File;
import java.io.FileInputStream;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaX509CertSelectorConverter;

class Pkcs7SignedFile extends GuardedFile
{
    /**
     * Set at the end of a successful verify; it stays null if verify fails or never runs.
     */
    private String signerName = null;
    /**
     * An empty value means the content is taken from inside the signature data. A non-empty path
     * makes verify load that file as detached content.
     */
    protected String contentPath = "";
    private Provider provider = null;

    /**
     * The gfs name becomes the inherited path that verify reads as signature data. The same
     * provider is used for parsing, signature checks and path building.
     */
    Pkcs7SignedFile(String _gfsName, Provider provider)
    {
        super( _gfsName );
        this.provider = provider;
    }

    boolean hasContent()
    {
        return (contentPath.length() != 0);
    }

    void setContentPath( String _contentPath )
    {
        contentPath = _contentPath;
    }

    String getContentPath()
    {
        return contentPath;
    }

    /**
     * Returns the signing-time attribute of the signer, or null if it has none.
     */
    Time getSigningTime(SignerInformation signer)
        throws SignatureVerifyException
    {
        // Any failure inside, including the rule violations thrown below, is replaced by the catch
        // block with one generic SignatureVerifyException that names the files.
        try
        {
            GfsUtil.logDebug(
                    "GfsPkcs7SignedFile::getSigningtimes(SignerInformation)", "Geting signing time...");
            Time signingTime = null;

            AttributeTable tbl;
            ASN1EncodableVector attrs;

            /*
             * Unsigned attributes must not contain a signing-time attribute.
             */
            if ((tbl = signer.getUnsignedAttributes()) != null)
            {
                if (tbl.getAll(CMSAttributes.signingTime).size() > 0)
                {
                    throw new SignatureVerifyException(
                            "The signing-time attribute MUST NOT be an unsigned attribute");
                }
            }

            // Without signed attributes the method returns null, as it does for zero signing-time
            // entries, and callers then fall back to the current date.
            if ((tbl = signer.getSignedAttributes()) != null)
            {
                attrs = tbl.getAll(CMSAttributes.signingTime);
                switch (attrs.size())
                {
                case 0:
                    {
                        return null;
                    }

                case 1:
                    {
                        Attribute stAttr =
                            (Attribute) attrs.get(0);

                        /*
                         * An individual Attribute value must consist of only one
                         * AttributeValue.
                         */
                        ASN1Set attributeValues = stAttr.getAttrValues();
                        if (attributeValues.size() != 1)
                        {
                            throw new SignatureVerifyException(
                                    "A signing-time attribute MUST have a single attribute value");
                        }

                        // The single value is converted to Bouncy Castle's Time, which accepts
                        // both UTCTime and GeneralizedTime encodings.
                        ASN1Primitive asn1Time =
                            ((org.bouncycastle.asn1.ASN1Encodable) (attributeValues
                                    .getObjectAt(0))).toASN1Primitive();
                        signingTime = asn1Time == null ? null : Time
                                .getInstance(asn1Time);
                        break;
                    }

                default:
                    {
                        throw new SignatureVerifyException(
                                "The SignedAttributes in a signerInfo MUST NOT include multiple instances of the signing-time attribute");
                    }
                }
            }

            GfsUtil.logDebug(
                    "GfsPkcs7SignedFile::getSigningtimes(SignerInformation)", "Finish geting signing time.");
            return signingTime;
        }
        catch (Exception ex)
        {
            throw new SignatureVerifyException(
                    "GfsPkcs7SignedFile::getSigningtimes(SignerInformation)",
                    "Fail geting signing time:  " + path + "/"
                            + getContentPath());
        }
    }

    /**
     * Verify file per the CMS rules for Guard files, it uses
     * the supplied trust store to
     * verify the certificates, validity, and restrictions.
     * @param _validatedRestrictions restrictions the certificates must satisfy
     * @param certs trusted CA certificates
     * @throws CertChainException
     * @throws CertLoadException
     * @throws SignatureVerifyException
     */
    void verify( TrustedCaStore _validatedRestrictions, Vector certs )
        throws CertChainException, CertLoadException, SignatureVerifyException
    {
        // p7 stays null until parsing succeeds. Every parse failure throws, so the later stages
        // never run without it.
        CMSSignedData p7 = null;
        try
        {
            GfsUtil.logDebug(
                    "GfsPkcs7SignedFile::verify(GfsCertRestrictions, Vector)", "Loading Guard/Signature pair data...");

            // readFile returns null instead of throwing, so a missing or unreadable file surfaces
            // here as CertLoadException. That exception is not caught by this block's CMSException
            // handler and propagates unchanged.
            byte[] data = readFile(path);
            byte[] content = hasContent() ? readFile(this.contentPath) : null;
            if (data == null || (hasContent() && content == null))
            {
                throw new CertLoadException(
                        "GfsPkcs7SignedFile::verify(GfsCertRestrictions, Vector)",
                        "Fail loading " + path + " and " + getContentPath());
            }

            // With a content file, the signature is parsed as detached and the content bytes are
            // attached for the digest check. Otherwise any content is taken from inside the
            // signature data.
            if (true == hasContent())
            {
                CMSProcessableByteArray cmsBytes = new CMSProcessableByteArray(
                        content);
                p7 = new CMSSignedData(cmsBytes, data);
            }
            else
            {
                p7 = new CMSSignedData(data);
            }
            GfsUtil.logDebug(
                    "GfsPkcs7SignedFile::verify(GfsCertRestrictions, Vector)", "Finish loading Guard/Signature pair data.");
        }
        catch (CMSException e)
        {
            throw new CertLoadException(
                    "GfsPkcs7SignedFile::verify(GfsCertRestrictions, Vector)",
                    "Fail loading " + path + " and " + getContentPath());
        }
        // The signer store and the embedded certificate store are declared outside the try so the
        // chain stage can reuse them.
        SignerInformationStore signers = null;
        CertStore p7CertColl = null;
        try
        {
            GfsUtil.logDebug(
                    "GfsPkcs7SignedFile::verify(GfsCertRestrictions, Vector)", "Verifying Guard/Signature pair...");
            /*
             * Signer certs are verified later.
             */
            signers = p7.getSignerInfos();
            int nSigners = signers.size();
            int nVerified = 0;

            // A message without signers is rejected. The ValidityException thrown here is caught
            // below and rethrown as SignatureVerifyException.
            if (nSigners < 1)
            {
                throw new ValidityException(
                        "GfsPkcs7SignedFile::verify(GfsCertRestrictions, Vector)", path
                                + ": no signer certificate chains to any trusted root certificate");
            }

            /*
             * The provider parses the certificates and CRLs carried in the PKCS#7 data
             */
            p7CertColl = p7.getCertificatesAndCRLs(
                    "Collection", provider);

            certs.iterator();

            Collection<SignerInformation> collSigners = signers.getSigners();

            Iterator it = collSigners.iterator();

            while (it.hasNext())
            {
                SignerInformation signer = (SignerInformation) it.next();

                // The signer's SID (issuer and serial number, or subject key identifier) selects
                // its certificate from the certificates carried in the message. Only the first
                // match is used.
                Collection certCollection =
                    p7CertColl.getCertificates(new JcaX509CertSelectorConverter()
                        .getCertSelector(signer.getSID()));

                // A signer with no matching embedded certificate is not counted, so it fails the
                // check below. For example, two signers with one verified give nVerified 1 against
                // nSigners 2, and the file is rejected.
                if (!certCollection.isEmpty())
                {
                    X509Certificate cert = (X509Certificate) certCollection.iterator()
                        .next();
                    PublicKey pubKey = cert.getPublicKey();

                    // Checks the content digest and the signature with the certificate's public
                    // key through the given provider.
                    if (true == signer.verify(pubKey, provider))
                        ++nVerified;
                }
            }

            if (nVerified != nSigners)
            {
                throw new SignatureVerifyException(
                        "GfsPkcs7SignedFile::verify(GfsCertRestrictions, Vector)",
                        "Fail verified "
                                + path + " and " + getContentPath());
            }

            GfsUtil.logDebug(
                    "GfsPkcs7SignedFile::verify(GfsCertRestrictions, Vector)", "Finish verifying Guard/Signature pair.");
        }
        catch (Exception ex)
        {
            // Every failure in this stage, whatever its type, is logged and replaced by a
            // SignatureVerifyException that names both files.
            GfsUtil.logDebug(
                    "GfsPkcs7SignedFile::verify(GfsCertRestrictions, Vector)",
                    "Exception when verifying " + ex.getMessage());
            throw new SignatureVerifyException(
                    "GfsPkcs7SignedFile::verify(GfsCertRestrictions, Vector)",
                    "Exception when verifying "
                            + path + " and " + getContentPath());
        }

        /*
         * This routine will throw an exception if there's a problem (such as a
         * non-parseable certificate) on *any* of the signers.
         */

        try
        {
            // Chain checks run only after all signatures have verified. Any exception from them
            // becomes a CertChainException.
            verifySigners(certs, signers.getSigners(), p7CertColl, _validatedRestrictions);
        }
        catch (Exception ex)
        {
            GfsUtil.logDebug(
                    "GfsPkcs7SignedFile::verify(GfsCertRestrictions, Vector)", "Exception verifying path" + ex.getMessage());

            throw new CertChainException(
                    "GfsPkcs7SignedFile::verify(GfsCertRestrictions, Vector)",
                    "Invilid certificate found in for "
                            + path + " and " + getContentPath());
        }

        try
        {
            // The name is taken from the serial number of the first certificate in certs. An empty
            // vector or any other failure leaves signerName as it was.
            signerName =
              ((GuardCertificate) certs.elementAt( 0 )).getSerialNumber().getValue();
        }
        catch (Exception ex)
        {
            // the signer name is optional; leave it as it is
        }
    }

    /**
     * Reads the whole file into an array sized from File.length. Any exception is printed and null
     * is returned.
     */
    private byte[] readFile(String _filePath)
    {
        byte[] data = null;

        try
        {
            File f = new File(_filePath);

            FileInputStream fis = new FileInputStream(f);
            data = new byte[(int)f.length()];

            fis.read(data);
            fis.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Runs the chain check for each signer in turn. The first signer that fails stops the loop
     * with its exception.
     */
    protected void verifySigners(
        Vector certs, Collection signers, CertStore p7CertColl,
        TrustedCaStore _validatedRestrictions)
        throws CertChainException, GfsCertificateException
    {
        Iterator it = signers.iterator();

        while (it.hasNext())
        {
            SignerInformation signer = (SignerInformation) it.next();

            verifySignerCerts(certs, signer, p7CertColl, _validatedRestrictions);
        }
    }

    /**
     * Resolves the signer's date and certificate, then tries each trusted certificate in certs as
     * the sole trust anchor until one yields a fully checked path.
     */
    protected void verifySignerCerts(
        Vector certs,
        SignerInformation signer,
        CertStore p7CertColl,
        TrustedCaStore _validatedRestrictions)
        throws CertChainException, GfsCertificateException
    {
        Date signingDate = null;

        try
        {
            Time signingTime = getSigningTime(signer);
            // With no signing-time attribute the check uses the current moment, so the outcome
            // then depends on when verification runs.
            signingDate = (signingTime != null) ? signingTime.getDate() : new Date();
        }
        catch (Exception exSigningDate)
        {
            throw new GfsCertificateException(
                "GfsPkcs7SignedFile::verifySignerCerts()",
                    "Error getting signing time", GfsUtil.stackTraceToString(exSigningDate));
        }

        Collection certCollection;
        try
        {
              certCollection = p7CertColl.getCertificates(
                       new JcaX509CertSelectorConverter().getCertSelector(signer.getSID()));
        }
        catch ( Exception exSigningCert )
        {
            throw new GfsCertificateException(
                        "GfsPkcs7SignedFile::verifySignerCerts()",
                            "Error in retrieving signing cert", GfsUtil.stackTraceToString(exSigningCert));
        }

        // The signer certificate must be present among the message's own certificates; the trusted
        // certificates are not searched for it.
        if (certCollection.size() < 1)
        {
            throw new GfsCertificateException(
                "GfsPkcs7SignedFile::verifySignerCerts()",
                "could not find signer certificate in the database");
        }

        boolean verifiedCa = false;

        // Now we check if we have a ca cert that can verify this cert.
        // The first one with valid verification stops.
        Iterator caCertIterator = certs.iterator();
        // Every exception from a candidate anchor is swallowed, so only the final
        // CertChainException reports failure. An empty certs vector leads straight to it.
        while ( caCertIterator.hasNext() )
        {
          try
          {
            GuardCertificate t = (GuardCertificate)caCertIterator.next();
            verifyCertPath(t, signer, p7CertColl, signingDate, _validatedRestrictions);
            verifiedCa = true;
            break;
          }
          catch ( Exception ex )
          // verification by this CA cert may fail for many reasons; try the next one
          {}
        } // while

        if ( verifiedCa != true )
          throw new CertChainException(
            "GfsPkcs7SignedFile::verifySignerCerts()",
            "Cannot verify signer's certificate with all trusted CAs.");


    }

    /**
     * Builds a PKIX path from the signer certificate up to trustAnchor, then rechecks every
     * certificate on it. The checks are expiry at signingDate, the signature by its issuer, and
     * the trust-store restrictions.
     */
    protected void verifyCertPath(
        GuardCertificate trustAnchor,
        SignerInformation signer,
        CertStore p7CertColl,
        Date signingDate,
        TrustedCaStore _validatedRestrictions)
        throws CertChainException, ValidityException, SignatureVerifyException, GfsValidationException, GfsCertificateException
    {
        X509CertSelector targetConstraints = new JcaX509CertSelectorConverter().getCertSelector(signer.getSID());
        PKIXCertPathBuilderResult pathResult =
            buildPath(trustAnchor.getCertificate(), targetConstraints, p7CertColl, signingDate);

        if ( null == pathResult )
                throw new ValidityException("GfsPkcs7SignedFile::verifyCertPath()",
                    "Cannot build certicate path");

        // A PKIX certificate path lists certificates from the target toward the anchor and does
        // not include the anchor itself.
        Vector certs = new Vector<>(pathResult.getCertPath().getCertificates());

        int pathLen = certs.size();

        // note we only check path and signature; revocation status unchecked
        for (int i = 0; i < pathLen; ++i)
        {
            GuardCertificate cert = new GuardCertificate((X509Certificate) certs
                    .elementAt(i), provider);
            GuardCertificate issuer = null;

            // The last certificate on the path is the one issued by the anchor, so its issuer is
            // trustAnchor rather than a path element. For example, the path [signer, intermediate]
            // checks signer against intermediate, then intermediate against trustAnchor.
            boolean isSelfSigned = (i == pathLen - 1);

            if (!isSelfSigned)
            {
                issuer = new GuardCertificate((X509Certificate) certs
                        .elementAt(i + 1), provider);
            }
            else
            {
                issuer = trustAnchor;
            }

            // expiry is checked against the signing date
            if (cert.isExpired(signingDate))
            {
                throw new CertChainException(
                        "GfsPkcs7SignedFile::verifyCertPath()",
                        path
                                + ": certificate expired: "
                                + cert.getIssuerString());
            }

            PublicKey certIssuerKey = issuer.getPublicKey();
            PublicKey certKey = cert.getPublicKey();

            // verify the certificate's signature with its issuer's key
            cert.verifySignature(certIssuerKey, issuer, signingDate);

            CertFields restrictionsOfTheEntryBeingLookedUp = new CertFields();
            // selectEntry fills in the restrictions when the store has an entry for this
            // certificate. With an empty store, a missing entry is allowed and the certificate is
            // matched against a default CertFields instead.
            if (!_validatedRestrictions.selectEntry(cert, restrictionsOfTheEntryBeingLookedUp))
            {
                // if the trust store is not empty, but the entry lookup fails,
                // then we fail
                if (_validatedRestrictions.size() != 0)
                {
                    throw new CertChainException(
                        "GfsPkcs7SignedFile::verifyCertPath()",
                        path + ":missing restrictions on certificate" + cert.getIssuerString());
                }
            }


            // the certificate must satisfy the restrictions found for it
            if (!cert.getCertFields().matches(restrictionsOfTheEntryBeingLookedUp, certIssuerKey, certKey))
            {
                throw new CertChainException(
                        "GfsPkcs7SignedFile::verifyCertPath()",
                        path
                                + ": certificate restrictions do not verify for: "
                                + cert.getIssuerString());
            }
        }
    }

    /**
     * Asks the provider's PKIX builder for a path to the selected certificate, using only
     * trustedRoot as anchor and the message's certificates as intermediates. Revocation checking
     * is off, and validity is evaluated at signingTime instead of now. Any builder failure, such
     * as no path being found, is logged and rethrown as ValidityException.
     */
    private PKIXCertPathBuilderResult buildPath(
        X509Certificate trustedRoot,
        X509CertSelector targetConstraints,
        CertStore p7CertColl,
        Date signingTime )
            throws ValidityException
    {
        try
        {
            CertPathBuilder builder =
                CertPathBuilder.getInstance("PKIX", provider);

            HashSet<TrustAnchor> trustRootSet = new HashSet<TrustAnchor>();

            // The null second argument means the anchor carries no name constraints.
            trustRootSet.add(new TrustAnchor(
                                  trustedRoot, null));

            PKIXBuilderParameters params =
                new PKIXBuilderParameters(trustRootSet, targetConstraints);


            // Give the builder the pkcs7 CertCollection...
            params.addCertStore(p7CertColl);

            params.setRevocationEnabled(false);

            // build the path as of the signing time
            params.setDate( signingTime );

            PKIXCertPathBuilderResult certPathBuilderResult =
                (PKIXCertPathBuilderResult)(builder.build(params));

            return certPathBuilderResult;

        }
        catch (Exception e)
        {
            GfsUtil.logDebug("GfsPkcs7SignedFile::buildPath(...)", "Exception when building path " + e.getMessage());

            throw new ValidityException(
                    "GfsPkcs7SignedFile::buildPath(...)",
                    "Failed building cetificate path.");
        }
    }

    public String getSignerName() {
        return signerName;
    }
}
