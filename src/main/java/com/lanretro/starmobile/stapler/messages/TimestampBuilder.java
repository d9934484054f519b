package com.lanretro.starmobile.stapler.messages;

import com.lanretro.starmobile.stapler.jarjar.utf8.b;
import com.lanretro.starmobile.stapler.jarjar.utf8.i;

/**
 * Builder for Timestamp. Bit 0x1 marks millis as set.
 */
public final class TimestampBuilder extends i implements TimestampOrBuilder {

    private int bits;

    private long millis;

    /**
     * Creates a new builder holding a copy of this builder's state.
     */
    private TimestampBuilder copy() {
        // The copy gets millis only when its bit is set.
        return new TimestampBuilder().mergeFrom(buildPartial());
    }

    /**
     * Copies the partially built state into a new message.
     */
    public final Timestamp buildPartial() {
        Timestamp result = new Timestamp();

        int clonedBits = 0;
        if ((bits & 0x1) == 0x1) {
            clonedBits |= 0x1;
        }
        result.millis = millis;

        // Presence comes from bits. millis is copied either way.
        result.bitField0 = clonedBits;
        return result;
    }

    /**
     * Creates a new empty builder object.
     */
    TimestampBuilder() {
    }

    static TimestampBuilder newInstance() {
        return new TimestampBuilder();
    }

    /**
     * Copies the value from {@code source} into this builder if it is set.
     */
    public final TimestampBuilder mergeFrom(Timestamp source) {
        // This is an identity check, so merging the default instance does nothing.
        if (source != Timestamp.getDefaultInstance()) {
            if (source.hasMillis()) {
                bits |= 0x1;
                long v = source.getMillis();
                millis = v;
            }
        }
        return this;
    }

    /**
     * Whether the value is set.
     */
    @Override
    public final boolean d() {
        // Unmemoized form of Timestamp.d(). millis is required.
        if ((bits & 0x1) != 0x1) {
            return false;
        }
        return true;
    }

    @Override
    public final i b() {
        return copy();
    }

    @Override
    public final b c() {
        return copy();
    }

    @Override
    public final Object clone() {
        return copy();
    }
}
