/*
 * Signer context for security data: a PropertyMap admitting Integers at ids 1 and 2. SecurityData
 * nests it under id 5.
 */
package com.lanretro.starmobile.stapler.core;

import android.util.SparseArray;

import com.lanretro.starmobile.stapler.SecuritySignerContext;

public final class SecuritySignerContextData extends PropertyMap implements SecuritySignerContext {
    private static SparseArray TYPES = new SparseArray();

    static {
        TYPES.put(1, Integer.class);
        TYPES.put(2, Integer.class);
    }

    public SecuritySignerContextData() {
        super(TYPES);
    }
}
