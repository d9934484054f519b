/*
 * Builds throwaway RSA certificates with Bouncy Castle and, from them, signed guard listings and
 * zip archives for tests. The constructor makes three key pairs and issues the self-signed root,
 * then the CA, then the signer, each signed with the previous key. writeGuard turns file digests
 * into listing text, writes it as ISO-8859-1 and signs exactly the bytes on disk with the signer
 * key, writing the detached signature beside the listing. builtIn copies the names of the first
 * three built-in trust entries so a chain with fresh keys can carry the same names.
 */
package com.lanretro.gfs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/** Test chain root -> CA -> signer, and guard listings signed with it (detached CMS with signing time). */
public class TestPki {
    /**
     * Public so tests can trust root's encoding; ca and signer are also embedded in every
     * signature.
     */
    public final X509Certificate root, ca, signer;
    /**
     * Only the signer's private key is kept, so an instance can sign listings but issue no further
     * certificates.
     */
    private final PrivateKey signerKey;

    public TestPki(String rootDn, String caDn, String signerDn) throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        KeyPair r = gen.generateKeyPair(), c = gen.generateKeyPair(), s = gen.generateKeyPair();
        // Path length 1 lets the root certify a CA that certifies an end entity, the CA gets 0 so
        // it can certify only end entities, and the signer is not a CA.
        root = cert(rootDn, r, rootDn, r, new BasicConstraints(1), KeyUsage.keyCertSign | KeyUsage.cRLSign, null);
        ca = cert(caDn, c, rootDn, r, new BasicConstraints(0), KeyUsage.keyCertSign | KeyUsage.cRLSign, root);
        signer = cert(signerDn, s, caDn, c, new BasicConstraints(false), KeyUsage.digitalSignature | KeyUsage.keyEncipherment, ca);
        signerKey = s.getPrivate();
    }

    /** The chain with the names of the built-in trust entries (root, code-signing CA, signer). */
    public static TestPki builtIn() throws Exception {
        TrustedCaStore store = new TrustedCaStore();
        store.addBuiltInRoots("");
        String[] dn = new String[3];
        for (int i = 0; i < 3; i++) {
            // Read through getIssuer, the field PackageVerifierTest.entry fills from its first
            // name; fewer than three entries would throw.
            dn[i] = ((CertFields) store.entries.elementAt(i)).getIssuer().getDnString();
        }
        return new TestPki(dn[0], dn[1], dn[2]);
    }

    private static X509Certificate cert(String dn, KeyPair keys, String issuerDn, KeyPair issuer,
            BasicConstraints bc, int usage, X509Certificate issuerCert) throws Exception {
        JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
        long now = System.currentTimeMillis();
        // The serial is the current time in ms, and validity runs from one day back (86400000 ms)
        // to 365 days ahead.
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuerDn),
                BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 86400000L * 365),
                new X500Name(dn), keys.getPublic());
        // Basic constraints are critical only for CA certificates; BasicConstraints built from a
        // path length reports isCA true.
        b.addExtension(Extension.basicConstraints, bc.isCA(), bc);
        b.addExtension(Extension.keyUsage, false, new KeyUsage(usage));
        b.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(keys.getPublic()));
        // The root has no issuer certificate, so it gets no authority key identifier.
        if (issuerCert != null) {
            b.addExtension(Extension.authorityKeyIdentifier, false, ext.createAuthorityKeyIdentifier(issuerCert));
        }
        // Signed with the issuer's private key, which for the root is its own.
        return new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuer.getPrivate())));
    }

    public static String sha1(File f) throws Exception {
        // Reads the whole file into memory and hex-encodes its SHA-1 digest with GfsUtil.toHex.
        return GfsUtil.toHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(f.toPath())));
    }

    /** Writes a listing with a "[File-name] SHA1=" entry per file, and its signature beside it. */
    public void writeGuard(File grd, File... files) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (File f : files) {
            // Uses the bare file name: good.bin gives "[File-good.bin]", then "SHA1=" and its
            // digest, each on its own line.
            sb.append("[File-").append(f.getName()).append("]\nSHA1=").append(sha1(f)).append('\n');
        }
        writeGuard(grd, sb.toString());
    }

    /** Writes the listing text to grd and its detached CMS signature to the .sig beside it. */
    public void writeGuard(File grd, String listing) throws Exception {
        // One byte per character; characters outside ISO-8859-1 become '?'.
        Files.write(grd.toPath(), listing.getBytes("ISO-8859-1"));
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder()
                .setProvider(new BouncyCastleProvider()).build())
                .build(new JcaContentSignerBuilder("SHA1withRSA").build(signerKey), signer));
        gen.addCertificates(new JcaCertStore(Arrays.asList(signer, ca)));
        // false leaves the content out of the signature, and the bytes are read back from disk so
        // the signature covers exactly what was written.
        byte[] sig = gen.generate(new CMSProcessableByteArray(Files.readAllBytes(grd.toPath())), false).getEncoded();
        // The listing's name must contain ".grd", or the signature would get the same name and
        // overwrite it.
        try (FileOutputStream out = new FileOutputStream(new File(grd.getParent(), grd.getName().replace(".grd", ".sig")))) {
            out.write(sig);
        }
    }

    /** Packs the files, each under its own name, into a zip as LiveUpdate serves them; a folder gives its own entry, then its files. */
    public static void zip(File zip, File... files) throws IOException {
        // Only one level deep: a subfolder inside a folder makes readAllBytes throw IOException.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File f : files) {
                if (f.isDirectory()) {
                    // A name ending in '/' marks a directory entry.
                    out.putNextEntry(new ZipEntry(f.getName() + "/"));
                    for (File child : f.listFiles()) {
                        out.putNextEntry(new ZipEntry(f.getName() + "/" + child.getName()));
                        out.write(Files.readAllBytes(child.toPath()));
                    }
                    continue;
                }
                // Bare names drop the path, so two files with the same name make ZipOutputStream
                // throw ZipException for a duplicate entry.
                out.putNextEntry(new ZipEntry(f.getName()));
                out.write(Files.readAllBytes(f.toPath()));
            }
        }
    }
}
