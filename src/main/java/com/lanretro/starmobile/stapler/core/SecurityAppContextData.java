/*
 * App context for security data: a PropertyMap whose shared TYPES table admits three Integer
 * properties, ids 1 to 3. SecurityData nests it under id 6.
 */
package com.lanretro.starmobile.stapler.core;

import android.util.SparseArray;

import com.lanretro.starmobile.stapler.SecurityAppContext;

public final class SecurityAppContextData extends PropertyMap implements SecurityAppContext {
    private static SparseArray TYPES = new SparseArray();

    static {
        TYPES.put(1, Integer.class);
        TYPES.put(2, Integer.class);
        TYPES.put(3, Integer.class);
    }

    public SecurityAppContextData() {
        super(TYPES);
    }
}
