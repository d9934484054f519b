/*
 * Signer context nested in security data under id 5, with two Integer ids.
 */
package com.lanretro.starmobile.stapler;

public interface SecuritySignerContext extends PropertyBag {
}
