/*
 * Wraps a gfs PackageVerifier in a fixed call order. initialize builds it with the current
 * TRUSTED_ROOTS, loadGuardFiles registers every listing in the download folder, and verifyFile
 * then checks single files against them. A failure in initialize or loadGuardFiles stays in status
 * and makes later calls return 1, while verifyFile reports per file only.
 */
package com.lanretro.liveupdate.security;

import com.lanretro.gfs.PackageVerifier;
import com.lanretro.util.Logger;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Verifies LiveUpdate downloads through gfs: the guard files (<name>.grd listings with their
 * detached <name>.sig signatures) must be signed by a chain to one of TRUSTED_ROOTS that meets
 * gfs's built-in trust restrictions, and each verified file must match its listing.
 * Status 0 means good, 1 a failure. With security off every check gives 0.
 */
public class SecurityChecker {

    /**
     * DER-encoded root certificates that LiveUpdate trusts. The SDK ships none: the host adds its
     * update server's root here before a LiveUpdate run. Empty, no signed download is accepted.
     */
    public static final List<byte[]> TRUSTED_ROOTS = new CopyOnWriteArrayList<byte[]>();

    private PackageVerifier verifier;
    private int status = 0;

    public void initialize(boolean enableSecurity) {
        // Resetting lets one checker be reused; roots are read only here, so roots added later
        // need another initialize.
        verifier = null;
        status = 0;
        if (!enableSecurity) {
            return;
        }
        try {
            verifier = new PackageVerifier();
            for (byte[] root : TRUSTED_ROOTS) {
                verifier.addCertificate(root);
            }
        } catch (Exception e) {
            Logger.error("SecurityChecker", "Cannot set up verification: " + e);
            status = 1;
        }
    }

    public int getStatus() {
        return status;
    }

    public int loadGuardFiles(File dir) {
        // With security off verifier is null, so 0 comes back; after a failure the stored 1 is
        // returned.
        if (verifier == null || status != 0) {
            return status;
        }
        // listFiles gives null when dir is no readable folder; then nothing is loaded and status
        // stays 0.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File grd : files) {
                String name = grd.getPath();
                if (!name.endsWith(".grd")) {
                    continue;
                }
                try {
                    // The signature sits beside its listing: "pkg/a.grd" is paired with
                    // "pkg/a.sig". The first bad pair ends the scan and fixes status at 1.
                    verifier.addPackage(name, name.substring(0, name.length() - 4) + ".sig");
                } catch (Exception e) {
                    Logger.error("SecurityChecker", "Untrusted guard file " + name + ": " + e);
                    return status = 1;
                }
            }
        }
        return status;
    }

    public int verifyFile(File file) {
        if (verifier == null || status != 0) {
            return status;
        }
        try {
            // Only whether getPackageData throws matters; its return value is discarded, and a
            // failure here leaves status untouched.
            verifier.getPackageData(file.getPath());
            return 0;
        } catch (Exception e) {
            Logger.error("SecurityChecker", "Unverified file " + file + ": " + e);
            return 1;
        }
    }

    /** Drops the loaded guard files; the trusted roots stay. */
    public void reset() {
        // Before initialize, or with security off, there is nothing to clear.
        if (verifier != null) {
            verifier.clearEntries();
        }
    }
}
