package com.lanretro.starmobile.stapler.messages;

/**
 * Holds no members. The private constructor blocks instances.
 */
public final class Messages {

    private Messages() {
    }
}
