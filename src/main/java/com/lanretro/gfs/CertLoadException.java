package com.lanretro.gfs;

/**
 * <code>CertLoadException</code> is a subclass of <code>GfsException</code> that indicates
 * invalid or unparseable cryptographic certificate.
 */
public class CertLoadException extends GfsException {

    /**
     * Exception thrown when a public key cryptography certificate cannot be loaded.
     *
     * @param location identifies that part of library code that threw the exception.
     */
    CertLoadException(String location) {
        // Location-only form, for failures with no further detail to report.
        super(location);
    }

    /**
     * Exception thrown when a public key cryptography certificate cannot be loaded.
     *
     * @param location identifies the part of library code that threw the exception.
     * @param reason explains the condition causing the exception to be thrown.
     */
    CertLoadException(String location, String reason) {
        // Location and reason only, for failures without an underlying exception.
        super(location, reason);
    }

    /**
     * Exception thrown when a public key cryptography certificate cannot be loaded.
     *
     * @param location identifies that part of library code that threw the exception.
     * @param reason explains why the cryptography certificate could not be loaded.
     * @param trace contains a trace of library function's stack at the time the exception was thrown.
     */
    CertLoadException(String location, String reason, String trace) {
        // loadFromMemory calls this with an empty reason and the parser's stack trace, so the
        // cause is found in the trace.
        super(location, reason, trace);
    }
}
