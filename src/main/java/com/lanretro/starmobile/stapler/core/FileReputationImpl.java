/*
 * Typed property bag for a reputation that accepts ids 1 to 7 and 10001, where 10001 holds another
 * FileReputation. The int value is a separate field outside the bag, so entrySet never includes it
 * and get cannot reach it.
 */
package com.lanretro.starmobile.stapler.core;

import android.util.SparseArray;

import com.lanretro.starmobile.stapler.FileReputation;
import com.lanretro.starmobile.stapler.ReputationPerformance;
import com.lanretro.starmobile.stapler.ReputationSecurity;

import java.util.List;

public final class FileReputationImpl extends PropertyMap implements FileReputation {
    private static SparseArray TYPES = new SparseArray();
    private int value;

    static {
        TYPES.put(1, Integer.class);
        TYPES.put(2, ReputationSecurity.class);
        TYPES.put(3, List.class);
        TYPES.put(4, List.class);
        TYPES.put(5, Object.class);
        TYPES.put(6, ReputationPerformance.class);
        TYPES.put(7, String.class);
        TYPES.put(10001, FileReputation.class);
    }

    public FileReputationImpl() {
        super(TYPES);
    }

    public final int getValue() {
        return this.value;
    }

    public final void setValue(int value) {
        this.value = value;
    }
}
