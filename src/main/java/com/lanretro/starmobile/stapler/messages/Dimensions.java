package com.lanretro.starmobile.stapler.messages;

import com.lanretro.starmobile.stapler.jarjar.utf8.f;
import com.lanretro.starmobile.stapler.jarjar.utf8.h;
import com.lanretro.starmobile.stapler.jarjar.utf8.j;
import com.lanretro.starmobile.stapler.jarjar.utf8.p;

import java.io.IOException;

/**
 * Two-field message. Bit 0x1 marks width and 0x2 marks height.
 */
public final class Dimensions extends h
        implements DimensionsOrBuilder {
    int width;
    int height;
    Dimensions(f input) {
        this(input, (byte) 0);
    }
    /**
     * Reads fields from the stream until the end tag or a tag that cannot be
     * skipped.
     */
    private Dimensions(f input, byte dummy) {
        super((byte) 0);
        // Set here because the field has no initializer. -1 means the check has not run yet.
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
                    // Tag 13 is field 1, wire type 5 (1 << 3 | 5). width is read with input.h,
                    // while height at tag 16 uses input.d.
                    case 13: {
                        bitField0 |= 0x00000001;
                        width = input.h();
                        break;
                    }
                    case 16: {
                        bitField0 |= 0x00000002;
                        height = input.d();
                        break;
                    }
                }
            }
        } catch (j e) {
            // Unchecked rethrow. An IOException below is turned into j with its message.
            throw sneakyThrow(e.a(this));
        } catch (IOException e) {
            throw sneakyThrow(new j(e.getMessage()).a(this));
        }
    }
    public final boolean hasWidth() {
        return ((bitField0 & 0x00000001) == 0x00000001);
    }
    public final int getWidth() {
        return width;
    }

    int bitField0;
    private byte memoizedIsInitialized;

    /**
     * Whether both fields are set; the result is memoized.
     */
    @Override
    public final boolean d() {
        byte isInitialized = memoizedIsInitialized;
        // Returns the memo once computed. It is never cleared, so fields must not change after the
        // first call.
        if (isInitialized != -1) {
            return isInitialized == 1;
        }

        // Both width and height are required.
        if (!hasWidth()) {
            memoizedIsInitialized = 0;
            return false;
        }
        if (!hasHeight()) {
            memoizedIsInitialized = 0;
            return false;
        }
        memoizedIsInitialized = 1;
        return true;
    }
    public final boolean hasHeight() {
        return ((bitField0 & 0x00000002) == 0x00000002);
    }
    public final int getHeight() {
        return height;
    }
    public static Dimensions getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
    public static p PARSER =
            new DimensionsParser();
    private int memoizedSerializedSize;
    private static final Dimensions DEFAULT_INSTANCE;
    static {
        // bitField0 stays 0, so the default instance reports neither field and d() returns false.
        DEFAULT_INSTANCE = new Dimensions('\0');
        DEFAULT_INSTANCE.initFields();
    }
    private Dimensions(char dummy) {
        super((byte) 0);
        memoizedIsInitialized = -1;
        memoizedSerializedSize = -1;
    }
    /**
     * Used by DimensionsBuilder.buildPartial, which sets the fields and bits afterward.
     */
    Dimensions() {
        this((byte) 0);
    }
    private Dimensions(byte dummy) {
        memoizedIsInitialized = -1;
        memoizedSerializedSize = -1;
    }
    private void initFields() {
        width = 0;
        height = 0;
    }
    /**
     * Creates a new builder and copies the supplied prototype into it.
     */
    public static DimensionsBuilder newBuilderFrom(
            Dimensions prototype) {
        return newBuilder().mergeFrom(prototype);
    }
    /**
     * Creates a new empty builder object.
     */
    public static DimensionsBuilder newBuilder() {
        return DimensionsBuilder.newInstance();
    }
    public final DimensionsBuilder toBuilder() {
        return newBuilder().mergeFrom(this);
    }

    /**
     * Throws the given exception without declaring it.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
