package com.lanretro.gfs;

/**
 * <code>GuardedFile</code> and set of methods for accessing files validated by the GFS library.
 */
class GuardedFile {

    /**
     * path must be set before any method reading the file or its name.
     */
    protected String path;
    protected Sha1Digest checksum = new Sha1Digest();

    /**
     * Creates an empty object, which must be initialized by setting its file and setup checksum.
     */
    GuardedFile() {
    }
    /**
     * Creates an object for the file at the given path.
     * @param pathname absolute or relative path of this object's file.
     */
    GuardedFile(String pathname) {
        path = pathname;
    }

    /**
     * Returns the name of this object's file without its directory part.
     * @return the file's name.
     */
    String getFileName() {
        int index;

        // A backslash takes precedence and '/' is searched only when none exists, so "a/b\c/d"
        // yields "c/d".
        index = this.path.lastIndexOf('\\');
        if (-1 == index)
            index = this.path.lastIndexOf('/');

        String fileName = null;
        if (-1 == index)
            fileName = this.path;
        else
            fileName = this.path.substring(index + 1);

        return fileName;
    }

    /**
     * Computes the SHA-1 checksum of this object's file unless it is already available.
     */
    void ensureChecksum() throws FileAccessException, GfsCertificateException {
        // Computed once; later calls reuse the stored digest while it stays valid.
        if (false == this.checksum.isValid()) {
            this.checksum.calcFile(this.path);
        }
    }

    /**
     * Returns this object's file's SHA-1 checksum.
     * @return the checksum of the file being guarded.
     */
    Sha1Digest getChecksum() {
        return this.checksum;
    }
}
