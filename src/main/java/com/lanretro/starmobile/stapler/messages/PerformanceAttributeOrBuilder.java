/*
 * Declares no members; PerformanceAttributeBuilder implements it to take on type o.
 */
package com.lanretro.starmobile.stapler.messages;

import com.lanretro.starmobile.stapler.jarjar.utf8.o;

public interface PerformanceAttributeOrBuilder extends o {
}
