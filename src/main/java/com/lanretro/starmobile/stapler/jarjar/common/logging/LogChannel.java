/*
 * The contract every SDK channel implements: five level methods and an exception method, plus
 * getter and setter pairs for the debug flag that gates low-priority lines and for the tag they
 * are written under.
 */
package com.lanretro.starmobile.stapler.jarjar.common.logging;

/**
 * A named log channel of the SDK. Debug and verbose lines are written only while debug is
 * enabled.
 */
public interface LogChannel {
    void verbose(String message);

    void debug(String message);

    void info(String message);

    void warn(String message);

    void error(String message);

    void logException(String message, Throwable thrown);

    boolean isDebugEnabled();

    void setDebugEnabled(boolean enabled);

    String getTag();

    void setTag(String tag);
}
