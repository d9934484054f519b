/*
 * Holds three values read from a tagged binary stream: an int object, an int type and a
 * destination text. Each value has its own bit in bitFlags that records whether it was present.
 * PARSER's factory calls the parsing constructor, which sets defaults first and then fills the
 * fields tag by tag until it reads a zero tag or the input signals a stop. The has-methods test
 * the bits, the getters return the stored values, and LabelBuilder is filled from a message
 * through mergeFrom.
 */
package com.lanretro.starmobile.stapler.messages;

import com.lanretro.starmobile.stapler.jarjar.utf8.d;
import com.lanretro.starmobile.stapler.jarjar.utf8.f;
import com.lanretro.starmobile.stapler.jarjar.utf8.h;
import com.lanretro.starmobile.stapler.jarjar.utf8.j;
import com.lanretro.starmobile.stapler.jarjar.utf8.p;

import java.io.IOException;

public final class LeakDetailsMessage extends h implements LabelOrBuilder {

    public static p PARSER = new LeakDetailsParserFactory();
    /**
     * Built through the char constructor, which sets no defaults. The static block must run
     * initFields afterwards, or destination stays null and getDestination on the default instance
     * throws a NullPointerException.
     */
    private static final LeakDetailsMessage DEFAULT_INSTANCE = new LeakDetailsMessage('\0');

    static {
        DEFAULT_INSTANCE.initFields();
    }

    int bitFlags;
    int object;
    int type;
    Object destination;
    private byte memoizedIsInitialized = -1;
    private int memoizedSerializedSize = -1;

    LeakDetailsMessage() {
        this((byte) 0);
    }

    private LeakDetailsMessage(byte unused) {
    }

    private LeakDetailsMessage(char unused) {
        super((byte) 0);
    }

    LeakDetailsMessage(f input) {
        this(input, (byte) 0);
    }

    private LeakDetailsMessage(f input, byte unused) {
        super((byte) 0);
        try {
            boolean done = false;
            // Defaults are set before reading, so absent ints read as zero and destination is
            // never null.
            initFields();
            try {
                while (!done) {
                    int tag = input.a();
                    // Tag 0 ends the loop. Each known tag sets its own presence bit before storing
                    // its value, so when a tag repeats, the last value wins.
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        case 8:
                            bitFlags |= 1;
                            object = input.d();
                            break;
                        case 16:
                            bitFlags |= 2;
                            type = input.d();
                            break;
                        case 26:
                            bitFlags |= 4;
                            destination = input.c();
                            break;
                        default:
                            // An unknown tag is passed back to the input. If that call returns
                            // false, the loop stops as though the stream had ended.
                            if (!input.b(tag)) {
                                done = true;
                            }
                            break;
                    }
                }
            } catch (j e) {
                throw e.a(this);
            } catch (IOException e) {
                // A plain IOException is wrapped in j with the same message, so callers only ever
                // see that one exception type.
                throw new j(e.getMessage()).a(this);
            }
        } catch (Throwable thrown) {
            // Every failure leaves through sneakyThrow, which is why neither this constructor nor
            // LeakDetailsParserFactory needs a throws clause.
            throw sneakyThrow(thrown);
        }
    }

    public static LeakDetailsMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static LabelBuilder newBuilderFrom(LeakDetailsMessage threatMessage) {
        return newBuilder().mergeFrom(threatMessage);
    }

    private void initFields() {
        object = 0;
        type = 0;
        destination = "";
    }

    public static LabelBuilder newBuilder() {
        return new LabelBuilder();
    }

    public final boolean hasObject() {
        return (bitFlags & 1) == 1;
    }

    public final int getObject() {
        return object;
    }

    @Override
    public final boolean d() {
        // The answer is worked out once and cached: -1 means not yet checked, 1 means true and 0
        // means false. Only the object bit decides it, so type and destination may both be absent
        // and the result is still true.
        byte b = memoizedIsInitialized;
        if (b == (byte) -1) {
            if (!hasObject()) {
                memoizedIsInitialized = (byte) 0;
                return false;
            }
            memoizedIsInitialized = (byte) 1;
            return true;
        } else if (b == (byte) 1) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean hasType() {
        return (bitFlags & 2) == 2;
    }

    public final int getType() {
        return type;
    }

    public final boolean hasDestination() {
        return (bitFlags & 4) == 4;
    }

    public final String getDestination() {
        Object obj = destination;
        if (obj instanceof String) {
            return (String) obj;
        }
        // raw bytes are decoded once and cached when they hold valid text
        d raw = (d) obj;
        // If raw.f() is false, the decoded string is returned but the bytes stay stored, so each
        // later call decodes them again.
        String value = raw.e();
        if (raw.f()) {
            destination = value;
        }
        return value;
    }

    public final LabelBuilder toBuilder() {
        return newBuilder().mergeFrom(this);
    }

    // rethrows parse errors from the constructor without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the generic T lets a checked Throwable pass unchecked. The method never
        // returns normally, so the throw in front of each call only satisfies the compiler.
        throw (T) thrown;
    }
}
