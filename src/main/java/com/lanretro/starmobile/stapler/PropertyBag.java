/*
 * entrySet holds raw entries; core classes read them as Map.Entry with Integer keys.
 */
package com.lanretro.starmobile.stapler;

import java.util.Set;

/**
 * Values keyed by property id; each implementation fixes which ids it accepts and their types.
 */
public interface PropertyBag {
    Set entrySet();

    Object get(int property);

    void set(int property, Object value);
}
