/*
 * Holds the created class loader and a three-entry stats map keyed by Integer. Key 1 is the
 * zero-based attempt index that succeeded, key 2 the number of abandoned hung threads, and key 3
 * the elapsed milliseconds as a Long.
 */
package com.lanretro.starmobile.stapler.jarjar.engine;

import java.util.HashMap;
import java.util.Map;

public final class LoadResult {
    private ClassLoader loader;
    private Map stats;

    public LoadResult(ClassLoader loader, int attempts, int hangs, long duration) {
        this.loader = loader;
        this.stats = new HashMap(3);
        this.stats.put(Integer.valueOf(1), Integer.valueOf(attempts));
        this.stats.put(Integer.valueOf(2), Integer.valueOf(hangs));
        this.stats.put(Integer.valueOf(3), Long.valueOf(duration));
    }

    public final ClassLoader getLoader() {
        return this.loader;
    }

    public final Map getStats() {
        return this.stats;
    }
}
