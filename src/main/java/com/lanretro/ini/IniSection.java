/*
 * Holds one section; the parser fills values directly, and getValue gives null for an absent key.
 */
package com.lanretro.ini;

import java.util.HashMap;

/**
 * One <code>[name]</code> section of an INI file with its <code>key=value</code> lines.
 */
public class IniSection {
    public String name;
    final HashMap<String, String> values = new HashMap<String, String>();

    public String getValue(String key) {
        return values.get(key);
    }
}
