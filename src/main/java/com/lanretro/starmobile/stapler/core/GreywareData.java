/*
 * Greyware finding as a PropertyMap: its shared TYPES table admits ids 1 to 5, with Strings at 1
 * and 3 and a List at 5.
 */
package com.lanretro.starmobile.stapler.core;

import android.util.SparseArray;

import com.lanretro.starmobile.stapler.ReputationGreyware;

import java.util.List;

public final class GreywareData extends PropertyMap implements ReputationGreyware {
    private static SparseArray TYPES = new SparseArray();

    static {
        TYPES.put(1, String.class);
        TYPES.put(2, Integer.class);
        TYPES.put(3, String.class);
        TYPES.put(4, Integer.class);
        TYPES.put(5, List.class);
    }

    public GreywareData() {
        super(TYPES);
    }
}
