package com.lanretro.starmobile.stapler.messages;

import com.lanretro.starmobile.stapler.jarjar.utf8.o;

/**
 * Common type for Bounds and BoundsBuilder. Adds nothing to o.
 */
public interface BoundsOrBuilder extends o {
}
