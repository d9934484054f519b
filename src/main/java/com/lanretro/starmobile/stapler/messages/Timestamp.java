package com.lanretro.starmobile.stapler.messages;

import com.lanretro.starmobile.stapler.jarjar.utf8.f;
import com.lanretro.starmobile.stapler.jarjar.utf8.h;
import com.lanretro.starmobile.stapler.jarjar.utf8.j;
import com.lanretro.starmobile.stapler.jarjar.utf8.p;

import java.io.IOException;

/**
 * Single-field message holding millis as a long. Bit 0x1 marks it present.
 */
public final class Timestamp extends h
        implements TimestampOrBuilder {
    Timestamp(f input) {
        this(input, (byte) 0);
    }
    /**
     * Reads fields from the stream until the end tag or a tag that cannot be
     * skipped.
     */
    private Timestamp(f input, byte dummy) {
        super((byte) 0);
        memoizedIsInitialized = -1;
        memoizedSerializedSize = -1;
        // Reset before the loop, so an absent tag leaves 0.
        millis = 0L;
        boolean done = false;
        try {
            while (!done) {
                int tag = input.a();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    default: {
                        if (!input.b(tag)) {
                            done = true;
                        }
                        break;
                    }
                    // Tag 8 is field 1, varint (1 << 3 | 0), read into a long with input.g. A
                    // repeated tag overwrites.
                    case 8: {
                        bitField0 |= 0x00000001;
                        millis = input.g();
                        break;
                    }
                }
            }
        } catch (j e) {
            // Unchecked rethrow. An IOException becomes j with the same message.
            throw sneakyThrow(e.a(this));
        } catch (IOException e) {
            throw sneakyThrow(new j(e.getMessage()).a(this));
        }
    }
    public final boolean hasMillis() {
        return ((bitField0 & 0x00000001) == 0x00000001);
    }
    public final long getMillis() {
        return millis;
    }

    int bitField0;
    private byte memoizedIsInitialized;

    /**
     * Whether the value is set; the result is memoized.
     */
    @Override
    public final boolean d() {
        byte isInitialized = memoizedIsInitialized;
        // -1 until computed. The memo is never cleared.
        if (isInitialized != -1) {
            return isInitialized == 1;
        }

        // millis is required, so the default instance, with bitField0 at 0, fails this check.
        if (!hasMillis()) {
            memoizedIsInitialized = 0;
            return false;
        }
        memoizedIsInitialized = 1;
        return true;
    }
    public static Timestamp getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
    public static p PARSER =
            new TimestampParser();
    private int memoizedSerializedSize;
    private static final Timestamp DEFAULT_INSTANCE;
    static {
        DEFAULT_INSTANCE = new Timestamp('\0');

        // The default holds 0 with no presence bit.
        DEFAULT_INSTANCE.millis = 0L;
    }
    private Timestamp(char dummy) {
        super((byte) 0);
        memoizedIsInitialized = -1;
        memoizedSerializedSize = -1;
    }
    /**
     * Used by TimestampBuilder.buildPartial, which assigns millis and bits afterward.
     */
    Timestamp() {
        this((byte) 0);
    }
    private Timestamp(byte dummy) {
        memoizedIsInitialized = -1;
        memoizedSerializedSize = -1;
    }
    long millis;
    /**
     * Creates a new builder and copies the supplied prototype into it.
     */
    public static TimestampBuilder newBuilderFrom(
            Timestamp prototype) {
        return newBuilder().mergeFrom(prototype);
    }
    /**
     * Creates a new empty builder object.
     */
    public static TimestampBuilder newBuilder() {
        return TimestampBuilder.newInstance();
    }
    public final TimestampBuilder toBuilder() {
        return newBuilder().mergeFrom(this);
    }

    /**
     * Throws the given exception without declaring it.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
