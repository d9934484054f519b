/* Stand-in for the outside engine API (interfaces of the loaded MUD detector): members as the proxies and stapler call them. */
package com.lanretro.starmobile.mud;

/** The detector's input: numeric features by integer key. */
public interface MudParameter {
    Object get(int key);
    void set(int key, Object value);
}
