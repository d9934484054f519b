/*
 * A singleton sink that turns each channel's write into one android.util.Log.println call,
 * appending the stack trace when a Throwable is given and falling back to its own tag when the
 * channel's tag is null.
 */
package com.lanretro.starmobile.stapler.jarjar.common.logging;

import android.util.Log;

/**
 * The process-wide log sink shared by the SDK's channels. Its tag is used for lines whose channel
 * has none; its debug flag follows the last channel that set one.
 */
public final class Logger {
    private static final Logger INSTANCE = new Logger();

    /**
     * Used only when write receives a null channel tag; volatile so a setTag on one thread is seen
     * by writers on others.
     */
    private volatile String tag = "sdk";
    private volatile boolean debugEnabled;

    private Logger() {
    }

    public static Logger getInstance() {
        return INSTANCE;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setDebugEnabled(boolean enabled) {
        this.debugEnabled = enabled;
    }


    /**
     * Package-private, so only classes in this package, such as AbstractLogChannel, can reach it;
     * message "boom" with an exception becomes "boom", a newline, then the trace.
     */
    void write(int priority, String channelTag, String message, Throwable thrown) {
        String text = thrown == null ? message : message + '\n' + Log.getStackTraceString(thrown);
        Log.println(priority, channelTag != null ? channelTag : tag, text);
    }
}
