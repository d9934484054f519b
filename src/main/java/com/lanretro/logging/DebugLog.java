/*
 * Adds errorWithThrowable, which passes its arguments unchanged to the inherited errorWithCause.
 */
package com.lanretro.logging;

/**
 * Debug logging: the static methods of com.lanretro.util.Logger.
 */
public class DebugLog extends com.lanretro.util.Logger {
    public static void errorWithThrowable(String tag, String msg, Throwable throwable) {
        errorWithCause(tag, msg, throwable);
    }
}
