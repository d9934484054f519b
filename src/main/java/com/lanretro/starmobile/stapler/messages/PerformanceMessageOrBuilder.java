/*
 * Declares nothing itself; PerformanceMessage and its builder both implement it to take on type o.
 */
package com.lanretro.starmobile.stapler.messages;

import com.lanretro.starmobile.stapler.jarjar.utf8.o;

public interface PerformanceMessageOrBuilder extends o {
}
