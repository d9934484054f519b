package com.lanretro.starmobile.stapler.reputation;

import com.lanretro.starmobile.stapler.StaplerException;
import com.lanretro.starmobile.stapler.messages.Envelope;
import com.lanretro.starmobile.stapler.jarjar.utf8.j;
import com.lanretro.starmobile.stapler.jarjar.b.c.a_2;
import com.lanretro.starmobile.stapler.util.StaplerLogger;

/**
 * Designed to parse a message from raw input.
 */
public final class ProtobufReputationParser implements ReputationParser {

    /**
     * The method to parse the bytes payload of reputation into a protobuf object.
     *
     * @param bytes the payload to be parsed.
     * @return returns an object with all values from bytes.
     * @throws StaplerException if the payload does not conform to message schema.
     */
    @Override
    public Envelope parse(byte[] bytes) throws StaplerException {
        // Any decoding failure surfaces as a StaplerException with code 1 that keeps the original
        // exception as its cause. No partial Envelope is ever returned.
        try {
            return Envelope.parseFrom(bytes);
        } catch (j e) {
            final String message = "InvalidProtocolBufferException while parse AppInsight reputation bytes: "
                    + e.getMessage();
            StaplerLogger.getInstance().warn(message);
            // Only the debug log gets the raw payload. The warning carries just the message.
            StaplerLogger.getInstance().debug("The payload bytes are: " + a_2.a(bytes));
            throw new StaplerException(message, e, 1);
        }
    }
}
