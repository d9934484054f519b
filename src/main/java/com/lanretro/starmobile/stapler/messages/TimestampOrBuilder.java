package com.lanretro.starmobile.stapler.messages;

import com.lanretro.starmobile.stapler.jarjar.utf8.o;

/**
 * Common type for Timestamp and TimestampBuilder. Adds nothing to o.
 */
public interface TimestampOrBuilder extends o {
}
