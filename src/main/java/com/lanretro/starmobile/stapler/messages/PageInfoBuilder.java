package com.lanretro.starmobile.stapler.messages;

import com.lanretro.starmobile.stapler.jarjar.utf8.b;
import com.lanretro.starmobile.stapler.jarjar.utf8.i;

/**
 * Builder for PageInfo. bits uses the same masks as PageInfo.bitField0.
 */
public final class PageInfoBuilder extends i implements PageInfoOrBuilder {

    private int bits;

    private int pageNumber;
    private int offset;
    private int flags;
    private Dimensions size;
    private Bounds bounds;
    private Timestamp timestamp;
    private int total;
    private boolean ready;

    /**
     * Creates a new builder holding a copy of this builder's state.
     */
    private PageInfoBuilder copy() {
        // Only fields whose bit is set reach the copy. Sub-messages are shared by reference.
        return new PageInfoBuilder().mergeFrom(buildPartial());
    }

    /**
     * Copies the partially built state into a new message.
     */
    public final PageInfo buildPartial() {
        PageInfo result = new PageInfo();

        int clonedBits = 0;
        if ((bits & 0x1) == 0x1) {
            clonedBits |= 0x1;
        }
        result.pageNumber = pageNumber;
        if ((bits & 0x2) == 0x2) {
            clonedBits |= 0x2;
        }
        result.offset = offset;
        if ((bits & 0x4) == 0x4) {
            clonedBits |= 0x4;
        }
        result.flags = flags;
        if ((bits & 0x8) == 0x8) {
            clonedBits |= 0x8;
        }
        result.size = size;
        if ((bits & 0x10) == 0x10) {
            clonedBits |= 0x10;
        }
        result.bounds = bounds;
        if ((bits & 0x20) == 0x20) {
            clonedBits |= 0x20;
        }
        result.timestamp = timestamp;
        if ((bits & 0x40) == 0x40) {
            clonedBits |= 0x40;
        }
        result.total = total;
        if ((bits & 0x80) == 0x80) {
            clonedBits |= 0x80;
        }
        result.ready = ready;

        // Values are copied regardless of bits. Only the bits decide what the message reports as
        // present.
        result.bitField0 = clonedBits;
        return result;
    }

    /**
     * Creates a new empty builder object.
     */
    PageInfoBuilder() {
        // These start as default instances, so buildPartial never stores null.
        size = com.lanretro.starmobile.stapler.messages.Dimensions.getDefaultInstance();
        bounds = com.lanretro.starmobile.stapler.messages.Bounds.getDefaultInstance();
        timestamp = com.lanretro.starmobile.stapler.messages.Timestamp.getDefaultInstance();
    }

    static PageInfoBuilder newInstance() {
        return new PageInfoBuilder();
    }

    /**
     * Copies the fields that are set on {@code source} into this builder.
     *
     * <p>Scalar fields are overwritten; sub-messages that are already set are
     * merged.
     */
    public final PageInfoBuilder mergeFrom(PageInfo source) {
        // This is an identity check, so merging PageInfo's default instance does nothing.
        if (source != PageInfo.getDefaultInstance()) {
            if (source.hasPageNumber()) {
                bits |= 0x1;
                int v = source.getPageNumber();
                pageNumber = v;
            }

            if (source.hasOffset()) {
                bits |= 0x2;
                int v = source.getOffset();
                offset = v;
            }

            if (source.hasFlags()) {
                bits |= 0x4;
                int v = source.getFlags();
                flags = v;
            }

            if (source.hasSize()) {
                // Merge only when a real value is already held. An unset field or a default
                // instance is simply replaced by the source's reference.
                if ((bits & 0x8) == 0x8 &&
                        size != Dimensions.getDefaultInstance()) {
                    DimensionsBuilder mergedFrom =
                            Dimensions.newBuilderFrom(size);
                    Dimensions v = source.getSize();
                    mergedFrom.mergeFrom(v);
                    // buildPartial skips the initialization check, so a merged sub-message may
                    // still lack required fields.
                    size = mergedFrom.buildPartial();
                } else {
                    Dimensions v = source.getSize();
                    size = v;
                }
                bits |= 0x8;
            }

            if (source.hasBounds()) {
                if ((bits & 0x10) == 0x10 &&
                        bounds != Bounds.getDefaultInstance()) {
                    BoundsBuilder mergedFrom =
                            Bounds.newBuilderFrom(bounds);
                    Bounds v = source.getBounds();
                    mergedFrom.mergeFrom(v);
                    bounds = mergedFrom.buildPartial();
                } else {
                    Bounds v = source.getBounds();
                    bounds = v;
                }
                bits |= 0x10;
            }

            if (source.hasTimestamp()) {
                if ((bits & 0x20) == 0x20 &&
                        timestamp != Timestamp.getDefaultInstance()) {
                    TimestampBuilder mergedFrom = Timestamp.newBuilderFrom(timestamp);
                    Timestamp v = source.getTimestamp();
                    mergedFrom.mergeFrom(v);
                    timestamp = mergedFrom.buildPartial();
                } else {
                    Timestamp v = source.getTimestamp();
                    timestamp = v;
                }
                bits |= 0x20;
            }

            if (source.hasTotal()) {
                bits |= 0x40;
                int v = source.getTotal();
                total = v;
            }

            if (source.hasReady()) {
                bits |= 0x80;
                boolean v = source.getReady();
                ready = v;
            }
        }
        return this;
    }

    /**
     * Whether the required fields are set and the set sub-messages are
     * initialized.
     */
    @Override
    public final boolean d() {
        // Same rule as PageInfo.d() but not memoized, since the builder can still change. offset
        // and flags are required, and present sub-messages must pass their own check.
        if ((bits & 0x2) != 0x2) {
            return false;
        }

        if ((bits & 0x4) != 0x4) {
            return false;
        }

        if (((bits & 0x8) == 0x8)) {
            if (!size.d()) {
                return false;
            }
        }
        if (((bits & 0x10) == 0x10)) {
            if (!bounds.d()) {
                return false;
            }
        }
        if (((bits & 0x20) == 0x20)) {
            if (!timestamp.d()) {
                return false;
            }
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
