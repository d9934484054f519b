package com.lanretro.gfs;

/**
 * <code>ExpiredListingException</code> is a subclass of <code>GfsException</code> that indicates the
 * file's SHA-1 hash matches an expired listing.
 */
public class ExpiredListingException extends GfsException {

    /**
     * The single argument is the full message, including the guard file path.
     */
    ExpiredListingException(String failReason) {
        super(failReason);
    }
}
