/*
 * Backs LeakDetailsMessage.PARSER: its one override builds a message from the input through the
 * parsing constructor and does not use the extension registry.
 */
package com.lanretro.starmobile.stapler.messages;

import com.lanretro.starmobile.stapler.jarjar.utf8.c;
import com.lanretro.starmobile.stapler.jarjar.utf8.f;
import com.lanretro.starmobile.stapler.jarjar.utf8.g;

final class LeakDetailsParserFactory extends c {

    @Override
    public final Object a(f input, g extensionRegistry) {
        return new LeakDetailsMessage(input);
    }
}
