package com.lanretro.gfs;

/**
 * <code>ChecksumMismatchException</code> is a subclass of <code>GfsException</code> that indicates hash value
 * of a file did not match associated hash listing.
 */
public class ChecksumMismatchException extends GfsException {

    /**
     * The message names the guard file and, when listed, the compared checksums.
     */
    ChecksumMismatchException(String failReason) {
        super(failReason);
    }
}
