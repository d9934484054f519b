/*
 * Message type holding three nested messages (header, payload and sequence) and two d-typed
 * fields, each with a presence bit in bitField0: 1 header, 2 payload, 4 sequence, 8 unknownFields
 * and 16 extraFields. The package-private constructor that takes input fills a message by reading
 * tags until tag 0 or until an unmatched tag is refused. EnvelopeParser calls that constructor,
 * and parseFrom reaches it through the parser kept in defaultInstance. EnvelopeBuilder writes the
 * package-private fields directly. d() requires a valid header, checks payload and sequence only
 * when present, and caches its answer.
 */
package com.lanretro.starmobile.stapler.messages;

import java.io.IOException;

public final class Envelope extends com.lanretro.starmobile.stapler.jarjar.utf8.h implements EnvelopeOrBuilder {
    int bitField0;
    PageInfo header;
    GreywareListMessage payload;
    PerformanceMessage sequence;
    com.lanretro.starmobile.stapler.jarjar.utf8.d unknownFields;
    com.lanretro.starmobile.stapler.jarjar.utf8.d extraFields;

    /**
     * Cache for d(): -1 means not yet checked, 0 means it failed and 1 means it passed.
     */
    private byte memoizedIsInitialized = -1;
    private int memoizedSerializedSize = -1;
    public static com.lanretro.starmobile.stapler.jarjar.utf8.p defaultInstance;
    private static final Envelope DEFAULT_INSTANCE;

    Envelope() {
        this((byte) 0);
    }

    private Envelope(byte unused) {
    }

    private Envelope(char unused) {
        super((byte) 0);
    }

    Envelope(com.lanretro.starmobile.stapler.jarjar.utf8.f input,
            com.lanretro.starmobile.stapler.jarjar.utf8.g extensionRegistry) {
        this(input, extensionRegistry, (byte) 0);
    }

    private Envelope(com.lanretro.starmobile.stapler.jarjar.utf8.f input,
            com.lanretro.starmobile.stapler.jarjar.utf8.g extensionRegistry, byte unused) {
        super((byte) 0);
        // Sets every field to its default first, so a field missing from the input reads as the
        // shared default rather than null.
        initFields();
        boolean done = false;
        try {
            while (!done) {
                int tag = input.a();
                // Tag 0 ends the loop. Tags 10 and 26 each replace one d-typed field, and 18, 34
                // and 42 each read one nested message through that message's PARSER.
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    case 10:
                        bitField0 |= 8;
                        unknownFields = input.c();
                        break;
                    case 18: {
                        PageInfoBuilder headerBuilder;
                        // If a header was already read, the new one is merged into a builder made
                        // from the earlier one, so repeated header records combine instead of the
                        // last replacing the first. Payload and sequence do the same below.
                        if ((bitField0 & 1) == 1) {
                            headerBuilder = header.toBuilder();
                        } else {
                            headerBuilder = null;
                        }
                        header = (PageInfo) input.a(PageInfo.PARSER, extensionRegistry);
                        if (headerBuilder != null) {
                            headerBuilder.mergeFrom(header);
                            header = headerBuilder.buildPartial();
                        }
                        bitField0 |= 1;
                        break;
                    }
                    case 26:
                        bitField0 |= 16;
                        extraFields = input.c();
                        break;
                    case 34: {
                        GreywareListMessageBuilder payloadBuilder;
                        if ((bitField0 & 2) == 2) {
                            payloadBuilder = payload.toBuilder();
                        } else {
                            payloadBuilder = null;
                        }
                        payload = (GreywareListMessage) input.a(GreywareListMessage.PARSER, extensionRegistry);
                        if (payloadBuilder != null) {
                            payloadBuilder.mergeFrom(payload);
                            payload = payloadBuilder.buildPartial();
                        }
                        bitField0 |= 2;
                        break;
                    }
                    case 42: {
                        PerformanceMessageBuilder sequenceBuilder;
                        if ((bitField0 & 4) == 4) {
                            sequenceBuilder = sequence.toBuilder();
                        } else {
                            sequenceBuilder = null;
                        }
                        sequence = (PerformanceMessage) input.a(PerformanceMessage.PARSER, extensionRegistry);
                        if (sequenceBuilder != null) {
                            sequenceBuilder.mergeFrom(sequence);
                            sequence = sequenceBuilder.buildPartial();
                        }
                        bitField0 |= 4;
                        break;
                    }
                    default:
                        // An unmatched tag does not stop parsing by itself; the loop ends only
                        // when input.b(tag) returns false.
                        if (!input.b(tag)) {
                            done = true;
                        }
                        break;
                }
            }
        } catch (com.lanretro.starmobile.stapler.jarjar.utf8.j e) {
            // Both failure paths pass this partly filled Envelope to a(...) and rethrow the result
            // through sneakyThrow, so the constructor needs no throws clause. An IOException is
            // first wrapped in a new j that carries its message.
            throw sneakyThrow(e.a(this));
        } catch (IOException e) {
            throw sneakyThrow(new com.lanretro.starmobile.stapler.jarjar.utf8.j(e.getMessage()).a(this));
        }
    }

    static {
        // The parser is set before the default instance is built. The default instance keeps its
        // bits at 0, so hasHeader is false and d() returns false for it.
        defaultInstance = new EnvelopeParser();
        DEFAULT_INSTANCE = new Envelope('\0');
        DEFAULT_INSTANCE.initFields();
    }

    public static Envelope getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private void initFields() {
        header = PageInfo.getDefaultInstance();
        payload = GreywareListMessage.getDefaultInstance();
        sequence = PerformanceMessage.getDefaultInstance();
        unknownFields = com.lanretro.starmobile.stapler.jarjar.utf8.d.a;
        extraFields = com.lanretro.starmobile.stapler.jarjar.utf8.d.a;
    }

    public static Envelope parseFrom(byte[] input) throws com.lanretro.starmobile.stapler.jarjar.utf8.j {
        // Passes the array to the EnvelopeParser held in defaultInstance and casts the result back
        // to Envelope.
        return (Envelope) defaultInstance.a(input);
    }

    public static EnvelopeBuilder newBuilder() {
        return EnvelopeBuilder.create();
    }

    public final boolean hasHeader() {
        return (bitField0 & 1) == 1;
    }

    public final PageInfo getHeader() {
        return header;
    }

    @Override
    public final boolean d() {
        boolean ret = true;
        byte isInitialized = memoizedIsInitialized;
        // A cached answer is returned as is. Otherwise the header must be present and valid, and
        // payload and sequence are checked only when their bits are set. Example: bits 1|4 with a
        // valid header and an invalid sequence cache 0.
        if (isInitialized != -1) {
            if (isInitialized != 1) {
                ret = false;
            }
        } else if (!hasHeader()) {
            memoizedIsInitialized = 0;
            ret = false;
        } else if (!(getHeader().d())) {
            memoizedIsInitialized = 0;
            ret = false;
        } else if (hasPayload() && (!(getPayload().d()))) {
            memoizedIsInitialized = 0;
            ret = false;
        } else if (hasSequence() && (!(getSequence().d()))) {
            memoizedIsInitialized = 0;
            ret = false;
        } else {
            memoizedIsInitialized = 1;
        }
        return ret;
    }

    public final boolean hasPayload() {
        return (bitField0 & 2) == 2;
    }

    public final GreywareListMessage getPayload() {
        return payload;
    }

    public final boolean hasSequence() {
        return (bitField0 & 4) == 4;
    }

    public final PerformanceMessage getSequence() {
        return sequence;
    }

    public final boolean hasUnknownFields() {
        return (bitField0 & 8) == 8;
    }

    public final com.lanretro.starmobile.stapler.jarjar.utf8.d getUnknownFields() {
        return unknownFields;
    }

    public final boolean hasExtraFields() {
        return (bitField0 & 16) == 16;
    }

    public final com.lanretro.starmobile.stapler.jarjar.utf8.d getExtraFields() {
        return extraFields;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
