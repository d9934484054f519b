/* Stand-in for the outside engine API (interfaces of the loaded MSE engine): members as the proxies and stapler call them. */
package com.lanretro.starmobile.engine;

/** Checked engine failure with an error code (2 I/O, 3 engine, 4 definitions unreadable, ...). */
public class MobileSecurityEngineException extends Exception {
    private final int errorCode;

    public MobileSecurityEngineException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public MobileSecurityEngineException(Throwable cause, int errorCode) {
        super(cause);
        this.errorCode = errorCode;
    }

    public MobileSecurityEngineException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
