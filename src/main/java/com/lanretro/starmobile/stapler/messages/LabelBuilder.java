package com.lanretro.starmobile.stapler.messages;

import com.lanretro.starmobile.stapler.jarjar.utf8.b;
import com.lanretro.starmobile.stapler.jarjar.utf8.i;

/**
 * Builder for LeakDetailsMessage. Bits 0x1, 0x2 and 0x4 mark count, level and text as set.
 */
public final class LabelBuilder extends i implements LabelOrBuilder {

    private int bits;
    private Object text;
    private int count;
    private int level;

    /**
     * Creates a new builder holding a copy of this builder's state.
     */
    private LabelBuilder copy() {
        // The copy goes through buildPartial, so only fields whose bit is set reach it. The text
        // object is shared by reference.
        return new LabelBuilder().mergeFrom(buildPartial());
    }

    /**
     * Copies the partially built state into a new message.
     */
    public final LeakDetailsMessage buildPartial() {
        LeakDetailsMessage result = new LeakDetailsMessage();
        int clonedBits = 0;
        if ((bits & 0x1) == 0x1) {
            clonedBits |= 0x1;
        }
        // Values are copied whether or not their bit is set. Only bitFlags tells the reader which
        // fields count.
        result.object = count;
        if ((bits & 0x2) == 0x2) {
            clonedBits |= 0x2;
        }
        result.type = level;
        if ((bits & 0x4) == 0x4) {
            clonedBits |= 0x4;
        }
        result.destination = text;
        result.bitFlags = clonedBits;
        return result;
    }

    /**
     * Creates a new empty builder object.
     */
    LabelBuilder() {
        // text starts non-null, so buildPartial never stores null in destination.
        text = "";
    }

    static LabelBuilder newInstance() {
        return new LabelBuilder();
    }

    /**
     * Copies the fields that are set on {@code source} into this builder.
     */
    public final LabelBuilder mergeFrom(LeakDetailsMessage source) {
        // This is an identity check, so merging the shared default instance does nothing.
        if (source != LeakDetailsMessage.getDefaultInstance()) {
            if (source.hasObject()) {
                bits |= 0x1;
                int v = source.getObject();
                count = v;
            }

            if (source.hasType()) {
                bits |= 0x2;
                int v = source.getType();
                level = v;
            }

            if (source.hasDestination()) {
                bits |= 0x4;
                Object v = source.destination;
                text = v;
            }
        }
        return this;
    }

    /**
     * Whether the required first field is set.
     */
    @Override
    public final boolean d() {
        // Only count is required. level and text may stay unset.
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
