package com.lanretro.starmobile.stapler.messages;

import com.lanretro.starmobile.stapler.jarjar.utf8.c;
import com.lanretro.starmobile.stapler.jarjar.utf8.f;
import com.lanretro.starmobile.stapler.jarjar.utf8.g;

final class TimestampParser extends c{
    @Override
    public final Object a(
            f input,
            g extensionRegistry) {
        // The extension registry is dropped because Timestamp has no sub-messages.
        return new Timestamp(input);
    }
}
