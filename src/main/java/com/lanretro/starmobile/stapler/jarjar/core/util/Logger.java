/*
 * The engine loader's singleton channel: it keeps its own debug flag and tag, defaulting to
 * "engineloader", while AbstractLogChannel sends its lines to the shared sink under that tag.
 */
package com.lanretro.starmobile.stapler.jarjar.core.util;

import com.lanretro.starmobile.stapler.jarjar.common.logging.AbstractLogChannel;

/**
 * Log channel of the engine loader.
 */
public final class Logger extends AbstractLogChannel {
    private static final Logger INSTANCE = new Logger();
    /**
     * Starts false, so verbose and debug lines are dropped until setDebugEnabled(true); volatile
     * so the change is seen across threads.
     */
    private volatile boolean debugEnabled;
    private volatile String tag = "engineloader";

    private Logger() {
    }

    public static Logger getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    @Override
    public void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public void setTag(String tag) {
        this.tag = tag;
    }
}
