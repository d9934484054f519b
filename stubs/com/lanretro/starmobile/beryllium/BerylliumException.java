/* Stand-in for the outside engine API (interfaces of the loaded reputation engine): members as the proxies and stapler call them. */
package com.lanretro.starmobile.beryllium;

/** Checked engine failure with an error code (1 bad input, 2 I/O, 3 engine). */
public class BerylliumException extends Exception {
    private final int errorCode;

    public BerylliumException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public BerylliumException(Throwable cause, int errorCode) {
        super(cause);
        this.errorCode = errorCode;
    }

    public BerylliumException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
