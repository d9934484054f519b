package com.lanretro.gfs;

/**
 * <code>FileChecksumVerifier</code> is used to compare the SHA-1 checksum of a file against the
 * values listed in a guard file.
 */
class FileChecksumVerifier extends GuardedFile {

    private String sha1 = null;
    /**
     * Creates an object for the guard file at the given path.
     */
    FileChecksumVerifier(String path) {
        super(path);
    }

    /**
     * Compares the hash values of another file against the value listed in this object's file. When the
     * another file's SHA-1 value does not match the current or expired listing, this method throws
     * an <code>ChecksumMismatchException</code> or <code>ExpiredListingException</code> exception.
     * @param file object from which its checksum is compared against this.
     * @throws ExpiredListingException thrown if the other file's SHA-1 value matches an expired listing.
     * @throws FileAccessException thrown if the other file's checksum cannot be computed.
     * @throws ChecksumMismatchException thrown if the another file's SHA-1 value does not the SHA-1 value
     *                  provided as the current or expired listings.
     */
    void verifyAgainst(GuardedFile file) throws ExpiredListingException,
                                            FileAccessException, ChecksumMismatchException, GfsCertificateException {
        Sha1Digest primaryChecksum = new Sha1Digest();
        // The same object ensureChecksum fills below, so this reference sees the computed digest.
        Sha1Digest backupChecksum = file.getChecksum();
        String  fileName = file.getFileName();
        String listedFileSha1;

        file.ensureChecksum();

        // Entries live in section File-<name> under keys SHA1 and SHA1_EXPIRED, matched by file
        // name only, not directory.
        IniFile iniObj = new IniFile(this.path);

        if (!lookupHash(iniObj, fileName, "SHA1", primaryChecksum)) {
            throw new ChecksumMismatchException(this.path + ":  File was not listed in this guard file");
        }

        // A match with the active listing wins even if an expired listing also matches.
        if (backupChecksum.equalsDigest(primaryChecksum)) {
            return;
        }

        // the Sha1 of the other file did not match the current one listed in the guard file.
        // try looking the the expired one.
        listedFileSha1 = primaryChecksum.toString();

        // listedFileSha1 is saved because primaryChecksum is reused for the expired value. When no
        // expired key is listed, primaryChecksum keeps the active value, so the message shows it
        // twice.
        if (lookupHash(iniObj, fileName, "SHA1_EXPIRED", primaryChecksum)) {
            if (backupChecksum.equalsDigest(primaryChecksum)) {
                throw new ExpiredListingException(this.path + ":  File's Sha1 value "
                        + backupChecksum.toString() + " matches an expired listing.");
            }
        }

        throw new ChecksumMismatchException(this.path + ":  File's Sha1 value "
               + backupChecksum.toString() + " did not match both the active and expired "
                + "Sha1 checksums of " + listedFileSha1 + " and " + primaryChecksum.toString());
    }

    protected boolean lookupHash(IniFile iniObj, String fileName, String hashId, Sha1Digest dstChechsum) {
        boolean result = false;
        // A missing section or key, or hex that setFromHex rejects, gives false; dstChechsum is
        // meaningful only on true. A duplicated section throws IllegalStateException.
        String hashStr = iniObj.getIniString("File-" + fileName, hashId);

        if (null != hashStr) {
            try {
                dstChechsum.setFromHex(hashStr);
                result = true;
            }
            catch (CertLoadException ex) { }
        }

        return result;
    }

    /**
     * Sets this SHA-1 checksum of this object's file.
     * @param hash SHA-1 checksum of file.
     */
    public void setSha1(String hash) {
        this.sha1 = new String(hash);
    }

    /**
     * Gets the SHA-1 checksum of this file verifier.
     */
    public String getSha1() {
        return this.sha1;
    }
}
