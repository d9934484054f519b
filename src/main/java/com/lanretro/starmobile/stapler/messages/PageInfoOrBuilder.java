package com.lanretro.starmobile.stapler.messages;

import com.lanretro.starmobile.stapler.jarjar.utf8.o;

/**
 * Common type for PageInfo and PageInfoBuilder. Adds nothing to o.
 */
public interface PageInfoOrBuilder extends o {
}
