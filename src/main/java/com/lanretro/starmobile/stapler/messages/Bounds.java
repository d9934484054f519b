package com.lanretro.starmobile.stapler.messages;

import com.lanretro.starmobile.stapler.jarjar.utf8.f;
import com.lanretro.starmobile.stapler.jarjar.utf8.h;
import com.lanretro.starmobile.stapler.jarjar.utf8.j;
import com.lanretro.starmobile.stapler.jarjar.utf8.p;

import java.io.IOException;

/**
 * Three-field message. Bits 0x1, 0x2 and 0x4 mark left, top and right.
 */
public final class Bounds extends h
        implements BoundsOrBuilder {
    int left;
    int top;
    int right;
    Bounds(f input) {
        this(input, (byte) 0);
    }
    /**
     * Reads fields from the stream until the end tag or a tag that cannot be
     * skipped.
     */
    private Bounds(f input, byte dummy) {
        super((byte) 0);
        // Set here because the field has no initializer. -1 means not yet checked.
        memoizedIsInitialized = -1;
        memoizedSerializedSize = -1;
        initFields();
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
                    // Tag 13 is field 1, wire type 5 (1 << 3 | 5). Tags 16 and 24 are fields 2 and
                    // 3, varint. Repeated tags overwrite.
                    case 13: {
                        bitField0 |= 0x00000001;
                        left = input.h();
                        break;
                    }
                    case 16: {
                        bitField0 |= 0x00000002;
                        top = input.d();
                        break;
                    }
                    case 24: {
                        bitField0 |= 0x00000004;
                        right = input.d();
                        break;
                    }
                }
            }
        } catch (j e) {
            // Unchecked rethrow. An IOException becomes j with its message.
            throw sneakyThrow(e.a(this));
        } catch (IOException e) {
            throw sneakyThrow(new j(e.getMessage()).a(this));
        }
    }
    public final boolean hasLeft() {
        return ((bitField0 & 0x00000001) == 0x00000001);
    }
    public final int getLeft() {
        return left;
    }

    int bitField0;
    private byte memoizedIsInitialized;

    /**
     * Whether the first two fields are set; the result is memoized.
     */
    @Override
    public final boolean d() {
        byte isInitialized = memoizedIsInitialized;
        // The memo is never cleared, so fields must not change after the first call.
        if (isInitialized != -1) {
            return isInitialized == 1;
        }

        // left and top are required. right is optional and not checked.
        if (!hasLeft()) {
            memoizedIsInitialized = 0;
            return false;
        }
        if (!hasTop()) {
            memoizedIsInitialized = 0;
            return false;
        }
        memoizedIsInitialized = 1;
        return true;
    }
    public final boolean hasTop() {
        return ((bitField0 & 0x00000002) == 0x00000002);
    }
    public final int getTop() {
        return top;
    }
    public final boolean hasRight() {
        return ((bitField0 & 0x00000004) == 0x00000004);
    }
    public final int getRight() {
        return right;
    }
    public static Bounds getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
    public static p PARSER =
            new BoundsParser();
    private int memoizedSerializedSize;
    private static final Bounds DEFAULT_INSTANCE;
    static {
        // bitField0 stays 0, so the default instance fails d().
        DEFAULT_INSTANCE = new Bounds('\0');
        DEFAULT_INSTANCE.initFields();
    }
    private Bounds(char dummy) {
        super((byte) 0);
        memoizedIsInitialized = -1;
        memoizedSerializedSize = -1;
    }
    /**
     * Leaves fields and bits at zero for the caller to assign.
     */
    Bounds() {
        this((byte) 0);
    }
    private Bounds(byte dummy) {
        memoizedIsInitialized = -1;
        memoizedSerializedSize = -1;
    }
    private void initFields() {
        left = 0;
        top = 0;
        right = 0;
    }
    /**
     * Creates a new builder and copies the supplied prototype into it.
     */
    public static BoundsBuilder newBuilderFrom(
            Bounds prototype) {
        return newBuilder().mergeFrom(prototype);
    }
    /**
     * Creates a new empty builder object.
     */
    public static BoundsBuilder newBuilder() {
        return BoundsBuilder.newInstance();
    }
    public final BoundsBuilder toBuilder() {
        return newBuilder().mergeFrom(this);
    }

    /**
     * Throws the given exception without declaring it.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
