package com.lanretro.starmobile.stapler.messages;

import com.lanretro.starmobile.stapler.jarjar.utf8.o;

/**
 * Common type for Dimensions and DimensionsBuilder. Adds nothing to o.
 */
public interface DimensionsOrBuilder extends o {
}
