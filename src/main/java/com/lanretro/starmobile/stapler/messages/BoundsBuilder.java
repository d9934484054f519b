/*
 * Accumulates the three int fields of a Bounds, each with a presence bit, and turns them into a
 * Bounds through buildPartial. mergeFrom copies only the fields the source reports as set, and
 * every copy (b, c, clone) round-trips through buildPartial and mergeFrom into a fresh builder.
 */
package com.lanretro.starmobile.stapler.messages;

import com.lanretro.starmobile.stapler.jarjar.utf8.b;
import com.lanretro.starmobile.stapler.jarjar.utf8.i;

/**
 * Builder for Bounds. Bit 0x1 is left, 0x2 top and 0x4 right.
 */
public final class BoundsBuilder extends i implements BoundsOrBuilder {

    private int bits;

    private int left;
    private int top;
    private int right;

    BoundsBuilder() {
    }

    static BoundsBuilder newInstance() {
        return new BoundsBuilder();
    }

    private BoundsBuilder copy() {
        return new BoundsBuilder().mergeFrom(buildPartial());
    }

    /**
     * Copies the partially built state into a new message.
     */
    public final Bounds buildPartial() {
        Bounds result = new Bounds();
        result.left = left;
        result.top = top;
        result.right = right;
        // Masking keeps only the three field bits, so an unset field is copied with its stored
        // value (0 unless merged) but without a presence bit.
        result.bitField0 = bits & 0x7;
        return result;
    }

    /**
     * Copies the fields that are set on {@code source} into this builder.
     */
    public final BoundsBuilder mergeFrom(Bounds source) {
        // Merging the default instance is skipped outright by an identity check.
        if (source != Bounds.getDefaultInstance()) {
            if (source.hasLeft()) {
                // Bits are only ever ORed in, never cleared; a builder with left 5 merged from a
                // source with only top 3 ends with bits 0x3, left 5 and top 3.
                bits |= 0x1;
                left = source.getLeft();
            }
            if (source.hasTop()) {
                bits |= 0x2;
                top = source.getTop();
            }
            if (source.hasRight()) {
                bits |= 0x4;
                right = source.getRight();
            }
        }
        return this;
    }

    /**
     * Unmemoized form of Bounds.d(): left and top are required.
     */
    @Override
    public final boolean d() {
        // Example: bits 0x5 (left and right) masks to 0x1 and fails, while 0x3 or 0x7 passes.
        return (bits & 0x3) == 0x3;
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
