package com.lanretro.starmobile.stapler.messages;

import com.lanretro.starmobile.stapler.jarjar.utf8.b;
import com.lanretro.starmobile.stapler.jarjar.utf8.i;

/**
 * Builder for Dimensions. Bit 0x1 is width and 0x2 is height.
 */
public final class DimensionsBuilder extends i implements DimensionsOrBuilder {

    private int bits;

    private int width;
    private int height;

    /**
     * Creates a new builder holding a copy of this builder's state.
     */
    private DimensionsBuilder copy() {
        // Only fields whose bit is set are carried over to the copy.
        return new DimensionsBuilder().mergeFrom(buildPartial());
    }

    /**
     * Copies the partially built state into a new message.
     */
    public final Dimensions buildPartial() {
        Dimensions result = new Dimensions();

        int clonedBits = 0;
        if ((bits & 0x1) == 0x1) {
            clonedBits |= 0x1;
        }
        result.width = width;
        if ((bits & 0x2) == 0x2) {
            clonedBits |= 0x2;
        }
        result.height = height;

        // The bits, not the values, decide which fields the message reports.
        result.bitField0 = clonedBits;
        return result;
    }

    /**
     * Creates a new empty builder object.
     */
    DimensionsBuilder() {
    }

    static DimensionsBuilder newInstance() {
        return new DimensionsBuilder();
    }

    /**
     * Copies the fields that are set on {@code source} into this builder.
     */
    public final DimensionsBuilder mergeFrom(Dimensions source) {
        // Merging the default instance does nothing. Set scalar values overwrite.
        if (source != Dimensions.getDefaultInstance()) {
            if (source.hasWidth()) {
                bits |= 0x1;
                int v = source.getWidth();
                width = v;
            }

            if (source.hasHeight()) {
                bits |= 0x2;
                int v = source.getHeight();
                height = v;
            }
        }
        return this;
    }

    /**
     * Whether both fields are set.
     */
    @Override
    public final boolean d() {
        // Unmemoized form of Dimensions.d(). Both fields are required.
        if ((bits & 0x1) != 0x1) {
            return false;
        }

        if ((bits & 0x2) != 0x2) {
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
