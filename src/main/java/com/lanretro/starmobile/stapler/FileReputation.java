/*
 * Property bag of a file's merged reputation: key 2 security, key 3 greyware list.
 */
package com.lanretro.starmobile.stapler;

public interface FileReputation extends PropertyBag {
}
