package com.lanretro.liveupdate.exception;

/**
 * Thrown when a LiveUpdateClient method that must run on the main thread is called from another.
 */
public class MainThreadViolationException extends RuntimeException {
}
