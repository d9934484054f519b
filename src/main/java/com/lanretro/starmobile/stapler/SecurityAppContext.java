/*
 * App context nested in security data under id 6, with three Integer ids.
 */
package com.lanretro.starmobile.stapler;

public interface SecurityAppContext extends PropertyBag {
}
