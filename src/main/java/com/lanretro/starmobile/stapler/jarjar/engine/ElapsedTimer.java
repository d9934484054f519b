/*
 * Measures milliseconds of uptime since construction, returning 0 instead of a negative or zero
 * difference when the clock has not advanced.
 */
package com.lanretro.starmobile.stapler.jarjar.engine;

import android.os.SystemClock;

final class ElapsedTimer {
    private long startMillis = SystemClock.uptimeMillis();

    public ElapsedTimer() {
    }

    public final long elapsedMillis() {
        long aCurrent = SystemClock.uptimeMillis();
        return aCurrent > this.startMillis?aCurrent - this.startMillis:0L;
    }
}
