package com.lanretro.starmobile.stapler.messages;

import com.lanretro.starmobile.stapler.jarjar.utf8.c;
import com.lanretro.starmobile.stapler.jarjar.utf8.f;
import com.lanretro.starmobile.stapler.jarjar.utf8.g;

final class PageInfoParser extends c {
    @Override
    public final Object a(
            f input,
            g extensionRegistry) {
        // Parses by running the PageInfo stream constructor. The registry is passed on to
        // sub-message parsing.
        return new PageInfo(input, extensionRegistry);
    }
}
