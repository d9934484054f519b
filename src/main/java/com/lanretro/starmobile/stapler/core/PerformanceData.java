/*
 * Performance part of a reputation as a PropertyMap. Its shared TYPES table admits ids 1 to 7, all
 * Integers except id 5, which holds a List.
 */
package com.lanretro.starmobile.stapler.core;

import android.util.SparseArray;

import com.lanretro.starmobile.stapler.ReputationPerformance;

import java.util.List;

public final class PerformanceData extends PropertyMap implements ReputationPerformance {
    private static SparseArray TYPES = new SparseArray();

    static {
        TYPES.put(1, Integer.class);
        TYPES.put(2, Integer.class);
        TYPES.put(3, Integer.class);
        TYPES.put(4, Integer.class);
        TYPES.put(5, List.class);
        TYPES.put(6, Integer.class);
        TYPES.put(7, Integer.class);
    }

    public PerformanceData() {
        super(TYPES);
    }
}
