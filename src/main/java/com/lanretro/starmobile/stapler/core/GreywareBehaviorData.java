/*
 * Stores one greyware behavior as a PropertyMap whose allowed ids and value classes come from the
 * static TYPES table, which every instance shares. The copy constructor rebuilds another
 * behavior's entries through set, one entry at a time.
 */
package com.lanretro.starmobile.stapler.core;

import android.util.SparseArray;

import com.lanretro.starmobile.stapler.ReputationGreywareBehavior;
import com.lanretro.starmobile.stapler.ReputationPrivacyDetails;

import java.util.List;
import java.util.Map;

public final class GreywareBehaviorData extends PropertyMap implements ReputationGreywareBehavior {
    private static SparseArray TYPES = new SparseArray();

    static {
        TYPES.put(1, String.class);
        TYPES.put(2, Integer.class);
        TYPES.put(3, Integer.class);
        TYPES.put(4, String.class);
        TYPES.put(5, Integer.class);
        TYPES.put(6, Integer.class);
        TYPES.put(7, List.class);
        // Id 8 nests a ReputationPrivacyDetails bag, such as a PrivacyDetailsData.
        TYPES.put(8, ReputationPrivacyDetails.class);
    }

    public GreywareBehaviorData() {
        super(TYPES);
    }

    /**
     * Copies every property of the given behavior.
     */
    public GreywareBehaviorData(ReputationGreywareBehavior behavior) {
        this();
        for (Object entry : behavior.entrySet()) {
            // Each key is cast to Integer and unboxed, so a null or non-Integer key throws; values
            // go through set as a direct call would.
            Map.Entry e = (Map.Entry) entry;
            set((Integer) e.getKey(), e.getValue());
        }
    }
}
