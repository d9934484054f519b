/*
 * Property bag of privacy details: Integers at ids 1 and 2, a String at 3.
 */
package com.lanretro.starmobile.stapler;

public interface ReputationPrivacyDetails extends PropertyBag {
}
