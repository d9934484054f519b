/*
 * Checked failure of the stapler API; every constructor fixes one of the codes below, and
 * getErrorCode returns it unchanged, so callers can branch on the code rather than on the message.
 */
package com.lanretro.starmobile.stapler;

/**
 * Codes: 1 busy or general, 2 storage, 3 engine initialization, 4 engine update, 5 bad input.
 */
public class StaplerException extends Exception {
    private final int errorCode;

    public StaplerException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public StaplerException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public StaplerException(Throwable cause, int errorCode) {
        super(cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
