/*
 * Pairs the object returned by the engine's factory method with the stats map from the LoadResult
 * of the class loader that produced it.
 */
package com.lanretro.starmobile.stapler.jarjar.engine;

import java.util.Map;

public final class EngineHandle {

    private Object engine;
    private Map stats;

    public EngineHandle(Object engine, Map stats) {
        this.engine = engine;
        this.stats = stats;
    }

    public final Object getEngine() {
        return this.engine;
    }

    public final Map getStats() {
        return this.stats;
    }
}
