/*
 * Property bag describing one file; key 1 holds its path.
 */
package com.lanretro.starmobile.stapler;

public interface FileInfo extends PropertyBag {
}
