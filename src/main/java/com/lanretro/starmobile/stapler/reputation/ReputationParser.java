package com.lanretro.starmobile.stapler.reputation;

import com.lanretro.starmobile.stapler.StaplerException;
import com.lanretro.starmobile.stapler.messages.Envelope;

/**
 * An abstraction to parse the payload bytes into {@link Envelope} object.
 */
public interface ReputationParser {

    /**
     * Parses the payload bytes into {@link Envelope} object.
     *
     * @param bytes the source payload bytes.
     * @return the {@link Envelope} object that is converted from the payload bytes.
     * @throws StaplerException if the low level parsing exception happens.
     */
    Envelope parse(byte[] bytes) throws StaplerException;
}
