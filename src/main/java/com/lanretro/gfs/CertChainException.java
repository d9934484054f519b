package com.lanretro.gfs;

/**
 * <code>CertChainException</code> is thrown to indicate that public key cryptography certificates 
 * cannot form a trust chain to a certificate that matches  one of a set of trusted certificates.
 */
public class CertChainException extends GfsException {

    /**
     * Package-private, so only this package creates it, with the failing location and reason.
     */
    CertChainException(String strLocation, String failReason) {
        super(strLocation, failReason);
    }
}
