/*
 * Property bag for one greyware behavior; id 8 nests its privacy details.
 */
package com.lanretro.starmobile.stapler;

public interface ReputationGreywareBehavior extends PropertyBag {
}
