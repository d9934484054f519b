/*
 * Property bag for one greyware finding; GreywareData admits ids 1 to 5.
 */
package com.lanretro.starmobile.stapler;

public interface ReputationGreyware extends PropertyBag {
}
