/*
 * Performance attribute as a PropertyMap that admits one Integer property, id 1, through a static
 * type table shared by all instances.
 */
package com.lanretro.starmobile.stapler.core;

import android.util.SparseArray;

import com.lanretro.starmobile.stapler.ReputationPerformanceAttribute;

public final class PerformanceAttributeData extends PropertyMap implements ReputationPerformanceAttribute {
    private static SparseArray TYPES = new SparseArray();

    static {
        TYPES.put(1, Integer.class);
    }

    public PerformanceAttributeData() {
        super(TYPES);
    }
}
