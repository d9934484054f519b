/*
 * Parser kept in Envelope.defaultInstance. a(input, registry) builds each Envelope by running the
 * Envelope parsing constructor over the input.
 */
package com.lanretro.starmobile.stapler.messages;

final class EnvelopeParser extends com.lanretro.starmobile.stapler.jarjar.utf8.c {
    @Override
    public final Object a(com.lanretro.starmobile.stapler.jarjar.utf8.f input,
            com.lanretro.starmobile.stapler.jarjar.utf8.g extensionRegistry) {
        return new Envelope(input, extensionRegistry);
    }
}
