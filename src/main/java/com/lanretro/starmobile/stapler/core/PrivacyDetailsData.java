/*
 * Privacy details as a PropertyMap whose shared TYPES table admits Integers at ids 1 and 2 and a
 * String at id 3.
 */
package com.lanretro.starmobile.stapler.core;

import android.util.SparseArray;

import com.lanretro.starmobile.stapler.ReputationPrivacyDetails;

public final class PrivacyDetailsData extends PropertyMap implements ReputationPrivacyDetails {
    private static SparseArray TYPES = new SparseArray();

    static {
        TYPES.put(1, Integer.class);
        TYPES.put(2, Integer.class);
        TYPES.put(3, String.class);
    }

    public PrivacyDetailsData() {
        super(TYPES);
    }
}
