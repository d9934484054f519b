/* Stand-in for the outside engine API (interfaces of the loaded reputation engine): members as the proxies and stapler call them. */
package com.lanretro.starmobile.beryllium;

/** Keys: 1 status (1 payload, 2 unknown), 4 payload version, 5 payload bytes, 6 the FileInfo's id. */
public interface FileReputation {
    Object get(int key);
    void set(int key, Object value);
}
