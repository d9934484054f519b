/* Stand-in for the outside engine API (interfaces of the loaded reputation engine): members as the proxies and stapler call them. */
package com.lanretro.starmobile.beryllium;

/** Keys: 1 file path, 2-5 as the stapler's FileInfo, 6 the caller's id. */
public interface FileInfo {
    Object get(int key);
    void set(int key, Object value);
}
