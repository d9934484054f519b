package com.lanretro.gfs;

import java.util.Vector;

/**
 * <code>TrustedCaStore</code> abstracts a set of valid trusted certificates. A certificate is
 * validated by finding the trusted entry in this store that matches it.
 *
 * <p>
 * <code>TrustedCaStore</code> provides methods to add entries into the store, including a method
 * that adds the built-in root, intermediate and signing certificate entries.
 * </p>
 */
public class TrustedCaStore {

    /**
     * Only CertFields are added, and selectEntry casts elements back to CertFields.
     */
    protected Vector entries = new Vector();

    /**
     * Add a X.509 certificate to this object.
     *
     * @param fields the certificate fields to add.
     */
    public void addEntry(CertFields fields) {
        // The entry object itself is stored, not a copy; changing it afterwards changes the store.
        entries.addElement(fields);
    }

    /**
     * <code>addBuiltInRoots</code> adds three trusted entries: the root CA, the code signing
     * intermediate CA issued by the root CA, and the signing certificate issued by the intermediate CA.
     *
     * @param org additional organizational unit of the signing certificate; ignored when empty.
     */

    public void addBuiltInRoots(String org) throws CertLoadException {
        // Root CA entry. The names below are reused for building the following entries.
        CertFields rootFields =  new CertFields();

        // These builders serve all three entries: after each entry is added, its own name moves
        // into rootSubject to become the next entry's issuer name, and the others are cleared.
        // CertFields setters copy, so clearing leaves added entries as they are.
        DistinguishedName rootSubject = new DistinguishedName();
        DistinguishedName rootIssuer = new DistinguishedName();
        SerialNumber rootSerial = new SerialNumber();
        BasicConstraintsExt rootBaseCs = new BasicConstraintsExt();
        KeyUsageSet rootKeyUsage = new KeyUsageSet();
        KeyIdentifierExt rootSki = new KeyIdentifierExt();
        // Explicit with no bytes: the certificate's key identifier must equal the SHA-1 of the
        // matching public key, not fixed bytes. The same object is used for all entries.
        rootSki.setExplicit(true);

        rootIssuer.addOrganization("Symantec Corporation");
        rootIssuer.addCommonName("Symantec Root 2005 CA");
        rootSerial.setValue("78962353894019350897396176007150413635");
        // The root must state a critical CA extension with path length exactly 1, since matches
        // compares lengths for equality.
        rootBaseCs.set(true, true, BasicConstraintsExt.ONE);
        rootKeyUsage.setUsage(2, true);
        rootKeyUsage.setUsage(1, true);

        rootFields.setSubject(rootIssuer);
        // A root is its own issuer, so both name slots get the same name.
        rootFields.setIssuer(rootIssuer);
        rootFields.setSerial(rootSerial);
        rootFields.setBasicConstraints(rootBaseCs);
        rootFields.setKeyUsage(rootKeyUsage);
        rootFields.setSubjectKeyId(rootSki);

        addEntry(rootFields);

        rootSubject.copyFrom(rootIssuer);
        rootIssuer.clear();
        // Serial is set only for the root; later entries keep it unset.
        rootSerial.clear();
        rootBaseCs.reset();
        rootKeyUsage.reset();

        // Code signing intermediate CA entry, issued by the root CA.
        CertFields codeCertFields = new CertFields();
        rootIssuer.addOrganization("Symantec Corporation");
        rootIssuer.addCommonName("Code Signing 2005 CA");
        // The intermediate must state a critical CA extension with path length exactly 0.
        rootBaseCs.set(true, true, 0);
        rootKeyUsage.setUsage(2, true);
        rootKeyUsage.setUsage(1, true);

        codeCertFields.setSubject(rootSubject);
        codeCertFields.setIssuer(rootIssuer);
        codeCertFields.setBasicConstraints(rootBaseCs);
        codeCertFields.setKeyUsage(rootKeyUsage);

        // Explicit here too: the authority key identifier must equal the SHA-1 of the issuer key
        // passed to CertFields.matches.
        codeCertFields.setAuthorityKeyId(rootSki);
        codeCertFields.setSubjectKeyId(rootSki);

        addEntry(codeCertFields);

        rootSubject.copyFrom(rootIssuer);
        rootIssuer.clear();
        rootSerial.clear();
        rootBaseCs.reset();
        rootKeyUsage.reset();

        // Signing certificate entry, issued by the intermediate CA.
        CertFields signerCertFields = new CertFields();

        rootIssuer.addOrganization("Symantec Corporation");
        rootIssuer.addOrganizationalUnit("SymSignature 2005");

        // org must not be null; an empty org adds no extra unit. Attribute order does not matter
        // to covers().
        if (org.length() > 0) {
            rootIssuer.addOrganizationalUnit(org);
        }

        rootIssuer.addCommonName("Symantec Corporation");

        // Non-CA, so ONE is dropped and -1 stored; the certificate must carry a non-critical basic
        // constraints extension with CA false.
        rootBaseCs.set(false, false, BasicConstraintsExt.ONE);
        rootKeyUsage.setUsage(7, true);
        rootKeyUsage.setUsage(5, true);

        signerCertFields.setSubject(rootSubject);
        signerCertFields.setIssuer(rootIssuer);
        signerCertFields.setBasicConstraints(rootBaseCs);
        signerCertFields.setKeyUsage(rootKeyUsage);

        signerCertFields.setAuthorityKeyId(rootSki);
        signerCertFields.setSubjectKeyId(rootSki);

        addEntry(signerCertFields);
    }

    /**
     * This method finds the trusted entry whose name is covered by the subject DN of the argument
     * certificate. When several entries match, the entry whose other name is covered by the issuer DN
     * of the certificate is selected, provided it is the only one.
     *
     * @param gfsCert represents the certificate with which a subset of this object's trusted entries
     *                is compared.
     * @param trust receives the entry that matched the search criteria; reset when none is found.
     * @return true if the method was able to find a single matching entry in this object;
     *                otherwise returns false.
     * @throws GfsValidationException is thrown when no certificate has been set in gfsCert.
     */
    boolean selectEntry(GuardCertificate gfsCert, CertFields trust)
            throws GfsValidationException, GfsCertificateException {

        DistinguishedName subjectDN = gfsCert.getSubjectDN();

        // look for trust entries whose name is covered by the certificate's subject.
        Vector matches = new Vector();
        int size = entries.size();

        for (int i = 0; i < size; i++) {
            CertFields testEntry = (CertFields)entries.elementAt(i);
            // The subject must contain every attribute of the entry's own name, kept in its issuer
            // slot. A subject with extra attributes can cover several entries, e.g. O=a,OU=c,CN=b
            // covers both {O=a,CN=b} and {O=a,OU=c,CN=b}.
            if (subjectDN.covers(testEntry.getIssuer())) {
                matches.addElement(testEntry);
            }
        }

        // No matching entry.
        if (matches.size() == 0) {
            trust.reset();
            return false;
        }

        // Exactly one matching entry has been found.
        if (1 == matches.size()){
           // trust receives a copy; the stored entry is not shared.
           trust.copyFrom((CertFields)matches.elementAt(0));
           return true;
        }

        // When there are more than one matches, the certificate's issuer DN must cover only one of the
        // candidate trust entries.
        DistinguishedName gfsName = gfsCert.getIssuerDN();
        Vector matches2 = new Vector();
        int size2 = matches.size();
        for (int i = 0; i < size2; i++) {
            CertFields testEntry = (CertFields)matches.elementAt(i);
            // The entry's subject slot holds its issuer's name, compared with the certificate's
            // issuer.
            if (gfsName.covers(testEntry.getSubject())) {
                matches2.addElement(testEntry);
            }
        }

        if (1 == matches2.size()) {
            trust.copyFrom((CertFields)matches2.elementAt(0));
            return true;
        }

        // Zero or several entries left after the issuer test: no entry is chosen.
        trust.reset();
        return false;
    }

    /**
     * Removes all certificates from this object.
     */
    void clear() {
        entries.removeAllElements();
    }

    /**
     * This method  returns number of entries in this object.
     * @return number of certificate stored as trusted roots.
     */
    int size() {
        return entries.size();
    }
}
