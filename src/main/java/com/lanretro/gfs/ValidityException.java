package com.lanretro.gfs;

/**
 * <code>ValidityException</code> is a subclass of <code>GfsException</code> that indicates 
 * validation failure in a cryptography certificate's dates validity.
 */
public class ValidityException extends GfsException {

    /**
     * Package-private; carries where a date check failed and why.
     */
    ValidityException(String strLocation, String failReason) {
        super(strLocation, failReason);
    }
}
