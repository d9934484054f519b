package com.lanretro.starmobile.stapler.messages;

import com.lanretro.starmobile.stapler.jarjar.utf8.f;
import com.lanretro.starmobile.stapler.jarjar.utf8.g;
import com.lanretro.starmobile.stapler.jarjar.utf8.h;
import com.lanretro.starmobile.stapler.jarjar.utf8.j;
import com.lanretro.starmobile.stapler.jarjar.utf8.p;

import java.io.IOException;

/**
 * Parsed message. bitField0 bits 0x1 to 0x80 mark pageNumber, offset, flags, size, bounds,
 * timestamp, total and ready as present, in that order.
 */
public final class PageInfo extends h
        implements PageInfoOrBuilder {
    int pageNumber;
    Dimensions size;
    Bounds bounds;
    Timestamp timestamp;
    PageInfo(f input,
                         g extensionRegistry) {
        this(input, extensionRegistry, (byte) 0);
    }
    /**
     * Reads fields from the stream until the end tag or a tag that cannot be
     * skipped.
     */
    private PageInfo(f input,
                          g extensionRegistry, byte dummy) {
        super((byte) 0);
        // Sub-message fields start as default instances, so getters never return null even when
        // the tag is absent.
        initFields();
        boolean done = false;
        try {
            while (!done) {
                int tag = input.a();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    // Java matches case labels regardless of their order, so default handles only
                    // unlisted tags. Parsing stops when input.b returns false, the same as at tag
                    // 0.
                    default: {
                        if (!input.b(tag)) {
                            done = true;
                        }
                        break;
                    }
                    // Tags pack field number and wire type: 8 is field 1, varint (1 << 3 | 0). A
                    // repeated scalar tag overwrites the earlier value.
                    case 8: {
                        bitField0 |= 0x00000001;
                        pageNumber = input.d();
                        break;
                    }
                    case 16: {
                        bitField0 |= 0x00000002;
                        offset = input.e();
                        break;
                    }
                    case 24: {
                        bitField0 |= 0x00000004;
                        flags = input.d();
                        break;
                    }
                    // Tag 34 is field 4, length-delimited (4 << 3 | 2). A second occurrence is
                    // merged into the first instead of replacing it.
                    case 34: {
                        DimensionsBuilder subBuilder = null;
                        if (((bitField0 & 0x00000008) == 0x00000008)) {
                            subBuilder = size.toBuilder();
                        }
                        size = (Dimensions) input.a(Dimensions.PARSER, extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(size);
                            size = subBuilder.buildPartial();
                        }
                        // The bit is set after parsing, so the first occurrence replaces the
                        // default instance instead of merging into it.
                        bitField0 |= 0x00000008;
                        break;
                    }
                    case 42: {
                        BoundsBuilder subBuilder = null;
                        if (((bitField0 & 0x00000010) == 0x00000010)) {
                            subBuilder = bounds.toBuilder();
                        }
                        bounds = (Bounds) input.a(Bounds.PARSER, extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(bounds);
                            bounds = subBuilder.buildPartial();
                        }
                        bitField0 |= 0x00000010;
                        break;
                    }
                    case 50: {
                        TimestampBuilder subBuilder = null;
                        if (((bitField0 & 0x00000020) == 0x00000020)) {
                            subBuilder = timestamp.toBuilder();
                        }
                        timestamp = (Timestamp) input.a(Timestamp.PARSER, extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(timestamp);
                            timestamp = subBuilder.buildPartial();
                        }
                        bitField0 |= 0x00000020;
                        break;
                    }
                    case 56: {
                        bitField0 |= 0x00000040;
                        total = input.e();
                        break;
                    }
                    case 64: {
                        bitField0 |= 0x00000080;
                        // Any nonzero value reads as true.
                        ready = input.f() != 0;
                        break;
                    }
                }
            }
        } catch (j e) {
            // Rethrown unchecked through sneakyThrow, so the constructor needs no throws clause.
            throw sneakyThrow(e.a(this));
        } catch (IOException e) {
            // The IOException becomes j with the same message, so callers see a single exception
            // type.
            throw sneakyThrow(new j(e.getMessage()).a(this));
        }
    }
    public final boolean hasPageNumber() {
        return ((bitField0 & 0x00000001) == 0x00000001);
    }
    public final int getPageNumber() {
        return pageNumber;
    }

    int bitField0;
    private byte memoizedIsInitialized = -1;

    /**
     * Whether the required fields are set and the set sub-messages are
     * initialized; the result is memoized.
     */
    @Override
    public final boolean d() {
        // -1 means not yet computed, 0 means false and 1 means true. The memo is never cleared, so
        // fields must not change after the first call.
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) {
            return true;
        }
        if (isInitialized == 0) {
            return false;
        }

        // offset and flags are required. pageNumber, total and ready are not.
        if (!hasOffset()) {
            memoizedIsInitialized = 0;
            return false;
        }
        if (!hasFlags()) {
            memoizedIsInitialized = 0;
            return false;
        }
        // Sub-messages are checked only when present. An absent one counts as valid.
        if (hasSize()) {
            if (!size.d()) {
                memoizedIsInitialized = 0;
                return false;
            }
        }
        if (hasBounds()) {
            if (!bounds.d()) {
                memoizedIsInitialized = 0;
                return false;
            }
        }
        if (hasTimestamp()) {
            if (!timestamp.d()) {
                memoizedIsInitialized = 0;
                return false;
            }
        }
        memoizedIsInitialized = 1;
        return true;
    }
    int offset;
    public final boolean hasOffset() {
        return ((bitField0 & 0x00000002) == 0x00000002);
    }
    public final int getOffset() {
        return offset;
    }
    int flags;
    public final boolean hasFlags() {
        return ((bitField0 & 0x00000004) == 0x00000004);
    }
    public final int getFlags() {
        return flags;
    }
    public final boolean hasSize() {
        return ((bitField0 & 0x00000008) == 0x00000008);
    }
    public final Dimensions getSize() {
        return size;
    }
    public final boolean hasBounds() {
        return ((bitField0 & 0x00000010) == 0x00000010);
    }
    public final Bounds getBounds() {
        return bounds;
    }
    public final boolean hasTimestamp() {
        return ((bitField0 & 0x00000020) == 0x00000020);
    }
    public final Timestamp getTimestamp() {
        return timestamp;
    }
    int total;
    public final boolean hasTotal() {
        return ((bitField0 & 0x00000040) == 0x00000040);
    }
    public final int getTotal() {
        return total;
    }
    boolean ready;
    public final boolean hasReady() {
        return ((bitField0 & 0x00000080) == 0x00000080);
    }
    public final boolean getReady() {
        return ready;
    }
    public static PageInfo getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
    public static p PARSER =
            new PageInfoParser();
    private int memoizedSerializedSize = -1;
    private static final PageInfo DEFAULT_INSTANCE;
    static {
        // bitField0 stays 0, so every has method on the default instance reports false and d()
        // fails.
        DEFAULT_INSTANCE = new PageInfo('\0');
        DEFAULT_INSTANCE.initFields();
    }
    private PageInfo(char dummy) {
        super((byte) 0);
    }
    /**
     * Used by the builder. Sub-message fields stay null until buildPartial assigns them.
     */
    PageInfo() {
        this((byte) 0);
    }
    private PageInfo(byte dummy) {
    }
    private void initFields() {
        pageNumber = 0;
        offset = 0;
        flags = 0;
        size = Dimensions.getDefaultInstance();
        bounds = Bounds.getDefaultInstance();
        timestamp = Timestamp.getDefaultInstance();
        total = 0;
        ready = false;
    }
    /**
     * Creates a new builder and copies the supplied prototype into it.
     */
    public static PageInfoBuilder newBuilderFrom(
            PageInfo prototype) {
        return newBuilder().mergeFrom(prototype);
    }
    /**
     * Creates a new empty builder object.
     */
    public static PageInfoBuilder newBuilder() {
        return PageInfoBuilder.newInstance();
    }
    /**
     * The builder receives only the fields marked present.
     */
    public final PageInfoBuilder toBuilder() {
        return newBuilder().mergeFrom(this);
    }

    /**
     * Throws the given exception without declaring it.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
