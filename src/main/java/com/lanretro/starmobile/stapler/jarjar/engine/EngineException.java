/*
 * Checked exception for engine loading failures that carries an ErrorCode next to the message and
 * cause; every constructor takes the code as its last argument.
 */
package com.lanretro.starmobile.stapler.jarjar.engine;

public final class EngineException extends Exception {
    private final ErrorCode errorCode;

    public EngineException(String message, ErrorCode errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public EngineException(String message, Throwable cause, ErrorCode errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public EngineException(Throwable cause, ErrorCode errorCode) {
        super(cause);
        this.errorCode = errorCode;
    }

}
