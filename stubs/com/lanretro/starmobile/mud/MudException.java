/* Stand-in for the outside engine API (interfaces of the loaded MUD detector): members as the proxies and stapler call them. */
package com.lanretro.starmobile.mud;

/** Checked detector failure with an error code (102 built-in tree unreadable, 103 no tree data). */
public class MudException extends Exception {
    private final int errorCode;

    public MudException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public MudException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
