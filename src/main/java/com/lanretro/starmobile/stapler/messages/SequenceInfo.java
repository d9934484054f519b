/*
 * Message holding one int, value, with presence bit 1 in bitField0. The constructor that takes
 * input reads tags until tag 0 or until input.b refuses an unmatched tag, and unlike Envelope it
 * takes no extension registry. newBuilder returns a PerformanceAttributeBuilder, and the parser
 * kept in defaultInstance is a PerformanceAttributeParserFactory. d() passes only when the value
 * is present, and it caches the answer.
 */
package com.lanretro.starmobile.stapler.messages;

import java.io.IOException;

public final class SequenceInfo extends com.lanretro.starmobile.stapler.jarjar.utf8.h implements PerformanceAttributeOrBuilder {
    int bitField0;
    int value;

    private byte memoizedIsInitialized;
    private int memoizedSerializedSize;
    public static com.lanretro.starmobile.stapler.jarjar.utf8.p defaultInstance;
    private static final SequenceInfo DEFAULT_INSTANCE;

    SequenceInfo() {
        this((byte) 0);
    }

    private SequenceInfo(byte unused) {
        // Both constructors that do not parse set the d() cache to -1, meaning unchecked, in their
        // bodies.
        memoizedIsInitialized = -1;
        memoizedSerializedSize = -1;
    }

    private SequenceInfo(char unused) {
        super((byte) 0);
        memoizedIsInitialized = -1;
        memoizedSerializedSize = -1;
    }

    SequenceInfo(com.lanretro.starmobile.stapler.jarjar.utf8.f input) {
        this(input, (byte) 0);
    }

    private SequenceInfo(com.lanretro.starmobile.stapler.jarjar.utf8.f input, byte unused) {
        super((byte) 0);
        boolean done = false;
        memoizedIsInitialized = -1;
        memoizedSerializedSize = -1;
        // Value starts at 0, so a message with no tag 8 reads as 0, with hasValue false.
        value = 0;
        try {
            while (!done) {
                int tag = input.a();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    case 8:
                        // A repeated tag 8 overwrites the earlier value, so the last one wins.
                        bitField0 |= 1;
                        value = input.b();
                        break;
                    default:
                        if (!input.b(tag)) {
                            done = true;
                        }
                        break;
                }
            }
        } catch (com.lanretro.starmobile.stapler.jarjar.utf8.j e) {
            // Same rethrow as in Envelope: the partly filled message goes to a(...), and the
            // result is thrown unchecked.
            throw sneakyThrow(e.a(this));
        } catch (IOException e) {
            throw sneakyThrow(new com.lanretro.starmobile.stapler.jarjar.utf8.j(e.getMessage()).a(this));
        }
    }

    static {
        defaultInstance = new PerformanceAttributeParserFactory();
        DEFAULT_INSTANCE = new SequenceInfo('\0');
        // The default instance keeps its bits at 0, so hasValue is false, getValue is 0 and d()
        // returns false for it.
        DEFAULT_INSTANCE.value = 0;
    }

    public static SequenceInfo getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static PerformanceAttributeBuilder newBuilder() {
        return new PerformanceAttributeBuilder();
    }

    public final boolean hasValue() {
        return (bitField0 & 1) == 1;
    }

    public final int getValue() {
        return value;
    }

    @Override
    public final boolean d() {
        boolean ret = true;
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized != -1) {
            if (isInitialized != 1) {
                ret = false;
            }
        } else if (hasValue()) {
            memoizedIsInitialized = 1;
        } else {
            memoizedIsInitialized = 0;
            ret = false;
        }
        return ret;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
