package com.lanretro.starmobile.stapler.messages;

import com.lanretro.starmobile.stapler.jarjar.utf8.c;
import com.lanretro.starmobile.stapler.jarjar.utf8.f;
import com.lanretro.starmobile.stapler.jarjar.utf8.g;

final class DimensionsParser extends c {
    @Override
    public final Object a(
            f input,
            g extensionRegistry) {
        // The extension registry is dropped, since Dimensions has no sub-messages to pass it to.
        return new Dimensions(input);
    }
}
