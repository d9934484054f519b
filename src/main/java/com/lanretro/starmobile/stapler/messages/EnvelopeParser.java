package com.lanretro.starmobile.stapler.messages;

final class EnvelopeParser extends com.lanretro.starmobile.stapler.jarjar.a.a.a.c {
    @Override
    public final Object a(com.lanretro.starmobile.stapler.jarjar.a.a.a.f input,
            com.lanretro.starmobile.stapler.jarjar.a.a.a.g extensionRegistry) {
        // Parsing happens in the Envelope constructor, so each call yields a new message.
        return new Envelope(input, extensionRegistry);
    }
}
