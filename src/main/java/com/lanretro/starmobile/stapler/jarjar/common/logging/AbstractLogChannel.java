/*
 * Gives every channel the level methods of LogChannel by sending all of them through one private
 * write, which filters by priority and passes the channel's own tag to the shared Logger sink.
 * Subclasses only supply isDebugEnabled, getTag and the two setters, and the Throwable overloads
 * carry a stack trace along.
 */
package com.lanretro.starmobile.stapler.jarjar.common.logging;

import android.util.Log;

/**
 * Writes through the shared Logger under the channel's tag. The SDK's channels (stapler, the
 * engine proxies) extend it and supply the tag and debug flag.
 */
public abstract class AbstractLogChannel implements LogChannel {

    private void write(int priority, String message, Throwable thrown) {
        // With the Android priorities VERBOSE 2 and DEBUG 3, only those two are dropped while
        // isDebugEnabled() is false, and INFO and above always pass; for example debug("x") with
        // debug off writes nothing, while warn("x") writes at WARN.
        if (priority > Log.DEBUG || isDebugEnabled()) {
            Logger.getInstance().write(priority, getTag(), message, thrown);
        }
    }

    @Override
    public void verbose(String message) {
        write(Log.VERBOSE, message, null);
    }

    @Override
    public void debug(String message) {
        write(Log.DEBUG, message, null);
    }

    @Override
    public void info(String message) {
        write(Log.INFO, message, null);
    }

    @Override
    public void warn(String message) {
        write(Log.WARN, message, null);
    }

    public void warn(String message, Throwable thrown) {
        write(Log.WARN, message, thrown);
    }

    @Override
    public void error(String message) {
        write(Log.ERROR, message, null);
    }

    public void error(String message, Throwable thrown) {
        write(Log.ERROR, message, thrown);
    }

    /**
     * Writes at ASSERT, the highest Android priority, so it is never filtered by the debug flag.
     */
    public void fatal(String message, Throwable thrown) {
        write(Log.ASSERT, message, thrown);
    }

    /**
     * Behaves exactly like error(message, thrown): ERROR level with the stack trace appended.
     */
    @Override
    public void logException(String message, Throwable thrown) {
        write(Log.ERROR, message, thrown);
    }
}
