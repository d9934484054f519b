/*
 * Exercises PackageVerifier end to end with freshly generated keys: a restriction store describes
 * the CA and signer by name, a signed listing covers one file, and the test checks acceptance, a
 * changed file, an expired entry and a listing from a different chain with identical names. Files
 * come from the TemporaryFolder rule and are removed after the test. Runs under Robolectric.
 */
package com.lanretro.gfs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PackageVerifierTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static DistinguishedName name(String ou, String cn) {
        DistinguishedName dn = new DistinguishedName();
        dn.addOrganization("Test Org");
        if (ou != null) dn.addOrganizationalUnit(ou);
        dn.addCommonName(cn);
        return dn;
    }

    /**
     * The first name goes to setIssuer and the second to setSubject, the same fields
     * TestPki.builtIn reads back; usage holds key-usage bit indices set to true.
     */
    private static CertFields entry(DistinguishedName own, DistinguishedName issuer, boolean ca, int... usage) throws Exception {
        CertFields f = new CertFields();
        f.setIssuer(own);
        f.setSubject(issuer);
        BasicConstraintsExt bc = new BasicConstraintsExt();
        bc.set(ca, ca, 0);
        f.setBasicConstraints(bc);
        KeyUsageSet ku = new KeyUsageSet();
        for (int u : usage) ku.setUsage(u, true);
        f.setKeyUsage(ku);
        return f;
    }

    private File file(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    @Test
    public void signedListingVerifiesFilesAndRejectsOthers() throws Exception {
        // The restriction entries below use the same distinguished names as this CA and signer, so
        // the restrictions match the generated chain by name.
        TestPki pki = new TestPki("O=Test Org,CN=Test Root", "O=Test Org,CN=Test CA", "O=Test Org,OU=Signing,CN=Test Signer");
        TrustedCaStore restrictions = new TrustedCaStore();
        restrictions.addEntry(entry(name(null, "Test CA"), name(null, "Test Root"), true, 1, 2));
        restrictions.addEntry(entry(name("Signing", "Test Signer"), name(null, "Test CA"), false, 5, 7));

        File good = file("good.bin", "payload");
        File old = file("old.bin", "old payload");
        File grd = tmp.newFile("list.grd");
        pki.writeGuard(grd, good);
        File expired = tmp.newFile("expired.grd");
        // In the old.bin section SHA1 holds the good file's digest and SHA1_EXPIRED holds
        // old.bin's own digest, so old.bin's real contents match only the expired hash.
        pki.writeGuard(expired, "[File-old.bin]\nSHA1=" + TestPki.sha1(good) + "\nSHA1_EXPIRED=" + TestPki.sha1(old) + "\n");

        PackageVerifier verifier = new PackageVerifier();
        verifier.setRestrictions(restrictions);
        // Only the root is trusted directly; the CA and signer come inside each signature.
        verifier.addCertificate(pki.root.getEncoded());
        // The signature path is derived the same way writeGuard names the file it writes.
        verifier.addPackage(grd.getPath(), grd.getPath().replace(".grd", ".sig"));
        assertNotNull(verifier.getPackageData(good.getPath()));

        // Changed after addPackage, so the test expects the hash to be checked on lookup.
        Files.write(good.toPath(), "altered".getBytes("UTF-8"));
        try {
            verifier.getPackageData(good.getPath());
            fail("altered file accepted");
        } catch (ChecksumMismatchException expected) { }

        // Signed by the same trusted chain, so only the expired-hash rule can reject old.bin.
        verifier.addPackage(expired.getPath(), expired.getPath().replace(".grd", ".sig"));
        try {
            verifier.getPackageData(old.getPath());
            fail("expired entry accepted");
        } catch (ExpiredListingException expected) { }

        // Same names but new keys, so only the keys and signatures tell this chain from the
        // trusted one; writeGuard overwrites list.grd and its signature.
        TestPki other = new TestPki("O=Test Org,CN=Test Root", "O=Test Org,CN=Test CA", "O=Test Org,OU=Signing,CN=Test Signer");
        other.writeGuard(grd, good);
        try {
            // Rejection is expected when the listing is added, before any file lookup.
            verifier.addPackage(grd.getPath(), grd.getPath().replace(".grd", ".sig"));
            fail("listing of an unknown CA accepted");
        } catch (CertChainException expected) { }
    }
}
