/*
 * Security part of a reputation as a PropertyMap. MudScoreUpdater writes the score at id 1 and its
 * signed band at id 2, and reads the threat list at id 4.
 */
package com.lanretro.starmobile.stapler.core;

import android.util.SparseArray;

import com.lanretro.starmobile.stapler.ReputationSecurity;
import com.lanretro.starmobile.stapler.SecuritySignerContext;
import com.lanretro.starmobile.stapler.SecurityAppContext;

import java.util.List;

public final class SecurityData extends PropertyMap implements ReputationSecurity {
    private static SparseArray TYPES = new SparseArray();

    static {
        TYPES.put(1, Integer.class);
        TYPES.put(2, Integer.class);
        TYPES.put(3, Long.class);
        TYPES.put(4, List.class);
        // Ids 5 and 6 nest the signer and app context bags.
        TYPES.put(5, SecuritySignerContext.class);
        TYPES.put(6, SecurityAppContext.class);
    }

    public SecurityData() {
        super(TYPES);
    }
}
