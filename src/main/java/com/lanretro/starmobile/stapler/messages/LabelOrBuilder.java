package com.lanretro.starmobile.stapler.messages;

import com.lanretro.starmobile.stapler.jarjar.utf8.o;

/**
 * Implemented by LabelBuilder. Declares nothing beyond o.
 */
public interface LabelOrBuilder extends o {
}
